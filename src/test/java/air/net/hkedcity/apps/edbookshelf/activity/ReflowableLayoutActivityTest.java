/*
 * Drives the reflowable reader through OpenBookTask against a local ReadingServer that starts once
 * for the class. The server's URL reaches the app through the service.url system property. Before
 * each test the generated book 101 is extracted and recorded as downloaded, and the language and
 * user id are stored. The helpers open, show and count play the library screen, the visible page
 * and the hidden counting view: they wait on the WebView shadows, fire load callbacks and answer
 * through the JavaScript interfaces. The view state they capture is kept in fields that
 * ReflowableHighlightTest also reads.
 */
package air.net.hkedcity.apps.edbookshelf.activity;

import static standin.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.book.PageOffsetReader;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.epub.TempIdGenerator;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;
import air.net.hkedcity.apps.edbookshelf.task.OpenBookTask;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.EpubBuilder;
import standin.ReadingServer;
import standin.StandIn;

/**
 * Opens the stand-in's reflowable book (101: two chapters) through OpenBookTask. WebViews run no
 * script here, so each test plays the page: it finishes the load and answers through the reader's
 * JavaScript interfaces, as the page scripts would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowableLayoutActivityTest {
    /**
     * Static so the class hooks can start and stop it; ReflowableHighlightTest uses it through the
     * same static methods.
     */
    static ReadingServer server;
    final Application app = RuntimeEnvironment.getApplication();
    ReflowableLayoutActivity reader;
    ShadowWebView page;
    ReflowableLayoutActivity.JSInterface js;
    /**
     * The last load that show handled, compared by identity, so a fresh load of the same chapter
     * still counts as new.
     */
    Object shown;
    LibraryBean book;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        // Set per test so the app's service calls go to the local server.
        System.setProperty("service.url", server.url());
        AppUtils.putPrefString(app, "SP_LANG_CHANGE", "en");
        AppUtils.putPrefInt(app, "SP_USER_ID", 5);
        String root = new TempIdGenerator(app).generateId() + "_101";
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(EpubBuilder.buildBook(101)), root));
        book = new LibraryBean();
        book.setBookId(101);
        BookshelfDao.insertDownloadedBook(app, book, root);
    }


    /**
     * Advances the main looper's clock by 500 ms and runs everything due, including delayed posts
     * within that span.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the book from a library screen as the book adapters do. */
    void open() throws InterruptedException {
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenBookTask(library, book).execute();
        Intent[] next = new Intent[1];
        // await polls until the task has started an activity; the one-element array lets the
        // lambda keep the intent it saw.
        await(() -> (next[0] = shadowOf(library).getNextStartedActivity()) != null);
        reader = Robolectric.buildActivity(ReflowableLayoutActivity.class, next[0]).setup().get();
        idle();
        // The reader's view and its bridge named "interface" are captured for later calls. shown
        // is reset so show accepts this reader's first load.
        page = shadowOf((WebView) reader.readerView);
        js = (ReflowableLayoutActivity.JSInterface) page.getJavascriptInterface("interface");
        shown = null;
    }

    /** Waits for the reader to load a chapter, finishes its load and reports its page count. */
    String show(String title, int pages) throws InterruptedException {
        // Waits for a load newer than the last one handled whose HTML contains the title, such as
        // "Chapter 2. Rain".
        await(() -> page.getLastLoadDataWithBaseURL() != shown && page.getLastLoadDataWithBaseURL().data.contains(title));
        shown = page.getLastLoadDataWithBaseURL();
        page.getWebViewClient().onPageFinished(reader.readerView, page.getLastLoadDataWithBaseURL().baseUrl);
        idle();
        // The page count is reported only after onPageFinished, as the page script would after
        // layout.
        js.setPageCountJs(pages);
        idle();
        return page.getLastLoadDataWithBaseURL().data;
    }

    /** The hidden view counts each chapter; the page script answers with the count and the load's stamp. */
    void count(int... pages) throws InterruptedException {
        ShadowWebView background = shadowOf(reader.backgroundView);
        ReflowableLayoutActivity.JSInterfaceBackground bg =
                (ReflowableLayoutActivity.JSInterfaceBackground) background.getJavascriptInterface("Backgroundinterface");
        Object last = null;
        for (int p : pages) {
            Object was = last;
            // Each count needs a load other than the one answered before. was is an effectively
            // final copy of last so the lambda can use it.
            await(() -> background.getLastLoadDataWithBaseURL() != null && background.getLastLoadDataWithBaseURL() != was);
            last = background.getLastLoadDataWithBaseURL();
            // The stamp is taken from the backgroundTimeStamp meta tag in the loaded HTML and
            // handed back with the count, as the page script would.
            Matcher stamp = Pattern.compile("backgroundTimeStamp' content='(\\d+)'").matcher(background.getLastLoadDataWithBaseURL().data);
            assertTrue(stamp.find());
            bg.setPageCountJsBG(p, stamp.group(1));
            idle();
        }
    }

    String pageText() {
        return ((TextView) reader.findViewById(R.id.tvERPageCount)).getText().toString();
    }

    void click(int id) {
        reader.findViewById(id).performClick();
        idle();
    }

    @Test
    public void readsOfflineAcrossChaptersAndReopensAtTheSavedPage() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        open();
        String html = show("Chapter 1. Seeds", 2);
        assertTrue(html.contains("<script type='text/javascript' src='file:///android_asset/jquery.min.js' ></script>"));
        assertTrue(page.getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/"));
        // Counts of 2 and 3 make a 5-page book, so page 1 shows as 1 of 5, which is 20%.
        count(2, 3);
        assertEquals("1 of 5 (20%)", pageText());

        // next page, then across the chapter end, and back onto the first chapter's last page
        click(R.id.ivRight);
        assertEquals("2 of 5 (40%)", pageText());
        click(R.id.ivRight);
        show("Chapter 2. Rain", 3);
        assertEquals("3 of 5 (60%)", pageText());
        click(R.id.ivLeft);
        show("Chapter 1. Seeds", 2);
        // Going back across the chapter boundary lands on the earlier chapter's last page,
        // pageInFile 2 of its 2.
        assertEquals(2, ReflowableLayoutActivity.pageInFile);
        assertEquals("2 of 5 (40%)", pageText());

        // right-to-left books swap the arrows
        reader.isRtl = true;
        // With isRtl set, the left arrow turns forward, so chapter 2 loads.
        click(R.id.ivLeft);
        show("Chapter 2. Rain", 3);
        reader.isRtl = false;

        // the seek bar goes to page 4 of the book: page 2 of the second chapter
        SeekBar seek = reader.findViewById(R.id.seekbarProgress);
        // Progress is zero-based, so 3 means page 4. onStopTrackingTouch is called by hand because
        // no real touch ends the drag.
        seek.setProgress(3);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals("4 of 5 (80%)", pageText());

        // a link to the first chapter opens it, a web link opens the browser
        String first = page.getLastLoadDataWithBaseURL().baseUrl + "ch1.xhtml";
        page.getWebViewClient().shouldOverrideUrlLoading(reader.readerView, first);
        show("Chapter 1. Seeds", 2);
        page.getWebViewClient().shouldOverrideUrlLoading(reader.readerView, "https://example.org/garden");
        assertEquals("https://example.org/garden", shadowOf(reader).getNextStartedActivity().getDataString());

        // contents: "Flowers" lies in the second chapter
        click(R.id.ivERMenu);
        ListView toc = ShadowDialog.getLatestDialog().findViewById(R.id.lvTOCChapters);
        assertEquals(3, toc.getAdapter().getCount());
        toc.performItemClick(null, 2, 2);
        show("Chapter 2. Rain", 3);
        assertEquals("3 of 5 (60%)", pageText());

        // bookmark the page the page script placed at offset 120, see it marked, then remove it
        js.setLastPagePosition(120);
        js.setCurrentPageStartWord("Then the rain came for a whole week.");
        click(R.id.bERBookmark);
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast());
        // The bookmark is stored as offset 120 under chapter index 1, the second chapter.
        assertEquals("[120]", new PageOffsetReader(app).getPageOffsets(101, 1).toString());
        // The reader asks the page which stored offsets lie on its current page; the answer [120]
        // makes the unbookmark button visible.
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:getBookmarkListInCurrentPage('[120]',1,"));
        js.setBookmarkListInCurrentPage("[120]");
        idle();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.unbookmark_button).getVisibility());
        click(R.id.bERBookmark);
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", new PageOffsetReader(app).getPageOffsets(101, 1).toString());

        // a larger font lays the chapter out again and comes back to the same place
        js.setLastPagePosition(120);
        click(R.id.font);
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.img_plus)).performClick();
        // One step up stores font size 3, and the reader's WebView default font size becomes 22.
        assertEquals(3, AppUtils.getPrefInt(app, "SP_FONT_SIZE", 0));
        assertEquals(22, reader.readerView.getSettings().getDefaultFontSize());
        show("Chapter 2. Rain", 4);
        // After the new layout, now four pages, the reader sends the page back to offset 120.
        assertEquals("javascript:setLastReadPageJs(120,false,false);", page.getLastLoadedUrl());

        // leave from a later page of the chapter, and come back to it
        js.setLastPagePosition(150);
        click(R.id.ivERHome);
        assertEquals(MyLibrary.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        open();
        show("Chapter 2. Rain", 4);
        assertEquals("javascript:setLastReadPageJs(150,false,false);", page.getLastLoadedUrl());
    }

    @Test
    public void signedInOpensAtTheServersPositionAndSendsItOnLeaving() throws Exception {
        // Logs in on the server as student1 and stores the returned JWT for the reader's requests.
        JSONObject login = StandIn.login(app, "student1");
        AppUtils.putPrefString(app, "SP_JWT", login.getString("JWT"));
        // another device left the book in the second chapter
        new SoapClient(app).setLastReadPage(101, "reflowable", 1, 90);

        open();
        show("Chapter 2. Rain", 3);
        // The server's position, offset 90 in chapter index 1, wins on opening: chapter 2 loads
        // and the page moves to 90.
        assertEquals("javascript:setLastReadPageJs(90,false,false);", page.getLastLoadedUrl());

        js.setLastPagePosition(130);
        click(R.id.ivERHome);
        // The position is sent after the reader is left, so the server is polled until its
        // LastRead offset reads 130, and any exception counts as not yet.
        await(() -> {
            try {
                return new JSONObject(new SoapClient(app).getUserBookData(101)).getJSONObject("LastRead").getInt("Offset") == 130;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aChapterThatCannotBeReadIsCountedAsOneBlankPage() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        open();
        show("Chapter 1. Seeds", 2);
        // the second chapter's file is gone before the hidden view counts it
        assertTrue(new File(page.getLastLoadDataWithBaseURL().baseUrl.substring("file://".length()), "ch2.xhtml").delete());
        // Chapter 1 counts 2 pages and the missing chapter 2 is answered with 1, giving 3 pages
        // and 1 of 3, which shows as 33%.
        count(2, 1);
        assertEquals("1 of 3 (33%)", pageText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readerScreenShowsItsBarsAndControls() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        open();
        show("Chapter 1. Seeds", 2);
        count(2, 3);
        // a tap on the page shows the bars
        View content = reader.findViewById(R.id.reader_layout);
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        // The tap goes to the centre of reader_layout in screen coordinates: a view at (0, 100)
        // sized 480 by 600 is tapped at (240, 400).
        float x = at[0] + content.getWidth() / 2f, y = at[1] + content.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        View screen = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // beside the build's test classes: <build dir>/screens
        File classes = new File(getClass().getResource("/com/android/tools/test_config.properties").toURI()).getParentFile();
        File dir = new File(classes, "../../../../screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "reflowable-reader.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // After the tap, the footer bar must be VISIBLE.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ll_act_epub_footer).getVisibility());
    }
}
