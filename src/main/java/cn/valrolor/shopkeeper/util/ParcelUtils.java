/*
 * Stores a nullable string in a Parcel as a presence byte, 1 or 0, followed by the string only
 * when non-null; reads must mirror writes in order.
 */
package cn.valrolor.shopkeeper.util;

import android.os.Parcel;

public class ParcelUtils {
	private ParcelUtils() {

	}

	public static void writeString(Parcel out, String str) {
		out.writeByte((byte) (str != null ? 1 : 0));
		if (str != null) {
			out.writeString(str);
		}
	}

	public static String readString(Parcel in) {
		if (in == null) {
			return null;
		} else {
			if (in.readByte() == 1) {
				return in.readString();
			} else {
				return null;
			}
		}
	}
}
