/*
 * Keeps the reader's bookmarks in the local SQLite bookmark table, scoped to the user and book IDs
 * read from shared preferences on every call, so those preferences must be set before any method
 * runs. New rows are inserted with status "add" and sync 0. Removal either flags rows already sent
 * to the server (sync = 1) with status "remove", so a later sync can report them, or deletes
 * unsynced rows outright. Each method opens the writable database through the shared helper and
 * closes it at the end of its work; errors are swallowed, so callers get no signal of failure.
 */
package air.net.hkedcity.apps.edbookshelf.book;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class BookmarkDao
{
    private Context context;
    private BookshelfDbHelper dbHelper;

    public BookmarkDao(Context context)
    {
        this.context	= context;
        // Same database name and version as PageOffsetReader uses, so both open one file; version
        // 2 is the version that BookshelfDbHelper.onUpgrade migrates to from 1.
        dbHelper 	= new BookshelfDbHelper(this.context, "HKEdCity", null, 2);
    }

    /*
     * Delete bookmark only in particular file_seq
     */
    public void removeBookmarksInFile(int fileSeq)
    {
        try
        {
            // The defaults 0 and -1 apply when preferences lack the IDs, and the statements then
            // match rows stored under those values.
            int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
            int bookId = AppUtils.getPrefInt(context, "SP_BOOK_ID", -1);

            SQLiteDatabase db 	= dbHelper.getWritableDatabase();
            ContentValues values 	= new ContentValues();

            values.put("status", "remove"); // Mark synced bookmarks as removed
            // update returns the number of rows it changed; zero means no synced row of this file
            // was found.
            int recordUpdated = db.update("bookmark",
                    values,
                    "user_id = ? AND book_id = ? AND file_seq = ? AND sync = 1",
                    new String[] {"" + userId, "" + bookId, "" + fileSeq});

            // If this bookmark has not been synced with server, just remove it from local SQLite.
            if(recordUpdated <= 0)
            {
                // This delete has no sync condition and runs only when the update matched nothing,
                // so it removes every row of the file; when at least one synced row was flagged,
                // this branch is skipped entirely.
                db.delete("bookmark", "user_id= ?  AND book_id= ? AND file_seq= ? ",
                        new String[]{String.valueOf(userId), String.valueOf(bookId), String.valueOf(fileSeq)});
            }

            db.close();
        }
        catch(Exception ignore)
        {
        }
    }

    /*
     * Add new bookmark
     */
    public void addBookmark(int fileSeq, String description, int totalPage, int offset)
    {
        int userId		= AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        int bookId		= AppUtils.getPrefInt(context, "SP_BOOK_ID", -1);

        String date;
        // UTC and an English locale keep the stored timestamp in the yyyy-MM-dd HH:mm:ss form the
        // schema documents, whatever the device's time zone or digit style.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = df.format(new Date());

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try
        {
            // Labels run A..Z, then AA..AZ, BA and so on; A is the label used when the book has no
            // named bookmark yet.
            String bookmarkName = "A";
            ContentValues values = new ContentValues();

            // Takes the greatest name among the longest names of this user's book as the last label given.
            Cursor cursor = db.rawQuery("SELECT MAX(b.name) AS name FROM bookmark b WHERE LENGTH(b.name)=(SELECT MAX(LENGTH(name)) FROM bookmark WHERE user_id = ? AND book_id = ?) " +
                    "AND user_id = ?  AND book_id = ?", new String[] {String.valueOf(userId), String.valueOf(bookId), String.valueOf(userId), String.valueOf(bookId)});

            // An aggregate query always returns one row, so with no bookmarks the name is NULL,
            // which TextUtils.isEmpty treats as empty and the label stays A. Limiting MAX to the
            // longest names makes "AA" outrank "Z", which a plain MAX(name) would not.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                String lastName = cursor.getString(cursor.getColumnIndex("name"));
                if (!TextUtils.isEmpty(lastName)) {

                    int length = lastName.length();
                    // Reverse the last name so the last character comes first
                    CharSequence cs = TextUtils.getReverse(lastName, 0, length);
                    String value =  cs.toString();
                    // get first character
                    char firstChar = value.charAt(0);
                    // Not Z: advance the last letter and keep the one before it, e.g. B gives C
                    // and AB gives AC.
                    if(firstChar != 'Z'){
                        char ch = (char)(firstChar + 1);
                        if(value.length() < 2){
                            bookmarkName=String.valueOf(ch);
                        }
                        else{
                            char secondChar = value.charAt(1);
                            bookmarkName = (String.valueOf(secondChar) + String.valueOf(ch));
                        }
                    }
                    else{
                        // Last letter Z: carry into the letter before it and restart at A, e.g. Z
                        // gives AA and AZ gives BA.
                        char ch = 'A';
                        if(value.length() < 2){
                            ch = 'A';
                        }
                        else{
                            char secondChar = value.charAt(1);
                            ch = (char)(secondChar + 1);
                        }
                        bookmarkName = (String.valueOf(ch) + String.valueOf('A'));
                    }

                }
            }
            cursor.close();


            values.put("user_id",     	userId);
            values.put("book_id",	    bookId);
            values.put("file_seq",		fileSeq);
            values.put("total_page",	totalPage);
            values.put("page_offset",	offset);
            values.put("name",			bookmarkName);
            values.put("description",	description);
            values.put("date", 			date);
            values.put("status", 		"add");
            // sync 0 marks the row as not yet sent to the server, so a later removal deletes it
            // instead of flagging it.
            values.put("sync", 	        0);

            db.insert("bookmark", null, values);
            db.close();
        }
        catch(Exception ignore)
        {
        }
    }

    /*
     * Delete all bookmark matching by offsets
     */
    public void removeBookmarkOffsets(int fileSeq, JSONArray offsets)
    {
        try
        {
            int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
            int bookId = AppUtils.getPrefInt(context, "SP_BOOK_ID", -1);

            int offset = 0;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", "remove"); // Mark synced bookmarks as removed
            // Each offset is handled on its own; a bad JSON entry or a failing statement skips
            // only that offset and the loop goes on.
            for(int i = 0, j = offsets.length(); i < j; i++)
            {
                try
                {
                    offset = offsets.getInt(i);

                    // The status condition keeps an already flagged row from counting as updated,
                    // so removing the same offset twice falls through to the delete, which spares
                    // synced rows.
                    int recordUpdated = db.update("bookmark",
                            values,
                            "user_id = ? AND book_id = ? AND file_seq = ? AND page_offset = ? AND sync = 1 AND status != 'remove'",
                            new String[]{"" + userId, "" + bookId, "" + fileSeq, "" + offset});

                    // If this bookmark has not been synced with server, just remove it from local SQLite.
                    // A synced row already marked removed is kept, so the server still learns of it.
                    if (recordUpdated <= 0)
                    {
                        db.delete("bookmark", "user_id= ? AND book_id= ?  AND file_seq= ? AND page_offset= ? AND sync != 1",
                                new String[]{String.valueOf(userId), String.valueOf(bookId), String.valueOf(fileSeq), String.valueOf(offset)});
                    }
                }
                catch(Exception ignore) {}
            }
            db.close();
        }
        catch(Exception ignore) {}
    }
}
