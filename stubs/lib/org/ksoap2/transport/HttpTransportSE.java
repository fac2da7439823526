// Stand-in for ksoap2-android's HttpTransportSE: a small replacement written from this app's
// callers; not the original library.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a SOAP call over HTTP(S): posts the envelope to the URL and reads the answer into it.
 */
public class HttpTransportSE {

    private static final int DEFAULT_TIMEOUT = 20000;

    /** When true, the last request and response are kept in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Posts envelope.bodyOut and sets envelope.bodyIn from the answer. A Fault (usually with
     * HTTP 500) is kept in bodyIn and thrown by getResponse(); other HTTP errors throw here.
     */
    public void call(String soapAction, SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        byte[] request = createRequestData(envelope);
        requestDump = debug ? new String(request, "UTF-8") : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android");
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type",
                        "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            }
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] response = in == null ? new byte[0] : readAll(in);
            if (debug) {
                responseDump = new String(response, "UTF-8");
            }
            // A server fault comes as 500 with a Fault body; any other error is a transport error.
            if (code >= 400 && !(code == HttpURLConnection.HTTP_INTERNAL_ERROR && response.length > 0)) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(response), null);
            envelope.parse(parser);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] createRequestData(SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
        xml.setOutput(bytes, "UTF-8");
        xml.startDocument("UTF-8", null);
        envelope.write(xml);
        xml.endDocument();
        xml.flush();
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
