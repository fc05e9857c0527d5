/*
 * Moves bookmark and highlight rows between the local SQLite tables and the JSON objects exchanged
 * with the sync server. getPendingChanges gathers rows that are unsent or carry a pending action.
 * Once the server accepts them, the mark methods match those same JSON objects back to their rows
 * and either flag them synced or delete removals. The insert methods go the other way, replacing a
 * user's rows for one book with the server's list. Highlight colors are stored as hex strings and
 * sent as one-letter codes.
 */
package air.net.hkedcity.apps.edbookshelf.service.sync;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SyncDataHelper {
    /**
     * Each method here takes its own handle from this helper and closes it before it returns.
     */
    private BookshelfDbHelper dbHelper;

    SyncDataHelper(Context context) {
        this.dbHelper = new BookshelfDbHelper(context, "HKEdCity", null, 2);
    }

    /**
     * Matching is exact and case-sensitive, so any other string, such as "#F2E265", falls back to
     * "y". A null color throws here, and getPendingChanges then leaves that highlight out.
     */
    private String toColorCode(String hex) {
        String colorCode;
        switch (hex) {
            case "#f2e265":
                colorCode = "y";
                break;
            case "#cdde71":
                colorCode = "g";
                break;
            case "#9ed1e5":
                colorCode = "b";
                break;
            case "#f895bb":
                colorCode = "p";
                break;
            case "#b698d8":
                colorCode = "v";
                break;
            default:
                colorCode = "y";
        }
        return colorCode;
    }
    /**
     * For the five known letters this undoes toColorCode, so a letter from the server survives
     * being stored and sent again. An unknown letter is stored as "#f2e265" and later goes out as
     * "y".
     */
    private String toHexColor(String type) {
        String colorCode;
        switch (type) {
            case "y":
                colorCode = "#f2e265";
                break;
            case "g":
                colorCode = "#cdde71";
                break;
            case "b":
                colorCode = "#9ed1e5";
                break;
            case "p":
                colorCode = "#f895bb";
                break;
            case "v":
                colorCode = "#b698d8";
                break;
            default:
                colorCode = "#f2e265";
        }
        return colorCode;
    }

    /**
     * The result holds a "Bookmark" array, a "Highlight" array, both or neither. An empty object
     * means nothing is pending, and SyncManager then uploads nothing. A failed query is swallowed,
     * and whatever was gathered before it is returned.
     */
    JSONObject getPendingChanges() {
        Cursor c;
        JSONObject json = new JSONObject();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // bookmark
        try {
            // By SQL rules, a row whose sync and status are both NULL matches neither test and is
            // never sent.
            c = db.query(
                    "bookmark",
                    new String[]{
                            "user_id",
                            "book_id",
                            "file_seq",
                            "total_page",
                            "page_offset",
                            "description",
                            "date",
                            "status"
                    },
                    "sync != 1 OR status != 'default'",
                    null, null, null, null);
            // Without this check, an empty cursor would still run the loop body once. The read
            // would fail there, and an empty array would be put under the key, making the object
            // non-empty.
            if (c.getCount() > 0) {

                JSONArray bookmark_array = new JSONArray();
                c.moveToFirst();
                do {
                    JSONObject bookmark = new JSONObject();
                    // A row that fails to convert is left out of the array, so it stays pending
                    // for the next upload.
                    try {
                        bookmark.put("UserID", c.getString(c.getColumnIndex("user_id")));
                        bookmark.put("BookID", c.getString(c.getColumnIndex("book_id")));
                        bookmark.put("FileSeq", c.getInt(c.getColumnIndex("file_seq")));
                        bookmark.put("TotalPage", c.getInt(c.getColumnIndex("total_page")));
                        bookmark.put("OffSet", c.getInt(c.getColumnIndex("page_offset")));
                        // org.json drops a key whose value is put as null, so a missing
                        // description is sent as "" to keep Desc present.
                        bookmark.put("Desc", c.getString(c.getColumnIndex("description")) != null ? c.getString(c.getColumnIndex("description")) : "");
                        bookmark.put("Date", c.getString(c.getColumnIndex("date")));
                        bookmark.put("Action", c.getString(c.getColumnIndex("status")));
                        bookmark_array.put(bookmark);
                    } catch (Exception e) { }
                } while (c.moveToNext());
                json.put("Bookmark", bookmark_array);
            }
            c.close();

            // highlight & note
            c = db.query(
                    "highlight",
                    new String[]{
                            "user_id",
                            "book_id",
                            "file_seq",
                            "start_pos",
                            "end_pos",
                            "selected_text",
                            "note_text",
                            "timestamp",
                            "type",
                            "color_code",
                            "status"
                    },
                    "sync_status != 1 OR status != 'default'",
                    null, null, null, null);
            if (c.getCount() > 0) {

                JSONArray highlight_array = new JSONArray();
                c.moveToFirst();
                do {
                    try {
                        JSONObject highlight = new JSONObject();
                        highlight.put("UserID", c.getString(c.getColumnIndex("user_id")));
                        highlight.put("BookID", c.getString(c.getColumnIndex("book_id")));
                        highlight.put("FileSeq", c.getInt(c.getColumnIndex("file_seq")));
                        highlight.put("Start", c.getInt(c.getColumnIndex("start_pos")));
                        highlight.put("End", c.getInt(c.getColumnIndex("end_pos")));
                        highlight.put("SelectedText", c.getString(c.getColumnIndex("selected_text")));
                        highlight.put("NoteText", c.getString(c.getColumnIndex("note_text")));
                        highlight.put("Color", toColorCode(c.getString(c.getColumnIndex("color_code"))));
                        highlight.put("Type", c.getString(c.getColumnIndex("type")));
                        highlight.put("Date", c.getString(c.getColumnIndex("timestamp")));
                        highlight.put("Action", c.getString(c.getColumnIndex("status")));
                        highlight_array.put(highlight);
                    } catch (Exception e) { }
                } while (c.moveToNext());
                json.put("Highlight", highlight_array);
            }
            c.close();
        } catch (Exception e) { }

        db.close();

        return json;
    }

    void markHighlightsSynced(JSONArray highlights) {
        // Updates only the rows sent, matched by position, note and action, so rows skipped or
        // changed since they were read stay pending. Removals the server has taken are dropped,
        // not kept as synced rows.
        if (highlights.length() > 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sync_status", 1);
            values.put("status", "default");
            try {
                for (int i = 0; i < highlights.length(); i++) {
                    JSONObject h = highlights.getJSONObject(i);
                    // A highlight with no note loses its NoteText key when it is put as null;
                    // optString then gives "", and IFNULL lets the NULL column match it. Selected
                    // text, color and type are not compared.
                    String where = "user_id = ? AND book_id = ? AND file_seq = ? AND start_pos = ? AND end_pos = ? AND IFNULL(note_text, '') = ? AND status = ?";
                    String[] args = { h.getString("UserID"), h.getString("BookID"), h.getString("FileSeq"), h.getString("Start"), h.getString("End"), h.optString("NoteText"), h.getString("Action") };
                    if (h.getString("Action").equals("remove"))
                        db.delete("highlight", where, args);
                    else
                        db.update("highlight", values, where, args);
                }
            } catch (Exception e) { }
            db.close();
        }
    }

    /**
     * A user id of 0 or less, as when no user id is saved, leaves the table untouched. An empty
     * list deletes every local highlight for the book. Rows still pending upload are deleted as
     * well, which is why SyncManager pulls only after an upload that did not fail.
     */
    void insertHighlights(JSONArray highlights, int user_id, int book_id) {
        SQLiteDatabase db = null;
        try {
            int len = highlights.length();
            if (user_id > 0) {
                db = dbHelper.getWritableDatabase();
                // The delete and the inserts are one transaction, so a JSON error partway through
                // keeps the local rows.
                db.beginTransaction();
                db.delete("highlight", "user_id = ? AND book_id = ?", new String[]{ user_id + "", book_id + "" });
                int i;
                for (i = 0; i < len; i++) {
                    // getString throws when a key is missing, so one incomplete entry rolls back
                    // the whole list.
                    JSONObject highlight = highlights.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("user_id", user_id);
                    values.put("book_id", book_id);
                    values.put("file_seq", highlight.getString("FileSeq"));
                    values.put("start_pos", highlight.getString("Start"));
                    values.put("end_pos", highlight.getString("End"));
                    values.put("selected_text", highlight.getString("SelectedText"));
                    String noteText = highlight.getString("NoteText");
                    String type = highlight.getString("Type");
                    // For example, Type "highlight" with NoteText "abc" is stored with note_text
                    // ""; other types keep their note.
                    if (type.equals("highlight")) {
                        noteText = "";
                    }
                    values.put("note_text", noteText);
                    values.put("color_code", toHexColor(highlight.getString("Color")));
                    values.put("type", type);
                    values.put("status", "default");
                    values.put("sync_status", "1");
                    db.insert("highlight", null, values);
                }
                db.setTransactionSuccessful();
            }
        } catch (JSONException e) {
        } finally {
            if (db != null) {
                // Ending without setTransactionSuccessful undoes the delete and every insert.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Matches each sent bookmark by user, book, file sequence, page offset and action; the
     * description is not compared. Entries whose Action is "remove" delete their row.
     */
    void markBookmarksSynced(JSONArray bookmarks) {
        if (bookmarks.length() > 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sync", 1);
            values.put("status", "default");
            try {
                // As for highlights, only the rows sent are marked.
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject b = bookmarks.getJSONObject(i);
                    String where = "user_id = ? AND book_id = ? AND file_seq = ? AND page_offset = ? AND status = ?";
                    String[] args = { b.getString("UserID"), b.getString("BookID"), b.getString("FileSeq"), b.getString("OffSet"), b.getString("Action") };
                    if (b.getString("Action").equals("remove"))
                        db.delete("bookmark", where, args);
                    else
                        db.update("bookmark", values, where, args);
                }
            } catch (Exception e) { }
            db.close();
        }
    }

    /**
     * Works like insertHighlights, all in one transaction: nothing happens for a user id of 0 or
     * less, and a missing FileSeq, Offset, Name or Desc key rolls back the whole list.
     */
    void insertBookmarks(JSONArray bookmarks, int user_id, int book_id) {
        SQLiteDatabase db = null;
        try {
            int len = bookmarks.length();
            if (user_id > 0) {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                db.delete("bookmark", "user_id = ? AND book_id = ? ", new String[]{ user_id + "", book_id + "" });
                int i;
                for (i = 0; i < len; i++) {
                    JSONObject bookmark = bookmarks.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("user_id", user_id);
                    values.put("book_id", book_id);
                    values.put("file_seq", bookmark.getString("FileSeq"));
                    values.put("page_offset", bookmark.getString("Offset"));
                    values.put("name", bookmark.getString("Name"));
                    values.put("description", bookmark.getString("Desc"));
                    values.put("status", "default");
                    values.put("sync", 1);
                    db.insert("bookmark", null, values);
                }
                db.setTransactionSuccessful();
            }
        } catch (JSONException e) {
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
}
