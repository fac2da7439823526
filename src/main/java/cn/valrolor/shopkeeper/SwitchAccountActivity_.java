/*
 * Prepares SwitchAccountActivity before its own hooks run. init_ sets the preferences,
 * application, web client, database helper and the exitToRegister extra, then calls afterInject.
 * Setting the layout afterwards binds the account list and the background click, then calls
 * afterViews. The static notifier slot is swapped only for the span of init_ and super.onCreate.
 * processLogout is moved onto the background executor.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Adds injected fields, the exitToRegister extra, view binding and click wiring on top of
 * SwitchAccountActivity. Launch it through intent(...) so this class is the one started.
 */
public final class SwitchAccountActivity_ extends SwitchAccountActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * The builder and injectExtras_ share this one key, for writing the extra and for reading it
     * back.
     */
    public final static String EXIT_TO_REGISTER_EXTRA = "exitToRegister";
    /**
     * Every setContentView overload fires this notifier, so replacing the content view reruns
     * binding and afterViews.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean storage. A second putBean for the same class overwrites the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered in init_ must land on this activity's notifier, so the notifier
        // is swapped in first and the previous one restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Because init_ runs before super.onCreate, afterInject runs ahead of the base onCreate
        // body.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whichever notifier was current before, leaving the static slot unchanged for
        // other activities.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which binds the list and then calls afterViews.
        setContentView(R.layout.activity_switch_account);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // This is an unchecked cast. A mismatched T fails where the caller assigns the result.
        return ((T) findViewById(id));
    }

    /**
     * Every field and the extra are set before afterInject, which registers the activity and
     * loads the accounts from the database. Views are not bound yet at this point.
     */
    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mInterfacePref = new InterfacePref_(this);
        // Registers on the notifier onCreate has just installed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout is attached, since the lookups in onViewChanged need it.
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

    /**
     * Launching through this builder starts the subclass, so the injection and binding here take
     * place.
     */
    public static SwitchAccountActivity_.IntentBuilder_ intent(Context context) {
        return new SwitchAccountActivity_.IntentBuilder_(context);
    }

    public static SwitchAccountActivity_.IntentBuilder_ intent(Fragment fragment) {
        // The fragment's getActivity() becomes the builder's context, so the fragment should
        // already be attached.
        return new SwitchAccountActivity_.IntentBuilder_(fragment);
    }

    public static SwitchAccountActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new SwitchAccountActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * A missing extra keeps the default false.
     */
    private void injectExtras_() {
        // getExtras is null when the intent has no extras at all.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // The field is written only when the key exists. For example, after a setIntent whose
            // intent lacks the key, an earlier true stays true.
            if (extras_.containsKey(EXIT_TO_REGISTER_EXTRA)) {
                exitToRegister = extras_.getBoolean(EXIT_TO_REGISTER_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extra for the new intent. afterInject and afterViews are not called again.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Left null when the layout has no such id.
        mListView = ((ListView) hasViews.internalFindViewById(R.id.switch_account_list));
        // Only the background gets a click handler; taps on the rows are handled by the adapter.
        View view_switch_account_background = hasViews.internalFindViewById(R.id.switch_account_background);
        // When the background view is missing, no click handler is attached and onBackgroundClick
        // cannot be reached by a tap.
        if (view_switch_account_background!= null) {
            view_switch_account_background.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The qualified this reaches the activity from inside the anonymous listener.
                    SwitchAccountActivity_.this.onBackgroundClick();
                }

            }
            );
        }
        // Called last, once the list and the click handler are in place.
        afterViews();
    }

    @Override
    protected void processLogout(final ShopUserInfo user) {
        // The unbind request runs on the background executor, so the row's click handler returns
        // at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Calls the base body directly. Calling the override here would queue a new
                    // task instead of doing the work.
                    SwitchAccountActivity_.super.processLogout(user);
                } catch (Throwable e) {
                    // Forwards any throwable to the default uncaught-exception handler, so it is
                    // not lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SwitchAccountActivity_.IntentBuilder_>
    {

        /**
         * Each constructor sets at most one of these two fields.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SwitchAccountActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SwitchAccountActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SwitchAccountActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks the support fragment first, then the platform fragment, then an Activity
            // context. A plain Context falls back to startActivity, which drops the request code.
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
            // The returned starter wraps the context so a caller can chain a transition after
            // starting.
            return new PostActivityStarter(context);
        }

        /**
         * The key matches the one injectExtras_ reads.
         */
        public SwitchAccountActivity_.IntentBuilder_ exitToRegister(Boolean exitToRegister) {
            return super.extra(EXIT_TO_REGISTER_EXTRA, exitToRegister);
        }

    }

}
