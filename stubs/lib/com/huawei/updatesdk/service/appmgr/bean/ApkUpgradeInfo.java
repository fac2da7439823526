// Stand-in for Huawei's update SDK (ApkUpgradeInfo): a plain stand-in for the host's app store
// service, written from this app's callers; not Huawei's SDK.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

/**
 * A newer version of an app offered by the app store.
 */
public class ApkUpgradeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String packageName;
    private final String versionName;
    private final int versionCode;
    private final String newFeatures;

    public ApkUpgradeInfo(String packageName, String versionName, int versionCode, String newFeatures) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.newFeatures = newFeatures;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getNewFeatures() {
        return newFeatures;
    }
}
