/*
 * Feeds the search result list from the shared SearchState.resultMap. The row count and each row's
 * text come from that map, looked up with the list position as the key. Rows are inflated once and
 * then reused through a ViewHolder tag.
 */
package air.net.hkedcity.apps.edbookshelf.search;

import air.net.hkedcity.apps.edbookshelf.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public SearchAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return SearchState.resultMap.size();
    }

    public Object getItem(int position) {
        return SearchState.resultMap.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView nameView;
        if (convertView == null) {
            // A null convertView means there is no row to reuse, so a new one is inflated and its
            // TextView is cached in the tag. Reused rows skip findViewById.
            convertView = this.inflater.inflate(R.layout.reflowable_list_item_search, null);
            SearchAdapter.ViewHolder newHolder = new SearchAdapter.ViewHolder();
            newHolder.nameView = convertView.findViewById(R.id.search_name_tv);
            convertView.setTag(newHolder);
        }

        SearchAdapter.ViewHolder holder = (SearchAdapter.ViewHolder)convertView.getTag();
        SearchResult result = SearchState.resultMap.get(position);
        nameView = holder.nameView;
        nameView.setText(result.getText());
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;

        ViewHolder() {
        }
    }
}
