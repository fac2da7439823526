/*
 * Subclass of BailActivity that wires up its annotations at runtime. It fills the injected fields
 * before the base onCreate runs, registers itself for view-change notices, sends getBailInfo to a
 * background executor and sends setupBailInfo to the UI thread. Every setContentView overload
 * notifies the listener, so inflating the layout triggers onViewChanged, which starts getBailInfo;
 * the fetched data then returns through setupBailInfo. A nested builder starts this activity from
 * a context, a framework fragment or an AndroidX fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class BailActivity_ extends BailActivity implements BeanHolder, HasViews, OnViewChangedListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so that the registration inside init_ binds to it; the
        // previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the preference wrapper and the web helper are already set
        // when the base class's onCreate code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here, after injection, fires the notifier and so starts the first deposit
        // fetch.
        setContentView(R.layout.activity_bail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static BailActivity_.IntentBuilder_ intent(Context context) {
        return new BailActivity_.IntentBuilder_(context);
    }

    public static BailActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new BailActivity_.IntentBuilder_(supportFragment);
    }

    public static BailActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new BailActivity_.IntentBuilder_(fragment);
    }

    /**
     * Set at construction, before onCreate, so the notifier already exists when it is swapped in.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds beans by class for BeanHolder; putBean with a class already present replaces the old
     * entry, and getBean returns null for a class never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public <T> T getBean(Class<T> clazz) {
        return ((T) (beans_.get(clazz)));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every setContentView call ends here, so each re-inflation starts another fetch.
        getBailInfo();
    }

    @Override
    protected void setupBailInfo(final JSONObject data) {
        // Posts the base method to the UI thread with an empty id and no delay.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BailActivity_.super.setupBailInfo(data);
            }

        }, 0L);
    }

    @Override
    protected void getBailInfo() {
        // Queues the base method as a background task with an empty id, empty serial and no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BailActivity_.super.getBailInfo();
                } catch (Throwable e) {
                    // The base method already catches Exception, so what reaches here is other
                    // throwables, handed to the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<BailActivity_.IntentBuilder_> {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, BailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the AndroidX fragment, then the framework fragment, then an Activity
            // context; a plain context falls back to startActivity, where requestCode is not used.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
