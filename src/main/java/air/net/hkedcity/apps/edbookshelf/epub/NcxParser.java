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

    public NcxParser(Context context, String opfDir) {
        this.items = new Vector<Chapter>();
        File file = null;
        Document dom = null;

        try {
            if (opfDir.endsWith(".xhtml") || opfDir.endsWith(".html")) {
                this.basePath = opfDir;

                TocParser tocParser = new TocParser();
                this.items = tocParser.parse(context, opfDir, "");
            } else {
                file = new File(opfDir);
                this.basePath = opfDir;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                dom = db.parse(file);
                dom.getDocumentElement().normalize();
                Node el = dom.getElementsByTagName("navMap").item(0);

                if (el.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element) el;
                    NodeList lst = (NodeList) el.getChildNodes();
                    Node item = null;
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

    private String getElementText(String tagName, Element elem) {
        return ((Node) elem.getElementsByTagName(tagName).item(0).getChildNodes().item(0)).getNodeValue();
    }

    private void parseNavPoints(Node node, int lv) {
        NodeList lst = (NodeList) node.getChildNodes();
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

    private void addNavPoint(Node ckielement, int lv) {
        Element cki = (Element) ckielement;
        Chapter item = new Chapter();
        item.setTitle(getElementText("text", cki));
        item.setHref(new File(this.basePath).getParent() + "\\" + getSourceAttribute("content", cki));
        item.setIndex(lv);
        this.items.add(item);
    }

    public Vector getItems() {
        return this.items;
    }
}
