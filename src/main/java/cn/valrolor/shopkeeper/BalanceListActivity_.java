/*
 * Wraps BalanceListActivity with AndroidAnnotations plumbing: it injects dependencies, binds
 * views, moves selected methods onto background or UI threads, and keeps the list adapter across
 * configuration changes. onCreate runs init_ first, which fills the injected fields and calls
 * afterInject. Calling setContentView then fires the view notifier, and onViewChanged binds the
 * widgets and calls afterViews. syncBalance and syncBalanceTotal run the parent's work on
 * BackgroundExecutor, while the matching *Finished callbacks and openBillDetail are posted to the
 * UI thread. IntentBuilder_ launches this activity from a Context, a platform Fragment or a
 * support Fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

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
import org.json.JSONArray;

public final class BalanceListActivity_ extends BalanceListActivity implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * This activity's own notifier; init_ registers this instance as its listener, and each
     * setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean registry used by getBean/putBean; entries are keyed by class, so putting a second bean
     * of the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one so that
        // registerOnViewChangedListener inside init_ attaches to it and not to another notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection has to happen before super.onCreate so the parent's lifecycle code already
        // sees mApp, the helpers and the preferences filled in.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whatever notifier was current before, so other components created later do not
        // register on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, which means views are bound and afterViews
        // runs only after injection and super.onCreate have finished.
        setContentView(R.layout.activity_balance_list);
    }

    /**
     * The parent's implementation runs later on the UI thread, so callers on the background thread
     * can hand results over safely; the call returns before the UI update happens.
     */
    @Override
    protected void syncBalanceDetailFinished(boolean cleanData, JSONArray data) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BalanceListActivity_.super.syncBalanceDetailFinished(cleanData, data);
            }
        }, 0L);

    }

    @Override
    protected void openBillDetail(String bill_code) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BalanceListActivity_.super.openBillDetail(bill_code);
            }
        }, 0L);

    }

    /**
     * Runs the parent's total sync on a background thread; anything it throws goes to the default
     * uncaught-exception handler instead of being lost inside the executor.
     */
    @Override
    protected void syncBalanceTotal() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BalanceListActivity_.super.syncBalanceTotal();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });

    }

    /**
     * Same background hand-off as syncBalanceTotal; cleanData is passed through unchanged to the
     * parent's implementation.
     */
    @Override
    protected void syncBalance(final boolean cleanData) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    BalanceListActivity_.super.syncBalance(cleanData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });

    }

    @Override
    protected void syncBalanceTotalFinished(final double total) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BalanceListActivity_.super.syncBalanceTotalFinished(total);
            }
        }, 0L);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Wires every injected field and then calls afterInject, so afterInject can rely on all of
     * them being set.
     */
    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // After a rotation the holder from onRetainNonConfigurationInstance comes back here, and
        // the previous adapter is reused instead of being rebuilt; on a first launch nonConfig is
        // null and mBalanceListAdapter stays unset.
        NonConfigurationInstancesHolder nonConfig = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfig!= null) {
            mBalanceListAdapter = nonConfig.mBalanceListAdapter;
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // afterInject runs before any view exists, so it must not touch the bound widgets.
        afterInject();
    }

    /**
     * Each setContentView variant notifies listeners after the layout is set, so onViewChanged
     * always sees the new views.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * Unchecked cast: the result is null when no bean of that class was put, and a
     * ClassCastException surfaces at the caller if the stored object has a different type.
     */
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Looks up each widget by id; any id missing from the current layout leaves that field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar)(hasViews.internalFindViewById(R.id.topbar)));
        mListView = ((DropDownListView)(hasViews.internalFindViewById(R.id.listview)));
        noData = ((RelativeLayout)(hasViews.internalFindViewById(R.id.no_data)));
        mNoBalanceTextView = ((TextView)(hasViews.internalFindViewById(R.id.no_balance)));
        mShopNameTextView = ((TextView)(hasViews.internalFindViewById(R.id.shop_name)));
        mShopBalanceTextView = ((TextView)(hasViews.internalFindViewById(R.id.shop_balance)));
        // The click listener is attached only when the layout actually contains the list.
        if (mListView!= null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Passes the clicked row position, not a bill code, to the parent's
                    // openBillDetail overload that takes an int.
                    openBillDetail(i);
                }
            });
        }
        // Runs after every field above is assigned, so afterViews may use all the bound widgets.
        afterViews();
    }

    /**
     * Unwraps the holder so the parent class gets back only the object it retained itself, not the
     * holder that also carries the adapter.
     */
    @Override
    public Object getLastNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfig = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfig == null) {
            return null;
        }
        return nonConfig.superNonConfigurationInstance;
    }

    /**
     * Packs the parent's retained object together with the current adapter;
     * getLastNonConfigurationInstance and init_ unpack them again.
     */
    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder holder = new NonConfigurationInstancesHolder();
        holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        holder.mBalanceListAdapter = mBalanceListAdapter;
        return holder;
    }

    /**
     * Builds the launch Intent; when a fragment is given it remembers that fragment so that the
     * result is delivered to the fragment rather than to its host activity.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BalanceListActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), BalanceListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BalanceListActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the launcher in this order: support fragment, then platform fragment, then an
         * Activity context, and otherwise a plain start.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // ignored here and the activity is just started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    /**
     * Carries both the parent's retained object and the adapter across a configuration change in a
     * single object.
     */
    private static class NonConfigurationInstancesHolder {
        public Object superNonConfigurationInstance;
        public BalanceListActivity.BalanceListAdapter mBalanceListAdapter;

        @SuppressWarnings("unused")
        public NonConfigurationInstancesHolder() {
        }

    }

}
