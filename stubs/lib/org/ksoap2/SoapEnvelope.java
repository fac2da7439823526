// Stand-in for ksoap2-android's SoapEnvelope: a small replacement written from this app's callers;
// not the original library.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * A SOAP envelope: the object sent in the body (bodyOut) and the one received (bodyIn).
 * This class writes and reads the Envelope/Header/Body frame and a Fault; subclasses write and
 * read the body objects.
 */
public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The object written into the request body. */
    public Object bodyOut;
    /** The object read from the response body (a SoapFault when the server reported one). */
    public Object bodyIn;
    public final int version;
    /** The envelope namespace of this version. */
    public final String env;

    public SoapEnvelope(int version) {
        this.version = version;
        this.env = version == VER12 ? ENV2003 : ENV;
    }

    /**
     * Writes the whole envelope.
     */
    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.setPrefix("c", ENC);
        xml.setPrefix("v", env);
        xml.startTag(env, "Envelope");
        xml.startTag(env, "Header");
        xml.endTag(env, "Header");
        xml.startTag(env, "Body");
        writeBody(xml);
        xml.endTag(env, "Body");
        xml.endTag(env, "Envelope");
    }

    /**
     * Reads an envelope into bodyIn: the first element of the Body, or a SoapFault.
     * The parser must process namespaces.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                int tag = parser.nextTag();
                if (tag == XmlPullParser.START_TAG) {
                    bodyIn = "Fault".equals(parser.getName()) ? parseFault(parser) : parseBody(parser);
                }
                return;
            }
            type = parser.next();
        }
        throw new XmlPullParserException("no SOAP Body in the response");
    }

    /**
     * Writes bodyOut inside the Body element; this class can only write text.
     */
    protected void writeBody(XmlSerializer xml) throws IOException {
        if (bodyOut != null) {
            xml.text(bodyOut.toString());
        }
    }

    /**
     * Reads the body element the parser is on; this class keeps its text.
     */
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parser.nextText();
    }

    /** Reads the Fault element the parser is on (SOAP 1.1 and 1.2 names). */
    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String string = null;
        String actor = null;
        String detail = null;
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("faultcode".equals(name) || "Value".equals(name) && code == null) {
                code = parser.nextText();
            } else if ("faultstring".equals(name) || "Text".equals(name)) {
                string = parser.nextText();
            } else if ("faultactor".equals(name) || "Role".equals(name)) {
                actor = parser.nextText();
            } else if ("detail".equals(name) || "Detail".equals(name)) {
                detail = readAllText(parser);
            }
        }
        SoapFault fault = new SoapFault(code, string);
        fault.faultactor = actor;
        fault.detail = detail;
        return fault;
    }

    /** The text of the element the parser is on and of everything inside it. */
    private static String readAllText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }
}
