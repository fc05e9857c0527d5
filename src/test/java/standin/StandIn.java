package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.api.SoapClient;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The stand-in reading service as the tests use it, and waiting on the app's main looper. */
public final class StandIn {

    /** Starts a stand-in on a free port and points the app at it through service.url. */
    public static ReadingServer start() throws Exception {
        ReadingServer server = new ReadingServer();
        server.start(0);
        System.setProperty("service.url", server.url());
        return server;
    }

    public static void stop(ReadingServer server) {
        server.stop();
        System.clearProperty("service.url");
    }

    /** The stand-in's sign-in page and token endpoint, then SOAP UserLogin; returns its answer. */
    public static JSONObject login(Context ctx, String login) throws Exception {
        String base = System.getProperty("service.url");
        HttpURLConnection page = (HttpURLConnection) new URL(base + "/oauth/authorize?redirect_uri=app%3A%2F&login_hint=" + login).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        HttpURLConnection token = (HttpURLConnection) new URL(base + "/oauth/token").openConnection();
        token.setDoOutput(true);
        token.getOutputStream().write(("grant_type=authorization_code&code=" + code).getBytes());
        String access = new JSONObject(new String(token.getInputStream().readAllBytes())).getString("access_token");
        return new JSONObject(new SoapClient(ctx).userLogin(access, 1));
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
