/*
 * Builds a flat list of Chapter entries from an EPUB navigation document. parse decrypts the file,
 * or reads it as plain text when decryption yields nothing. It writes the result to a cache temp
 * file and parses that with DOM. For each nav element whose id or epub:type is "toc",
 * collectEntries walks the subtree and hands each "a" element to addEntry. The depth of ol nesting
 * becomes each chapter's index. parse sets tocPath and baseDir, which addEntry reads, so addEntry
 * only works during a parse call.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.model.Chapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TocParser {

    /**
     * The parent directory of this path prefixes every chapter href.
     */
    private String tocPath;
    /**
     * The directory part of reference including its trailing slash, e.g. "OEBPS/Text/nav.xhtml"
     * gives "OEBPS/Text/". With no slash, lastIndexOf gives -1 + 1 = 0, so baseDir is "".
     */
    private String baseDir;

    // convert inputStream to String
    private String readStream(InputStream is) throws IOException {

        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = bufferReader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        bufferReader.close();

        return sb.toString();
    }

    // add a TOC entry
    private Vector<Chapter> addEntry(Node tocNode, Vector<Chapter> vTOC, int indent) {

        Element tocElement = (Element)tocNode;
        Chapter chapter = new Chapter();
        // The title is the anchor's whole text content, with line breaks turned into spaces.
        chapter.setTitle(tocElement.getTextContent().replaceAll("\n", " "));
        String chapterhref = tocElement.getAttribute("href");
        // strip a leading "../", otherwise prefix the base directory
        if (chapterhref.startsWith("../"))
        {
            // startsWith guarantees indexOf returns 0, so only the first "../" is removed and
            // baseDir is not added: "../Text/c1.xhtml" becomes "Text/c1.xhtml".
            chapterhref = chapterhref.substring(chapterhref.indexOf("../") + "../".length());
        } else
        {
            chapterhref = baseDir + chapterhref;
        }
        // Example: tocPath "/b/nav.xhtml", baseDir "OEBPS/", href "c1.xhtml" gives
        // "/b\OEBPS/c1.xhtml".
        chapter.setHref(new File(tocPath).getParent() + "\\" + chapterhref);
        chapter.setIndex(indent);
        vTOC.addElement(chapter);
        return vTOC;
    }

    // recursively collect TOC data
    private Vector<Chapter> collectEntries(Node insertNode, Vector<Chapter> vTOC, String currentTag, int indent) {

        // "a" children become entries and are not descended into. Text nodes have no children and
        // are skipped.
        if (insertNode.hasChildNodes()) {
            NodeList children = insertNode.getChildNodes();

            for (int nodeCount = 0; nodeCount < children.getLength(); nodeCount++) {

                if (children.item(nodeCount).getNodeName().equals("a")) {
                    vTOC = addEntry(children.item(nodeCount), vTOC, indent);
                } else if (children.item(nodeCount).hasChildNodes()) {

                    // each child starts from this node's level: only an ol nests one deeper
                    String childTag = currentTag;
                    // currentTag only decides the childTag passed down; which nodes become entries
                    // depends only on node names. The walk starts at -1, so the top ol's links get
                    // index 0 and a nested ol's links get 1.
                    int childIndent = indent;
                    if (children.item(nodeCount).getNodeName().equalsIgnoreCase("ol")) {
                        childTag = "li";
                        childIndent = indent + 1;
                    } else if (currentTag.equalsIgnoreCase("li")) {
                        childTag = "a";
                    }

                    vTOC = collectEntries(children.item(nodeCount), vTOC, childTag, childIndent);
                }

            }
        }

        return vTOC;
    }

    // parse builds the table of contents for the given tocPath and reference
    public Vector<Chapter> parse(Context ctx, String tocPath, String reference) {

        this.tocPath = tocPath;
        // The prefix for hrefs that do not start with "../".
        this.baseDir = reference.substring(0, reference.lastIndexOf("/") + 1);
        Vector<Chapter> vTOC = new Vector<>();

        try {
            // A path ending in "null" returns an empty list before the file system is touched.
            if (this.tocPath.endsWith("null")) {
                return vTOC;
            }

            File tocXml = new File(this.tocPath);
            if(!tocXml.exists()) return vTOC;

            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            ContentDecryptor cd = new ContentDecryptor();

            String decryptedSource = cd.decryptStream(ctx, new FileInputStream(tocPath));
            // fall back to the plain file content
            if (decryptedSource.length() == 0) {
                FileInputStream fis = new FileInputStream(tocPath);
                decryptedSource = readStream(fis);
            }

            // The decrypted text goes to a temp file so DocumentBuilder can parse it. The finally
            // block deletes the file even if parsing throws.
            File outFile = File.createTempFile("firstChapter", ".html", ctx.getCacheDir());
            try (FileWriter fw = new FileWriter(outFile)) {
                fw.write(decryptedSource);
            }

            Document document;
            try {
                document = dBuilder.parse(outFile);
            } finally {
                outFile.delete();
            }

            document.getDocumentElement().normalize();

            NodeList nList = document.getElementsByTagName("nav");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);

                Element element = (Element) node;

                // The factory is not namespace-aware, so "epub:type" is matched by its literal
                // name. A missing attribute reads as "" and fails both tests.
                if (element.getAttribute("id").equalsIgnoreCase("toc") || element.getAttribute("epub:type").equalsIgnoreCase("toc")) {

                    if (node.getNodeName().equals("a")) {
                        vTOC = addEntry(node, vTOC, 0);
                    }

                    if (node.hasChildNodes()) {
                        // A start indent of -1 makes the first ol's entries level 0.
                        vTOC = collectEntries(node, vTOC, "ol", -1);
                    }
                }
            }
        } catch (Exception e) {
        }

        return vTOC;
    }
}
