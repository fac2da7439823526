// Stand-in for ksoap2-android's SoapSerializationEnvelope: a small replacement written from this
// app's callers; not the original library.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * An envelope whose body is a SoapObject: its properties are written as child elements, and the
 * response element is read back as a SoapObject of SoapPrimitive / SoapObject properties.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * .NET style: the method element declares its namespace as the default one, so its
     * properties are qualified too, and no xsi:type attributes are written.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The result of the call: the first property of the response element.
     *
     * @throws SoapFault when the server answered with a Fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject) {
            SoapObject response = (SoapObject) bodyIn;
            return response.getPropertyCount() == 0 ? null : response.getProperty(0);
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(xml);
            return;
        }
        SoapObject method = (SoapObject) bodyOut;
        String namespace = method.getNamespace() == null ? "" : method.getNamespace();
        if (dotNet) {
            xml.setPrefix("", namespace);
        } else {
            xml.setPrefix("n0", namespace);
        }
        xml.startTag(namespace, method.getName());
        if (!dotNet) {
            xml.attribute(env, "encodingStyle", ENC);
        }
        writeProperties(xml, method, dotNet ? namespace : "");
        xml.endTag(namespace, method.getName());
    }

    private void writeProperties(XmlSerializer xml, SoapObject object, String namespace)
            throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            xml.startTag(namespace, name);
            if (value == null) {
                xml.attribute(XSI, "nil", "true");
            } else if (value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) value, namespace);
            } else {
                String type = xsdType(value);
                if (!dotNet && type != null) {
                    xml.attribute(XSI, "type", "d:" + type);
                }
                xml.text(value.toString());
            }
            xml.endTag(namespace, name);
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof String || value instanceof SoapPrimitive) {
            return "string";
        } else if (value instanceof Integer) {
            return "int";
        } else if (value instanceof Long) {
            return "long";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        }
        return null;
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        Object body = readElement(parser);
        if (body instanceof SoapObject) {
            return body;
        }
        // A response element with text only: keep it as its single property.
        return new SoapObject(parser.getNamespace(), parser.getName()).addProperty(parser.getName(), body);
    }

    /**
     * Reads the element the parser is on: a SoapObject when it has child elements, otherwise a
     * SoapPrimitive of its text (null when it is xsi:nil).
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            int type = parser.getEventType();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the response");
            } else if (type == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (object != null) {
            return object;
        }
        return nil ? null : new SoapPrimitive(namespace, name, text.toString());
    }
}
