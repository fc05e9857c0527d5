/*
 * Loads an extracted EPUB into the static fields of BookshelfHelper that the reader reads from.
 * The constructor finds the package (OPF) and table-of-contents paths through container.xml,
 * restores fonts listed in encryption.xml using the OPF unique identifier, and saves the book id,
 * folder and title to preferences. It then fills the spine and TOC lists and decides the book
 * type. The type must be known before fixed-layout items are parsed, and the shared lists are
 * cleared before refilling so entries from the previously opened book do not remain.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.model.Credentials;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookLoader {

    private String opfPath;
    private Context context;

    /**
     * Does all loading at construction and overwrites shared BookshelfHelper state, so only the
     * most recently loaded book's data is held there.
     */
    public BookLoader(final Context context, LibraryBean book) {
        this.context = context;

        final String bookExtrFolderPath = BookshelfDao.getExtractedPath(context, book.getBookId());

        File bookExtractedFolder = new File(bookExtrFolderPath);

        // PackagePaths reads the rootfile full-path from container.xml, then locates the TOC
        // document relative to the OPF folder.
        PackagePaths packagePaths = new PackagePaths(bookExtractedFolder.toString(), bookExtractedFolder + "/META-INF/container.xml");

        // A missing encryption.xml gives an empty list, which skips the font step below.
        EncryptionParser encPar = new EncryptionParser(bookExtrFolderPath + "/META-INF/encryption.xml");

        // Normalising backslashes lets the lastIndexOf("/") below find the folder, e.g.
        // b\OEBPS\content.opf becomes b/OEBPS/content.opf.
        this.opfPath = packagePaths.getOpfPath().replace("\\", "/");

        String tocPath = packagePaths.getTocPath().replace("\\", "/");

        ArrayList<String> encArrayList = encPar.getEmbeddedPaths();

        BookshelfHelper.bookFolder = bookExtrFolderPath + File.separator + "HKECLBookPageScreenshot" + File.separator;

        // Keeps the trailing slash: "/b/OEBPS/content.opf" gives "/b/OEBPS/"; with no slash
        // lastIndexOf returns -1 and the result is an empty string.
        BookshelfHelper.opfFolder = opfPath.substring(0, opfPath.lastIndexOf("/") + 1);

        // check if directory for extracted content exists, if not create it
        if (!bookExtractedFolder.exists())
            bookExtractedFolder.mkdir();

        OpfMetadataParser opfPar = new OpfMetadataParser(opfPath);

        String appSpecId = opfPar.getIdentifier();

        // font deobfuscation
        if (encArrayList.size() > 0) {
            // The font step deletes encryption.xml afterwards; since XOR undoes itself, this keeps
            // a later load of the same folder from XORing the fonts a second time.
            deobfuscateFonts(bookExtrFolderPath, "/META-INF/encryption.xml", encArrayList, appSpecId);
        }

        saveBookInfo(bookExtractedFolder.toString(), opfPar, book.getBookId());

        // parse spine and build the items (href, mediaoverlay)
        SpineParser spineParser = new SpineParser(opfPath, this.context);
        Enumeration<Credentials> iterator = spineParser.getItems().elements();

        BookshelfHelper.spineItems.clear();
        while (iterator.hasMoreElements()) {
            BookshelfHelper.spineItems.add(iterator.nextElement());
        }

        // Must follow the OPF parse and precede the fixed-layout check below, which reads the type
        // this sets.
        detectBookType();

        BookshelfHelper.tocItems.clear();
        // parse the table of contents
        NcxParser ncxParser = new NcxParser(this.context, tocPath);
        // NcxParser picks XHTML navigation parsing or NCX parsing from the TOC file extension.
        Enumeration<Chapter> chapters = ncxParser.getItems().elements();
        while (chapters.hasMoreElements()) {
            BookshelfHelper.tocItems.add(chapters.nextElement());
        }

        // fixed layout handling
        if (BookshelfHelper.bookType != BookshelfHelper.BookType.NORMAL_BOOK)
            BookshelfHelper.parsedItems = SpineItemParser.parseFixedLayoutItems(opfPath);
    }

    /**
     * Starts from NORMAL_BOOK and switches to FIXEDLAYOUT_HTML when any OPF meta element has the
     * text pre-paginated, ignoring case, or, failing that, when the first spine document has a
     * meta named viewport. It also copies the text of the OPF element named by keyElementName into
     * the SP_OPF_STR preference. Any exception ends detection silently, keeping the type set up to
     * that point.
     */
    private void detectBookType() {
        BookshelfHelper.bookType = BookshelfHelper.BookType.NORMAL_BOOK;
        ArrayList<String> htmlList = new ArrayList<String>();
        try {
            ArrayList<String> spineRefList = new ArrayList<String>();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(opfPath));
            doc.getDocumentElement().normalize();

            // Stored only when exactly one such element exists; zero or several leave the
            // preference unchanged.
            NodeList tagNodes = doc.getElementsByTagName(keyElementName());
            if(tagNodes.getLength() == 1)
                AppUtils.putPrefString(context, "SP_OPF_STR", tagNodes.item(0).getTextContent());

            // get the spine
            NodeList nList = doc.getElementsByTagName("itemref");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;
                spineRefList.add(e.getAttribute("idref"));
            }

            // update some settings based on the content of some tags
            nList = doc.getElementsByTagName("meta");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;

                String metaTxt = e.getTextContent();
                if (metaTxt.equalsIgnoreCase("pre-paginated"))
                    BookshelfHelper.bookType = BookshelfHelper.BookType.FIXEDLAYOUT_HTML;
            }

            // get the items
            nList = doc.getElementsByTagName("item");
            // Walking the spine refs in the outer loop keeps htmlList in reading order; refs with
            // no matching manifest id add nothing.
            for (String itemRef : spineRefList) {
                for (int i = 0; i < nList.getLength(); i++) {
                    Node nNode = nList.item(i);
                    Element e = (Element) nNode;

                    String itemId = e.getAttribute("id");
                    if (itemId.equals(itemRef)) {
                        File fp = new File(opfPath);
                        String href = fp.getParent() + File.separator + e.getAttribute("href");
                        // With a single manifest item nothing is added, so htmlList stays empty,
                        // htmlList.get(0) below throws and the catch keeps the type found so far.
                        if(nList.getLength() > 1)
                            htmlList.add(href);
                    }
                }
            }

            // parse the first xhtml file
            for(int i = 0; i< 1; i++) {
                // The enclosing loop runs once, for i = 0, so only the first spine document is
                // examined.
                DocumentBuilderFactory dbXhtml = DocumentBuilderFactory.newInstance();
                DocumentBuilder dbx = dbXhtml.newDocumentBuilder();

                // without the pre-paginated meta, a viewport in the first chapter makes the book fixed layout
                if(BookshelfHelper.bookType != BookshelfHelper.BookType.FIXEDLAYOUT_HTML) {
                    InputStream stream = new FileInputStream(htmlList.get(i));
                    String content = new ContentDecryptor().decryptStream(context, stream);
                    // write the decrypted content to a temporary file, removed once parsed
                    File cacheConUrl = File.createTempFile("firstChapter", ".html", context.getCacheDir());
                    // The parser is given a File, so the decrypted text goes to a temp file in the
                    // cache folder; try-with-resources closes the writer before parsing starts.
                    try (FileWriter writer = new FileWriter(cacheConUrl)) {
                        writer.write(content);
                    }

                    // The finally block deletes the temp file even when parsing throws.
                    try {
                        doc = dbx.parse(cacheConUrl);
                    } finally {
                        cacheConUrl.delete();
                    }
                    doc.getDocumentElement().normalize();

                    nList = doc.getElementsByTagName("meta");
                    for (int j = 0; j < nList.getLength(); j++) {
                        Node nNode = nList.item(j);
                        Element e = (Element) nNode;

                        String nameAttr = e.getAttribute("name");
                        if (nameAttr.equalsIgnoreCase("viewport"))
                            BookshelfHelper.bookType = BookshelfHelper.BookType.FIXEDLAYOUT_HTML;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The title is "Not Specified" when the OPF has no dc:title, or null when OPF parsing failed.
     */
    private void saveBookInfo(String bookFile, OpfMetadataParser opfMetadataParser, int bookId) {
        AppUtils.putPrefInt(context, "SP_BOOK_ID", bookId);
        AppUtils.putPrefString(context, "SP_BOOK_FILE_PATH", bookFile);
        AppUtils.putPrefString(context, "SP_BOOK_TITLE", opfMetadataParser.getTitle());
    }

    /**
     * Resolves each href against the extraction folder, not the OPF folder; an IOException on one
     * font skips only that font.
     */
    private void deobfuscateFonts(String extractedFolderPath, String encFilePath, ArrayList<String> fontUrl, String appSpecId) {
        for (String href : fontUrl) {
            File file = new File(extractedFolderPath + "/" + href);

            try {
                FontDeobfuscator.xorWithKey(file, appSpecId);
            } catch (IOException e) {}
        }

        File file = new File(extractedFolderPath + "/" + encFilePath);
        file.delete();
    }

    /**
     * Builds an element name from a literal by lowering each character's code by 3; detectBookType
     * passes the result to getElementsByTagName.
     */
    public static String keyElementName() {
        // decode the tag name by shifting each character back by 3
        StringBuilder tagName = new StringBuilder("knhgflw|blg");
        for (int i = 0; i < tagName.length(); i++) {
            tagName.setCharAt(i, (char) (tagName.charAt(i) - 3));
        }
        return tagName.toString();
    }
}
