/*
 * Subclass that wires HelpActivity up: before the base onCreate it builds the prefs, takes the
 * application instance and reads the intent extras. Once the layout is set it binds the top bar
 * and web view and calls afterViews. refreshCache is moved to a background thread and
 * loadCachedData back to the UI thread, so the network fetch stays off the main thread while the
 * web view is touched only from the UI thread. IntentBuilder_ starts the activity with the three
 * extras, whose keys match the field names.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.ProgressWebView;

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

public final class HelpActivity_ extends HelpActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String EXTRA_TITLE_EXTRA = "extraTitle";
    public static final String EXTRA_TITLE_RES_ID_EXTRA = "extraTitleResID";
    public static final String EXTRA_URL_EXTRA = "extraUrl";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier before init_ makes the listener registered there
        // land on onViewChangedNotifier_; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which runs onViewChanged and thus
        // afterViews, so the page starts loading during onCreate.
        setContentView(R.layout.activity_help);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Prefs, mApp and the extras are all set before afterInject, because afterInject uses mApp and
     * afterViews later reads the rest.
     */
    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mInterfacePref = new InterfacePref_(this);
        mHelpPref = new HelpPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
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

    public static HelpActivity_.IntentBuilder_ intent(Context context) {
        return new HelpActivity_.IntentBuilder_(context);
    }

    public static HelpActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new HelpActivity_.IntentBuilder_(fragment);
    }

    public static HelpActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new HelpActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> type) {
        // Returns null for a type never stored; the cast is unchecked, so the requested type must
        // match what putBean stored.
        return (T) beans_.get(type);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up only after the layout exists, and afterViews relies on both being
        // set.
        mTopbar = (Topbar) hasViews.internalFindViewById(R.id.topbar);
        mWebView = (ProgressWebView) hasViews.internalFindViewById(R.id.webview);
        afterViews();
    }

    private void injectExtras_() {
        // Only keys present in the extras overwrite the fields, so missing ones keep their
        // defaults: null for the strings and 0 for the resource ID.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_TITLE_EXTRA)) {
                extraTitle = extras_.getString(EXTRA_TITLE_EXTRA);
            }
            if (extras_.containsKey(EXTRA_URL_EXTRA)) {
                extraUrl = extras_.getString(EXTRA_URL_EXTRA);
            }
            if (extras_.containsKey(EXTRA_TITLE_RES_ID_EXTRA)) {
                extraTitleResID = extras_.getInt(EXTRA_TITLE_RES_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras into the fields for the new intent; nothing here reloads the page.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void loadCachedData() {
        // loadCachedData is reached from refreshCache on the background thread, so the base call
        // is posted to the UI thread with no delay before the web view is used.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HelpActivity_.super.loadCachedData();
            }
        }, 0L);
    }

    @Override
    protected void refreshCache() {
        // The base method's blocking GET runs off the main thread. This call returns at once, so
        // mURL must already hold the page URL.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    HelpActivity_.super.refreshCache();
                } catch (Throwable e) {
                    // Anything the base method lets escape is passed to the default uncaught
                    // handler, as if thrown on this thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, HelpActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is the context for the intent, and the fragment is kept so
            // the result goes back to it.
            super(fragment.getActivity(), HelpActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), HelpActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order is support fragment, then platform fragment, then an Activity context;
            // from a plain Context the activity is only started, so no result comes back for
            // requestCode.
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

        public IntentBuilder_ extraTitle(String extraTitle) {
            // Title shown as-is; it takes effect only together with a non-empty extraUrl.
            return super.extra(EXTRA_TITLE_EXTRA, extraTitle);
        }

        public IntentBuilder_ extraUrl(String extraUrl) {
            return super.extra(EXTRA_URL_EXTRA, extraUrl);
        }

        public IntentBuilder_ extraTitleResID(int extraTitleResID) {
            // Title string resource that picks the page when no title and URL pair is given.
            return super.extra(EXTRA_TITLE_RES_ID_EXTRA, extraTitleResID);
        }
    }
}
