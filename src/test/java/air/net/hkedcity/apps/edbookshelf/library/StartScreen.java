/*
 * Starts a ReadingServer on a free port unless service.url is already set, then launches the app's
 * launcher activity under Robolectric, follows up to five activities that each one hands on to,
 * and writes the last screen as a PNG. Each screen gets about four seconds of looper idling and
 * sleeping so that background work can post its results. If a screen has finished, the next intent
 * it started is built; otherwise the chain stops there. The final decor view is drawn into a
 * bitmap, and a dialog that is showing is drawn centred over it.
 */
package air.net.hkedcity.apps.edbookshelf.library;

import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.ReadingServer;
import standin.StandIn;

/**
 * The start: the stand-in reading service (or the one at -Dservice.url), then the manifest's launcher
 * under Robolectric, following each screen it hands on to, and a PNG of the last screen and its
 * dialog at target/start-screen.png (or -Dstart.png). -Dstart.user=student1 signs that stand-in user in first.
 * Run: mvn test -Dtest=StartScreen [-Dstart.user=student1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    /** Signs in and sets the session prefs as TokenActivity does. */
    static void signIn(Context ctx, String login) throws Exception {
        // StandIn.login returns the service's JSON answer; its JWT, UserID and LoginID are stored
        // together with the login time and a logged-in flag.
        JSONObject r = StandIn.login(ctx, login);
        AppUtils.putPrefString(ctx, "SP_JWT", r.getString("JWT"));
        AppUtils.putPrefInt(ctx, "SP_USER_ID", r.getInt("UserID"));
        AppUtils.putPrefString(ctx, "SP_ID", r.getString("LoginID"));
        AppUtils.putPrefLong(ctx, "SP_LOGIN_TIME", System.currentTimeMillis());
        AppUtils.putPrefBoolean(ctx, "SP_LOGIN_STATUS", true);
    }

    @Test
    public void start() throws Exception {
        ReadingServer server = null;
        if (System.getProperty("service.url") == null) {
            server = new ReadingServer();
            // Port 0 lets the server choose a free port, and url() then gives the address to use.
            server.start(0);
            System.setProperty("service.url", server.url());
        }
        Context app = RuntimeEnvironment.getApplication();
        String user = System.getProperty("start.user", "");
        // An empty start.user property means the app starts signed out.
        if (!user.isEmpty()) signIn(app, user);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // Stops after five screens, or earlier once a screen has not finished or no further intent
        // was started.
        for (int i = 0; intent != null && i < 5; i++) {
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // 100 rounds of idling plus a 40 ms sleep give worker threads about four seconds to
            // post back to the main looper.
            for (int t = 0; t < 100; t++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
            intent = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
        }
        View screen = shown.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Each offset is half the size difference: a 600-pixel-wide dialog on the 720-pixel
            // screen that 360dp gives at xhdpi starts 60 pixels in.
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File file = new File(System.getProperty("start.png", "target/start-screen.png"));
        // Creates the parent folder, such as target, so the stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + shown.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
        // Stops the server only if this test started it.
        if (server != null) server.stop();
    }
}
