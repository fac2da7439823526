/*
 * Shows short toasts through one shared Toast, so a new message replaces the old text.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	private static Toast toast;

	public static void showToast(Context context, String text) {
		showToast(context, text, -1);
	}

	// a gravity of -1 keeps the toast's default position
	public static void showToast(Context context, String text, int gravity) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		// Gravity persists on the shared toast, so a later call with -1 keeps any earlier gravity.
		if (gravity != -1) {
			toast.setGravity(gravity, 0, 0);
		}
		toast.show();
	}
}
