/*
 * Shows alignment option names as checkbox rows inside a list dialog owned by
 * ReflowableLayoutActivity. Every time a row is bound, its check state is read again from the
 * "SP_ALIGNMENT_INDEX" preference, so only the row at that position is checked. Tapping a checkbox
 * passes the row position to the activity, refreshes the list and closes the dialog.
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

public class AlignmentAdapter extends BaseAdapter {
    private ArrayList<String> items;
    private ReflowableLayoutActivity activity;

    /**
     * The context must be a ReflowableLayoutActivity; any other context throws ClassCastException
     * here.
     */
    public AlignmentAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.activity = (ReflowableLayoutActivity) context;
    }

    /**
     * The row position itself is the alignment index. notifyDataSetChanged makes the visible rows
     * rebind and read the preference again before the dialog is cancelled.
     */
    private void onItemChecked(int position, View view) {
        this.activity.setAlignment(position);
        this.notifyDataSetChanged();
        activity.listDialog.cancel();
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

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.view_checkbox, null);
            holder.nameView = view.findViewById(R.id.theme_name);
            holder.checkBox = view.findViewById(R.id.check_theme);
            view.setTag(holder);
        }  else {
            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(items.get(position));

        FlagHolder flagHolder =  new FlagHolder();
        // The preference is read on each bind instead of being cached, and the default 0 checks
        // the first row when nothing has been saved.
        int alignmentIndex = AppUtils.getPrefInt(activity, "SP_ALIGNMENT_INDEX", 0x0);
        if(position == alignmentIndex) {
            flagHolder.setFlag(true);
        }
        holder.checkBox.setChecked(flagHolder.isFlag());

        // The listener is set again on every bind because recycled views keep their old listener,
        // which would point at a stale position.
        holder.checkBox.setOnClickListener(v -> {
            onItemChecked(position, v);
        });

        return view;
    }

    public class ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;
    }
}
