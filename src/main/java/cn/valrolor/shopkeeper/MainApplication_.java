/*
 * Concrete application class that fills the injected fields, exposes the running instance
 * statically and sends the three annotated methods to their executors. onCreate stores the
 * instance and fills the fields before the base onCreate runs, so the base code finds preferences,
 * database helper and web client ready.
 */
package cn.valrolor.shopkeeper;

import android.view.View;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class MainApplication_ extends MainApplication {

    private static MainApplication INSTANCE_;

    public static MainApplication getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(MainApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // Stored first so getInstance already works during the base onCreate.
        INSTANCE_ = this;
        // Fields must be set before super.onCreate and anything it starts.
        init_();
        super.onCreate();
    }

    private void init_() {
        mAppPref = new AppPref_(this);
        mInterfacePref = new InterfacePref_(this);
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
    }

    @Override
    protected void retryImage(final String imageUrl, final View view) {
        // Queued on the main thread with no delay, even when the caller is already on it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainApplication_.super.retryImage(imageUrl, view);
            }
        }, 0L);
    }

    @Override
    protected void startCheckSessionTimeout() {
        // Runs the session loop on the background executor, so onCreate returns instead of
        // blocking in the endless loop.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainApplication_.super.startCheckSessionTimeout();
                }  catch (Throwable e) {
                    // Errors are passed to the default uncaught handler instead of being lost in
                    // the pool.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getAPIAddressProgress(final String accountID, final Runnable runIsSucceed, final Runnable runIfFailed, final Runnable runIfException) {
        // The call returns immediately, and the callbacks later run on the background thread, not
        // the caller's.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainApplication_.super.getAPIAddressProgress(accountID, runIsSucceed, runIfFailed, runIfException);
                }  catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
