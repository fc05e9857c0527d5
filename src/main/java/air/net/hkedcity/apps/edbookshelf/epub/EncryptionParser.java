/*
 * Reads encryption.xml and collects the CipherReference URIs of entries whose EncryptionMethod
 * Algorithm equals the embedding URI checked below; other entries are ignored.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptionParser {

    private ArrayList<String> embeddedPaths;

    /**
     * A missing file leaves the list empty; XML and I/O errors are swallowed, keeping entries
     * found before the error.
     */
    public EncryptionParser(String encParPath) {
        this.embeddedPaths = new ArrayList<String>();

        File file = new File(encParPath);
        if (file.exists()) {
            Document dom = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                dom = db.parse(file);

                // The tag is matched by its literal prefixed name, since the factory is not set
                // namespace-aware; a file using another prefix or none yields no entries.
                NodeList encryptedData = dom.getElementsByTagName("enc:EncryptedData");

                for (int i = 0; i < encryptedData.getLength(); i++) {
                    Element encDataElement = (Element) encryptedData.item(i);

                    Element encDataMethodElement = (Element) encDataElement.getElementsByTagName("enc:EncryptionMethod").item(0);
                    String algoName = encDataMethodElement.getAttribute("Algorithm");

                    Element encDataCipherElement = (Element) encDataElement.getElementsByTagName("enc:CipherData").item(0);
                    Element encDataCipherRefElement = (Element) encDataCipherElement.getElementsByTagName("enc:CipherReference").item(0);
                    String referenceUrl = encDataCipherRefElement.getAttribute("URI");

                    // Only this exact algorithm URI counts; a resource under any other algorithm
                    // is left out.
                    if (algoName.equals("http://www.idpf.org/2008/embedding")) {
                        this.embeddedPaths.add(referenceUrl);
                    }
                }
            } catch (SAXException | IOException | ParserConfigurationException e) {

            }

        }

    }

    /**
     * Returns the list itself rather than a copy.
     */
    public ArrayList<String> getEmbeddedPaths() {
        return this.embeddedPaths;
    }

}
