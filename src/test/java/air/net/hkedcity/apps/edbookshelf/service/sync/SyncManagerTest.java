/*
 * Tests SyncManager, SyncDataHelper and the statistics upload against one ReadingServer shared by
 * the class, and simulates devices with the Device wrapper, which gives each device its own
 * databases and preferences. Devices sign in as student1 through login, which also sets SP_BOOK_ID
 * to 102, and tests sign a device in again before it syncs. open runs a full sync for book 102 and
 * returns the last-read position passed to the callback, or null when none arrives. The last test
 * runs OpenBookTask and the reflowable reader with a JWT the server did not issue, to see that the
 * local last-read row is used.
 */
package air.net.hkedcity.apps.edbookshelf.service.sync;

import static standin.StandIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.book.BookmarkDao;
import air.net.hkedcity.apps.edbookshelf.book.PageOffsetReader;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.epub.TempIdGenerator;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;
import air.net.hkedcity.apps.edbookshelf.service.statistics.BackgroundTaskScheduler;
import air.net.hkedcity.apps.edbookshelf.service.statistics.NoteSyncService;
import air.net.hkedcity.apps.edbookshelf.task.OpenBookTask;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.EpubBuilder;
import standin.ReadingServer;
import standin.StandIn;

/** Highlights, bookmarks, the last-read page and reading statistics between devices and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Started once in startServer and shared by every test, so tests must not rely on its totals.
     */
    static ReadingServer server;

    /** One device: its own app databases and preferences. */
    static class Device extends ContextWrapper {
        /**
         * Prefix added to each database and preference file name this device uses.
         */
        final String name;

        Device(String name) {
            super(RuntimeEnvironment.getApplication());
            this.name = name;
        }

        @Override
        public File getDatabasePath(String db) {
            // Prefixing the name, for example a-BookshelfData, gives each device separate tables
            // inside the same application directory.
            return super.getDatabasePath(name + "-" + db);
        }

        @Override
        public SharedPreferences getSharedPreferences(String file, int mode) {
            // Preferences are split the same way, so each device has its own JWT and user id.
            return super.getSharedPreferences(name + "-" + file, mode);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    /** Signs student1 in on the device, as TokenActivity leaves the session; a device signed in earlier is kicked. */
    static void login(Context device) throws Exception {
        JSONObject login = StandIn.login(device, "student1");
        AppUtils.putPrefString(device, "SP_JWT", login.getString("JWT"));
        AppUtils.putPrefInt(device, "SP_USER_ID", login.getInt("UserID"));
        // SP_BOOK_ID is set to 102 for code that reads the current book from preferences.
        AppUtils.putPrefInt(device, "SP_BOOK_ID", 102);
    }

    /** What the reader gets from opening book 102: the pull's last-read position. */
    static int[] open(Context device) {
        // One-element array so the lambda can store the callback's value; it stays null when the
        // callback is never called.
        Object[] last = new Object[1];
        // The value is read right after syncChanges returns, so this relies on the callback having
        // run by then.
        new SyncManager(device, value -> last[0] = value).syncChanges(102);
        return (int[]) last[0];
    }

    @Test
    public void marksAndTheirRemovalsTravelBetweenDevicesAndTheLastPageFollows() throws Exception {
        Device a = new Device("a"), b = new Device("b");
        login(a);
        // on A: a blue highlight in the second file, a bookmark on its page, then leaving the book there
        BookshelfDao.insertHighlight(a, 4, 9, "round", 102, 1, "highlight", "", "#9ed1e5");
        new BookmarkDao(a).addBookmark(1, "The moon is round", 3, 40);
        new SyncManager(a).uploadChanges();
        // The last page is sent straight through SoapClient; a Status of 0 means the service
        // accepted it.
        assertEquals("0", new JSONObject(new SoapClient(a).setLastReadPage(102, "reflowable", 1, 40)).getString("Status"));

        login(b);
        // B's first open pulls A's marks and returns file 1, offset 40.
        assertArrayEquals(new int[]{1, 40}, open(b));
        List<Annotation> marks = BookshelfDao.getHighlightsForFile(b, 102, 1);
        assertEquals(1, marks.size());
        assertEquals("round", marks.get(0).getSelectedText());
        assertEquals("#9ed1e5", marks.get(0).getCreatedAt());
        // The bookmark pulled from A appears as offset 40 in file 1.
        assertEquals("[40]", new PageOffsetReader(b).getPageOffsets(102, 1).toString());

        // B removes both; once sent, they stay gone on B and leave A at its next opening
        BookshelfDao.deleteHighlight(b, marks.get(0).getBookId());
        new BookmarkDao(b).removeBookmarkOffsets(1, new JSONArray("[40]"));
        // a second tap before the page has refreshed
        new BookmarkDao(b).removeBookmarkOffsets(1, new JSONArray("[40]"));
        new SyncManager(b).uploadChanges();
        assertEquals(0, BookshelfDao.getHighlightsForFile(b, 102, 1).size());
        assertEquals("[]", new PageOffsetReader(b).getPageOffsets(102, 1).toString());

        login(a);
        // Before it syncs, A still has its own highlight.
        assertEquals(1, BookshelfDao.getHighlightsForFile(a, 102, 1).size());
        assertArrayEquals(new int[]{1, 40}, open(a));
        // After its open, the removals sent from B have cleared both of A's marks.
        assertEquals(0, BookshelfDao.getHighlightsForFile(a, 102, 1).size());
        assertEquals("[]", new PageOffsetReader(a).getPageOffsets(102, 1).toString());
    }

    @Test
    public void unsentMarksSurviveARefusedOrFailedUploadAndABrokenPull() throws Exception {
        Device d = new Device("unsent");
        login(d);
        BookshelfDao.insertHighlight(d, 1, 5, "Moon", 102, 0, "highlight", "", "#f2e265");
        // the service refuses the upload, then answers with no JSON: no pull, the reader opens at its local position
        for (String answer : new String[]{"{\"Status\":\"-3\"}", "Service Unavailable"}) {
            // answerNext makes the server reply to the next SetUserBookData call with the given
            // body: first a refusal with Status -3, then a body that is not JSON.
            server.answerNext("SetUserBookData", answer);
            assertNull(open(d));
            // After each failure the highlight is still stored locally.
            assertEquals(1, BookshelfDao.getHighlightsForFile(d, 102, 0).size());
        }

        // a highlight made while the upload is under way stays pending
        SyncDataHelper helper = new SyncDataHelper(d);
        // Snapshot of the pending changes, as taken at the start of an upload.
        JSONObject sent = helper.getPendingChanges();
        BookshelfDao.insertHighlight(d, 7, 9, "is", 102, 0, "highlight", "", "#cdde71");
        // Only highlights in the snapshot are marked synced, so the one inserted afterwards is
        // still pending: one of the two.
        helper.markHighlightsSynced(sent.getJSONArray("Highlight"));
        assertEquals(1, helper.getPendingChanges().getJSONArray("Highlight").length());

        // a server entry that lacks a field leaves the local highlights as they were
        helper.insertHighlights(new JSONArray("[{\"FileSeq\":0,\"Start\":2,\"End\":4}]"), 5, 102);
        // Both local highlights remain after the entry without a Color field.
        assertEquals(2, BookshelfDao.getHighlightsForFile(d, 102, 0).size());
    }

    /**
     * A statistics row stays in the local table while the upload fails, and is removed only after
     * the server has stored it.
     */
    @Test
    public void statisticsStayUntilTheServiceTakesThem() throws Exception {
        Device d = new Device("stats");
        // A JWT the server never issued, so the first upload is expected to fail.
        AppUtils.putPrefString(d, "SP_JWT", "signed-out");
        ContentValues session = new ContentValues();
        session.put("user_id", 5);
        session.put("book_id", 101);
        session.put("layout", "reflowable");
        session.put("page", 2);
        session.put("total_page", 2);
        session.put("start_date", "2026-12-18 08:00:00");
        session.put("end_date", "2026-12-18 08:20:00");
        session.put("max_page", 2);
        new NoteSyncService(d).addStatistic(session);
        new BackgroundTaskScheduler().upload(d);
        // The row is still in reading_statistics after the failed upload.
        assertEquals(1, DatabaseUtils.queryNumEntries(new BookshelfDbHelper(d, "BookshelfData", null, 2).getReadableDatabase(), "reading_statistics"));

        login(d);
        // Counting the server's rows first keeps rows stored by other tests on the shared server
        // out of the check.
        int before = server.statistics().size();
        new BackgroundTaskScheduler().upload(d);
        assertEquals(0, DatabaseUtils.queryNumEntries(new BookshelfDbHelper(d, "BookshelfData", null, 2).getReadableDatabase(), "reading_statistics"));
        List<JsonObject> got = server.statistics();
        assertEquals(before + 1, got.size());
        // The new row sits at index before, and its fields come back as strings.
        JsonObject row = got.get(before);
        assertEquals("101", row.get("BookID").getAsString());
        assertEquals("reflowable", row.get("Layout").getAsString());
        assertEquals("2026-12-18 08:20:00", row.get("EndDate").getAsString());
        assertEquals("2", row.get("MaxPage").getAsString());
    }

    @Test
    public void aFailedPullOpensTheReaderAtItsLocalPosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.putPrefInt(app, "SP_USER_ID", 5);
        // A JWT the server never issued, so the pull that opening the book triggers fails.
        AppUtils.putPrefString(app, "SP_JWT", "signed-out");
        String root = new TempIdGenerator(app).generateId() + "_101";
        // EpubBuilder.buildBook gives the bytes of an EPUB for book 101, which ZipExtractor
        // unpacks into a folder named from a generated id and the book id.
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(EpubBuilder.buildBook(101)), root));
        LibraryBean book = new LibraryBean();
        book.setBookId(101);
        BookshelfDao.insertDownloadedBook(app, book, root);
        ContentValues last = new ContentValues();
        last.put("user_id", 5);
        last.put("book_id", 101);
        last.put("file_seq", 1);
        last.put("file_offset", 90);
        // The local last-read row for user 5, book 101: file 1, offset 90.
        new BookshelfDbHelper(app, "HKEdCity", null, 2).getWritableDatabase().insert("last_read_page", null, last);

        // A plain activity hosts OpenBookTask so that the intent it starts can be picked up from
        // its shadow.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenBookTask(library, book).execute();
        Intent[] next = new Intent[1];
        // Polls until the task starts the reader; the assignment inside the lambda keeps the
        // intent.
        await(() -> (next[0] = shadowOf(library).getNextStartedActivity()) != null);
        ReflowableLayoutActivity reader = Robolectric.buildActivity(ReflowableLayoutActivity.class, next[0]).setup().get();
        ShadowWebView page = shadowOf((WebView) reader.readerView);
        // Waits until the reader has loaded the file that holds the text Chapter 2. Rain.
        await(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("Chapter 2. Rain"));
        // fileOffset is static on the reader; a value of 90 shows that the local row was used
        // after the failed pull.
        assertEquals(90, ReflowableLayoutActivity.fileOffset);
    }

}
