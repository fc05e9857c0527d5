/*
 * Binds a list of ContentItem objects to bookmark rows in one of two formats chosen by mode. Mode
 * 0 builds a title from the chapter number and bookmark text, and adds the trimmed label as a body
 * line when it is not blank. Any other mode shows only a page number. Numbers are displayed
 * one-based from each item's id.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.ContentItem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    private int mode;

    public BookmarkAdapter(Activity activity, ArrayList<Object> items, int mode) {
        this.context = activity;
        this.items = items;
        this.mode = mode;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // The cast happens outside the try, so an element that is not a ContentItem throws out of
        // getView. Exceptions inside the try are swallowed, and the view is returned partly
        // filled.
        ContentItem item = (ContentItem) this.items.get(position);
        try
        {
            ViewHolder holder;
            if (view != null) {
                holder = (ViewHolder)view.getTag();
            } else {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.list_item_bookmark, null);
                holder.titleView = view.findViewById(R.id.bookmarktitle);
                holder.bodyView = view.findViewById(R.id.tv_bookmark_text);
                view.setTag(holder);
            }

            // The body is hidden first because a recycled view may still show the previous row's
            // label.
            holder.bodyView.setVisibility(View.GONE);

            if (this.mode == 0) {
                // Ids are zero-based, so id 4 is shown as chapter 5. The title reads as the
                // chapter text, a comma, then the bookmark string and the item text.
                holder.titleView.setText(String.format(context.getResources().getString(R.string.chapter), (item.getId() + 1))+ ", " +
                        context.getResources().getString(R.string.bookmark) + " " + item.getText());
                // Because of the trim, a label made only of spaces counts as empty and the body
                // stays hidden.
                if(!item.getLabel().trim().isEmpty()) {
                    holder.bodyView.setVisibility(View.VISIBLE);
                    holder.bodyView.setText(item.getLabel().trim());
                }
            } else {
                // For example, id 0 is shown through the page format as page 1.
                holder.titleView.setText(String.format(context.getResources().getString(R.string.page), (item.getId() + 1)));
            }
        }
        catch (Exception localException)
        {
        }
        return view;
    }

    public static class ViewHolder {
        TextView titleView;
        TextView bodyView;
    }
}
