/*
 * Reports the app's version name and code, a one-line model, OS and version summary, and whether
 * Wi-Fi or mobile data is connected. Each of these is a static method taking a Context. The
 * instance methods forward to those statics using the context field, which
 * DeviceInformation_.init_ fills from the application context. Instance calls therefore rely on an
 * object from DeviceInformation_.getInstance_. Package lookup failures are logged and turned into
 * fallback values instead of being thrown.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class DeviceInformation {
    /** app版本信息格式 **/
    private static final String APP_INFO       = "Model:%1$s SystemVersion:%2$s AppVersionCode:%3$d AppVersionName:%4$s";
    /** 设备信息格式 **/
    @SuppressWarnings("unused")
    private static final String DEVICE_INFO    = "%1$s %2$s ANDROID_ID:%3$s";

    /**
     * Never assigned in this class; DeviceInformation_.init_ sets it on the singleton before it is
     * handed out.
     */
    Context context;

    /**
     * 获取app版本名称
     *
     * @param context 上下文对象
     */
    public static String getAppVersionName(Context context) {
        // Stays empty if the lookup throws. The check below also maps a null or empty reported
        // name to empty text, so callers never receive null.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("getAppVersionName", "Exception", e);
        }
        return versionName;
    }

    /**
     * 获取app版本号
     *
     * @param context 上下文对象
     */
    public static int getAppVersionCode(Context context) {
        // Stays 0 if the package lookup throws, so 0 means the code could not be read.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("getAppVersionCode", "Exception", e);
        }
        return versionCode;
    }

    /**
     * 判断wifi网络是否连接成功连接
     *
     * @param context 上下文对象
     * @return 网络连接情况
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the CONNECTED state gives true; connecting, disconnected and other states all give
        // false.
        return (NetworkInfo.State.CONNECTED == conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState());
    }

    /**
     * 判断移动网络是否成功连接
     *
     * @param context 上下文对象
     * @return 网络连接情况
     */
    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A null NetworkInfo, which the framework returns when the device has no mobile network
        // type, counts as not connected instead of throwing.
        return (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState());
    }

    /**
     * 判断网络是否成功连接
     *
     * @param context 上下文对象
     * @return 网络连接情况
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // True when either Wi-Fi or mobile is CONNECTED. Wi-Fi is checked first, and the null
        // check guards only the mobile side.
        return (NetworkInfo.State.CONNECTED == conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() || (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()));
    }

    /**
     * These instance wrappers delegate to the static forms with the stored context.
     */
    public String getAppInfo() {
        return getAppInfo(context);
    }

    public String getAppVersionName() {
        return getAppVersionName(context);
    }

    public int getAppVersionCode() {
        return getAppVersionCode(context);
    }

    public boolean isWiFiConnected() {
        return isWiFiConnected(context);
    }

    public boolean isMobileNetworkConnected() {
        return isMobileNetworkConnected(context);
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected(context);
    }

    /**
     * app版本信息
     *
     * @param context 上下文对象
     * @return app版本信息
     */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo localPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Locale.CHINA fixes how the integer code is rendered, whatever the device locale.
            return String.format(Locale.CHINA, APP_INFO, Build.MODEL, Build.VERSION.RELEASE, localPackageInfo.versionCode, localPackageInfo.versionName);

        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
            // On failure the summary still names the device and OS release, with 0 and 0.0 in the
            // two version slots.
            return String.format(Locale.CHINA, APP_INFO, Build.MODEL, Build.VERSION.RELEASE, 0, "0.0");
        }
    }
}
