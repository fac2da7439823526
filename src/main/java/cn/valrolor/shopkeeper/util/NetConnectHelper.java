package cn.valrolor.shopkeeper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks based on the active network that ConnectivityManager reports.
 */
public class NetConnectHelper {

    private NetConnectHelper() {

    }

    /**
     * 判断当前是否有可用网络
     *
     * @param context 上下文对象
     * @return 有已连接的网络时为true
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 判断当前是否在使用移动网络
     *
     * @param context 上下文对象
     * @return 当前连接的网络是移动网络时为true
     */
    public static boolean isUnderMobileNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Null when the context is gone, the service is missing or no network is active.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) {
            return null;
        }
        return conManager.getActiveNetworkInfo();
    }

}
