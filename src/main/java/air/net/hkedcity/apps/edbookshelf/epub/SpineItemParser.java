/*
 * For fixed-layout HTML books, returns one Chapter per spine reference holding the manifest href
 * as written in the OPF, and records the OPF folder in BookshelfHelper.fixedLayoutFolder. For any
 * other book type it returns an empty list without reading the file.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import air.net.hkedcity.apps.edbookshelf.model.Chapter;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpineItemParser {

    public static ArrayList<Chapter> parseFixedLayoutItems(String opfPath) {

        ArrayList<Chapter> items = new ArrayList<>();
        ArrayList<String> spineRefList = new ArrayList<String>();

        // Depends on bookType being set before the call.
        if (BookshelfHelper.bookType == BookshelfHelper.BookType.FIXEDLAYOUT_HTML) {
            Document dom = null;
            try {
                // Set before parsing, so it holds the folder even if parsing fails.
                BookshelfHelper.fixedLayoutFolder = new File(opfPath).getParent() + File.separator;

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                dom = db.parse(new File(opfPath));
                dom.getDocumentElement().normalize();

                // get the spine
                NodeList nList = dom.getElementsByTagName("itemref");
                for (int i = 0; i < nList.getLength(); i++) {
                    Node nNode = nList.item(i);
                    Element e = (Element) nNode;
                    spineRefList.add(e.getAttribute("idref"));
                }

                // get the items
                nList = dom.getElementsByTagName("item");
                // Spine order is kept; idrefs with no manifest item add nothing, and duplicate
                // manifest ids add one Chapter each.
                for (String itemRef : spineRefList) {
                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);
                        Element e = (Element) nNode;

                        String itemId = e.getAttribute("id");
                        if (itemId.equals(itemRef)) {
                            Chapter item = new Chapter();
                            // The href stays relative to the folder stored above.
                            item.setHref(e.getAttribute("href"));

                            items.add(item);
                        }
                    }

                }
            } catch (Exception e) {

            }
        }

        // On failure, entries added before the exception are returned.
        return items;
    }
}
