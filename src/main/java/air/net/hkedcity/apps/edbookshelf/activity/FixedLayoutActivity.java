/*
 * Runs the reader for pre-paginated books. It restores the last page read, attaches a
 * DoublePageFragment at that page and turns it, then tracks the page as the fragment reports each
 * turn. Arrows, flings and the contents, bookmark and search dialogs all move the fragment through
 * turnTo in fragment indexes, while pageIndex keeps the first page shown for bookmarks, saving and
 * rotation. Text selected on the upright page feeds the highlight, note, dictionary, search and
 * read-aloud menus through the page's script. The page is stored locally and sent to the server,
 * and a sync pull started in onCreate may move the reader later through onResult.
 */
package air.net.hkedcity.apps.edbookshelf.activity;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.adapter.BookmarkAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.HighlightAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.SearchResultAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.TocAdapter;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.book.BookmarkDao;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.fragment.DoublePageFragment;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.model.ContentItem;
import air.net.hkedcity.apps.edbookshelf.model.Credentials;
import air.net.hkedcity.apps.edbookshelf.model.TextPair;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.PlaybackListener;
import air.net.hkedcity.apps.edbookshelf.reader.PlaybackState;
import air.net.hkedcity.apps.edbookshelf.reader.ResultCallback;
import air.net.hkedcity.apps.edbookshelf.service.statistics.BackgroundTaskScheduler;
import air.net.hkedcity.apps.edbookshelf.service.sync.SyncManager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrito.androidwebviewselection.BTWebView2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reader for pre-paginated books. It hosts a DoublePageFragment, which shows one page upright and a
 * two-page spread sideways, and turns its pages. The fragment's position is a page index upright and
 * a spread index sideways (spread s holds pages 2s-1 and 2s, spread 0 page 0 alone); pageIndex here
 * is always the first page shown, so it survives a rotation.
 */
