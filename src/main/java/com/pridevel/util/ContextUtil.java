/*
 * Reports whether this app's process is anything but foreground by scanning the activity manager's
 * running processes for the one named after the package.
 */
package com.pridevel.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class ContextUtil {

	private ContextUtil() {
	}

	/**
	 * True unless this app's process is listed as the foreground process.
	 */
	public static boolean isBackground(Context context) {

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();

		if (processes == null) {

			// Without a process list, the app is counted as in the background.
			return true;
		}

		for (RunningAppProcessInfo process : processes) {

			if (context.getPackageName().equals(process.processName)) {

				return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}

		return true;
	}
}
