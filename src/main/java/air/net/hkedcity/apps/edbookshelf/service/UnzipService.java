/*
 * Unpacks the bundled mathjax.zip asset into a mathjax folder under the app's files directory,
 * either on the service's worker thread or by a direct call to the static method. The asset is
 * first copied to mathjax.zip in the files directory, because ZipExtractor reads from a file path
 * and extracts into the sibling folder named after the zip minus its last four characters, which
 * is the mathjax folder made just before.
 */
package air.net.hkedcity.apps.edbookshelf.service;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnzipService extends IntentService {

    public UnzipService() {
        super("UnzipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        unzipMathJax(this);
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void unzipMathJax(Context context) {
        try {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/mathjax");
            // The folder's existence is the only marker, so a failed run removes it and a later run
            // extracts again.
            if (!file.exists()) {
                file.mkdir();
                try (InputStream in = context.getAssets().open("mathjax.zip");
                     OutputStream out = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/mathjax.zip")) {
                    copyStream(in, out);
                }
                // Extraction runs inside the constructor, so any IOException it raises reaches the
                // catch below.
                new ZipExtractor(context.getFilesDir().getAbsolutePath() + "/mathjax.zip");
            }
        } catch (IOException e) {
            AppUtils.deleteRecursively(new File(context.getFilesDir().getAbsolutePath() + "/mathjax"));
        }
    }
}