public class FixedLayoutActivity extends AppCompatActivity implements PlaybackListener, ResultCallback {
    /**
     * Static, so other classes reach the live fragment; attachFragment replaces it on every
     * creation and rotation.
     */
    public static DoublePageFragment pageFragment;
    /**
     * Non-null only after a search result was opened; the search dialog's dismiss listener sets it
     * back to null.
     */
    public static EditText searchField;
    /**
     * These statics outlive one activity instance, which is why onCreate resets maxPage,
     * selectionOffsets and searchField.
     */
    public static int maxPage;
    /**
     * Holds the mode between onActionModeStarted and onActionModeFinished, and is null otherwise.
     */
    public static ActionMode currentActionMode;
    public static String selectionOffsets = "0:0";
    public static int mediaStartMs;
    public static int mediaEndMs;
    /**
     * Raised by goToNextPage before the turn it makes when audio ends; within this class it is
     * only ever set to true.
     */
    public boolean isNavigating = false;
    public boolean hasAudio = false;
    public String smilPath = "";
    /**
     * Read from SP_BOOK_ID, which gives -1 when the preference is absent; it keys every bookmark
     * and last-page query.
     */
    private int bookId;
    private boolean isRtl;
    private int pageIndex = 0;
    /**
     * True from attachFragment until the new fragment has a view and has been turned once.
     */
    private boolean turnPending;
    /**
     * Both bars share this one flag, so they always show or hide together.
     */
    private boolean showChrome = true;
    private ImageView playButton;
    private ImageView bookmarkButton;
    private TextView pageCountText;
    private TextView titleText;
    private View prevArrow;
    private View nextArrow;
    private View topBar;
    private View footerLayout;
    private GestureDetector gestureDetector;
    private TextToSpeech tts;

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a page that is not zoomed in turns on a fling; a missing first event or
            // fragment lets the gesture pass untouched.
            if (e1 == null || pageFragment == null || !pageFragment.isZoomedOut()) {
                return false;
            }
            // Positive when the finger moved right.
            float motion = e2.getX() - e1.getX();
            // Needs a fast, mostly level swipe: more than 500 px/s across and under 100 px of
            // vertical drift.
            if (Math.abs(velocityX) > 500.0f && Math.abs(e2.getY() - e1.getY()) < 100.0f) {
                // A right swipe goes back in left-to-right books and forward in right-to-left
                // ones, e.g. motion 200 with isRtl false gives true != false, so goPrevPage.
                if ((motion > 0.0f) != isRtl) {
                    goPrevPage();
                } else {
                    goNextPage();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // a tap on the page, not on the bars, shows or hides them
            if (topBar.getBottom() < e.getY() && e.getY() < footerLayout.getTop()) {
                showChrome = !showChrome;
                topBar.setVisibility(showChrome ? View.VISIBLE : View.INVISIBLE);
                footerLayout.setVisibility(showChrome ? View.VISIBLE : View.INVISIBLE);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    private FixedLayoutActivity getActivity() {
        return this;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Sideways spread s holds pages 2s-1 and 2s, so (page + 1) / 2 finds it: page 0 gives 0, pages
     * 1 and 2 give 1, page 3 gives 2.
     */
    private int toFragmentIndex(int page) {
        return isLandscape() ? (page + 1) / 2 : page;
    }

    /**
     * Inverse back to the first page of a spread: spread 0 gives page 0, and spread 2 gives page
     * 3.
     */
    private int toPageIndex(int fragmentIndex) {
        return isLandscape() ? (fragmentIndex == 0 ? 0 : fragmentIndex * 2 - 1) : fragmentIndex;
    }

    /**
     * Upright the last index is count - 1; sideways it is count / 2, e.g. 5 pages end at spread 2
     * holding pages 3 and 4, and 4 pages end at spread 2 holding page 3 alone.
     */
    private int getLastIndex() {
        int count = BookshelfHelper.parsedItems.size();
        return isLandscape() ? count / 2 : count - 1;
    }

    /** The spine idref of page index, the key of its media overlay in mediaOverlays; null out of range. */
    public String getPageId(int index) {
        if (index < 0 || index >= BookshelfHelper.spineItems.size()) {
            return null;
        }
        return ((Credentials) BookshelfHelper.spineItems.get(index)).getIdref();
    }

    /** The fragment's read-aloud player, so the page script can tell whether it is playing. */
    public MediaPlayer getMediaPlayer() {
        return pageFragment == null ? null : pageFragment.mediaPlayer;
    }

    public View getPlayButton() {
        return playButton;
    }

    /**
     * Posted to the UI thread so any thread may call it; the "play" tag is what onPlayClick checks
     * before it starts a spread's audio.
     */
    public void resetPlayButtonOnUi() {
        runOnUiThread(() -> {
            playButton.setTag("play");
            playButton.setImageResource(R.drawable.ic_reader_play);
        });
    }

    /** The fragment reports START on every page turn, links inside a page included. */
    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        // Sideways the stored value is a spread index, not a page. pageIndex is derived from it,
        // so goToPage(2) sideways ends with pageIndex 1, the first page of spread 1.
        if (state == PlaybackState.START && pageFragment != null) {
            AppUtils.putPrefInt(getActivity(), "SP_CHAPTER", pageFragment.currentPageIndex());
            pageIndex = toPageIndex(pageFragment.currentPageIndex());
            runOnUiThread(this::updatePageText);
        }
        // Every state only switches the button here: PLAY shows pause, and any other state shows
        // play.
        runOnUiThread(() -> {
            playButton.setTag(state == PlaybackState.PLAY ? "pause" : "play");
            playButton.setImageResource(state == PlaybackState.PLAY ? R.drawable.ic_reader_pause : R.drawable.ic_reader_play);
        });
    }

    private void updatePageText() {
        int count = BookshelfHelper.parsedItems.size();
        // Counts pages, not spreads, so sideways the text names the first page of the spread, e.g.
        // spread 2 in a 10-page book reads "4 of 10".
        this.pageCountText.setText(String.format("%d %s %d", Integer.valueOf(pageIndex + 1), getResources().getString(R.string.of), Integer.valueOf(count)));
        int current = pageFragment.currentPageIndex();
        // Judged on the fragment index, so the arrows hide at the same ends where goPrevPage and
        // goNextPage stop.
        int firstPageVis = current <= 0 ? View.INVISIBLE : View.VISIBLE;
        int lastPageVis = current >= getLastIndex() ? View.INVISIBLE : View.VISIBLE;
        // In right-to-left books the left arrow leads forward, so it hides at the last index
        // instead of the first.
        this.prevArrow.setVisibility(this.isRtl ? lastPageVis : firstPageVis);
        this.nextArrow.setVisibility(this.isRtl ? firstPageVis : lastPageVis);
        // Queries the database on each call, for the page in pageIndex.
        this.bookmarkButton.setImageResource(isBookmarked() ? R.drawable.ic_bookmark_on : R.drawable.ic_bookmark_off);
    }

    /** Shows the page or spread at the fragment's index fragmentIndex. */
    private void turnTo(int fragmentIndex) {
        // Hidden for the turn; this method does not show it again.
        this.playButton.setVisibility(View.INVISIBLE);
        // The index is stored before turnPage, so the turn shows the new position.
        pageFragment.setCurrentPage(fragmentIndex);
        pageFragment.turnPage();
    }

    /** Shows the page with index page (upright) or the spread that holds it (sideways). */
    private void goToPage(int page) {
        // Set at once, before the fragment reports START. Sideways, page 2 turns to spread 1, and
        // START later sets pageIndex to 1.
        this.pageIndex = page;
        turnTo(toFragmentIndex(page));
    }

    public void goPrevPage() {
        // Bounds are fragment indexes, 0 at the start and getLastIndex at the end; past them a
        // toast is shown instead of a turn.
        if (pageFragment.currentPageIndex() > 0) {
            turnTo(pageFragment.currentPageIndex() - 1);
        } else {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.firstPage));
        }
    }

    public void goNextPage() {
        if (pageFragment.currentPageIndex() < getLastIndex()) {
            turnTo(pageFragment.currentPageIndex() + 1);
        } else {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.lastPage));
        }
    }

    /** Called by the fragment when the page's audio has ended: the next page goes on reading. */
    public void goToNextPage() {
        // Same bounds as goNextPage, but isNavigating is raised before the turn, so it is already
        // set when the fragment handles the new page.
        if (pageFragment.currentPageIndex() < getLastIndex()) {
            this.isNavigating = true;
            turnTo(pageFragment.currentPageIndex() + 1);
        } else {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.lastPage));
        }
    }

    private void onPrevArrowClick(View view) {
        // The left arrow moves forward in right-to-left books and back otherwise.
        if (this.isRtl) {
            goNextPage();
        } else {
            goPrevPage();
        }
    }

    private void onNextArrowClick(View view) {
        // Mirror of onPrevArrowClick, for the right arrow.
        if (this.isRtl) {
            goPrevPage();
        } else {
            goNextPage();
        }
    }

    /**
     * Upright, the fragment reads the page aloud itself (togglePlayback). Sideways, the page script
     * plays page one, then page two, and resets the button through chapterCompleted.
     */
    private void onPlayClick(View view) {
        if (!isLandscape()) {
            // Upright the fragment toggles; sideways, a tap while the tag reads "pause" does
            // nothing here.
            pageFragment.togglePlayback();
        } else if (this.playButton.getTag().equals("play")) {
            this.playButton.setTag("pause");
            this.playButton.setImageResource(R.drawable.ic_reader_pause);
            // Phase 0 starts the spread's audio from its first page.
            pageFragment.audioPhase = 0;
            pageFragment.playPageAudio();
        }
    }

    /** Puts a new fragment at page pageIndex; it is turned once its view exists. */
    private void attachFragment() {
        // A new fragment each time, so views built for the old orientation are dropped.
        pageFragment = new DoublePageFragment();
        pageFragment.setPlaybackListener(this);
        // Converts pageIndex for the current orientation, e.g. upright page 4 becomes sideways
        // spread (4 + 1) / 2 = 2.
        pageFragment.setCurrentPage(toFragmentIndex(pageIndex));
        // commitNow attaches synchronously, so the view can be checked right after; when the view
        // does not exist yet, turnPending waits for onStart.
        getSupportFragmentManager().beginTransaction().replace(R.id.fixed_page_host, pageFragment).commitNow();
        this.turnPending = true;
        turnIfReady();
    }

    private void turnIfReady() {
        // The flag is cleared before turning, so one attach turns at most once, whether the turn
        // comes from here or from onStart.
        if (this.turnPending && pageFragment.getView() != null) {
            this.turnPending = false;
            turnTo(pageFragment.currentPageIndex());
        }
    }

    private void saveLastReadPage() {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
        SQLiteDatabase bookshelfDb = dbHelper.getWritableDatabase();
        // Captured, so the background upload sends the page as it was when saving started.
        int page = this.pageIndex;
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0));
            values.put("book_id", bookId);
            // file_seq holds the page index; a fixed page has no offset within it, so file_offset
            // is 0.
            values.put("file_seq", page);
            values.put("file_offset", 0);
            // Updates first and inserts only when no row matched, so there is one row per user and
            // book.
            if (bookshelfDb.update("last_read_page", values, "user_id= ? AND book_id= ?", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(bookId)}) == 0) {
                bookshelfDb.insert("last_read_page", null, values);
            }
            // The server copy is sent only for a signed-in user (id above 0) with a network, on
            // its own thread off the UI.
            if (AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(getApplicationContext()) > 0) {
                SoapClient soapClient = new SoapClient(getApplicationContext());
                new Thread(() ->
                        soapClient.setLastReadPage(bookId, "fixed", page, 0)
                ).start();
            }
        } catch (Exception ignored) {
        } finally {
            // Closed whether or not the writes failed; the errors themselves are ignored.
            bookshelfDb.close();
            dbHelper.close();
        }
    }

    private void loadLastReadPage() {
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
            SQLiteDatabase bookshelfDb = dbHelper.getReadableDatabase();
            Cursor cursor = bookshelfDb.rawQuery("SELECT file_seq FROM last_read_page WHERE user_id= ? AND book_id= ?", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(this.bookId)});
            // With no row, pageIndex stays at 0.
            if (cursor.moveToFirst()) {
                // Clamped to the book's pages: a stored 40 in a 30-page book gives 29, and -3
                // gives 0.
                this.pageIndex = Math.max(0, Math.min(cursor.getInt(0), BookshelfHelper.parsedItems.size() - 1));
            }
            cursor.close();
            bookshelfDb.close();
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }

    /** The last page read on the server, from the sync pull: {FileSeq, Offset}. */
    @Override
    public void onResult(Object result) {
        // Only an int[] carries a page; element 0 is FileSeq.
        if (result instanceof int[]) {
            int page = ((int[]) result)[0];
            // The result arrives from the sync thread, so the turn is posted to the UI thread.
            runOnUiThread(() -> {
                // Skipped when the fragment is gone, when the page is already the first shown, or
                // when it lies outside the book.
                if (pageFragment != null && page != this.pageIndex && page >= 0 && page < BookshelfHelper.parsedItems.size()) {
                    goToPage(page);
                }
            });
        }
    }

    private static String unescape(String jsValue) {
        // evaluateJavascript gives the value as a JSON string, so quotes are removed and escapes
        // are turned back into characters, e.g. "\"a\\nb\"" becomes a, a newline and b.
        return StringEscapeUtils.unescapeJava(jsValue.replace("\"", ""));
    }

    /** Runs action with the selection of the upright page, as the page reports it. */
    private void withSelection(BTWebView2 webView, Runnable action) {
        // The callback comes later, so action runs only after mSelectedText holds this selection.
        webView.evaluateJavascript("(function(){return window.getSelection().toString()})()", value -> {
            webView.mSelectedText = unescape(value);
            action.run();
        });
    }

    private void speak(int langCode, String toRead) {
        // Ordered like the languages list in menu_click, so the dialog's which (0 English, 1
        // Mandarin, 2 Cantonese) picks the locale.
        Locale[] locales = {new Locale("en", "GB"), new Locale("zh", "CN"), new Locale("yue", "HK")};
        // Set on every call, because each request may choose another language.
        int result = this.tts.setLanguage(locales[langCode]);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.langNotSupport));
        } else if (!toRead.isEmpty()) {
            // QUEUE_FLUSH cuts off anything still being spoken, and the current time in
            // milliseconds serves as the utterance id. Empty text is not spoken and shows no
            // toast.
            this.tts.speak(toRead, TextToSpeech.QUEUE_FLUSH, null, "" + new Date().getTime());
        }
    }

    /** android:onClick of the shared selection menus (highlight_menu, language_menu). */
    public void menu_click(MenuItem item) {
        BTWebView2 webView = DoublePageFragment.webViewSinglePage;
        // Sent first for every item, so the page script has the selection's position before the
        // item's action.
        webView.loadUrl("javascript:getSelectionPosition();");
        switch (item.getItemId()) {
            case R.id.lang_speak_out_stop:
                // Stops speech without touching the selection.
                this.tts.stop();
                return;
            case R.id.menu_ic_highlight:
                // A fresh selection gets a highlight; when removeHigh or viewNote is set, the same
                // item removes the highlight instead.
                if (!webView.removeHigh && !webView.viewNote) {
                    webView.loadUrl("javascript:CreateHighlightcolor();");
                    // The empty action only refreshes mSelectedText.
                    withSelection(webView, () -> { });
                } else {
                    webView.removeHighlight();
                }
                return;
            case R.id.menu_ic_note:
                withSelection(webView, webView::addNote);
                return;
            case R.id.menu_ic_volume:
                String[] languages = {getResources().getString(R.string.english), getResources().getString(R.string.mandarin), getResources().getString(R.string.cantonese)};
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.chooseLang))
                        .setPositiveButton(getResources().getString(R.string.bCancel), null)
                        .setItems(languages, (dialog, which) -> {
                            // The tapped index which is passed on to speak as the language code.
                            webView.loadUrl("javascript:CreateLangBox();");
                            withSelection(webView, () -> speak(which, webView.mSelectedText));
                        })
                        .create().show();
                return;
            case R.id.menu_text_dictionary:
                // A network type of 0 or below counts as offline; the dictionary is asked only
                // when online.
                if (AppUtils.getNetworkType(getApplicationContext()) <= 0) {
                    AppUtils.showMessage(getActivity(), getResources().getString(R.string.unabletoconnect));
                } else {
                    withSelection(webView, webView::getDefinition);
                }
                return;
            case R.id.menu_text_search:
                withSelection(webView, webView::doSearch);
                return;
            default:
        }
    }

    /** android:onClick of the shared color_highlight_menu. */
    public void color_click(MenuItem item) {
        BTWebView2 webView = DoublePageFragment.webViewSinglePage;
        // Same first step as menu_click, so the page knows the selection's position.
        webView.loadUrl("javascript:getSelectionPosition();");
        String color;
        switch (item.getItemId()) {
            case R.id.menu_color_c1:
                color = "#f2e265";
                break;
            case R.id.menu_color_c2:
                color = "#cdde71";
                break;
            case R.id.menu_color_c3:
                color = "#9ed1e5";
                break;
            case R.id.menu_color_c4:
                color = "#f895bb";
                break;
            case R.id.menu_color_c5:
                color = "#b698d8";
                break;
            // Back returns to the main menu box without highlighting; any other id does nothing.
            case R.id.menu_ic_back:
                webView.loadUrl("javascript:CreateMainBox();");
                return;
            default:
                return;
        }
        // The highlight is applied 100 ms later, after getSelectionPosition has been sent to the
        // page.
        new Handler().postDelayed(() -> webView.highlight(color), 100L);
    }

    /**
     * Searches every page's text for keyword; a result turns to its page, where the hits stay
     * marked while searchField holds the keyword. Closing the dialog clears it.
     */
    public void showSearchDialog(String keyword) {
        View dialogView = getLayoutInflater().inflate(R.layout.reflowable_search, null);
        EditText findText = dialogView.findViewById(R.id.findTxt);
        ListView resultList = dialogView.findViewById(R.id.searchList);
        TextView noItem = dialogView.findViewById(R.id.noItem);
        ArrayList<TextPair> results = new ArrayList<>();
        ArrayList<Integer> resultPages = new ArrayList<>();
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialog.setOnDismissListener(d -> searchField = null);
        dialogView.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.search_btn).setOnClickListener(v -> {
            // Trimmed, so a query of only blanks counts as empty and only shows a warning.
            String query = findText.getText().toString().trim();
            if (query.isEmpty()) {
                AppUtils.showToast(getActivity(), getResources().getString(R.string.searchWarning));
                return;
            }
            results.clear();
            resultPages.clear();
            // Reads each page's text from disk on every search, in page order.
            for (int i = 0; i < BookshelfHelper.parsedItems.size(); i++) {
                String text = AppUtils.readHtmlText(getActivity(), new File(BookshelfHelper.opfFolder + BookshelfHelper.parsedItems.get(i).getHref()));
                // Case-insensitive; only the first hit on a page is listed, so each page appears
                // at most once.
                int at = text.toLowerCase().indexOf(query.toLowerCase());
                if (at >= 0) {
                    TextPair pair = new TextPair();
                    pair.setKey(String.format(getResources().getString(R.string.page), i + 1));
                    // Up to 30 characters on each side, clamped to the text: a 3-character hit at
                    // 10 in 100 characters gives substring(0, 43).
                    pair.setValue(text.substring(Math.max(0, at - 30), Math.min(text.length(), at + query.length() + 30)));
                    results.add(pair);
                    // resultPages runs parallel to results, so a list position gives its page.
                    resultPages.add(i);
                }
            }
            resultList.setAdapter(new SearchResultAdapter(getActivity(), R.layout.fixed_search_item, results, query));
            noItem.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        });
        resultList.setOnItemClickListener((parent, view, position, id) -> {
            // Set before the turn, so the new page keeps the hits marked.
            searchField = findText;
            // hide rather than dismiss: the dismiss listener would clear searchField, and the
            // dialog keeps its query and results.
            dialog.hide();
            goToPage(resultPages.get(position));
        });
        findText.setText(keyword);
        // A keyword passed in runs the search at once; the search icon passes "" and only opens
        // the dialog.
        if (!keyword.isEmpty()) {
            dialogView.findViewById(R.id.search_btn).performClick();
        }
        dialog.show();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Recorded in both orientations.
        currentActionMode = mode;
        BTWebView2 webView = DoublePageFragment.webViewSinglePage;
        // Only upright is the selection state reset; sideways the flags stay as they were.
        if (webView != null && !isLandscape()) {
            webView.loadUrl("javascript:getSelectionPosition();");
            webView.loadUrl("javascript:CreateMainBox();");
            webView.removeHigh = false;
            webView.viewNote = false;
            // A new selection starts with no highlights in range.
            webView.highlightsInRange = new ArrayList<>();
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        currentActionMode = null;
        super.onActionModeFinished(mode);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callBack) {
        // Returning null leaves the action mode to the window's default handling.
        return null;
    }

    /** Whether the first page shown has a bookmark; a fixed-layout page holds at most one. */
    private boolean isBookmarked() {
        SQLiteDatabase bookshelfDb = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2).getReadableDatabase();
        // Rows with status 'remove' count as gone; any other row for this page means it is
        // bookmarked.
        Cursor cursor = bookshelfDb.rawQuery("SELECT file_seq FROM bookmark WHERE user_id= ? AND book_id= ? AND file_seq= ? AND status != 'remove'", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(this.bookId), String.valueOf(this.pageIndex)});
        boolean marked = cursor.getCount() > 0;
        cursor.close();
        bookshelfDb.close();
        return marked;
    }

    private void onBookmarkClick(View view) {
        BookmarkDao bookmarkDao = new BookmarkDao(getActivity());
        // Acts on the page in pageIndex, which sideways is the first page of the spread.
        if (!isBookmarked()) {
            // Stores the page, an empty text, the book's page count and 0.
            bookmarkDao.addBookmark(this.pageIndex, "", BookshelfHelper.parsedItems.size(), 0);
            AppUtils.showToast(getActivity(), getResources().getString(R.string.bookmarked));
        } else {
            // Removes every bookmark of this page, not just one.
            bookmarkDao.removeBookmarksInFile(this.pageIndex);
            AppUtils.showToast(getActivity(), getResources().getString(R.string.removebookmark));
        }
        // Refreshes the icon from the database.
        updatePageText();
    }

    private ArrayList<Object> loadBookmarks() {
        ArrayList<Object> items = new ArrayList<>();
        SQLiteDatabase bookshelfDb = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2).getReadableDatabase();
        // Sorted by page, so the list reads in book order.
        Cursor cursor = bookshelfDb.rawQuery("SELECT file_seq FROM bookmark WHERE user_id= ? AND book_id= ? AND status != 'remove' ORDER BY file_seq", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(this.bookId)});
        while (cursor.moveToNext()) {
            ContentItem ci = new ContentItem();
            // The id carries the page index, which the bookmark list later opens with goToPage.
            ci.setId(cursor.getInt(0));
            items.add(ci);
        }
        cursor.close();
        bookshelfDb.close();
        return items;
    }

    /** The page whose file a table-of-contents href names, or -1. */
    private int pageOfHref(String href) {
        // Backslashes become slashes and any #anchor is cut, e.g. "Text\\p3.xhtml#top" becomes
        // "Text/p3.xhtml", which matches a page href "p3.xhtml".
        String path = href.replace("\\", "/").split("#")[0];
        for (int i = 0; i < BookshelfHelper.parsedItems.size(); i++) {
            if (path.endsWith("/" + BookshelfHelper.parsedItems.get(i).getHref())) {
                // The first matching page wins.
                return i;
            }
        }
        return -1;
    }

    /** Fills one list of the contents dialog, or shows its empty texts. */
    private static void fillList(View dialogView, int listId, ListAdapter adapter, AdapterView.OnItemClickListener onClick, int[] emptyIds, int[] emptyTexts) {
        ListView list = dialogView.findViewById(listId);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onClick);
        // emptyIds and emptyTexts are read in pairs, so they must have the same length.
        for (int i = 0; i < emptyIds.length; i++) {
            TextView empty = dialogView.findViewById(emptyIds[i]);
            empty.setText(emptyTexts[i]);
            // The empty texts show only when the adapter has no rows.
            empty.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** Contents, bookmarks and notes, each by page; a note opens its page and its dialog. */
    @SuppressLint("InflateParams")
    protected void showTocDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.reflowable_function, null);
        AlertDialog dialog = new AppUtils.ViewDialog(getActivity(), dialogView);
        dialogView.findViewById(R.id.closeFn).setOnClickListener(v -> dialog.dismiss());
        // Pane i belongs to tab i, in the order the tabs are added below.
        View[] panes = {dialogView.findViewById(R.id.relativeLayout1), dialogView.findViewById(R.id.relativeLayout2), dialogView.findViewById(R.id.relativeLayout3)};
        TabLayout tabLayout = dialogView.findViewById(R.id.tbl_dialog_toc);
        for (int title : new int[]{R.string.titleofcontent, R.string.bookmarks, R.string.notes}) {
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(title)));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (int i = 0; i < panes.length; i++) {
                    panes[i].setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only the contents pane starts visible, matching the first tab, which starts selected.
        panes[1].setVisibility(View.GONE);
        panes[2].setVisibility(View.GONE);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> tocPages = new ArrayList<>();
        for (Object item : BookshelfHelper.tocItems) {
            int page = pageOfHref(((Chapter) item).getHref());
            // Entries whose file is not a page of the book are left out, so tocPages stays
            // parallel to titles.
            if (page >= 0) {
                titles.add(((Chapter) item).getTitle());
                tocPages.add(page);
            }
        }
        fillList(dialogView, R.id.lvTOCChapters, new TocAdapter(getActivity(), titles, new ArrayList<>()), (parent, v, position, id) -> {
            dialog.dismiss();
            goToPage(tocPages.get(position));
        }, new int[]{R.id.empty2}, new int[]{R.string.empty_content});

        ArrayList<Object> bookmarks = loadBookmarks();
        fillList(dialogView, R.id.lvTOCBookmark, new BookmarkAdapter(getActivity(), bookmarks, 1), (parent, v, position, id) -> {
            dialog.dismiss();
            // Each bookmark's id is its page index.
            goToPage(((ContentItem) bookmarks.get(position)).getId());
        }, new int[]{R.id.empty1, R.id.empty_book}, new int[]{R.string.empty_bookm, R.string.empty_bookmark1});

        ArrayList<Annotation> annotations = BookshelfDao.getHighlightsByBook(getActivity(), this.bookId);
        fillList(dialogView, R.id.lvTOCHighlight, new HighlightAdapter(getActivity(), true, annotations), (parent, v, position, id) -> {
            dialog.dismiss();
            Annotation annotation = annotations.get(position);
            // A note's chapter index is its page; the page turns first, and then the note's dialog
            // opens.
            goToPage(annotation.getChapterIndex());
            if (annotation.getType() == Annotation.AnnotationType.NOTE) {
                pageFragment.showNoteDialog(annotation);
            }
        }, new int[]{R.id.emptyHigh, R.id.empty_notes}, new int[]{R.string.empty_notes, R.string.empty_notes1});
        dialog.show();
    }

    private void bindViews() {
        this.topBar = findViewById(R.id.fixed_top_bar);
        this.footerLayout = findViewById(R.id.ll_act_epub_footer);
        this.prevArrow = findViewById(R.id.ivLeft);
        this.nextArrow = findViewById(R.id.ivRight);
        this.pageCountText = findViewById(R.id.tvERPageCount);
        this.titleText = findViewById(R.id.tvERTitle);
        this.playButton = findViewById(R.id.txtplay);
        this.bookmarkButton = findViewById(R.id.bERBookmark);
        this.bookmarkButton.setOnClickListener(this::onBookmarkClick);
        findViewById(R.id.ivERMenu).setOnClickListener(v -> showTocDialog());
        findViewById(R.id.search_book).setOnClickListener(v -> showSearchDialog(""));
        this.prevArrow.setOnClickListener(this::onPrevArrowClick);
        this.nextArrow.setOnClickListener(this::onNextArrowClick);
        this.playButton.setOnClickListener(this::onPlayClick);
        findViewById(R.id.ivERHome).setOnClickListener(v -> onBackPressed());
        this.titleText.setText(AppUtils.getPrefString(getActivity(), "SP_BOOK_TITLE", "").trim());
        this.gestureDetector = new GestureDetector(this, new GestureListener());
        // The init listener is empty, so nothing here checks that the engine started.
        this.tts = new TextToSpeech(this, status -> { }, "com.google.android.tts");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Views get the event first; the detector then sees it too, even when a view consumed it,
        // so flings over the page still turn it.
        boolean handled = super.dispatchTouchEvent(e);
        this.gestureDetector.onTouchEvent(e);
        // Returns the views' answer, so the detector never marks an event as handled.
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The recent date is updated here only when the network type is 0.
        if (AppUtils.getNetworkType(getApplicationContext()) == 0) {
            BookshelfHelper.updateRecentDate(getActivity(), bookId);
        }
        AppUtils.putPrefString(getActivity(), "SP_OPF_STR", "");
        // Saves pageIndex before the library opens.
        saveLastReadPage();
        startActivity(new Intent(getActivity(), MyLibrary.class));
        finish();
        // Static flags are reset after finishing, so the next book starts without audio or video
        // set.
        BookshelfHelper.hasAudio = false;
        BookshelfHelper.hasVideo = false;
    }

    /** The fragment picks its views for one orientation only, so a rotation makes a new one. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied again, because a configuration change can reset it.
        BookshelfHelper.setAppLocale(this);
        // pageIndex carries over, e.g. sideways spread 2 (pageIndex 3) reopens upright at page 3.
        attachFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before bindViews and attachFragment, which use the direction.
        this.isRtl = AppUtils.getPrefBoolean(getActivity(), "SP_RTL", false);
        this.bookId = AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1);
        BookshelfHelper.setAppLocale(this);
        setContentView(R.layout.fixed_layout);
        bindViews();
        // Static fields outlive the last instance, so each launch starts them fresh.
        maxPage = 0;
        selectionOffsets = "0:0";
        searchField = null;
        if (BookshelfHelper.parsedItems.isEmpty()) {
            // the book's statics are gone (the process was restarted): back to the library
            startActivity(new Intent(getActivity(), MyLibrary.class));
            finish();
            return;
        }
        // Called before attachFragment, so the fragment opens at the saved page.
        loadLastReadPage();
        attachFragment();
        // Sync runs only when signed in and online; with this activity as callback, its onResult
        // may move the reader to the server's page.
        if (AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(getApplicationContext()) > 0) {
            new Thread(() ->
                    new SyncManager(getApplicationContext(), this).syncChanges(this.bookId)
            ).start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.tts != null) {
            // Releases the speech engine bound in bindViews.
            this.tts.shutdown();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Performs a turn that attachFragment deferred because the fragment had no view yet.
        if (pageFragment != null) {
            turnIfReady();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Needs a signed-in user and a fragment with a view; otherwise nothing is logged or sent.
        if (AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0) > 0 && pageFragment != null && pageFragment.getView() != null) {
            // Progress is logged first, then, when online, both uploads start on their own
            // threads.
            pageFragment.logReadingProgress();
            if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                new Thread(() ->
                        new BackgroundTaskScheduler().upload(getApplicationContext())
                ).start();
                new Thread(() ->
                        new SyncManager(getApplicationContext()).uploadChanges()
                ).start();
            }
        }
    }
}
