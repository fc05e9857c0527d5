/*
 * Drives the library screen's download flow. A user is signed in, MyLibrary is launched as after a
 * new login, and rows are tapped. The DownloadIntentService that the adapter requested is then
 * built and run by hand, because Robolectric only records started services. The test shares
 * MyLibraryTest's server and helpers. Before each test the active network is made cellular, and
 * the static AppUtils.askMobileDownload and activeDownloads are reset, because tests change them.
 * Results are read from BookshelfDao's downloaded and downloading records, from the beans'
 * progress, and from the toasts and dialogs shown.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import static standin.StandIn.await;
import static air.net.hkedcity.apps.edbookshelf.library.MyLibraryTest.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.fragment.LibraryFragment;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.service.DownloadIntentService;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    final Application app = RuntimeEnvironment.getApplication();
    MyLibrary activity;
    AbsListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses MyLibraryTest's static server, so MyLibraryTest.server.url() is valid in these
        // tests too.
        MyLibraryTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        MyLibraryTest.stopServer();
    }

    @Before
    public void mobileData() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // With a cellular active network and askMobileDownload true, a download tap shows the
        // mobile_download dialog first.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        AppUtils.askMobileDownload = true;
        AppUtils.activeDownloads = 0;
    }

    void open(String user) throws Exception {
        StartScreen.signIn(app, user);
        activity = Robolectric.buildActivity(MyLibrary.class, new Intent(app, MyLibrary.class).putExtra("newLogin", true))
                .setup().get();
        // The shelf loads asynchronously, so the list is looked up only once it has titles.
        await(() -> !MyLibraryTest.titles(activity, R.id.library_list).isEmpty());
        list = activity.findViewById(R.id.library_list);
    }

    void tap(int row, int id) throws InterruptedException {
        // getChildAt counts laid-out children, so the row index equals the adapter position only
        // while the list is at its top. The wait covers rows that are not yet laid out.
        await(() -> list.getChildAt(row) != null);
        list.getChildAt(row).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the adapter started to its end, as the system would, optionally on another URL. */
    void runService(String url) throws InterruptedException {
        Intent intent;
        // Started services of other classes are taken off the queue and skipped; the loop waits
        // until a DownloadIntentService intent turns up.
        do {
            await(() -> shadowOf(app).peekNextStartedService() != null);
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(DownloadIntentService.class.getName()));
        // A non-null url replaces download_url, so a run can be pointed at an address that fails.
        if (url != null) intent.putExtra("download_url", url);
        DownloadIntentService service = Robolectric.buildService(DownloadIntentService.class, intent).create().startCommand(0, 1).get();
        // The service stops itself when its work is done. The main looper is then idled so that
        // anything the service posted there is applied.
        await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    LibraryBean book(int row) {
        return (LibraryBean) list.getAdapter().getItem(row);
    }

    boolean pending(int row) {
        // A download counts as pending while its status is non-empty; failures leave the status
        // empty.
        return !BookshelfDao.getDownloadingBook(app, book(row)).getDownloadStatus().isEmpty();
    }

    @Test
    public void downloadReachesHundredAndTheBookOpens() throws Exception {
        open("student1");
        tap(0, R.id.download);
        // button1 is the dialog's positive button, which accepts the mobile-data download.
        awaitDialog(app.getString(R.string.mobile_download)).findViewById(android.R.id.button1).performClick();
        runService(null);
        // After the run, the bean shows 100, the book is recorded as downloaded, the counter is
        // back at 0 and the status reads completed.
        assertEquals(100, book(0).progress.get());
        assertTrue(BookshelfDao.isBookDownloaded(app, 101));
        assertEquals(0, AppUtils.activeDownloads);
        assertEquals("completed", BookshelfDao.getDownloadingBook(app, book(0)).getDownloadStatus());

        tap(0, R.id.rlBookItem);
        // Opening a downloaded book finishes MyLibrary and starts the reflowable reader.
        await(activity::isFinishing);
        assertEquals(ReflowableLayoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingDownloadIsResumedOnReturn() throws Exception {
        LibraryBean moon = new LibraryBean();
        moon.setBookId(102);
        StartScreen.signIn(app, "student1");
        // A record left pending before launch is resumed by the screen on its own: no tap happens
        // before the service is run.
        BookshelfDao.insertDownloadingBook(app, moon, "pending");
        open("student1");
        runService(null);
        assertTrue(BookshelfDao.isBookDownloaded(app, 102));
        assertEquals(0, AppUtils.activeDownloads);
    }

    @Test
    public void gatesAndFailuresShowTheirMessageAndLeaveNothingPending() throws Exception {
        // With the mobile prompt off, the tap goes straight to the service.
        AppUtils.askMobileDownload = false;
        open("student2");
        tap(0, R.id.download);
        // A download_url with no file behind it gives the File Not Found toast, clears the pending
        // record and returns the counter to zero.
        runService(MyLibraryTest.server.url() + "/download/missing.epub");
        assertEquals("File Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(pending(0));
        assertEquals(0, AppUtils.activeDownloads);

        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // With three downloads active, the over_three_download dialog appears. Accepting it leads
        // to limit_exceed, with no record added and the counter left at 3.
        AppUtils.activeDownloads = 3;
        tap(0, R.id.download);
        awaitDialog(app.getString(R.string.over_three_download)).findViewById(android.R.id.button1).performClick();
        awaitDialog(app.getString(R.string.limit_exceed));
        assertFalse(pending(0));
        assertEquals(3, AppUtils.activeDownloads);

        // With no network at all, the tap shows unabletoconnect.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        tap(0, R.id.download);
        awaitDialog(app.getString(R.string.unabletoconnect));
    }

    @Test
    public void oneServiceRunsQueuedDownloadsPastAFailureAndAnArchiveThatIsNotOne() throws Exception {
        StartScreen.signIn(app, "student1");
        LibraryBean garden = new LibraryBean();
        garden.setBookId(101);
        Intent intent = new Intent(app, DownloadIntentService.class).putExtra("library_bean", garden);
        BookshelfDao.insertDownloadingBook(app, garden, "pending");
        // One controller gets three start commands with startIds 1 to 3. The first points at a
        // missing file, and the wait ends when the service clears the record's status.
        ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class,
                new Intent(intent).putExtra("download_url", MyLibraryTest.server.url() + "/download/missing.epub")).create().startCommand(0, 1);
        await(() -> BookshelfDao.getDownloadingBook(app, garden).getDownloadStatus().isEmpty());
        // The record is put back as pending before each new command.
        BookshelfDao.insertDownloadingBook(app, garden, "pending");
        // withIntent and startCommand on the same controller reuse the service instance. This
        // second command, a cover image rather than a zip, therefore runs after the failure on the
        // same worker, and the book is still not downloaded.
        service.withIntent(new Intent(intent).putExtra("download_url", MyLibraryTest.server.url() + "/covers/101.png")).startCommand(0, 2);
        await(() -> BookshelfDao.getDownloadingBook(app, garden).getDownloadStatus().isEmpty());
        assertFalse(BookshelfDao.isBookDownloaded(app, 101));

        // Without download_url, as in runService(null), the third command downloads book 101, so
        // the earlier failures did not stop the queue.
        service.withIntent(intent).startCommand(0, 3);
        await(() -> BookshelfDao.isBookDownloaded(app, 101));
        assertTrue(ShadowToast.showedToast("File Not Found"));
        // The worker thread is taken from the IntentService's mServiceLooper field before destroy,
        // which quits that looper. The test then waits for the thread to end.
        Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
        service.destroy();
        await(() -> !worker.isAlive());
    }

    @Test
    public void selectModeInTheGridDownloadsTheTickedBooksThenClearsOne() throws Exception {
        AppUtils.askMobileDownload = false;
        open("student1");
        // view_mode switches to the grid, and list is pointed at the grid so that tap works on
        // grid rows.
        activity.findViewById(R.id.view_mode).performClick();
        await(() -> MyLibraryTest.titles(activity, R.id.library_grid).size() == 2);
        list = activity.findViewById(R.id.library_grid);
        // selectModeText is a static view of MyLibrary, and clicking it enters select mode.
        MyLibrary.selectModeText.performClick();
        tap(0, R.id.check_select);
        tap(1, R.id.check_select);
        activity.findViewById(R.id.tv_download).performClick();
        // Ticking two books starts two services, and each is run in turn.
        runService(null);
        runService(null);
        assertTrue(BookshelfDao.isBookDownloaded(app, 101) && BookshelfDao.isBookDownloaded(app, 102));
        assertFalse(LibraryFragment.selectMode);

        MyLibrary.selectModeText.performClick();
        tap(1, R.id.check_select);
        // Clearing the cache for the ticked row 1 removes only that book's download and leaves row
        // 0's.
        activity.findViewById(R.id.tv_clear_cache).performClick();
        await(() -> app.getString(R.string.cache_clear).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BookshelfDao.isBookDownloaded(app, book(1).getBookId()));
        assertTrue(BookshelfDao.isBookDownloaded(app, book(0).getBookId()));
    }
}
