/*
 * Parses the OPF into spine-ordered Credentials, each holding an idref and a file path under the
 * OPF folder. It also stores the spine's page direction as the SP_RTL preference and fills
 * BookshelfHelper.mediaOverlays with content item id to overlay href. The constructor runs spine
 * and manifest reading first, since building items joins their results, and overlays last, as they
 * use the manifest id map.
 */
package air.net.hkedcity.apps.edbookshelf.epub;

import android.content.Context;

import air.net.hkedcity.apps.edbookshelf.model.Credentials;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpineParser {

    private Document dom;

    /**
     * Spine idrefs in reading order.
     */
    private Vector<String> spineIds;
    /**
     * Manifest id to href.
     */
    private HashMap<Object, Object> idToHref;
    /**
     * Manifest id to the id of its media-overlay item.
     */
    private HashMap<Object, Object> idToOverlay;
    private Vector<Credentials> items;
    private Context context;

    public SpineParser(String opfPath, Context context) {

        this.spineIds = new Vector<String>();
        this.idToHref = new HashMap<Object, Object>();
        this.idToOverlay = new HashMap<Object, Object>();
        this.items = new Vector<Credentials>();

        try {
            // Cleared first, so a previous book's overlays are gone even if this parse fails.
            BookshelfHelper.mediaOverlays.clear();
            // Set inside the try but before readSpine, which needs it.
            this.context = context;

            File file = new File(opfPath);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            dom = db.parse(file);
            dom.getDocumentElement().normalize();

            // read the spine tag and store spine id's
            readSpine();

            // read the manifest
            readManifest();

            // build items
            buildItems(opfPath);

            // read media overlays and store them in mediaOverlays
            readMediaOverlays();

        } catch (Exception e) {
        }
    }

    private void buildItems(String opfPath) {
        Enumeration<String> ids = this.spineIds.elements();

        while (ids.hasMoreElements()) {
            String idref = ids.nextElement();

            // Spine refs missing from the manifest are skipped.
            if (this.idToHref.containsKey(idref)) {
                Credentials item = new Credentials();

                File fp = new File(opfPath);
                // Joined with a backslash, e.g. /b/OEBPS plus ch1.xhtml gives /b/OEBPS\ch1.xhtml.
                String href = fp.getParent() + "\\" + this.idToHref.get(idref);

                item.setIdref(idref);
                item.setPath(href);

                items.add(item);

            }
        }

    }

    private void readSpine() {
        try {
            NodeList nList = this.dom.getElementsByTagName("spine");
            Node nNode;
            Element spineEl;


            for (int i = 0; i < nList.getLength(); i++) {
                nNode = nList.item(i);
                spineEl = (Element) nNode;

                String ppd = spineEl.getAttribute("page-progression-direction");
                // Each spine element rewrites the preference; a missing or other value stores
                // false, and with several spines the last wins.
                if ("rtl".equalsIgnoreCase(ppd))
                    AppUtils.putPrefBoolean(context, "SP_RTL", true);
                else
                    AppUtils.putPrefBoolean(context, "SP_RTL", false);

                NodeList childList = spineEl.getElementsByTagName("itemref");

                Node chItem;
                Element refItem;
                for (int j = 0; j < childList.getLength(); j++) {
                    chItem = childList.item(j);
                    refItem = (Element) chItem;

                    this.spineIds.add(refItem.getAttribute("idref"));
                }
            }
        } catch (Exception e) {
        }
    }

    private void readManifest() {
        try {
            NodeList nList = this.dom.getElementsByTagName("manifest");
            Node nNode;
            Element manifestEl;


            for (int i = 0; i < nList.getLength(); i++) {
                nNode = nList.item(i);
                manifestEl = (Element) nNode;
                NodeList childList = manifestEl.getElementsByTagName("item");
                Node chItem;
                Element refItem;
                for (int j = 0; j < childList.getLength(); j++) {
                    chItem = childList.item(j);
                    refItem = (Element) chItem;
                    // A repeated id overwrites the earlier href.
                    idToHref.put(refItem.getAttribute("id"), refItem.getAttribute("href"));
                    try {
                        // An absent attribute reads as "", so the length test skips it; it also
                        // skips a one-character overlay id.
                        if (refItem.getAttribute("media-overlay").length() > 1)
                            idToOverlay.put(refItem.getAttribute("id"), refItem.getAttribute("media-overlay"));

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void readMediaOverlays() {
        String value = null;
        for (Map.Entry<Object, Object> pair : this.idToOverlay.entrySet()) {

            value = (String) pair.getValue();

            // The overlay value is a manifest id; it is resolved to that item's href, and ids not
            // in the manifest are dropped.
            if (this.idToHref.containsKey(value))
                BookshelfHelper.mediaOverlays.put((String) pair.getKey(), (String) this.idToHref.get(value));
        }


    }

    /**
     * Returns the list itself, empty if parsing failed before buildItems.
     */
    public Vector<Credentials> getItems() {
        return this.items;
    }
}
