/*
 * Returns the full-path attribute of the rootfile element in an EPUB container.xml, which names
 * the package document relative to the book folder.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContainerParser {

    private String rootFilePath = "";

    /**
     * With several rootfile elements the last one wins. Parse errors are swallowed, returning ""
     * on a fresh instance; because the field persists, a failing second call returns the earlier
     * path.
     */
    public String getRootFilePath(String containerPath) {

        try {
            // parse the container.xml file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File containerFile = new File(containerPath);
            Document doc = db.parse(containerFile);
            doc.getDocumentElement().normalize();

            // get the value of the attribute full-path
            NodeList nList = doc.getElementsByTagName("rootfile");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;
                rootFilePath = e.getAttribute("full-path");
            }
        } catch (Exception e) {

        }

        return rootFilePath;
    }


}
