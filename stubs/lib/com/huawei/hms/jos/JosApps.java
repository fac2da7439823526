// Stand-in for Huawei's HMS JosApps: a plain stand-in for the host's app store service, written
// from this app's callers; not Huawei's SDK.
package com.huawei.hms.jos;

import android.content.Context;

/**
 * Entry point to the app store services.
 */
public final class JosApps {

    private JosApps() {
    }

    public static AppUpdateClient getAppUpdateClient(Context context) {
        return new AppUpdateClient();
    }
}
