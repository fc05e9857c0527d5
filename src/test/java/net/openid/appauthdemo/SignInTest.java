package net.openid.appauthdemo;

import static standin.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.LogoutCasActivity;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.task.LoginCheckTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ReadingServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    public static ReadingServer server;
    Application app;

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
        // HttpsTransportSE reads service.url when it is constructed, so each test sets the
        // property to this class's server before any client exists.
        System.setProperty("service.url", server.url());
        app = RuntimeEnvironment.getApplication();
    }


    /** The intent AppAuth hands TokenActivity after the stand-in's authorize page redirected back. */
    static Intent authorizationResult(Context ctx, String code) {
        Configuration config = Configuration.getInstance(ctx);
        // The request is built from the app's own Configuration (endpoints, client ID, redirect
        // URI, scope), so the fake response matches what TokenActivity expects from this app.
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(config.getAuthEndpointUri(), config.getTokenEndpointUri()),
                config.getClientId(), "code", config.getRedirectUri()).setScope(config.getScope()).build();
        // Copying request.state into the response makes the two states equal, as they would be
        // after a real redirect.
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setState(request.state).setAuthorizationCode(code).build();
        // setClass sends the result straight to TokenActivity instead of through a pending intent.
        return response.toIntent().setClass(ctx, TokenActivity.class);
    }

    /** Signs in through TokenActivity; returns the intent it starts. */
    public static Intent signIn(Application app, String login) throws InterruptedException {
        Robolectric.buildActivity(TokenActivity.class, authorizationResult(app, server.issueCode(login))).create();
        // A one-element array, because a lambda can only capture effectively final locals but must
        // hand the intent out.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the value is kept from the same
        // read that found it non-null.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed, so a stale dialog from an earlier
        // step is never read by mistake.
        assertTrue(dialog.isShowing());
        // Platform AlertDialogs expose their title through the shadow. Any other dialog, such as
        // the support-library AlertDialog, is read from its alertTitle view instead.
        if (dialog instanceof AlertDialog) return shadowOf((AlertDialog) dialog).getTitle().toString();
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void firstStartWithoutBrowserShowsUpdateDialog() {
        Robolectric.buildActivity(MyLibrary.class).setup();
        // With no stored login, setting up MyLibrary starts LoginOnEnterActivity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginOnEnterActivity.class.getName(), next.getComponent().getClassName());

        // Starting the login screen with that same intent must bring up the browser-update dialog.
        Robolectric.buildActivity(LoginOnEnterActivity.class, next).setup();
        assertEquals(app.getString(R.string.browser_update_title), dialogTitle());
    }

    @Test
    public void tokenActivitySignsInAndOpensThatUsersShelf() throws Exception {
        Intent next = signIn(app, "student1");
        assertEquals(MyLibrary.class.getName(), next.getComponent().getClassName());
        // newLogin tells MyLibrary that the login has just happened.
        assertTrue(next.getBooleanExtra("newLogin", false));
        assertTrue(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", false));
        assertEquals(5, AppUtils.getPrefInt(app, "SP_USER_ID", 0));
        assertEquals("student1", AppUtils.getPrefString(app, "SP_ID", ""));
        long age = System.currentTimeMillis() - AppUtils.getPrefLong(app, "SP_LOGIN_TIME", 0);
        // The login time must have been stored during this test, within the last minute: 0 ≤ age <
        // 60000 ms.
        assertTrue(age >= 0 && age < 60000);
        assertFalse(Configuration.getInstance(app).hasConfigurationChanged());

        // books is static and may still hold titles from earlier tests. Clearing it makes a count
        // of 2 refer to this user's shelf.
        MyLibrary.books.clear();
        Robolectric.buildActivity(MyLibrary.class, next).setup();
        List<String> titles = new ArrayList<>();
        await(() -> {
            // The list is rebuilt on every poll, so titles are not counted twice while the shelf
            // loads.
            titles.clear();
            for (LibraryBean b : MyLibrary.books) titles.add(b.getTitle());
            return titles.size() == 2;
        });
        assertTrue(titles.contains("The Little Garden"));
        assertTrue(titles.contains("Moon Picture Book"));
    }

    @Test
    public void refusedCodeGoesBackToLogin() throws Exception {
        Robolectric.buildActivity(TokenActivity.class, authorizationResult(app, "spent-code")).create();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the login screen has been started before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginOnEnterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", false));
        // A refused code must leave no login flag and no authorized AppAuth state.
        assertFalse(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
    }

    @Test
    public void logoutFromSettingsEndsSessionAndNextStartGoesToLogin() throws Exception {
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class, signIn(app, "student2")).setup().get();
        // Kept so that, after logout, the test can check whether the server still accepts this
        // JWT.
        String jwt = AppUtils.getPrefString(app, "SP_JWT", "");
        MyLibrary.books.clear();
        // Waits for the single book and for the progress dialog to close, so that switching to
        // settings is not blocked by the loading shelf.
        await(() -> MyLibrary.books.size() == 1 && !MyLibrary.progressDialog.isShowing());
        ((android.support.design.widget.BottomNavigationView) library.findViewById(R.id.bottom_menu))
                .setSelectedItemId(R.id.settings);
        // Idling lets the settings screen appear before login_btn is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        library.findViewById(R.id.login_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoutCasActivity.class.getName(), logout.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<LogoutCasActivity> cas =
                Robolectric.buildActivity(LogoutCasActivity.class, logout).setup();
        Intent[] page = new Intent[1];
        // LogoutCasActivity opens the server's CAS logout page in a browser intent, which may be
        // started only after asynchronous work.
        await(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(server.url() + "/cas/logout", page[0].getDataString());
        // By the time the CAS page opens, the login flag, the JWT and the AppAuth state must all
        // be cleared.
        assertFalse(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", true));
        assertEquals("", AppUtils.getPrefString(app, "SP_JWT", "x"));
        assertFalse(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
        // The stand-in no longer knows the JWT.
        AppUtils.putPrefString(app, "SP_JWT", jwt);
        assertNotEquals("0", new JSONObject(new SoapClient(app).concurrentUser()).getString("Status"));
        AppUtils.putPrefString(app, "SP_JWT", "");

        // Pausing and resuming stands in for returning from the browser, after which
        // LogoutCasActivity starts the login screen.
        cas.pause().resume();
        assertEquals(LoginOnEnterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A fresh start of the shelf after logout must also go to login.
        Robolectric.buildActivity(MyLibrary.class).setup();
        assertEquals(LoginOnEnterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionEndedElsewhereShowsTheKickDialogAlsoWithoutAListener() throws Exception {
        AppUtils.putPrefBoolean(app, "SP_LOGIN_STATUS", true);
        AppUtils.putPrefString(app, "SP_JWT", "ended-elsewhere");
        // A bare Activity is used and null is passed as the listener, so the kick dialog must
        // appear without any listener to trigger it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginCheckTask(screen, null).execute();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.kick_user_title), dialogTitle());
        // The login flag is cleared as soon as the dialog shows, before the user answers it.
        assertFalse(AppUtils.getPrefBoolean(app, "SP_LOGIN_STATUS", true));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginOnEnterActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Confirming the kick both starts the login screen and finishes the current screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rememberedLoginOlderThanTenDaysShowsExpiryOnlineAndOffline() {
        AppUtils.putPrefBoolean(app, "SP_LOGIN_STATUS", true);
        // Exactly ten days ago, so the login is at least ten days old when MyLibrary checks it;
        // this is the boundary the test expects to count as expired.
        AppUtils.putPrefLong(app, "SP_LOGIN_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        Robolectric.buildActivity(MyLibrary.class).setup();
        assertEquals(app.getString(R.string.remeberMeExpOnline), dialogTitle());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the default-network flag and the active network info makes the app see
        // itself offline, which switches it to the offline wording.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MyLibrary.class).setup();
        assertEquals(app.getString(R.string.remeberMeExpOffline), dialogTitle());
    }
}
