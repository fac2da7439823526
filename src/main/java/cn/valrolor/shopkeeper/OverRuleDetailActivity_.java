/*
 * Adds intent-extra injection, view binding and a launch builder to the over-rule detail screen.
 * onCreate installs its own notifier while init_ creates the two preference objects and copies the
 * month and currentMonth extras into fields. It then runs the base onCreate and sets the layout,
 * which triggers onViewChanged to bind the top bar, close button, WebView and video container and
 * then call afterViews. Because the extras are copied before afterViews, getPostData sends the
 * values passed through IntentBuilder_.month and currentMonth.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OverRuleDetailActivity_
    extends OverRuleDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * These keys are written by IntentBuilder_ and read by injectExtras_; changing one side alone
     * means the value is never found and the field keeps its default.
     */
    public final static String CURRENT_MONTH_EXTRA = "currentMonth";
    public final static String MONTH_EXTRA = "month";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the static registration in init_ attach this activity to onViewChangedNotifier_;
        // the previous notifier is restored right after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Uses the activity_help layout; onViewChanged expects it to contain the ids topbar,
        // view_close, webview and videoContainer.
        setContentView(R.layout.activity_help);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        mAppPref = new AppPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read here, before the layout is set, so month and currentMonth are ready by
        // the time afterViews builds the request.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OverRuleDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new OverRuleDetailActivity_ .IntentBuilder_(context);
    }

    public static OverRuleDetailActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OverRuleDetailActivity_ .IntentBuilder_(fragment);
    }

    public static OverRuleDetailActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new OverRuleDetailActivity_ .IntentBuilder_(fragment);
    }

    public<T >
    T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >
    void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mClose = ((View) hasViews.internalFindViewById(R.id.view_close));
        mProgressWebView = ((ProgressWebView) hasViews.internalFindViewById(R.id.webview));
        mVideoContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.videoContainer));
        // close() is attached only when the layout has view_close; afterViews also makes mClose
        // visible.
        if (mClose!= null) {
            mClose.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OverRuleDetailActivity_.this.close();
                }

            }
            );
        }
        // Called after all four views are bound; afterViews uses mTopbar, mClose and
        // mProgressWebView without null checks.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras, or with a key absent, the field keeps its default: month stays null and
        // currentMonth stays 0.
        if (extras_!= null) {
            if (extras_.containsKey(MONTH_EXTRA)) {
                month = extras_.getString(MONTH_EXTRA);
            }
            if (extras_.containsKey(CURRENT_MONTH_EXTRA)) {
                // Read back with getSerializable and cast to Integer, matching the Integer the
                // builder stores under this key.
                currentMonth = ((Integer) extras_.getSerializable(CURRENT_MONTH_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so a new intent replaces month and currentMonth; only the fields
        // change here, and afterViews is not run again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OverRuleDetailActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OverRuleDetailActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), OverRuleDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OverRuleDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Same launcher order as other builders: support fragment, then platform fragment, then an
         * Activity context with a request code, otherwise plain startActivity without one.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        Activity _activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(_activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Example: intent(context).month(m).currentMonth(1) stores both extras, so the opened
         * screen posts month m and current_month 1.
         */
        public OverRuleDetailActivity_ .IntentBuilder_ month(String month) {
            return super.extra(MONTH_EXTRA, month);
        }

        public OverRuleDetailActivity_ .IntentBuilder_ currentMonth(Integer currentMonth) {
            return super.extra(CURRENT_MONTH_EXTRA, currentMonth);
        }

    }

}
