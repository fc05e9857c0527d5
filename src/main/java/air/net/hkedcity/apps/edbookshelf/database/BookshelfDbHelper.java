/*
 * Defines the app's SQLite schema: onCreate builds every table and index for a new database, and
 * onUpgrade migrates an existing one. Callers open it with name HKEdCity and version 2, so a new
 * install already gets recent_add_date from onCreate, while a version 1 database gets it through
 * onUpgrade. The bookmark table serves BookmarkDao and PageOffsetReader. The other tables hold the
 * shelf, download state, reading position, page counts, highlights and reading statistics.
 */
package air.net.hkedcity.apps.edbookshelf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookshelfDbHelper extends SQLiteOpenHelper
{
    public BookshelfDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Runs only when the database file does not exist yet; the index statements lack IF NOT
     * EXISTS, so they rely on a new file and each index name must be unique across the schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // User books
        db.execSQL("CREATE TABLE IF NOT EXISTS user_books(" +
                "user_id INTEGER, " +
                "book_id INTEGER, " +
                "title TEXT, " +
                "author TEXT, " +
                "description TEXT, " +
                "category TEXT, " +
                "type INTEGER, " +
                "size INTEGER, " +
                "cover_url TEXT, " +
                "tts INTEGER DEFAULT 0, " +
                "metadata_version INTEGER, " +
                "content_version INTEGER, " +
                "cover_version INTEGER, " +
                "expiry_Date TEXT, " +
                "expiry_status INTEGER DEFAULT 0," +
                "recent_date INTEGER, " +
                "recent_add_date INTEGER )");

        // The user and book pair index serves lookups of one user's book; the other four cover
        // single-column lookups on title, author and the two recent dates.
        db.execSQL("CREATE INDEX idx_user_books_1 ON user_books (user_id, book_id)");
        db.execSQL("CREATE INDEX idx_user_books_2 ON user_books (title)");
        db.execSQL("CREATE INDEX idx_user_books_3 ON user_books (author)");
        db.execSQL("CREATE INDEX idx_user_books_4 ON user_books (recent_date)");
        db.execSQL("CREATE INDEX idx_user_books_5 ON user_books (recent_add_date)");

        // Downloaded books
        db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_books(" +
                "user_id INTEGER, " +
                "book_id INTEGER, " +
                "extracted_path TEXT )");

        // Both download tables are indexed the same way, by user and book.
        db.execSQL("CREATE INDEX idx_downloaded_books ON downloaded_books (user_id, book_id)");

        // Downloading books
        db.execSQL("CREATE TABLE IF NOT EXISTS downloading_books(" +
                "user_id INTEGER, " +
                "book_id INTEGER, " +
                "download_status TEXT )");

        db.execSQL("CREATE INDEX idx_downloading_books ON downloading_books (user_id, book_id)");

		/*
		 * For reader's interface
		 */
        // Last read page
        db.execSQL("CREATE TABLE IF NOT EXISTS last_read_page(" +
                "user_id INTEGER, " +
                "book_id INTEGER, " +
                "file_seq INTEGER, " +
                "file_offset INTEGER )");

        // The last position is kept per user and book as a file sequence plus an offset within
        // that file.
        db.execSQL("CREATE INDEX idx_last_read_page ON last_read_page (user_id, book_id)");

        // Book page count
        db.execSQL("CREATE TABLE IF NOT EXISTS book_page_count(" +
                "book_id INTEGER, " +
                "orientation TEXT, " +
                "chapter_page_count TEXT, " +
                "total_page_count INTEGER )");

        // Page counts are keyed by book and orientation with no user column, so every user on the
        // device shares them.
        db.execSQL("CREATE INDEX idx_book_page_count ON book_page_count (book_id, orientation)");

        // Bookmark
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark(" +
                "user_id INTEGER, " + // User ID
                "book_id INTEGER, " + // Book ID
                "file_seq INTEGER, " + // File seq
                "total_page INTEGER, " + // Total page of book
                "page_offset INTEGER, " + // Bookmark page offset
                "name TEXT DEFAULT '', " + // Bookmark name
                "description TEXT, " + // Bookmark description
                "date TEXT, " + // Bookmark date (yyyy-MM-dd HH:mm:ss)
                "status TEXT, " + // "add" / "remove"
                "sync INTEGER )"); // Synced with server

        // Column order follows the bookmark queries, which always fix user_id, book_id and
        // file_seq and sometimes page_offset; the table has no primary key, so rows are told apart
        // only by these values.
        db.execSQL("CREATE INDEX idx_bookmark ON bookmark (user_id, book_id, file_seq, page_offset)");

        // Highlight
        db.execSQL("CREATE TABLE IF NOT EXISTS highlight(" +
                "highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_id INTEGER ," +
                "book_id INTEGER, " + // Book ID
                "file_seq INTEGER, " + // File seq
                "start_pos INTEGER, " + // start position
                "end_pos INTEGER, " + // end position
                "selected_text TEXT, " + //selected text
                "note_text TEXT, " + //noted text
                "color_code TEXT ," + // color_code
                "type TEXT, " +
                "timestamp TEXT, " +
                "status TEXT, " +
                "sync_status INTEGER )");
        // Unlike bookmark, highlight rows get an autoincrement highlight_id and record sync state
        // in sync_status rather than sync.
        db.execSQL("CREATE INDEX idx_highlight ON highlight (user_id, book_id, file_seq, start_pos, end_pos)");

        // Reading statistics
        db.execSQL("CREATE TABLE IF NOT EXISTS reading_statistics(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " + //Autoincrement ID
                "user_id TEXT, " + // User ID
                "book_id TEXT, " + // Book Id
                "layout TEXT, " + // Layout
                "page INTEGER, " + // Current Reading Page
                "total_page INTEGER, " + // Book Total Page
                "start_date TEXT, " + // Start Reading Time
                "end_date TEXT, " + //End Reading Time
                "max_page INTEGER )");
    }

    /**
     * Called when an existing file's version is below the one passed in. Only version 1 is
     * handled: it adds recent_add_date and its index, which onCreate already includes. Any other
     * old version throws, so opening the database fails. A schema change has to appear both in
     * onCreate and in a case here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        switch(oldVersion)
        {
            case 1:
                db.execSQL("ALTER TABLE user_books ADD recent_add_date INTEGER");
                db.execSQL("CREATE INDEX idx_user_books_5 ON user_books (recent_add_date)");
                break;

            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
