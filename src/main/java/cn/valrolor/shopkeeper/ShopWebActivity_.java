/*
 * Extends the web page screen with view lookup, preference creation and intent-extra reading.
 * onCreate swaps in this instance's notifier while init_ creates the interface preferences,
 * registers for view changes and reads extras, then restores the notifier and inflates the help
 * layout. That inflation triggers onViewChanged, which finds the web view, top bar, close button
 * and video container, wires the close click and calls afterViews. IntentBuilder_ lets callers set
 * the title resource that afterViews later uses to choose the page.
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

public final class ShopWebActivity_ extends ShopWebActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap();

    public ShopWebActivity_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Has to happen before init_ so its registration lands on this screen's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are read here, before the parent onCreate, so extraTitleRes is settled by the
        // time the layout inflates and afterViews chooses a URL.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The web screen reuses the help layout; the setContentView override below notifies
        // listeners and so runs onViewChanged.
        setContentView(R.layout.activity_help);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState)
    {
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment)
    {
        return new IntentBuilder_(supportFragment);
    }

    public <T> T getBean(Class<T> clazz)
    {
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean)
    {
        beans_.put(clazz, bean);
    }

    /**
     * Any missing view is left null; only the close button is null-checked, while afterViews uses
     * all four fields directly, so the layout has to provide them.
     */
    public void onViewChanged(HasViews hasViews)
    {
        mTopbar = (Topbar)hasViews.internalFindViewById(R.id.topbar);
        mClose = hasViews.internalFindViewById(R.id.view_close);
        mProgressWebView = (ProgressWebView)hasViews.internalFindViewById(R.id.webview);
        mVideoContainer = (FrameLayout)hasViews.internalFindViewById(R.id.videoContainer);
        if(mClose != null)
            mClose.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    close();
                }

            });
        afterViews();
    }

    /**
     * Intent key shared by injectExtras_ and the builder's extraTitleRes method.
     */
    public static final String EXTRA_TITLE_RES_EXTRA = "extraTitleRes";

    /**
     * Leaves the default title when the intent has no extras or lacks the key, so a plain launch
     * shows the shop page.
     */
    private void injectExtras_()
    {
        Bundle extras_ = getIntent().getExtras();
        if(extras_ != null)
            if(extras_.containsKey("extraTitleRes"))
                extraTitleRes = (Integer)extras_.getSerializable("extraTitleRes");
    }

    /**
     * Re-reads extras when a new intent is set, but afterViews is not called again, so an already
     * loaded page stays as it is.
     */
    public void setIntent(Intent newIntent)
    {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Stores the title resource under the same key injectExtras_ reads; passing
         * R.string.main_menu_contracts makes the screen load the e-sign page.
         */
        public IntentBuilder_ extraTitleRes(Integer titleRes)
        {
            return super.extra("extraTitleRes", titleRes);
        }

        /**
         * Same fallback order as the settings launcher: support fragment, framework fragment,
         * Activity, then a plain start that returns no result.
         */
        public PostActivityStarter startForResult(int requestCode)
        {
            if(fragmentSupport_ != null)
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(fragment_ != null)
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            else
                context.startActivity(intent, lastOptions);
            return new PostActivityStarter(context);
        }

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context)
        {
            super(context, ShopWebActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            super(fragment.getActivity(), ShopWebActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment)
        {
            super(fragment.getActivity(), ShopWebActivity_.class);
            fragmentSupport_ = fragment;
        }
    }

}
