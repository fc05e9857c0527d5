// Stand-in for ksoap2's org.ksoap2.transport.HttpsTransportSE (ksoap2 is served by no registry):
// POSTs the envelope to https://host:port/path, or to the base URL in the system property
// "service.url" (e.g. http://127.0.0.1:8181) with the same path when that is set.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpsTransportSE {

    private final String url;
    private final int timeout;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        String base = System.getProperty("service.url");
        this.url = (base != null && !base.isEmpty() ? base : "https://" + host + ":" + port) + file;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        byte[] body = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", "kSOAP/2.0");
        conn.setRequestProperty("SOAPAction", soapAction);
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new IOException("HTTP " + code);
        try {
            envelope.parse(in);
        } finally {
            in.close();
            conn.disconnect();
        }
    }
}
