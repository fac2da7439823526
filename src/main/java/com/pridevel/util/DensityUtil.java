/*
 * Converts dp to whole pixels.
 */
package com.pridevel.util;

import android.content.Context;

public class DensityUtil {

	private DensityUtil() {
	}

	public static int dip2px(Context context, float dpValue) {

		final float scale = context.getResources().getDisplayMetrics().density;

		// Adding 0.5 before the cast rounds positive values, e.g. 3 dp at density 2.75 is 8.25,
		// then 8.75, giving 8.
		return (int) (dpValue * scale + 0.5f);
	}
}
