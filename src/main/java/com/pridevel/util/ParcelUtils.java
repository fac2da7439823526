package com.pridevel.util;

import android.os.Parcel;

public class ParcelUtils {

	private ParcelUtils() {
	}

	/**
	 * Reads a string written by cn.valrolor.shopkeeper.util.ParcelUtils.writeString.
	 */
	public static String readString(Parcel in) {

		return cn.valrolor.shopkeeper.util.ParcelUtils.readString(in);
	}
}
