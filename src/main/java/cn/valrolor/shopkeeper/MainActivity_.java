/*
 * Extends MainActivity to inject its dependencies and to run its callbacks on the right thread. On
 * creation it installs its own view-change notifier and builds the preference wrappers. It
 * restores the fragment kept across a configuration change, fetches the application and helper
 * singletons, reads the register flag from the launch intent and calls afterInject, all before the
 * parent onCreate runs. Some overrides run the parent method on the main thread, posting it there
 * when needed. Others, the shop-info step, the server-version check and the file download, always
 * run the parent method on a background executor. A nested builder creates launch intents that
 * carry the register flag.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

/**
 * Keeps beans in a map keyed by class, one per class. It also implements HasViews, so view lookups
 * for listeners go through internalFindViewById.
 */
public final class MainActivity_ extends MainActivity implements BeanHolder, HasViews {

    /**
     * Extras key for extraRegister; the builder's extraRegister method writes the same literal
     * string, so the two must stay equal.
     */
    public final static String EXTRA_REGISTER_EXTRA = "extraRegister";

    /**
     * Collects the view-change listeners registered while this activity is being created, and
     * fires them after each setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Putting a bean for a class that is already present replaces the earlier bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the static current one while init_ and the parent
        // onCreate run, so listeners created then attach here; the previous notifier is restored
        // right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so injected fields and extras are already set when the parent
        // onCreate uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, so registered listeners are notified once the layout is
        // inflated.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The caller's expected type decides T; a view of another type fails with
        // ClassCastException at the caller's assignment.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        mSettingPref = new SettingPref_(this);
        // Calls the parent method directly because this class's own override unwraps the holder;
        // the result is null on a first launch, and then currentFragment keeps its default.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (holder!= null) {
            currentFragment = holder.currentFragment;
        }
        mApp = MainApplication_.getInstance();
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        // Extras are injected before afterInject so extraRegister already holds the intent's value
        // there.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragmentSupport) {
        return new MainActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> clazz) {
        // Returns null when no bean was put for that class.
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Unwraps the holder so callers see only the parent's retained object, never the
        // currentFragment bookkeeping.
        MainActivity_.NonConfigurationInstancesHolder holder = ((MainActivity_.NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (holder == null) {
            return null;
        }
        return holder.superNonConfigurationInstance;
    }

    @Override
    public MainActivity_.NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        // Wraps the parent's retained object together with currentFragment, so the fragment
        // survives a configuration change and init_ can restore it.
        MainActivity_.NonConfigurationInstancesHolder holder = new MainActivity_.NonConfigurationInstancesHolder();
        holder.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        holder.currentFragment = currentFragment;
        return holder;
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or no register key, extraRegister keeps its current value.
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_REGISTER_EXTRA)) {
                // The value is read back as a Serializable and cast to Boolean, matching the
                // Boolean the builder stores.
                extraRegister = ((Boolean) extras_.getSerializable(EXTRA_REGISTER_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras from the new intent; when that intent lacks the key, the previous flag
        // stays.
        injectExtras_();
    }

    @Override
    public void mainLoadingFinished() {
        // On the main thread the parent runs at once; from any other thread it is posted with zero
        // delay and this call returns before the parent has run.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.mainLoadingFinished();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.mainLoadingFinished();
                }
            }, 0L);
        }
    }

    @Override
    public void mainRegisterFinished() {
        // Same main-thread dispatch as mainLoadingFinished.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.mainRegisterFinished();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.mainRegisterFinished();
                }
            }, 0L);
        }
    }

    @Override
    protected void onGetAppSettingFailed() {
        // Same main-thread dispatch: a caller off the main thread cannot rely on the failure
        // handling having finished on return.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onGetAppSettingFailed();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.onGetAppSettingFailed();
                }
            }, 0L);
        }
    }

    @Override
    protected void toLogin() {
        // Posted from background threads so that navigation to login happens on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.toLogin();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.toLogin();
                }
            }, 0L);
        }
    }

    @Override
    public void mainLoginFinished() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.mainLoginFinished();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.mainLoginFinished();
                }
            }, 0L);
        }
    }

    @Override
    public void checkPermission(final CommonResult commonResult, final PackageInfo localPackageInfo) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.checkPermission(commonResult, localPackageInfo);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.checkPermission(commonResult, localPackageInfo);
                }
            }, 0L);
        }
    }

    @Override
    protected void updateDialog(final CommonResult commonResult, final PackageInfo localPackageInfo) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateDialog(commonResult, localPackageInfo);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.updateDialog(commonResult, localPackageInfo);
                }
            }, 0L);
        }
    }

    @Override
    protected void onCheckServerVersionFinished() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onCheckServerVersionFinished();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.onCheckServerVersionFinished();
                }
            }, 0L);
        }
    }

    @Override
    public void showUpdateAvailabDialog(final JSONObject jsonServerVersion, final PackageInfo localPackageInfo) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showUpdateAvailabDialog(jsonServerVersion, localPackageInfo);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.showUpdateAvailabDialog(jsonServerVersion, localPackageInfo);
                }
            }, 0L);
        }
    }

    @Override
    protected void setMax(final int progressMax) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setMax(progressMax);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.setMax(progressMax);
                }
            }, 0L);
        }
    }

    @Override
    protected void setDialogProgress(final int progress) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setDialogProgress(progress);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.setDialogProgress(progress);
                }
            }, 0L);
        }
    }

    @Override
    protected void showUpdateFailedDialog(final boolean strict_mode) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showUpdateFailedDialog(strict_mode);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.showUpdateFailedDialog(strict_mode);
                }
            }, 0L);
        }
    }

    @Override
    public void mainShopInfoFinished() {
        // Runs on a background executor even when called from the main thread, so this returns
        // before the parent's work starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.mainShopInfoFinished();
                } catch (Throwable e) {
                    // Forwards any Throwable to the default uncaught-exception handler on the
                    // worker thread, so failures are reported rather than dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkServerVersion() {
        // Runs on a background executor like mainShopInfoFinished; results reach the UI through
        // the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.checkServerVersion();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void downloadFile(final String strURL, final String filePath, final boolean strict_mode) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.downloadFile(strURL, filePath, strict_mode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Object retained across configuration changes: the parent's own retained object plus the
     * current fragment.
     */
    private static class NonConfigurationInstancesHolder {

        public androidx.fragment.app.Fragment currentFragment;
        public Object superNonConfigurationInstance;
    }

    /**
     * Builds an intent that targets MainActivity_, and starts it from a context, a platform
     * fragment or a support fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the platform fragment, so the result goes back to
            // the fragment that asked for it. Otherwise it uses an Activity context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context starts the activity plainly; the request code is
                        // ignored and no result comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can chain follow-up calls on the same context.
            return new PostActivityStarter(context);
        }

        public MainActivity_.IntentBuilder_ extraRegister(Boolean extraRegister) {
            // Stores the flag under the same key that injectExtras_ reads.
            return super.extra("extraRegister", extraRegister);
        }

    }

}
