package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.codec.digest.DigestUtils;

public class FontDeobfuscator {

    public static void xorWithKey(File fontFile, String appSpecKey) throws IOException {

        RandomAccessFile raf = new RandomAccessFile(fontFile, "rw");


        int prefixLength = Math.min(1040, (int) raf.length());

        byte[] key = deriveKey(appSpecKey);
        byte[] buf = new byte[prefixLength];
        int val = buf.length;
        int kl = key.length;

        //read up to the first 1040 bytes
        raf.read(buf, 0, val);

        for (int i = 0; i < val; i++) {
            int cr = key[i % kl];
            buf[i] = (byte) (buf[i] ^ cr);
        }

        // write back to raf
        raf.seek(0);
        raf.write(buf, 0, val);
        raf.close();
    }

    private static byte[] deriveKey(String appSpecKey) {

        String fMatch = appSpecKey.replace(" ", "");
        fMatch = fMatch.replace("\t", "");
        fMatch = fMatch.replace("\r", "");
        fMatch = fMatch.replace("\n", "");

        return DigestUtils.sha(fMatch);

    }
}
