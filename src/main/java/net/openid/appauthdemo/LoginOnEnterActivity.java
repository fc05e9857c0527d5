/*
 * Starts an OAuth authorization-code login in a Chrome Custom Tab as soon as the screen opens,
 * unless a still-valid authorization lets it go straight to TokenActivity. onCreate runs a fixed
 * chain in which each step reads what the one before stored in the shared fields: initAppAuth sets
 * up the service, auth state and state value, createAuthRequest builds the request, warmUpBrowser
 * builds the tab intent, and performAuthRequest launches it. A cancelled login relaunches this
 * activity with a higher "failed" count. The app shuts itself down once that count reaches three.
 */
package net.openid.appauthdemo;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.browser.VersionedBrowserMatcher;

import air.net.hkedcity.apps.edbookshelf.R;

public class LoginOnEnterActivity extends AppCompatActivity {
    private static final String TAG = "LoginOnEnterActivity";
    /**
     * The state value, the built request and the tab intent are each stored by one step and read
     * by a later one; resetAuthService sets the last two back to null.
     */
    private final AtomicReference<String> pendingState = new AtomicReference<String>();
    private final AtomicReference<net.openid.appauth.AuthorizationRequest> authRequest = new AtomicReference<net.openid.appauth.AuthorizationRequest>();
    private final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<CustomTabsIntent>();
    private AuthStateManager authStateManager;
    private Configuration configuration;
    private net.openid.appauth.AuthorizationService authService;

