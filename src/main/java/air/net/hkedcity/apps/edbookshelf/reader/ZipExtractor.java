/*
 * Unpacks a ZIP stream into a folder, decoding entry names as Big5 and creating parent folders as
 * needed. An entry is skipped when its canonical output path does not start with the folder's
 * canonical path plus a separator. Each file entry is copied in 2048-byte chunks. It returns true
 * after the last entry and false on any exception, by which point earlier entries may already be
 * written.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ZipExtractor {
    private static ZipArchiveInputStream openZipStream(InputStream inputStream) {
        return new ZipArchiveInputStream(inputStream, "BIG5");
    }

    private static boolean isInsideFolder(String basePath, String outputPath) throws IOException {
        String target = new File(outputPath).getCanonicalPath();
        // With folder "/data/b", entry "../c.txt" resolves to "/data/c.txt", which lacks the
        // prefix "/data/b/", so it is skipped.
        return target.startsWith(basePath);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean extractZip(InputStream inputStream, String folder) {
        try (ZipArchiveInputStream inputZip = openZipStream(inputStream)) {

            File dir = new File(folder);

            if (!dir.exists())
                dir.mkdirs();

            String basePath = new File(folder + File.separator).getCanonicalPath();
            // The trailing separator makes a sibling such as "/data/b2/x" fail the prefix test
            // against "/data/b/".
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;

            ZipArchiveEntry entry;
            while ((entry = inputZip.getNextZipEntry()) != null) {
                String outputPath = folder + File.separator + entry.getName();
                if (!isInsideFolder(basePath, outputPath))
                    continue;
                // For a directory entry "img/", File drops the trailing slash, so only the parent
                // is made. An empty directory is therefore not created here.
                new File(outputPath).getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    try (BufferedOutputStream bufferStream = new BufferedOutputStream(new FileOutputStream(outputPath), 2048)) {
                        byte[] data = new byte[2048];
                        int count;
                        // read returns -1 at the end of the current entry, not the archive, so
                        // this loop copies exactly one entry.
                        while ((count = inputZip.read(data, 0, 2048)) != -1) {
                            bufferStream.write(data, 0, count);
                        }

                        bufferStream.flush();
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
