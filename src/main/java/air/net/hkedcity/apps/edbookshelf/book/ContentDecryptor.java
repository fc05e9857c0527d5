/*
 * Turns an encrypted book resource into text. The whole stream is read, Base64-decoded, and split
 * into a 16-byte IV and an AES-CBC ciphertext. The ciphertext is then decrypted with a key made
 * from the OPF string cached in preferences plus KEY_SUFFIX, so OpfExtractor must have stored that
 * string first. Any failure yields an empty string.
 */
package air.net.hkedcity.apps.edbookshelf.book;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentDecryptor {
    public static final String KEY_SUFFIX = "KEY_SUFFIX_PLACEHOLDER";

    public String decryptStream(Context context, InputStream encryptedInputStream){
        String decryptedText = "";
        String opfStr = AppUtils.getPrefString(context, "SP_OPF_STR", "");
        // the stream is read to its end and closed here
        try (encryptedInputStream) {
            ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();
            byte[] encryptedBlock = new byte[1024];
            int encryptedReadBytes;

            while ((encryptedReadBytes = encryptedInputStream.read(encryptedBlock)) != -1) {
                encryptedBuffer.write(encryptedBlock, 0, encryptedReadBytes);
            }

            // The stream content is read as Base64 text; the decoded bytes hold the IV first and
            // the ciphertext after it.
            byte[] dataBytes = Base64.decode(encryptedBuffer.toString("UTF-8"), Base64.DEFAULT);
            byte[] ivBytes = Arrays.copyOfRange(dataBytes, 0, 16);
            byte[] encryptedOnlyBytes = Arrays.copyOfRange(dataBytes, 16, dataBytes.length);
            // AES accepts only 16, 24 or 32 byte keys, so the UTF-8 length of this concatenation
            // decides whether init succeeds; otherwise the catch returns the empty string.
            String key = opfStr + KEY_SUFFIX;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes, 0, cipher.getBlockSize());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] originalBytes = cipher.doFinal(encryptedOnlyBytes);
            decryptedText = new String(originalBytes);

        } catch (Exception e) {
        }
        return decryptedText;
    }
}
