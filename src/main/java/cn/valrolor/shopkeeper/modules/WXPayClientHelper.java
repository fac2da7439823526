/*
 * Posts a map of string pairs to a fixed HTTPS base address as a flat XML body and wraps the reply
 * text in a result object. Callers get a holder from create() and pass a path that is appended
 * right after the trailing slash of the base address.
 */
package cn.valrolor.shopkeeper.modules;

import android.content.Context;

import cn.valrolor.shopkeeper.R;

import com.pridevel.communication.WebClient;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.util.HashMap;

/**
 *  Connecting to API server
 */
@EBean
public class WXPayClientHelper {

    @RootContext
    Context context;

    private static final String BASE_URL = "https://api.mch.weixin.qq.com/";

    public SOAPClientHolder create() {
        return new SOAPClientHolder();
    }

    public class SOAPClientHolder {

        public WXPayClientResult doPost(String subUrl,
                                        HashMap<String, String> request) throws Exception {
            //generate http request to the server

            try {
                WebClient client = new WebClient(30000);

                String xml = client.doPostString(BASE_URL + subUrl, mapToXML(request));

                return new WXPayClientResult(xml);

            } catch (Exception e) {
                e.printStackTrace();
                // Every failure reaches the caller only as this localized message, including one
                // from parsing the reply; the caught exception is printed but not chained.
                throw new Exception(context.getString(R.string.internet_error));
            }

        }

        /**
         * Emits one element per entry inside a root xml element, in HashMap iteration order.
         */
        private String mapToXML(HashMap<String, String> map) {

            StringBuffer sb = new StringBuffer();
            sb.append("<xml>\n");
            for (String key : map.keySet()) {
                sb.append("<" + key + ">" + map.get(key) + "</" + key + ">\n");
            }

            sb.append("</xml>");


            return sb.toString();

        }


    }

}
