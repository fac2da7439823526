/*
 * Sends one SOAP 1.1 call and returns the reply as text. The map entries become properties of a
 * request object named by the namespace and method. The request is posted to the URL, and the
 * response is read as a single primitive value and turned into a string.
 */
package com.pridevel.communication;

import com.pridevel.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * soap client library
 *
 */
public class SOAPClient {
	public static String doSOAP(String url, String nameSpace, String method,
			HashMap<String, String> map) throws Exception {
		Log.d("SOAPClient", url);
		SoapObject request = new SoapObject(nameSpace, method);
		for (Map.Entry<String, String> entry : map.entrySet())
			request.addProperty(entry.getKey(), entry.getValue());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = request;
		// Sets ksoap2's .NET-compatible encoding on the envelope, for services that expect that
		// form.
		envelope.dotNet = true;
		HttpTransportSE ht = new HttpTransportSE(url);
		ht.debug = true;
		try {
			// The SOAPAction is the namespace joined to the method, with a '/' added only when one
			// is missing, so "ns/" or "ns" with "Get" both give "ns/Get".
			ht.call(nameSpace.endsWith("/") ? nameSpace + method : nameSpace
					+ "/" + method, envelope);
			// A response that is not a primitive fails this cast, and the catch below rethrows it.
			SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
			String data = result.toString();
			Log.d("SOAPClient", data);
			return data;
		} catch (Exception e) {
			Log.i("doSOAP", e.getMessage());
			// Only the message is carried over, so callers lose the original exception type and
			// stack trace.
			throw new Exception(e.getMessage());
		} finally {
			System.gc();
		}
	}
}
