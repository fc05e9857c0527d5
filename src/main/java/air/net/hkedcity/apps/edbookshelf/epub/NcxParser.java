/*
 * Builds a flat list of Chapter entries, each with title, href and nesting depth. A TOC path
 * ending in .xhtml or .html is handed to TocParser; anything else is parsed as an NCX file,
 * walking navMap depth-first so each navPoint is added before the ones nested in it. An exception
 * ends parsing and keeps the entries added so far.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.model.Chapter;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NcxParser {

    private Vector<Chapter> items;
    private String basePath;

    public NcxParser(Context context, String tocPath) {
        this.items = new Vector<Chapter>();
        File file = null;
        Document dom = null;

        try {
            if (tocPath.endsWith(".xhtml") || tocPath.endsWith(".html")) {
                this.basePath = tocPath;

                TocParser tocParser = new TocParser();
                this.items = tocParser.parse(context, tocPath, "");
            } else {
                file = new File(tocPath);
                this.basePath = tocPath;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                dom = db.parse(file);
                dom.getDocumentElement().normalize();
                // Only the first navMap is read; if there is none, item(0) is null and the
                // resulting exception leaves the list empty.
                Node el = dom.getElementsByTagName("navMap").item(0);

                if (el.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList lst = el.getChildNodes();
                    Node item = null;
                    // Top-level navPoints get depth 0; every child with children is searched one
                    // level deeper, so a navPoint nested in one gets depth 1.
                    for (int i = 0; i < lst.getLength(); i++) {
                        item = lst.item(i);
                        if (item.getNodeName().equals("navPoint"))
                            addNavPoint(item, 0);

                        if (item.hasChildNodes())
                            parseNavPoints(item, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the first text-node value of the first matching descendant in document order, which
     * for a navPoint is its own label before any nested ones.
     */
    private String getElementText(String tagName, Element elem) {
        return elem.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    private void parseNavPoints(Node node, int lv) {
        NodeList lst = node.getChildNodes();
        for (int j = 0; j < lst.getLength(); j++) {

            if (lst.item(j).getNodeName().equals("navPoint"))
                addNavPoint(lst.item(j), lv);

            if (lst.item(j).hasChildNodes())
                parseNavPoints(lst.item(j), lv + 1);
        }
    }

    private String getSourceAttribute(String tagName, Element elem) {
        return elem.getElementsByTagName(tagName).item(0).getAttributes().getNamedItem("src").getNodeValue();
    }

    private void addNavPoint(Node navPoint, int lv) {
        Element navElement = (Element) navPoint;
        Chapter item = new Chapter();
        item.setTitle(getElementText("text", navElement));
        // Joins with a backslash: base /b/OEBPS/toc.ncx and src ch1.xhtml give /b/OEBPS\ch1.xhtml.
        item.setHref(new File(this.basePath).getParent() + "\\" + getSourceAttribute("content", navElement));
        item.setIndex(lv);
        this.items.add(item);
    }

    public Vector<Chapter> getItems() {
        return this.items;
    }
}
