// Stand-in for ksoap2-android's SoapPrimitive: a small replacement written from this app's
// callers; not the original library.
package org.ksoap2.serialization;

/**
 * A simple value received in a SOAP response: an element with text only.
 */
public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** The element's text. */
    @Override
    public String toString() {
        return value;
    }
}
