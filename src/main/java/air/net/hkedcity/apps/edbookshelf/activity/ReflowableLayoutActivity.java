/*
 * Displays a reflowable book one chapter at a time in a WebView and pages each chapter as
 * horizontal CSS columns. Every chapter file is decrypted off the main thread and loaded into
 * readerView. A hidden backgroundView then loads each chapter in turn, measures its page count
 * with injected script and reports back through a JavaScript bridge, which builds pageRanges: the
 * global first and last page of every chapter. Static state (fileIndex, pageInFile, currentPage,
 * fileOffset, pageRanges) links navigation, the seek bar, bookmarks, highlights, notes and saved
 * positions, and positions are stored in SQLite and sent over SOAP. Changing font size, style,
 * alignment, theme or orientation clears the ranges, recounts and restores the old page
 * proportionally; media-overlay chapters can also play read-along audio.
 */
package air.net.hkedcity.apps.edbookshelf.activity;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.adapter.AlignmentAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.BookmarkAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.FontStyleAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.HighlightAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.ThemeAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.TocAdapter;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.book.BookmarkDao;
import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.book.PageOffsetReader;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.databinding.DialogNoteBinding;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.model.ContentItem;
import air.net.hkedcity.apps.edbookshelf.model.Credentials;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.SmilParser;
import air.net.hkedcity.apps.edbookshelf.reader.ResultCallback;
import air.net.hkedcity.apps.edbookshelf.reader.WebViewStyler;
import air.net.hkedcity.apps.edbookshelf.search.SearchScripts;
import air.net.hkedcity.apps.edbookshelf.search.TextHighlightActivity;
import air.net.hkedcity.apps.edbookshelf.service.statistics.BackgroundTaskScheduler;
import air.net.hkedcity.apps.edbookshelf.service.statistics.NoteSyncService;
import air.net.hkedcity.apps.edbookshelf.service.sync.SyncManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrito.androidwebviewselection.BTWebView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;

/**
 * Implements ResultCallback so the SyncManager started from onCreate can hand back the position to
 * open through onResult. The ActionMode.Callback methods return false or null, and the selection
 * menu is instead rebuilt from JavaScript bridge calls on the mode captured in
 * onActionModeStarted.
 */
public class ReflowableLayoutActivity extends AppCompatActivity implements ResultCallback, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextToSpeech.OnInitListener, ActionMode.Callback {
    /**
     * Spine file paths in reading order, filled by loadChapterData; fileIndex indexes it, and its
     * length bounds navigation and the background page count.
     */
    public static String[] filePaths;
    public static ProgressBar pageProgress;
    /**
     * 1-based page within the current chapter; goToPage scrolls to it and setxy recomputes it from
     * the scroll position.
     */
    public static int pageInFile = 1;
    /**
     * 0-based index of the shown chapter into filePaths and fileNames; it is saved as file_seq in
     * last_read_page and doubles as the SP_CHAPTER preference.
     */
    public static int fileIndex = 0;
    /**
     * Page within the chapter captured before a relayout; setPageCountJs scales it by the new over
     * the old page count to land on the same text.
     */
    public static int savedPageInFile = 1;
    /**
     * 1-based page across the whole book, kept as the chapter's "from" plus pageInFile minus one,
     * e.g. range 11-14 and pageInFile 2 give 12.
     */
    public static int currentPage = 1;
    @SuppressLint("StaticFieldLeak")
    public static WebView searchWebView;
    /**
     * Start of the current read-along clip in milliseconds, set by mediaPath from a seconds
     * string.
     */
    public static int mediaStartMs;
    /**
     * End of the current clip in milliseconds; the time remaining until it decides when
     * scrollRunnable fires.
     */
    public static int mediaEndMs;
    /**
     * Font size step from 0 to 4, default 2, stored as SP_FONT_SIZE and turned into pixels by
     * getBaseFontSize.
     */
    public static int fontSizeIndex;
    /**
     * Position inside the chapter reported by script; when it is above zero after a page count,
     * setPageCountJs jumps there through setLastReadPageJs and resets it to 0. It is also saved as
     * file_offset and used for bookmarks.
     */
    public static int fileOffset = 0;
    public static ArrayList<Annotation> annotations = new ArrayList<>();
    /**
     * One map per chapter in spine order with keys "from" and "end" holding global 1-based pages;
     * a one-page chapter after ten pages is {from 11, end 11}. Index i belongs to filePaths[i]
     * only once every chapter has been counted.
     */
    public static ArrayList<HashMap<String, Integer>> pageRanges = new ArrayList<>();
    /**
     * Milliseconds the injected count script waits before measuring, added on top of the 100 ms
     * delay in the WebView clients.
     */
    public static int scriptDelay = 300;
    /**
     * Style block injected right after the <head> tag of every chapter; reloadPage rebuilds it and
     * appends the loadStamp meta tag that the background count reads back.
     */
    public static String headStyle = "";
    /**
     * Selection bounds sent by script as "start:end"; openMainBox splits it on ':' and parses both
     * halves as integers.
     */
    public static String selectionRange;
    public BTWebView readerView;
    public WebView backgroundView;
    public CheckBox systemBrightnessBox;
    public SeekBar brightnessBar;
    /**
     * Page count of the shown chapter; 0 while unknown, set by setPageCountJs, and goNextPage
     * compares pageInFile against it.
     */
    public int pageCount;
    /**
     * Folder of the shown chapter, set while it is read from disk.
     */
    public String chapterDir;
    /**
     * Number of chapters handed to backgroundView so far, which is also the index of the next
     * chapter to count.
     */
    public int loadedPages = 0;
    /**
     * Sum of all counted chapter pages; the seek bar max is this minus one because progress is
     * 0-based.
     */
    public int totalPages = 0;
    /**
     * Up to 50 characters of text at the top of the page, cut at the last space, used as the
     * bookmark label.
     */
    public String currentStartWord = "";
    public AlertDialog listDialog = null;
    public boolean isRtl = false;
    /**
     * Lowercased CSS writing mode reported by script; together with isRtl, a value containing
     * "vertical" switches every paging formula to the right-to-left vertical case.
     */
    public String writingMode = "";
    /**
     * Document scroll width in device pixels, from scrollWidthJS multiplied by density.
     */
    int scrollWidth = 0;
    ActionMode actionMode;
    /**
     * Gap between CSS columns in device pixels, set to readerView width times density before each
     * chapter load; the scripts divide it by density again.
     */
    int columnGap;
    /**
     * Whether the page contains images, set from script and used by updateBookmarkMarkers in the
     * vertical right-to-left case.
     */
    boolean hasImages = false;
    private static String[] fileNames;
    View settingsView;
    ThemeAdapter themeAdapter;
    PageLoadTask pageLoadTask;
    private ViewGroup readerLayout;
    private RelativeLayout drawerLayout;
    private ImageView bookmarkIcon;
    private ImageView unbookmarkIcon;
    private RelativeLayout bookmarkLayout;
    private ProgressBar loadingBar;
    private TextHighlightActivity searchDialog;
    private ImageView fontPlusButton;
    private ImageView fontMinusButton;
    private Animation fadeInAnim;
    private SeekBar pageSeekBar;
    private int bookId;
    private String bookTitle;
    private TextView pageCountText;
    private TextView titleText;
    private View fadeView;
    private LinearLayout footerLayout;
    private ImageView prevArrow;
    private ImageView nextArrow;
    private ImageView homeButton;
    private ImageView menuButton;
    private ImageView searchButton;
    private ImageView fontButton;
    private ImageView playButton;
    /**
     * When true, backgroundView's onPageFinished only refreshes the seek bar and page text instead
     * of measuring the chapter; it is set once page ranges already exist.
     */
    private boolean skipPageInit;
    /**
     * Becomes true once the current page is laid out; flings and arrow clicks are ignored while it
     * is false.
     */
    private boolean pageReady;
    /**
     * Set by every relayout; the next setPageCountJs clears it and restores the page from
     * savedPageInFile.
     */
    private boolean reloadPending;
    private int brightness = 128;
    private boolean showChrome = true;
    /**
     * Set when stepping back into the previous chapter so setPageCountJs places the reader on that
     * chapter's last page.
     */
    private boolean movingBack = false;
    /**
     * True while the page seek bar is being dragged; page turns from flings and arrows are blocked
     * meanwhile.
     */
    private boolean isSeeking = false;
    private boolean optionsMenuOpened;
    /**
     * "LANDSCAPE" or "PORTRAIT"; together with the book id it keys the rows of book_page_count.
     */
    private String orientationName = null;
    /**
     * UTC time the reading session started, reset in onResume and saved with the statistics in
     * onPause.
     */
    private String startDate = "";
    /**
     * True while backgroundView is counting chapters; the seek bar and page text stay hidden and
     * ChapterLoadTask will not start another count.
     */
    private boolean isLoadingPages = false;
    /**
     * Read by setxy, which flips a negative value to positive and remembers that it was negative.
     */
    public static int scrollOffset;
    /**
     * Highest chapter index reached this session, reported as max_page.
     */
    private int maxFileIndex;
    /**
     * Highlights and notes stored for the shown chapter, loaded in reloadPage and re-marked after
     * every page count.
     */
    private ArrayList<Annotation> pageHighlights = new ArrayList<>();
    private GestureDetector gestureDetector;
    /**
     * All highlights and notes of the book, shown in the notes tab; positions in this list match
     * the list rows.
     */
    private ArrayList<Annotation> highlightItems = new ArrayList<>();
    /**
     * Link targets of the table of contents, parallel to tocTitles so a row position indexes both.
     */
    private ArrayList<String> tocHrefs = new ArrayList<>();
    private ArrayList<String> tocTitles = new ArrayList<>();
    /**
     * Paths of spine files that have a media overlay, passed to TocAdapter.
     */
    private ArrayList<String> mediaOverlayPaths = new ArrayList<>();
    /**
     * Bookmark offsets found on the current page; a non-empty array means the bookmark button
     * removes instead of adds.
     */
    private JSONArray bookmarkOffsets = new JSONArray();
    private MediaPlayer mediaPlayer = null;
    /**
     * Path of the clip the current MediaPlayer was created for; a different path makes playAudio
     * release and recreate the player.
     */
    private String mediaFile;
    private boolean isPlayingAudio = false;
    private boolean isPhoneLayout;
    private TextToSpeech tts;
    private boolean openFromSplash = false;
    /**
     * Whether script reported that the chapter has playable audio; stopAudio only resets the play
     * tag when this is true.
     */
    private boolean playVisible;
    /**
     * Timestamp of the current layout, written into headStyle as a meta tag; JSInterfaceBackground
     * drops counts whose page carries another stamp, so counts from pages built before a font or
     * orientation change are ignored.
     */
    private long loadStamp;
    /**
     * Screen density; the code divides by it to get CSS pixels for script and multiplies by it to
     * get device pixels back.
     */
    float density;
    Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to run when the current audio clip ends and asks the page script to highlight the
     * next fragment from the current horizontal scroll position.
     */
    Runnable scrollRunnable = new Runnable() {

        // Passes scrollX divided by density because the page script works in CSS pixels, e.g.
        // scrollX 9600 at density 3 is 3200.
        private void highlightNext() {
            ReflowableLayoutActivity.this.readerView.loadUrl("javascript:(function(){" + ("highLightNext(" + ((int) (((float) ReflowableLayoutActivity.this.readerView.getScrollX()) / ReflowableLayoutActivity.this.density)) + ");") + "})()");
        }

        @Override
        public void run() {
            try {
                // loadUrl must be called on the UI thread, so the call is marshalled there even
                // though the handler already runs on the main looper.
                ReflowableLayoutActivity.this.runOnUiThread(
                        () -> highlightNext()
                );
            } catch (Exception unused) {
            }
        }
    };

