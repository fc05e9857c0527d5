/*
 * Launches MyLibrary under Robolectric against one ReadingServer opened per class and checks what
 * it shows and where it leads. The cases cover the user's shelf in list and grid, spinner filters
 * and sorts, search, opening a downloaded book, a kicked session and routing by login state.
 * StartScreen.signIn writes the login state to preferences before launch. The static helpers poll
 * with StandIn.await, because the shelf and dialogs appear after asynchronous work. DownloadTest
 * reuses these helpers along with the server.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import static standin.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.LogoutCasActivity;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.epub.TempIdGenerator;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.openid.appauthdemo.LoginOnEnterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.EpubBuilder;
import standin.ReadingServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {

    /**
     * Package-visible and static so that DownloadTest can start, stop and address the same server.
     */
    static ReadingServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    /** MyLibrary as TokenActivity starts it: a new login resets the shared view state. */
    MyLibrary launch() {
        return Robolectric.buildActivity(MyLibrary.class, new Intent(app, MyLibrary.class).putExtra("newLogin", true))
                .setup().get();
    }


    /**
     * Returns the titles of the adapter's books, in order. A missing or hidden view gives an empty
     * list, so waiting on one mode's view fails while the other mode is showing. Every item has to
     * be a LibraryBean.
     */
    static List<String> titles(Activity a, int id) {
        List<String> t = new ArrayList<>();
        AbsListView view = a.findViewById(id);
        ListAdapter adapter = view == null || view.getVisibility() != View.VISIBLE ? null : view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) t.add(((LibraryBean) adapter.getItem(i)).getTitle());
        return t;
    }

    static void awaitTitles(Activity a, int id, String... expected) throws InterruptedException {
        // Waits until the titles equal expected exactly, order included. With no expected titles,
        // it waits for an empty shelf.
        await(() -> titles(a, id).equals(Arrays.asList(expected)));
    }

    static void select(Spinner spinner, int position) {
        // Idling lets the spinner's selection listener run before the next wait.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search of the view tree for a TextView whose text equals text exactly;
     * contentEquals compares styled text by its characters.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Only the latest dialog is checked, and it has to be showing. The dialog is returned so
     * callers can press its buttons.
     */
    static Dialog awaitDialog(String text) throws InterruptedException {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each started activity is reported
     * once and null means none is left.
     */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void shelfShowsTheUsersUnexpiredBooksInListAndGrid() throws Exception {
        StartScreen.signIn(app, "student1");
        MyLibrary activity = launch();
        awaitTitles(activity, R.id.library_list, "The Little Garden", "Moon Picture Book");
        // The shared progress dialog is closed once the shelf has loaded.
        assertFalse(MyLibrary.progressDialog.isShowing());

        activity.findViewById(R.id.view_mode).performClick();
        // The toggle shows the same books in the grid.
        awaitTitles(activity, R.id.library_grid, "The Little Garden", "Moon Picture Book");

        // A library fragment built after Settings reloads the shelf, though the toggle built the last one.
        BottomNavigationView menu = activity.findViewById(R.id.bottom_menu);
        menu.setSelectedItemId(R.id.settings);
        // Signing in as student2 while Settings is showing lets the check below tell a reload from
        // the old grid, because student2's shelf has only the garden book.
        StartScreen.signIn(app, "student2");
        menu.setSelectedItemId(R.id.MyLibrary);
        awaitTitles(activity, R.id.library_grid, "The Little Garden");
    }

    @Test
    public void filtersSortsAndSearchGiveTheRightBooksInOrder() throws Exception {
        StartScreen.signIn(app, "student1");
        // Book 101 gets a last-read page before launch, and the filter and sort results below are
        // expected with it in place.
        new SoapClient(app).setLastReadPage(101, "reflowable", 1, 0);
        MyLibrary activity = launch();
        String garden = "The Little Garden", moon = "Moon Picture Book";
        awaitTitles(activity, R.id.library_list, garden, moon);

        // Filter 1 empties the list, filter 2 keeps both books, and filter 3 shows only By the
        // River, a title that is not on the default shelf.
        select(MyLibrary.bookSpinner, 1);
        awaitTitles(activity, R.id.library_list);
        select(MyLibrary.bookSpinner, 2);
        awaitTitles(activity, R.id.library_list, garden, moon);
        select(MyLibrary.bookSpinner, 3);
        awaitTitles(activity, R.id.library_list, "By the River");
        select(MyLibrary.bookSpinner, 0);

        // Sorts 1 to 3 each put the moon book first, and sort 0 restores the original order.
        for (int sort = 1; sort <= 3; sort++) {
            select(MyLibrary.sortSpinner, sort);
            awaitTitles(activity, R.id.library_list, moon, garden);
        }
        select(MyLibrary.sortSpinner, 0);
        awaitTitles(activity, R.id.library_list, garden, moon);

        SearchView search = activity.findViewById(R.id.search_view);
        search.setQuery("MEI", false);
        awaitTitles(activity, R.id.library_list, garden);
        // The lowercase query still finds Moon Picture Book.
        search.setQuery("moon", false);
        awaitTitles(activity, R.id.library_list, moon);

        activity.onBackPressed();
        awaitDialog(app.getString(R.string.quit));
    }

    @Test
    public void tapOnADownloadedBookInTheGridOpensItsReader() throws Exception {
        StartScreen.signIn(app, "student1");
        LibraryBean book = new LibraryBean();
        book.setBookId(101);
        // Book 101 is extracted and recorded as downloaded before launch, so its tile opens the
        // reader instead of starting a download.
        String root = new TempIdGenerator(app).generateId();
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(EpubBuilder.buildBook(101)), root));
        BookshelfDao.insertDownloadedBook(app, book, root);
        MyLibrary activity = launch();
        awaitTitles(activity, R.id.library_list, "The Little Garden", "Moon Picture Book");

        activity.findViewById(R.id.view_mode).performClick();
        awaitTitles(activity, R.id.library_grid, "The Little Garden", "Moon Picture Book");
        AbsListView grid = activity.findViewById(R.id.library_grid);
        // Tiles appear only after the grid lays them out.
        await(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.rlBookItem).performClick();
        await(activity::isFinishing);
        assertEquals(ReflowableLayoutActivity.class.getName(), next(activity));
        // Opening the book sets SP_BOOK_ID to the tapped book.
        assertEquals(101, AppUtils.getPrefInt(app, "SP_BOOK_ID", 0));
    }

    @Test
    public void kickedSessionClearsTheSessionAndLeadsToLogin() throws Exception {
        StartScreen.signIn(app, "student1");
        // A second server login for the same user supersedes this session, so the launch meets the
        // kick_user dialog.
        StandIn.login(app, "student1");
        MyLibrary activity = launch();
        Dialog kick = awaitDialog(app.getString(R.string.kick_user));

        // Each default is the opposite of the expected value, so a missing key fails. The kick
        // clears the login flag, the user id and the JWT.
        assertFalse(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", true));
        assertEquals(0, AppUtils.getPrefInt(app, "SP_USER_ID", -1));
        assertEquals("", AppUtils.getPrefString(app, "SP_JWT", null));
        // Accepting the dialog leads to the login screen.
        kick.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginOnEnterActivity.class.getName(), next(activity));
    }

    @Test
    public void startRoutesByLoginState() throws Exception {
        // Signed out and online: the login screen.
        MyLibrary activity = launch();
        // With no one signed in, the screen starts the login activity and finishes itself.
        assertEquals(LoginOnEnterActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        // A remembered login ten days old: the expiry dialog, then the CAS logout with the session cleared.
        StartScreen.signIn(app, "student1");
        // A login time ten days back makes the remembered login count as expired.
        AppUtils.putPrefLong(app, "SP_LOGIN_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        activity = launch();
        // Accepting the dialog clears the login flag and starts the CAS logout.
        awaitDialog(app.getString(R.string.remeberMeExpOnline)).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogoutCasActivity.class.getName(), next(activity));
        assertFalse(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", true));

        // Signed out and offline: the connection message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // This launch starts nothing, so next gives null.
        activity = launch();
        awaitDialog(app.getString(R.string.unabletoconnect));
        assertEquals(null, next(activity));
    }
}
