/*
 * Drives the library grid, where each book is one cell and every tap leads to one of three
 * outcomes: a selection toggle, opening the book, or a download request. getView binds a cell from
 * the book, the local download records in BookshelfDao and the last progress intent, then attaches
 * the tap handlers. Outside select mode, taps pass an optional LoginCheckTask and then
 * onDownloadBookClick or confirmDownloadAll. Those apply network and quota rules before
 * DownloadTask fetches a download URL and hands it to DownloadIntentService. State is shared
 * through static fields: BookshelfHelper.selectedPositions, LibraryFragment.selectMode,
 * AppUtils.askMobileDownload and AppUtils.activeDownloads. Clearing the cache runs on a plain
 * worker thread, which posts its UI updates back with runOnUiThread.
 */
package air.net.hkedcity.apps.edbookshelf.adapter;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.task.LoginCheckTask;
import air.net.hkedcity.apps.edbookshelf.task.OpenBookTask;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.databinding.TabLibraryGridItemBinding;
import air.net.hkedcity.apps.edbookshelf.fragment.LibraryFragment;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.library.LibraryCallbacks;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.model.LocationInfo;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.ResultCallback;
import air.net.hkedcity.apps.edbookshelf.service.DownloadIntentService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import net.openid.appauthdemo.LoginOnEnterActivity;

import org.json.JSONObject;

/**
 * Grid adapter for the library tab. It shows each LibraryBean with its cover, selection box,
 * download and expiry state, and starts per-book or batch downloads. Selection is kept in
 * BookshelfHelper.selectedPositions as list positions, next to each book's own checked flag, so both
 * must be changed together.
 */
