package air.net.hkedcity.apps.edbookshelf.service.sync;

import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.ResultCallback;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exchanges bookmarks and highlights with the server. The callback, when set, receives the last
 * read position from a pull.
 */
public class SyncManager {
    private Context context;
    private ResultCallback callback;

    public SyncManager(Context context) {
        this.context = context;
    }

    public SyncManager(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Fetches the server's highlights, bookmarks and last read position for a book
     * and replaces the local copies with them.
     */
    private void pullChanges(int book_id) {
        int[] lastReadArray = null;
        try {
            String userData = new SoapClient(this.context).getUserBookData(book_id);
            JSONObject response = new JSONObject(userData);
            // A status of "0" means success; any other status leaves local data untouched.
            if (response.getString("Status").equals("0")) {
                int user_id = AppUtils.getPrefInt(this.context, "SP_USER_ID", 0);
                SyncDataHelper syncDataHelper = new SyncDataHelper(this.context);
                JSONArray highlights_json = new JSONArray();
                if (response.has("Highlight")) {
                    highlights_json = response.getJSONArray("Highlight");
                }
                syncDataHelper.insertHighlights(highlights_json, user_id, book_id);
                JSONArray bookmarks_json = new JSONArray();
                if (response.has("Bookmark")) {
                    bookmarks_json = response.getJSONArray("Bookmark");
                }
                syncDataHelper.insertBookmarks(bookmarks_json, user_id, book_id);
                if (this.callback != null) {
                    // The last read position is read only when a callback exists. If it is
                    // missing, the local lists have already been replaced.
                    JSONObject lastRead = response.getJSONObject("LastRead");
                    lastReadArray = new int[]{lastRead.getInt("FileSeq"), lastRead.getInt("Offset")};
                }
            }
        }
        catch (Exception e) { }
        // A failed pull hands null, so the reader opens at its local position.
        if (this.callback != null) {
            this.callback.onResult(lastReadArray);
        }
    }

    /**
     * Sends unsynced local highlights and bookmarks to the server and marks them synced on success.
     */
    public void uploadChanges() {
        try {
            SyncDataHelper syncDataHelper = new SyncDataHelper(this.context);
            JSONObject json = syncDataHelper.getPendingChanges();
            if ((json != null) && (json.length() > 0)) {

                // The JSON is encoded as UTF-8 and then Base64 before being sent through the SOAP
                // call.
                String base64Changes = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String userUploadData = new SoapClient(this.context).setUserBookData(base64Changes);
                JSONObject response = new JSONObject(userUploadData);
                if (response.getString("Status").equals("0")) {
                    if (json.has("Highlight")) {
                        JSONArray highlights = json.getJSONArray("Highlight");
                        syncDataHelper.markHighlightsSynced(highlights);
                    }
                    if (json.has("Bookmark")) {
                        JSONArray bookmarks = json.getJSONArray("Bookmark");
                        syncDataHelper.markBookmarksSynced(bookmarks);
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Uploads local changes, then pulls the server's data for the book; a failed upload skips the
     * pull.
     */
    public void syncChanges(int book_id) {
        try {
            SyncDataHelper syncDataHelper = new SyncDataHelper(this.context);
            JSONObject json = syncDataHelper.getPendingChanges();
            if ((json != null) && (json.length() > 0)) {

                String base64Changes = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String userUploadData = new SoapClient(this.context).setUserBookData(base64Changes);
                JSONObject response = new JSONObject(userUploadData);
                if (response.getString("Status").equals("0")) {
                    if (json.has("Highlight")) {
                        JSONArray highlights = json.getJSONArray("Highlight");
                        syncDataHelper.markHighlightsSynced(highlights);
                    }
                    if (json.has("Bookmark")) {
                        JSONArray bookmarks = json.getJSONArray("Bookmark");
                        syncDataHelper.markBookmarksSynced(bookmarks);
                    }
                } else {
                    // When the upload is rejected, the pull is skipped, which keeps the unsent
                    // local changes; a callback gets null, as from a failed pull.
                    if (this.callback == null) {
                        return;
                    } else {
                        this.callback.onResult(null);
                        return;
                    }
                }
            }
            pullChanges(book_id);
        }
        catch (Exception e) {
            // A failed upload skips the pull too, so local changes that were never sent stay.
            if (this.callback != null) {
                this.callback.onResult(null);
            }
        }
    }
}
