package air.net.hkedcity.apps.edbookshelf.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.book.OpfExtractor;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.model.Credentials;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.ZipExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens books the way OpenBookTask does, after extracting them as DownloadIntentService does. */
@RunWith(RobolectricTestRunner.class)
public class BookLoaderTest {
    private static final String KEY = "0123456789"; // + the 22-character suffix = 32 bytes
    private static final String UID = "urn:uuid:test-book";
    private static final String PAGE = "<html><head><meta name=\"viewport\" content=\"width=600\"/></head><body><p>Page one</p></body></html>";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final byte[] font = new byte[1500];

    private static String encrypt(String xhtml) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((KEY + "KEY_SUFFIX_PLACEHOLDER").getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(c.doFinal(xhtml.getBytes(StandardCharsets.UTF_8)));
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    /** An OCF zip with one key element per entry of keys, an IDPF-obfuscated font and two pages. */
    private byte[] epub(boolean fixed, String... keys) throws Exception {
        new SecureRandom().nextBytes(font);
        byte[] obfuscated = font.clone();
        byte[] mask = DigestUtils.sha1(UID);
        for (int i = 0; i < 1040; i++)
            obfuscated[i] ^= mask[i % 20];
        String tag = BookLoader.keyElementName(), keyElements = "";
        for (String key : keys)
            keyElements += "<" + tag + ">" + key + "</" + tag + ">";
        String opf = "<package unique-identifier=\"uid\"><metadata><dc:identifier id=\"other\">isbn</dc:identifier>"
                + "<dc:identifier id=\"uid\">" + UID + "</dc:identifier><dc:title>Test Book</dc:title>" + keyElements
                + (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">landscape</meta>" : "")
                + "</metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p1\" href=\"p1.xhtml\" media-overlay=\"s1\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"s1\" href=\"p1.smil\" media-type=\"application/smil+xml\"/>"
                + "<item id=\"a1\" href=\"p1.mp3\" media-type=\"audio/mpeg\"/><item id=\"f\" href=\"font.otf\" media-type=\"font/otf\"/></manifest>"
                + "<spine" + (fixed ? " page-progression-direction=\"rtl\"" : "") + "><itemref idref=\"p1\"/><itemref idref=\"p2\"/></spine></package>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip".getBytes());
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>".getBytes());
            put(zip, "META-INF/encryption.xml", ("<encryption><enc:EncryptedData><enc:EncryptionMethod Algorithm=\"http://www.idpf.org/2008/embedding\"/>"
                    + "<enc:CipherData><enc:CipherReference URI=\"OPS/font.otf\"/></enc:CipherData></enc:EncryptedData></encryption>").getBytes());
            put(zip, "OPS/book.opf", opf.getBytes());
            put(zip, "OPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">One</a></li><li><a href=\"p2.xhtml\">Two</a></li></ol></nav></body></html>".getBytes());
            put(zip, "OPS/p1.xhtml", encrypt(PAGE).getBytes());
            put(zip, "OPS/p2.xhtml", encrypt(PAGE.replace("one", "two")).getBytes());
            put(zip, "OPS/font.otf", obfuscated);
        }
        return bytes.toByteArray();
    }

    private LibraryBean open(byte[] epub, int bookId) {
        String root = new TempIdGenerator(ctx).generateId() + bookId;
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(epub), root));
        LibraryBean book = new LibraryBean();
        book.setBookId(bookId);
        BookshelfDao.insertDownloadedBook(ctx, book, root);
        reopen(book);
        return book;
    }

    private void reopen(LibraryBean book) {
        BookshelfHelper.bookType = BookshelfHelper.BookType.NORMAL_BOOK;
        new BookLoader(ctx, book);
        new OpfExtractor(ctx);
    }

    private String decrypt(String path) throws Exception {
        return new ContentDecryptor().decryptStream(ctx, new FileInputStream(path.replace("\\", "/")));
    }

    @Test
    public void reflowableBookFillsReaderStateAndDecrypts() throws Exception {
        LibraryBean book = open(epub(false, KEY), 11);
        String dir = AppUtils.getPrefString(ctx, "SP_BOOK_FILE_PATH", "") + "/OPS/";

        assertEquals(BookshelfHelper.BookType.NORMAL_BOOK, BookshelfHelper.bookType);
        assertEquals(11, AppUtils.getPrefInt(ctx, "SP_BOOK_ID", 0));
        assertEquals("Test Book", AppUtils.getPrefString(ctx, "SP_BOOK_TITLE", ""));
        assertEquals(KEY, AppUtils.getPrefString(ctx, "SP_OPF_STR", ""));
        assertFalse(AppUtils.getPrefBoolean(ctx, "SP_RTL", true));
        assertEquals(dir, BookshelfHelper.lastUrl);
        assertTrue(BookshelfHelper.isSynced);
        assertEquals("p1.smil", BookshelfHelper.settingsMap.get("p1"));
        assertEquals(2, BookshelfHelper.bookmarks.size());
        Credentials first = (Credentials) BookshelfHelper.bookmarks.get(0);
        assertEquals("p1", first.getUsername());
        assertEquals(PAGE, decrypt(first.getPassword()));
        assertEquals(2, BookshelfHelper.pendingList.size());
        assertEquals("Two", ((Chapter) BookshelfHelper.pendingList.get(1)).getTitle());

        // the font is restored on the first open and left alone on the next
        assertArrayEquals(font, Files.readAllBytes(new File(dir + "font.otf").toPath()));
        reopen(book);
        assertArrayEquals(font, Files.readAllBytes(new File(dir + "font.otf").toPath()));
    }

    @Test
    public void fixedLayoutBookIsTypedFixedWithItsPages() throws Exception {
        open(epub(true, KEY), 12);

        assertEquals(BookshelfHelper.BookType.FIXEDLAYOUT_HTML, BookshelfHelper.bookType);
        assertEquals(BookshelfHelper.OrientationMode.LANDSCAPE, BookshelfHelper.orientation);
        assertTrue(AppUtils.getPrefBoolean(ctx, "SP_RTL", false));
        assertEquals(2, BookshelfHelper.parsedItems.size());
        assertEquals("p2.xhtml", BookshelfHelper.parsedItems.get(1).getHref());
        assertEquals(PAGE.replace("one", "two"), decrypt(BookshelfHelper.searchKeyword + "p2.xhtml"));
    }

    @Test
    public void opfWithoutExactlyOneKeyElementLeavesNoKey() throws Exception {
        open(epub(false, KEY, KEY), 13);

        assertEquals("", AppUtils.getPrefString(ctx, "SP_OPF_STR", "x"));
        assertEquals("", decrypt(((Credentials) BookshelfHelper.bookmarks.get(0)).getPassword()));
    }
}
