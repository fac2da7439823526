// Stand-in for Huawei's update SDK (CheckUpdateCallBack): a plain stand-in for the host's app
// store service, written from this app's callers; not Huawei's SDK.
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

/**
 * Answers of an update check; they arrive on the main thread.
 */
public interface CheckUpdateCallBack {

    /** The check result; extras "status", "failcause", "failreason", "compulsoryUpdateCancel", "updatesdk_update_info". */
    void onUpdateInfo(Intent intent);

    /** Install information about the app store itself. */
    void onMarketInstallInfo(Intent intent);

    /** The app store could not be used; rtnCode is non-zero. */
    void onMarketStoreError(int rtnCode);

    /** The update service could not be reached; rtnCode is non-zero. */
    void onUpdateStoreError(int rtnCode);
}
