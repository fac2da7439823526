package com.pridevel.component;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows toasts and message boxes for an activity. The work is posted to the given handler, so it
 * may be called from any thread; nothing is shown for empty text or once the activity is
 * finishing.
 */
public class NotifyHelper {

	private NotifyHelper() {
	}

	public static void showToast(Handler handler, final Activity activity, final int textResId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				Toast.makeText(activity, textResId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(Handler handler, final Activity activity, final String text) {
		if (TextUtils.isEmpty(text))
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showMessage(Handler handler, Activity activity, int textResId,
			DialogInterface.OnClickListener onPositive) {
		showMessage(handler, activity, activity.getText(textResId), onPositive);
	}

	/**
	 * A message box with an OK button.
	 */
	public static void showMessage(Handler handler, Activity activity, CharSequence text,
			DialogInterface.OnClickListener onPositive) {
		show(handler, activity, text, onPositive, null, false);
	}

	public static void showMessage(Handler handler, Activity activity, int textResId,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		showMessage(handler, activity, activity.getText(textResId), onPositive, onNegative);
	}

	/**
	 * A message box with OK and Cancel buttons.
	 */
	public static void showMessage(Handler handler, Activity activity, CharSequence text,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		show(handler, activity, text, onPositive, onNegative, true);
	}

	private static void show(Handler handler, final Activity activity, final CharSequence text,
			final DialogInterface.OnClickListener onPositive,
			final DialogInterface.OnClickListener onNegative, final boolean withNegative) {
		// Hiding a progress passes its result text here, which is null when there is nothing to
		// report.
		if (TextUtils.isEmpty(text))
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				// Not cancelable: the box closes only through its buttons, so their listeners run.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setMessage(text)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, onPositive);
				if (withNegative)
					builder.setNegativeButton(android.R.string.cancel, onNegative);
				try {
					builder.show();
				} catch (WindowManager.BadTokenException e) {
				} // the activity may be gone by the time this runs
			}
		});
	}
}
