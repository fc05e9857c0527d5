package air.net.hkedcity.apps.edbookshelf.activity;

import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;

import net.openid.appauth.AuthState;
import net.openid.appauthdemo.AuthStateManager;
import net.openid.appauthdemo.Configuration;
import net.openid.appauthdemo.LoginOnEnterActivity;

/**
 * Logs out: ends the JWT at the service (UserLogout), clears the session and the sign-in state,
 * opens the CAS logout page in the browser that holds the CAS session, then goes back to the
 * login once the page is left.
 */
public class LogoutCasActivity extends AppCompatActivity {
    private boolean pageOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LogoutTask().execute();
    }

    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Callers that cleared the session already leave no JWT to end.
            if (!AppUtils.getPrefString(LogoutCasActivity.this, "SP_JWT", "").isEmpty()) {
                new SoapClient(LogoutCasActivity.this).userLogout();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppUtils.putPrefBoolean(LogoutCasActivity.this, "SP_LOGIN_STATUS", false);
            AppUtils.putPrefString(LogoutCasActivity.this, "SP_JWT", "");
            AppUtils.putPrefLong(LogoutCasActivity.this, "SP_LOGIN_TIME", 0L);
            AppUtils.putPrefInt(LogoutCasActivity.this, "SP_USER_ID", 0);
            AuthStateManager.getInstance(LogoutCasActivity.this).replace(new AuthState());
            try {
                new CustomTabsIntent.Builder().build().launchUrl(LogoutCasActivity.this,
                        Configuration.onServiceHost(Configuration.getInstance(LogoutCasActivity.this).getLogoutUri()));
                pageOpened = true;
            } catch (ActivityNotFoundException e) {
                toLogin();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the logout page.
        if (pageOpened) {
            toLogin();
        }
    }

    private void toLogin() {
        startActivity(new Intent(this, LoginOnEnterActivity.class));
        finish();
    }
}
