/*
 * Keeps reading-statistics rows in a local SQLite table and hands them out for upload.
 * addStatistic inserts one row. readStatistics turns every row into a JSON item for the server and
 * keeps each row id beside it. clearStatistics later deletes rows by those ids. Each method opens
 * its own database handle and closes it before returning.
 */
package air.net.hkedcity.apps.edbookshelf.service.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;

public class NoteSyncService {

    private BookshelfDbHelper dbHelper;

    public NoteSyncService(Context context) {
        dbHelper = new BookshelfDbHelper(context, "BookshelfData", null, 2);
    }

    // Collects all stored reading records as "data" and their row ids as "id"
    JSONObject readStatistics() {
        JSONObject result = new JSONObject();
        JSONArray root = new JSONArray();
        JSONArray ids = new JSONArray();
        try {
            String[] columns = new String[] { "id", "user_id", "book_id", "layout", "page", "total_page", "start_date", "end_date", "max_page" };
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("reading_statistics", columns, null, null, null, null, null);
            // Without this check, an empty table would make the do-while read a missing row and
            // throw, leaving a result with neither key.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    JSONObject item = new JSONObject();
                    // Ids and items are appended together, so position i in "id" names the row
                    // behind position i in "data".
                    ids.put(c.getInt(c.getColumnIndex("id")));
                    item.put("UserID", c.getString(c.getColumnIndex("user_id")));
                    item.put("BookID", c.getString(c.getColumnIndex("book_id")));
                    item.put("Layout", c.getString(c.getColumnIndex("layout")));
                    item.put("Page", c.getInt(c.getColumnIndex("page")));
                    item.put("TotalPage", c.getInt(c.getColumnIndex("total_page")));
                    item.put("StartDate", c.getString(c.getColumnIndex("start_date")));
                    item.put("EndDate", c.getString(c.getColumnIndex("end_date")));
                    item.put("MaxPage", c.getString(c.getColumnIndex("max_page")));
                    root.put(item);
                } while (c.moveToNext());
            }
            c.close();
            db.close();
            // Both keys are put only after every row is read, so any exception returns an object
            // with neither "data" nor "id".
            result.put("data", root);
            result.put("id", ids);
        } catch (Exception ex) {}
        return result;
    }

    /**
     * args becomes one row whose keys name reading_statistics columns; insert's return value, -1
     * on failure, is ignored.
     */
    public void addStatistic(ContentValues args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert("reading_statistics", null, args);
        db.close();
    }

    // Deletes the records with these row ids, as read by readStatistics; a record added since stays
    void clearStatistics(JSONArray ids) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each id, stored as an int, is bound in its decimal string form; an id with no matching
        // row deletes nothing.
        for (int i = 0; i < ids.length(); i++)
            db.delete("reading_statistics", "id = ?", new String[]{ ids.getString(i) });
        db.close();
    }
}
