package net.openid.appauthdemo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

/**
 * Completes the sign-in: takes AppAuth's result, exchanges the code at the token endpoint, signs
 * in to the service with the access token (SOAP UserLogin), stores the session and opens the
 * library. An error or a missing result goes back to LoginOnEnterActivity.
 */
public class TokenActivity extends AppCompatActivity {
    private static final String TAG = "TokenActivity";
    private AuthStateManager authStateManager;
    private AuthorizationService authService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStateManager = AuthStateManager.getInstance(this);
        Configuration configuration = Configuration.getInstance(this);
        authService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(configuration.getConnectionBuilder())
                .build());

        AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
        AuthorizationException ex = AuthorizationException.fromIntent(getIntent());
        if (response != null || ex != null) {
            authStateManager.updateAfterAuthorization(response, ex);
        }
        if (response != null && response.authorizationCode != null) {
            authService.performTokenRequest(response.createTokenExchangeRequest(), this::onTokenResponse);
        } else if (ex == null && authStateManager.getCurrent().isAuthorized()) {
            // Started directly by LoginOnEnterActivity with a state that is still authorized.
            new UserLoginTask().execute(authStateManager.getCurrent().getAccessToken());
        } else {
            Log.w(TAG, "Authorization failed", ex);
            backToLogin();
        }
    }

    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = authStateManager.updateAfterTokenResponse(response, ex);
        if (response == null || !state.isAuthorized()) {
            Log.w(TAG, "Token exchange failed", ex);
            showError(ex != null ? String.valueOf(ex.code) : "");
            return;
        }
        new UserLoginTask().execute(state.getAccessToken());
    }

    /** Signs in to the service with the access token; the answer's status, or null on success. */
    private class UserLoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... tokens) {
            try {
                // No user id is known before the login.
                JSONObject result = new JSONObject(new SoapClient(TokenActivity.this).userLogin(tokens[0], 0));
                String status = result.getString("Status");
                if (!"0".equals(status)) {
                    return status;
                }
                AppUtils.putPrefString(TokenActivity.this, "SP_JWT", result.getString("JWT"));
                AppUtils.putPrefInt(TokenActivity.this, "SP_USER_ID", result.getInt("UserID"));
                AppUtils.putPrefString(TokenActivity.this, "SP_ID", result.getString("LoginID"));
                AppUtils.putPrefLong(TokenActivity.this, "SP_LOGIN_TIME", System.currentTimeMillis());
                AppUtils.putPrefBoolean(TokenActivity.this, "SP_OFFLINE_LOGOUT", false);
                AppUtils.putPrefBoolean(TokenActivity.this, "SP_LOGIN_STATUS", true);
                return null;
            } catch (Exception e) {
                // No answer (null) or one that cannot be read.
                Log.w(TAG, "UserLogin failed", e);
                return "";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            if (isFinishing()) {
                return;
            }
            if (status != null) {
                showError(status);
                return;
            }
            Configuration.getInstance(TokenActivity.this).acceptConfiguration();
            Intent intent = new Intent(TokenActivity.this, MyLibrary.class);
            intent.putExtra("newLogin", true);
            startActivity(intent);
            finish();
        }
    }

    private void showError(String status) {
        // The state is dropped so that the login screen asks again instead of coming back here.
        authStateManager.replace(new AuthState());
        AppUtils.showDialog(this, "", String.format(getString(R.string.errCode), status),
                (dialog, which) -> backToLogin());
    }

    private void backToLogin() {
        startActivity(new Intent(this, LoginOnEnterActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        authService.dispose();
    }
}
