/*
 * Opens a library book. The constructor resets the shared BookshelfHelper.bookType, a progress
 * dialog covers the background load, and the reader screen is then chosen from whatever bookType
 * holds after the load. The BookLoader and OpfExtractor constructors run on the background thread,
 * so any state they set is in place before onPostExecute reads it.
 */
package air.net.hkedcity.apps.edbookshelf.task;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.FixedLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.epub.BookLoader;
import air.net.hkedcity.apps.edbookshelf.book.OpfExtractor;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class OpenBookTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private LibraryBean book;
    private ProgressDialog dialog;

    public OpenBookTask(Context context, LibraryBean book) {
        this.context = context;
        this.book = book;
        // The reset keeps a fixed-layout value left by a previously opened book from deciding the
        // screen for this one.
        BookshelfHelper.bookType = BookshelfHelper.BookType.NORMAL_BOOK;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(
                context,
                "",
                context.getResources().getString(R.string.loading)
        );
        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Neither object is kept; only the work done by their constructors matters here.
        new BookLoader(context, book);
        new OpfExtractor(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // The book id is saved to preferences before the reader starts, so the launched screen can
        // look up which book to show.
        AppUtils.putPrefInt(context, "SP_BOOK_ID", book.getBookId());
        Intent i;
        // NORMAL_BOOK selects the reflowable reader, and every other value selects the
        // fixed-layout reader.
        if (BookshelfHelper.bookType == BookshelfHelper.BookType.NORMAL_BOOK)
            i = new Intent(context, ReflowableLayoutActivity.class);
        else
            i = new Intent(context, FixedLayoutActivity.class);
        ((Activity) context).finish();
        context.startActivity(i);
        super.onPostExecute(aVoid);
    }
}
