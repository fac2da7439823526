/*
 * Holds one shared helper per process, built from the application context on the first
 * getInstance_ call and returned on every later call.
 */
package cn.valrolor.shopkeeper.modules;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WXPayClientHelper_ extends WXPayClientHelper {
    private Context context_;
    private Object rootFragment_;
    
    private static WXPayClientHelper_ instance_;
    
    private WXPayClientHelper_(Context context) {
        context_ = context;
    }
    
    private WXPayClientHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }
    
    public static WXPayClientHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is detached while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            (instance_ = new WXPayClientHelper_(context.getApplicationContext())).init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
    
    private void init_() {
        // Copies the stored context into the inherited field that doPost reads for its error
        // message.
        context = context_;
    }

}
