package air.net.hkedcity.apps.edbookshelf.service.statistics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import air.net.hkedcity.apps.edbookshelf.api.SoapClient;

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
                if (body.getString("Status").equals("0"))
                    service.clearStatistics(data.getJSONArray("id"));
            }
        } catch (Exception ex) {}
    }
}
