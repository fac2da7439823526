// Stand-in for ksoap2-android's SoapFault: a small replacement written from this app's callers;
// not the original library.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault element received from the server.
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;
    /** The text of the detail element, if any. */
    public String detail;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