public class BookAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<LibraryBean> books;


    /**
     * Book id carried by the latest progress intent. It stays -1 until onDownloadProgress first
     * runs, and getView compares it with each cell's book id.
     */
    private int currentDownloadBookId = -1;

    /**
     * Result code from the latest progress intent. A value of -1 makes onDownloadProgress redraw
     * the grid. The first getView call for the matching book then hides that cell's download
     * controls and sets this back to 0, so later redraws go back to the database state.
     */
    private int downloadResult;


    /**
     * Stores the caller's list reference itself, so changes the caller makes to that list show up
     * on the next notifyDataSetChanged. The one ProgressDialog made here is shared by every
     * DownloadTask this adapter starts.
     */
    public BookAdapter(Context context, ArrayList<LibraryBean> books) {
        super();
        this.books = books;
        this.context = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
    }

    /**
     * Takes a progress intent and records its state. The intent must carry extras, or bundle is
     * null and the first getInt throws. A missing key reads as 0, so an intent without "Result"
     * never triggers the redraw.
     */
    public void onDownloadProgress(Intent intent) {

        Bundle bundle = intent.getExtras();
        currentDownloadBookId = bundle.getInt("CurrentDownloadBookID");
        int progress_value = bundle.getInt("Progress_value");
        downloadResult = bundle.getInt("Result");

        // Only the first book whose id matches gets the new progress value. No redraw happens
        // here, so the bound cell has to show the progress from the book itself.
        for (LibraryBean book : books) {
            if (book.getBookId() == currentDownloadBookId) {
                book.progress.set(progress_value);
                break;
            }

        }
        // Example: with Result -1 and book id 42, the whole grid redraws, and getView then clears
        // the download controls of the cell for book 42.
        if (downloadResult == -1) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {

        return books.size();
    }

    @Override
    public Object getItem(int i) {
        return books.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns 0 for every position; the rest of this adapter tells books apart by list
        // position and book id, never by this value.
        return 0;
    }

    /**
     * Builds or reuses a cell. Every visibility is set again on each call because a recycled view
     * still shows the previous book's state. The checks run in a fixed order so the later ones
     * win: downloaded flag, database record, last progress result, then expiry.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        final LibraryBean book = books.get(i);
        if (view == null) {
            // attachToRoot is false because the grid adds the returned view itself.
            TabLibraryGridItemBinding binding = TabLibraryGridItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
            view = binding.getRoot();
            binding.setItem(book);
            viewHolder = new ViewHolder();
            viewHolder.binding = binding;

            viewHolder.itemLayout = view.findViewById(R.id.rlBookItem);
            viewHolder.titleView = view.findViewById(R.id.tvBookTitle);
            viewHolder.thumbnail = view.findViewById(R.id.ivThumbnail);
            viewHolder.checkSelect = view.findViewById(R.id.check_select);
            viewHolder.downloadButton = view.findViewById(R.id.download);
            viewHolder.progressBar = view.findViewById(R.id.grid_progress);
            viewHolder.downloadStatus = view.findViewById(R.id.download_status);
            viewHolder.expiryStatus = view.findViewById(R.id.expiry_status);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A recycled cell is bound to the book now at this position, so the binding does not
            // keep showing the previous book.
            viewHolder.binding.setItem(book);
        }

        // Progress and status start hidden. The download checks below turn them back on only when
        // the book's state calls for it.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.downloadStatus.setVisibility(View.GONE);
        viewHolder.titleView.setText(book.getTitle());

        // LibraryFragment.selectMode is a static flag, so all cells switch to and from select mode
        // together on the next redraw.
        if (LibraryFragment.selectMode) {
            viewHolder.checkSelect.setVisibility(View.VISIBLE);
            // The checkbox image follows selectedPositions, which holds positions, not book ids. If the
            // list is reordered, the selection points at different books.
            if (BookshelfHelper.selectedPositions.contains(i)) {
                viewHolder.checkSelect.setImageResource(R.drawable.checkbox);
            } else {
                viewHolder.checkSelect.setImageResource(R.drawable.checkbox_empty);
            }
        } else {
            viewHolder.checkSelect.setVisibility(View.GONE);
        }

        try {
            RequestCreator request;

            // A null or empty cover URL goes straight to the placeholder. A URL that fails to load
            // shows the same placeholder through error().
            if (book.getCoverUrl() != null && !book.getCoverUrl().isEmpty()) {
                request = Picasso.with(context)
                        .load(AppUtils.encodeUrlPath(book.getCoverUrl()))
                        .error(R.drawable.no_book);
            } else {
                request = Picasso.with(context)
                        .load(R.drawable.no_book);
            }

            request.into(viewHolder.thumbnail);

        } catch (IllegalArgumentException e) {
            // If building or starting the cover request throws IllegalArgumentException, the cell
            // falls back to the placeholder image.
            Picasso.with(context)
                    .load(R.drawable.no_book)
                    .into(viewHolder.thumbnail);
        }

        // A book not yet downloaded shows both the download button and the status text.
        // onDownloadBookClick later treats those two as hidden to mean the book can be opened.
        if (book.isDownloaded()) {
            viewHolder.downloadButton.setVisibility(View.GONE);
        } else {
            viewHolder.downloadButton.setVisibility(View.VISIBLE);
            viewHolder.downloadStatus.setVisibility(View.VISIBLE);

        }


        // Reads this book's download record from the database on each bind. "pending" swaps the
        // button for the progress bar, and "completed" hides all three controls. Any other status,
        // including an empty one, keeps what the downloaded flag chose above.
        LocationInfo locationInfo = BookshelfDao.getDownloadingBook(context, book);
        if (locationInfo.getBookId() == book.getBookId() && locationInfo.getDownloadStatus().equals("pending")) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.downloadStatus.setVisibility(View.VISIBLE);
        } else if (locationInfo.getBookId() == book.getBookId() && locationInfo.getDownloadStatus().equals("completed")) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.downloadStatus.setVisibility(View.GONE);
        }

        // Example: after a progress intent with Result -1 for book 7, the first bind of book 7
        // hides its controls even if the database still says "pending", and then resets
        // downloadResult so the next bind reads the database again.
        if (downloadResult == -1) {
            if (currentDownloadBookId == book.getBookId()) {
                downloadResult = 0;
                viewHolder.downloadButton.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.downloadStatus.setVisibility(View.GONE);
            }
        }

        // The holder is assigned in both branches above, so it is copied into a variable that
        // never changes before the lambdas below capture it.
        ViewHolder finalViewHolder = viewHolder;
        // Clicking the checkbox toggles the selection. It changes both selectedPositions and the book's
        // checked flag so they stay in step.
        viewHolder.checkSelect.setOnClickListener(v -> {
            // If this book is selected, deselect it; or vice versa
            if (book.isChecked()) {
                // Deselect this book
                if (BookshelfHelper.selectedPositions.contains(i)) {
                    // Removes every entry equal to this position and clears the book's flag at the
                    // same moment, so the position list and the flag change together.
                    Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().equals(i)) {
                            iterator.remove();
                            book.setChecked(false);
                            finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox_empty);
                        }
                    }
                }
            } else {
                // Select this book
                if (!BookshelfHelper.selectedPositions.contains(i)) {
                    // The contains check keeps each position in the list at most once, even if the
                    // book's flag and the list had drifted apart.
                    BookshelfHelper.selectedPositions.add(i);
                }
                book.setChecked(true);
                finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox);
            }
        });

        // Taps on an expired book's button are ignored. The button is also hidden further down for
        // expired books.
        viewHolder.downloadButton.setOnClickListener(v -> {
            // Download this book
            if (!book.isExpired()) {
                onDownloadButtonClick(book, finalViewHolder, i, v);
            }
        });

        // A tap anywhere on the cell follows the same rules as the button.
        viewHolder.itemLayout.setOnClickListener(v -> {
            onRowClick(book, finalViewHolder, i, v);
        });

        AnimationUtils.loadAnimation(context, R.anim.grow_from_right);
        //Select Mode Download Button
        LibraryFragment.downloadText.setOnClickListener(v -> onDownloadSelectedClick(finalViewHolder, v));

        //Select Mode Clear Cache Button
        LibraryFragment.clearCacheText.setOnClickListener(v -> onClearCacheClick(v));

        //Display Expiry Message
        if (book.isExpired()) {
            // Expiry is checked last, so it overrides any download-button visibility set earlier
            // in this method.
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.expiryStatus.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expiryStatus.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Select mode is detected from the checkbox's visibility rather than from
     * LibraryFragment.selectMode, so it follows whatever the last bind of this cell showed.
     * Outside select mode, the request goes to onDownloadBookClick, which decides between opening
     * and downloading.
     */
    private void onDownloadButtonClick(LibraryBean book, ViewHolder finalViewHolder, int i, View view) {
        if (!book.isExpired()) {
            // In select mode, toggle the selection of this book
            if (finalViewHolder.checkSelect.getVisibility() == View.VISIBLE) {
                if (book.isChecked()) {
                    // Deselect this book
                    if (BookshelfHelper.selectedPositions.contains(i)) {
                        Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().equals(i)) {
                                iterator.remove();
                                book.setChecked(false);
                                finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox_empty);
                            }
                        }
                    }
                } else {
                    // Select this book
                    if (!BookshelfHelper.selectedPositions.contains(i)) {
                        BookshelfHelper.selectedPositions.add(i);
                    }
                    book.setChecked(true);
                    finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox);
                }
            } else {

                // A stored user id above 0 together with a connection starts a server login check
                // first. Otherwise the request goes straight on, and onDownloadBookClick then
                // shows the connection error if the device is offline.
                if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
                    LoginCheckTask loginCheckTask = new LoginCheckTask(
                            context,
                            new LibraryCallbacks() {
                                @Override
                                public void showBookList() {
                                }

                                @Override
                                public void reloadBooks() {
                                    // The check reports success through reloadBooks, and only then
                                    // does the download or open go ahead.
                                    onDownloadBookClick(book, finalViewHolder);
                                }

                                @Override
                                public void onUserKicked() {
                                    // When the server reports the session as taken over, the user
                                    // confirms a dialog that opens the login screen.
                                    AppUtils.showDialog(
                                            context,
                                            context.getResources().getString(R.string.kick_user_title),
                                            context.getResources().getString(R.string.kick_user),
                                            (dialog, which) -> openLogin(dialog, which));
                                }

                                // Finishing the current screen requires the adapter's context to
                                // be an Activity; any other context makes this cast throw.
                                private void openLogin(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, LoginOnEnterActivity.class);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            });
                    // execute() uses AsyncTask's default serial executor, so login checks run one
                    // after another.
                    loginCheckTask.execute();
                } else {
                    onDownloadBookClick(book, finalViewHolder);
                }
            }
        }
    }

    /**
     * Handles a tap on the whole cell. It follows the same rules as onDownloadButtonClick: toggle in select
     * mode, otherwise check login and then open or download.
     */
    private void onRowClick(LibraryBean book, ViewHolder finalViewHolder, int i, View view) {
        if (!book.isExpired()) {
            // If the book has not expired, and is in select mode
            // If this book is selected, deselect it; or vice versa
            if (finalViewHolder.checkSelect.getVisibility() == View.VISIBLE) {
                if (book.isChecked()) {
                    // Deselect this book
                    if (BookshelfHelper.selectedPositions.contains(i)) {
                        Iterator<Integer> iterator = BookshelfHelper.selectedPositions.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().equals(i)) {
                                iterator.remove();
                                book.setChecked(false);
                                finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox_empty);
                            }
                        }
                    }
                } else {
                    // Select this book
                    if (!BookshelfHelper.selectedPositions.contains(i)) {
                        BookshelfHelper.selectedPositions.add(i);
                    }
                    book.setChecked(true);
                    finalViewHolder.checkSelect.setImageResource(R.drawable.checkbox);
                }
            } else {

                if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
                    LoginCheckTask loginCheckTask = new LoginCheckTask(
                            context,
                            new LibraryCallbacks() {
                                @Override
                                public void showBookList() {
                                }

                                @Override
                                public void reloadBooks() {
                                    // A passed check on a cell tap leads to the same decision as
                                    // the button, so a book that is already downloaded opens from
                                    // here.
                                    onDownloadBookClick(book, finalViewHolder);
                                }

                                @Override
                                public void onUserKicked() {
                                    AppUtils.showDialog(
                                            context,
                                            context.getResources().getString(R.string.kick_user_title),
                                            context.getResources().getString(R.string.kick_user),
                                            (dialog, which) -> openLogin(dialog, which));
                                }

                                private void openLogin(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, LoginOnEnterActivity.class);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            });
                    loginCheckTask.execute();
                } else {
                    onDownloadBookClick(book, finalViewHolder);
                }
            }
        }
    }

    /**
     * Reads the cell's visibility as the book's state. Button and status both hidden means the
     * book is ready, so it opens. A visible progress bar means a download is already running, so
     * the tap does nothing. Otherwise a download starts, gated by network and by the count of
     * downloads started.
     */
    private void onDownloadBookClick(LibraryBean book, ViewHolder finalViewHolder) {
        // Download this book
        if (!book.isExpired()) {
            if (finalViewHolder.downloadButton.getVisibility() == View.GONE && finalViewHolder.downloadStatus.getVisibility() == View.GONE) {
                // Open the book
                BookshelfHelper.updateRecentDate(context, book.getBookId());
                // The recent date is stored before the book opens. OpenBookTask runs on the thread
                // pool so it does not queue behind other AsyncTasks on the serial executor.
                new OpenBookTask(context, book).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Download the book
                if (finalViewHolder.progressBar.getVisibility() == View.GONE) {
                    int networkType = AppUtils.getNetworkType(context);
                    // A network type of 0 or less means offline and shows the connection error.
                    // Type 2 goes straight to download while AppUtils.askMobileDownload is set. Any other
                    // connected type first asks to confirm the mobile download.
                    if (networkType > 0) {
                        // askMobileDownload starts true and is set false by the warning handlers
                        // once the user accepts the mobile-data prompt. After that, every
                        // connected type goes only through the quota check.
                        if (AppUtils.askMobileDownload) {
                            if (networkType == 2) {
                                // AppUtils.activeDownloads counts the downloads started in
                                // startDownloadService. Once it reaches 3, each further download
                                // must be confirmed again.
                                if (AppUtils.activeDownloads >= 3) {
                                    // Usage Exceed
                                    AppUtils.showTwoButtonDialog(
                                            context,
                                            context.getResources().getString(R.string.confirm),
                                            context.getResources().getString(R.string.over_three_download),
                                            context.getResources().getString(R.string.ok),
                                            context.getResources().getString(R.string.bCancel),
                                            (dialog, which) -> onDownloadBookConfirmed(book, finalViewHolder, dialog, which),
                                            (dialog, which) -> onIgnoreClick(dialog, which));
                                } else {
                                    // Example: networkType 2 with askMobileDownload true and
                                    // activeDownloads 2 reaches here with no dialog; with
                                    // activeDownloads 3, the user must confirm first.
                                    downloadBook(book, finalViewHolder);
                                }
                            } else {
                                AppUtils.showTwoButtonDialog(
                                        context,
                                        context.getResources().getString(R.string.confirm),
                                        context.getResources().getString(R.string.mobile_download),
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.bCancel),
                                        (dialog, which) -> onDownloadBookWarning(book, finalViewHolder, dialog, which),
                                        (dialog, which) -> onCancelClick(dialog, which));
                            }
                        } else {
                            if (AppUtils.activeDownloads >= 3) {
                                // Usage Exceed
                                AppUtils.showTwoButtonDialog(
                                        context,
                                        context.getResources().getString(R.string.confirm),
                                        context.getResources().getString(R.string.over_three_download),
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.bCancel),
                                        (dialog, which) -> onDownloadBookConfirmed(book, finalViewHolder, dialog, which),
                                        (dialog, which) -> onIgnoreClick(dialog, which));
                            } else {
                                downloadBook(book, finalViewHolder);
                            }
                        }
                    } else {
                        // Offline: the dialog's OK button has no listener, so tapping it only
                        // closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LightDialogTheme);
                        builder.setMessage(R.string.unabletoconnect)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        }
    }

    private void onDownloadAllConfirmed(ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        // Runs when the user accepts the over-quota prompt for a batch download; the batch starts
        // without checking the count again.
        downloadAll(finalViewHolder);
    }

    /**
     * Handler for the fragment's download control, set again on every getView call. An empty
     * selection does nothing. Otherwise the same login gate as for a single book leads to
     * confirmDownloadAll.
     */
    private void onDownloadSelectedClick(ViewHolder finalViewHolder, View v) {
        if (BookshelfHelper.selectedPositions.size() == 0) {
            // Do nothing
        } else {
            if (AppUtils.getPrefInt(context, "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(context) > 0) {
                LoginCheckTask loginCheckTask = new LoginCheckTask(
                        context,
                        new LibraryCallbacks() {
                            @Override
                            public void showBookList() {
                            }

                            @Override
                            public void reloadBooks() {
                                confirmDownloadAll(finalViewHolder);
                            }

                            @Override
                            public void onUserKicked() {
                                AppUtils.showDialog(
                                        context,
                                        context.getResources().getString(R.string.kick_user_title),
                                        context.getResources().getString(R.string.kick_user),
                                        (dialog, which) -> openLogin(dialog, which));
                            }

                            private void openLogin(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, LoginOnEnterActivity.class);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }
                        });
                loginCheckTask.execute();
            } else {
                confirmDownloadAll(finalViewHolder);
            }

        }
    }

    /**
     * Clears the cache of the selected books on a worker thread. selectedPositions is emptied first, but
     * the books' checked flags stay set, and those flags drive the deletion.
     */
    private void onClearCacheClick(View v) {
        if (BookshelfHelper.selectedPositions.size() == 0) {
            // Do nothing
        } else {
            BookshelfHelper.selectedPositions.clear();
            // The dialog cannot be cancelled by the user, so it stays up until bookDeleted closes
            // it on the UI thread.
            final ProgressDialog clearCacheProgressDialog = new ProgressDialog(context);
            clearCacheProgressDialog.setMessage(context.getResources().getString(R.string.clear_cache) + "...");
            clearCacheProgressDialog.setCancelable(false);
            clearCacheProgressDialog.show();

            // Deletion touches files and the database, so it runs off the UI thread. All view
            // updates come back through runOnUiThread.
            Thread worker = new Thread(() -> deleteSelectedCache(v, clearCacheProgressDialog));
            worker.start();
        }
    }

    /**
     * Cancel handler for the quota prompt; the book is not downloaded.
     */
    private static void onIgnoreClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    //Single Book Confirm Download Prompt for Usage Exceed
    private void onDownloadBookConfirmed(LibraryBean book, ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        // Runs when the user accepts the over-quota prompt for one book; downloadBook does not
        // check the count again.
        downloadBook(book, finalViewHolder);
    }

    /**
     * The user has accepted the mobile-data warning for a batch. askMobileDownload is static, so
     * clearing it also stops the warning for single-book downloads from then on. The quota check
     * still follows.
     */
    private void onDownloadAllWarning(ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        AppUtils.askMobileDownload = false;
        if (AppUtils.activeDownloads >= 3) {
            // Usage Exceed
            AppUtils.showTwoButtonDialog(
                    context,
                    context.getResources().getString(R.string.confirm),
                    context.getResources().getString(R.string.over_three_download),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.bCancel),
                    (dialog1, which1) -> retryDownloadAll(finalViewHolder, dialog1, which1),
                    (dialog1, which1) -> onNegativeClick(dialog1, which1));
        } else {
            downloadAll(finalViewHolder);
        }
    }

    private void retryDownloadAll(ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        // Retry the "Download All"
        downloadAll(finalViewHolder);
    }

    //Download Each/Single Book or Retry Download if fail
    private void downloadBook(LibraryBean book, ViewHolder finalViewHolder) {
        // The callback does nothing. Progress shows through the cell views given here, the pending
        // database record and later progress intents.
        DownloadTask downloadTask = new DownloadTask(context, book, finalViewHolder.downloadButton, finalViewHolder.progressBar, finalViewHolder.downloadStatus, new ResultCallback() {
            @Override
            public void onResult(Object value) {
            }
        });
        // The thread pool lets several download requests run in parallel instead of queuing on the
        // serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared by all DownloadTasks. The first task shows it, and the first task to finish dismisses
     * it even while others are still waiting for their URLs.
     */
    private ProgressDialog progressDialog;

    private static void onNegativeClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    private static void onRetryCancelClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    private static void onNeutralClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    /**
     * Single-book version of onDownloadAllWarning: clears the mobile-data prompt for all later
     * downloads, then applies the quota check.
     */
    private void onDownloadBookWarning(LibraryBean book, ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        AppUtils.askMobileDownload = false;
        if (AppUtils.activeDownloads >= 3) {
            // Usage Exceed
            AppUtils.showTwoButtonDialog(
                    context,
                    context.getResources().getString(R.string.confirm),
                    context.getResources().getString(R.string.over_three_download),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.bCancel),
                    (dialog1, which1) -> retryDownloadBook(book, finalViewHolder, dialog1, which1),
                    (dialog1, which1) -> onRetryCancelClick(dialog1, which1));
        } else {
            downloadBook(book, finalViewHolder);
        }
    }

    private void retryDownloadBook(LibraryBean book, ViewHolder finalViewHolder, DialogInterface dialog, int which) {
        // Retry the "Download Book"
        downloadBook(book, finalViewHolder);
    }

    private static void onDismissClick(DialogInterface dialog, int which) {
        // Do nothing
    }

    /**
     * Selection moves from positions to flags here. The position list is cleared first, and the
     * books' checked flags then choose what to download. A book is skipped if it is expired,
     * unchecked, or already has a non-empty download status. The quota is not checked per book:
     * with activeDownloads at 2 and four books selected, all four start and the count ends at 6.
     */
    private void downloadAll(ViewHolder finalViewHolder) {
        // Download the selected books

        BookshelfHelper.selectedPositions.clear();
        // Traverse all books
        for (int i = 0; i < books.size(); i++) {
            LibraryBean book = books.get(i);
            // If the book has not expired
            if (!book.isExpired()) {
                // If the book is not being downloaded, and is selected
                if (BookshelfDao
                        .getDownloadingBook(context, book)
                        .getDownloadStatus()
                        .equals("") &&
                        book.isChecked()) {
                    // Every task in the batch gets the same holder's views, so the hide-and-show
                    // of controls in startDownloadService lands on that one cell. The
                    // notifyDataSetChanged call and the pending records then redraw the right
                    // cells.
                    DownloadTask downloadTask = new DownloadTask(
                            context,
                            book,
                            finalViewHolder.downloadButton,
                            finalViewHolder.progressBar,
                            finalViewHolder.downloadStatus,
                            new ResultCallback() {
                                @Override
                                public void onResult(Object value) {
                                }
                            });
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        // Simulates a tap on the fragment's cancel control once all tasks are queued. Their
        // network calls are still in progress at this point.
        LibraryFragment.cancelText.performClick();
    }

    /**
     * Applies the same network and quota rules as onDownloadBookClick, but ends in downloadAll for
     * the whole selection. Example: networkType 1 with askMobileDownload true shows the
     * mobile-data warning, and accepting it leads to onDownloadAllWarning.
     */
    private void confirmDownloadAll(ViewHolder finalViewHolder) {
        int networkType = AppUtils.getNetworkType(context);
        if (networkType > 0) {
            if (AppUtils.askMobileDownload) {
                if (networkType == 2) {
                    if (AppUtils.activeDownloads >= 3) {
                        // Usage Exceed
                        AppUtils.showTwoButtonDialog(
                                context,
                                context.getResources().getString(R.string.confirm),
                                context.getResources().getString(R.string.over_three_download),
                                context.getResources().getString(R.string.ok),
                                context.getResources().getString(R.string.bCancel),
                                (dialog, which) -> onDownloadAllConfirmed(finalViewHolder, dialog, which),
                                (dialog, which) -> onDismissClick(dialog, which));
                    } else {
                        downloadAll(finalViewHolder);
                    }
                } else {
                    AppUtils.showTwoButtonDialog(
                            context,
                            context.getResources().getString(R.string.confirm),
                            context.getResources().getString(R.string.mobile_download),
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.bCancel),
                            (dialog, which) -> onDownloadAllWarning(finalViewHolder, dialog, which),
                            (dialog, which) -> onNeutralClick(dialog, which));
                }
            } else {
                if (AppUtils.activeDownloads >= 3) {
                    // Usage Exceed
                    AppUtils.showTwoButtonDialog(
                            context,
                            context.getResources().getString(R.string.confirm),
                            context.getResources().getString(R.string.over_three_download),
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.bCancel),
                            (dialog, which) -> onDownloadAllConfirmed(finalViewHolder, dialog, which),
                            (dialog, which) -> onDismissClick(dialog, which));

                } else {
                    downloadAll(finalViewHolder);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LightDialogTheme);
            builder.setMessage(R.string.unabletoconnect)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Runs on the worker thread started by onClearCacheClick. It goes through the whole list and
     * picks books that are not expired, are checked, and have an empty or "completed" download
     * status. Books with a pending download are never touched.
     */
    private void deleteSelectedCache(View v, ProgressDialog clearCacheProgressDialog) {
        for (int i = 0; i < books.size(); i++) {
            LibraryBean book = books.get(i);
            // If the book has not expired
            if (!book.isExpired()) {
                LocationInfo downloadingBookLocationInfo = BookshelfDao.getDownloadingBook(context, book);

                // If the book has been downloaded, and is selected
                if (
                        (downloadingBookLocationInfo.getDownloadStatus().equals("") || downloadingBookLocationInfo.getDownloadStatus().equals("completed")) &&
                                book.isChecked()) {
                    // Hides the keyboard for the clicked view's window.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The database's downloaded state decides, not the book's own flag, so a
                    // checked book with no stored download is skipped.
                    if (BookshelfDao.isBookDownloaded(context, book.getBookId())) {

                        try {
                            // Progress is reset before the files go, so a redraw during deletion
                            // does not show the old progress.
                            books.get(i).progress.set(0);
                            String extractedBookPath = BookshelfDao.getExtractedPath(context, book.getBookId());
                            if (extractedBookPath != null) {
                                // Files are removed before the database rows. If an exception
                                // stops the steps partway, the book keeps its remaining records
                                // and the loop moves on to the next book.
                                AppUtils.deleteRecursively(new File(extractedBookPath));
                            }
                            BookshelfDao.deleteBookData(context, book.getBookId());
                            BookshelfDao.removeDownloadedBook(context, book.getBookId());
                            BookshelfDao.removeDownloadingBook(context, book.getBookId());
                            // The in-memory flag is changed last, after the database. The redraw
                            // is then posted to the UI thread, because the adapter must be
                            // notified there.
                            book.setDownloaded(false);

                            ((Activity) context).runOnUiThread(BookAdapter.this::notifyDataSetChanged);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        ((Activity) context).runOnUiThread(() -> bookDeleted(clearCacheProgressDialog));
    }

    /**
     * Runs on the UI thread once every selected book has been handled. It closes the progress
     * dialog, redraws the grid, shows a toast, and taps the fragment's cancel control.
     */
    private void bookDeleted(ProgressDialog clearCacheProgressDialog) {
        if (clearCacheProgressDialog.isShowing()) {
            clearCacheProgressDialog.cancel();
        }
        notifyDataSetChanged();
        Toast.makeText(context, context.getResources().getString(R.string.cache_clear), Toast.LENGTH_SHORT).show();
        LibraryFragment.cancelText.performClick();
    }

    /**
     * Inner, non-static class, so it uses the adapter's shared ProgressDialog and
     * notifyDataSetChanged. Its own context field covers the outer one, which is why
     * startDownloadService names BookAdapter.this.context explicitly. The views it gets belong to
     * the cell, or cells, that started it.
     */
    class DownloadTask extends AsyncTask<Void, Void, Void> {

        String response;
        ImageView downloadButton;
        ProgressBar downloadProgressBar;
        TextView statusView;
        Context context;
        LibraryBean book;
        ResultCallback callback;

        public DownloadTask(Context context, LibraryBean book, ImageView downloadButton, ProgressBar downloadProgressBar, TextView statusView, ResultCallback callback) {
            this.book = book;
            this.context = context;
            this.downloadButton = downloadButton;
            this.downloadProgressBar = downloadProgressBar;
            this.statusView = statusView;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the network call. If an earlier task already opened the
            // shared dialog, it is not shown a second time.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new SoapClient is made per task, so tasks running at once do not share a client.
            SoapClient soapClient = new SoapClient(context);

            // This runs on a background thread, so the network call does not block the UI. A null
            // response makes the JSON parse in onPostExecute throw, which closes the dialog and
            // shows the connection error.
            response = soapClient.downloadBook(book.getBookId());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread. Any parse failure, including a null response or a missing
            // "Status" or "DownloadUrl" key, falls to the catch below.
            super.onPostExecute(aVoid);
            try {

                JSONObject json = new JSONObject(response);
                String status = json.getString("Status");

                // Status "0" carries the URL to hand to the download service. "-3141" maps to the
                // download-limit message, and any other value is shown inside the errCode format
                // string.
                if (status.equals("0")) {
                    String downloadUrl = json.getString("DownloadUrl");
                    startDownloadService(downloadUrl);
                } else if (status.equalsIgnoreCase("-3141")) {
                    AppUtils.showMessage(context, context.getResources().getString(R.string.limit_exceed));
                } else {
                    AppUtils.showMessage(context, String.format(context.getResources().getString(R.string.errCode), status));
                }
                // The dialog is closed after whichever message was chosen. Closing it in both the
                // success path and the catch means a failure cannot leave it open.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppUtils.showMessage(context, context.getResources().getString(R.string.unabletoconnect));
            }
        }

        private void startDownloadService(String downloadUrl) {
            // Increment the running download count
            AppUtils.activeDownloads++;

            // The "pending" record is what later binds read, so the progress bar stays visible on
            // redraws while the service works.
            BookshelfDao.insertDownloadingBook(BookAdapter.this.context, book, "pending");

            // Show Progress Bar...
            downloadButton.setVisibility(View.GONE);
            // Progress restarts at 0 on these views. onDownloadProgress then updates the book's
            // value from intents.
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            // Redraws every cell, so each one picks up the new pending record.
            notifyDataSetChanged();

            // Start Download Service
            Intent intent = new Intent(BookAdapter.this.context, DownloadIntentService.class);
            // putExtra accepts the bean only because LibraryBean is Serializable or Parcelable;
            // the service gets its own copy, not this object.
            intent.putExtra("library_bean", book);
            intent.putExtra("download_url", downloadUrl);
            BookAdapter.this.context.startService(intent);
        }
    }

    /**
     * Caches each cell's views, found once when the cell is first inflated, and the binding.
     * Recycled cells then only rebind the book and reset visibility.
     */
    private class ViewHolder {

        private RelativeLayout itemLayout;
        private TextView titleView;
        private ImageView thumbnail;
        private ImageView checkSelect;
        private ImageView downloadButton;
        private ProgressBar progressBar;
        private TextView downloadStatus;
        private TextView expiryStatus;
        private TabLibraryGridItemBinding binding;
    }
}
