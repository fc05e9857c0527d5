/*
 * Stores and queries one user's bookshelf in a local SQLite database: owned books, finished and
 * in-progress downloads, and reading highlights. Each method is static, builds its own helper on
 * the same database name and version, runs one or a few statements, and closes the connection when
 * done, so no state is kept between calls. Most methods scope rows to the user id read from app
 * preferences (default 0), while getUserBookIds, removeUserBook, removeUserBooks and saveUserBook
 * take the user id from an argument or from the book. Download rows written by the insert and
 * update methods are read back by loadBooks, isBookDownloaded, getExtractedPath and
 * getTotalDownloadSize, which join or check them against user_books. Many methods catch and
 * discard exceptions, so callers get a default value (0, an empty list, an empty string) instead
 * of an error.
 */
package air.net.hkedcity.apps.edbookshelf.database;

import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBook;
import air.net.hkedcity.apps.edbookshelf.model.LocationInfo;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no fields; every call is independent and reads the current user from preferences or from
 * its arguments.
 */
public class BookshelfDao {
    // get total download size
    public static long getTotalDownloadSize(Context context) {
        long totalSize = 0;
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
            SQLiteDatabase db = null;
            db = dbHelper.getReadableDatabase();
            // Only books that also have a downloaded_books row for the same user count. For
            // example, if the user owns book A of size 100 and book B of size 250 and only B is
            // downloaded, the sum is 250.
            Cursor cursor =  db.rawQuery("SELECT SUM(userBooks.size) AS TotalSize" +
                    " FROM user_books AS userBooks" +
                    " INNER JOIN downloaded_books AS downloadedBooks" +
                    " ON userBooks.user_id=downloadedBooks.user_id" +
                    " AND userBooks.book_id=downloadedBooks.book_id" +
                    " WHERE userBooks.user_id= ? ", new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0))});
            // An aggregate query without GROUP BY returns exactly one row, whose value is NULL
            // when nothing matches.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalSize = cursor.getLong(0);
            }
            cursor.close();
            dbHelper.close();
        }  catch (Exception e) {
            // can't select database
        }
        // Stays 0 when the query throws, because the exception is swallowed.
        return totalSize;
    }

    // get single downloading book
    public static LocationInfo getDownloadingBook(Context context, LibraryBean book) {
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        db = dbHelper.getReadableDatabase();

        // Stays null only if the query throws before the object is created; otherwise a
        // LocationInfo is always returned.
        LocationInfo downloadInfo = null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM downloading_books" +
                            " WHERE user_id= ?  AND book_id= ? ",
                    new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(book.getBookId())});

            downloadInfo = new LocationInfo();
            // With no matching row the returned object keeps its default field values, so callers
            // must inspect its fields rather than test for null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read if several rows share the same user and book.
                downloadInfo.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                downloadInfo.setDownloadStatus(cursor.getString(cursor.getColumnIndex("download_status")));
            }
            cursor.close();
        }  catch (Exception e) {
            // can't select database
        } finally {
            db.close();
            dbHelper.close();
        }
        return downloadInfo;
    }

    /**
     * Returns highlights that overlap a window: a row qualifies when it starts at or before
     * maxStartPos and ends at or after minEndPos. With maxStartPos 120 and minEndPos 80, spans
     * 50–90 and 100–200 qualify, but 10–70 does not because it ends before 80. Returns null, not
     * an empty list, if anything in the read throws.
     */
    public static ArrayList<Annotation> getHighlightsInRange(Context context, int bookId, int fileSeq, int maxStartPos, int minEndPos) {
        int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        ArrayList<Annotation> highlightsInRange = new ArrayList<>();
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Rows with status 'remove' are soft-deleted entries left by deleteHighlight and are
            // hidden here; results come back ordered by start position.
            Cursor cursor = db.rawQuery("SELECT * FROM highlight" +
                            " WHERE user_id = ? AND book_id = ? AND file_seq = ? AND start_pos <= ? AND end_pos >= ?" +
                            " AND status != 'remove' ORDER BY start_pos",
                    new String[]{String.valueOf(userId), String.valueOf(bookId), String.valueOf(fileSeq),
                            String.valueOf(maxStartPos), String.valueOf(minEndPos)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Annotation highlight = new Annotation();
                    highlight.setHighlightId(cursor.getInt(cursor.getColumnIndex("highlight_id")));
                    highlight.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                    // file_seq is read as text and parsed only when present
                    if (cursor.getString(cursor.getColumnIndex("file_seq")) != null) {
                        // Non-numeric text makes parseInt throw; the catch below then makes the
                        // whole method return null.
                        highlight.setFileSeq(Integer.parseInt(cursor.getString(cursor.getColumnIndex("file_seq"))));
                    }
                    highlight.setStartPos(cursor.getInt(cursor.getColumnIndex("start_pos")));
                    highlight.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
                    highlight.setSelectedText(cursor.getString(cursor.getColumnIndex("selected_text")));
                    highlight.setNoteText(cursor.getString(cursor.getColumnIndex("note_text")));
                    highlight.setColorCode(cursor.getString(cursor.getColumnIndex("color_code")));
                    highlight.setType(Annotation.typeOf(cursor.getString(cursor.getColumnIndex("type"))));
                    // This reader loads sync_status but not timestamp, unlike
                    // getHighlightsForFile, which does the opposite.
                    highlight.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));

                    highlightsInRange.add(highlight);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // Any partially filled list is discarded; the finally block still closes the helper.
            return null;
        } finally {
            dbHelper.close();
        }
        return highlightsInRange;
    }

    /**
     * Uses the uid argument rather than the stored preference, so it can list books for any user.
     * Returns an empty list when nothing matches or the query fails.
     */
    public static List<Integer> getUserBookIds(Context context, int uid) {
        List<Integer> bookIds = new ArrayList<Integer>();
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT book_id" +
                            " FROM user_books" +
                            " WHERE user_id= ? ", new String[]{String.valueOf(uid)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    bookIds.add(cursor.getInt(cursor.getColumnIndex("book_id")));
                } while(cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            // can't select database
        }
        return bookIds;
    }

    /**
     * Deletes only the user_books row; downloads, highlights, bookmarks and the last-read page for
     * that book are left alone (see deleteBookData and removeDownloadedBook).
     */
    public static void removeUserBook(Context context, int uid, int bookId) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("user_books",
                "user_id= ? AND book_id= ? ",
                new String[]{String.valueOf(uid), String.valueOf(bookId)});
        db.close();
        dbHelper.close();
    }

    /**
     * New highlights start with status 'add' and sync_status 0, marking them as not yet synced;
     * deleteHighlight relies on that 0 to delete such rows outright instead of soft-deleting them.
     * The highlight_id column is not set here, so the database supplies it.
     */
    public static void insertHighlight(Context context, int startPos, int endPos,
                                       String selectedText, int bookId, int fileSeq, String type, String noteText, String colorCode) {
        // Get the current UTC time in the format "yyyy-MM-dd HH:mm:ss"
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Without this the formatter would use the device's default zone; Locale.ENGLISH keeps the
        // digits ASCII so stored timestamps compare consistently.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = utcFormat.format(new java.util.Date());

        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The user comes from preferences, so the highlight is filed under whoever is
            // currently logged in.
            values.put("user_id", AppUtils.getPrefInt(context, "SP_USER_ID", 0));
            values.put("book_id", bookId);
            values.put("file_seq", fileSeq);
            values.put("start_pos", startPos);
            values.put("end_pos", endPos);
            values.put("selected_text", selectedText);
            values.put("note_text", noteText);
            values.put("color_code", colorCode);
            values.put("type", type);
            values.put("timestamp", utcTime);
            values.put("status", "add");
            values.put("sync_status", 0);

            db.insert("highlight", null, values);
            db.close();
            dbHelper.close();
        } catch (Exception e) {
            // can't select database
        }
    }

    /**
     * The caller chooses which columns change; the row is matched by highlight_id alone, not by
     * user or book. status and sync_status change only if the caller puts them in values.
     */
    public static void updateHighlight(Context context, int highlightId, ContentValues values) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.update("highlight", values, "highlight_id= ?", new String[]{String.valueOf(highlightId)});
        db.close();
        dbHelper.close();
    }

    /**
     * Inserts the book when no row exists for its user and book, rewrites every column when any
     * version, expiry or recently-added field differs, and otherwise writes at most the
     * recent_date column.
     */
    public static void saveUserBook(Context context, LibraryBook lb) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        // db1 serves the lookup and db2 the writes; the try-with-resources closes both on exit and
        // the finally block closes the helper.
        try(SQLiteDatabase db1 = dbHelper.getReadableDatabase();
             SQLiteDatabase db2 = dbHelper.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("user_id", lb.getUserId());
            values.put("book_id", lb.getBookId());
            values.put("title", lb.getTitle());
            values.put("author", lb.getAuthor());
            // The description column is filled from the summary and the category column from the
            // language; booleans are stored as 1 or 0.
            values.put("description", lb.getSummary());
            values.put("category", lb.getLanguage());
            values.put("type", lb.getType());
            values.put("size", lb.getSize());
            values.put("cover_url", lb.getCoverUrl());
            values.put("tts", lb.isTts() ? 1 : 0);
            values.put("metadata_version", lb.getMetadataVer());
            values.put("content_version", lb.getContentVer());
            values.put("cover_version", lb.getCoverVer());
            values.put("expiry_Date", lb.getExpiry());
            values.put("expiry_status", lb.isExpired() ? 1 : 0);
            values.put("recent_date", lb.getRecent());
            values.put("recent_add_date", lb.getRecentAdd());

            String whereClause = null;
            boolean exist = false;
            Cursor cursor = null;
            try {
                // IFNULL turns a missing recent_add_date into -1 so it can still be compared as an
                // int. If the stored value is NULL and the incoming one is 0, -1 differs from 0
                // and the full-update branch runs.
                cursor = db1.rawQuery("SELECT metadata_version, " +
                                "content_version, " +
                                "cover_version, " +
                                "expiry_Date, " +
                                "expiry_status, " +
                                "recent_date, " +
                                "IFNULL(recent_add_date, -1) AS recent_add_date" +
                                " FROM user_books" +
                                " WHERE user_id = ?  AND book_id = ? ",
                        new String[]{String.valueOf(lb.getUserId()), String.valueOf(lb.getBookId())});
                // exist stays false if the query throws as well, which sends the book down the
                // insert branch.
                if (cursor.getCount() > 0) {
                    exist = true;
                }
            } catch (Exception e) {
                // can't select database
            }

            if (exist) {
                cursor.moveToFirst();
                // All six compared fields must match for the row to count as unchanged;
                // expiry_status is compared as 0/1 to match how it was stored.
                if(cursor.getInt(cursor.getColumnIndex("metadata_version")) == lb.getMetadataVer()
                        && cursor.getInt(cursor.getColumnIndex("content_version"))  == lb.getContentVer()
                        && cursor.getInt(cursor.getColumnIndex("cover_version"))  == lb.getCoverVer()
                        && cursor.getString(cursor.getColumnIndex("expiry_Date")).equals(lb.getExpiry())
                        && cursor.getInt(cursor.getColumnIndex("expiry_status")) == (lb.isExpired() ? 1 : 0)
                        && cursor.getInt(cursor.getColumnIndex("recent_add_date")) == lb.getRecentAdd()) {
                    // A recent value of 0 never overwrites a stored recent_date in this branch.
                    // Example: stored 5, incoming 9 writes 9; incoming 0 writes nothing.
                    if (lb.getRecent() != 0 && cursor.getInt(cursor.getColumnIndex("recent_date")) != lb.getRecent()) {
                        // values is replaced so only recent_date is written, leaving every other
                        // column as stored.
                        values = new ContentValues();
                        values.put("recent_date", lb.getRecent());
                        whereClause =  "user_id=" + lb.getUserId()
                                + " AND book_id=" + lb.getBookId();
                        db2.update("user_books", values, whereClause, null);
                    }
                } else {
                    whereClause =  "user_id=" + lb.getUserId()
                            + " AND book_id=" + lb.getBookId();
                    // Writes the full set of columns, including a recent_date of 0 if that is what
                    // the book carries.
                    db2.update("user_books", values, whereClause, null);
                }
            } else {
                db2.insert("user_books", null, values);
            }

            // cursor is null only when rawQuery itself threw.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // can't select database
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Marks a book as downloaded for the current user and records where its content was extracted;
     * the downloading_books row for the same book is not touched here.
     */
    public static void insertDownloadedBook(Context context, LibraryBean book, String extractedPath) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(context, "SP_USER_ID", 0));
            values.put("book_id", book.getBookId());
            values.put("extracted_path", extractedPath);
            db.insert("downloaded_books", null, values);
            db.close();
        } catch (Exception e) {
            // can't select database
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Deletes every row of the named table for all users; the name is passed straight through as
     * the table name.
     */
    public static void clearTable(Context context, String tableName) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
        dbHelper.close();
    }

    // filter = bookshelftype based on different book status:
    // 0: for unexpired books
    // 1: for unexpired downloaded books
    // 2: for unexpired but not downloaded books
    // 3: for expired books
    // 4: for downloaded books
    public static void loadBooks(Context context, ArrayList<LibraryBean> bookArrayList, int filter) {
        // The caller's list is filled in place and cleared first, so a failed query leaves it
        // empty, or partly filled if a row fails mid-loop.
        bookArrayList.clear();
        String query = "";
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = null;
        try {
            dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
            db = dbHelper.getReadableDatabase();
            String filterQuery;
            Cursor cursor;

            // Picks the join: filter 0 keeps every owned book and leaves extracted_path NULL for
            // ones not downloaded; filters 1 and 4 keep only downloaded books; filters 2 and 3
            // force extracted_path to NULL. For a filter outside 0–4 the query stays empty, the
            // statement fails and the handler below leaves the list empty.
            switch (filter) {
                case 0:
                    query = "SELECT userBooks.*, downloadedBooks.extracted_path FROM user_books AS userBooks" +
                            " LEFT JOIN downloaded_books AS downloadedBooks" +
                            " ON userBooks.user_id=downloadedBooks.user_id" +
                            " AND userBooks.book_id=downloadedBooks.book_id";
                    break;
                case 1:
                case 4:
                    query = "SELECT userBooks.*, downloadedBooks.extracted_path FROM user_books AS userBooks" +
                            " INNER JOIN downloaded_books AS downloadedBooks" +
                            " ON userBooks.user_id=downloadedBooks.user_id" +
                            " AND userBooks.book_id=downloadedBooks.book_id";
                    break;
                case 2:
                case 3:
                    query = "SELECT userBooks.*, NULL AS extracted_path" +
                            " FROM user_books AS userBooks";
                    break;
            }

            Date currentDateTime = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // expiry_Date is compared to this string as text, which follows date order only while
            // both use the same fixed-width year-first layout.
            String currentUTC = dateFormat.format(currentDateTime);

            switch (filter) {
                case 0:
                case 1:
                    // Unexpired means expiry_status 0 and either an empty expiry or one strictly
                    // later than now; an expiry equal to now counts as expired.
                    filterQuery = " WHERE userBooks.user_id= ? " +
                            " AND userBooks.expiry_status=0" +
                            " AND (userBooks.expiry_Date='' OR userBooks.expiry_Date> ? )";
                    query += filterQuery;
                    cursor = db.rawQuery(query, new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(currentUTC)});
                    break;

                case 2:
                    // NOT EXISTS drops any owned book that has a downloaded_books row for the same
                    // user.
                    filterQuery = " WHERE userBooks.user_id= ? " +
                            " AND userBooks.expiry_status=0" +
                            " AND (userBooks.expiry_Date='' OR userBooks.expiry_Date> ? )" +
                            " AND NOT EXISTS (SELECT 1 FROM downloaded_books AS downloadedBooks" +
                            " WHERE downloadedBooks.user_id=userBooks.user_id" +
                            " AND downloadedBooks.book_id=userBooks.book_id)";
                    query += filterQuery;
                    cursor = db.rawQuery(query, new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(currentUTC)});
                    break;

                case 3:
                    // The expired test is the other side of the unexpired one, except that a NULL
                    // expiry_Date matches neither, because comparisons with NULL are never true;
                    // such a book appears here only when expiry_status is 1.
                    filterQuery = " WHERE userBooks.user_id= ? " +
                            " AND (userBooks.expiry_status=1" +
                            " OR (userBooks.expiry_Date<>''" +
                            " AND userBooks.expiry_Date<= ? ))";
                    query += filterQuery;
                    cursor = db.rawQuery(query, new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(currentUTC)});
                    break;

                case 4:
                default:
                    // Filter 4 applies no expiry test, so downloaded books come back whether or
                    // not they have expired.
                    filterQuery = " WHERE userBooks.user_id= ? ";
                    query += filterQuery;
                    cursor = db.rawQuery(query, new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0))});
                    break;
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    LibraryBean bookObject = new LibraryBean();
                    bookObject.setExpiryDate(cursor.getString(cursor.getColumnIndex("expiry_Date")));
                    bookObject.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                    bookObject.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    bookObject.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                    // size is read as text even though getTotalDownloadSize sums it as a number.
                    bookObject.setFileSize(cursor.getString(cursor.getColumnIndex("size")));
                    bookObject.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
                    // Only filter 3 sets the expired flag; filter 4 can return expired books
                    // without it.
                    if (filter == 3) {
                        bookObject.setExpired(true);
                    }
                    bookObject.setRecentDate(cursor.getInt(cursor.getColumnIndex("recent_date")));
                    bookObject.setRecentAdd(cursor.getInt(cursor.getColumnIndex("recent_add_date")));
                    bookObject.setExtractedPath(cursor.getString(cursor.getColumnIndex("extracted_path")));
                    // Downloaded is inferred from a non-null path, so books listed under filters 2
                    // and 3 are never marked downloaded, even expired ones that do have files.
                    if (bookObject.getExtractedPath() != null) {
                        bookObject.setDownloaded(true);
                    }
                    bookArrayList.add(bookObject);
                } while (cursor.moveToNext());
            }

            cursor.close();
            dbHelper.close();
        } catch(Exception e) {
            // can't select database or create database table
        }
    }

    /**
     * Reads the live highlights of one file of a book, ordered by start position. Unlike
     * getHighlightsInRange it reads file_seq as an int and loads timestamp instead of sync_status;
     * on failure it returns whatever rows were read before the error.
     */
    public static ArrayList<Annotation> getHighlightsForFile(Context context, int bookId, int fileIdx) {
        int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        ArrayList<Annotation> highlights = new ArrayList<>();
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity", null, 2);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            Cursor cursor = db.rawQuery("SELECT * FROM highlight" +
                            " WHERE user_id = ? AND book_id" +
                            " = ? AND file_seq" +
                            " = ? AND status != 'remove' " +
                            " ORDER BY file_seq, start_pos", new String[]{String.valueOf(userId), String.valueOf(bookId), String.valueOf(fileIdx)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Annotation highlight = new Annotation();
                    highlight.setHighlightId(cursor.getInt(cursor.getColumnIndex("highlight_id")));
                    highlight.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                    highlight.setFileSeq(cursor.getInt(cursor.getColumnIndex("file_seq")));
                    highlight.setStartPos(cursor.getInt(cursor.getColumnIndex("start_pos")));
                    highlight.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
                    highlight.setSelectedText(cursor.getString(cursor.getColumnIndex("selected_text")));
                    highlight.setNoteText(cursor.getString(cursor.getColumnIndex("note_text")));
                    highlight.setColorCode(cursor.getString(cursor.getColumnIndex("color_code")));
                    highlight.setType(Annotation.typeOf(cursor.getString(cursor.getColumnIndex("type"))));
                    highlight.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));

                    highlights.add(highlight);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            dbHelper.close();
        } catch (Exception e) {
        }

        return highlights;
    }
    /**
     * Empties six tables for all users; downloaded_books is not among them, so download records
     * survive this call.
     */
    public static void clearAllTables(Context context) {
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        db = dbHelper.getWritableDatabase();
        db.delete("highlight", null, null);
        db.delete("bookmark", null, null);
        db.delete("user_books", null, null);
        db.delete("downloading_books", null, null);
        db.delete("last_read_page", null, null);
        db.delete("book_page_count", null, null);
        db.close();
        dbHelper.close();
    }

    /**
     * Removes every owned-book row for uid in one statement; other per-book tables are untouched.
     */
    public static void removeUserBooks(Context context, int uid) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("user_books",
                "user_id= ? ",
                new String[]{String.valueOf(uid)});
        db.close();
        dbHelper.close();
    }

    /**
     * Starts tracking an in-progress download with the given status; updateDownloadingBook changes
     * that status, getDownloadingBook reads it and removeDownloadingBook clears it.
     */
    public static void insertDownloadingBook(Context context, LibraryBean book, String status) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(context, "SP_USER_ID", 0));
            values.put("book_id", book.getBookId());
            values.put("download_status", status);

            db.insert("downloading_books", null, values);
            db.close();
        } catch (Exception e) {
            // can't select database
        } finally {
            dbHelper.close();
        }
    }

    public static void deleteHighlight(Context context, int highlightId) {
        // Highlights already synced (sync_status 1) are kept with status 'remove' so readers hide
        // them while the marker remains in the table. A highlight fresh from insertHighlight has
        // sync_status 0, so the update matches no row and the row is deleted instead.
        try {
            BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity", null, 2);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("status", "remove");

            // Update records where sync_status is 1 (synced)
            int rowsAffected = db.update(
                    "highlight",
                    values,
                    "highlight_id = ? AND " +
                            "sync_status = 1 ",
                    new String[]{String.valueOf(highlightId)}
            );

            // If no synced record was marked as removed, delete the record
            if (rowsAffected <= 0) {
                db.delete("highlight",
                        "highlight_id= ? ",
                        new String[]{String.valueOf(highlightId)});
            }

            // Close database and helper
            db.close();
            dbHelper.close();
        }  catch (Exception e) {
            // can't select database
        }
    }

    /**
     * Matches on the current user and book and rewrites user_id and book_id with the same values,
     * so only download_status actually changes. When no row exists nothing is written; this does
     * not insert.
     */
    public static void updateDownloadingBook(Context context, LibraryBean book, String status) {
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", AppUtils.getPrefInt(context, "SP_USER_ID", 0));
            values.put("book_id", book.getBookId());
            values.put("download_status", status);

            db.update("downloading_books", values,
                    "user_id= ? AND book_id= ?",
                    new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(book.getBookId())});
            db.close();
        } catch (Exception e) {
            // can't select database
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Returns every live highlight in the book across all files, ordered by file then start
     * position. It loads timestamp and sync_status but not color_code.
     */
    public static ArrayList<Annotation> getHighlightsByBook(Context context, int bookId) {
        int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        ArrayList<Annotation> highlights = new ArrayList<>();
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM highlight" +
                            " WHERE user_id = ? AND book_id = ? " +
                            " AND status != 'remove' " +
                            "Order by file_seq, start_pos",
                    new String[]{String.valueOf(userId), String.valueOf(bookId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Annotation highlight = new Annotation();
                    highlight.setHighlightId(cursor.getInt(cursor.getColumnIndex("highlight_id")));
                    highlight.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
                    highlight.setFileSeq(cursor.getInt(cursor.getColumnIndex("file_seq")));
                    highlight.setStartPos(cursor.getInt(cursor.getColumnIndex("start_pos")));
                    highlight.setEndPos(cursor.getInt(cursor.getColumnIndex("end_pos")));
                    highlight.setSelectedText(cursor.getString(cursor.getColumnIndex("selected_text")));
                    highlight.setNoteText(cursor.getString(cursor.getColumnIndex("note_text")));
                    highlight.setType(Annotation.typeOf(cursor.getString(cursor.getColumnIndex("type"))));
                    highlight.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                    highlight.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));

                    highlights.add(highlight);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // can't select database or create database table
        } finally {
            dbHelper.close();
        }
        return highlights;
    }

    /**
     * Only tests whether a row exists for the current user and book; it returns false as well if
     * the query throws.
     */
    public static boolean isBookDownloaded(Context context, int bookId) {
        boolean downloaded = false;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT 1 FROM downloaded_books" +
                            " WHERE user_id= ?  AND book_id= ? ",
                    new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(bookId)});

            if(cursor.getCount() > 0) {
                downloaded = true;
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
        } finally {
            dbHelper.close();
        }
        return downloaded;
    }

    /**
     * Returns an empty string when no downloaded_books row exists for the current user and book,
     * or when the query fails.
     */
    public static String getExtractedPath(Context context, int bookId) {
        String unzipFilePath = "";
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT extracted_path" +
                            " FROM downloaded_books" +
                            " WHERE user_id= ?  AND book_id= ? ",
                    new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(bookId)});

            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                unzipFilePath = cursor.getString(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
        } finally {
            dbHelper.close();
        }
        return unzipFilePath;
    }

    /**
     * Hard-deletes the current user's highlights, bookmarks and last-read page for one book,
     * including synced highlights that deleteHighlight would only have marked. The owned-book,
     * download and page-count rows stay.
     */
    public static void deleteBookData(Context context, int bookId) {
        int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        db = dbHelper.getWritableDatabase();
        db.delete("highlight",
                "user_id= ? AND book_id= ? ",
                new String[]{String.valueOf(userId), String.valueOf(bookId)});

        db.delete("bookmark",
             "user_id= ? AND book_id= ? ",
             new String[]{String.valueOf(userId), String.valueOf(bookId)});

        db.delete("last_read_page",
            "user_id= ? AND book_id= ? ",
            new String[]{String.valueOf(userId), String.valueOf(bookId)});

        db.close();
        dbHelper.close();
    }

    /**
     * After this, isBookDownloaded reports false, loadBooks treats the book as not downloaded, and
     * its size drops out of getTotalDownloadSize; files on disk are not touched here.
     */
    public static void removeDownloadedBook(Context context, int bookId) {
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        db = dbHelper.getWritableDatabase();
        db.delete("downloaded_books",
                "user_id= ? AND book_id= ? ",
                new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(bookId)});
        db.close();
        dbHelper.close();
    }


    /**
     * Ends tracking of an in-progress download for the current user; a missing row is simply a
     * no-op delete.
     */
    public static void removeDownloadingBook(Context context, int bookId) {
        SQLiteDatabase db = null;
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity",  null, 2);
        db = dbHelper.getReadableDatabase();
        try {
            db.delete("downloading_books",
                    "user_id= ? AND book_id= ? ",
                    new String[]{String.valueOf(AppUtils.getPrefInt(context, "SP_USER_ID", 0)), String.valueOf(bookId)});
            db.close();
        } catch (Exception e) {
            // can't select database
        } finally {
            dbHelper.close();
        }
    }

}
