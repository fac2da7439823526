// Stand-in for Huawei's HMS update client (AppUpdateClient): a plain stand-in for the host's app
// store service, written from this app's callers; not Huawei's SDK.
package com.huawei.hms.jos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

/**
 * Checks the app store for a newer version of the app. There is no app store on this host, so
 * every check ends in onUpdateStoreError.
 */
public class AppUpdateClient {

    /** The code reported when no app store service is present. */
    private static final int STORE_NOT_AVAILABLE = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AppUpdateClient() {
    }

    /**
     * Asks the app store whether an update exists; the answer arrives on the main thread.
     */
    public void checkAppUpdate(Context context, final CheckUpdateCallBack callBack) {
        if (callBack == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onUpdateStoreError(STORE_NOT_AVAILABLE);
            }
        });
    }

    /**
     * Tells the user about the new version. Without an app store it cannot be downloaded here, so
     * the dialog only says so; a forced update cannot be dismissed by going back.
     */
    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        if (context == null || info == null
                || context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        StringBuilder message = new StringBuilder("新版本：")
                .append(info.getVersionName() == null ? String.valueOf(info.getVersionCode())
                        : info.getVersionName());
        if (!TextUtils.isEmpty(info.getNewFeatures())) {
            message.append("\n").append(info.getNewFeatures());
        }
        message.append("\n请前往应用市场更新。");
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(message)
                .setCancelable(!forceUpdate)
                .setPositiveButton("知道了", null)
                .show();
    }
}
