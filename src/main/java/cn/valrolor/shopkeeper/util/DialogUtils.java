/*
 * Toggles a dialog's private mShowing flag by reflection on its direct superclass: keepDialog sets
 * it false, while closeDialog sets it true and then dismisses. Any failure, such as that
 * superclass lacking the field, is printed and ignored.
 */
package cn.valrolor.shopkeeper.util;

import android.content.DialogInterface;

import java.lang.reflect.Field;

public class DialogUtils {

	public static void keepDialog(DialogInterface dialog){
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeDialog(DialogInterface dialog){
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog,true);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
