/*
 * Adds view binding and intent building to DiscoverActivity. onCreate makes its own notifier
 * current while init_ fills the interface preferences and registers this activity as a listener,
 * then restores the previous notifier and sets the layout. Each setContentView overload notifies
 * that notifier. The notifier calls onViewChanged, which looks up the top bar, web view and video
 * container and then runs afterViews, where the page is loaded. The nested builder starts the
 * activity from a context, a platform fragment or a support fragment.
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

public final class DiscoverActivity_
    extends DiscoverActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier that this activity registers with in init_; it fires after every content view
     * change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans stored by class for getBean and putBean, one per class.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this one so the registration in init_ attaches here;
        // the previous one is put back after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged and therefore afterViews, so mInterfacePref
        // must already be set, which init_ does above.
        setContentView(R.layout.activity_help);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // The preference must exist before afterViews reads the server address and pin code from
        // it.
        mInterfacePref = new InterfacePref_(this);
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

    public static DiscoverActivity_ .IntentBuilder_ intent(Context context) {
        return new DiscoverActivity_ .IntentBuilder_(context);
    }

    public static DiscoverActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new DiscoverActivity_ .IntentBuilder_(fragment);
    }

    public static DiscoverActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new DiscoverActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Gives null when nothing has been stored for that class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mProgressWebView = ((ProgressWebView) hasViews.internalFindViewById(R.id.webview));
        mVideoContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.videoContainer));
        // afterViews runs only after all three fields are assigned, because it dereferences each
        // of them; any later setContentView call runs it again and reloads the page.
        afterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DiscoverActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DiscoverActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context, and the fragment itself is kept
            // to receive the result.
            super(fragment.getActivity(), DiscoverActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), DiscoverActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch through the support fragment, the platform fragment or an Activity context,
            // in that order, so the result returns to whoever started it; a non-Activity context
            // falls back to startActivity and gets no result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Starter bound to the launching context for follow-up calls.
            return new PostActivityStarter(context);
        }

    }

}
