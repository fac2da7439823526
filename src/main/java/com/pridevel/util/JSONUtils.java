package com.pridevel.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * Returns a new object holding the keys of both; where a key is in both, the second one's value
	 * wins. Neither argument is changed.
	 */
	public static JSONObject merge(JSONObject jobj1, JSONObject jobj2) throws JSONException {

		JSONObject json = new JSONObject();

		for (JSONObject jobj : new JSONObject[] { jobj1, jobj2 }) {

			Iterator<String> keys = jobj.keys();

			while (keys.hasNext()) {

				String key = keys.next();

				json.put(key, jobj.get(key));
			}
		}

		return json;
	}
}
