package air.net.hkedcity.apps.edbookshelf.reader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole stream as UTF-8 text.
 */
public class StreamTextReader {
    private StringBuffer buffer = new StringBuffer("");

    // Read all text from stream with encoding in UTF-8
    public String readStream(InputStream fIs) {
        try {
            InputStreamReader iStreamReader = new InputStreamReader(fIs, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(iStreamReader);
            String line;
            buffer = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, gets the platform line separator appended, so
                // output always ends with one when non-empty.
                buffer.append(line).append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
        } catch (Exception oEx) {

        }

        // On a read error, whatever was read before the failure is returned.
        return buffer.toString();
    }
}
