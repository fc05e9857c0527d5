package air.net.hkedcity.apps.edbookshelf.service.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import air.net.hkedcity.apps.edbookshelf.api.SoapClient;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;

public class BackgroundTaskScheduler {

    public void upload(Context context) {
        try {
            NoteSyncService service = new NoteSyncService(context);
            JSONObject data = service.readStatistics();
            JSONArray statistics = data.getJSONArray("data");
            // No request is sent when nothing is stored. Any failure, including a missing "data"
            // key, ends the upload silently and keeps the local records.
            if (statistics.length() > 0) {
                SoapClient client = new SoapClient(context);
                String json = statistics.toString();
                JSONObject body = new JSONObject(client.readingStatistics(json));
                // Local records are dropped only once the server reports status "0", and only those
                // sent: a record added during the upload stays for the next one.
                if (body.getString("Status").equals("0")) {
                    JSONArray ids = data.getJSONArray("id");
                    SQLiteDatabase db = new BookshelfDbHelper(context, "BookshelfData", null, 2).getWritableDatabase();
                    for (int i = 0; i < ids.length(); i++)
                        db.delete("reading_statistics", "id = ?", new String[]{ ids.getString(i) });
                    db.close();
                }
            }
        } catch (Exception ex) {}
    }
}
