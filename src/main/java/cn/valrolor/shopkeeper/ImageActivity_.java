/*
 * Subclass that sets up ImageActivity: before the base onCreate it takes the application instance
 * and reads the url extra. Once the layout is set it binds the image view, makes a tap on it call
 * iv(), and runs afterViews. IntentBuilder_ starts the activity with the url extra from a context
 * or either kind of fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageActivity_ extends ImageActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String URL_EXTRA = "url";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered in init_ goes to this activity's notifier while it is swapped
        // in; the old one is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged and so afterViews, which registers the
        // activity and then loads the image or finishes.
        setContentView(R.layout.activity_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // mApp and url must be set here, before afterViews reads them.
        mApp = MainApplication_.getInstance();
        injectExtras_();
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

    public static ImageActivity_.IntentBuilder_ intent(Context context) {
        return new ImageActivity_.IntentBuilder_(context);
    }

    public static ImageActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ImageActivity_.IntentBuilder_(fragment);
    }

    public static ImageActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ImageActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> type) {
        // Null for any type not stored by putBean.
        return (T) beans_.get(type);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        iv = (ImageView) hasViews.internalFindViewById(R.id.iv);
        // The click handler is attached only when the layout has a view with this ID; afterViews
        // runs either way.
        if (iv != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageActivity_.this.iv();
                }
            });
        }
        afterViews();
    }

    private void injectExtras_() {
        // Without a url key the field keeps its empty default, and afterViews then finishes the
        // activity at once.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(URL_EXTRA)) {
                url = extras_.getString(URL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Picks up the url of a new intent; the image already shown is not reloaded here.
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ImageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as context, and keeping the fragment routes the
            // result back to it.
            super(fragment.getActivity(), ImageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ImageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment, then the platform fragment, then an Activity context;
            // from a plain Context the activity is only started and no result is delivered.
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

        public IntentBuilder_ url(String url) {
            // Stored under the url key that injectExtras_ reads.
            return super.extra(URL_EXTRA, url);
        }
    }
}
