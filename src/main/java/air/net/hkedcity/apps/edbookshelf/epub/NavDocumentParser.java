/*
 * Finds the href of a book's table-of-contents document in the OPF: a manifest item with
 * properties nav is taken at once, otherwise the item whose id matches the spine's toc attribute.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavDocumentParser {

    private String navHref = "";

    public String getNavPath(String opfPath) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File file = new File(opfPath);
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();

            String tocId = "";
            NodeList nList = doc.getElementsByTagName("spine");
            if(nList.getLength() > 0) {
                Element elem = (Element) nList.item(0);
                tocId = elem.getAttribute("toc");
            }

            nList = doc.getElementsByTagName("item");
            // Falls back to the prefixed opf:item name when no plain item elements exist.
            if(nList.getLength() == 0)
                nList = doc.getElementsByTagName("opf:item");

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;
                String elemId = e.getAttribute("properties");

                // Only the part before the first dot is compared, e.g. "ncx.1" becomes "ncx".
                if(elemId.contains("."))
                    elemId = elemId.split("\\.")[0];

                if(elemId.equals("nav")) {
                    navHref = e.getAttribute("href");
                    break;
                }

                // A toc match does not stop the loop, so a later nav item still wins, and among
                // toc matches the last one is kept.
                if(!tocId.isEmpty()) {
                    elemId = e.getAttribute("id");
                    if(elemId.contains("."))
                        elemId = elemId.split("\\.")[0];

                    if(tocId.equals(elemId))
                        navHref = e.getAttribute("href");
                }
            }
        } catch (Exception e) {

        }

        // Returns "" when nothing matched or parsing failed on a fresh instance.
        return navHref;
    }
}
