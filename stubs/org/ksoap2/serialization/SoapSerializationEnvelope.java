// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is served by no
// registry): writes a SOAP 1.1 RPC envelope for the request and reads the single return value back.
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Stored but never read, so the envelope written is always SOAP 1.1, whereas ksoap2 chooses
     * the envelope namespace from the version.
     */
    public final int version;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The text of the single child of the method's response element. */
    public Object getResponse() {
        // Returns plain text, while ksoap2 returns a SoapPrimitive or SoapObject and throws
        // SoapFault here; this stub throws for a fault in parse instead.
        return response;
    }

    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        sb.append("<n0:").append(request.getName()).append(" id=\"o0\" c:root=\"1\" xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (String[] p : request.properties) {
            if (p[1] == null) {
                sb.append('<').append(p[0]).append(" i:null=\"true\" />");
            } else {
                sb.append('<').append(p[0]).append(" i:type=\"d:string\">").append(escape(p[1]))
                        .append("</").append(p[0]).append('>');
            }
        }
        sb.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = (Element) f.newDocumentBuilder().parse(in)
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element method = firstElement(body);
        if (method == null || "Fault".equals(method.getLocalName())) {
            throw new Exception("SOAP fault: " + (method == null ? "empty body" : method.getTextContent()));
        }
        Element ret = firstElement(method);
        response = ret == null ? null : ret.getTextContent();
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
