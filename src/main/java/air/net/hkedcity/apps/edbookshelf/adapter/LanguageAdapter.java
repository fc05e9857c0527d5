/*
 * Shows language names as checkable rows and checks the one whose index equals the stored
 * "SP_LANG" preference, which defaults to 0. A tap on a row or on its check box picks that index.
 * If it differs from the stored one, it is saved, SettingsFragment's label is updated, and the
 * name is mapped to "en" or "zh" for the listener. The rows are then refreshed and
 * SettingsFragment's dialog is closed. Tapping the current choice only refreshes, which puts back
 * the check state the tap toggled. Both click handlers run the same steps.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.library.SettingsFragment;
import air.net.hkedcity.apps.edbookshelf.model.FlagHolder;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

    private OnLanguageChangedListener listener;

    public interface OnLanguageChangedListener {
        void onLanguageChanged(String language);
    }

    private Context context;
    /**
     * The list position doubles as the stored preference value, so the order here must match the
     * order used when "SP_LANG" was saved.
     */
    private ArrayList<String> languages;

    public LanguageAdapter(Context context, ArrayList<String> languages, OnLanguageChangedListener listener) {
        this.languages = languages;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the row container, label and check box of one inflated row.
     */
    public class LanguageHolder {
        private RelativeLayout row;
        private TextView label;
        private CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageHolder holder;
        if (convertView == null) {
            holder = new LanguageHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_checkbox, null);
            holder.row = convertView.findViewById(R.id.rel_check);
            holder.label = convertView.findViewById(R.id.theme_name);
            holder.checkBox = convertView.findViewById(R.id.check_theme);
            convertView.setTag(holder);
        } else {
            holder = (LanguageHolder) convertView.getTag();
        }
        holder.label.setText(languages.get(position));
        FlagHolder flag = new FlagHolder();
        // A row is checked only when its position equals the stored index; for example, with
        // "SP_LANG" at 1, only the second row is checked.
        if (position == AppUtils.getPrefInt(context, "SP_LANG",0)) {
            flag.setFlag(true);
        }

        holder.checkBox.setChecked(flag.isFlag());

        // The check box and the whole row both get a listener, and both are replaced on every bind
        // so a recycled row reports its current position.
        holder.checkBox.setOnClickListener(view -> onCheckClick(position, view));

        holder.row.setOnClickListener((View v) -> onRowClick(position, v));

        return convertView;
    }

    private void onRowClick(int position, View v) {
        // Only a different index triggers the save, the listener and the dialog close.
        if (AppUtils.getPrefInt(context, "SP_LANG",0) != position) {
            AppUtils.putPrefInt(context, "SP_LANG", position);
            // Needs SettingsFragment.langSelectView and choiceDialog to be set before any click,
            // since both are used directly.
            SettingsFragment.langSelectView.setText(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0)));
            // The name is compared with the localized English and Chinese strings; a name that
            // matches neither is still saved, but the listener is not called.
            if(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0))
                    .equals(context.getResources().getString(R.string.lang_english))){
                listener.onLanguageChanged("en");
            } else if(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0))
                    .equals(context.getResources().getString(R.string.lang_chinese))){
                listener.onLanguageChanged("zh");
            }

            notifyDataSetChanged();
            SettingsFragment.choiceDialog.cancel();
        } else {
            // Rebinding resets the tapped check box from the preference, undoing the toggle the
            // click caused on the already selected row.
            notifyDataSetChanged();
        }
    }

    /**
     * Runs the same steps as onRowClick for taps that land on the check box itself.
     */
    private void onCheckClick(int position, View v) {
        if (AppUtils.getPrefInt(context, "SP_LANG",0) != position) {
            AppUtils.putPrefInt(context, "SP_LANG", position);
            SettingsFragment.langSelectView.setText(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0)));
            if(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0))
                    .equals(context.getResources().getString(R.string.lang_english))){
                listener.onLanguageChanged("en");
            } else if(languages.get(AppUtils.getPrefInt(context, "SP_LANG",0))
                    .equals(context.getResources().getString(R.string.lang_chinese))){
                listener.onLanguageChanged("zh");
            }

            notifyDataSetChanged();
            SettingsFragment.choiceDialog.cancel();
        } else {
            notifyDataSetChanged();
        }
    }
}
