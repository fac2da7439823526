package com.pridevel.util;

/**
 * Wraps android.util.Log, which throws on a null message; a null message is logged as "null".
 */
public class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {

		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {

		android.util.Log.i(tag, String.valueOf(msg));
	}
}
