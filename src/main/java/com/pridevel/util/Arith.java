package com.pridevel.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on doubles. Each value is taken by its shortest decimal text, so 0.1
 * counts as exactly 0.1 and 1.1 * 100 gives 110.
 */
public class Arith {

	private Arith() {
	}

	private static BigDecimal decimal(double v) {

		return new BigDecimal(Double.toString(v));
	}

	public static double add(double v1, double v2) {

		return decimal(v1).add(decimal(v2)).doubleValue();
	}

	public static double mul(double v1, double v2) {

		return decimal(v1).multiply(decimal(v2)).doubleValue();
	}

	/**
	 * Rounds half up to scale decimal places, e.g. round(2.345, 2) gives 2.35.
	 */
	public static double round(double v, int scale) {

		return decimal(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Rounds half up to the nearest integer.
	 */
	public static long round(double v) {

		return decimal(v).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public static double ceil(double v, int scale) {

		return decimal(v).setScale(scale, RoundingMode.CEILING).doubleValue();
	}

	public static double floor(double v, int scale) {

		return decimal(v).setScale(scale, RoundingMode.FLOOR).doubleValue();
	}

	/**
	 * Returns -1, 0 or 1 as v1 is less than, equal to or greater than v2.
	 */
	public static int compareTo(double v1, double v2) {

		return decimal(v1).compareTo(decimal(v2));
	}

	public static boolean equals(double v1, double v2) {

		return compareTo(v1, v2) == 0;
	}

	/**
	 * Compares both values after rounding them half up to scale decimal places.
	 */
	public static boolean equals(double v1, double v2, int scale) {

		return decimal(v1).setScale(scale, RoundingMode.HALF_UP).compareTo(decimal(v2).setScale(scale, RoundingMode.HALF_UP)) == 0;
	}
}
