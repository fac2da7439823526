/*
 * Reads <meta-data> values from the app manifest, either on the application element or on one
 * activity, service or broadcast receiver. Every method follows the same path. It asks the
 * PackageManager for the matching info object with GET_META_DATA, reads the key from its metaData
 * Bundle as a string, boolean or int, logs the key and value, and returns it. The caller's default
 * comes back when the element declares no meta-data, when the key is absent or stored under
 * another type, or when the component cannot be found. Nothing is cached, so each call repeats the
 * lookup.
 */
package cn.valrolor.shopkeeper.util;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;

import com.pridevel.util.Log;

public class MetaDataUtils {
	private static final String TAG = "MetaDataUtils";

	/**
	 * Reads the application-level entries of the calling package. A manifest value written only as
	 * digits is stored as an integer, and a Bundle returns the default whenever the stored type
	 * differs from the one requested, so reading such a value here gives def.
	 */
	public static String getAppMetaDataString(Context context, String key, String def) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the element has no meta-data children at all, so the null
			// check, not getString, supplies def in that case.
			String value = appInfo.metaData == null ? def : appInfo.metaData.getString(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			// The trace is printed and control falls through to return def, so callers never see
			// the exception.
			e.printStackTrace();
		}
		return def;
	}

	public static boolean getAppMetaDataBoolean(Context context, String key, boolean def) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			boolean value = appInfo.metaData == null ? def : appInfo.metaData.getBoolean(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * Example: with android:value="8" on the application, getAppMetaDataInt(ctx, key, 0) returns
	 * 8, while getAppMetaDataString(ctx, key, null) returns null for the same key.
	 */
	public static int getAppMetaDataInt(Context context, String key, int def) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			int value = appInfo.metaData == null ? def : appInfo.metaData.getInt(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * Looks up the activity's own component name, so the entry must sit inside that activity's
	 * manifest element, not on the application.
	 */
	public static String getMetaDataString(Activity activity, String key, String def) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA);
			String value = info.metaData == null ? def : info.metaData.getString(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static boolean getMetaDataBoolean(Activity activity, String key, boolean def) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA);
			boolean value = info.metaData == null ? def : info.metaData.getBoolean(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static int getMetaDataInt(Activity activity, String key, int def) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA);
			int value = info.metaData == null ? def : info.metaData.getInt(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static String getMetaDataString(Service service, String key, String def) {
		try {
			// The component is named from the service's runtime class, so a subclass must itself
			// be declared as a service; otherwise getServiceInfo throws and def is returned.
			ComponentName cn = new ComponentName(service, service.getClass());
			ServiceInfo info = service.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			String value = info.metaData == null ? def : info.metaData.getString(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static boolean getMetaDataBoolean(Service service, String key, boolean def) {
		try {
			ComponentName cn = new ComponentName(service, service.getClass());
			ServiceInfo info = service.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			boolean value = info.metaData == null ? def : info.metaData.getBoolean(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static int getMetaDataInt(Service service, String key, int def) {
		try {
			ComponentName cn = new ComponentName(service, service.getClass());
			ServiceInfo info = service.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			int value = info.metaData == null ? def : info.metaData.getInt(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static String getMetaDataString(Context context, BroadcastReceiver receiver, String key, String def) {
		try {
			// The receiver is looked up in the context's package by its runtime class, so one
			// registered only in code with no manifest entry is not found and yields def.
			// getReceiverInfo returns an ActivityInfo, hence that type.
			ComponentName cn = new ComponentName(context, receiver.getClass());
			ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
			String value = info.metaData == null ? def : info.metaData.getString(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static boolean getMetaDataBoolean(Context context, BroadcastReceiver receiver, String key, boolean def) {
		try {
			ComponentName cn = new ComponentName(context, receiver.getClass());
			ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
			boolean value = info.metaData == null ? def : info.metaData.getBoolean(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	public static int getMetaDataInt(Context context, BroadcastReceiver receiver, String key, int def) {
		try {
			ComponentName cn = new ComponentName(context, receiver.getClass());
			ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
			int value = info.metaData == null ? def : info.metaData.getInt(key, def);
			Log.d(TAG, key + " : " + value);
			return value;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}
}
