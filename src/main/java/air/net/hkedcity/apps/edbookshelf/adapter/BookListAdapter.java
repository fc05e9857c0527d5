/*
 * Binds a list of library books to rows that show title, author, expiry, size and cover, plus
 * download controls whose state is read from BookshelfDao's downloading records on every bind.
 * Tapping a row or its button either toggles selection, while the checkbox is visible, or, after a
 * LoginCheckTask when a user id and network exist, opens a downloaded book or starts a download
 * behind network and concurrency prompts. DownloadTask fetches a download URL from SoapClient and
 * hands it to DownloadIntentService, whose progress and cancellation come back through
 * onDownloadProgress and updateBook. State is shared across threads and screens through
 * BookshelfHelper.selectedPositions, AppUtils.activeDownloads, AppUtils.askMobileDownload and
 * LibraryFragment's static views and selectMode flag. The Context must be an Activity, because
 * several paths cast it to finish it or to post to its UI thread.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.service.DownloadIntentService;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.model.LocationInfo;
import air.net.hkedcity.apps.edbookshelf.databinding.TabLibraryListItemBinding;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.ResultCallback;
import air.net.hkedcity.apps.edbookshelf.fragment.LibraryFragment;
import air.net.hkedcity.apps.edbookshelf.library.LibraryCallbacks;
import air.net.hkedcity.apps.edbookshelf.task.LoginCheckTask;
import air.net.hkedcity.apps.edbookshelf.task.OpenBookTask;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.openid.appauthdemo.LoginOnEnterActivity;

import org.json.JSONObject;

/**
 * The adapter keeps the book list it was given, not a copy, so changes made by callers show up at
 * the next notifyDataSetChanged.
 */
