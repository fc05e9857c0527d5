/*
 * Lists cached books with their title and formatted file size, and lets the user clear one book's
 * cache from its row. A tap on the clear button hides the soft keyboard and asks BookshelfDao
 * whether the book is downloaded. If it is, a yes/no dialog appears; if not, a short toast
 * appears. Confirming deletes the extracted folder when a path is recorded, removes the book's
 * stored data and its downloaded and downloading records, and then calls the listener. The adapter
 * only reads the caller's list, so any removal must happen in the listener, which runs before
 * notifyDataSetChanged redraws the rows.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CacheAdapter extends BaseAdapter {
    Context context;
    /**
     * Held by reference, not copied; getCount and getView read it directly, so the caller's
     * changes show up on the next redraw.
     */
    private ArrayList<LibraryBean> caches;

    private OnCacheClearListener listener;

    /**
     * Called once the deletion steps for a book have run without throwing, with that book as the
     * argument.
     */
    public interface OnCacheClearListener {
        void onCacheCleared(LibraryBean book);
    }

    public CacheAdapter(Context context, ArrayList<LibraryBean> cacheList, OnCacheClearListener listener) {
        this.context = context;
        this.caches = cacheList;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return caches.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class CacheHolder {
        public TextView bookName;
        public TextView bookSize;
        public TextView clearButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CacheHolder holder;
        // A new row is inflated only when there is no recycled view; its three child views are
        // cached in a holder stored as the tag, so later binds skip findViewById.
        if (convertView == null) {
            holder = new CacheHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tab_settings_storage_list_item, null);
            holder.bookName = convertView.findViewById(R.id.book_name);
            holder.bookSize = convertView.findViewById(R.id.book_size);
            holder.clearButton = convertView.findViewById(R.id.cache_book);

            convertView.setTag(holder);
        } else {
            holder = (CacheHolder) convertView.getTag();
        }
        LibraryBean bookItem = caches.get(position);
        holder.bookName.setText(bookItem.getTitle());
        // The size is stored as a string of bytes and parsed as a long; a value that is not a
        // plain integer makes Long.parseLong throw NumberFormatException.
        holder.bookSize.setText(AppUtils.formatFileSize(Long.parseLong(bookItem.getFileSize())));
        // The listener is set again on every bind because a recycled row may have shown another
        // book; the lambda captures this row's book and position.
        holder.clearButton.setOnClickListener(view -> confirmClear(bookItem, position, view));
        return convertView;
    }

    private void confirmClear(LibraryBean book, int pos, View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the tapped view's window token, so the keyboard belonging to that window is closed.
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Only books recorded as downloaded reach the confirmation dialog.
        boolean isDownload = BookshelfDao.isBookDownloaded(context, book.getBookId());
        if (isDownload) {
            try {
                // The title comes from the list at the captured position, which is the same book
                // as long as the list has not changed since the bind.
                String title = caches.get(pos).getTitle();
                new AlertDialog.Builder(context, R.style.LightDialogTheme)
                        .setTitle(context.getString(R.string.warning))
                        .setMessage(String.format(context.getString(R.string.sure_clear_cache),title))
                        .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, which) ->
                                clearCache(book, dialog, which)

                        )
                        .setNegativeButton(context.getResources().getString(R.string.no), null)
                        .show();
            } catch (Exception e) {
            }
        } else {
            // The code string is inserted into the no_cache format string.
            Toast.makeText(context, String.format(context.getResources().getString(R.string.no_cache), "-3303"), Toast.LENGTH_SHORT).show();
        }

    }

    private void clearCache(LibraryBean book, DialogInterface dialog, int which) {
        try {
            // With no recorded path, no files are touched, but the database records below are
            // still removed.
            String extractedPath = BookshelfDao.getExtractedPath(context, book.getBookId());
            if (extractedPath != null) {
                AppUtils.deleteRecursively(new File(extractedPath));
            }
            BookshelfDao.deleteBookData(context, book.getBookId());
            BookshelfDao.removeDownloadedBook(context, book.getBookId());
            BookshelfDao.removeDownloadingBook(context, book.getBookId());

            // Skipped if any earlier step throws, since the exception jumps to the catch block.
            listener.onCacheCleared(book);
        } catch (Exception e) {

        }
        // Runs after the try block, so the toast and refresh happen even when a deletion step
        // threw.
        AppUtils.showToast(context, context.getResources().getString(R.string.cache_clear));
        notifyDataSetChanged();
    }
}
