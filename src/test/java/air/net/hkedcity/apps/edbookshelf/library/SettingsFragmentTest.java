/*
 * Drives the MyLibrary activity under Robolectric against the server that SignInTest starts once
 * for the class, and checks the settings tab: changing language, storing screen brightness,
 * clearing a downloaded book, and redeeming a code on the redeem page. Each test signs a user in
 * with SignInTest.signIn, builds MyLibrary with the intent it returns, and polls with
 * StandIn.await until the static MyLibrary.books list is filled and the static progress dialog is
 * hidden. Because that list is static and shared across tests, setUp empties it before each test
 * and points the service.url property at the server.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.RedeemActivity;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.openid.appauthdemo.SignInTest;

import standin.StandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The Robolectric application, fetched again in setUp for each test.
     */
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        SignInTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SignInTest.stopServer();
    }

    @Before
    public void setUp() {
        // Set before each test so that code reading service.url reaches the server SignInTest
        // started.
        System.setProperty("service.url", SignInTest.server.url());
        app = RuntimeEnvironment.getApplication();
        // MyLibrary.books is static and would still hold the previous test's shelf, which would
        // let the awaits below pass before the new shelf has loaded.
        MyLibrary.books.clear();
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, such as those posted by clicks and tab
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library started with the intent, once its shelf is loaded, on its settings tab. */
    static MyLibrary settings(Intent intent) throws InterruptedException {
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class, intent).setup().get();
        // The views that this file reads are filled in by the shelf load, so the method waits for
        // both a non-empty shelf and a hidden progress dialog.
        StandIn.await(() -> !MyLibrary.books.isEmpty() && !MyLibrary.progressDialog.isShowing());
        // The login button exists only on the settings tab, so when it is absent the bottom menu
        // is switched to settings and the looper is run.
        if (library.findViewById(R.id.login_btn) == null) {
            ((BottomNavigationView) library.findViewById(R.id.bottom_menu)).setSelectedItemId(R.id.settings);
            idle();
        }
        return library;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the language row, picks the row at index in the choice dialog, expects the library to
     * finish, and builds the activity it started as the restarted library.
     */
    MyLibrary chooseLanguage(MyLibrary library, int index) throws InterruptedException {
        library.findViewById(R.id.relative_language).performClick();
        // choiceDialog is a static field on SettingsFragment, so the dialog's list is reached
        // directly.
        ListView list = SettingsFragment.choiceDialog.findViewById(R.id.list_choice);
        // The row view is built from the adapter, and the click goes to its rel_check child.
        list.getAdapter().getView(index, null, list).findViewById(R.id.rel_check).performClick();
        assertTrue(library.isFinishing());
        // The restarted library goes back to its settings tab once the shelf is synced.
        MyLibrary restarted = Robolectric.buildActivity(MyLibrary.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        StandIn.await(() -> restarted.findViewById(R.id.login_btn) != null && !MyLibrary.progressDialog.isShowing());
        return restarted;
    }

    /**
     * Choice index 1 and index 0 are checked through the text of the language label and of the
     * log-out button.
     */
    @Test
    public void languageChangeReopensSettingsInThatLanguage() throws Exception {
        MyLibrary library = settings(SignInTest.signIn(app, "student1"));
        assertEquals("student1", text(library, R.id.info_name));

        library = chooseLanguage(library, 1);
        assertEquals("繁體中文", text(library, R.id.lang_select));
        assertEquals("登出", text(library, R.id.login_btn));

        library = chooseLanguage(library, 0);
        assertEquals("English", text(library, R.id.lang_select));
        assertEquals("Log out", text(library, R.id.login_btn));
    }

    @Test
    public void storedBrightnessIsTakenByNewActivities() throws Exception {
        MyLibrary library = settings(SignInTest.signIn(app, "student1"));
        // Clicking the follow-system checkbox is expected to leave the seek bar enabled.
        library.findViewById(R.id.checkBox_system).performClick();
        SeekBar bar = library.findViewById(R.id.seekBar);
        assertTrue(bar.isEnabled());
        // The bar is moved twice; only the final progress of 51 is in place when tracking stops,
        // and the test expects it to give a window brightness of 0.2.
        bar.setProgress(10);
        bar.setProgress(51);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand; the
        // brightness is checked only after that call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0.2f, library.getWindow().getAttributes().screenBrightness, 0.001f);

        // A plain Activity created afterwards gets the same brightness, so the value is kept
        // beyond the library's own window.
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(0.2f, next.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void clearingADownloadedBookUpdatesTheTotal() throws Exception {
        Intent signedIn = SignInTest.signIn(app, "student1");
        // The first build serves only to load the shelf, so a LibraryBean exists to record as
        // downloaded.
        Robolectric.buildActivity(MyLibrary.class, signedIn).setup();
        StandIn.await(() -> MyLibrary.books.size() == 2 && !MyLibrary.progressDialog.isShowing());
        LibraryBean book = MyLibrary.books.get(0);
        File folder = new File(app.getFilesDir(), "HKedCity_files/" + book.getBookId());
        // A folder with an OEBPS subfolder under files/HKedCity_files/<bookId>, plus a database
        // row, make the book count as downloaded.
        assertTrue(new File(folder, "OEBPS").mkdirs());
        BookshelfDao.insertDownloadedBook(app, book, folder.getPath());

        MyLibrary library = settings(signedIn);
        // The storage total should equal the one downloaded book's file size, formatted as
        // AppUtils formats it.
        String size = AppUtils.formatFileSize(Long.parseLong(book.getFileSize()));
        assertEquals(size, text(library, R.id.storage_occupy));
        // Opening the storage entry shows a list that holds exactly the one downloaded book.
        library.findViewById(R.id.relative_storage).performClick();
        idle();
        ListView list = library.findViewById(R.id.book_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(book.getTitle(), ((TextView) row.findViewById(R.id.book_name)).getText().toString());

        // The cache button asks for confirmation; the positive button is expected to delete the
        // folder and the database row and to empty the list.
        row.findViewById(R.id.cache_book).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(folder.exists());
        assertFalse(BookshelfDao.isBookDownloaded(app, book.getBookId()));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.used_storage) + "0 KB", text(library, R.id.storage_used));

        // Going back leaves the storage list, and the settings total is then shown as 0 KB.
        library.onBackPressed();
        idle();
        assertEquals("0 KB", text(library, R.id.storage_occupy));
    }

    /** What the redeem page's form does: posts the JWT and the code; returns the answer's HTTP status. */
    static int postCode(String code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SignInTest.server.url() + "/reading/redeem").openConnection();
        // With output enabled, HttpURLConnection sends the written bytes as a POST body in the
        // form token=<JWT>&code=<code>.
        c.setDoOutput(true);
        c.getOutputStream().write(("token=" + AppUtils.getPrefString(RuntimeEnvironment.getApplication(), "SP_JWT", "")
                + "&code=" + code).getBytes(StandardCharsets.UTF_8));
        // getResponseCode returns the status, including 400, without throwing.
        return c.getResponseCode();
    }

    @Test
    public void redeemedCodeAddsItsBookOnceAndTheShelfShowsItOnReturn() throws Exception {
        ActivityController<MyLibrary> shelf = Robolectric.buildActivity(MyLibrary.class, SignInTest.signIn(app, "student2")).setup();
        StandIn.await(() -> !MyLibrary.books.isEmpty() && !MyLibrary.progressDialog.isShowing());
        // The redeem button starts RedeemActivity, which is read from the shadow's started
        // intents.
        shelf.get().findViewById(R.id.rv_act_lib_redeem).performClick();
        Intent redeem = shadowOf(app).getNextStartedActivity();
        assertEquals(RedeemActivity.class.getName(), redeem.getComponent().getClassName());
        // Pausing and stopping the shelf lets restart and resume below follow the path a user
        // takes on returning from the redeem page.
        shelf.pause().stop();

        RedeemActivity page = Robolectric.buildActivity(RedeemActivity.class, redeem).setup().get();
        // The page's WebView is the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SignInTest.server.url() + "/reading/redeem?token=" + AppUtils.getPrefString(app, "SP_JWT", ""),
                shadowOf(web).getLastLoadedUrl());
        // The loaded URL is fetched with a plain URL read, and the page it returns must contain a
        // field named code.
        String form = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(form.contains("name=\"code\""));
        assertEquals(200, postCode("GIFT-0102"));
        page.finish();

        // Restarting and resuming the shelf reloads the books, which must now include book 102.
        shelf.restart().resume();
        StandIn.await(() -> MyLibrary.books.size() == 2 && !MyLibrary.progressDialog.isShowing());
        assertTrue(MyLibrary.books.stream().anyMatch(b -> b.getBookId() == 102));
        // Posting the same code again answers 400, so each code adds its book only once.
        assertEquals(400, postCode("GIFT-0102"));
    }
}
