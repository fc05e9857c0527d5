/*
 * Reads a whole input stream as UTF-8 text, line by line, and closes the stream when done.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class StreamTextReader {
    private StringBuffer buffer = new StringBuffer("");

    // Read all text from stream with encoding in UTF-8; a read error reaches the caller
    public String readStream(InputStream inputStream) throws IOException {
        InputStreamReader iStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        // Closing the BufferedReader also closes the wrapped reader and the caller's input stream.
        try (BufferedReader bufferedReader = new BufferedReader(iStreamReader)) {
            String line;
            // The buffer is replaced on each call, so text from earlier calls does not carry over.
            buffer = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, gets the platform separator. On Android "a\r\nb"
                // comes back as "a\nb\n".
                buffer.append(line).append(System.getProperty("line.separator"));
            }
        }

        return buffer.toString();
    }
}
