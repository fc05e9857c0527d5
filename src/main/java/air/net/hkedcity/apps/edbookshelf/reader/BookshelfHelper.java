/*
 * Keeps the reader's shared state in static fields that every caller reads and changes directly.
 * It also has two helpers. setAppLocale applies the saved language preference to both the default
 * locale and the app resources. updateRecentDate stamps the current user's row for a book with the
 * current time in seconds.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class BookshelfHelper {
    public enum BookType { NORMAL_BOOK, FIXEDLAYOUT_HTML };
    public enum OrientationMode { NONE, LANDSCAPE, PORTRAIT, BOTH, AUTO };

    public static boolean isFixedLayout, isSearching, isPlaying, isPaused, resetSearchResults, repeatSearch, restoreLastReadPage;
    public static int filterIndex, lastIndex, sortIndex;
    public static BookType bookType;
    public static OrientationMode orientation;

    public static String currentLanguage;
    public static boolean hasPendingSearch, isMinFontSize, isMaxFontSize;
    public static String pendingSearchKeyword;
    public static String searchQuery = "";

    public static void setAppLocale(Context context) {
        String lang = AppUtils.getPrefString(context, "SP_LANG_CHANGE", "zh");
        // The value "zh", which is also the default when the preference is unset, gets region HK.
        // Any other code becomes a language-only locale, e.g. "en" gives Locale("en").
        Locale locale = lang.equals("zh") ? new Locale(lang, "HK") : new Locale(lang);
        // Both the JVM default and the resource configuration are set, so Locale-aware formatting
        // and Android resource lookup both follow the chosen language.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static void updateRecentDate(Context context, int bookId) {
        // Update history
        BookshelfDbHelper dbHelper = new BookshelfDbHelper(context, "HKEdCity", null, 2);

        ContentValues val = new ContentValues();
        // Integer division turns milliseconds into whole seconds, e.g. 12,345 ms gives 12. The UTC
        // zone does not change the epoch millisecond value.
        val.put("recent_date", Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the row matching both the stored user id (0 if none is saved) and this book id
        // changes. If no row matches, nothing is updated.
        db.update("user_books", val, "user_id = ? AND book_id = ? ", new String[]{"" + AppUtils.getPrefInt(context, "SP_USER_ID", 0), "" + bookId});
        db.close();
    }

    public static boolean hasAudio = false;
    public static boolean hasVideo = false;
    public static boolean isPageOneSelected = false;
    public static boolean addFixedLayoutScript = true;
    /**
     * final fixes only the list reference, so its contents can still be added to and cleared.
     */
    public static final ArrayList<Integer> selectedPositions = new ArrayList<>();
    public static ArrayList<Object> spineItems = new ArrayList<>();
    public static HashMap<String, String> mediaOverlays = new HashMap<>();
    public static ArrayList<Object> tocItems = new ArrayList<>();
    public static ArrayList<Chapter> parsedItems = new ArrayList<>();

    public static int previousPageCount = 0;
    public static String bookFolder;
    public static String fixedLayoutFolder = "";
    public static String filesDirName = "HKedCity_files/";
    public static String opfFolder = "";
}
