package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Table-of-contents rows. The count comes from titles, while each row's content comes from
 * BookshelfHelper.tocItems at the same index.
 */
public class TocAdapter extends BaseAdapter {

    private ArrayList<String> titles;
    private ArrayList<String> mediaOverlayPaths;
    private Context context;

    public TocAdapter(Context context, ArrayList<String> titles, ArrayList<String> mediaOverlayPaths) {
        this.titles = titles;
        this.mediaOverlayPaths = mediaOverlayPaths;
        this.context = context;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both item and id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.reflowable_list_item_toc, null);
        }

        TextView txtViewPostTitle = convertView.findViewById(R.id.post);
        ImageView iVMediaOverlay = convertView.findViewById(R.id.ivMediaOverlay);

        // tocItems must hold a Chapter at every index below titles.size(), or the cast or get
        // fails.
        Chapter item = (Chapter) BookshelfHelper.tocItems.get(position);
        StringBuilder builder = new StringBuilder();
        // One dash per index level, so index 2 with title "Intro" shows " --Intro".
        for (int i = 0; i < item.getIndex(); i++) {
            builder.append("-");
        }
        txtViewPostTitle.setText(" " + builder + item.getTitle());
        // The icon is hidden first because a recycled row may still show it. It is shown only when
        // the chapter href is among the media overlay paths.
        iVMediaOverlay.setVisibility(View.GONE);

        if (mediaOverlayPaths.contains(item.getHref()))
            iVMediaOverlay.setVisibility(View.VISIBLE);

        convertView.setBackgroundColor(Color.WHITE);

        return convertView;
    }
}
