/*
 * Parses the OPF once to read the title and the unique identifier, and sets three BookshelfHelper
 * statics: orientation from a rendition:spread meta, and hasAudio or hasVideo from manifest media
 * types. Those two flags are only set to true here, never cleared. An exception at any step stops
 * parsing and leaves later fields unset, so the title or identifier can be null.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpfMetadataParser {
    private String title;
    private String identifier;

    public OpfMetadataParser(String opfPath) {
        try {
            // parse the opf file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File file = new File(opfPath);
            Document doc = db.parse(file);
            NodeList nList = doc.getElementsByTagName("package");
            // If no package element exists, the cast gives null and the next line throws, leaving
            // title and identifier null.
            Element packageEl = (Element) nList.item(0);
            // A missing attribute gives "", which then also matches a dc:identifier that has no
            // id.
            String uniqueIdentifier = packageEl.getAttribute("unique-identifier");
            // no DTD declares "id" an ID attribute, so match it by name
            NodeList idList = doc.getElementsByTagName("dc:identifier");
            for (int i = 0; i < idList.getLength(); i++) {
                Element uniqueElem = (Element) idList.item(i);
                // When several elements match, the last one's text is kept.
                if (uniqueElem.getAttribute("id").equals(uniqueIdentifier))
                    this.identifier = uniqueElem.getTextContent();
            }

            doc.getDocumentElement().normalize();

            // get book layout
            nList = doc.getElementsByTagName("meta");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;

                String propAttr = e.getAttribute("property");
                if (propAttr.equalsIgnoreCase("rendition:spread")) {
                    // An empty meta has no first child, and the resulting exception skips the
                    // title and media checks.
                    String nodeVal = e.getFirstChild().getNodeValue();
                    // The switch is case-sensitive, so "Portrait" or any unlisted value falls to
                    // NONE.
                    switch (nodeVal) {
                        case "portrait":
                            BookshelfHelper.orientation = BookshelfHelper.OrientationMode.PORTRAIT;
                            break;
                        case "landscape":
                            BookshelfHelper.orientation = BookshelfHelper.OrientationMode.LANDSCAPE;
                            break;
                        case "auto":
                            BookshelfHelper.orientation = BookshelfHelper.OrientationMode.AUTO;
                            break;
                        case "both":
                            BookshelfHelper.orientation = BookshelfHelper.OrientationMode.BOTH;
                            break;
                        case "none":
                        default:
                            BookshelfHelper.orientation = BookshelfHelper.OrientationMode.NONE;
                            break;
                    }
                }
            }

            nList = doc.getElementsByTagName("dc:title");
            // "Not Specified" when the OPF has no dc:title.
            this.title = nList.item(0) != null ? ((Element) nList.item(0)).getTextContent() : "Not Specified";

            nList = doc.getElementsByTagName("item");
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                Element e = (Element) nNode;

                String mediaType = e.getAttribute("media-type");
                // A substring test, so audio/mpeg counts as audio and video/mp4 as video.
                if (mediaType.contains("audio"))
                    BookshelfHelper.hasAudio = true;

                if (mediaType.contains("video"))
                    BookshelfHelper.hasVideo = true;
            }


        } catch (Exception e) {

        }
    }


    public String getTitle() {
        return this.title;
    }

    public String getIdentifier() {
        return this.identifier;
    }
}
