/*
 * Subclass that supplies what MainLoginFragment's annotations declare. In onCreate it fills the
 * preference, application and helper fields; it inflates the layout; once the view exists it looks
 * up the five views, binds the two click handlers and calls afterViews. It routes the four
 * background methods onto BackgroundExecutor and syncBulletinFinished onto the main thread, so the
 * parent can call them from any thread. Instances come from builder(), which attaches the
 * builder's arguments.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.PushPref_;
import cn.valrolor.shopkeeper.util.DeviceInformation_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainLoginFragment_ extends MainLoginFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Root of the inflated layout; it is null outside onCreateView…onDestroyView, and then
     * internalFindViewById returns null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * One bean per class; putBean with a class already present replaces the earlier bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration inside init_ attach here;
        // the previous notifier is restored afterwards. init_ runs before super.onCreate so the
        // fields are set before the base class runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence; otherwise the layout is inflated without
        // attaching, because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references keeps the destroyed hierarchy from being held;
        // onViewChanged assigns them again when the view is recreated.
        contentView_ = null;
        mUsernameView = null;
        mPasswordView = null;
        mRemenberPasswordView = null;
        mPrivacyPolicy = null;
        mVersionInfo = null;
    }

    private void init_(Bundle savedInstanceState) {
        // These constructors use getActivity(), so this requires the fragment to be attached when
        // onCreate runs.
        mInterfacePref = new InterfacePref_(getActivity());
        mAppPref = new AppPref_(getActivity());
        mHelpPref = new HelpPref_(getActivity());
        mPushPref = new PushPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
        mDeviceInformation = DeviceInformation_.getInstance_(getActivity());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on the notifier filled in onCreate, which is where afterViews ends
        // up running.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public <T> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById, so an id missing from the layout yields
        // null.
        mUsernameView = hasViews.internalFindViewById(R.id.edittext_username);
        mPasswordView = hasViews.internalFindViewById(R.id.edittext_password);
        mRemenberPasswordView = hasViews.internalFindViewById(R.id.checkbox_remember_password);
        mPrivacyPolicy = hasViews.internalFindViewById(R.id.privacy_policy);
        mVersionInfo = hasViews.internalFindViewById(R.id.version_info);
        View view_button_ok = hasViews.internalFindViewById(R.id.button_ok);
        if (view_button_ok!= null) {
            view_button_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainLoginFragment_.this.onLogin(view);
                }

            }
            );
        }
        if (mPrivacyPolicy!= null) {
            mPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainLoginFragment_.this.privacyPolicy();
                }

            }
            );
        }
        // Called last so that afterViews sees all view fields and click bindings in place.
        afterViews();
    }

    @Override
    protected void syncBulletinFinished() {
        // On the main thread the parent body runs immediately; from any other thread it is posted
        // with zero delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.syncBulletinFinished();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    MainLoginFragment_.super.syncBulletinFinished();
                }

            }, 0L);
        }
    }

    @Override
    protected void syncUsers() {
        // Queued with no delay; any Throwable from the parent body goes to the default
        // uncaught-exception handler instead of being lost on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainLoginFragment_.super.syncUsers();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void cacheHelp() {
        // Same dispatch as syncUsers; the parent body calls showProgress itself when done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainLoginFragment_.super.cacheHelp();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void sendLoginLog() {
        // Same background dispatch; the parent body always continues into syncBulletin, directly
        // or through a dialog.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainLoginFragment_.super.sendLoginLog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void syncBulletin() {
        // Same background dispatch; the parent body ends by calling syncBulletinFinished, which is
        // posted back to the main thread above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainLoginFragment_.super.syncBulletin();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainLoginFragment>
    {


        @Override
        public MainLoginFragment build() {
            // Builds this subclass rather than the parent, so the injection and view binding above
            // take effect.
            MainLoginFragment_ fragment_ = new MainLoginFragment_();
            fragment_ .setArguments(args);
            return fragment_;
        }

    }

}
