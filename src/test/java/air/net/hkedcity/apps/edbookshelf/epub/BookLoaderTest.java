/*
 * Builds EpubBuilder's books 101 and 102 and extracts each into a folder named by TempIdGenerator
 * plus the book id. Each is recorded as downloaded with BookshelfDao and then loaded by
 * constructing BookLoader and OpfExtractor, whose constructors write preferences and static fields
 * of BookshelfHelper. The tests read that shared static state, which always reflects the latest
 * load. They decrypt files with ContentDecryptor and compare the text with the plain sources.
 */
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
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EpubBuilder;

/** Opens the stand-in's books the way OpenBookTask does, after extracting them as DownloadIntentService does. */
@RunWith(RobolectricTestRunner.class)
public class BookLoaderTest {
    /**
     * The unencrypted sources of each book, used as the expected text after decryption.
     */
    private static final File SOURCES = new File(EpubBuilder.defaultDir(), "books");
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Extracts the book into a new folder and records it, then loads it. */
    private String open(int bookId) throws Exception {
        // The tests expect this folder path back in SP_BOOK_FILE_PATH and as the prefix of
        // opfFolder and fixedLayoutFolder.
        String root = new TempIdGenerator(ctx).generateId() + "_" + bookId;
        assertTrue(new ZipExtractor().extractZip(new ByteArrayInputStream(EpubBuilder.buildBook(bookId)), root));
        LibraryBean book = new LibraryBean();
        book.setBookId(bookId);
        BookshelfDao.insertDownloadedBook(ctx, book, root);
        load(book);
        return root;
    }

    private void load(LibraryBean book) {
        // bookType is static, and the fixed-layout test sees the loader change it, so it is reset
        // to NORMAL_BOOK before every load.
        BookshelfHelper.bookType = BookshelfHelper.BookType.NORMAL_BOOK;
        // Only the constructors' side effects are used. OpfExtractor runs after BookLoader, and
        // the two-key test reruns it alone on the folder that BookLoader left recorded.
        new BookLoader(ctx, book);
        new OpfExtractor(ctx);
    }

    private String decrypt(String path) throws Exception {
        // Backslashes in a stored path are turned into forward slashes before the file is opened.
        return new ContentDecryptor().decryptStream(ctx, new FileInputStream(path.replace("\\", "/")));
    }

    private static String source(String path) throws Exception {
        return new String(Files.readAllBytes(new File(SOURCES, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void reflowableBookFillsReaderStateAndDecrypts() throws Exception {
        String root = open(101);

        assertEquals(BookshelfHelper.BookType.NORMAL_BOOK, BookshelfHelper.bookType);
        assertEquals(root, AppUtils.getPrefString(ctx, "SP_BOOK_FILE_PATH", ""));
        assertEquals(101, AppUtils.getPrefInt(ctx, "SP_BOOK_ID", 0));
        assertEquals("The Little Garden", AppUtils.getPrefString(ctx, "SP_BOOK_TITLE", ""));
        assertEquals("Gd7kQ2mXa9", AppUtils.getPrefString(ctx, "SP_OPF_STR", ""));
        assertFalse(AppUtils.getPrefBoolean(ctx, "SP_RTL", true));
        // opfFolder ends in a slash, so file names are appended straight to it.
        assertEquals(root + "/OEBPS/", BookshelfHelper.opfFolder);
        assertTrue(BookshelfHelper.hasAudio);
        assertEquals("ch1.smil", BookshelfHelper.mediaOverlays.get("ch1"));
        // There are two spine items. The first is a Credentials whose path decrypts to the exact
        // source of ch1.
        assertEquals(2, BookshelfHelper.spineItems.size());
        Credentials first = (Credentials) BookshelfHelper.spineItems.get(0);
        assertEquals("ch1", first.getIdref());
        assertEquals(source("garden/OEBPS/ch1.xhtml"), decrypt(first.getPath()));
        assertEquals(3, BookshelfHelper.tocItems.size());
        assertEquals("Chapter 2. Rain", ((Chapter) BookshelfHelper.tocItems.get(1)).getTitle());
        // the nav's nested ol is one level deeper than its parent chapter
        assertEquals(0, ((Chapter) BookshelfHelper.tocItems.get(1)).getIndex());
        assertEquals(1, ((Chapter) BookshelfHelper.tocItems.get(2)).getIndex());

        // the font is restored on the first open and left alone on the next
        byte[] font = Files.readAllBytes(new File(SOURCES, "garden/OEBPS/fonts/OpenDyslexic-Regular.otf").toPath());
        File extracted = new File(root, "OEBPS/fonts/OpenDyslexic-Regular.otf");
        assertArrayEquals(font, Files.readAllBytes(extracted.toPath()));
        // The second load gets a bean with only the id set, so the loader has to find the folder
        // from the record that open made.
        LibraryBean again = new LibraryBean();
        again.setBookId(101);
        load(again);
        // The font bytes are unchanged after the second load.
        assertArrayEquals(font, Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void fixedLayoutBookIsTypedFixedWithItsPages() throws Exception {
        String root = open(102);

        assertEquals(BookshelfHelper.BookType.FIXEDLAYOUT_HTML, BookshelfHelper.bookType);
        // Book 102 opens in LANDSCAPE orientation, with its pages under OPS rather than OEBPS.
        assertEquals(BookshelfHelper.OrientationMode.LANDSCAPE, BookshelfHelper.orientation);
        assertEquals(root + "/OPS/", BookshelfHelper.fixedLayoutFolder);
        assertEquals(3, BookshelfHelper.parsedItems.size());
        assertEquals("page2.xhtml", BookshelfHelper.parsedItems.get(1).getHref());
        // Page hrefs are relative to fixedLayoutFolder, which ends in a slash.
        assertEquals(source("moon/OPS/page2.xhtml"), decrypt(BookshelfHelper.fixedLayoutFolder + "page2.xhtml"));
        assertEquals("The Moon", ((Chapter) BookshelfHelper.tocItems.get(1)).getTitle());
    }

    @Test
    public void opfWithTwoKeyElementsGivesNoKey() throws Exception {
        String root = open(101);
        File opf = new File(root, "OEBPS/content.opf");
        String tag = BookLoader.keyElementName();
        // Writes the OPF back from its source with two elements of the tag that keyElementName
        // returns, inserted before the closing metadata tag.
        Files.write(opf.toPath(), source("garden/OEBPS/content.opf")
                .replace("</metadata>", "<" + tag + ">a</" + tag + "><" + tag + ">b</" + tag + "></metadata>").getBytes(StandardCharsets.UTF_8));

        new OpfExtractor(ctx);

        // The default "x" tells an empty stored value apart from a missing key. With the value
        // empty, decrypt gives an empty string.
        assertEquals("", AppUtils.getPrefString(ctx, "SP_OPF_STR", "x"));
        assertEquals("", decrypt(root + "/OEBPS/ch1.xhtml"));
    }
}
