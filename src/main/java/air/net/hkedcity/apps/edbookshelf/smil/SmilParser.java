/*
 * Reads a SMIL media-overlay file into SmilParagraph objects, one per par element in document
 * order. Each paragraph combines its par's text and audio children, with paths prefixed by
 * BookshelfHelper.fixedLayoutFolder and clock values converted to seconds by parseClock. load
 * appends to pars, and getPars returns that same list. An exception stops loading but keeps the
 * paragraphs already added.
 */
package air.net.hkedcity.apps.edbookshelf.smil;

import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmilParser {

    /**
     * Never cleared, so a second load appends to the first.
     */
    private ArrayList<SmilParagraph> pars = new ArrayList<SmilParagraph>();

    // anyway to convert full spectrum time string to double (in seconds)
    private double parseClock(String timeStr) {

        double ret = 0;

        String[] timeParts = timeStr.split(":");

        // Each colon part multiplies the total so far by 60: "00:01:42.374" goes 0, 1, 1*60+42.374
        // = 102.374, and "01:42.374" gives the same. Without a colon, "102.374s" loses its "s" and
        // parses as 102.374.
        if (timeStr.indexOf(':') >= 0) {// e.g. 00:01:42.374, or 01:42.374 without hours
            for (String part : timeParts) {
                ret = ret * 60 + Double.parseDouble(part);
            }
        } else {// e.g. 102.374s
            ret = Double.parseDouble(timeStr.replace("s", ""));
        }

        return ret;
    }

    public ArrayList<SmilParagraph> getPars() {
        return this.pars;
    }

    /**
     * An unsupported feature is ignored, so loading continues with that parser's default.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }

    public void load(String filePath) {

        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Document document;

        try {
            dbFactory = DocumentBuilderFactory.newInstance();
            disableFeature(dbFactory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbFactory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            dBuilder = dbFactory.newDocumentBuilder();
            document = dBuilder.parse(new File(filePath));

            document.getDocumentElement().normalize();

            NodeList pars = document.getElementsByTagName("par");

            for (int i = 0; i < pars.getLength(); i++) {

                Element el = (Element) pars.item(i);
                SmilParagraph par = new SmilParagraph();

                // If a par has several text or audio children, the later ones overwrite the
                // earlier values.
                for (int j = 0; j < el.getChildNodes().getLength(); j++) {

                    if (el.getChildNodes().item(j).getNodeName().equalsIgnoreCase("text")) {// the text content
                        Element elText = (Element) el.getChildNodes().item(j);
                        par.setTextPath(BookshelfHelper.fixedLayoutFolder + elText.getAttribute("src"));
                    } else if (el.getChildNodes().item(j).getNodeName().equalsIgnoreCase("audio")) {// the audio content
                        Element eAudio = (Element) el.getChildNodes().item(j);
                        // handle relative path starting with ".."
                        String audioSrc = eAudio.getAttribute("src");
                        // Drops everything up to the first slash: "../Audio/a.mp3" becomes
                        // "Audio/a.mp3". With no slash, indexOf gives -1 + 1 = 0 and the string is
                        // unchanged.
                        if (audioSrc.startsWith("..")) audioSrc = audioSrc.substring(audioSrc.indexOf("/") + 1);
                        par.setAudioPath((BookshelfHelper.fixedLayoutFolder + audioSrc).replace("\\", "/"));
                        // A missing clipBegin means the clip starts at 0 seconds.
                        par.setClipBegin(eAudio.hasAttribute("clipBegin") ? parseClock(eAudio.getAttribute("clipBegin")) : 0);
                        // without clipEnd the clip runs to the end of its audio, which only the player knows: -1 until then
                        par.setClipEnd(eAudio.hasAttribute("clipEnd") ? parseClock(eAudio.getAttribute("clipEnd")) : -1);
                    }
                }

                // Added even when the par had no text or audio, leaving those paths null.
                this.pars.add(par);
            }
        } catch (Exception e) {
        }
    }
}
