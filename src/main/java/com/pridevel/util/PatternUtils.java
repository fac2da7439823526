package com.pridevel.util;

import java.util.regex.Pattern;

public class PatternUtils {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	private PatternUtils() {
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobile(String str) {

		return str != null && MOBILE.matcher(str).matches();
	}
}
