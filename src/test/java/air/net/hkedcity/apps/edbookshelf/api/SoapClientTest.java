/*
 * Exercises SoapClient end to end against one ReadingServer, which StandIn.start opens before the
 * first test and StandIn.stop closes after the last. Before each test, setUp points the
 * service.url system property at that server and builds a fresh client on the Robolectric
 * application. Each test first calls login, which trades a code for an access token over plain
 * HTTP, calls userLogin with that token and stores the returned JWT in the SP_JWT preference.
 * Later client calls act on the session held in that preference, as the logout test shows by
 * writing an older JWT back. The tests treat a Status of "0" as success.
 */
package air.net.hkedcity.apps.edbookshelf.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.book.OpfParser;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReadingServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SoapClientTest {

    private static ReadingServer server;
    private Context ctx;
    private SoapClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop(server);
    }

    @Before
    public void setUp() {
        // Set before the client is built; the last test changes it after construction and still
        // expects the call to fail, so the client has to read it at call time.
        System.setProperty("service.url", server.url());
        ctx = RuntimeEnvironment.getApplication();
        client = new SoapClient(ctx);
    }

    /**
     * Returns the whole response body: a GET when post is null, otherwise a POST of post encoded
     * as UTF-8. The length check fails on any response without an exact Content-Length, because
     * getContentLength then gives -1.
     */
    private static byte[] http(String url, String post) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            // Enabling output turns the request into a POST; the body is written and the stream
            // closed before the response is read.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            assertEquals(conn.getContentLength(), buf.size());
            return buf.toByteArray();
        }
    }

    /** Code, token endpoint, then UserLogin with the access token; the session's JWT goes to prefs. */
    private JSONObject login(String user) throws Exception {
        // The authorization-code exchange: issueCode gives a code for the user, and the token
        // endpoint turns it into JSON that holds access_token.
        JSONObject token = new JSONObject(new String(http(server.url() + "/oauth/token",
                "grant_type=authorization_code&code=" + server.issueCode(user)), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(client.userLogin(token.getString("access_token"), 1));
        // optString gives an empty string when the answer has no JWT, so a failed login stores ""
        // instead of throwing.
        AppUtils.putPrefString(ctx, "SP_JWT", answer.optString("JWT"));
        return answer;
    }

    /**
     * getString throws JSONException when the reply is not JSON or lacks Status, so a malformed
     * reply fails the test instead of matching.
     */
    private static String status(String json) throws Exception {
        return new JSONObject(json).getString("Status");
    }

    @Test
    public void tokenThenLoginThenShelf() throws Exception {
        JSONObject user = login("student1");
        assertEquals("0", user.getString("Status"));
        assertEquals(5, user.getInt("UserID"));
        assertEquals("0", status(client.concurrentUser()));
        assertEquals(1, new JSONObject(client.getAppInfo()).getInt("VersionCode"));

        JSONObject shelf = new JSONObject(client.userBooks());
        // Book is itself a JSON string that holds the array, so it is parsed a second time.
        JSONArray books = new JSONArray(shelf.getString("Book"));
        assertEquals(3, books.length());
        String time = shelf.getString("Time");
        // The first book has no expiry, and the third expired before the server's Time. The
        // comparison is lexical, so both strings need a format whose text order matches time
        // order.
        assertEquals("", books.getJSONObject(0).getString("Expiry"));
        assertTrue(books.getJSONObject(2).getString("Expiry").compareTo(time) < 0);
        assertTrue(books.getJSONObject(0).getInt("Size") > 0);
        // A cover's URL is CoverPath followed directly by the book's Cover name.
        assertTrue(http(shelf.getString("CoverPath") + books.getJSONObject(0).getString("Cover"), null).length > 0);
    }

    @Test
    public void downloadGivesAZipWhoseChapterDecryptsAndTheLimitHolds() throws Exception {
        login("student1");
        JSONObject grant = new JSONObject(client.downloadBook(101));
        File folder = new File(ctx.getCacheDir(), "book101");
        // The grant's DownloadUrl is fetched as a zip and unpacked into cache/book101, where the
        // OPF sits at OEBPS/content.opf.
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(http(grant.getString("DownloadUrl"), null)),
                folder.getPath()));
        // decryptStream depends on SP_OPF_STR (BookLoaderTest shows that an empty value gives
        // empty text), so the value from this book's OPF is stored first.
        AppUtils.putPrefString(ctx, "SP_OPF_STR", new OpfParser(folder + "/OEBPS/content.opf").getOpfContent());
        String chapter = new ContentDecryptor().decryptStream(ctx, new FileInputStream(new File(folder, "OEBPS/ch1.xhtml")));
        assertTrue(chapter, chapter.contains("Lin planted seven seeds"));
        // Book 103 is refused for student1, so its status is anything but "0".
        assertNotEquals("0", status(client.downloadBook(103)));

        login("student2");
        // For student2, the first download of book 101 succeeds and the repeat right after it
        // returns -3141.
        assertEquals("0", status(client.downloadBook(101)));
        assertEquals("-3141", status(client.downloadBook(101)));
    }

    @Test
    public void uploadedBookmarksAndHighlightsComeBackWithLastRead() throws Exception {
        login("student1");
        JSONObject unread = new JSONObject(client.getUserBookData(102)).getJSONObject("LastRead");
        assertEquals(0, unread.getInt("FileSeq") + unread.getInt("Offset"));

        // Two bookmarks and one highlight for user 5 on book 102, sent Base64 encoded. The upload
        // spells the key OffSet, while the reply read below uses Offset.
        String changes = "{\"Bookmark\":[{\"UserID\":\"5\",\"BookID\":\"102\",\"FileSeq\":1,\"TotalPage\":3,\"OffSet\":40,\"Desc\":\"moon\",\"Action\":\"add\"},"
                + "{\"UserID\":\"5\",\"BookID\":\"102\",\"FileSeq\":2,\"TotalPage\":3,\"OffSet\":0,\"Desc\":\"morning\",\"Action\":\"add\"}],"
                + "\"Highlight\":[{\"UserID\":\"5\",\"BookID\":\"102\",\"FileSeq\":1,\"Start\":4,\"End\":9,\"SelectedText\":\"round\","
                + "\"Color\":\"b\",\"Type\":\"highlight\",\"Action\":\"add\"}]}";
        assertEquals("0", status(client.setUserBookData(Base64.encodeToString(changes.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))));
        // The removal names the same FileSeq 1, OffSet 40 bookmark added above, so only the
        // FileSeq 2 bookmark should remain.
        String removal = "{\"Bookmark\":[{\"UserID\":\"5\",\"BookID\":\"102\",\"FileSeq\":1,\"TotalPage\":3,\"OffSet\":40,\"Action\":\"remove\"}]}";
        assertEquals("0", status(client.setUserBookData(Base64.encodeToString(removal.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))));
        assertEquals("0", status(client.setLastReadPage(102, "fixed", 2, 0)));

        JSONObject data = new JSONObject(client.getUserBookData(102));
        JSONArray marks = data.getJSONArray("Bookmark");
        assertEquals(1, marks.length());
        assertEquals("B", marks.getJSONObject(0).getString("Name"));
        // The surviving bookmark is the one sent with OffSet 0.
        assertEquals(0, marks.getJSONObject(0).getInt("Offset"));
        assertEquals("round", data.getJSONArray("Highlight").getJSONObject(0).getString("SelectedText"));
        // LastRead now reflects the FileSeq 2 passed to setLastReadPage.
        assertEquals(2, data.getJSONObject("LastRead").getInt("FileSeq"));
        assertEquals("0", status(client.readingStatistics("[{\"UserID\":\"5\",\"BookID\":\"102\",\"Layout\":\"fixed\",\"Page\":2}]")));
    }

    @Test
    public void secondLoginKicksTheFirstAndLogoutEndsTheSession() throws Exception {
        // The first session's JWT is kept; the second login of the same user replaces it in the
        // preference.
        String first = login("student1").getString("JWT");
        login("student1");
        assertEquals("0", status(client.concurrentUser()));
        // Logout ends the second session, so the shelf call that follows fails.
        assertEquals("0", status(client.userLogout()));
        assertNotEquals("0", status(client.userBooks()));
        // Restoring the first JWT still fails, which shows that the second login ended the first
        // session.
        AppUtils.putPrefString(ctx, "SP_JWT", first);
        assertNotEquals("0", status(client.concurrentUser()));
    }

    @Test
    public void unreachableServiceGivesNull() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before the call, so
        // nothing listens there, and the client returns null instead of throwing.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        System.setProperty("service.url", "http://127.0.0.1:" + free.getLocalPort());
        free.close();
        assertNull(client.concurrentUser());
    }
}
