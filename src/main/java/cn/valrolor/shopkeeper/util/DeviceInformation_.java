/*
 * Supplies one process-wide DeviceInformation, built lazily on the first request. getInstance_
 * creates it from the application context and runs init_ to copy that context into the inherited
 * field. Later calls return the same object. The view-change notifier is cleared only while the
 * object is being constructed.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceInformation_ extends DeviceInformation {
    private Context context_;
    private static DeviceInformation_ instance_;
    private Object rootFragment_;

    private DeviceInformation_(Context context) {
        this.context_ = context;
    }

    private DeviceInformation_(Context context, Object rootFragment) {
        this.context_ = context;
        this.rootFragment_ = rootFragment;
    }

    public static DeviceInformation_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DeviceInformation_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance_;
    }

    private void init_() {
        this.context = this.context_;
    }
}
