/*
 * Adds the lifecycle wiring for MainLoadingFragment. onCreate fills the preference, application,
 * web-client and database fields, and onCreateView keeps the superclass view or inflates
 * fragment_main_loading. onViewCreated leads to onViewChanged, which binds mImageView and then
 * runs afterViews. splash is moved onto a background executor so its sleep keeps the main thread
 * free, and requestPermissions is posted to the main thread, where its dialog is shown.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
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

public final class MainLoadingFragment_ extends MainLoadingFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;
    /**
     * Installed as the current notifier during onCreate so the listener registration in init_
     * lands here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this fragment's notifier for the duration of init_ and super.onCreate, then
        // restore the one that was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no root view is held.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback layout, used only when the superclass supplies no view.
            contentView_ = inflater.inflate(R.layout.fragment_main_loading, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Because mImageView is cleared here, the parent's onDestroy finds it null and only
        // recycles the bitmap.
        mImageView = null;
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(getActivity());
        mSettingPref = new SettingPref_(getActivity());
        // Attaches to onViewChangedNotifier_, so onViewChanged fires from onViewCreated.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mImageView = (ImageView) hasViews.internalFindViewById(R.id.image);
        // afterViews uses mImageView, so it runs only after the lookup.
        afterViews();
    }

    @Override
    protected void requestPermissions() {
        // Posted to the main thread with no delay; the caller returns before the dialog appears.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainLoadingFragment_.super.requestPermissions();
            }
        }, 0L);
    }

    @Override
    protected void splash(final int splashWaitSecond) {
        // The wait and the following callMainLoadingFinished run on a worker thread, so the main
        // thread keeps drawing the loading screen during the sleep.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainLoadingFragment_.super.splash(splashWaitSecond);
                } catch (Throwable e) {
                    // A Throwable from the worker goes to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, MainLoadingFragment> {

        @Override
        public MainLoadingFragment build() {
            // Builds the subclass so the wiring above is present, carrying the bundle the builder
            // collected.
            MainLoadingFragment_ fragment_ = new MainLoadingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