    // what 0: page count of the shown chapter is known; what 1: count the next chapter in the background view
    private Handler pageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 comes from setPageCountJs or setxy after the chapter's page count or
            // scroll position is known, and scrolls to pageInFile.
            if (msg.what == 0) {
                ReflowableLayoutActivity.this.goToPage(ReflowableLayoutActivity.pageInFile);
                ReflowableLayoutActivity.this.updateNavArrowsOnUi();
                // pageProgress turns invisible once the whole book is counted, so only then are
                // the page text and seek bar valid.
                if (ReflowableLayoutActivity.pageProgress.getVisibility() == View.INVISIBLE) {
                    ReflowableLayoutActivity.this.updateSeekBarVisibility();
                    ReflowableLayoutActivity.this.updatePageTextOnUi();
                }
            } else if (msg.what == 1) {
                // Counts chapters one at a time: each message starts a PageLoadTask for index
                // loadedPages, its count ends in setPageCountJsBG, which sends message 1 again
                // until every chapter is done.
                if (ReflowableLayoutActivity.this.loadedPages < ReflowableLayoutActivity.filePaths.length) {
                    ReflowableLayoutActivity.this.pageLoadTask = new PageLoadTask(ReflowableLayoutActivity.this.loadedPages);
                    ReflowableLayoutActivity.this.pageLoadTask.execute(new Void[0]);
                } else {
                    // With all ranges known, fixes the global page. Range 11-14, pageCount 4 and
                    // pageInFile 2 give currentPage 12; pageInFile equal to pageCount, or a
                    // one-page range, gives the range end.
                    if (ReflowableLayoutActivity.fileIndex < ReflowableLayoutActivity.pageRanges.size()) {
                        HashMap<String, Integer> pRange = ReflowableLayoutActivity.pageRanges.get(ReflowableLayoutActivity.fileIndex);
                        int start = pRange.get("from").intValue();
                        int end = pRange.get("end").intValue();
                        if (start != end && ReflowableLayoutActivity.this.pageCount != ReflowableLayoutActivity.pageInFile) {
                            if (start < end && ReflowableLayoutActivity.this.pageCount > end - start) {
                                ReflowableLayoutActivity.currentPage = start + ReflowableLayoutActivity.pageInFile - 1;
                            }
                        } else {
                            ReflowableLayoutActivity.currentPage = end;
                        }
                    }
                    // Stores the joined ranges under this book and orientation before the UI
                    // reveals the seek bar.
                    ReflowableLayoutActivity.this.savePageCounts();
                    ReflowableLayoutActivity.this.isLoadingPages = false;
                    // Seek bar progress is 0-based, so 48 pages give max 47 and page 12 sits at
                    // progress 11.
                    ReflowableLayoutActivity.this.pageSeekBar.setMax(ReflowableLayoutActivity.this.totalPages - 1);
                    ReflowableLayoutActivity.pageProgress.setVisibility(View.INVISIBLE);
                    ReflowableLayoutActivity.this.updateSeekBarVisibility();
                    ReflowableLayoutActivity.this.updateNavArrowsOnUi();
                    ReflowableLayoutActivity.this.updatePageTextOnUi();
                    ReflowableLayoutActivity.this.pageSeekBar.setProgress(ReflowableLayoutActivity.currentPage - 1);
                }
            }
            return true;
        }
    });
    private IntentFilter offlineDictFilter = new IntentFilter("HKEdCity_Offline_Dictionary_Downloaded");
    /**
     * When the offline dictionary download broadcast arrives, repeats the definition lookup for
     * the selected word if AppUtils reports a network type above zero, otherwise shows the
     * cannot-connect message.
     */
    private BroadcastReceiver offlineDictReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.getNetworkType(context) > 0) {
                ReflowableLayoutActivity.this.readerView.getDefinition();
            } else {
                AppUtils.showMessage(context, context.getResources().getString(R.string.unabletoconnect));
            }
        }
    };

    // Loads a chapter into the hidden background view to count its pages
    @SuppressLint({"StaticFieldLeak"})
    class PageLoadTask extends AsyncTask {
        String html;
        File file;
        int index;

        // index is the chapter to count, taken from loadedPages when the task is created.
        PageLoadTask(int index) {
            this.index = index;
        }

        // Runs on the worker thread: URL-decodes the stored path, normalises backslashes to
        // slashes and decrypts the file; any failure leaves html null for onPageLoaded to replace.
        protected Void loadPage(Void... voids) {
            try {
                this.file = new File(decodeUrl(ReflowableLayoutActivity.filePaths[this.index]).replace("\\", "/"));
                FileInputStream fis = new FileInputStream(this.file);
                this.html = new ContentDecryptor().decryptStream(ReflowableLayoutActivity.this.getActivity(), fis);
            } catch (Exception unused) {
            }
            return null;
        }

        // Runs on the main thread, because backgroundView may only be used there.
        protected void onPageLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this.html == null || this.html.isEmpty()) {
                // a chapter that cannot be read or decrypted is counted as one blank page
                this.html = "<html><head></head><body></body></html>";
            }
            // "<head >" is normalised first so the injection finds "<head>"; a chapter without a
            // literal <head> tag gets no styles or scripts.
            String pageHtml = this.html.replace("<head >", "<head>").replace("<title/>", "").replace("<head>", "<head>\n" + ReflowableLayoutActivity.headStyle + "\n" + ReflowableLayoutActivity.this.buildHeadScripts());
            // Computed from readerView, not backgroundView, so both views lay out with the same
            // gap.
            ReflowableLayoutActivity.this.columnGap = (int) (((float) ReflowableLayoutActivity.this.readerView.getWidth()) * ReflowableLayoutActivity.this.density);
            // The chapter folder is the base URL so relative images, styles and links resolve from
            // the chapter's own location.
            ReflowableLayoutActivity.this.backgroundView.loadDataWithBaseURL("file://" + this.file.getParent() + "/", pageHtml, "text/html", "UTF-8", null);
            // Incremented after the load is queued, so the next message 1 picks the following
            // chapter.
            ReflowableLayoutActivity.this.loadedPages++;
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // Bridges the raw AsyncTask signature to the typed helper; onPostExecute does the same
            // for onPageLoaded.
            return loadPage((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object objResult) {
            onPageLoaded((Void) objResult);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Exposed to backgroundView as "Backgroundinterface"; the count script calls it once per
     * counted chapter.
     */
    final class JSInterfaceBackground {
        @JavascriptInterface
        public void setPageCountJsBG(int pCount, String timestamp) {
            try {
                // The timestamp comes from the page's backgroundTimeStamp meta tag; a count from
                // an older layout is discarded, and a value that is not a number ends in the
                // ignored exception.
                if (Long.parseLong(timestamp) != ReflowableLayoutActivity.this.loadStamp) {
                    return;
                }
                // A chapter that measures zero or fewer pages still gets one page so every chapter
                // has a range.
                if (pCount <= 0) {
                    pCount = 1;
                }
                ReflowableLayoutActivity.pageProgress.setProgress(ReflowableLayoutActivity.this.loadedPages);
                HashMap<String, Integer> pRange = new HashMap<>();
                // With totalPages 10, pCount 4 adds {from 11, end 14} and totalPages becomes 14;
                // pCount 1 adds {from 11, end 11}.
                pRange.put("from", ReflowableLayoutActivity.this.totalPages + 1);
                if (pCount > 1) {
                    pRange.put("end", ReflowableLayoutActivity.this.totalPages + pCount);
                } else {
                    pRange.put("end", ReflowableLayoutActivity.this.totalPages + 1);
                }
                ReflowableLayoutActivity.this.totalPages = ReflowableLayoutActivity.this.totalPages + pCount;
                ReflowableLayoutActivity.pageRanges.add(pRange);
                // Asks pageHandler to count the next chapter or finish.
                ReflowableLayoutActivity.this.pageHandler.sendEmptyMessage(1);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Client of the hidden counting view: it styles each loaded chapter like the reader and
     * injects the script that measures it.
     */
    private class BackgroundViewClient extends WebViewClient {

        /**
         * Used when counting is skipped: refreshes seek bar, arrows and page text from the
         * existing ranges.
         */
        private void updateSeekFromCounts() {
            pageSeekBar.setMax(totalPages - 1);
            pageSeekBar.setProgress(currentPage - 1);
            pageProgress.setVisibility(View.INVISIBLE);
            updateSeekBarVisibility();
            updateNavArrowsOnUi();
            updatePageTextOnUi();
        }

        /**
         * Builds the same measurement as the reader. A spacer div fills the last column; its
         * overflow gives page, offsetWidth is page times the column stride, and the count is
         * ceil((scrollWidth - offsetWidth) / stride). Width 400 and gap 1200 give stride 1600;
         * scrollWidth 6400 with one spacer page gives 3.
         */
        private void scheduleCountScript(int pHeight, int pWidth, WebView wView) {
            float fWidth = (float) pWidth;
            // 30 CSS pixels of the height are reserved, matching the body height set by the layout
            // script.
            int hLimit = pHeight - 30;
            String countHead = "function go(){var bodyHeight =" + hLimit + ";var e=document.getElementById('empty_right_tag');var height;if(e.offsetTop >0){height = e.offsetHeight - (bodyHeight -  e.offsetTop);}else{height = e.offsetHeight;}var page=parseInt(height/bodyHeight);if(height%bodyHeight>0){page++;}var offsetWidth = (page *" + ((int) (((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density + fWidth)) + ");  var style=$(\"body\").css(\"-webkit-writing-mode\");var pageCount1;var rtl=" + ReflowableLayoutActivity.this.isRtl + ";";
            // In vertical right-to-left writing there are no columns: (scrollWidth - width) is
            // divided by the width minus the edge spacing and one is added; a document no wider
            // than the view counts as 1.
            String countScript = (countHead + "if(rtl && style.indexOf('vertical') !== -1){var wid = document.body.scrollWidth - " + pWidth + ";if (wid > 0) {pageCount1= Math.ceil(wid/ " + ((int) (fWidth - (((float) ReflowableLayoutActivity.this.getEdgeSpacing()) / ReflowableLayoutActivity.this.density))) + ") + 1;} else {pageCount1= 1;}}else{pageCount1= Math.ceil((document.body.scrollWidth - offsetWidth)/" + ((int) (fWidth + ((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density)) + ");}") + " var m = document.querySelector(\"meta[name='backgroundTimeStamp']\").content;window.Backgroundinterface.setPageCountJsBG(pageCount1,m);}setTimeout(go," + ReflowableLayoutActivity.scriptDelay + ");";
            wView.loadUrl("javascript:(function(){" + countScript + "})()");
        }

        @Override
        public void onPageFinished(WebView wView, String url) {
            if (!ReflowableLayoutActivity.this.skipPageInit) {
                // Web links are handed to an external viewer instead of being measured.
                if (url.startsWith("http") || url.startsWith("www")) {
                    Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ReflowableLayoutActivity.this.startActivity(oIntent);
                } else {
                    String updateHTML = AppUtils.loadHtmlPrefs(ReflowableLayoutActivity.this.getActivity());
                    if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_THEMES", 0) == 0) {
                        ReflowableLayoutActivity.this.fadeView.setBackgroundColor(ReflowableLayoutActivity.this.getResources().getColor(R.color.themeDefault));
                    } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_THEMES", 0) == 1) {
                        WebViewStyler.applySepiaTheme(ReflowableLayoutActivity.this.getActivity(), wView);
                        ReflowableLayoutActivity.this.fadeView.setBackgroundColor(ReflowableLayoutActivity.this.getResources().getColor(R.color.themeSepia));
                    } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_THEMES", 0) == 2) {
                        WebViewStyler.applyNightTheme(ReflowableLayoutActivity.this.getActivity(), wView);
                        ReflowableLayoutActivity.this.fadeView.setBackgroundColor(ReflowableLayoutActivity.this.getResources().getColor(R.color.themeNight));
                    }
                    if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 1) {
                        WebViewStyler.setFontFamily(wView, "Arial", updateHTML);
                    } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 2) {
                        WebViewStyler.setFontFamily(wView, "Courier New", updateHTML);
                    } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 3) {
                        WebViewStyler.setFontFamily(wView, "Times New Roman", updateHTML);
                    }
                    // View size in CSS pixels, e.g. a 1200 by 2100 pixel view at density 3 gives
                    // 400 by 700.
                    int pWidth = (int) (((float) wView.getWidth()) / ReflowableLayoutActivity.this.density);
                    int pHeight = (int) (((float) wView.getHeight()) / ReflowableLayoutActivity.this.density);
                    // Caps every image at the page width less the edge spacing and the page height
                    // less 30, so no image spans two pages.
                    String imgResize = "var images = document.getElementsByTagName('img'); for(var i = 0; i < images.length; i++) {  images[i].style.width = 'auto'; images[i].style.height = 'auto'; images[i].style.maxWidth = " + ((int) (((float) pWidth) - (((float) ReflowableLayoutActivity.this.getEdgeSpacing()) / ReflowableLayoutActivity.this.density))) + " + 'px'; images[i].style.maxHeight = " + (pHeight - 30) + " + 'px';}";
                    wView.loadUrl("javascript:(function(){" + imgResize + "})()");
                    // Appends a spacer div with id empty_right_tag, fixes the body height, sets
                    // column width and gap except in vertical right-to-left writing, and zeroes
                    // body, h1 and h2 margins and padding so columns line up with the view width.
                    String handleLayout = " var pageCount1;var rtl = " + ReflowableLayoutActivity.this.isRtl + ";var style=$(\"body\").css(\"-webkit-writing-mode\");var new_p = document.createElement('div');  \nnew_p.style.cssText = 'height: " + ((int) (((float) pHeight) * ReflowableLayoutActivity.this.density)) + "px;';new_p.setAttribute(\"id\", \"empty_right_tag\");document.body.appendChild(new_p);\nvar d = document.getElementsByTagName('body')[0];d.style.height= '" + (pHeight - 30) + "px';if(rtl && style.indexOf('vertical') !== -1){}else{d.style['-webkit-column-width'] = '" + pWidth + "px';d.style['-webkit-column-gap'] = '" + ((int) (((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density)) + "px';}d.style['padding']='0px';d.style['margin']='0px';var h1Tag = document.getElementsByTagName('h1');for(i=0; i<h1Tag.length; i++) {      h1Tag[i].style['padding']='0px';     h1Tag[i].style['margin']='0px';}var h2Tag = document.getElementsByTagName('h2');for(i=0; i<h2Tag.length; i++) {     h2Tag[i].style['padding']='0px';    h2Tag[i].style['margin']='0px';}";
                    wView.loadUrl("javascript:(function(){" + handleLayout + "})()");
                    // The 100 ms delay lets the layout script take effect before the count script
                    // is scheduled.
                    new Handler().postDelayed(
                            () -> BackgroundViewClient.this.scheduleCountScript(pHeight, pWidth, wView)
                    , 100L);
                    // Adds a viewportWidth meta tag holding the page width in CSS pixels for the
                    // page scripts.
                    String tmpMeta = "var meta = document.createElement('meta');\nmeta.name = \"viewportWidth\";\nmeta.content = \"" + pWidth + "\";\ndocument.getElementsByTagName('head')[0].appendChild(meta);";
                    wView.loadUrl("javascript:(function(){" + tmpMeta + "})()");
                }
            } else {
                // skipPageInit means ranges already exist, so only the UI is refreshed from them.
                runOnUiThread(
                        () -> BackgroundViewClient.this.updateSeekFromCounts()
                );
            }
            super.onPageFinished(wView, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http") || url.startsWith("www")) {
                Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ReflowableLayoutActivity.this.startActivity(oIntent);
            } else {
                ReflowableLayoutActivity.this.navigateToHref(url);
                ReflowableLayoutActivity.this.reloadContent();
            }
            return true;
        }

    }

    /**
     * Client of the visible reader: after each chapter load it styles the page, lays out columns,
     * counts pages and restores highlights, search marks and audio.
     */
    private class ReaderViewClient extends WebViewClient {

        /**
         * Same measurement as the background view, but it first calls setFooter and reports
         * through setPageCountJs on the reader's own bridge.
         */
        private void scheduleCountScript(int pHeight, int pWidth, WebView wView) {
            float fWidth = (float) pWidth;
            String countHead = "function go(){var bodyHeight =" + (pHeight - 30) + ";var e=document.getElementById('empty_right_tag');var height;if(e.offsetTop >0){height = e.offsetHeight - (bodyHeight -  e.offsetTop);}else{height = e.offsetHeight;}var page=parseInt(height/bodyHeight);if(height%bodyHeight>0){page++;}var offsetWidth = (page *" + ((int) (((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density + fWidth)) + ");  var style=$(\"body\").css(\"-webkit-writing-mode\");var pageCount1;var rtl=" + ReflowableLayoutActivity.this.isRtl + ";";
            String countBody = countHead + "window.interface.setFooter();if(rtl && style.indexOf('vertical') !== -1){var wid = document.body.scrollWidth - " + pWidth + ";if (wid > 0) {pageCount1= Math.ceil(wid/ " + ((int) (fWidth - (((float) ReflowableLayoutActivity.this.getEdgeSpacing()) / ReflowableLayoutActivity.this.density))) + ") + 1;} else {pageCount1= 1;}}else{pageCount1= Math.ceil((document.body.scrollWidth - offsetWidth)/" + ((int) (fWidth + ((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density)) + ");}";
            String countScript = countBody + "window.interface.setPageCountJs(pageCount1);}setTimeout(go," + ReflowableLayoutActivity.scriptDelay + ");";
            wView.loadUrl("javascript:(function(){" + countScript + "})()");
        }

        @Override
        public void onPageFinished(WebView wView, String url) {
            // Runs the page script's chkOnlyImg check on every finished load.
            wView.loadUrl("javascript:chkOnlyImg()");
            if (!url.startsWith("http") && !url.startsWith("www")) {
                ReflowableLayoutActivity.this.applyAlignment(AppUtils.getPrefString(ReflowableLayoutActivity.this.getActivity(), "SP_ALIGNMENT", "default"));
                String updateHTML = AppUtils.loadHtmlPrefs(ReflowableLayoutActivity.this.getActivity());
                // Theme 0 applies no script; sepia and night restyle the page and also tint
                // fadeView, which goToPage shows during page turns.
                switch (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_THEMES", 0)) {
                    case 1:
                        WebViewStyler.applySepiaTheme(ReflowableLayoutActivity.this.getActivity(), wView);
                        ReflowableLayoutActivity.this.fadeView.setBackgroundColor(ReflowableLayoutActivity.this.getResources().getColor(R.color.themeSepia));
                        break;
                    case 2:
                        WebViewStyler.applyNightTheme(ReflowableLayoutActivity.this.getActivity(), wView);
                        ReflowableLayoutActivity.this.fadeView.setBackgroundColor(ReflowableLayoutActivity.this.getResources().getColor(R.color.themeNight));
                        break;
                    default:
                        break;
                }
                if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 1) {
                    WebViewStyler.setFontFamily(wView, "Arial", updateHTML);
                } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 2) {
                    WebViewStyler.setFontFamily(wView, "Courier New", updateHTML);
                } else if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getActivity(), "SP_FONT_STYLE", 0) == 3) {
                    WebViewStyler.setFontFamily(wView, "Times New Roman", updateHTML);
                }
                // View size converted to CSS pixels for the injected script values.
                int pWidth = (int) (((float) wView.getWidth()) / ReflowableLayoutActivity.this.density);
                int pHeight = (int) (((float) wView.getHeight()) / ReflowableLayoutActivity.this.density);
                String imgResize = "var images = document.getElementsByTagName('img'); for(var i = 0; i < images.length; i++) {  images[i].style.width = 'auto'; images[i].style.height = 'auto'; images[i].style.maxWidth = " + ((int) (((float) pWidth) - (((float) ReflowableLayoutActivity.this.getEdgeSpacing()) / ReflowableLayoutActivity.this.density))) + " + 'px'; images[i].style.maxHeight = " + (pHeight - 30) + " + 'px';}";
                wView.loadUrl("javascript:(function(){" + imgResize + "})()");
                String handleLayout = " var pageCount1;var rtl = " + ReflowableLayoutActivity.this.isRtl + ";var style=$(\"body\").css(\"-webkit-writing-mode\");var new_p = document.createElement('div');  \nnew_p.style.cssText = 'height: " + ((int) (((float) pHeight) * ReflowableLayoutActivity.this.density)) + "px;';new_p.setAttribute(\"id\", \"empty_right_tag\");document.body.appendChild(new_p);\nvar d = document.getElementsByTagName('body')[0];d.style.height= '" + (pHeight - 30) + "px';if(rtl && style.indexOf('vertical') !== -1){}else{d.style['-webkit-column-width'] = '" + pWidth + "px';d.style['-webkit-column-gap'] = '" + ((int) (((float) ReflowableLayoutActivity.this.columnGap) / ReflowableLayoutActivity.this.density)) + "px';}d.style['padding']='0px';d.style['margin']='0px';var h1Tag = document.getElementsByTagName('h1');for(i=0; i<h1Tag.length; i++) {      h1Tag[i].style['padding']='0px';     h1Tag[i].style['margin']='0px';}var h2Tag = document.getElementsByTagName('h2');for(i=0; i<h2Tag.length; i++) {     h2Tag[i].style['padding']='0px';    h2Tag[i].style['margin']='0px';}";
                wView.loadUrl("javascript:(function(){" + handleLayout + "})()");
                new Handler().postDelayed(
                        () -> ReaderViewClient.this.scheduleCountScript(pHeight, pWidth, wView)
                , 100L);
                // Reports the scroll width right after the column layout is set up, before the
                // delayed count runs.
                wView.loadUrl("javascript:(function(){" + "window.interface.scrollWidthJS(document.body.scrollWidth);" + "})()");
                // Runs the page script's writingload function on the reader.
                ReflowableLayoutActivity.this.readerView.loadUrl("javascript:writingload();");
                String tmpMeta = "var meta = document.createElement('meta');\nmeta.name = \"viewportWidth\";\nmeta.content = \"" + pWidth + "\";\ndocument.getElementsByTagName('head')[0].appendChild(meta);";
                wView.loadUrl("javascript:(function(){" + tmpMeta + "})()");
                String searchScript;
                // A keyword passed in from elsewhere is highlighted once and the flag cleared; any
                // other load clears earlier search marks.
                if (BookshelfHelper.hasPendingSearch) {
                    BookshelfHelper.hasPendingSearch = false;
                    searchScript = SearchScripts.highlightScript(BookshelfHelper.pendingSearchKeyword);
                } else {
                    searchScript = SearchScripts.clearScript();
                }
                wView.loadUrl("javascript:(function(){" + searchScript + "})()");
                // chapters with read-along audio get the playback script
                if (ReflowableLayoutActivity.fileIndex >= 0 && ReflowableLayoutActivity.fileIndex < ReflowableLayoutActivity.fileNames.length
                        && BookshelfHelper.mediaOverlays.containsKey(ReflowableLayoutActivity.fileNames[ReflowableLayoutActivity.fileIndex])) {
                    // Loads the read-along script from the app assets and resets the play button
                    // to its "play" state.
                    wView.loadUrl("javascript:{var script = document.createElement('script');script.type = 'text/javascript';script.src = 'file:///android_asset/reflowableLayout.js';document.getElementsByTagName('head').item(0).appendChild(script); };");
                    ReflowableLayoutActivity.this.playButton.setTag("play");
                    ReflowableLayoutActivity.this.playButton.setImageResource(R.drawable.ic_reader_play);
                }
                super.onPageFinished(wView, url);
            } else {
                Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ReflowableLayoutActivity.this.startActivity(oIntent);
            }
            ReflowableLayoutActivity.this.readerView.loadUrl("javascript:window.interface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http") || url.startsWith("www")) {
                Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ReflowableLayoutActivity.this.startActivity(oIntent);
            } else if (ReflowableLayoutActivity.this.navigateToHref(url)) {
                ReflowableLayoutActivity.this.reloadContent();
            }
            return true;
        }
    }

    // Loads the current chapter into the reader view
    @SuppressLint({"StaticFieldLeak"})
    private class ChapterLoadTask extends AsyncTask {
        String html;
        File file;

        // Runs on the worker thread; fileIndex one past the end, e.g. 10 with 10 files, is pulled
        // back to 9 before reading.
        protected Void loadChapter(Void... voids) {
            try {
                if (ReflowableLayoutActivity.filePaths.length == ReflowableLayoutActivity.fileIndex) {
                    ReflowableLayoutActivity.fileIndex--;
                }
                this.file = new File(ReflowableLayoutActivity.this.decodeUrl(ReflowableLayoutActivity.filePaths[ReflowableLayoutActivity.fileIndex]).replace("\\", "/"));
                // Sets the chapter folder before decryption so it is known even if decryption
                // fails.
                ReflowableLayoutActivity.this.chapterDir = this.file.getParent();
                FileInputStream fis = new FileInputStream(this.file);
                this.html = new ContentDecryptor().decryptStream(ReflowableLayoutActivity.this.getActivity(), fis);
            } catch (Exception ignored) {
            }
            return null;
        }

        // Returns without loading when the chapter could not be read.
        protected void onChapterLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            if (this.html == null) {
                return;
            }
            // Same head injection as the background count so both views lay out identically.
            String pageHtml = this.html.replace("<head >", "<head>").replace("<head>", "<head>\n" + ReflowableLayoutActivity.headStyle + "\n" + ReflowableLayoutActivity.this.buildHeadScripts()).replace("<title/>", "");
            ReflowableLayoutActivity.this.columnGap = (int) (((float) ReflowableLayoutActivity.this.readerView.getWidth()) * ReflowableLayoutActivity.this.density);
            ReflowableLayoutActivity.this.readerView.loadDataWithBaseURL("file://" + this.file.getParent() + "/", pageHtml, "text/html", "UTF-8", null);
            // The first load with no ranges starts the background count from chapter 0; later
            // loads set skipPageInit so backgroundView only refreshes the UI.
            if (!ReflowableLayoutActivity.this.isLoadingPages) {
                if (ReflowableLayoutActivity.pageRanges.size() == 0) {
                    ReflowableLayoutActivity.this.skipPageInit = false;
                    ReflowableLayoutActivity.this.isLoadingPages = true;
                    ReflowableLayoutActivity.this.loadedPages = 0;
                    ReflowableLayoutActivity.this.pageCount = 0;
                    ReflowableLayoutActivity.pageProgress.setVisibility(View.VISIBLE);
                    ReflowableLayoutActivity.this.pageSeekBar.setVisibility(View.INVISIBLE);
                    // The progress bar counts chapters, matching setPageCountJsBG, which sets it
                    // to loadedPages.
                    ReflowableLayoutActivity.pageProgress.setMax(ReflowableLayoutActivity.filePaths.length);
                    ReflowableLayoutActivity.this.pageCountText.setVisibility(View.INVISIBLE);
                    ReflowableLayoutActivity.this.pageHandler.sendEmptyMessage(1);
                } else {
                    ReflowableLayoutActivity.this.skipPageInit = true;
                    ReflowableLayoutActivity.this.updateNavArrowsOnUi();
                    if (ReflowableLayoutActivity.pageProgress.getVisibility() == View.INVISIBLE) {
                        ReflowableLayoutActivity.this.updatePageTextOnUi();
                        ReflowableLayoutActivity.this.updateSeekBarVisibility();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return loadChapter((Void[]) objArr);
        }

        @Override
        protected void onPostExecute(Object objResult) {
            onChapterLoaded((Void) objResult);
        }
    }

    /**
     * Sends the last read chapter and offset to the server through SoapClient.setLastReadPage off
     * the main thread, tagged with the "reflowable" layout.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class ChapterFetchTask extends AsyncTask {
        int bookId;
        int fileIdx;
        int offset;

        ChapterFetchTask(int bookId, int fileIdx, int offset) {
            this.bookId = bookId;
            this.fileIdx = fileIdx;
            this.offset = offset;
        }

        protected String saveInBackground(URL... urls) {
            return new SoapClient(ReflowableLayoutActivity.this.getApplicationContext()).setLastReadPage(this.bookId, "reflowable", this.fileIdx, this.offset);
        }

        protected void onSaved(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            return saveInBackground((URL[]) objArr);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSaved((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Exposed to readerView as "interface". Its methods run on a thread other than the UI thread,
     * so every view change goes through runOnUiThread.
     */
    final class JSInterface {
        @JavascriptInterface
        public void chapterCompleted() {
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity.this.stopAudio();
                ReflowableLayoutActivity.this.goNextPage();
            });
        }

        @JavascriptInterface
        public void getNHJSValue(String value) {
            ReflowableLayoutActivity.selectionRange = value;
        }

        @JavascriptInterface
        public void goToNext() {
            ReflowableLayoutActivity.this.runOnUiThread(ReflowableLayoutActivity.this.getActivity()::goNextPage);
        }

        @JavascriptInterface
        public void mediaPath(String path, String start, String end) {
            ReflowableLayoutActivity.mediaStartMs = (int) (Float.parseFloat(start) * 1000.0F);
            ReflowableLayoutActivity.mediaEndMs = (int) (Float.parseFloat(end) * 1000.0F);
            ReflowableLayoutActivity.this.playAudio(path, ReflowableLayoutActivity.mediaStartMs);
        }

        @JavascriptInterface
        public String onready() {
            String smilPath = BookshelfHelper.mediaOverlays.containsKey(ReflowableLayoutActivity.fileNames[ReflowableLayoutActivity.fileIndex])
                    ? BookshelfHelper.mediaOverlays.get(ReflowableLayoutActivity.fileNames[ReflowableLayoutActivity.fileIndex])
                    : "";
            return new Gson().toJson(SmilParser.parseSmil(BookshelfHelper.opfFolder + smilPath));
        }

        @JavascriptInterface
        public void openHighlightColorBox() {
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                if (host.actionMode == null) {
                    return;
                }
                Menu menu = host.actionMode.getMenu();
                menu.clear();
                host.getMenuInflater().inflate(R.menu.color_highlight_menu, menu);
                host.applyMenuIcon(menu.findItem(R.id.menu_ic_back));
                host.applyMenuIcon(menu.findItem(R.id.menu_color_c1));
                host.applyMenuIcon(menu.findItem(R.id.menu_color_c2));
                host.applyMenuIcon(menu.findItem(R.id.menu_color_c3));
                host.applyMenuIcon(menu.findItem(R.id.menu_color_c4));
                host.applyMenuIcon(menu.findItem(R.id.menu_color_c5));
                host.actionMode.invalidate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    host.actionMode.invalidateContentRect();
                }
            });
        }

        @JavascriptInterface
        public void openLangBox() {
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                if (host.actionMode == null) {
                    return;
                }
                Menu menu = host.actionMode.getMenu();
                menu.clear();
                host.getMenuInflater().inflate(R.menu.language_menu, menu);
                host.applyMenuIcon(menu.findItem(R.id.lang_speak_out_stop));
                host.actionMode.invalidate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    host.actionMode.invalidateContentRect();
                }
            });
        }

        @JavascriptInterface
        public void openMainBox() {
            String[] range = ReflowableLayoutActivity.selectionRange.split(":");
            // Skipped when no chapter has been recorded yet, leaving removeHigh and viewNote as
            // onActionModeStarted reset them.
            if (AppUtils.getPrefInt(ReflowableLayoutActivity.this.getApplicationContext(), "SP_CHAPTER", -1) > -1) {
                BTWebView view = ReflowableLayoutActivity.this.readerView;
                Context applicationContext = ReflowableLayoutActivity.this.getApplicationContext();
                int prefBookId = AppUtils.getPrefInt(ReflowableLayoutActivity.this.getApplicationContext(), "SP_BOOK_ID", -1);
                int chapter = AppUtils.getPrefInt(ReflowableLayoutActivity.this.getApplicationContext(), "SP_CHAPTER", -1);
                view.highlightsInRange = BookshelfDao.getHighlightsInRange(applicationContext, prefBookId, chapter,
                        Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                if (ReflowableLayoutActivity.this.readerView.highlightsInRange.size() > 0) {
                    ReflowableLayoutActivity.this.readerView.removeHigh = true;
                    ReflowableLayoutActivity.this.readerView.viewNote = ReflowableLayoutActivity.this.readerView.highlightsInRange.get(0).getType()
                            == Annotation.AnnotationType.NOTE;
                }
            }
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                if (host.actionMode == null) {
                    return;
                }
                Menu menu = host.actionMode.getMenu();
                menu.clear();
                host.getMenuInflater().inflate(R.menu.highlight_menu, menu);
                if (host.readerView.removeHigh) {
                    menu.findItem(R.id.menu_ic_highlight).setIcon(R.drawable.ic_menu_remove);
                }
                host.applyMenuIcon(menu.findItem(R.id.menu_ic_highlight));
                host.applyMenuIcon(menu.findItem(R.id.menu_ic_note));
                host.applyMenuIcon(menu.findItem(R.id.menu_ic_volume));
                host.applyMenuIcon(menu.findItem(R.id.menu_text_search));
                host.applyMenuIcon(menu.findItem(R.id.menu_text_dictionary));
                host.actionMode.invalidate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    host.actionMode.invalidateContentRect();
                }
            });
        }

        @JavascriptInterface
        public void scrollStyleJS(String style) {
            ReflowableLayoutActivity.this.writingMode = style.toLowerCase();
        }

        @JavascriptInterface
        public void scrollWidthJS(int width) {
            ReflowableLayoutActivity.this.scrollWidth = (int) (((float) width) * ReflowableLayoutActivity.this.density);
        }

        @JavascriptInterface
        public void setBookmarkListInCurrentPage(String json) {
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                try {
                    host.bookmarkOffsets = new JSONArray(json);
                    if (host.bookmarkOffsets.length() > 0) {
                        host.bookmarkIcon.setVisibility(View.INVISIBLE);
                        host.unbookmarkIcon.setVisibility(View.VISIBLE);
                        host.bookmarkLayout.setTag("0");
                    } else {
                        host.bookmarkIcon.setVisibility(View.VISIBLE);
                        host.unbookmarkIcon.setVisibility(View.INVISIBLE);
                        host.bookmarkLayout.setTag("1");
                    }
                } catch (Exception ignored) {
                    host.bookmarkOffsets = new JSONArray();
                    host.bookmarkIcon.setVisibility(View.VISIBLE);
                    host.unbookmarkIcon.setVisibility(View.INVISIBLE);
                    host.bookmarkLayout.setTag("1");
                }
            });
        }

        @JavascriptInterface
        public void setCurrentPageStartWord(String text) {
            ReflowableLayoutActivity.this.currentStartWord = "";
            String collapsed = text.replaceAll("\\s+", " ").trim();
            try {
                if (!collapsed.isEmpty()) {
                    int length = collapsed.length();
                    String head = collapsed.substring(0, length >= 50 ? 50 : length);
                    int lastSpace = head.lastIndexOf(" ");
                    if (lastSpace >= 0) {
                        ReflowableLayoutActivity.this.currentStartWord = head.substring(0, lastSpace);
                    } else {
                        ReflowableLayoutActivity.this.currentStartWord = head;
                    }
                } else {
                    ReflowableLayoutActivity.this.currentStartWord = "";
                }
            } catch (Exception ignored) {
                ReflowableLayoutActivity.this.currentStartWord = "";
            }
        }

        @JavascriptInterface
        public void setFooter() {
            ReflowableLayoutActivity.this.runOnUiThread(() -> ReflowableLayoutActivity.this.updateSeekBarVisibility());
        }

        @JavascriptInterface
        public void setImageJSBoolean(boolean hasImages) {
            ReflowableLayoutActivity.this.hasImages = hasImages;
        }

        @JavascriptInterface
        public void setLastPagePosition(int position) {
            ReflowableLayoutActivity.fileOffset = position;
        }

        @JavascriptInterface
        public void setLastPagePositionRTL(int position) {
            ReflowableLayoutActivity.fileOffset = ReflowableLayoutActivity.pageInFile == 1 ? 10 : position;
        }

        @JavascriptInterface
        public void setLastReadPageJsReturn(int position, boolean rtl) {
            ReflowableLayoutActivity.fileOffset = 0;
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                int page;
                if (rtl && host.writingMode.toLowerCase().contains("vertical")) {
                    float overflow = (int) (position * host.density) - host.readerView.getWidth();
                    if (overflow > 0.0F) {
                        page = (int) Math.ceil(overflow / (host.readerView.getWidth() - host.getEdgeSpacing()));
                    } else {
                        page = 0;
                    }
                } else {
                    page = (int) (position * host.density) / (host.readerView.getWidth() + host.columnGap);
                }
                page++;
                host.goToPage(page);
            });
        }

        @JavascriptInterface
        public void setLastReadPageJsReturnNothing() {
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                ReflowableLayoutActivity.this.readerView.setVisibility(View.VISIBLE);
                ReflowableLayoutActivity.this.loadingBar.setVisibility(View.INVISIBLE);
                ReflowableLayoutActivity.this.pageReady = true;
            });
        }

        @JavascriptInterface
        public void setPageCountJs(int count) {
            int pages = count <= 0 ? 1 : count;
            ReflowableLayoutActivity.this.pageReady = true;
            ReflowableLayoutActivity.this.pageCount = pages;
            // Stepping back into a chapter lands on its last page.
            if (ReflowableLayoutActivity.this.movingBack) {
                ReflowableLayoutActivity.this.movingBack = false;
                ReflowableLayoutActivity.pageInFile = ReflowableLayoutActivity.this.pageCount;
            }
            // Scales the old page to the new layout: page 3 of 6 becomes ceil(3*10/6) = 5 of 10. A
            // result of 1 or less leaves pageInFile at 1.
            if (ReflowableLayoutActivity.this.reloadPending) {
                ReflowableLayoutActivity.this.setReloadPending(false);
                int restoredPage;
                if (BookshelfHelper.previousPageCount > 0) {
                    restoredPage = (int) Math.ceil((double) ReflowableLayoutActivity.savedPageInFile * ReflowableLayoutActivity.this.pageCount
                            / BookshelfHelper.previousPageCount);
                } else {
                    restoredPage = 0;
                }
                if (restoredPage > 1) {
                    ReflowableLayoutActivity.pageInFile = restoredPage;
                }
                // Same global page calculation as pageHandler's message 1, but using the restored
                // page.
                if (ReflowableLayoutActivity.fileIndex < ReflowableLayoutActivity.pageRanges.size()) {
                    HashMap<String, Integer> pRange = ReflowableLayoutActivity.pageRanges.get(ReflowableLayoutActivity.fileIndex);
                    int start = pRange.get("from").intValue();
                    int end = pRange.get("end").intValue();
                    if (start != end && ReflowableLayoutActivity.this.pageCount != ReflowableLayoutActivity.pageInFile) {
                        if (start < end && ReflowableLayoutActivity.this.pageCount > end - start) {
                            ReflowableLayoutActivity.currentPage = start + restoredPage - 1;
                        }
                    } else {
                        ReflowableLayoutActivity.currentPage = end;
                    }
                }
            }
            // Re-applies stored marks because the page was just reloaded. The start offset comes
            // from getEndOffset, the end from getPage and the colour from getCreatedAt, with
            // yellow when null; the night theme uses the night variants.
            if (ReflowableLayoutActivity.this.pageHighlights.size() > 0) {
                ReflowableLayoutActivity.this.runOnUiThread(() -> {
                    ReflowableLayoutActivity host = ReflowableLayoutActivity.this;
                    for (int i = 0; i < host.pageHighlights.size(); i++) {
                        Annotation cItem = host.pageHighlights.get(i);
                        int sOffset = cItem.getEndOffset();
                        int eOffset = cItem.getPage();
                        String highlightColour = cItem.getCreatedAt();
                        if (highlightColour == null) {
                            highlightColour = "yellow";
                        }
                        if (sOffset >= 0 && eOffset >= 0) {
                            Annotation.AnnotationType markType;
                            if (cItem.getType() == Annotation.AnnotationType.HIGHLIGHT) {
                                markType = AppUtils.getPrefInt(host.getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.HIGHLIGHTNIGHT : Annotation.AnnotationType.HIGHLIGHT;
                            } else if (cItem.getType() == Annotation.AnnotationType.NOTE) {
                                markType = AppUtils.getPrefInt(host.getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.NOTENIGHT : Annotation.AnnotationType.NOTE;
                            } else {
                                // Annotation types other than highlight and note are not marked.
                                continue;
                            }
                            host.readerView.loadUrl("javascript:(function(){setselectionrange(document.body," + sOffset + "," + eOffset + ",'" + markType.getValue() + "','" + highlightColour + "');})()");
                        }
                    }
                });
            }
            // A pending offset is jumped to by script, which reports back through
            // setLastReadPageJsReturn and goToPage; otherwise message 0 scrolls to pageInFile.
            if (ReflowableLayoutActivity.fileOffset > 0) {
                ReflowableLayoutActivity.this.runOnUiThread(() -> {
                    ReflowableLayoutActivity.this.readerView.loadUrl("javascript:setLastReadPageJs(" + ReflowableLayoutActivity.fileOffset + ","
                            + ReflowableLayoutActivity.this.isRtl + "," + ReflowableLayoutActivity.this.writingMode.contains("vertical") + ");");
                    ReflowableLayoutActivity.fileOffset = 0;
                });
            } else {
                ReflowableLayoutActivity.this.pageHandler.sendEmptyMessage(0);
            }
        }

        @JavascriptInterface
        public void setPlayVisible(boolean visible) {
            ReflowableLayoutActivity.this.playVisible = visible;
            ReflowableLayoutActivity.this.runOnUiThread(() -> {
                if (visible) {
                    ReflowableLayoutActivity.this.playButton.setVisibility(View.VISIBLE);
                } else {
                    ReflowableLayoutActivity.this.playButton.setVisibility(View.INVISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void setxy(int position) {
            boolean wasNegative;
            if (ReflowableLayoutActivity.this.scrollOffset < 0) {
                ReflowableLayoutActivity.this.scrollOffset = ReflowableLayoutActivity.this.scrollOffset * -1;
                wasNegative = true;
            } else {
                wasNegative = false;
            }
            int viewWidth = (int) (ReflowableLayoutActivity.this.readerView.getWidth() / ReflowableLayoutActivity.this.density);
            int bodyHeight = (int) (ReflowableLayoutActivity.this.readerView.getHeight() / ReflowableLayoutActivity.this.density) - 30;
            int overflowPages;
            if (bodyHeight < ReflowableLayoutActivity.this.scrollOffset) {
                overflowPages = (int) Math.ceil((double) ReflowableLayoutActivity.this.scrollOffset / (double) bodyHeight);
            } else {
                overflowPages = 0;
            }
            // A negative offset that does not end on a whole body height counts one page fewer.
            if (ReflowableLayoutActivity.this.scrollOffset % bodyHeight > 0 && wasNegative) {
                overflowPages--;
            }
            // The stride is in CSS pixels: width plus gap horizontally, width minus edge spacing
            // in vertical right-to-left writing.
            ReflowableLayoutActivity.pageInFile = position / (int) (ReflowableLayoutActivity.this.isRtl
                    && ReflowableLayoutActivity.this.writingMode.toLowerCase().contains("vertical")
                    ? viewWidth - ReflowableLayoutActivity.this.getEdgeSpacing() / ReflowableLayoutActivity.this.density
                    : viewWidth + ReflowableLayoutActivity.this.columnGap / ReflowableLayoutActivity.this.density);
            if (overflowPages > 0) {
                ReflowableLayoutActivity.pageInFile = ReflowableLayoutActivity.pageInFile - overflowPages;
            } else if (overflowPages == 0) {
                ReflowableLayoutActivity.pageInFile = ReflowableLayoutActivity.pageInFile + 1;
            }
            if (ReflowableLayoutActivity.pageInFile <= 0) {
                ReflowableLayoutActivity.pageInFile = 1;
            }
            ReflowableLayoutActivity.this.pageHandler.sendEmptyMessage(0);
        }

        @JavascriptInterface
        public void showHTML(String html) {
        }
    }

    /**
     * Turns horizontal flings into page turns and single taps in the reading area into toggling
     * the toolbars.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AppUtils.putPrefString(ReflowableLayoutActivity.this.getActivity(), "SP_NOTE_SEL_TEXT", "");
            AppUtils.putPrefString(ReflowableLayoutActivity.this.getActivity(), "SP_NOTE_TEXT", "");
            if (!ReflowableLayoutActivity.this.isSeeking && ReflowableLayoutActivity.this.pageReady) {
                float xVel = Math.abs(velocityX);
                float motion = e2.getX() - e1.getX();
                float yMotion = Math.abs(e2.getY() - e1.getY());
                // Only fast, mostly horizontal flings count: more than 500 px per second across
                // and less than 100 px of vertical drift.
                if (xVel > 500.0f && yMotion < 100.0f) {
                    // A rightward swipe goes back in left-to-right books and forward in
                    // right-to-left books; a leftward swipe does the opposite.
                    if (motion > 0.0f) {
                        ReflowableLayoutActivity.this.stopAudio();
                        if (ReflowableLayoutActivity.this.isRtl) {
                            ReflowableLayoutActivity.this.goNextPage();
                        } else {
                            ReflowableLayoutActivity.this.goPrevPage();
                        }
                    } else if (motion < 0.0f) {
                        ReflowableLayoutActivity.this.stopAudio();
                        if (!ReflowableLayoutActivity.this.isRtl) {
                            ReflowableLayoutActivity.this.goNextPage();
                        } else {
                            ReflowableLayoutActivity.this.goPrevPage();
                        }
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ReflowableLayoutActivity.this.tts.stop();
            int topDefaultHeight = AppUtils.getStatusBarHeight(ReflowableLayoutActivity.this.getActivity()) + AppUtils.dpToPx(ReflowableLayoutActivity.this.getActivity(), 67);
            int bottomDefaultHeight = AppUtils.getScreenHeight(ReflowableLayoutActivity.this.getActivity()) - ReflowableLayoutActivity.this.footerLayout.getHeight();

            if (((float) topDefaultHeight) < e.getY() && e.getY() < ((float) bottomDefaultHeight)) {
                if (ReflowableLayoutActivity.this.showChrome) {
                    ReflowableLayoutActivity.this.showChrome = false;
                    ReflowableLayoutActivity.this.setChromeVisibility(View.INVISIBLE);
                } else {
                    ReflowableLayoutActivity.this.showChrome = true;
                    ReflowableLayoutActivity.this.setChromeVisibility(View.VISIBLE);
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Hides the seek bar and page text while counting, because page numbers are not final.
     */
    private void updateSeekBarVisibility() {
        int visibility = isLoadingPages ? View.INVISIBLE : View.VISIBLE;
        pageSeekBar.setVisibility(visibility);
        pageCountText.setVisibility(visibility);
    }

    /**
     * Cancels the pending highlight step and releases the player; the button returns to the play
     * icon and, when audio is on the page, to the "play" tag.
     */
    private void stopAudio() {
        uiHandler.removeCallbacks(scrollRunnable);
        if (playVisible) {
            playButton.setTag("play");
        }
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
        playButton.setImageResource(R.drawable.ic_reader_play);
    }

    private ReflowableLayoutActivity getActivity() {
        return this;
    }

    /**
     * Records the session for statistics: page and max_page are 1-based chapter numbers,
     * total_page is the chapter count and the dates are UTC.
     */
    private void saveReadingSession() {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        String endDate = dfDate.format(new Date());
        if (ReflowableLayoutActivity.fileIndex > this.maxFileIndex) {
            this.maxFileIndex = ReflowableLayoutActivity.fileIndex;
        }
        ContentValues values = new ContentValues();
        values.put("user_id", AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0));
        values.put("book_id", this.bookId);
        values.put("layout", "reflowable");
        values.put("page", ReflowableLayoutActivity.fileIndex + 1);
        values.put("total_page", filePaths.length);
        values.put("start_date", startDate);
        values.put("end_date", endDate);
        values.put("max_page", maxFileIndex + 1);
        new NoteSyncService(this).addStatistic(values);
    }

    /**
     * Upserts the position by updating the row for this user and book and inserting when no row
     * changed. It is also sent to the server when the user is signed in and a network is present.
     */
    private void saveLastReadPage() {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
        SQLiteDatabase bookshelfDb = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0));
            values.put("book_id", bookId);
            values.put("file_seq", ReflowableLayoutActivity.fileIndex);
            values.put("file_offset", ReflowableLayoutActivity.fileOffset);
            if (bookshelfDb.update("last_read_page", values, "user_id= ? AND book_id= ?", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(bookId)}) == 0) {
                bookshelfDb.insert("last_read_page", null, values);
            }
            if (AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(getApplicationContext()) > 0) {
                new ChapterFetchTask(bookId, ReflowableLayoutActivity.fileIndex, ReflowableLayoutActivity.fileOffset).execute(new URL[0]);
            }
        } catch (Exception ignored) {
        } finally {
            bookshelfDb.close();
            dbHelper.close();
        }
    }

    /**
     * Same local upsert without the server call, used before a relayout so reloadPage can read the
     * position back.
     */
    private void saveLastReadPageLocal() {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
        SQLiteDatabase bookshelfDb = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0));
            values.put("book_id", bookId);
            values.put("file_seq", ReflowableLayoutActivity.fileIndex);
            values.put("file_offset", ReflowableLayoutActivity.fileOffset);
            if (bookshelfDb.update("last_read_page", values, "user_id= ? AND book_id= ?", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(bookId)}) == 0) {
                bookshelfDb.insert("last_read_page", null, values);
            }
        } catch (Exception ignored) {
        } finally {
            bookshelfDb.close();
            dbHelper.close();
        }
    }

    /**
     * Restores chapter and offset for this user and book, always starting at page 1 of the
     * chapter; the offset later drives the jump after counting. Without a row the current values
     * stay.
     */
    private void loadLastReadPage() {
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
            SQLiteDatabase bookshelfDb = dbHelper.getReadableDatabase();
            Cursor cursor = bookshelfDb.rawQuery("SELECT * FROM last_read_page WHERE user_id= ? AND book_id= ?", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(this.bookId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int tmpFileIndex = cursor.getInt(cursor.getColumnIndex("file_seq"));
                int tmpOffSet = cursor.getInt(cursor.getColumnIndex("file_offset"));
                cursor.close();
                bookshelfDb.close();
                dbHelper.close();
                ReflowableLayoutActivity.fileIndex = tmpFileIndex;
                ReflowableLayoutActivity.pageInFile = 1;
                ReflowableLayoutActivity.fileOffset = tmpOffSet;
            }
            cursor.close();
            bookshelfDb.close();
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Arrow updates may be triggered from bridge threads, so they are posted to the UI thread.
     */
    private void updateNavArrowsOnUi() {
        runOnUiThread(
                () -> updateNavArrows()
        );
    }

    private void updatePageTextOnUi() {
        runOnUiThread(
                () -> updatePageText()
        );
    }

    /**
     * Hides the back arrow on the first page of the book and the forward arrow on the last page of
     * the last chapter, swapping arrows for right-to-left. The text reads like "12 of 48 (25%)"
     * using integer division.
     */
    private void updatePageText() {
        int firstPageVis = (ReflowableLayoutActivity.fileIndex == 0 && ReflowableLayoutActivity.pageInFile == 1) ? View.INVISIBLE : View.VISIBLE;
        int lastPageVis = (ReflowableLayoutActivity.fileIndex == filePaths.length - 1 && ReflowableLayoutActivity.pageInFile >= this.pageCount) ? View.INVISIBLE : View.VISIBLE;
        if (this.isRtl) {
            this.prevArrow.setVisibility(lastPageVis);
            this.nextArrow.setVisibility(firstPageVis);
        } else {
            this.prevArrow.setVisibility(firstPageVis);
            this.nextArrow.setVisibility(lastPageVis);
        }
        if (pageRanges.size() != 0 && ReflowableLayoutActivity.fileIndex < pageRanges.size()) {
            HashMap<String, Integer> hashMap = pageRanges.get(ReflowableLayoutActivity.fileIndex);
            currentPage = hashMap.get("from").intValue() + (ReflowableLayoutActivity.pageInFile - 1);
        }
        if (this.totalPages > 0) {
            int percent = (currentPage * 100) / this.totalPages;
            String pageStr = String.format("%d %s %d", Integer.valueOf(currentPage), getResources().getString(R.string.of), Integer.valueOf(this.totalPages));
            this.pageCountText.setText(pageStr + " (" + percent + "%)");
        }
    }

    /**
     * Same arrow logic without the page text; it also advances maxFileIndex.
     */
    private void updateNavArrows() {
        if (ReflowableLayoutActivity.fileIndex > this.maxFileIndex) {
            this.maxFileIndex = ReflowableLayoutActivity.fileIndex;
        }
        int firstPageVis = (ReflowableLayoutActivity.fileIndex == 0 && ReflowableLayoutActivity.pageInFile == 1) ? View.INVISIBLE : View.VISIBLE;
        int lastPageVis = (ReflowableLayoutActivity.fileIndex == filePaths.length - 1 && ReflowableLayoutActivity.pageInFile >= this.pageCount) ? View.INVISIBLE : View.VISIBLE;
        if (this.isRtl) {
            this.prevArrow.setVisibility(lastPageVis);
            this.nextArrow.setVisibility(firstPageVis);
        } else {
            this.prevArrow.setVisibility(firstPageVis);
            this.nextArrow.setVisibility(lastPageVis);
        }
    }

    /**
     * The "continue" tag makes the next play click resume the existing player.
     */
    private void setPlayContinue() {
        playButton.setTag("continue");
        playButton.setImageResource(R.drawable.ic_reader_play);
    }

    /**
     * When audio is playing, sets the tag back to "play" and clicks, so onPlayClick restarts
     * PlayAudio from the new scroll position. It then asks script to select across the visible
     * page.
     */
    private void createSelection() {
        if (playVisible && isPlayingAudio) {
            playButton.setTag("play");
            playButton.performClick();
        }
        int x = (int) (((float) readerView.getWidth()) / density);
        int y = (int) (((float) readerView.getHeight()) / density);
        String jsStr;
        // Horizontally the selection spans from the top left to 30 CSS pixels short of the right
        // edge and 60 short of the bottom; in vertical right-to-left writing a 100 by 100 area
        // near the bottom right is passed with the page number.
        if (!isRtl || !writingMode.toLowerCase().contains("vertical")) {
            int xOffset = x - 30;
            jsStr = "javascript:createSelectionFromPoint(0, 0, " + xOffset + "," + (y - 60) + ");";
        } else {
            jsStr = "javascript:createSelectionFromPointRTL(" + (x - 100) + "," + (y - 100) + "," + 100 + "," + 100 + "," + ReflowableLayoutActivity.pageInFile + ");";
        }
        readerView.loadUrl(jsStr);
        refreshBookmarkState();
    }

    /**
     * Each of the five colour helpers passes a fixed hex colour to readerView.highlight;
     * color_click chooses among them by menu item.
     */
    private void highlightPurple() {
        readerView.highlight("#b698d8");
    }

    private void highlightPink() {
        readerView.highlight("#f895bb");
    }

    private void highlightBlue() {
        readerView.highlight("#9ed1e5");
    }

    private void highlightGreen() {
        readerView.highlight("#cdde71");
    }

    private void highlightYellow() {
        readerView.highlight("#f2e265");
    }

    /**
     * Passes this activity as the result callback, so the synced position comes back through
     * onResult and applyPosition.
     */
    private void syncBook() {
        new SyncManager(this, this).syncChanges(this.bookId);
    }

    private void syncAll() {
        new SyncManager(getApplicationContext()).uploadChanges();
    }

    private void scheduleBackgroundTasks() {
        new BackgroundTaskScheduler().upload(getApplicationContext());
    }

    /**
     * Deletes the stored note, removes its mark from the page using the saved SP_NOTE_START and
     * SP_NOTE_END offsets, and re-applies the remaining marks.
     */
    private void deleteNote(int noteId, AlertDialog ad, View vE) {
        BookshelfDao.deleteHighlight(getActivity(), noteId);
        ad.dismiss();
        Annotation.AnnotationType markType = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.REMOVENIGHT : Annotation.AnnotationType.REMOVE;
        String jsCmd = "javascript:(function(){" + ("setselectionrange(document.body," + AppUtils.getPrefInt(getActivity(), "SP_NOTE_START", -1) + "," + AppUtils.getPrefInt(getActivity(), "SP_NOTE_END", -1) + ",'" + markType.getValue() + "');") + "})()";
        this.readerView.loadUrl(jsCmd);
        AppUtils.showToast(getActivity(), getResources().getString(R.string.noteDeleted));
        refreshHighlights();
    }

    /**
     * Maps 0, 1 and 2 to British English, mainland Chinese and Hong Kong Cantonese locales. Any
     * other code leaves result at -1, which equals TextToSpeech.LANG_MISSING_DATA, so the
     * unsupported-language toast appears.
     */
    private void speak(int langCode, String toRead) {
        int result = -1;
        switch (langCode) {
            case 0:
                onInit(0);
                result = this.tts.setLanguage(new Locale("en", "GB"));
                break;
            case 1:
                onInit(0);
                result = this.tts.setLanguage(new Locale("zh", "CN"));
                break;
            case 2:
                onInit(0);
                result = this.tts.setLanguage(new Locale("yue", "HK"));
                break;
        }
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(getActivity(), getResources().getString(R.string.langNotSupport), Toast.LENGTH_SHORT).show();
        } else if (toRead != null && !toRead.isEmpty()) {
            HashMap<String, String> hash = new HashMap<>();
            // A timestamp serves as utterance id; unescapeJava turns escapes in the script result
            // into plain characters before speaking.
            hash.put("utteranceId", "" + new Date().getTime());
            this.tts.speak(StringEscapeUtils.unescapeJava(toRead), TextToSpeech.QUEUE_FLUSH, hash);
        }
    }

    private static void onSettingsDismiss(DialogInterface settingDialog) {
    }

    /**
     * On speech errors the main selection menu is restored and speech stops. The selection is read
     * with whitespace collapsed and spoken in the chosen language; before KitKat nothing is read.
     */
    private void startSpeaking(DialogInterface dialog, int which) {
        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                ReflowableLayoutActivity.this.onActionModeStarted(ReflowableLayoutActivity.this.actionMode);
                ReflowableLayoutActivity.this.tts.stop();
            }

            @Override
            public void onStart(String utteranceId) {
            }
        });
        this.readerView.loadUrl("javascript:CreateLangBox();");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.readerView.evaluateJavascript("(function(){return window.getSelection().toString().replace(/\\s+/g, ' ')})()",
                    value -> speakWithLanguage(which, value));
        }
    }

    /**
     * Releases the finished player and leaves the button on "continue" with the play icon.
     */
    private void onAudioCompleted(MediaPlayer mediaPlayer) {
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
        runOnUiThread(
                () -> setPlayContinue()
        );
    }

    private static void dismissDialog(AlertDialog dialog, View aView) {
        dialog.dismiss();
    }

    /**
     * Drops any fragment, then finds the spine file whose slash-normalised path equals the entry
     * and opens it at page 1 and offset 0. A path that matches no file keeps the current chapter
     * but still reloads it.
     */
    private void onChapterSelected(AlertDialog dialog, AdapterView<?> adapterView, View itemClickView, int position, long id) {
        String tocPath = this.tocHrefs.get(position).replace("\\", "/");
        int index = tocPath.indexOf('#');
        if (index > 0) {
            String fileStr = tocPath.substring(0, index);
            for (int i = 0; i < filePaths.length; i++) {
                if (filePaths[i].replace("\\", "/").equals(fileStr)) {
                    fileIndex = i;
                    pageCount = 0;
                    pageInFile = 1;
                    if (pageRanges.size() != 0 && fileIndex < pageRanges.size()) {
                        currentPage = pageRanges.get(fileIndex).get("from").intValue();
                    }
                }
            }
        } else {
            for (int i = 0; i < filePaths.length; i++) {
                if (filePaths[i].replace("\\", "/").equals(tocPath)) {
                    fileIndex = i;
                    pageCount = 0;
                    pageInFile = 1;
                    if (pageRanges.size() != 0 && fileIndex < pageRanges.size()) {
                        currentPage = pageRanges.get(fileIndex).get("from").intValue();
                    }
                }
            }
        }
        dialog.dismiss();
        fileOffset = 0;
        reloadPage();
    }

    /**
     * A bookmark in the shown chapter is reached by script; one in another chapter reloads that
     * chapter and jumps after counting.
     */
    private void onBookmarkSelected(AlertDialog dialog, ArrayList<Object> itemsBM, AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        ContentItem ci = (ContentItem) itemsBM.get(position);
        if (ci.getId() == fileIndex) {
            readerView.loadUrl("javascript:setLastReadPageJs(" + ci.getPosition() + "," + isRtl + "," + (writingMode.contains("vertical") ? "true" : "false") + ");");
        } else {
            fileIndex = ci.getId();
            fileOffset = ci.getPosition();
            reloadPage();
        }
    }

    /**
     * On O and later the icon is drawn inside the title through an ImageSpan over a placeholder
     * "*". Below M five item icons are tinted white. Every item with an icon is forced into the
     * action bar.
     */
    private void applyMenuIcon(@NonNull MenuItem curItem) {
        if (!(curItem.getIcon() == null || curItem.getIcon().getConstantState() == null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SpannableStringBuilder builder = new SpannableStringBuilder().append("*").append("").append(curItem.getTitle());
                Drawable iDrawable = curItem.getIcon().getConstantState().newDrawable();
                iDrawable.setBounds(0, 0, iDrawable.getIntrinsicWidth(), iDrawable.getIntrinsicHeight());
                builder.setSpan(new ImageSpan(iDrawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                curItem.setTitle(builder);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (curItem.getItemId() == R.id.menu_ic_note || curItem.getItemId() == R.id.menu_ic_volume || curItem.getItemId() == R.id.menu_text_search || curItem.getItemId() == R.id.menu_text_dictionary || curItem.getItemId() == R.id.menu_ic_back) {
                    Drawable icon = curItem.getIcon();
                    icon.mutate();
                    icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }
            curItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * The right arrow moves forward in left-to-right books and back in right-to-left books.
     */
    private void onNextArrowClick(View view) {
        AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", "");
        AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", "");
        if (!this.isSeeking && this.pageReady) {
            stopAudio();
            if (this.isRtl) {
                goPrevPage();
            } else {
                goNextPage();
            }
        }
    }

    /**
     * An empty note keeps the dialog open; a saved note also hides the toolbars.
     */
    private void saveNote(EditText editNote, TextView sNoteDisplay, AlertDialog aDialog, View view) {
        String noteEdited = editNote.getText().toString();
        String selString = sNoteDisplay.getText().toString();
        if (noteEdited.length() > 0) {
            aDialog.dismiss();
            saveNoteText(noteEdited, selString);
            this.showChrome = false;
            setChromeVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reuses the player for the same clip path and recreates it for a new one. MediaPlayer.create
     * returns null when the clip cannot be opened, which ends playback here.
     */
    private void playAudio(String path, int startMs) {
        try {
            if (this.mediaPlayer != null && !path.equals(this.mediaFile)) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (this.mediaPlayer == null) {
                this.mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(path));
                this.mediaFile = path;
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.seekTo(startMs);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | SecurityException unused) {
        }
        if (this.mediaPlayer == null) {
            // the clip's audio cannot be opened: the read-along stops
            this.isPlayingAudio = false;
            runOnUiThread(this::stopAudio);
            return;
        }
        this.uiHandler.removeCallbacks(this.scrollRunnable);
        // A player that is already running is not re-seeked, so consecutive fragments of one clip
        // play on without a gap.
        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.seekTo(startMs);
            this.mediaPlayer.start();
        }
        // Schedules the next highlight step at the clip's end, e.g. end 4000 ms and position 1250
        // ms give 2750 ms.
        this.uiHandler.postDelayed(this.scrollRunnable, (long) (mediaEndMs - this.mediaPlayer.getCurrentPosition()));
        this.mediaPlayer.setOnErrorListener((mp, what, extra) ->
                ReflowableLayoutActivity.this.onAudioError(mp, what, extra)
        );
        this.mediaPlayer.setOnCompletionListener(player ->
                ReflowableLayoutActivity.this.onAudioCompleted(player)
        );
    }

    @SuppressLint({"SimpleDateFormat"})
    private void saveNoteText(String noteText, String sNoteDisplay) {
        int idInEdit = AppUtils.getPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);
        Annotation.AnnotationType markType = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.NOTENIGHT : Annotation.AnnotationType.NOTE;
        String showNoteJs = "javascript:(function(){" + ("setselectionrange(document.body," + AppUtils.getPrefInt(getActivity(), "SP_NOTE_START", -1) + "," + AppUtils.getPrefInt(getActivity(), "SP_NOTE_END", -1) + ",'" + markType.getValue() + "');") + "})()";
        this.readerView.loadUrl(showNoteJs);
        if (idInEdit > -1) {
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);
            int syncStatus = AppUtils.getPrefInt(getActivity(), "SP_NOTE_SYNC_STATUS", 0);
            ContentValues values = new ContentValues();
            values.put("note_text", noteText);
            values.put("status", syncStatus == 1 ? "update" : "add");
            BookshelfDao.updateHighlight(getActivity(), idInEdit, values);
            AppUtils.showToast(getActivity(), getResources().getString(R.string.noteUpdated));
        } else {
            BookshelfDao.insertHighlight(getActivity(), AppUtils.getPrefInt(getActivity(), "SP_NOTE_START", -1), AppUtils.getPrefInt(getActivity(), "SP_NOTE_END", -1), sNoteDisplay, AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1), AppUtils.getPrefInt(getActivity(), "SP_CHAPTER", -1), Annotation.AnnotationType.NOTE.getValue(), noteText, "#f2e265");
            AppUtils.showToast(getActivity(), getResources().getString(R.string.noteAdded));
        }
        AppUtils.putPrefInt(getActivity(), "SP_NOTE_ID", -1);
        AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);
        AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", "");
        AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", "");
        AppUtils.putPrefInt(getActivity(), "SP_NOTE_START", -1);
        AppUtils.putPrefInt(getActivity(), "SP_NOTE_END", -1);
    }

    /**
     * Wraps one bookmark row: chapter index in id, offset in position, name as label and
     * description as text.
     */
    private void addBookmarkItem(ArrayList<Object> itemsBM, int fileSeq, int offset, String bmName, String bmDesc) {
        try {
            ContentItem ci = new ContentItem();
            ci.setId(fileSeq);
            ci.setPosition(offset);
            ci.setLabel(bmName);
            ci.setText(bmDesc);
            itemsBM.add(ci);
        } catch (Exception ignored) {
        }
    }

    /**
     * The three settings lists share one dialog and ListView; each click swaps in its own adapter.
     */
    private void showAlignmentList(ArrayList alAlignment, ListView dialogListTemp, View aView) {
        this.listDialog.show();
        dialogListTemp.setAdapter(new AlignmentAdapter(getActivity(), alAlignment));
    }

    /**
     * Horizontally and in vertical right-to-left pages without images, script finds which stored
     * offsets fall on the current page using the column stride. Vertical pages with images are
     * decided here: in one- or two-page chapters a first offset below 100 marks the page
     * bookmarked unless it is 0.
     */
    private void updateBookmarkMarkers(JSONArray jArray) {
        int x = (int) (((float) this.readerView.getWidth()) / this.density);
        if (!this.isRtl || !this.writingMode.toLowerCase().contains("vertical")) {
            this.readerView.loadUrl("javascript:getBookmarkListInCurrentPage('" + jArray.toString() + "'," + ReflowableLayoutActivity.pageInFile + "," + ((int) (((float) x) + (((float) this.columnGap) / this.density))) + "," + this.isRtl + ",false);");
        } else if (!this.hasImages || jArray.length() == 0) {
            this.readerView.loadUrl("javascript:getBookmarkListInCurrentPage('" + jArray.toString() + "'," + ReflowableLayoutActivity.pageInFile + "," + ((int) (((float) x) - (((float) getEdgeSpacing()) / this.density))) + "," + this.isRtl + ",true);");
        } else {
            try {
                this.bookmarkOffsets = jArray;
                if ((this.pageCount == 1 || this.pageCount == 2) && jArray.getInt(0) < 100) {
                    if (jArray.getInt(0) != 0) {
                        this.bookmarkIcon.setVisibility(View.INVISIBLE);
                        this.unbookmarkIcon.setVisibility(View.VISIBLE);
                        this.bookmarkLayout.setTag("0");
                        return;
                    }
                    this.bookmarkIcon.setVisibility(View.VISIBLE);
                    this.unbookmarkIcon.setVisibility(View.INVISIBLE);
                    this.bookmarkLayout.setTag("1");
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void setReloadPending(boolean yn) {
        this.reloadPending = yn;
    }

    /**
     * True for large and extra-large screen size classes, which get bigger font steps.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Releases and drops the player so the next playAudio call creates a fresh one.
     */
    private boolean onAudioError(MediaPlayer mp, int what, int extra) {
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
        return false;
    }

    /**
     * Returning false leaves key events to the WebView's normal handling.
     */
    private static boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Fills the list with this user's bookmarks for the book in chapter and offset order, leaving
     * out rows marked 'remove'; returns true only when at least one row was found.
     */
    private boolean loadBookmarks(ArrayList<Object> itemsBM) {
        boolean bmResult = false;
        try {
            SQLiteDatabase bookshelfDb = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2).getReadableDatabase();
            Cursor cursor = bookshelfDb.rawQuery("SELECT * FROM bookmark WHERE user_id= ?  AND book_id= ?  AND status != 'remove' ORDER BY file_seq, page_offset", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0)), String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1))});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    addBookmarkItem(itemsBM, cursor.getInt(cursor.getColumnIndex("file_seq")), cursor.getInt(cursor.getColumnIndex("page_offset")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("description")));
                } while (cursor.moveToNext());
                bmResult = true;
            }
            cursor.close();
            bookshelfDb.close();
        } catch (Exception ignored) {
        }
        return bmResult;
    }

    /**
     * The script result is a JSON string, so its quotes are stripped before speaking; unknown
     * options do nothing.
     */
    private void speakWithLanguage(int languageOption, String parsed_text) {
        switch (languageOption) {
            case 0:
                speak(0, parsed_text.replace("\"", ""));
                return;
            case 1:
                speak(1, parsed_text.replace("\"", ""));
                return;
            case 2:
                speak(2, parsed_text.replace("\"", ""));
                return;
            default:
                return;
        }
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
    }

    private static void showDialog(AlertDialog aDialog, View view) {
        aDialog.show();
    }

    /**
     * getStartOffset holds the chapter index and getEndOffset the position inside it. A note also
     * primes the note preferences and SP_NOTE_CLICK, so goToPage opens the note dialog once the
     * page is shown.
     */
    private void onNoteSelected(AlertDialog dialog, AdapterView<?> adapterView, View itemClickView, int position, long l) {
        Annotation ci = this.highlightItems.get(position);
        dialog.dismiss();
        if (ci.getType() == Annotation.AnnotationType.HIGHLIGHT) {
            if (ci.getStartOffset() != ReflowableLayoutActivity.fileIndex) {
                ReflowableLayoutActivity.fileIndex = ci.getStartOffset();
                ReflowableLayoutActivity.fileOffset = ci.getEndOffset();
                reloadPage();
                return;
            }
            this.readerView.loadUrl("javascript:setLastReadPageJs(" + ci.getEndOffset() + "," + this.isRtl + "," + (this.writingMode.contains("vertical") ? "true" : "false") + ");");
        } else if (ci.getType() == Annotation.AnnotationType.NOTE) {
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_ID", ci.getBookId());
            AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", ci.getText());
            AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", ci.getNote());
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_START", ci.getEndOffset());
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_END", ci.getPage());
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_SYNC_STATUS", ci.getVersion());
            AppUtils.putPrefBoolean(getActivity(), "SP_NOTE_CLICK", true);
            if (ci.getStartOffset() != ReflowableLayoutActivity.fileIndex) {
                ReflowableLayoutActivity.fileIndex = ci.getStartOffset();
                ReflowableLayoutActivity.fileOffset = ci.getEndOffset();
                reloadPage();
                return;
            }
            this.readerView.loadUrl("javascript:setLastReadPageJs(" + ci.getEndOffset() + "," + this.isRtl + "," + (this.writingMode.contains("vertical") ? "true" : "false") + ");");
        }
    }

    /**
     * Mirror of onNextArrowClick: the left arrow moves back in left-to-right books and forward in
     * right-to-left books.
     */
    private void onPrevArrowClick(View view) {
        AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", "");
        AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", "");
        if (!this.isSeeking && this.pageReady) {
            stopAudio();
            if (!this.isRtl) {
                goPrevPage();
            } else {
                goNextPage();
            }
        }
    }

    /**
     * A sync result of int[] {chapter, offset} opens that position; any other result falls back to
     * the position stored locally.
     */
    private void applyPosition(Object result) {
        if (result instanceof int[]) {
            int[] pos = (int[]) result;
            ReflowableLayoutActivity.fileIndex = pos[0];
            ReflowableLayoutActivity.fileOffset = pos[1];
            loadChapterData();
        } else {
            // the pull failed: open at the local position
            loadLastReadPage();
            loadChapterData();
        }
    }

    private void showFontStyleList(ArrayList alFontStyle, ListView dialogListTemp, View aView) {
        this.listDialog.show();
        dialogListTemp.setAdapter(new FontStyleAdapter(getActivity(), alFontStyle));
    }

    private static void closeDialog(AlertDialog dialog, View aView) {
        dialog.dismiss();
    }

    /**
     * Tag "1" adds a bookmark at the current offset labelled with the page's first words; tag "0"
     * removes every bookmark offset found on the page. The icon state is then recomputed.
     */
    private void onBookmarkClick(View view) {
        BookmarkDao objBm = new BookmarkDao(getActivity());
        if (this.bookmarkLayout.getTag().equals("1")) {
            objBm.addBookmark(ReflowableLayoutActivity.fileIndex, this.currentStartWord, this.pageCount, ReflowableLayoutActivity.fileOffset);
            AppUtils.showToast(getActivity(), getResources().getString(R.string.bookmarked));
        } else {
            objBm.removeBookmarkOffsets(ReflowableLayoutActivity.fileIndex, this.bookmarkOffsets);
            AppUtils.showToast(getActivity(), getResources().getString(R.string.removebookmark));
        }
        refreshBookmarkState();
    }

    private void showThemeList(ArrayList alTheme, ListView dialogListTemp, View aView) {
        this.listDialog.show();
        this.themeAdapter = new ThemeAdapter(getActivity(), alTheme);
        dialogListTemp.setAdapter(this.themeAdapter);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onMenuClick(View view) {
        showTocDialog();
    }

    /**
     * Unescapes the selected text, stores it on the view and looks up its definition.
     */
    private void lookUpWord(String parsed_text) {
        this.readerView.mSelectedText = StringEscapeUtils.unescapeJava(parsed_text.replace("\"", ""));
        this.readerView.getDefinition();
    }

    /**
     * Hides or shows the toolbars and footer together, then keeps the seek bar hidden while
     * counting.
     */
    private void setChromeVisibility(int visibilityMode) {
        this.homeButton.setVisibility(visibilityMode);
        this.menuButton.setVisibility(visibilityMode);
        this.fontButton.setVisibility(visibilityMode);
        this.searchButton.setVisibility(visibilityMode);
        this.bookmarkLayout.setVisibility(visibilityMode);
        this.footerLayout.setVisibility(visibilityMode);
        updateSeekBarVisibility();
    }

    private void cancelChoice(View view) {
        this.listDialog.cancel();
    }

    /**
     * Unescapes the selected text, stores it on the view and starts a search for it.
     */
    private void searchSelected(String parsed_text) {
        this.readerView.mSelectedText = StringEscapeUtils.unescapeJava(parsed_text.replace("\"", ""));
        this.readerView.doSearch();
    }

    /**
     * Order matters: the old page count and page are captured before they are reset, the stamp
     * changes so stale background counts are dropped, ranges and the stored table are cleared, and
     * the position is saved locally so reloadPage can restore it.
     */
    private void onFontSmaller(View view) {
        if (!BookshelfHelper.isMinFontSize) {
            if (ReflowableLayoutActivity.fontSizeIndex > 0) {
                ReflowableLayoutActivity.fontSizeIndex--;
            }
            BookshelfHelper.repeatSearch = true;
            BookshelfHelper.restoreLastReadPage = true;
            AppUtils.putPrefInt(getApplicationContext(), "SP_FONT_SIZE", ReflowableLayoutActivity.fontSizeIndex);
            loadPrefs();
            setReloadPending(true);
            BookshelfHelper.previousPageCount = getPageCount();
            setPageCountFromJs(0);
            ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
            this.loadedPages = 0;
            pageRanges.clear();
            this.totalPages = 0;
            ReflowableLayoutActivity.pageInFile = 1;
            updateFontButtons();
            this.loadStamp = new Date().getTime();
            this.isLoadingPages = false;
            pageProgress.setProgress(0);
            BookshelfDao.clearTable(getApplicationContext(), "book_page_count");
            // restoreLastReadPage makes reloadPage read back the position just saved.
            saveLastReadPageLocal();
            reloadContent();
        }
    }

    private void addNoteSelected(String parsed_text) {
        this.readerView.mSelectedText = StringEscapeUtils.unescapeJava(parsed_text.replace("\"", ""));
        this.readerView.addNote();
    }

    /**
     * Same relayout sequence as onFontSmaller, stepping up to index 4.
     */
    private void onFontLarger(View view) {
        if (!BookshelfHelper.isMaxFontSize) {
            if (ReflowableLayoutActivity.fontSizeIndex < 4) {
                ReflowableLayoutActivity.fontSizeIndex++;
            }
            BookshelfHelper.repeatSearch = true;
            BookshelfHelper.restoreLastReadPage = true;
            AppUtils.putPrefInt(getApplicationContext(), "SP_FONT_SIZE", ReflowableLayoutActivity.fontSizeIndex);
            loadPrefs();
            setReloadPending(true);
            BookshelfHelper.previousPageCount = getPageCount();
            setPageCountFromJs(0);
            ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
            this.loadedPages = 0;
            pageRanges.clear();
            this.totalPages = 0;
            ReflowableLayoutActivity.pageInFile = 1;
            this.loadStamp = new Date().getTime();
            this.isLoadingPages = false;
            updateFontButtons();
            pageProgress.setProgress(0);
            BookshelfDao.clearTable(getApplicationContext(), "book_page_count");
            saveLastReadPageLocal();
            reloadContent();
        }
    }

    private void setSelectedText(String parsed_text) {
        this.readerView.mSelectedText = StringEscapeUtils.unescapeJava(parsed_text.replace("\"", ""));
    }

    /**
     * Checked means the window follows system brightness and the slider is disabled; unchecked
     * applies the saved level, default 128 of 255.
     */
    private void onBrightnessToggle(View view) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (((CheckBox) view).isChecked()) {
            AppUtils.putPrefBoolean(getApplicationContext(), "SP_SYS_BRIGHTNESS_ENABLED", true);
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
            this.brightnessBar.setEnabled(false);
            return;
        }
        AppUtils.putPrefBoolean(getApplicationContext(), "SP_SYS_BRIGHTNESS_ENABLED", false);
        lp.screenBrightness = ((float) AppUtils.getPrefInt(getApplicationContext(), "SP_BRIGHTNESS", 128)) / 255.0f;
        getWindow().setAttributes(lp);
        this.brightnessBar.setEnabled(true);
    }

    /**
     * Keeps the soft keyboard hidden and opens the search dialog.
     */
    private void onSearchClick(View view) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        openTextSearch();
    }

    /**
     * Cycles play, pause and continue: "play" starts PlayAudio from the current scroll position,
     * "pause" pauses the player, "continue" resumes it and reschedules the next highlight step.
     * Any failure returns the button to "play".
     */
    private void onPlayClick(View view) {
        try {
            if (this.playButton.getTag().equals("play")) {
                this.uiHandler.removeCallbacks(this.scrollRunnable);
                this.playButton.setTag("pause");
                this.isPlayingAudio = true;
                this.playButton.setImageResource(R.drawable.ic_reader_pause);
                WebViewStyler.applyTextColor(getActivity(), this.readerView, AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0));
                this.readerView.loadUrl("javascript:(function(){" + ("   PlayAudio(" + ((int) (((float) this.readerView.getScrollX()) / this.density)) + ",'');") + "})()");
                return;
            }
            if (this.playButton.getTag().equals("pause")) {
                this.playButton.setTag("continue");
                this.uiHandler.removeCallbacks(this.scrollRunnable);
                this.isPlayingAudio = false;
                this.playButton.setImageResource(R.drawable.ic_reader_play);
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                }
            } else if (this.playButton.getTag().equals("continue")) {
                this.playButton.setTag("pause");
                this.isPlayingAudio = true;
                this.mediaPlayer.start();
                this.uiHandler.postDelayed(this.scrollRunnable, (long) (mediaEndMs - this.mediaPlayer.getCurrentPosition()));
                this.playButton.setImageResource(R.drawable.ic_reader_pause);
            }
        } catch (Exception ignored) {
            this.playButton.setTag("play");
            this.isPlayingAudio = false;
        }
    }

    /**
     * Stores the current UTC time in seconds as the book's recent_date for this user.
     */
    private void updateRecentDate() {
        int uId = AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0);
        int bId = AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1);
        SQLiteDatabase sqLiteDatabase = null;
        BookshelfDbHelper dbHelper = null;
        try {
            dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
            sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("recent_date", Long.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000));
            sqLiteDatabase.update("user_books", values, "user_id=" + uId + " AND book_id=" + bId, null);
        } catch (Exception ignored) {
        } finally {
            sqLiteDatabase.close();
            dbHelper.close();
        }
    }

    /**
     * Both readers get file access, JavaScript and a bridge, and a fixed text zoom of 100 so only
     * the default font size controls text size. searchWebView gets the same settings without a
     * bridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void bindViews() {
        this.footerLayout = findViewById(R.id.ll_act_epub_footer);
        this.prevArrow = findViewById(R.id.ivLeft);
        this.nextArrow = findViewById(R.id.ivRight);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        // The engine calls onInit on this activity when ready; speech itself starts from
        // startSpeaking.
        this.tts = new TextToSpeech(this, this, "com.google.android.tts");
        this.pageSeekBar = findViewById(R.id.seekbarProgress);
        // Rotating the seek bar makes progress grow right to left in right-to-left books.
        if (this.isRtl) {
            this.pageSeekBar.setRotation(180.0f);
        }
        pageProgress = findViewById(R.id.bookProgress);
        this.fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_anim);
        this.readerLayout = findViewById(R.id.reader_layout);
        this.fadeView = findViewById(R.id.viewFade);
        this.fadeView.setVisibility(View.INVISIBLE);
        this.loadingBar = findViewById(R.id.loadingProgress);
        this.menuButton = findViewById(R.id.ivERMenu);
        this.titleText = findViewById(R.id.tvERTitle);
        this.pageCountText = findViewById(R.id.tvERPageCount);
        this.pageCountText.setVisibility(View.GONE);
        this.playButton = findViewById(R.id.txtplay);
        this.playButton.setVisibility(View.INVISIBLE);
        this.searchButton = findViewById(R.id.search_book);
        this.fontButton = findViewById(R.id.font);
        this.readerView = findViewById(R.id.wvERRenderView);
        this.backgroundView = findViewById(R.id.wvERRenderView_background);
        searchWebView = findViewById(R.id.wvERRenderView_search);
        this.homeButton = findViewById(R.id.ivERHome);
        this.bookmarkLayout = findViewById(R.id.bERBookmark);
        // "1" means the bookmark button adds; setBookmarkListInCurrentPage switches it to "0".
        this.bookmarkLayout.setTag("1");
        this.bookmarkIcon = findViewById(R.id.bookmark_button);
        this.unbookmarkIcon = findViewById(R.id.unbookmark_button);
        this.readerView.setWebViewClient(new ReaderViewClient());
        this.readerView.getSettings().setJavaScriptEnabled(true);
        this.readerView.getSettings().setAllowFileAccess(true);
        this.readerView.addJavascriptInterface(new JSInterface(), "interface");
        this.readerView.setHorizontalScrollBarEnabled(false);
        this.readerView.setVerticalScrollBarEnabled(false);
        this.readerView.getSettings().setTextZoom(100);
        this.backgroundView.setWebViewClient(new BackgroundViewClient());
        this.backgroundView.getSettings().setJavaScriptEnabled(true);
        this.backgroundView.getSettings().setAllowFileAccess(true);
        this.backgroundView.addJavascriptInterface(new JSInterfaceBackground(), "Backgroundinterface");
        this.backgroundView.setHorizontalScrollBarEnabled(false);
        this.backgroundView.setVerticalScrollBarEnabled(false);
        this.backgroundView.getSettings().setTextZoom(100);
        searchWebView.getSettings().setJavaScriptEnabled(true);
        searchWebView.getSettings().setAllowFileAccess(true);
        searchWebView.setHorizontalScrollBarEnabled(false);
        searchWebView.setVerticalScrollBarEnabled(false);
        searchWebView.getSettings().setTextZoom(100);
        this.gestureDetector = new GestureDetector(this, new GestureListener());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Wires the buttons, the settings dialog with font, brightness, theme, font style and
     * alignment, and the page seek bar; any failure during setup is swallowed.
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void setupListeners() {
        try {
            this.fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // fadeView is shown during page turns and hidden again when the fade-in
                    // animation ends.
                    ReflowableLayoutActivity.this.fadeView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.playButton.setOnClickListener(v ->
                onPlayClick(v)
            );
            this.pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The gesture detector is dropped while dragging so the drag cannot turn
                    // pages, and recreated when the drag ends.
                    ReflowableLayoutActivity.this.gestureDetector = null;
                    ReflowableLayoutActivity.this.isSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress is 0-based: progress 11 is page 12; in range 11-14 of chapter 2
                    // that is pageInFile 2. Another chapter reloads, the same chapter scrolls.
                    int newPage;
                    if (seekBar.getProgress() > 0) {
                        newPage = seekBar.getProgress() + 1;
                    } else {
                        newPage = 1;
                    }
                    int i = 0;
                    while (i < ReflowableLayoutActivity.pageRanges.size()) {
                        HashMap<String, Integer> pRange = ReflowableLayoutActivity.pageRanges.get(i);
                        int start = pRange.get("from").intValue();
                        int end = pRange.get("end").intValue();
                        if (newPage < start || newPage > end) {
                            i++;
                            continue;
                        }
                        ReflowableLayoutActivity.currentPage = newPage;
                        ReflowableLayoutActivity.pageInFile = (newPage - start) + 1;
                        if (ReflowableLayoutActivity.fileIndex != i) {
                            ReflowableLayoutActivity.fileIndex = i;
                            ReflowableLayoutActivity.this.reloadPage();
                        } else {
                            ReflowableLayoutActivity.this.goToPage(ReflowableLayoutActivity.pageInFile);
                        }
                        break;
                    }
                    ReflowableLayoutActivity.this.gestureDetector = new GestureDetector(ReflowableLayoutActivity.this.getActivity(), new GestureListener());
                    ReflowableLayoutActivity.this.isSeeking = false;
                }
            });
            this.searchButton.setOnClickListener(v ->
                    onSearchClick(v)
            );
            AlertDialog.Builder oBuilder = new AlertDialog.Builder(getActivity());
            this.settingsView = getLayoutInflater().inflate(R.layout.reflowable_reader_settings, null, false);
            oBuilder.setView(this.settingsView);
            oBuilder.setCancelable(true);
            // The settings dialog is created once and reshown by the font button.
            AlertDialog settingDialog = oBuilder.create();
            settingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            this.settingsView.findViewById(R.id.closeRs).setOnClickListener(v ->
                    closeDialog(settingDialog, v)
            );
            TextView themeSettings = this.settingsView.findViewById(R.id.color);
            TextView fontStyleSettings = this.settingsView.findViewById(R.id.font_style);
            TextView alignmentSettings = this.settingsView.findViewById(R.id.alignment);
            this.systemBrightnessBox = this.settingsView.findViewById(R.id.checkBox_system);
            settingDialog.setOnDismissListener(dialog ->
                    onSettingsDismiss(dialog)
            );
            this.systemBrightnessBox.setOnClickListener(v ->
                    onBrightnessToggle(v)
            );
            this.fontButton.setOnClickListener(v ->
                    showDialog(settingDialog, v)
            );
            this.fontPlusButton = this.settingsView.findViewById(R.id.img_plus);
            this.fontPlusButton.setOnClickListener(v ->
                    onFontLarger(v)
            );
            this.fontMinusButton = this.settingsView.findViewById(R.id.img_minus);
            this.fontMinusButton.setOnClickListener(v ->
                    onFontSmaller(v)
            );
            // Greys out a font button already at its limit.
            updateFontButtons();
            this.brightnessBar = this.settingsView.findViewById(R.id.seekBar);
            this.brightnessBar.setMax(255);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Starts from the saved level, defaulting to the window's current brightness scaled to
            // 0-255.
            int savedBrightness = AppUtils.getPrefInt(getApplicationContext(), "SP_BRIGHTNESS", (int) (lp.screenBrightness * 255));
            this.brightnessBar.setProgress(savedBrightness);
            this.brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Levels below 20 of 255 are ignored, so the screen is never set darker than
                    // that by the slider.
                    if (progress >= 20) {
                        ReflowableLayoutActivity.this.brightnessBar.setProgress(progress);
                        ReflowableLayoutActivity.this.brightness = progress;
                        WindowManager.LayoutParams lp = ReflowableLayoutActivity.this.getWindow().getAttributes();
                        lp.screenBrightness = ((float) ReflowableLayoutActivity.this.brightness) / 255.0f;
                        ReflowableLayoutActivity.this.getWindow().setAttributes(lp);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The level is saved only when the drag ends.
                    AppUtils.putPrefInt(ReflowableLayoutActivity.this.getApplicationContext(), "SP_BRIGHTNESS", ReflowableLayoutActivity.this.brightness);
                }
            });
            AlertDialog.Builder oBuilderTemp = new AlertDialog.Builder(getActivity());
            View dialogTemp = getLayoutInflater().inflate(R.layout.view_choice, null);
            ListView dialogListTemp = dialogTemp.findViewById(R.id.list_choice);
            Button btnCancelTemp = dialogTemp.findViewById(R.id.btn_cancel);
            oBuilderTemp.setView(dialogTemp);
            oBuilder.setCancelable(true);
            // Shared list dialog for the theme, font style and alignment choices.
            this.listDialog = oBuilderTemp.create();
            ArrayList<String> theme_array = new ArrayList<>();
            theme_array.add(getResources().getString(R.string.childDefault));
            theme_array.add(getResources().getString(R.string.childSepia));
            theme_array.add(getResources().getString(R.string.childNight));
            themeSettings.setOnClickListener(v ->
                    showThemeList(theme_array, dialogListTemp, v)
            );
            btnCancelTemp.setOnClickListener(v ->
                    cancelChoice(v)
            );
            ArrayList<String> fontStyle_array = new ArrayList<>();
            fontStyle_array.add(getResources().getString(R.string.childDefault));
            fontStyle_array.add(getResources().getString(R.string.arial));
            fontStyle_array.add(getResources().getString(R.string.courier_new));
            fontStyle_array.add(getResources().getString(R.string.times_new_roman));
            fontStyle_array.add(getResources().getString(R.string.open_dyslexic));
            fontStyleSettings.setOnClickListener(v ->
                    showFontStyleList(fontStyle_array, dialogListTemp, v)
            );
            ArrayList<String> alignment_array = new ArrayList<>();
            alignment_array.add(getResources().getString(R.string.childDefault));
            alignment_array.add(getResources().getString(R.string.childLeft));
            alignment_array.add(getResources().getString(R.string.childRight));
            alignment_array.add(getResources().getString(R.string.childJustify));
            alignmentSettings.setOnClickListener(v ->
                    showAlignmentList(alignment_array, dialogListTemp, v)
            );
            this.menuButton.setOnClickListener(v ->
                    onMenuClick(v)
            );
            this.readerView.setOnKeyListener((v, keyCode, event) ->
                    onKey(v, keyCode, event)
            );
            this.homeButton.setOnClickListener(v ->
                    onBackClick(v)
            );
            this.bookmarkLayout.setOnClickListener(v ->
                    onBookmarkClick(v)
            );
            this.prevArrow.setOnClickListener(v ->
                    onPrevArrowClick(v)
            );
            this.nextArrow.setOnClickListener(v ->
                    onNextArrowClick(v)
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Orientations other than landscape and portrait keep the previous name.
     */
    private void updateOrientation() {
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;
        String orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "PORTRAIT";
        } else {
            return;
        }
        this.orientationName = orientation;
    }

    /**
     * Joins the ranges as "from-end" pairs separated by commas, e.g. "1-3,4-4,5-9"; loadPageCounts
     * parses this format back.
     */
    private String buildPageRanges() {
        StringBuilder pageRangeBuilder = new StringBuilder();
        String pageSeparator = "";
        for (HashMap<String, Integer> pageRange : pageRanges) {
            String rangeText = pageRange.get("from") + "-" + pageRange.get("end");
            pageRangeBuilder.append(pageSeparator).append(rangeText);
            pageSeparator = ",";
        }
        return pageRangeBuilder.toString();
    }

    /**
     * Reads font step, default 2, book id and title from preferences.
     */
    private void loadPrefs() {
        try {
            ReflowableLayoutActivity.fontSizeIndex = AppUtils.getPrefInt(getActivity(), "SP_FONT_SIZE", 2);
            this.bookId = AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1);
            this.bookTitle = AppUtils.getPrefString(getActivity(), "SP_BOOK_TITLE", "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears both limit flags and colours both buttons blue, then greys the button at index 4 or 0
     * and sets the matching flag that blocks further steps.
     */
    private void updateFontButtons() {
        BookshelfHelper.isMaxFontSize = false;
        BookshelfHelper.isMinFontSize = false;
        this.fontPlusButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue));
        this.fontMinusButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue));
        if (ReflowableLayoutActivity.fontSizeIndex == 4) {
            BookshelfHelper.isMaxFontSize = true;
            this.fontPlusButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
        } else if (ReflowableLayoutActivity.fontSizeIndex == 0) {
            BookshelfHelper.isMinFontSize = true;
            this.fontMinusButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
        }
    }

    /**
     * Screens with both sides above 720 dp get the tablet layout; 1080 by 1920 pixels at density 3
     * is 360 by 640 dp, a phone.
     */
    private void checkScreenSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float densityValue = metrics.density;
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int wDP = (int) Math.ceil((float) (width / densityValue));
            int hDP = Math.round((float) (height / densityValue));
            if (Math.min(wDP, hDP) > 720.0f) {
                this.isPhoneLayout = false;
            } else {
                this.isPhoneLayout = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Created once with an empty keyword and reshown afterwards.
     */
    private void openTextSearch() {
        if (this.searchDialog == null) {
            this.searchDialog = new TextHighlightActivity(getActivity(), searchWebView, "", this.density, this.columnGap, getEdgeSpacing(), this.isRtl);
        } else {
            this.searchDialog.show();
        }
    }

    /**
     * Rebuilds pageRanges from the stored rows for this book and orientation; totalPages takes the
     * value of the last row, and a row that fails to parse ends the load.
     */
    private void loadPageCounts() {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
        try (SQLiteDatabase bookshelfDb = dbHelper.getReadableDatabase()) {
            Cursor cursor = bookshelfDb.rawQuery("SELECT * FROM book_page_count WHERE book_id= ? AND orientation= ? ", new String[]{String.valueOf(AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1)), this.orientationName});
            pageRanges.clear();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    this.totalPages = cursor.getInt(cursor.getColumnIndex("total_page_count"));
                    for (String range : cursor.getString(cursor.getColumnIndex("chapter_page_count")).split(",")) {
                        HashMap<String, Integer> pageRange = new HashMap<>();
                        String[] startEnd = range.split("-");
                        pageRange.put("from", Integer.parseInt(startEnd[0]));
                        pageRange.put("end", Integer.parseInt(startEnd[1]));
                        pageRanges.add(pageRange);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignored) {
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Inserts a new row; the table is cleared before each recount, so one row per layout is
     * expected.
     */
    private void savePageCounts() {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(getActivity(), "HKEdCity", null, 2);
        SQLiteDatabase bookshelfDb = dbHelper.getWritableDatabase();
        String pageRangeRaw = buildPageRanges();
        try {
            ContentValues values = new ContentValues();
            values.put("book_id", AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1));
            values.put("orientation", this.orientationName);
            values.put("chapter_page_count", pageRangeRaw);
            values.put("total_page_count", this.totalPages);
            bookshelfDb.insert("book_page_count", null, values);
            bookshelfDb.close();
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Index times 6 on large screens or times 2 otherwise, plus 16: step 2 gives 28 or 20 pixels.
     */
    private int getBaseFontSize() {
        return (ReflowableLayoutActivity.fontSizeIndex * (isLargeScreen(getActivity()) ? 6 : 2)) + 16;
    }

    /**
     * Base font size plus 4, e.g. 24 on a phone at step 2; vertical right-to-left paging subtracts
     * it from the page width.
     */
    private int getEdgeSpacing() {
        return getBaseFontSize() + 4;
    }

    /**
     * Loads the selection and highlight scripts from the app assets and exposes the token, user
     * id, account id and book id as page globals.
     */
    private String buildHeadScripts() {
        return "<script type='text/javascript' src='file:///android_asset/jquery.min.js' ></script>\n<script type='text/javascript' src='file:///android_asset/New_HighlightedString.js' ></script>\n<script type='text/javascript' src='file:///android_asset/NewHighlight.js' ></script>\n<script> var jwt_token ='" + AppUtils.getPrefString(getActivity(), "SP_JWT", "") + "';var userId ='" + AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0) + "';var cityId ='" + AppUtils.getPrefString(getActivity(), "SP_ID", "") + "';var bookId ='" + AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1) + "';</script>";
    }

    /**
     * Colours the outer layout for the saved theme and makes the reader layout transparent over
     * it.
     */
    private void applyThemeBackground() {
        if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 0) {
            this.drawerLayout.setBackgroundColor(getResources().getColor(R.color.themeDefault));
        } else if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 1) {
            this.drawerLayout.setBackgroundColor(getResources().getColor(R.color.themeSepia));
        } else if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2) {
            this.drawerLayout.setBackgroundColor(getResources().getColor(R.color.themeNight));
        }
        this.readerLayout.setBackgroundResource(R.drawable.transparent_bg);
    }

    /**
     * Stops audio, optionally restores the locally saved position, hides the reader behind the
     * loading bar, rebuilds headStyle with the current stamp, loads the chapter's stored marks and
     * starts ChapterLoadTask.
     */
    public void reloadPage() {
        stopAudio();
        if (BookshelfHelper.restoreLastReadPage) {
            BookshelfHelper.restoreLastReadPage = false;
            loadLastReadPage();
        }
        this.playButton.setVisibility(View.INVISIBLE);
        this.playVisible = false;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
        }
        this.readerView.setVisibility(View.INVISIBLE);
        this.loadingBar.setVisibility(View.VISIBLE);
        // Font style 4 adds an embedded font for all text elements and zeroes margins and padding,
        // including paragraphs; other styles leave paragraph margins alone.
        if (AppUtils.getPrefInt(getActivity(), "SP_FONT_STYLE", 0) == 4) {
            headStyle = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); } td {padding: 0px !important;} #canvas {max-width: 100%; max-height: 100%; }li { position: relative; }img,video { max-width: 80%; max-height: 80%; text-indent: 0em !important;}body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {  line-height: " + "1.5em" + " !important; margin: 0px !important; margin-right: 0px !important; margin-left: 0px !important; padding: 0px !important; padding-left: 0px !important; text-indent: 0em !important; }@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\")}body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section {       font-family: MyFont !important; text-indent: 0em !important; } </style>";
        } else {
            headStyle = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); } td {padding: 0px !important;} #canvas {max-width: 100%; max-height: 100%; } li { position: relative; }img,video { max-width: 80%; max-height: 80%;  text-indent: 0em !important;} body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { line-height:" + "1.5em" + " !important; text-indent: 0em !important;} body,pre,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {margin: 0px !important;margin-right: 0px !important; margin-left: 0px !important; padding: 0px !important; padding-left: 0px !important; text-indent: 0em !important;}</style>";
        }
        // Other code reads the chapter from SP_CHAPTER when querying or saving highlights and
        // notes.
        AppUtils.putPrefInt(getActivity(), "SP_CHAPTER", ReflowableLayoutActivity.fileIndex);
        // The stamp meta lets JSInterfaceBackground drop counts from older layouts.
        headStyle += "\n<meta name='backgroundTimeStamp' content='" + this.loadStamp + "'/>";
        this.pageHighlights = BookshelfDao.getHighlightsForFile(getActivity(), this.bookId, ReflowableLayoutActivity.fileIndex);
        new ChapterLoadTask().execute(new Void[0]);
        // The options menu is opened once per activity instance.
        if (!this.optionsMenuOpened) {
            this.optionsMenuOpened = true;
            openOptionsMenu();
        }
    }

    /**
     * Scrolls to a 1-based page; 0 is treated as page 1.
     */
    public void goToPage(int pageToGo) {
        int x;
        if (pageToGo == 0) {
            pageToGo = 1;
        }
        ReflowableLayoutActivity.pageInFile = pageToGo;
        // true: scroll through JavaScript, false: scroll the view directly
        boolean scrollByScript = true;
        if (this.isRtl && this.writingMode.toLowerCase().contains("vertical")) {
            scrollByScript = false;
            String userAgent = this.readerView.getSettings().getUserAgentString();
            // For vertical right-to-left pages, a browser engine version of 71 or below, e.g.
            // "Chrome/70.0", scrolls by script with negative offsets; newer versions or no match
            // scroll the view from the right edge.
            Matcher matcher = Pattern.compile("Chrome/(.*?)\\.", Pattern.DOTALL).matcher(userAgent);
            if (matcher.find()) {
                try {
                    scrollByScript = Integer.parseInt(matcher.group(1)) <= 71;
                } catch (NumberFormatException ignored) {
                    scrollByScript = false;
                }
            }
            if (pageToGo == 1) {
                if (scrollByScript) {
                    x = 0;
                } else {
                    x = this.scrollWidth;
                }
            } else if (scrollByScript) {
                // Page 3 with a 1200 px view and 24 px edge spacing gives x = -2 * 1176 = -2352.
                x = (-(pageToGo - 1)) * (this.readerView.getWidth() - getEdgeSpacing());
            } else {
                // Counts back from the full scroll width, e.g. 9600 - 3 * 1176 = 6072.
                x = this.scrollWidth - (pageToGo * (this.readerView.getWidth() - getEdgeSpacing()));
            }
        } else {
            // Page 3 with a 1200 px view and 3600 px gap gives 9600 px, sent to script as 3200 CSS
            // pixels.
            x = (pageToGo - 1) * (this.readerView.getWidth() + this.columnGap);
        }
        if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 0) {
            this.fadeView.setBackgroundColor(getResources().getColor(R.color.themeDefault));
        } else if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 1) {
            this.fadeView.setBackgroundColor(getResources().getColor(R.color.themeSepia));
        } else if (AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2) {
            this.fadeView.setBackgroundColor(getResources().getColor(R.color.themeNight));
        }
        // The theme-coloured overlay fades in to cover the jump between columns.
        this.fadeView.setVisibility(View.VISIBLE);
        if (scrollByScript) {
            this.readerView.loadUrl("javascript:(function(){" + ("window.scrollTo(" + (((float) x) / this.density) + ", 0);") + "})()");
        } else {
            this.readerView.scrollTo(x, 0);
        }
        this.fadeView.startAnimation(this.fadeInAnim);
        this.fadeView.setVisibility(View.INVISIBLE);
        // Keeps the book-wide page in step with the chapter page once ranges exist.
        if (pageRanges.size() != 0 && ReflowableLayoutActivity.fileIndex < pageRanges.size()) {
            HashMap<String, Integer> pRange = pageRanges.get(ReflowableLayoutActivity.fileIndex);
            currentPage = pRange.get("from").intValue() + (ReflowableLayoutActivity.pageInFile - 1);
        }
        updateNavArrowsOnUi();
        // The seek bar is updated only after the whole book has been counted.
        if (pageProgress.getVisibility() == View.INVISIBLE) {
            updateSeekBarVisibility();
            updatePageTextOnUi();
            this.pageSeekBar.setProgress(currentPage - 1);
            this.pageSeekBar.setMax(this.totalPages - 1);
        }
        this.readerView.setVisibility(View.VISIBLE);
        this.loadingBar.setVisibility(View.INVISIBLE);
        this.pageReady = true;
        // A note opened from the notes list shows its dialog once the page is in place.
        if (AppUtils.getPrefBoolean(getActivity(), "SP_NOTE_CLICK", false)) {
            AppUtils.putPrefBoolean(getActivity(), "SP_NOTE_CLICK", false);
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);
            showNoteDialog();
        }
        // Waits 100 ms for the scroll before selecting the visible page.
        new Handler().postDelayed(() ->
                createSelection(), 100L);
    }

    @Override
    public void onResult(Object result) {
        runOnUiThread(
                () -> applyPosition(result)
        );
    }

    /**
     * Reuses the open search when its keyword ends with the new one; otherwise a new search starts
     * with the given keyword.
     */
    public void searchKeyword(String keywordPass) {
        if (this.searchDialog == null || !this.searchDialog.getKeyword().endsWith(keywordPass)) {
            this.searchDialog = new TextHighlightActivity(getActivity(), searchWebView, keywordPass, this.density, this.columnGap, getEdgeSpacing(), this.isRtl);
        } else {
            this.searchDialog.show();
        }
    }

    /**
     * Reloads the chapter's highlights and notes and marks each one, using getEndOffset as start,
     * getPage as end and getCreatedAt as colour, with yellow when null.
     */
    public void refreshHighlights() {
        this.pageHighlights = BookshelfDao.getHighlightsForFile(getActivity(), this.bookId, ReflowableLayoutActivity.fileIndex);
        for (int i = 0; i < this.pageHighlights.size(); i++) {
            Annotation cItem = this.pageHighlights.get(i);
            int sOffset = cItem.getEndOffset();
            int eOffset = cItem.getPage();
            String highlightColour = cItem.getCreatedAt();
            if (highlightColour == null) {
                highlightColour = "yellow";
            }
            if (sOffset >= 0 && eOffset >= 0) {
                if (cItem.getType() == Annotation.AnnotationType.HIGHLIGHT) {
                    Annotation.AnnotationType markType = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.HIGHLIGHTNIGHT : Annotation.AnnotationType.HIGHLIGHT;
                    this.readerView.loadUrl("javascript:(function(){" + ("setselectionrange(document.body," + sOffset + "," + eOffset + ",'" + markType.getValue() + "','" + highlightColour + "');") + "})()");
                } else if (cItem.getType() == Annotation.AnnotationType.NOTE) {
                    Annotation.AnnotationType markType = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0) == 2 ? Annotation.AnnotationType.NOTENIGHT : Annotation.AnnotationType.NOTE;
                    this.readerView.loadUrl("javascript:(function(){" + ("setselectionrange(document.body," + sOffset + "," + eOffset + ",'" + markType.getValue() + "','" + highlightColour + "');") + "})()");
                }
            }
        }
    }

    public void setPageCountFromJs(int count) {
        this.pageCount = count;
    }

    /**
     * Decodes percent escapes and '+' as UTF-8; an unsupported encoding yields "".
     */
    protected String decodeUrl(String url) {
        String urlDecoded = "";
        try {
            urlDecoded = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return urlDecoded;
    }

    public boolean navigateToHref(String urlIn) {
        int hPos = urlIn.indexOf('#');
        if (hPos > 0) {
            String file_path = urlIn.substring(0, hPos);
            for (int i = 0; i < filePaths.length; i++) {
                if (("file://" + filePaths[i].replace("\\", "/")).equals(decodeUrl(file_path))) {
                    ReflowableLayoutActivity.fileIndex = i;
                    this.pageCount = 0;
                    ReflowableLayoutActivity.pageInFile = 1;
                    if (pageRanges.size() != 0 && ReflowableLayoutActivity.fileIndex < pageRanges.size()) {
                        currentPage = pageRanges.get(ReflowableLayoutActivity.fileIndex).get("from").intValue();
                    }
                    return true;
                }
            }
        } else {
            for (int i = 0; i < filePaths.length; i++) {
                if (("file://" + filePaths[i].replace("\\", "/")).equals(decodeUrl(urlIn))) {
                    ReflowableLayoutActivity.fileIndex = i;
                    this.pageCount = 0;
                    ReflowableLayoutActivity.pageInFile = 1;
                    if (pageRanges.size() != 0 && ReflowableLayoutActivity.fileIndex < pageRanges.size()) {
                        currentPage = pageRanges.get(ReflowableLayoutActivity.fileIndex).get("from").intValue();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the button to "add", then checks stored offsets for this chapter against the page 100
     * ms later.
     */
    protected void refreshBookmarkState() {
        this.bookmarkOffsets = new JSONArray();
        this.bookmarkIcon.setVisibility(View.VISIBLE);
        this.unbookmarkIcon.setVisibility(View.INVISIBLE);
        this.bookmarkLayout.setTag("1");
        PageOffsetReader pageOffsetReader = new PageOffsetReader(getActivity());
        JSONArray jArray = pageOffsetReader.getPageOffsets(this.bookId, ReflowableLayoutActivity.fileIndex);
        if (jArray.length() > 0) {
            new Handler().postDelayed(() ->
                    updateBookmarkMarkers(jArray), 100L);
        }
    }

    /**
     * Saves the font style and relayouts with the same reset sequence as a font size change,
     * without saving the position locally.
     */
    public void setFontStyle(int fontStyle) {
        AppUtils.putPrefInt(getActivity(), "SP_FONT_STYLE", fontStyle);
        applyThemeBackground();
        setReloadPending(true);
        ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
        ReflowableLayoutActivity.pageInFile = 1;
        BookshelfHelper.previousPageCount = this.pageCount;
        this.loadedPages = 0;
        pageRanges.clear();
        this.totalPages = 0;
        pageProgress.setProgress(0);
        BookshelfDao.clearTable(getActivity(), "book_page_count");
        reloadContent();
    }

    /**
     * Records the selection position first, then applies the chosen colour 100 ms later so the
     * position reaches the page before the highlight; the back item returns to the main selection
     * menu.
     */
    public void color_click(MenuItem item) {
        if (ReflowableLayoutActivity.selectionRange != null) {
            this.readerView.loadUrl("javascript:getSelectionPosition();");
        }
        switch (item.getItemId()) {
            case R.id.menu_color_c1:
                new Handler().postDelayed(() ->
                    highlightYellow()
                , 100L);
                break;
            case R.id.menu_color_c2:
                new Handler().postDelayed(() ->
                    highlightGreen()
                , 100L);
                break;
            case R.id.menu_color_c3:
                new Handler().postDelayed(() ->
                    highlightBlue()
                , 100L);
                break;
            case R.id.menu_color_c4:
                new Handler().postDelayed(() ->
                    highlightPink()
                , 100L);
                break;
            case R.id.menu_color_c5:
                new Handler().postDelayed(() ->
                    highlightPurple()
                , 100L);
                break;
            case R.id.menu_ic_back:
                this.readerView.loadUrl("javascript:CreateMainBox();");
                break;
        }
    }

    /**
     * Prefills the dialog with the selected text and any note text from preferences. A positive
     * SP_NOTE_ID switches to edit mode: SP_NOTE_UPDATE_ID takes the id, the prefill preferences
     * are cleared and the delete button appears.
     */
    public void showNoteDialog() {
        AlertDialog.Builder oBuilderTemp = new AlertDialog.Builder(getActivity());
        View dialogView = DialogNoteBinding.inflate(getLayoutInflater(), null, false).getRoot();
        final TextView sNoteDisplay = dialogView.findViewById(R.id.selectNote);
        EditText editNote = dialogView.findViewById(R.id.etNote);
        Button btnNote = dialogView.findViewById(R.id.btn_dialog_note_add);
        Button btnDelete = dialogView.findViewById(R.id.btn_dialog_note_delete);
        oBuilderTemp.setView(dialogView);
        oBuilderTemp.setCancelable(true);
        AlertDialog noteDialog = oBuilderTemp.create();
        btnNote.setOnClickListener(v ->
                saveNote(editNote, sNoteDisplay, noteDialog, v)
        );
        sNoteDisplay.setText(AppUtils.getPrefString(getActivity(), "SP_NOTE_SEL_TEXT", ""));
        editNote.setText(AppUtils.getPrefString(getActivity(), "SP_NOTE_TEXT", ""));
        editNote.setSelection(editNote.getText().length());
        AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);
        if (AppUtils.getPrefInt(getActivity(), "SP_NOTE_ID", -1) > -1) {
            int noteId = AppUtils.getPrefInt(getActivity(), "SP_NOTE_ID", -1);
            AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", noteId);
            AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", "");
            AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", "");
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(v ->
                deleteNote(noteId, noteDialog, v)
            );
        }
        noteDialog.show();
    }

    /**
     * Values 0 to 3 map to default, left, right and justify; any value relayouts with the page
     * reset and clears stored counts.
     */
    public void setAlignment(int alignment) {
        if (alignment == 0) {
            applyAlignment("default");
            AppUtils.putPrefString(getActivity(), "SP_ALIGNMENT", "default");
        } else if (alignment == 1) {
            applyAlignment("left");
            AppUtils.putPrefString(getActivity(), "SP_ALIGNMENT", "left");
        } else if (alignment == 2) {
            applyAlignment("right");
            AppUtils.putPrefString(getActivity(), "SP_ALIGNMENT", "right");
        } else if (alignment == 3) {
            applyAlignment("justify");
            AppUtils.putPrefString(getActivity(), "SP_ALIGNMENT", "justify");
        }
        AppUtils.putPrefInt(getActivity(), "SP_ALIGNMENT_INDEX", alignment);
        setReloadPending(true);
        ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
        ReflowableLayoutActivity.pageInFile = 1;
        BookshelfHelper.previousPageCount = this.pageCount;
        this.loadedPages = 0;
        pageRanges.clear();
        this.totalPages = 0;
        pageProgress.setProgress(0);
        BookshelfDao.clearTable(getActivity(), "book_page_count");
        applyThemeBackground();
        reloadContent();
    }

    /**
     * "default" leaves the book's own alignment; other values are set on the body, paragraphs,
     * divs and h1 to h6.
     */
    public void applyAlignment(String align) {
        if (!align.equalsIgnoreCase("default")) {
            this.readerView.loadUrl("javascript:(function(){" + "document.getElementsByTagName('body')[0].style.textAlign = ' " + align + "';for( var i=0, ps=document.getElementsByTagName('p'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('div'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h1'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h2'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h3'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h4'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h5'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}for( var i=0, ps=document.getElementsByTagName('h6'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' " + align + "';}" + "})()");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        try {
            super.dispatchTouchEvent(e);
            if (this.gestureDetector != null) {
                this.gestureDetector.onTouchEvent(e);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Builds the contents dialog with three tabs over one layout: chapters, bookmarks and notes,
     * each tab showing its list and hiding the other two.
     */
    @SuppressLint("InflateParams")
    protected void showTocDialog() {
        try {
            View dialogTemp = getLayoutInflater().inflate(R.layout.reflowable_function, null);
            AlertDialog dialogBox = new AppUtils.ViewDialog(getActivity(), dialogTemp);
            dialogBox.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            dialogTemp.findViewById(R.id.closeFn).setOnClickListener(v -> {
                dismissDialog(dialogBox, v);
            });
            final RelativeLayout TOC = dialogTemp.findViewById(R.id.relativeLayout1);
            final RelativeLayout Bookmark = dialogTemp.findViewById(R.id.relativeLayout2);
            final RelativeLayout Note = dialogTemp.findViewById(R.id.relativeLayout3);
            TOC.setVisibility(View.VISIBLE);
            Note.setVisibility(View.GONE);
            Bookmark.setVisibility(View.GONE);
            final TabLayout tabLayout = dialogTemp.findViewById(R.id.tbl_dialog_toc);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.titleofcontent)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.bookmarks)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.notes)));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(final TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    switch (tabLayout.getSelectedTabPosition()) {
                        case 0:
                            TOC.setVisibility(View.VISIBLE);
                            Bookmark.setVisibility(View.GONE);
                            Note.setVisibility(View.GONE);
                            return;
                        case 1:
                            TOC.setVisibility(View.GONE);
                            Bookmark.setVisibility(View.VISIBLE);
                            Note.setVisibility(View.GONE);
                            return;
                        case 2:
                            TOC.setVisibility(View.GONE);
                            Bookmark.setVisibility(View.GONE);
                            Note.setVisibility(View.VISIBLE);
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

            });
            final ListView dialogListBookMark = dialogTemp.findViewById(R.id.lvTOCBookmark);
            final TextView emptyTextBookmark = dialogTemp.findViewById(R.id.empty1);
            final TextView bookmarkEmpty = dialogTemp.findViewById(R.id.empty_book);
            emptyTextBookmark.setText(getResources().getString(R.string.empty_bookm));
            bookmarkEmpty.setText(getResources().getString(R.string.empty_bookmark1));
            final ArrayList<Object> items = new ArrayList<>();
            items.clear();
            // The empty-state texts are hidden only when there is at least one bookmark.
            if (loadBookmarks(items) && items.size() > 0) {
                dialogListBookMark.setAdapter(new BookmarkAdapter(getActivity(), items, 0));
            }
            if (items.size() > 0) {
                emptyTextBookmark.setVisibility(View.GONE);
                bookmarkEmpty.setVisibility(View.GONE);
            }
            dialogListBookMark.setOnItemClickListener((parent, v, position, id) -> onBookmarkSelected(dialogBox, items, parent, v, position, id));

            final ListView dialogHighlight = dialogTemp.findViewById(R.id.lvTOCHighlight);
            final TextView emptyTextnotes = dialogTemp.findViewById(R.id.emptyHigh);
            final TextView noteEmpty = dialogTemp.findViewById(R.id.empty_notes);
            emptyTextnotes.setText(getResources().getString(R.string.empty_notes));
            noteEmpty.setText(getResources().getString(R.string.empty_notes1));
            highlightItems.clear();
            // Highlights and notes for the book from the SP_BOOK_ID preference.
            highlightItems = BookshelfDao.getHighlightsByBook(getActivity(), AppUtils.getPrefInt(getActivity(), "SP_BOOK_ID", -1));
            if (highlightItems.size() > 0) {
                emptyTextnotes.setVisibility(View.GONE);
                noteEmpty.setVisibility(View.GONE);
                dialogHighlight.setAdapter(new HighlightAdapter(getActivity(), false, highlightItems));
            }
            dialogHighlight.setOnItemClickListener((parent, v, position, id) -> onNoteSelected(dialogBox, parent, v, position, id));

            final ListView dialogList = dialogTemp.findViewById(R.id.lvTOCChapters);
            TocAdapter contentAdapter = new TocAdapter(getActivity(), this.tocTitles, this.mediaOverlayPaths);
            final TextView emptyTextToc = dialogTemp.findViewById(R.id.empty2);
            emptyTextToc.setText(getResources().getString(R.string.empty_content));
            dialogList.setEmptyView(emptyTextToc);
            dialogList.setAdapter(contentAdapter);
            dialogList.setOnItemClickListener((parent, v, position, id) -> {
                onChapterSelected(dialogBox, parent, v, position, id);
            });
            dialogBox.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the default theme captures the page and clears stored counts for a restoring relayout;
     * sepia and night reload with their current state.
     */
    public void applyTheme(int themeIndex) {
        AppUtils.putPrefInt(getActivity(), "SP_THEMES", themeIndex);
        if (themeIndex == 0) {
            setReloadPending(true);
            ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
            ReflowableLayoutActivity.pageInFile = 1;
            BookshelfHelper.previousPageCount = this.pageCount;
            pageProgress.setProgress(0);
            BookshelfDao.clearTable(getActivity(), "book_page_count");
        }
        applyThemeBackground();
        reloadContent();
    }

    /**
     * Rebuilds the spine arrays from BookshelfHelper, loads any stored page ranges and opens the
     * chapter; the table of contents lists are appended to on each call.
     */
    public void loadChapterData() {
        try {
            for (int i = 0; i < BookshelfHelper.tocItems.size(); i++) {
                Chapter objChapter = (Chapter) BookshelfHelper.tocItems.get(i);
                this.tocTitles.add(objChapter.getTitle());
                this.tocHrefs.add(objChapter.getHref());
            }
            fileNames = new String[BookshelfHelper.spineItems.size()];
            filePaths = new String[BookshelfHelper.spineItems.size()];
            for (int i = 0; i < BookshelfHelper.spineItems.size(); i++) {
                Credentials objCredentials = (Credentials) BookshelfHelper.spineItems.get(i);
                if (BookshelfHelper.mediaOverlays.containsKey(objCredentials.getIdref())) {
                    this.mediaOverlayPaths.add(objCredentials.getPath());
                }
                fileNames[i] = objCredentials.getIdref();
                filePaths[i] = objCredentials.getPath();
            }
            try {
                loadPageCounts();
                // When opened from the splash screen the seek bar starts at the first page of the
                // saved chapter.
                if (this.openFromSplash && ReflowableLayoutActivity.fileIndex < pageRanges.size()) {
                    HashMap<String, Integer> hashMap = pageRanges.get(ReflowableLayoutActivity.fileIndex);
                    currentPage = hashMap.get("from").intValue();
                    ReflowableLayoutActivity.pageInFile = 1;
                    this.openFromSplash = false;
                }
                this.pageSeekBar.setMax(this.totalPages - 1);
                this.pageSeekBar.setProgress(currentPage - 1);
            } catch (Exception ignored) {
            }
            reloadContent();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears both views' caches and applies the current font size to all three views before
     * loading the chapter.
     */
    public void reloadContent() {
        try {
            this.readerView.clearCache(true);
            this.readerView.clearHistory();
            this.readerView.getSettings().setDefaultFontSize(getBaseFontSize());
            this.backgroundView.stopLoading();
            this.backgroundView.clearCache(true);
            this.backgroundView.clearHistory();
            this.backgroundView.getSettings().setDefaultFontSize(getBaseFontSize());
            searchWebView.getSettings().setDefaultFontSize(getBaseFontSize());
            reloadPage();
        } catch (Exception ignored) {
        }
    }

    /**
     * Within a chapter it steps back one page; at a chapter start it loads the previous chapter
     * and movingBack lands on its last page.
     */
    public void goPrevPage() {
        if (ReflowableLayoutActivity.pageInFile > 1) {
            currentPage--;
            int i = ReflowableLayoutActivity.pageInFile - 1;
            ReflowableLayoutActivity.pageInFile = i;
            goToPage(i);
        } else if (ReflowableLayoutActivity.fileIndex > 0) {
            fileOffset = 0;
            movingBack = true;
            ReflowableLayoutActivity.fileIndex--;
            ReflowableLayoutActivity.pageInFile = 1;
            pageReady = false;
            pageCount = 0;
            currentPage--;
            reloadPage();
        } else if (ReflowableLayoutActivity.fileIndex == 0 && ReflowableLayoutActivity.pageInFile == 1) {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.firstPage));
        }
    }

    /**
     * Within a chapter it steps forward; at the end it loads the next chapter at page 1 and offset
     * 0, and on the last page of the book it shows a toast.
     */
    public void goNextPage() {
        if (ReflowableLayoutActivity.pageInFile < this.pageCount) {
            currentPage++;
            int i = ReflowableLayoutActivity.pageInFile + 1;
            ReflowableLayoutActivity.pageInFile = i;
            goToPage(i);
        } else if (ReflowableLayoutActivity.fileIndex < filePaths.length - 1) {
            fileOffset = 0;
            ReflowableLayoutActivity.fileIndex++;
            movingBack = false;
            pageCount = 0;
            pageReady = false;
            currentPage++;
            ReflowableLayoutActivity.pageInFile = 1;
            reloadPage();
        } else if (ReflowableLayoutActivity.fileIndex == filePaths.length - 1) {
            AppUtils.showToast(getActivity(), getResources().getString(R.string.lastPage));
        }
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Records the selection position, then acts on the chosen item; the text actions read the
     * selection by script, which only runs on KitKat and later.
     */
    public void menu_click(MenuItem item) {
        if (ReflowableLayoutActivity.selectionRange != null) {
            this.readerView.loadUrl("javascript:getSelectionPosition();");
        }
        switch (item.getItemId()) {
            case R.id.lang_speak_out_stop:
                onActionModeStarted(this.actionMode);
                this.tts.stop();
                return;
            case R.id.menu_ic_highlight:
                // A selection with no stored highlight opens the colour menu; one over a highlight
                // or note removes it.
                if (!this.readerView.removeHigh && !this.readerView.viewNote) {
                    this.readerView.loadUrl("javascript:CreateHighlightcolor();");
                } else {
                    this.readerView.removeHighlight();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.readerView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                        (value) -> setSelectedText(value)
                    );
                }
                return;
            case R.id.menu_ic_note:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.readerView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                            (value) -> addNoteSelected(value)
                    );
                }
                return;
            case R.id.menu_ic_volume:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.chooseLang));
                builder.setPositiveButton(getResources().getString(R.string.bCancel), (dialog, which) ->
                        ignoreDialog(dialog, which)
                );
                builder.setItems(new String[]{getResources().getString(R.string.english), getResources().getString(R.string.mandarin), getResources().getString(R.string.cantonese)},
                        (dialog, which) ->
                                startSpeaking(dialog, which)
                );
                builder.create().show();
                return;
            case R.id.menu_text_dictionary:
                // The dictionary needs a network connection; without one a message is shown.
                if (AppUtils.getNetworkType(getApplicationContext()) <= 0) {
                    AppUtils.showMessage(getActivity(), getResources().getString(R.string.unabletoconnect));
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.readerView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                            (value) -> lookUpWord(value)
                    );
                    return;
                } else {
                    return;
                }
            case R.id.menu_text_search:
                BookshelfHelper.resetSearchResults = true;
                BookshelfHelper.isSearching = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.readerView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                            (value) -> searchSelected(value)
                    );
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        this.actionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Keeps the mode so bridge calls can rebuild its menu, and resets the highlight state for the
     * new selection before the main menu script runs.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.actionMode = mode;
        this.readerView.loadUrl("javascript:getSelectionPosition();");
        this.readerView.loadUrl("javascript:CreateMainBox();");
        this.readerView.removeHigh = false;
        this.readerView.viewNote = false;
        this.readerView.highlightsInRange = new ArrayList<>();
        super.onActionModeStarted(this.actionMode);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.tts.stop();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callBack) {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.skipPageInit = true;
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (AppUtils.getNetworkType(getApplicationContext()) == 0) {
            updateRecentDate();
        }
        try {
            AppUtils.putPrefString(getActivity(), "SP_OPF_STR", "");
            saveLastReadPage();
            startActivity(new Intent(getActivity(), MyLibrary.class));
            finish();
        } catch (Exception ignored) {
        }
        BookshelfHelper.hasAudio = false;
        BookshelfHelper.hasVideo = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BookshelfHelper.setAppLocale(this);
        setReloadPending(true);
        this.isLoadingPages = false;
        if (this.pageLoadTask != null && this.pageLoadTask.getStatus() != AsyncTask.Status.PENDING && this.pageLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            this.pageLoadTask.getStatus();
        }
        ReflowableLayoutActivity.savedPageInFile = ReflowableLayoutActivity.pageInFile;
        ReflowableLayoutActivity.pageInFile = 1;
        pageRanges.clear();
        pageProgress.setProgress(0);
        BookshelfDao.clearTable(getApplicationContext(), "book_page_count");
        BookshelfHelper.previousPageCount = this.pageCount;
        this.loadedPages = 0;
        this.totalPages = 0;
        updateOrientation();
        try {
            loadPageCounts();
            this.pageSeekBar.setMax(this.totalPages - 1);
            this.pageSeekBar.setProgress(currentPage - 1);
        } catch (Exception ignored) {
        }
        this.loadStamp = new Date().getTime();
        this.isLoadingPages = false;
        reloadContent();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables WebView debugging only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        this.density = getResources().getDisplayMetrics().density;
        currentPage = 1;
        ReflowableLayoutActivity.pageInFile = 1;
        ReflowableLayoutActivity.fileIndex = 0;
        this.isRtl = AppUtils.getPrefBoolean(getActivity(), "SP_RTL", false);
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.startDate = dfDate.format(new Date());
        ReflowableLayoutActivity.fileOffset = 0;
        BookshelfHelper.setAppLocale(this);
        setContentView(R.layout.reflowable);
        if (!(getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("FromSplash"))) {
            this.openFromSplash = true;
        }
        pageRanges.clear();
        loadPrefs();
        updateOrientation();
        bindViews();
        setupListeners();
        setChromeVisibility(View.INVISIBLE);
        applyThemeBackground();
        checkScreenSize();
        this.showChrome = false;
        this.openFromSplash = true;
        pageRanges.clear();
        pageProgress.setProgress(0);
        if (this.isRtl) {
            pageProgress.setRotation(180.0f);
        }
        // Stored page counts are cleared so every session recounts the book.
        BookshelfDao.clearTable(getApplicationContext(), "book_page_count");
        if (AppUtils.getPrefInt(getActivity(), "SP_USER_ID", 0) > 0 && AppUtils.getNetworkType(getApplicationContext()) > 0) {
            new Thread(() ->
                    syncBook()
            ).start();
        } else {
            loadLastReadPage();
            loadChapterData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
    }

    @Override
    public void onInit(int status) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.offlineDictReceiver);
        this.readerView.onDestroy();
        if (AppUtils.getPrefInt(getApplicationContext(), "SP_USER_ID", 0) > 0) {
            saveReadingSession();
            if (AppUtils.getNetworkType(getApplicationContext()) > 0) {
                new Thread(() ->
                        scheduleBackgroundTasks()
                ).start();
                new Thread(() ->
                        syncAll()
                ).start();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.startDate = dfDate.format(new Date());
        registerReceiver(this.offlineDictReceiver, this.offlineDictFilter);
        int prefBright = AppUtils.getPrefInt(getApplicationContext(), "SP_BRIGHTNESS", 128);
        this.brightnessBar.setProgress(prefBright);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (AppUtils.getPrefBoolean(getApplicationContext(), "SP_SYS_BRIGHTNESS_ENABLED", true)) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
            this.systemBrightnessBox.setChecked(true);
            this.brightnessBar.setEnabled(false);
            return;
        }
        lp.screenBrightness = ((float) prefBright) / 255.0f;
        getWindow().setAttributes(lp);
        this.systemBrightnessBox.setChecked(false);
        this.brightnessBar.setEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (this.isPhoneLayout) {
                this.titleText.setText(this.bookTitle.trim());
            } else {
                this.titleText.setText(AppUtils.getPrefString(getActivity(), "SP_BOOK_TITLE", "").trim());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.tts != null) {
            this.tts.stop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
