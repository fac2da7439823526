/*
 * Subclass of OldBillsShopWebActivity that fills its fields and binds its views before the base
 * callbacks run. onCreate registers this activity with its own OnViewChangedNotifier, injects
 * prefs, app and helper, then calls afterInject. The later setContentView notifies, so
 * onViewChanged binds the views, wires the close button and calls afterViews.
 * getPayResultFromServer is moved onto BackgroundExecutor, and IntentBuilder_ starts the activity
 * from a context or from either kind of fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OldBillsShopWebActivity_ extends OldBillsShopWebActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ so the listener registration there lands in this
        // activity's notifier, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, so views are bound and afterViews runs only
        // after afterInject.
        setContentView(R.layout.activity_help);
    }

    /**
     * Each setContentView variant notifies, so any way of setting content rebinds views and reruns
     * afterViews.
     */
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

    private void init_(Bundle savedInstanceState) {
        // Fields are filled before afterInject, which needs mApp for registration.
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        webClientHelper = WebClientHelper_.getInstance_(this);
        afterInject();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a wrong T shows up as a ClassCastException at the caller's assignment.
        return ((T) findViewById(id));
    }

    public static OldBillsShopWebActivity_.IntentBuilder_ intent(Context context) {
        return new OldBillsShopWebActivity_.IntentBuilder_(context);
    }

    public static OldBillsShopWebActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OldBillsShopWebActivity_.IntentBuilder_(fragment);
    }

    public static OldBillsShopWebActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new OldBillsShopWebActivity_.IntentBuilder_(fragment);
    }

    /**
     * Beans are keyed by class; an unknown class returns null, and putBean replaces any earlier
     * entry.
     */
    @Override
    public<T >T getBean(Class<T> beanClass) {
        return ((T)beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are read from the layout set in onCreate; mClose is the same view that gets the
        // click listener below.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mClose = hasViews.internalFindViewById(R.id.view_close);
        mProgressWebView = ((ProgressWebView) hasViews.internalFindViewById(R.id.webview));
        mVideoContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.videoContainer));
        {
            View view = hasViews.internalFindViewById(R.id.view_close);
            // Guards against a layout without the close view.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OldBillsShopWebActivity_.this.close();
                    }

                }
                );
            }
        }
        // afterViews comes last so all four view fields are set when it uses them.
        afterViews();
    }

    @Override
    protected void getPayResultFromServer() {
        // The base query, which finishes and restarts the activity, runs as a BackgroundExecutor
        // task with no delay; any throwable goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {

                try {
                    OldBillsShopWebActivity_.super . getPayResultFromServer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds an intent aimed at this class; the fragment constructors take the context from
     * fragment.getActivity().
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OldBillsShopWebActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OldBillsShopWebActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OldBillsShopWebActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the platform fragment, then an Activity
            // context; a non-Activity context can only call startActivity, so no result comes
            // back.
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
