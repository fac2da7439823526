package cn.valrolor.shopkeeper.modules;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * WeChat Pay reply. Ex:
 * <xml>
 * <return_code><![CDATA[SUCCESS]]></return_code>
 * <return_msg><![CDATA[OK]]></return_msg>
 * </xml>
 */
public class WXPayClientResult {

    private final HashMap<String, String> values = new HashMap<String, String>();

    /**
     * Each child element of the root becomes one entry, named after the element, with its text
     * (CDATA included) as the value. Text that is not well-formed XML throws.
     */
    public WXPayClientResult(String rawXML) throws Exception {

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(rawXML));

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                String key = parser.getName();
                values.put(key, parser.nextText());
            }
            eventType = parser.next();
        }

    }

    /**
     * Null when the reply has no such element.
     */
    public String get(String key) {
        return values.get(key);
    }

}
