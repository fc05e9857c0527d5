/*
 * Drives the fixed-layout reader end to end with the active network reporting no capabilities.
 * Each test extracts a generated book, records it as downloaded, runs OpenBookTask from a blank
 * activity and launches the activity that task starts. No real page load happens, so awaitPage
 * polls the main looper until a page WebView has been handed the expected file and then fires
 * onPageFinished itself. The call helper reaches the page's JavaScript bridge by reflection. The
 * reader keeps its views and state in static fields such as DoublePageFragment.webViewSinglePage,
 * FixedLayoutActivity.pageFragment and maxPage, and the tests read these directly after each step.
 */
package air.net.hkedcity.apps.edbookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.epub.TempIdGenerator;
import air.net.hkedcity.apps.edbookshelf.fragment.DoublePageFragment;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;
import air.net.hkedcity.apps.edbookshelf.task.OpenBookTask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrito.androidwebviewselection.BTWebView2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.EpubBuilder;

/** The stand-in's fixed-layout book (102: three pages, audio on pages 1 and 2) opened offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set by launch. The controller drives pause, resume and configuration changes
     * on the same activity that fla names, so launch must run before either is used.
     */
    private ActivityController<FixedLayoutActivity> controller;
    private FixedLayoutActivity fla;

    /**
     * An empty NetworkCapabilities instance on the active network means no internet capability is
     * reported. User id 5 is stored before any book is opened.
     */
    @Before
    public void offline() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        AppUtils.putPrefInt(ctx, "SP_USER_ID", 5);
    }

    /**
     * Runs the tasks on the paused main looper that are due now without advancing its clock;
     * delayed posts stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Extracts the book as the download does. */
    private LibraryBean download(int id) throws Exception {
        // The extraction root is TempIdGenerator's id followed by the digits of the book id, for
        // book 102 the id then "102". The DAO row records that root so the reader finds the files
        // there.
        String root = new TempIdGenerator(ctx).generateId() + id;
        // extractZip reports success as a boolean; asserting it stops the test before a reader is
        // launched on a folder the extraction did not fill.
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(EpubBuilder.buildBook(id)), root));
        LibraryBean book = new LibraryBean();
        book.setBookId(id);
        BookshelfDao.insertDownloadedBook(ctx, book, root);
        return book;
    }

    /**
     * Downloads and opens in one step, for tests that never need the LibraryBean again.
     */
    private Intent open(int id) throws Exception {
        return open(download(id));
    }

    /** Opens the book through OpenBookTask, as the library does. */
    private Intent open(LibraryBean book) throws Exception {
        // A blank activity plays the library screen. OpenBookTask starts the reader from it and
        // finishes it, which is what the loop below waits for.
        Activity library = Robolectric.setupActivity(Activity.class);
        new OpenBookTask(library, book).execute();
        // The task does its work off the main thread, so the loop idles the main looper every 20
        // ms until the library activity is finishing and fails after 15 seconds. The started
        // intent is then taken from the library's shadow.
        for (long end = System.currentTimeMillis() + 15000; !library.isFinishing(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        return shadowOf(library).getNextStartedActivity();
    }

    /**
     * Returns the base URL of the last loadDataWithBaseURL call, or an empty string before any
     * such call, so awaitPage can call endsWith without a null check.
     */
    private static String shown(BTWebView2 view) {
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** Waits until the view shows the page file, then finishes its load as the WebView would. */
    private void awaitPage(BTWebView2 view, String file) throws Exception {
        // Matching on "/" plus the file name means page1.xhtml is not taken for a name that merely
        // ends in those letters.
        for (long end = System.currentTimeMillis() + 15000; !shown(view).endsWith("/" + file); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + file + ", shown: " + shown(view), System.currentTimeMillis() < end);
            idle();
        }
        // onPageFinished is fired by hand because no real load runs; the idle afterwards runs
        // whatever the reader queues in response.
        shadowOf(view).getWebViewClient().onPageFinished(view, shown(view));
        idle();
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views can be
        // found and clicked at once.
        controller = Robolectric.buildActivity(FixedLayoutActivity.class, intent).setup();
        fla = controller.get();
    }

    private String pageText() {
        return ((TextView) fla.findViewById(R.id.tvERPageCount)).getText().toString();
    }

    private void swipe(float fromX, float toX) {
        // Down, move and up are sent 10 ms apart at y 500. Going from x 900 to x 100 is a leftward
        // swipe, which the tests expect to turn forward.
        long t = SystemClock.uptimeMillis();
        fla.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        fla.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        fla.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
        idle();
    }

    /** Calls the upright page's JavaScript bridge as the page script would. */
    private static Object call(String name, Object... args) throws Exception {
        // The bridge registered as "interface" on the portrait page view is used. Its class is
        // inspected at run time, so methods that are not public can be reached too.
        Object bridge = shadowOf(DoublePageFragment.webViewSinglePage).getJavascriptInterface("interface");
        // A method is chosen only by name and argument count, taking the first one reflection
        // lists; setAccessible lets a non-public one be invoked.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void reflowableBookStillOpensTheReflowableReader() throws Exception {
        // Book 101 is reflowable, so OpenBookTask must start ReflowableLayoutActivity, not the
        // fixed-layout reader.
        assertEquals(ReflowableLayoutActivity.class.getName(), open(101).getComponent().getClassName());
    }

    @Test
    public void turnsPagesLogsReadingAndReopensAtTheSavedPage() throws Exception {
        // The bean is kept so the same downloaded row and folder can be reopened at the end to
        // check the saved page.
        LibraryBean book = download(102);
        Intent intent = open(book);
        assertEquals(FixedLayoutActivity.class.getName(), intent.getComponent().getClassName());
        launch(intent);
        awaitPage(DoublePageFragment.webViewSinglePage, "page1.xhtml");
        // The loaded data must hold both the page's own text and a reference to fixedLayout.js
        // from the app's assets, which shows the reader injected its script.
        String page = shadowOf(DoublePageFragment.webViewSinglePage).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("The night is dark") && page.contains("android_asset/fixedLayout.js"));
        assertEquals("1 " + fla.getString(R.string.of) + " 3", pageText());
        // On the first page the left arrow is INVISIBLE, hidden but still taking its space.
        assertEquals(View.INVISIBLE, fla.findViewById(R.id.ivLeft).getVisibility());

        // The swipe turns to page 2, and the right arrow then turns to page 3, the last.
        swipe(900, 100);
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
        fla.findViewById(R.id.ivRight).performClick();
        awaitPage(DoublePageFragment.webViewSinglePage, "page3.xhtml");
        // SP_CHAPTER holds the zero-based page index, so 2 for page3.xhtml.
        assertEquals(2, AppUtils.getPrefInt(ctx, "SP_CHAPTER", -1));
        assertEquals(View.INVISIBLE, fla.findViewById(R.id.ivRight).getVisibility());
        // On the last page goNextPage only shows the last-page toast; the index stays at 2.
        fla.goNextPage();
        assertEquals(fla.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
        assertEquals(2, FixedLayoutActivity.pageFragment.currentPageIndex());
        fla.findViewById(R.id.ivLeft).performClick();
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
        // maxPage counts from one and holds the furthest page reached in this session: 3 here
        // although page 2 is shown.
        assertEquals(3, FixedLayoutActivity.maxPage);

        View decor = fla.getWindow().getDecorView();
        // The whole window is drawn into an ARGB bitmap, which the NATIVE graphics mode renders
        // with real pixels. The PNG goes under the build.dir property, or target when that is
        // unset.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File(System.getProperty("build.dir", "target"), "screens/fixed-layout.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // After pause the last reading_statistics row must read layout fixed, page 2, total 3, max
        // 3.
        controller.pause();
        // The helper is opened with the reader's database name and version 2, so it reads the same
        // file.
        SQLiteDatabase db = new BookshelfDbHelper(ctx, "BookshelfData", null, 2).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT layout, page, total_page, max_page FROM reading_statistics", null)) {
            assertTrue(c.moveToLast());
            assertEquals("fixed 2 3 3", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        }
        // The activity is resumed before back is pressed. Back must start MyLibrary and finish the
        // reader.
        controller.resume();
        fla.onBackPressed();
        assertEquals(MyLibrary.class.getName(), shadowOf(fla).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fla.isFinishing());

        // Reopening with the same bean resumes on page 2, where the reader was left, and maxPage
        // starts again from that page.
        launch(open(book));
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
        assertEquals(2, FixedLayoutActivity.maxPage);
        assertEquals("2 " + fla.getString(R.string.of) + " 3", pageText());

        // back on page 1, the page script gets page 1's overlay, not the one of the page before
        fla.goPrevPage();
        awaitPage(DoublePageFragment.webViewSinglePage, "page1.xhtml");
        // onready's result is cast to String only to serve as the failure message; the check
        // itself looks at smilPath.
        assertTrue((String) call("onready"), fla.smilPath.endsWith("page1.smil"));
    }

    @Test
    public void withoutTheBookStateGoesBackToTheLibrary() {
        // With an empty parsed item list there is no book state, so a bare launch must send the
        // user to MyLibrary and finish.
        BookshelfHelper.parsedItems = new ArrayList<>();
        launch(new Intent(ctx, FixedLayoutActivity.class));
        assertEquals(MyLibrary.class.getName(), shadowOf(fla).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fla.isFinishing());
    }

    @Test
    public void readsAloudAndTurnsToTheNextPage() throws Exception {
        launch(open(102));
        awaitPage(DoublePageFragment.webViewSinglePage, "page1.xhtml");
        // The audio path is built from BookshelfHelper.opfFolder, which opening the book set.
        // MediaInfo(2000, 0) gives the file a 2000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can play it.
        String audio = BookshelfHelper.opfFolder + "audio/page.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(2000, 0));

        View play = fla.getPlayButton();
        // The play button's tag toggles between "pause" while reading and "play" when stopped. The
        // first press also asks the page to highlight fragment 't1'.
        play.performClick();
        assertEquals("pause", play.getTag());
        assertTrue(shadowOf(DoublePageFragment.webViewSinglePage).getLastLoadedUrl().contains("srcHighlightFL('t1')"));
        play.performClick();
        assertEquals("play", play.getTag());
        play.performClick();
        assertEquals("pause", play.getTag());

        // Advancing the clock by 1000 ms is enough for the reader to finish page 1 and start
        // turning. isNavigating stays true until page 2 is loaded, and reading then goes on there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(fla.isNavigating);
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
        assertFalse(fla.isNavigating);
        assertEquals("pause", play.getTag());

        // a turn while reading stops the reading at once, however long the background load takes
        fla.goPrevPage();
        awaitPage(DoublePageFragment.webViewSinglePage, "page1.xhtml");
        play.performClick();
        ArrayList<Runnable> background = new ArrayList<>();
        // Background tasks are collected in a list instead of run, so the page 2 load stays
        // pending while the turn is checked.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        fla.findViewById(R.id.ivRight).performClick();
        // Even 1.5 s later, with the load still held, isNavigating is false and the fragment
        // already reports index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(fla.isNavigating);
        assertEquals(1, FixedLayoutActivity.pageFragment.currentPageIndex());
        // Restoring the default executor and running the held task on its own thread lets the load
        // finish, and page 2 is shown.
        ShadowPausedAsyncTask.overrideExecutor(null);
        new Thread(background.get(0)).start();
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
    }

    @Test
    public void rotatesToASpreadWhoseScriptReadsBothPages() throws Exception {
        launch(open(102));
        awaitPage(DoublePageFragment.webViewSinglePage, "page1.xhtml");
        fla.findViewById(R.id.ivRight).performClick();
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");

        // Landscape qualifiers plus a configuration change make the reader show a spread: page 2
        // in the left view and page 3 in the right.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        awaitPage(DoublePageFragment.webViewPageOne, "page2.xhtml");
        awaitPage(DoublePageFragment.webViewPageTwo, "page3.xhtml");
        // SP_CHAPTER holds 1, the spread's first page, and the right arrow hides because page 3 is
        // the last.
        assertEquals(1, AppUtils.getPrefInt(ctx, "SP_CHAPTER", -1));
        assertEquals(View.INVISIBLE, fla.findViewById(R.id.ivRight).getVisibility());

        // Each half of the spread has its own bridge class. Page 2 has audio, so its onready lists
        // page.wav; page 3 has none and returns an empty JSON array.
        DoublePageFragment.JSInterfaceOne one = (DoublePageFragment.JSInterfaceOne) shadowOf(DoublePageFragment.webViewPageOne).getJavascriptInterface("interface");
        DoublePageFragment.JSInterfaceTwo two = (DoublePageFragment.JSInterfaceTwo) shadowOf(DoublePageFragment.webViewPageTwo).getJavascriptInterface("interface");
        assertTrue(one.onready().contains("page.wav"));
        assertEquals("[]", two.onready());
        // The idle runs whatever the bridge call queued on the main looper before the button's
        // visibility is checked.
        one.setPlayVisible(true);
        idle();
        View play = fla.getPlayButton();
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals("pause", play.getTag());
        assertTrue(shadowOf(DoublePageFragment.webViewPageOne).getLastLoadedUrl().contains("PlayAudio()"));
        // mediaPath takes a fragment id and begin and end in seconds as strings; "2.000" becomes
        // 2000 ms in mediaEndMs.
        one.mediaPath("t2", "1.000", "2.000");
        assertEquals(2000, FixedLayoutActivity.mediaEndMs);
        // When the left page's reading completes, the right page is told to play. When that
        // completes too, the button returns to "play".
        one.chapterCompleted();
        idle();
        assertTrue(shadowOf(DoublePageFragment.webViewPageTwo).getLastLoadedUrl().contains("PlayAudio()"));
        two.chapterCompleted();
        idle();
        assertEquals("play", play.getTag());

        // Back in portrait, the single view shows page 2, the spread's first page.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        awaitPage(DoublePageFragment.webViewSinglePage, "page2.xhtml");
    }

    @Test
    public void highlightsNotesBookmarksAndSearchByPage() throws Exception {
        launch(open(102));
        BTWebView2 page = DoublePageFragment.webViewSinglePage;
        awaitPage(page, "page1.xhtml");
        fla.findViewById(R.id.ivRight).performClick();
        awaitPage(page, "page2.xhtml");

        // getNHJSValue passes a "start:end" selection, here 4 to 9, and the first colour item
        // highlights it.
        call("getNHJSValue", "4:9");
        fla.color_click(new RoboMenuItem(R.id.menu_color_c1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The range 9:9 has zero length. After highlight is called on it, book 102 still has
        // exactly one stored highlight.
        call("getNHJSValue", "9:9");
        page.highlight("#cdde71");
        assertEquals(1, BookshelfDao.getHighlightsByBook(ctx, 102).size());
        // Leaving the page and coming back, refreshHighlights redraws the stored range 4 to 9 in
        // the first colour, #f2e265, through setselectionrange.
        fla.goNextPage();
        awaitPage(page, "page3.xhtml");
        fla.goPrevPage();
        awaitPage(page, "page2.xhtml");
        FixedLayoutActivity.pageFragment.refreshHighlights();
        assertEquals("javascript:(function(){setselectionrange(document.body,4,9,'highlight','#f2e265');})()", shadowOf(page).getLastLoadedUrl());

        call("getNHJSValue", "10:15");
        fla.menu_click(new RoboMenuItem(R.id.menu_ic_note));
        // The note item asks the page for the selected text by evaluating script. The callback
        // gets a JSON string, so the quotes around round belong to the value.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"round\"");
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.etNote)).setText("a full moon");
        note.findViewById(R.id.btn_dialog_note_add).performClick();
        assertEquals(fla.getString(R.string.noteAdded), ShadowToast.getTextOfLatestToast());

        fla.goNextPage();
        awaitPage(page, "page3.xhtml");
        // The menu's notes list holds two entries, the highlight and the note. Tapping the second
        // turns back to page 2 and opens the note for editing.
        fla.findViewById(R.id.ivERMenu).performClick();
        ListView notes = ShadowDialog.getLatestDialog().findViewById(R.id.lvTOCHighlight);
        assertEquals(2, notes.getAdapter().getCount());
        notes.performItemClick(null, 1, 1);
        awaitPage(page, "page2.xhtml");
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("a full moon", ((EditText) edit.findViewById(R.id.etNote)).getText().toString());
        // Deleting the note leaves only the highlight stored for the book.
        edit.findViewById(R.id.btn_dialog_note_delete).performClick();
        assertEquals(1, BookshelfDao.getHighlightsByBook(ctx, 102).size());

        // Page 2 is bookmarked, the reader turns to page 1, and the first bookmark entry turns
        // back to page 2.
        fla.findViewById(R.id.bERBookmark).performClick();
        assertEquals(fla.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
        fla.goPrevPage();
        awaitPage(page, "page1.xhtml");
        fla.findViewById(R.id.ivERMenu).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvTOCBookmark)).performItemClick(null, 0, 0);
        awaitPage(page, "page2.xhtml");

        // showSearchDialog runs the search directly. "moon" gives two results, the second opens
        // page 3, and the query stays in the static searchField.
        fla.showSearchDialog("moon");
        Dialog search = ShadowDialog.getLatestDialog();
        ListView results = search.findViewById(R.id.searchList);
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(null, 1, 1);
        awaitPage(page, "page3.xhtml");
        assertEquals("moon", FixedLayoutActivity.searchField.getText().toString());
        // Closing the dialog sets searchField back to null.
        search.findViewById(R.id.close).performClick();
        idle();
        assertNull(FixedLayoutActivity.searchField);
    }
}
