// Stand-in for the reading service's book packaging: builds the EPUB zip of a catalogue book from its
// plain sources in stubs/standin/books/<Dir>/ the way the reader needs it. The OPF gets the content-key
// element (its tag name from BookLoader), each spine XHTML is AES/CBC-encrypted with that key plus
// ContentDecryptor's suffix and Base64-encoded, and fonts listed in META-INF/encryption.xml are
// obfuscated by the IDPF algorithm. Everything else is copied as it is.
package standin;

import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.epub.BookLoader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubBuilder {

    static final String FONT_ALGORITHM = "http://www.idpf.org/2008/embedding";

    final File dir;
    final JsonObject catalogue;

    /** dir holds catalogue.json, books/ and covers/. */
    public EpubBuilder(File dir) throws IOException {
        this.dir = dir;
        try (Reader in = Files.newBufferedReader(new File(dir, "catalogue.json").toPath(), StandardCharsets.UTF_8)) {
            this.catalogue = JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** stubs/standin under the working directory, or the system property "standin.dir". */
    public static File defaultDir() {
        return new File(System.getProperty("standin.dir", "stubs/standin"));
    }

    /** The EPUB zip bytes of the catalogue book with this ID, built from the default folder. */
    public static byte[] buildBook(int id) throws IOException {
        return new EpubBuilder(defaultDir()).build(id);
    }

    public JsonObject book(int id) {
        for (JsonElement b : catalogue.getAsJsonArray("Books")) {
            if (b.getAsJsonObject().get("ID").getAsInt() == id) return b.getAsJsonObject();
        }
        return null;
    }

    public byte[] build(int id) throws IOException {
        JsonObject book = book(id);
        if (book == null) throw new FileNotFoundException("no book " + id);
        File root = new File(dir, "books/" + book.get("Dir").getAsString());
        String key = book.get("Key").getAsString();
        try {
            String opfPath = ((Element) parse(new File(root, "META-INF/container.xml"))
                    .getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
            String opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            Document opf = parse(new File(root, opfPath));

            Set<String> spine = new HashSet<>();
            NodeList refs = opf.getElementsByTagName("itemref");
            NodeList items = opf.getElementsByTagName("item");
            for (int i = 0; i < refs.getLength(); i++) {
                String idref = ((Element) refs.item(i)).getAttribute("idref");
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    if (item.getAttribute("id").equals(idref)) spine.add(opfDir + item.getAttribute("href"));
                }
            }
            String uid = opf.getDocumentElement().getAttribute("unique-identifier");
            String identifier = "";
            NodeList ids = opf.getElementsByTagName("dc:identifier");
            for (int i = 0; i < ids.getLength(); i++) {
                if (((Element) ids.item(i)).getAttribute("id").equals(uid)) identifier = ids.item(i).getTextContent();
            }
            Set<String> fonts = new HashSet<>();
            File enc = new File(root, "META-INF/encryption.xml");
            if (enc.exists()) {
                NodeList data = parse(enc).getElementsByTagName("enc:EncryptedData");
                for (int i = 0; i < data.getLength(); i++) {
                    Element d = (Element) data.item(i);
                    String algorithm = ((Element) d.getElementsByTagName("enc:EncryptionMethod").item(0)).getAttribute("Algorithm");
                    if (FONT_ALGORITHM.equals(algorithm)) {
                        fonts.add(((Element) d.getElementsByTagName("enc:CipherReference").item(0)).getAttribute("URI"));
                    }
                }
            }

            TreeMap<String, File> files = new TreeMap<>();
            list(root, "", files);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
                ZipEntry first = new ZipEntry("mimetype");
                first.setMethod(ZipEntry.STORED);
                first.setSize(mimetype.length);
                CRC32 crc = new CRC32();
                crc.update(mimetype);
                first.setCrc(crc.getValue());
                zip.putNextEntry(first);
                zip.write(mimetype);
                for (String name : files.keySet()) {
                    byte[] bytes = Files.readAllBytes(files.get(name).toPath());
                    if (name.equals(opfPath)) {
                        String tag = BookLoader.keyElementName();
                        bytes = new String(bytes, StandardCharsets.UTF_8)
                                .replace("</metadata>", "  <" + tag + ">" + key + "</" + tag + ">\n  </metadata>")
                                .getBytes(StandardCharsets.UTF_8);
                    } else if (spine.contains(name)) {
                        bytes = encrypt(bytes, key);
                    } else if (fonts.contains(name)) {
                        obfuscate(bytes, identifier);
                    }
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(bytes);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot build book " + id, e);
        }
    }

    private static void list(File folder, String prefix, TreeMap<String, File> files) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", files);
            else files.put(prefix + f.getName(), f);
        }
    }

    private static Document parse(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    /** Base64 of a random IV followed by the AES/CBC/PKCS5 ciphertext, keyed by the book key and suffix. */
    static byte[] encrypt(byte[] plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec((key + ContentDecryptor.KEY_SUFFIX).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.getEncoder().encode(all);
    }

    /** IDPF font obfuscation: the first 1040 bytes XORed with the SHA-1 of the identifier, without whitespace. */
    static void obfuscate(byte[] font, String identifier) throws Exception {
        byte[] mask = MessageDigest.getInstance("SHA-1")
                .digest(identifier.replaceAll("[ \t\r\n]", "").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < Math.min(1040, font.length); i++) {
            font[i] ^= mask[i % mask.length];
        }
    }
}