public class BookListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Set from the "Result" extra of each progress intent. The value -1 triggers a redraw, and
     * getView sets it back to 0 once it has drawn the row of currentDownloadId.
     */
    private int lastResult;
    /**
     * A single dialog shared by every DownloadTask this adapter starts. Each task shows it only if
     * it is hidden and dismisses it when it finishes.
     */
    private ProgressDialog loadingDialog;
    private ArrayList<LibraryBean> books;
    /**
     * Starts at -1 so that no book row matches before the first progress intent arrives, unless a
     * book has the id -1.
     */
    private int currentDownloadId = -1;

    public BookListAdapter(Context context, ArrayList<LibraryBean> books) {
        this.books = books;
        this.context = context;
        // The dialog is built once, here, so all DownloadTasks share one instance. With several
        // tasks running, the first one to finish dismisses it for the others too.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(context.getResources().getString(R.string.loading));
    }

    /**
     * The same gate is used for downloading one book and for downloading all checked books. A
     * network type of 0 or below shows "unable to connect". With AppUtils.askMobileDownload set and a type
     * other than 2, the user must first confirm the mobile download. Otherwise, when
     * AppUtils.activeDownloads is 3 or more, the over-three warning must be confirmed first.
     */
    private void showDownloadConfirm(ViewHolder holder) {
        // Only two values matter in the checks below: anything above 0 counts as connected, and
        // the type 2 is the one exempt from the mobile prompt.
        int networkType = AppUtils.getNetworkType(context);

        if (networkType > 0) {
            if (AppUtils.askMobileDownload && networkType != 2) {
                AppUtils.showTwoButtonDialog(context,
                        context.getResources().getString(R.string.confirm),
                        context.getResources().getString(R.string.mobile_download),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.bCancel),
                        (dialog, which) -> onMobileDownloadAllConfirmed(holder, dialog, which),
                        (dialog, which) -> onAllMobileCancel(dialog, which));
            } else if (AppUtils.activeDownloads < 3) {
                // Example: with activeDownloads at 2 the checked books start at once, and at 3 the
                // warning dialog is shown instead.
                downloadAll(holder);
            } else {
                AppUtils.showTwoButtonDialog(context,
                        context.getResources().getString(R.string.confirm),
                        context.getResources().getString(R.string.over_three_download),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.bCancel),
                        (dialog, which) -> onDownloadAllConfirmed(holder, dialog, which),
                        (dialog, which) -> onAllOverLimitCancel(dialog, which));
            }
        } else {
            new AlertDialog.Builder(context, R.style.LightDialogTheme)
                    .setMessage(R.string.unabletoconnect)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * This is the positive handler of the over-three dialog. Its dialog and which arguments are
     * ignored.
     */
    private void onDownloadAllConfirmed(ViewHolder holder, DialogInterface dialog, int which) {
        downloadAll(holder);
    }

    /**
     * Bound to LibraryFragment.downloadText in getView. With an empty selection it does nothing.
     * With a stored user id above 0 and a network, the login is checked first and the flow carries
     * on from the task's reloadBooks callback. Otherwise the confirm flow starts directly.
     */
    private void onDownloadSelectedClick(ViewHolder holder, View view) {
        if (BookshelfHelper.selectedPositions.size() == 0) {
            return;
        }

        if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
            // Of the three callbacks, only reloadBooks continues the download, and showBookList is
            // left empty. onUserKicked leads only to the login screen.
            new LoginCheckTask(context, new LibraryCallbacks() {
                @Override
                public void showBookList() {
                }

                @Override
                public void reloadBooks() {
                    showDownloadConfirm(holder);
                }

                @Override
                public void onUserKicked() {
                    AppUtils.showDialog(context,
                            context.getResources().getString(R.string.kick_user_title),
                            context.getResources().getString(R.string.kick_user),
                            (dialog, which) -> redirectToLogin(dialog, which));
                }

                // Casting context to Activity throws ClassCastException if the adapter was built
                // with any other kind of Context.
                private void redirectToLogin(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, LoginOnEnterActivity.class);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }).execute();
        } else {
            showDownloadConfirm(holder);
        }
    }

    /**
     * selectedPositions holds row positions, not book ids. Unchecking removes every copy of the
     * position. Checking adds the position only if it is absent, so the list holds no duplicates.
     */
    private static void onCheckboxClick(LibraryBean book, int position, ViewHolder holder, View view) {
        // The book's checked flag decides which way the toggle goes, while getView draws the
        // checkbox from selectedPositions. Example: a book flagged checked whose position is not
        // in the list is left unchanged by a click.
        if (book.isChecked()) {
            if (BookshelfHelper.selectedPositions.contains(position)) {
                Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                while (iterator.hasNext()) {
                    Integer history = iterator.next();
                    // equals compares by value after autoboxing position. Comparing two Integer
                    // objects with == would test identity and could miss values outside the
                    // small-integer cache.
                    if (history.equals(position)) {
                        iterator.remove();
                        book.setChecked(false);
                        holder.checkBox.setImageResource(R.drawable.checkbox_empty);
                    }
                }
            }
        } else {
            if (!BookshelfHelper.selectedPositions.contains(position)) {
                BookshelfHelper.selectedPositions.add(position);
            }
            book.setChecked(true);
            holder.checkBox.setImageResource(R.drawable.checkbox);
        }
    }

    /**
     * Expired books ignore clicks. Whether to open or to download is decided from the visibility
     * getView last gave this row's views, not from the database.
     */
    private void startDownload(LibraryBean book, ViewHolder holder) {
        if (book.isExpired()) {
            return;
        }

        // Both views are hidden only when getView found the book downloaded or its record
        // completed, so in that case the book is opened after its recent date is updated.
        if (holder.downloadButton.getVisibility() == View.GONE && holder.downloadStatusView.getVisibility() == View.GONE) {
            BookshelfHelper.updateRecentDate(context, book.getBookId());
            // The thread pool executor lets opening run alongside download tasks, instead of
            // waiting behind them on AsyncTask's default serial executor.
            new OpenBookTask(context, book).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (holder.progressBar.getVisibility() == View.GONE) {
            // This is the same network and concurrency gate as showDownloadConfirm, applied to a
            // single book.
            int networkType = AppUtils.getNetworkType(context);
            if (networkType > 0) {
                if (AppUtils.askMobileDownload && networkType != 2) {
                    AppUtils.showTwoButtonDialog(context,
                            context.getResources().getString(R.string.confirm),
                            context.getResources().getString(R.string.mobile_download),
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.bCancel),
                            (dialog, which) -> onMobileDownloadBookConfirmed(book, holder, dialog, which),
                            (dialog, which) -> onBookMobileCancel(dialog, which));
                } else if (AppUtils.activeDownloads < 3) {
                    downloadBook(book, holder);
                } else {
                    AppUtils.showTwoButtonDialog(context,
                            context.getResources().getString(R.string.confirm),
                            context.getResources().getString(R.string.over_three_download),
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.bCancel),
                            (dialog, which) -> onDownloadBookConfirmed(book, holder, dialog, which),
                            (dialog, which) -> onBookOverLimitCancel(dialog, which));
                }
            } else {
                new AlertDialog.Builder(context, R.style.LightDialogTheme)
                        .setMessage(R.string.unabletoconnect)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Same behavior as onDownloadButtonClick. In select mode a click toggles the selection, and
     * otherwise it checks the login and then goes to startDownload.
     */
    private void onRowClick(LibraryBean book, ViewHolder holder, int position, View view) {
        if (book.isExpired()) {
            return;
        }

        // The checkbox is visible only when LibraryFragment.selectMode was set at bind time, so
        // this check stands in for select mode.
        if (holder.checkBox.getVisibility() == View.VISIBLE) {
            if (book.isChecked()) {
                if (BookshelfHelper.selectedPositions.contains(position)) {
                    Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                    while (iterator.hasNext()) {
                        Integer history = iterator.next();
                        if (history.equals(position)) {
                            iterator.remove();
                            book.setChecked(false);
                            holder.checkBox.setImageResource(R.drawable.checkbox_empty);
                        }
                    }
                }
            } else {
                if (!BookshelfHelper.selectedPositions.contains(position)) {
                    BookshelfHelper.selectedPositions.add(position);
                }
                book.setChecked(true);
                holder.checkBox.setImageResource(R.drawable.checkbox);
            }
        } else {
            if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
                new LoginCheckTask(context, new LibraryCallbacks() {
                    @Override
                    public void showBookList() {
                    }

                    @Override
                    public void reloadBooks() {
                        startDownload(book, holder);
                    }

                    @Override
                    public void onUserKicked() {
                        AppUtils.showDialog(context,
                                context.getResources().getString(R.string.kick_user_title),
                                context.getResources().getString(R.string.kick_user),
                                (dialog, which) -> redirectToLogin(dialog, which));
                    }

                    private void redirectToLogin(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, LoginOnEnterActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }).execute();
            } else {
                startDownload(book, holder);
            }
        }
    }

    private void onDownloadBookConfirmed(LibraryBean book, ViewHolder holder, DialogInterface dialog, int which) {
        downloadBook(book, holder);
    }

    /**
     * Runs on the UI thread after the worker's loop ends. The dialog is closed, the list redrawn,
     * a toast shown, and LibraryFragment.cancelText is tapped from code to run its click handler.
     */
    private void onCacheCleared(ProgressDialog dialog) {
        if (dialog.isShowing()) {
            dialog.cancel();
        }

        notifyDataSetChanged();
        Toast.makeText(context, context.getResources().getString(R.string.cache_clear), Toast.LENGTH_SHORT).show();
        LibraryFragment.cancelText.performClick();
    }

    /**
     * This and the other empty static handlers below serve as cancel buttons. Cancelling changes
     * no state and starts nothing.
     */
    private static void onBookOverLimitCancel(DialogInterface dialog, int which) {
    }

    /**
     * Bound to LibraryFragment.clearCacheText in getView. An empty selection makes the tap do
     * nothing.
     */
    private void onClearCacheClick(View view) {
        if (BookshelfHelper.selectedPositions.size() == 0) {
            return;
        }

        // The selection is cleared before the worker starts. The worker decides which books to
        // clear by each book's isChecked flag, not by selectedPositions.
        BookshelfHelper.selectedPositions.clear();

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.clear_cache) + "....");
        // The dialog cannot be cancelled by the user, so it stays up until onCacheCleared closes
        // it after the worker finishes.
        dialog.setCancelable(false);
        dialog.show();
        // A plain thread does the file and database deletions so the UI thread is not blocked.
        // Results come back only through runOnUiThread posts.
        new Thread(() -> clearCacheInBackground(view, dialog)).start();
    }

    /**
     * Clears a book only if it is not expired, is checked, has a download status of "" or
     * "completed", and is recorded as downloaded. A book still "pending" is skipped, so an active
     * download keeps its files and records.
     */
    private void clearCacheInBackground(View view, ProgressDialog dialog) {
        for (int j = 0; j < books.size(); j++) {
            LibraryBean book = books.get(j);
            if (!book.isExpired()) {
                LocationInfo locationInfo = BookshelfDao.getDownloadingBook(context, book);
                if ((locationInfo.getDownloadStatus().equals("") || locationInfo.getDownloadStatus().equals("completed")) && book.isChecked()) {
                    // Asks to hide the soft keyboard through the tapped view's window token. This
                    // repeats for each book that qualifies.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    if (BookshelfDao.isBookDownloaded(context, book.getBookId())) {
                        try {
                            // The progress is set to 0 before anything else, so a failure later in
                            // this block still leaves the progress reset.
                            books.get(j).progress.set(0);
                            String extractedPath = BookshelfDao.getExtractedPath(context, book.getBookId());
                            // When no extracted path is recorded, deleting files is skipped, but
                            // the data and both download records are still removed below.
                            if (extractedPath != null) {
                                AppUtils.deleteRecursively(new File(extractedPath));
                            }
                            BookshelfDao.deleteBookData(context, book.getBookId());
                            BookshelfDao.removeDownloadedBook(context, book.getBookId());
                            BookshelfDao.removeDownloadingBook(context, book.getBookId());
                            book.setDownloaded(false);

                            ((Activity) context).runOnUiThread(BookListAdapter.this::notifyDataSetChanged);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        ((Activity) context).runOnUiThread(() -> onCacheCleared(dialog));
    }

    /**
     * Starts a task for each non-expired, checked book with an empty download status, so pending
     * and completed books are skipped. The book's checked flag is read, not selectedPositions.
     * Every task gets the views of the one holder passed in, which is the row whose getView last
     * set downloadText's listener. The active-download count is checked only once, before this
     * call. Example: with 2 active downloads and 3 checked books, all three start.
     */
    private void downloadAll(ViewHolder holder) {
        // The selection is cleared up front. Later clicks start from an empty selectedPositions even if
        // a task fails.
        BookshelfHelper.selectedPositions.clear();
        for (int j = 0; j < books.size(); j++) {
            LibraryBean book = books.get(j);
            if (!book.isExpired()) {
                LocationInfo locationInfo = BookshelfDao.getDownloadingBook(context, book);
                if (locationInfo.getDownloadStatus().equals("") && book.isChecked()) {
                    new DownloadTask(context, book, holder.statusText, holder.downloadButton, holder.progressBar, holder.downloadStatusView, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        // The tasks have only been queued at this point. Their dialogs and results arrive later,
        // after this click has run.
        LibraryFragment.cancelText.performClick();
    }

    /**
     * Confirming once clears AppUtils.askMobileDownload, so later downloads skip the mobile prompt. The
     * over-three check still applies after that.
     */
    private void onMobileDownloadBookConfirmed(LibraryBean book, ViewHolder holder, DialogInterface dialog, int which) {
        // Once the flag is cleared, the over-three count is checked again. Example: with
        // activeDownloads at 3 a second dialog follows, and at 1 the download starts at once.
        AppUtils.askMobileDownload = false;
        if (AppUtils.activeDownloads >= 3) {
            AppUtils.showTwoButtonDialog(context,
                    context.getResources().getString(R.string.confirm),
                    context.getResources().getString(R.string.over_three_download),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.bCancel),
                    (dialog1, which1) -> onOverThreeDownloadBookConfirmed(book, holder, dialog1, which1),
                    (dialog1, which1) -> onBookDownloadCancel(dialog1, which1));
        } else {
            downloadBook(book, holder);
        }
    }

    /**
     * The task updates this row's views when the server returns a URL. Its result callback is
     * empty, so nothing is reported back to the caller.
     */
    private void downloadBook(LibraryBean book, ViewHolder holder) {
        new DownloadTask(context, book, holder.statusText, holder.downloadButton, holder.progressBar, holder.downloadStatusView, new ResultCallback() {
            @Override
            public void onResult(Object o) {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * In select mode the button only toggles this row's selection, just like the checkbox.
     * Otherwise it takes the login-check path to startDownload.
     */
    private void onDownloadButtonClick(LibraryBean book, ViewHolder holder, int position, View view) {
        if (book.isExpired()) {
            return;
        }

        if (holder.checkBox.getVisibility() == View.VISIBLE) {
            if (book.isChecked()) {
                if (BookshelfHelper.selectedPositions.contains(position)) {
                    Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                    while (iterator.hasNext()) {
                        Integer history = iterator.next();
                        if (history.equals(position)) {
                            iterator.remove();
                            book.setChecked(false);
                            holder.checkBox.setImageResource(R.drawable.checkbox_empty);
                        }
                    }
                }
            } else {
                if (!BookshelfHelper.selectedPositions.contains(position)) {
                    BookshelfHelper.selectedPositions.add(position);
                }
                book.setChecked(true);
                holder.checkBox.setImageResource(R.drawable.checkbox);
            }
        } else {
            // The login is checked only when a user id above 0 is stored and there is a network.
            // Offline, startDownload runs and shows its own "unable to connect" dialog.
            if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
                new LoginCheckTask(context, new LibraryCallbacks() {
                    @Override
                    public void showBookList() {
                    }

                    @Override
                    public void reloadBooks() {
                        startDownload(book, holder);
                    }

                    @Override
                    public void onUserKicked() {
                        AppUtils.showDialog(context,
                                context.getResources().getString(R.string.kick_user_title),
                                context.getResources().getString(R.string.kick_user),
                                (dialog, which) -> redirectToLogin(dialog, which));
                    }

                    private void redirectToLogin(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, LoginOnEnterActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }).execute();
            } else {
                startDownload(book, holder);
            }
        }
    }

    private static void onBookMobileCancel(DialogInterface dialog, int which) {
    }

    /**
     * Reached only from the over-three dialog that follows the mobile prompt in the download-all
     * flow.
     */
    private void onOverThreeDownloadAllConfirmed(ViewHolder holder, DialogInterface dialog, int which) {
        downloadAll(holder);
    }

    /**
     * Reached only from the over-three dialog that follows the mobile prompt in the single-book
     * flow.
     */
    private void onOverThreeDownloadBookConfirmed(LibraryBean book, ViewHolder holder, DialogInterface dialog, int which) {
        downloadBook(book, holder);
    }

    private static void onBookDownloadCancel(DialogInterface dialog, int which) {
    }

    /**
     * Like onMobileDownloadBookConfirmed, but on the all-selected path.
     */
    private void onMobileDownloadAllConfirmed(ViewHolder holder, DialogInterface dialog, int which) {
        AppUtils.askMobileDownload = false;
        if (AppUtils.activeDownloads >= 3) {
            AppUtils.showTwoButtonDialog(context,
                    context.getResources().getString(R.string.confirm),
                    context.getResources().getString(R.string.over_three_download),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.bCancel),
                    (dialog1, which1) -> onOverThreeDownloadAllConfirmed(holder, dialog1, which1),
                    (dialog1, which1) -> onAllDownloadCancel(dialog1, which1));
        } else {
            downloadAll(holder);
        }
    }

    private static void onAllOverLimitCancel(DialogInterface dialog, int which) {
    }

    private static void onAllMobileCancel(DialogInterface dialog, int which) {
    }

    private static void onAllDownloadCancel(DialogInterface dialog, int which) {
    }

    /**
     * Removes both database records and shows a toast. It does not redraw the list, which
     * updateBook does after calling it.
     */
    public void cancelDownload(LibraryBean book) {
        BookshelfDao.removeDownloadedBook(context, book.getBookId());
        BookshelfDao.removeDownloadingBook(context, book.getBookId());
        AppUtils.showToast(context, context.getResources().getString(R.string.downloadCancelled));
    }

    /**
     * Called by DownloadIntentService's worker thread when a download is cancelled. The records
     * are removed and the list redrawn on the main thread, where cancelDownload's toast can run.
     */
    public void updateBook(LibraryBean book) {
        // The posted work runs on the main looper, so the call is allowed from any thread. The
        // removal and the redraw happen together in the same message.
        new Handler(Looper.getMainLooper()).post(() -> {
            cancelDownload(book);
            notifyDataSetChanged();
        });
    }

    /**
     * Reads the extras of a progress intent. The intent must carry extras, because a null bundle
     * throws NullPointerException. Missing keys read as 0 through getInt's default.
     */
    public void onDownloadProgress(Intent intent) {
        Bundle bundle = intent.getExtras();
        currentDownloadId = bundle.getInt("CurrentDownloadBookID");

        int progress = bundle.getInt("Progress_value");
        lastResult = bundle.getInt("Result");

        // Only the first book whose id matches has its progress updated. An unknown id updates
        // nothing, but the id is still stored.
        for (LibraryBean book : books) {
            if (book.getBookId() == currentDownloadId) {
                book.progress.set(progress);
                break;
            }
        }
        // Only a Result of -1 redraws the list. Example: Result -1 for book 42 makes getView hide
        // every download control on book 42's row and reset lastResult to 0.
        if (lastResult == -1) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    /**
     * Every row reports id 0. hasStableIds is not overridden, so BaseAdapter's default of false
     * applies.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A recycled row still holds the previous book's visibility and listeners, so each block below
     * sets every view again before returning.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryBean book = this.books.get(position);
        View rowView;
        BookListAdapter.ViewHolder holder;

        // The first bind inflates the data-binding layout and caches the views in a holder stored
        // as the row's tag. A recycled row takes the holder back from its tag and rebinds the new
        // book.
        if (convertView == null) {
            TabLibraryListItemBinding binding = TabLibraryListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            rowView = binding.getRoot();
            binding.setItem(book);

            holder = new ViewHolder();
            holder.binding = binding;
            holder.rowView = rowView.findViewById(R.id.rlBookItem);
            holder.fileNameView = rowView.findViewById(R.id.tvFileName);
            holder.iconView = rowView.findViewById(R.id.ivFileIcon);
            holder.authorView = rowView.findViewById(R.id.txtViewAuthor);
            holder.dateView = rowView.findViewById(R.id.txtViewBookDate);
            holder.checkBox = rowView.findViewById(R.id.check_list);
            holder.fileSizeView = rowView.findViewById(R.id.txtViewBookSize);
            holder.downloadButton = rowView.findViewById(R.id.download);
            holder.statusText = rowView.findViewById(R.id.statustext);
            holder.progressBar = rowView.findViewById(R.id.list_progress);
            holder.downloadStatusView = rowView.findViewById(R.id.download_status);
            holder.expiryStatusView = rowView.findViewById(R.id.expiry_status);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
            holder.binding.setItem(book);
        }

        // The lambdas below need an effectively final reference, and holder is assigned in two
        // branches.
        final BookListAdapter.ViewHolder finalHolder = holder;

        // Both start out hidden. Only the "pending" record check below makes them visible again.
        holder.progressBar.setVisibility(View.GONE);
        holder.downloadStatusView.setVisibility(View.GONE);

        holder.fileNameView.setText(book.getTitle());
        holder.authorView.setText(context.getResources().getString(R.string.book_author) + ": " + book.getAuthor());

        // Only the text before the first space is kept. A null expiry throws inside the try and
        // hides the date. The values "", "null" and the far-future sentinel in the next check also
        // hide it.
        String expiryDate = "";
        try {
            expiryDate = book.getExpiryDate().split(" ")[0];
        } catch (Exception e) {
            holder.dateView.setVisibility(View.INVISIBLE);
        }

        if (!expiryDate.equals("") && !expiryDate.equals("null") && !expiryDate.equals("9999-12-31")) {
            holder.dateView.setText(context.getResources().getString(R.string.book_expiryDate) + ": " + expiryDate);
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.INVISIBLE);
        }

        // Hidden unless the size parses to a number above 0. Example: "2048" is passed to
        // AppUtils.formatFileSize, while a null or non-numeric value throws, is caught, and leaves
        // the view hidden.
        holder.fileSizeView.setVisibility(View.GONE);
        try {
            String sizeStr = book.getFileSize();
            int size = Integer.parseInt(sizeStr);
            if (size > 0) {
                holder.fileSizeView.setText(context.getResources().getString(R.string.book_size) + ": " + AppUtils.formatFileSize(size));
                holder.fileSizeView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // File size not available
        }

        // LibraryFragment.selectMode is a static flag, so every row reads the same mode at bind
        // time.
        if (LibraryFragment.selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Checkbox state comes from selectedPositions, not from the book's checked flag.
            if (BookshelfHelper.selectedPositions.contains(position)) {
                holder.checkBox.setImageResource(R.drawable.checkbox);
            } else {
                holder.checkBox.setImageResource(R.drawable.checkbox_empty);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // A non-empty cover URL is encoded and loaded, with no_book as the error image, and a null
        // or empty URL loads no_book directly. If Picasso rejects the request with
        // IllegalArgumentException, the placeholder is loaded instead.
        try {
            String imgFileName = book.getCoverUrl();
            (imgFileName != null && !imgFileName.isEmpty() ?
                    Picasso.with(context).load(AppUtils.encodeUrlPath(imgFileName)).error(R.drawable.no_book) :
                    Picasso.with(context).load(R.drawable.no_book)).into(holder.iconView);
        } catch (IllegalArgumentException e) {
            Picasso.with(context).load(R.drawable.no_book).into(holder.iconView);
        }

        // This is the default from the book's flag. The database record checked next can override
        // it.
        if (book.isDownloaded()) {
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
        }

        // The record overrides the flag only when its id equals this book's id. "pending" shows
        // the progress bar at 0, and "completed" hides every download control. Any other status
        // leaves the earlier choice as it was.
        LocationInfo locationInfo = BookshelfDao.getDownloadingBook(context, book);
        if (locationInfo.getBookId() == book.getBookId() && locationInfo.getDownloadStatus().equals("pending")) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.downloadStatusView.setVisibility(View.VISIBLE);
        } else if (locationInfo.getBookId() == book.getBookId() && locationInfo.getDownloadStatus().equals("completed")) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadStatusView.setVisibility(View.GONE);
        }

        // The -1 signal is used up by the first bind of the matching row. Later binds of that row
        // fall back to the database state.
        if (lastResult == -1) {
            if (currentDownloadId == book.getBookId()) {
                lastResult = 0;
                holder.downloadButton.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatusView.setVisibility(View.GONE);
            }
        }

        // With no download button, the status text is cleared and hidden, so a recycled row does
        // not show the previous book's status.
        if (holder.downloadButton.getVisibility() == View.GONE) {
            holder.statusText.setText(null);
            holder.statusText.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because a recycled holder may now show a different
        // position. Each lambda captures this bind's book and position.
        holder.checkBox.setOnClickListener(v -> onCheckboxClick(book, position, finalHolder, v));
        holder.downloadButton.setOnClickListener(v -> onDownloadButtonClick(book, finalHolder, position, v));
        holder.rowView.setOnClickListener(v -> onRowClick(book, finalHolder, position, v));
        // These two LibraryFragment views are static and shared by all rows, so each getView
        // replaces their listeners. The holder they use is always the one bound most recently.
        LibraryFragment.downloadText.setOnClickListener(v -> onDownloadSelectedClick(finalHolder, v));
        LibraryFragment.clearCacheText.setOnClickListener(v -> onClearCacheClick(v));

        // The expiry check comes last, so an expired book hides its download controls whatever
        // state was set above.
        if (book.isExpired()) {
            holder.statusText.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.expiryStatusView.setVisibility(View.VISIBLE);
        } else {
            holder.expiryStatusView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Caches the row's views so recycling skips findViewById. The binding is kept so a reused row
     * can be given its new book.
     */
    private class ViewHolder {
        private RelativeLayout rowView;
        private TextView fileNameView;
        private ImageView iconView;
        private TextView authorView;
        private TextView dateView;
        private ImageView checkBox;
        private TextView fileSizeView;
        private ProgressBar progressBar;
        private TextView downloadStatusView;
        private Button downloadButton;
        TabLibraryListItemBinding binding;
        TextView statusText;
        private TextView expiryStatusView;
    }

    /**
     * onPreExecute shows the shared dialog on the main thread, and doInBackground asks SoapClient
     * for a download URL off the main thread. onPostExecute parses the JSON reply and either
     * starts the service or shows a message. A "Status" of "0" gives a DownloadUrl, "-3141" shows
     * limit_exceed, and any other status is formatted into errCode.
     */
    class DownloadTask extends AsyncTask<Void, Void, Void> {
        LibraryBean book;
        String response;
        /**
         * This field hides the adapter's own context. startDownloadService names
         * BookListAdapter.this.context explicitly, though the callers in this file pass the same
         * object.
         */
        Context context;
        TextView statusText;
        TextView downloadStatus;
        Button downloadButton;
        ProgressBar progressBar;
        ResultCallback callback;

        public DownloadTask(Context context, LibraryBean book, TextView statusText, Button downloadButton, ProgressBar progressBar, TextView downloadStatus, ResultCallback callback) {
            this.book = book;
            this.context = context;
            this.statusText = statusText;
            this.downloadButton = downloadButton;
            this.progressBar = progressBar;
            this.downloadStatus = downloadStatus;
            this.callback = callback;
        }

        /**
         * The order matters here. AppUtils.activeDownloads is raised and the book is stored as "pending"
         * before notifyDataSetChanged. This way the rebind in getView already sees the pending
         * state and shows the progress bar instead of the download button.
         */
        private void startDownloadService(String downloadUrl) {
            AppUtils.activeDownloads++;
            BookshelfDao.insertDownloadingBook(BookListAdapter.this.context, book, "pending");
            downloadButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
            Intent intent = new Intent(BookListAdapter.this.context, DownloadIntentService.class);
            // Passing the book as an extra needs LibraryBean to be Parcelable or Serializable. The
            // service receives it along with the URL.
            intent.putExtra("library_bean", book);
            intent.putExtra("download_url", downloadUrl);
            BookListAdapter.this.context.startService(intent);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SoapClient soapClient = new SoapClient(context);
            response = soapClient.downloadBook(book.getBookId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null or non-JSON response ends up in the catch block, which dismisses the dialog
            // and shows the connection error.
            super.onPostExecute(aVoid);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("Status");
                if (status.equals("0")) {
                    String downloadUrl = jsonResponse.getString("DownloadUrl");
                    startDownloadService(downloadUrl);
                } else {
                    if (status.equalsIgnoreCase("-3141")) {
                        AppUtils.showMessage(context, context.getResources().getString(R.string.limit_exceed));
                    } else {
                        AppUtils.showMessage(context, String.format(context.getResources().getString(R.string.errCode), status));
                    }
                }

                // The shared dialog is dismissed whatever the status, once the message or the
                // service start has been handled.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AppUtils.showMessage(context, context.getResources().getString(R.string.unabletoconnect));
            }
        }

        @Override
        protected void onPreExecute() {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }
}
