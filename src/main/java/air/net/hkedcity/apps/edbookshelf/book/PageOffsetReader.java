/*
 * Lists the bookmarked page offsets of one file of a book for the current user, reading the
 * bookmark table that BookmarkDao writes.
 */
package air.net.hkedcity.apps.edbookshelf.book;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

public class PageOffsetReader
{
    private Context context;

    public PageOffsetReader(Context context)
    {
        this.context = context;
    }

    public JSONArray getPageOffsets(int bookId, int fileSeq)
    {
        JSONArray offsets = new JSONArray();

        BookshelfDbHelper bookshelfDb	= new BookshelfDbHelper(context, "HKEdCity", null, 2);
        SQLiteDatabase db 				= bookshelfDb.getReadableDatabase();

        try
        {
            // Rows flagged "remove" are skipped. Grouping by page_offset collapses several
            // bookmarks on one page, and the ordering makes the array ascending, e.g. rows at 5,
            // 2, 5 give [2, 5]. The user ID comes from preferences, while the book ID comes from
            // the argument.
            Cursor cursor = db.query("bookmark",
                    new String[] {"page_offset"},
                    "user_id = ? AND book_id = ? AND file_seq = ? AND status != 'remove'",
                    new String[] {"" + AppUtils.getPrefInt(context, "SP_USER_ID", 0), "" + bookId, "" + fileSeq},
                    "page_offset",
                    null,
                    "page_offset");
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do {
                    offsets.put(cursor.getInt(cursor.getColumnIndex("page_offset")));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch(Exception ignore)
        {
        }
        db.close();

        // Empty when nothing matches or the query fails.
        return offsets;
    }
}
