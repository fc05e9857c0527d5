/*
 * Brings the local shelf in line with the server's book list for the stored user. On the
 * background thread it fetches the list, deletes local data for books the server no longer lists,
 * and saves one LibraryBook per listed entry. Once the task completes, it either asks the listener
 * to reload or replaces the current screen with MyLibrary. Most failures are swallowed, so
 * onPostExecute runs whether or not the sync succeeded.
 */
package air.net.hkedcity.apps.edbookshelf.task;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.library.LibraryCallbacks;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBook;
import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLibraryTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private LibraryCallbacks listener;

    public SyncLibraryTask(Context context) {
        this.context = context;
    }

    public SyncLibraryTask(Context context, LibraryCallbacks listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The user id falls back to 0 when none is stored, and it is used both to find local books
        // and to tag saved ones.
        final int userId = AppUtils.getPrefInt(context, "SP_USER_ID", 0);
        SoapClient instance = new SoapClient(context);
        String response = instance.userBooks();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            final String status = jsonResponse.getString("Status");
            // Only Status "0" is treated as success; any other value shows the error code and
            // saves nothing.
            if (status.equals("0")) {
                final String coverUrl = jsonResponse.getString("CoverPath");
                // The Book value is read as a string and then parsed again as a JSON array.
                final String bookArray = jsonResponse.getString("Book");
                Date currentTime = null;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                // Time is optional, but when present it must match the pattern above, or the
                // ParseException ends the whole sync through the outer catch.
                if (jsonResponse.has("Time"))
                    currentTime = formatter.parse(jsonResponse.getString("Time"));
                JSONArray jsonArray = new JSONArray(bookArray);
                if (jsonArray.length() > 0) {

                    // Delete local copies of books that are no longer in the user's list
                    List<Integer> localBookList = BookshelfDao.getUserBookIds(context, userId);
                    // Each local id is searched for among the server's IDs. For local ids 3 and 5
                    // and server IDs 5 and 7, only book 3 is removed, and 5 and 7 are then saved
                    // by the next loop.
                    for (int bookId : localBookList) {
                        boolean localCopy = false;
                        for (int i = 0; i < jsonArray.length(); i++)
                            if (jsonArray.getJSONObject(i).getInt("ID") == bookId) {
                                localCopy = true;
                                break;
                            }
                        if (!localCopy) {
                            // The removals run in this order inside one try, so a failure stops
                            // the remaining steps for that book only, and the loop moves on to the
                            // next id.
                            try {
                                String extractedPath = BookshelfDao.getExtractedPath(context, bookId);
                                AppUtils.deleteRecursively(new File(extractedPath));
                                BookshelfDao.deleteBookData(context, bookId);
                                BookshelfDao.removeDownloadedBook(context, bookId);
                                BookshelfDao.removeDownloadingBook(context, bookId);
                                BookshelfDao.removeUserBook(context, userId, bookId);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // A missing or mistyped required key in any entry throws, which skips that
                    // entry and every later one, because the catch is outside the loop.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        LibraryBook book = new LibraryBook();
                        book.setUserId(userId);
                        book.setBookId(jsonObject.getInt("ID"));
                        book.setTitle(jsonObject.getString("Title"));
                        book.setAuthor(jsonObject.getString("Author"));
                        book.setSummary("");
                        book.setLanguage("");
                        book.setType(jsonObject.getInt("Type"));
                        book.setSize(jsonObject.getInt("Size"));
                        book.setCoverUrl(coverUrl + jsonObject.getString("Cover"));
                        if (jsonObject.has("TTS")) {
                            book.setTts(jsonObject.getInt("TTS") == 1);
                        }
                        book.setMetadataVer(jsonObject.getInt("MetadataVer"));
                        book.setContentVer(jsonObject.getInt("ContentVer"));
                        book.setCoverVer(jsonObject.getInt("CoverVer"));
                        book.setExpiry(jsonObject.getString("Expiry"));
                        // When Time was absent, currentTime is null and before throws, so the book
                        // stays not expired; an unparseable Expiry has the same result.
                        boolean expired = false;
                        try {
                            expired = formatter.parse(jsonObject.getString("Expiry")).before(currentTime);
                        } catch (Exception ignored) {
                        }
                        book.setExpired(expired);
                        book.setRecent(jsonObject.getInt("Recent"));
                        book.setRecentAdd(jsonObject.getInt("RecentAdd"));

                        BookshelfDao.saveUserBook(context, book);
                    }
                } else
                    BookshelfDao.removeUserBooks(context, userId);
            } else {
                // doInBackground is off the UI thread, so the error message is posted through the
                // Activity; the cast means context must be an Activity, and otherwise the
                // exception is swallowed.
                Objects.requireNonNull((Activity) context).runOnUiThread(() -> showError(status));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void showError(String errorCode) {
        AppUtils.showMessage(
                context,
                String.format(context.getResources().getString(R.string.errCode), errorCode)
        );
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Without a listener, the current Activity finishes and MyLibrary is started, even when
        // the sync failed.
        if (listener != null)
            listener.reloadBooks();
        else {
            ((Activity) context).finish();
            Intent i = new Intent(context, MyLibrary.class);
            context.startActivity(i);
        }
    }
}