    @TargetApi(Build.VERSION_CODES.M)
    private int resolveColor(@ColorRes int id) {
        // Context.getColor exists only from API 23, so older devices use the Resources lookup
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(id);
        } else {
            return getResources().getColor(id);
        }
    }

    /**
     * Opens the Chrome store page, falling back to the web store if no market app handles the
     * link, and then kills the process, so the app is not left running without a usable browser.
     */
    private void openChromeInstall(DialogInterface dialog, int which) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private net.openid.appauth.AuthorizationService createAuthService() {
        Log.i(TAG, "Creating authorization service");
        net.openid.appauth.AppAuthConfiguration.Builder appAuthConfigurationBuilder = new net.openid.appauth.AppAuthConfiguration.Builder();
        // Only Chrome version 45 or later, matched by package and signature set and used as a
        // custom tab, is accepted; if none is installed, performAuthRequest throws the
        // ActivityNotFoundException that onCreate catches.
        net.openid.appauth.browser.BrowserWhitelist browserMatcher = new net.openid.appauth.browser.BrowserWhitelist(
                new VersionedBrowserMatcher("com.android.chrome",
                        net.openid.appauth.browser.Browsers.Chrome.SIGNATURE_SET,
                        true,
                        net.openid.appauth.browser.VersionRange.atLeast("45")));

        appAuthConfigurationBuilder.setBrowserMatcher(browserMatcher);
        appAuthConfigurationBuilder.setConnectionBuilder(configuration.getConnectionBuilder());
        return new net.openid.appauth.AuthorizationService(this, appAuthConfigurationBuilder.build());
    }

    private void warmUpBrowser() {
        Log.i(TAG, "Warming up browser instance for auth request");
        // Reads authRequest, so createAuthRequest must run first or get() returns null.
        CustomTabsIntent.Builder intentBuilder = authService.createCustomTabsIntentBuilder(authRequest.get().toUri());
        intentBuilder.setToolbarColor(resolveColor(R.color.colorPrimary));
        customTabsIntent.set(intentBuilder.build());
    }

    private void performAuthRequest() {
        Intent completionIntent = new Intent(this, TokenActivity.class);
        Intent cancelIntent = new Intent(this, LoginOnEnterActivity.class);

        // Each cancel adds one to the count: a first launch without the extra gives 0, so the
        // cancel intent carries 1, then 2, then 3, which onCreate turns into an exit.
        cancelIntent.putExtra("failed", getIntent().getIntExtra("failed", 0) + 1);
        // Together these flags start the relaunch in a fresh task, clearing the old one.
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT replaces any earlier cancel PendingIntent with request code 0.
        // Without it the existing one would be reused with its old "failed" extra, and the counter
        // would never advance. The completion intent is mutable: AppAuth fills in its result.
        authService.performAuthorizationRequest(authRequest.get(),
                PendingIntent.getActivity(this, 0, completionIntent, PendingIntent.FLAG_MUTABLE),
                PendingIntent.getActivity(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                customTabsIntent.get());
    }

    private void generateState() {
        // Sixteen random bytes encode to 22 URL-safe Base64 characters with no padding or line
        // breaks, so the value can go straight into the request URI.
        byte[] stateBytes = new byte[16];
        new SecureRandom().nextBytes(stateBytes);
        pendingState.set(Base64.encodeToString(stateBytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    private void createAuthRequest() {
        Log.i(TAG, "Creating auth request ");
        net.openid.appauth.AuthorizationRequest.Builder authRequestBuilder = new net.openid.appauth.AuthorizationRequest.Builder(
                authStateManager.getCurrent().getAuthorizationServiceConfiguration(),
                configuration.getClientId(),
                "code",
                configuration.getRedirectUri()
        ).setScope(configuration.getScope()).setState(pendingState.get());

        authRequest.set(authRequestBuilder.build());
    }

    private void initAppAuth() {
        Log.i(TAG, "Initializing AppAuth");
        // Also clears authRequest and customTabsIntent, which is why the request and tab intent
        // are built only after initAppAuth returns.
        resetAuthService();

        // An existing state is kept when its service configuration is non-null; otherwise it is
        // replaced by one built from the configured endpoints.
        if (authStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            Log.i(TAG, "auth config already established");
        } else {
            Log.i(TAG, "Creating auth config from res/raw/auth_config.json");

            net.openid.appauth.AuthorizationServiceConfiguration config = new net.openid.appauth.AuthorizationServiceConfiguration(
                    configuration.getAuthEndpointUri(),
                    configuration.getTokenEndpointUri(),
                    configuration.getRegistrationEndpointUri()
            );
            authStateManager.replace(new net.openid.appauth.AuthState(config));
        }
        // A new state value is made on every init, so each request carries its own.
        generateState();
    }

    private void resetAuthService() {
        if (authService != null) {
            Log.i(TAG, "Discarding existing AuthService instance");
            authService.dispose();
        }
        authService = createAuthService();
        authRequest.set(null);
        customTabsIntent.set(null);
    }

    /**
     * Finishes the activity, sends the task to the back and then ends the process in two ways, so
     * nothing of the app stays running.
     */
    protected void exitApp() {
        finish();
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A count of three or more means three cancelled attempts in a row; the extra is reset to
        // 0 before exiting.
        if (getIntent().getIntExtra("failed", 0) >= 3) {
            getIntent().putExtra("failed", 0);
            exitApp();
            return;
        }

        authStateManager = AuthStateManager.getInstance(this);
        configuration = Configuration.getInstance(this);

        // Login is skipped only while the state is authorized and the configuration is unchanged.
        if (authStateManager.getCurrent().isAuthorized() && !configuration.hasConfigurationChanged()) {
            Log.i(TAG, "User is already authenticated, proceeding to token activity");
            startActivity(new Intent(this, TokenActivity.class));
            finish();
            return;
        }
        // initAppAuth disposes this instance through resetAuthService and creates a replacement.
        authService = createAuthService();

        initAppAuth();

        createAuthRequest();
        warmUpBrowser();
        // The order below matters: the request must exist before the browser is warmed up, and the
        // tab intent must exist before it is passed to the launch.
        try {
            performAuthRequest();
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.browser_update_title)
                    .setMessage(R.string.browser_update_msg)
                    .setPositiveButton(R.string.update_btn, this::openChromeInstall)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // authService stays null when onCreate returned early, by exiting or skipping to
        // TokenActivity.
        if (authService != null) {
            authService.dispose();
        }
    }
}
