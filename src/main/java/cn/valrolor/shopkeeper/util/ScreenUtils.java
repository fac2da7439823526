/*
 * Caches the default display's pixel size, density and dpi in static fields filled by init, and
 * converts between pixels and dp with the cached density. The bar-height and navigation-bar checks
 * read system resources or properties directly instead. init must run before the getters and
 * converters, or they work from zeros. The setters overwrite the cache without reading the
 * display.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 屏幕的一些信息工具类
 * 
 */
public class ScreenUtils {
	private static int screenWidth;
	private static int screenHeight;
	private static float density;
	private static int densityDpi;

	public static void init(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		density = metrics.density;

		densityDpi = metrics.densityDpi;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		ScreenUtils.screenWidth = screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		ScreenUtils.screenHeight = screenHeight;
	}

	public static float getDensity() {
		return density;
	}

	public static void setDensity(float density) {
		ScreenUtils.density = density;
	}

	public static int getDensityDpi() {
		return densityDpi;
	}

	public static void setDensityDpi(int densityDpi) {
		ScreenUtils.densityDpi = densityDpi;
	}

	/**
	 * Division truncates toward zero: 1080 px at density 2.75 is 392.7 and returns 392 dp.
	 */
	public static int getScreenWidthAsDp() {
		return (int) (screenWidth / density);
	}

	public static int getScreenHeightAsDp() {
		return (int) (screenHeight / density);
	}

	public static int PixToDp(int pixel) {
		return (int) (pixel / density);
	}

	/**
	 * Also truncates: 3 dp at density 1.5 is 4.5 and returns 4 pixels.
	 */
	public static int DpToPix(int dp) {
		return (int) (dp * density);
	}

	public static int getScreenHeightAsPix() {
		return screenHeight;
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		// getIdentifier returns 0 if the platform lacks this dimen, and getDimensionPixelSize then
		// throws Resources.NotFoundException.
		int height = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
		System.out.println("Status height:" + height);
		return height;
	}

	public static int getNavigationBarHeight(Context context) {
		Resources res = context.getResources();
		int height = res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"));
		System.out.println("Nav height:" + height);
		return height;
	}

	public static boolean checkDeviceHasNavigationBar(Context context) {

		boolean hasNavigationBar = false;
		Resources rs = context.getResources();
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			// qemu.hw.mainkeys overrides the resource setting: "1" means hardware keys, "0" means a navigation bar
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			// SystemProperties is a hidden platform class, so it is reached by reflection. get is
			// static, so the receiver passed to invoke is ignored. Any failure is swallowed and
			// the resource value stands.
			Method m = systemPropertiesClass.getMethod("get", String.class);
			String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNavigationBar = false;
			} else if ("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {

		}

		return hasNavigationBar;
	}
}
