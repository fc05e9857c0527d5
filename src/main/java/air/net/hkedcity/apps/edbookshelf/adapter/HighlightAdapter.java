/*
 * Renders annotations as list rows that show a type icon, shortened text and a location line. Text
 * is cut to 30 characters and the note to 20, and newlines become spaces so each fits on one line.
 * showPages decides whether the start offset plus one is formatted with the page string or the
 * chapter string. Note rows add ": " and the shortened note after that location. Rows are recycled
 * through a holder kept in the view tag.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HighlightAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<Annotation> highlights;
    /**
     * True formats the location with the page string, false with the chapter string; it is fixed
     * for the adapter's lifetime.
     */
    private boolean showPages;


    public HighlightAdapter(Activity act, boolean pages, ArrayList<Annotation> highlightList) {
        this.activity = act;
        this.showPages = pages;
        this.highlights = highlightList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return highlights.size();
    }

    @Override
    public Object getItem(int pos) {
        return highlights.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Caches the three child views of a row so rebinding a recycled row needs no lookups.
     */
    public static class HighlightHolder
    {
        private ImageView typeIcon;
        private TextView title;
        private TextView note;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        HighlightHolder holder = null;
        if(row == null)
        {
            holder = new HighlightHolder();

            row = inflater.inflate(R.layout.list_item_highlight, null);

            holder.typeIcon = row.findViewById(R.id.hightype);
            holder.title = row.findViewById(R.id.hightitle);
            holder.note = row.findViewById(R.id.highnote);

            row.setTag(holder);
        }
        else
        {
            holder = (HighlightHolder)row.getTag();
        }

        Annotation selectedHighlight = highlights.get(position);

        String title = "", note = "";

        // For example, a 45-character text keeps characters 0 to 29, while a 12-character text is
        // kept whole; the note follows the same rule with a 20-character limit.
        if(selectedHighlight.getText().length() > 30)
            title = selectedHighlight.getText().substring(0, 30);
        else
            title = selectedHighlight.getText();

        if(selectedHighlight.getNote().length() > 20)
            note = selectedHighlight.getNote().substring(0, 20);
        else
            note = selectedHighlight.getNote();

        // The replacement runs after the cut, so each newline inside the kept part becomes one
        // space and the length stays the same.
        title = title.replace("\n", " ");
        note = note.replace("\n", " ");

        // The title is set for every annotation; the icon and location below are set only for the
        // HIGHLIGHT and NOTE types.
        holder.title.setText(title);

        if(showPages)
        {
            if(selectedHighlight.getType() == Annotation.AnnotationType.HIGHLIGHT)
            {
                holder.typeIcon.setImageResource(R.drawable.highlight_icon);
                // The offset is zero-based, so one is added for display; an offset of 4 is shown
                // as page 5.
                holder.note.setText(String.format(activity.getResources().getString(R.string.page), selectedHighlight.getStartOffset() + 1 ));
            }
            else if(selectedHighlight.getType() == Annotation.AnnotationType.NOTE)
            {
                holder.typeIcon.setImageResource(R.drawable.note_icon);
                holder.note.setText(String.format(activity.getResources().getString(R.string.page), selectedHighlight.getStartOffset() + 1)
                        + ": " + note);
            }
        }
        else
        {
            if(selectedHighlight.getType() == Annotation.AnnotationType.HIGHLIGHT)
            {
                holder.typeIcon.setImageResource(R.drawable.highlight_icon);
                holder.note.setText(String.format(activity.getResources().getString(R.string.chapter),selectedHighlight.getStartOffset() + 1));
            }
            else if(selectedHighlight.getType() == Annotation.AnnotationType.NOTE)
            {
                holder.typeIcon.setImageResource(R.drawable.note_icon);
                // Same as the page branch but with the chapter string: offset 2 with note "abc"
                // shows the chapter-3 text followed by ": abc".
                holder.note.setText(String.format(activity.getResources().getString(R.string.chapter),selectedHighlight.getStartOffset() + 1)
                    + ": " + note);
            }
        }

        return row;
    }
}
