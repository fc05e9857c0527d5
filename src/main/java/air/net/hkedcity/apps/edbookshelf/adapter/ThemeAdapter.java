/*
 * Lists theme names as checkable rows inside ReflowableLayoutActivity, checking the row whose
 * index equals the stored "SP_THEMES" preference, which defaults to 0. Tapping a check box passes
 * that index to the activity's applyTheme, refreshes the rows, then cancels the activity's
 * listDialog.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.model.FlagHolder;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {
    private ReflowableLayoutActivity activity;
    private ArrayList<String> items;

    /**
     * The context must be a ReflowableLayoutActivity, or the cast throws ClassCastException when
     * the adapter is built.
     */
    public ThemeAdapter(Context context, ArrayList<String> themeItems) {
        this.items = themeItems;
        activity = (ReflowableLayoutActivity) context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ThemeHolder {
        private TextView label;
        private CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThemeHolder holder;
        if (convertView == null) {
            holder = new ThemeHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_checkbox, null);
            holder.label = convertView.findViewById(R.id.theme_name);
            holder.checkBox = convertView.findViewById(R.id.check_theme);
            convertView.setTag(holder);
        } else {
            holder = (ThemeHolder) convertView.getTag();
        }
        holder.label.setText(items.get(position));
        FlagHolder flag = new FlagHolder();
        // The activity serves as the context for reading the preference; only the row at the
        // stored index is checked.
        if (position == AppUtils.getPrefInt(activity, "SP_THEMES",0)) {
            flag.setFlag(true);
        }

        holder.checkBox.setChecked(flag.isFlag());

        // Only the check box is clickable for selection, and its listener is replaced on each bind
        // with this row's position.
        holder.checkBox.setOnClickListener(view -> onThemeClick(position, view));

        return convertView;
    }

    /**
     * Unlike the language list, there is no check against the current theme, so applyTheme runs
     * even for the already selected index; the refresh then rebinds each row's check box from
     * "SP_THEMES".
     */
    private void onThemeClick(int position, View v) {
        activity.applyTheme(position);
        notifyDataSetChanged();
        activity.listDialog.cancel();
    }
}
