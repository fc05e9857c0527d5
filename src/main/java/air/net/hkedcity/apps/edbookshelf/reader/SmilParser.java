/*
 * Reads a SMIL file into a list of timed par entries. parseSmil loads the DOM through
 * parseDocument and walks every par element in document order. It resolves src attributes against
 * the SMIL file's folder and converts clock values to seconds through parseClipTime. Pars without
 * audio are dropped. A zero-length clip is not kept, and it removes the earlier kept entry with
 * the same par id. An exception stops parsing and returns the list as built so far, without the
 * queued removals.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmilParser {
    public static ArrayList<SmilPar> parseSmil(String src) {
        ArrayList<SmilPar> items = new ArrayList<>();
        ArrayList<SmilPar> removes = new ArrayList<>();

        try {
            File smilFile = new File(src);

            Document doc = parseDocument(src);
            if (doc == null)
                return items;

            // Get all par elements
            NodeList nodeList = doc.getElementsByTagName("par");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element e = (Element) nodeList.item(i);
                SmilPar item = new SmilPar();

                // Numbering counts every par before any is skipped, so kept entries can have gaps,
                // e.g. 0, 2, 3.
                item.seqNo = i + "";

                Element eParent = (Element) e.getParentNode();
                // parentId holds the par's own id attribute, not its parent's.
                item.parentId = e.getAttribute("id");

                NodeList nList = e.getChildNodes();
                for (int t = 0; t < nList.getLength(); t++) {
                    try {
                        // Text and whitespace children fail this cast and are skipped by the empty
                        // catch, so only element children are examined.
                        Element child = (Element) nList.item(t);
                        switch (child.getNodeName()) {
                            case "text":
                                String textPath = smilFile.getParent() + File.separator + child.getAttribute("src");
                                // With src "ch1.xhtml#p3" in folder /b, textFilePath is
                                // "/b/ch1.xhtml" and srcId is "p3". A src without '#' throws on
                                // index 1 after the path is set, leaving srcId null.
                                item.textFilePath = textPath.split("#")[0];
                                item.srcId = textPath.split("#")[1];
                                break;
                            case "audio":
                                item.audioPath = smilFile.getParent() + File.separator + child.getAttribute("src");
                                item.startTime = parseClipTime(child.getAttribute("clipBegin"));
                                item.endTime = parseClipTime(child.getAttribute("clipEnd"));
                                break;
                        }

                    } catch (Exception ex) {

                    }
                }

                // Parse audio info from the first audio child
                XPath xPath = XPathFactory.newInstance().newXPath();
                // The XPath "audio" selects direct audio children. The first one's values
                // therefore overwrite those set in the loop, which kept the last audio child.
                NodeList audioNodes = (NodeList) xPath.compile("audio").evaluate(e, XPathConstants.NODESET);
                if (audioNodes.getLength() > 0) {
                    Element audio = (Element) audioNodes.item(0);
                    item.audioPath = smilFile.getParent() + File.separator + audio.getAttribute("src");
                    item.startTime = parseClipTime(audio.getAttribute("clipBegin"));
                    item.endTime = parseClipTime(audio.getAttribute("clipEnd"));
                }


                // A par with no audio has no clip to play and is skipped.
                if (item.startTime == null) {
                    continue;
                }
                // Start and end are compared as strings, e.g. "3.5" and "3.5". The item is not
                // added, and the first earlier entry with the same id is queued for removal.
                if (item.startTime.equals(item.endTime)) {
                    for (int r = 0; r < items.size(); r++) {
                        if (items.get(r).parentId.equals(item.parentId)) {
                            removes.add(items.get(r));
                            break;
                        }
                    }
                } else {
                    items.add(item);
                }
            }

            for (int i = 0; i < removes.size(); i++) {
                // Removal goes by the recorded item, so earlier removals shift no later one.
                items.remove(removes.get(i));
            }
        } catch (Exception e) {

        }

        return items;
    }

    // Try to parse XML document object from file name
    private static Document parseDocument(String src) {
        // check file exists and not directory
        try {
            // Any "#fragment" is stripped before the check. A missing path or a directory returns
            // null, and parseSmil then returns an empty list.
            File file = new File(src.split("#")[0]);
            if (file.exists() && file.isFile()) {
                // Make an instance of the DocumentBuilderFactory
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                // Refuse external entities where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }

                // use the instance of the DocumentBuilderFactory to get a DocumentBuilder
                DocumentBuilder db = dbf.newDocumentBuilder();

                // parse using builder to get DOM representation of the XML file
                Document doc = db.parse(file);
                // normalize merges adjacent text nodes, so attribute and child reads see one node
                // per text run.
                doc.getDocumentElement().normalize();

                return doc;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a SMIL clock value to seconds as text, keeping the fractional digits as written.
     * "00:01:05.250" gives 65 + ".250" = "65.250", "1:02:03" gives 3723, and "12.5s" gives "12.5".
     * A non-numeric part makes parseInt throw, which returns "0".
     */
    private synchronized static String parseClipTime(String clipTime) {
        int sec = 0;

        try {
            String replaced = clipTime.replace("s", "");
            String[] spSec = replaced.split("\\.");

            if (spSec.length > 0) {
                String[] clockParts = spSec[0].split(":");
                // Convert string to seconds of time format
                int timeFormat = clockParts.length - 1;
                for (int u = timeFormat; u >= 0; u--) {
                    sec += (Integer.parseInt(clockParts[u]) * (Math.pow(60, timeFormat - u)));
                }
            }
            return (spSec.length >= 2) ? (sec + "." + spSec[1]) : String.valueOf(sec);
        } catch (Exception e) {
            return "0";
        }
    }
}
