/*
 * Supplies one process-wide NewOrderIndex, built on the first getInstance_ call from the
 * application context, with its preferences, SQLiteHelper singleton and context wired before it is
 * returned.
 */
package cn.valrolor.shopkeeper.cache;

import android.content.Context;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewOrderIndex_
    extends NewOrderIndex
{

    private static NewOrderIndex_ instance_;
    private Context appContext;
    private Object rootFragment;

    private NewOrderIndex_(Context context) {
        appContext = context;
    }

    private NewOrderIndex_(Context context, Object rootFragment) {
        appContext = context;
        this.rootFragment = rootFragment;
    }

    public static NewOrderIndex_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the instance is built and then
            // restored, so construction runs with no notifier installed.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NewOrderIndex_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Must run before any NewOrderIndex method, because those methods read these fields.
     */
    private void init_() {
        mAppPref = new AppPref_(appContext);
        mHelpPref = new HelpPref_(appContext);
        mInterfacePref = new InterfacePref_(appContext);
        mSQLiteHelper = SQLiteHelper_.getInstance_(appContext);
        context = appContext;
    }

}
