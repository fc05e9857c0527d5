/*
 * Restores an embedded font in place by XORing its first bytes, at most 1040, with the SHA-1
 * digest of the book identifier.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.digest.DigestUtils;

public class FontDeobfuscator {

    public static void xorWithKey(File fontFile, String appSpecKey) throws IOException {

        RandomAccessFile raf = new RandomAccessFile(fontFile, "rw");


        // A 600-byte file is processed whole; a larger one only in its first 1040 bytes.
        int prefixLength = Math.min(1040, (int) raf.length());

        byte[] key = deriveKey(appSpecKey);
        byte[] buf = new byte[prefixLength];

        //read up to the first 1040 bytes
        raf.read(buf, 0, prefixLength);

        for (int i = 0; i < prefixLength; i++) {
            // The 20-byte digest repeats over the prefix: byte 25 uses key[5].
            buf[i] = (byte) (buf[i] ^ key[i % key.length]);
        }

        // write back to raf
        raf.seek(0);
        raf.write(buf, 0, prefixLength);
        raf.close();
    }

    private static byte[] deriveKey(String appSpecKey) {

        // Space, tab, CR and LF are removed before hashing.
        String fMatch = appSpecKey.replace(" ", "");
        fMatch = fMatch.replace("\t", "");
        fMatch = fMatch.replace("\r", "");
        fMatch = fMatch.replace("\n", "");

        return DigestUtils.sha(fMatch);

    }
}
