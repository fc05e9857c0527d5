/*
 * Binds search results, held as key/value TextPairs, to rows. Each row puts the key, prefixed with
 * "-- ", in the content_text view. The value goes in the pagenum_text view, after the query, which
 * is shown in dark text. Every case-insensitive match of the query inside the value is first
 * rewritten to the query's own casing.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.TextPair;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends ArrayAdapter<TextPair> {
    private Context context;
    private int layoutRes;
    private ArrayList<TextPair> results;
    private String query;

    public SearchResultAdapter(Context context, int resource, ArrayList<TextPair> items, String query) {
        // The items are not passed to the base class, so its own list stays empty; getCount and
        // getView read results instead.
        super(context, resource);
        this.context = context;
        this.layoutRes = resource;
        this.results = items;
        this.query = query;
    }

    private class ViewHolder {
        private TextView pageNumView;
        private TextView contentView;
    }

    // shows the highlight text in front of the haystack and styles only that prefix
    private void highlight(String highlight, final String haystack, TextView view) {
        // A null highlight becomes empty, so the spans below cover zero characters and only the
        // haystack shows.
        if (highlight == null)
            highlight = "";
        // For example, the highlight "cat" and the haystack "a Cat" give "cata Cat", with styling
        // over characters 0 to 3.
        Spannable spannable = new SpannableString(highlight + haystack);

        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.darkText)),
                0, highlight.length(), 0);

        spannable.setSpan(new RelativeSizeSpan(1f), 0, highlight.length(), 0);
        spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, highlight.length(), 0);

        view.setText(spannable);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
            holder.contentView = view.findViewById(R.id.content_text);
            holder.pageNumView = view.findViewById(R.id.pagenum_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.contentView.setText("-- " + results.get(position).getKey());

        String content = results.get(position).getValue();
        // Pattern.quote makes the query literal, so characters such as "." match only themselves.
        // The pattern is compiled again for every row.
        Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        // quoteReplacement stops "$" or "\" in the query from being read as group references. For
        // example, the query "cat" turns "Cat" into "cat".
        content = p.matcher(content).replaceAll(Matcher.quoteReplacement(query));

        highlight(query, content, holder.pageNumView);

        return view;
    }
}
