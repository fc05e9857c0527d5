/*
 * Holds one cached AuthState per application context and persists it as JSON. Readers call
 * getCurrent. The two update methods merge an authorization or token result into the cached state
 * and write it back through replace. All members are synchronized, so updates from different
 * threads apply one after another.
 */
package net.openid.appauthdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AppAuth state in its own preferences file, apart from the app's session, so that
 * clearing one leaves the other alone.
 */
public final class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String PREFS_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private AuthState current;

    public static synchronized AuthStateManager getInstance(Context context) {
        // One instance per application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            // A different application context gets a new instance with an empty cache, which reads
            // the stored state again on first use.
            instance = new AuthStateManager(context.getApplicationContext());
        }
        return instance;
    }

    private AuthStateManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored state, read once; an empty state when none is stored. */
    public synchronized AuthState getCurrent() {
        if (current == null) {
            String json = prefs.getString(KEY_STATE, null);
            // Starts empty so that a missing or unreadable stored value still yields a usable,
            // unauthorized state.
            current = new AuthState();
            if (json != null) {
                try {
                    // Replaces the empty state only when parsing succeeds; on a JSONException the
                    // empty state is kept and cached.
                    current = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    Log.w(TAG, "Discarding a stored state that cannot be read", e);
                }
            }
        }
        return current;
    }

    public synchronized AuthState replace(AuthState state) {
        // apply writes to disk in the background. The cache is set at once, so getCurrent returns
        // the new state without rereading.
        prefs.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
        current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        // The cached object is updated in place and then persisted.
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }

    public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        return replace(state);
    }
}
