/*
 * Supplies one shared LimitTimeUtils, built lazily from the application context. Its init_ gives
 * the object a SettingPref_ so checkAndStart can read the order cut-off. Later calls return that
 * same instance. The view-change notifier is set aside only while the instance is built.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;

import cn.valrolor.shopkeeper.pref.SettingPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LimitTimeUtils_ extends LimitTimeUtils {
    private Context context_;
    private static LimitTimeUtils_ instance_;
    private Object rootFragment_;

    private LimitTimeUtils_(Context context) {
        this.context_ = context;
    }

    private LimitTimeUtils_(Context context, Object rootFragment) {
        this.context_ = context;
        this.rootFragment_ = rootFragment;
    }

    public static LimitTimeUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LimitTimeUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance_;
    }

    private void init_() {
        this.mSettingPref = new SettingPref_(this.context_);
    }
}
