/*
 * Loads the sign-in configuration once per application context. It parses the raw JSON resource
 * and records a hash of its bytes, and the settings are read from it through getters. A completed
 * sign-in calls acceptConfiguration to store that hash, and hasConfigurationChanged compares
 * against it. When the service.url property is set, getConnectionBuilder and onServiceHost send
 * every request to that base URL instead.
 */
package net.openid.appauthdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import air.net.hkedcity.apps.edbookshelf.R;

/**
 * The sign-in settings read from res/raw/auth_config.json: client, scope, redirect URI and the
 * service's endpoints. When the system property "service.url" is set (e.g.
 * http://127.0.0.1:8181), requests go to that base URL with the same path, as the SOAP transport
 * does; unset, nothing changes.
 */
public final class Configuration {
    private static final String PREFS_NAME = "config";
    private static final String KEY_LAST_HASH = "lastHash";

    private static Configuration instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Base64 SHA-256 of the raw file bytes. Any byte change, even whitespace, makes
     * hasConfigurationChanged true again.
     */
    private final String configHash;
    private final JSONObject config;

    public static synchronized Configuration getInstance(Context context) {
        // One instance per application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Configuration(context.getApplicationContext());
        }
        return instance;
    }

    private Configuration(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Hashing the bytes, not the parsed JSON, ties the hash to the exact file content.
        byte[] json = readConfig(context);
        try {
            config = new JSONObject(new String(json, StandardCharsets.UTF_8));
            configHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json), Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            // Parse and digest failures surface as IllegalStateException from getInstance; there
            // is no fallback configuration.
            throw new IllegalStateException("res/raw/auth_config.json cannot be read", e);
        }
    }

    private static byte[] readConfig(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.auth_config)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole resource in 1024-byte chunks until end of stream; try-with-resources
            // closes it on every path.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("res/raw/auth_config.json cannot be read", e);
        }
    }

    /** True until the current file has been accepted by a completed sign-in. */
    public boolean hasConfigurationChanged() {
        // Before any accepted sign-in the stored hash is null, which never equals configHash, so
        // the result is true.
        return !configHash.equals(prefs.getString(KEY_LAST_HASH, null));
    }

    public void acceptConfiguration() {
        prefs.edit().putString(KEY_LAST_HASH, configHash).apply();
    }

    public String getClientId() {
        // optString returns an empty string, not null, when the key is missing.
        return config.optString("client_id");
    }

    public String getScope() {
        return config.optString("authorization_scope");
    }

    public Uri getRedirectUri() {
        return getUri("redirect_uri");
    }

    public Uri getAuthEndpointUri() {
        return getUri("authorization_endpoint_uri");
    }

    public Uri getTokenEndpointUri() {
        return getUri("token_endpoint_uri");
    }

    /** Null when the file names no registration endpoint. */
    public Uri getRegistrationEndpointUri() {
        return getUri("registration_endpoint_uri");
    }

    public Uri getLogoutUri() {
        return getUri("logout_uri");
    }

    private Uri getUri(String key) {
        String value = config.optString(key);
        // A missing or empty value maps to null, so callers must check each endpoint getter for
        // null.
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    public ConnectionBuilder getConnectionBuilder() {
        // An empty property counts as unset, like a missing one.
        if (TextUtils.isEmpty(System.getProperty("service.url"))) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        return uri -> {
            // Rewrites each AppAuth request onto the base URL. The timeouts are 15 s to connect
            // and 10 s to read, and redirects are not followed.
            HttpURLConnection conn = (HttpURLConnection) new URL(onServiceHost(uri).toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(false);
            return conn;
        };
    }

    /** The uri's path and query on the "service.url" base when that is set, else the uri itself. */
    public static Uri onServiceHost(Uri uri) {
        String base = System.getProperty("service.url");
        if (TextUtils.isEmpty(base)) {
            return uri;
        }
        // Example: a uri with path /reading/redeem and query token=x becomes base +
        // "/reading/redeem?token=x". Scheme, host, port and fragment are dropped, and base is
        // joined as is, so a trailing slash on it doubles the slash.
        String query = uri.getEncodedQuery();
        return Uri.parse(base + uri.getEncodedPath() + (query != null ? "?" + query : ""));
    }
}
