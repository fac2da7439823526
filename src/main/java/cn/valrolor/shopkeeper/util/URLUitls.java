/*
 * Extracts one query parameter by splitting the text after the first '?' on '&' and '='; no
 * decoding is done.
 */
package cn.valrolor.shopkeeper.util;

import java.util.HashMap;
import java.util.Map;

public class URLUitls {
	/**
	 * 根据key解析url上的参数
	 */
	public static String getPara(String url, String key) {
		String paraStr = url.substring(url.indexOf("?") + 1, url.length());
		String[] paras = paraStr.split("&");
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < paras.length; i++) {
			// A pair with no value, like "name=", splits to one element and is skipped, so its key
			// returns null. With duplicate keys the last one wins.
			String[] kv = paras[i].split("=");
			try {
				params.put(kv[0], kv[1]);
			} catch (Exception e) {

			}
		}
		return params.get(key);
	}
}
