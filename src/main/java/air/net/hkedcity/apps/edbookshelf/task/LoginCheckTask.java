/*
 * Asks the server on a background thread whether the current login is still accepted, then acts on
 * the Status field on the UI thread. Status "0" refreshes the library, either through the listener
 * or by starting SyncLibraryTask. Any other status clears the stored login and either tells the
 * listener or shows a dialog that leads to the login screen. A response that fails to parse, or
 * lacks Status, is ignored, and nothing happens.
 */
package air.net.hkedcity.apps.edbookshelf.task;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.library.LibraryCallbacks;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import net.openid.appauthdemo.LoginOnEnterActivity;

import org.json.JSONObject;

public class LoginCheckTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private LibraryCallbacks listener;
    private String response;

    public LoginCheckTask(Context context, LibraryCallbacks listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SoapClient instance = new SoapClient(context);
        // The response string is kept in a field so onPostExecute, which runs on the UI thread,
        // can parse it after the network call finishes.
        response = instance.concurrentUser();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("Status");
            switch (status) {
                // Status is compared as a string, so a numeric 0 in the JSON reaches this case
                // only because getString converts it.
                case "0":
                    if (listener != null)
                        listener.reloadBooks();
                    else
                        new SyncLibraryTask(context).execute();
                    break;
                default:
                    // Session is no longer valid: clear the stored login state
                    AppUtils.putPrefBoolean(context, "SP_LOGIN_STATUS", false);
                    AppUtils.putPrefInt(context, "SP_USER_ID", 0);
                    AppUtils.putPrefString(context, "SP_JWT", "");
                    // With no listener, the kick dialog is shown here and leads to the login screen.
                    if (listener != null)
                        listener.onUserKicked();
                    else
                        AppUtils.showDialog(context, context.getString(R.string.kick_user_title), context.getString(R.string.kick_user), (dialog, which) -> {
                            // The login screen is started before this screen finishes, and the
                            // cast means context must be an Activity for this path.
                            context.startActivity(new Intent(context, LoginOnEnterActivity.class));
                            ((Activity) context).finish();
                        });
                    break;
            }
        } catch (Exception ignored) {
        }
    }
}
