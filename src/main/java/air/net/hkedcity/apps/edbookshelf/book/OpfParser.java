/*
 * Parses an OPF file once, in the constructor, to get the text of its single key element. isValid
 * tells whether that succeeded, and getOpfContent returns the text, which is empty otherwise.
 */
package air.net.hkedcity.apps.edbookshelf.book;

import air.net.hkedcity.apps.edbookshelf.epub.BookLoader;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the content-key prefix from the OPF file: the text of its single key element, the same
 * element BookLoader stores in SP_OPF_STR.
 */
public class OpfParser {

    private boolean valid;
    private String opfContent = "";

    public OpfParser(String opfPath) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(opfPath));
            doc.getDocumentElement().normalize();

            // The element name comes from BookLoader, so both classes read the same element.
            NodeList tagNodes = doc.getElementsByTagName(BookLoader.keyElementName());
            // No key element, or more than one, leaves the parser invalid. Any exception while
            // parsing does the same.
            if (tagNodes.getLength() == 1) {
                this.opfContent = tagNodes.item(0).getTextContent();
                this.valid = true;
            }
        } catch (Exception e) {
        }
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getOpfContent() {
        return this.opfContent;
    }
}
