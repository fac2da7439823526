/*
 * Subclass of OrderListActivity that wires the screen up at run time: onCreate installs a
 * view-change notifier, init_ injects the application, web and database helpers and restores a
 * list adapter kept across a configuration change, and the later setContentView call triggers
 * onViewChanged, which binds views and click listeners before calling afterViews. Four superclass
 * methods are rerouted so that openViewOrder and syncOrderFinished run on the UI thread while
 * syncOrder and syncOrderDetailsProgress run on a background executor. IntentBuilder_ starts this
 * activity from a Context or from either kind of Fragment, and NonConfigurationInstancesHolder
 * carries the adapter beside the superclass's own retained object.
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

public final class OrderListActivity_
    extends OrderListActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_; the setContentView overrides notify it so
     * onViewChanged runs once the layout exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean cache for BeanHolder, keyed by class; getBean returns null for a class
     * that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped out only while init_ and super.onCreate run, so this
        // activity registers with its own notifier, and it is put back afterwards so registrations
        // elsewhere are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after injection, so the notifyViewChanged this triggers reaches
        // onViewChanged and afterViews with the helper fields already assigned.
        setContentView(R.layout.activity_order_list);
    }

    @Override
    public<T extends View >T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Calls super's version because the override below unwraps the holder and returns only the
        // superclass's retained object.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstances_!= null) {
            // Restores the adapter built before a rotation; on a first launch the holder is null
            // and the field keeps its default.
            mOrderListAdapter = nonConfigurationInstances_.mOrderListAdapter;
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // afterInject runs before super.onCreate and before any view is bound, so it cannot rely
        // on view fields.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so view binding happens however the layout is
        // supplied.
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

    public static OrderListActivity_.IntentBuilder_ intent(Context context) {
        return new OrderListActivity_.IntentBuilder_(context);
    }

    public static OrderListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OrderListActivity_.IntentBuilder_(fragment);
    }

    public static OrderListActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new OrderListActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Unchecked cast: a bean stored under a mismatched class only fails as a
        // ClassCastException at the caller.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup returns null when the layout lacks that id; listeners below are attached only
        // to views that were found.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mListFilterView = ((TextView) hasViews.internalFindViewById(R.id.textview_list_filter));
        mListView = ((DropDownListView) hasViews.internalFindViewById(R.id.listview));
        noData = ((RelativeLayout) hasViews.internalFindViewById(R.id.no_examined_order_data));
        mNoOrderTextView = ((TextView) hasViews.internalFindViewById(R.id.no_order));
        if (mListFilterView!= null) {
            mListFilterView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderListActivity_.this.onOpenFilter();
                }

            }
            );
        }
        if (mListView!= null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OrderListActivity_.this.onOrderListItemClicked(position);
                }

            }
            );
        }
        // Called last, so afterViews sees every view field assigned and both listeners attached.
        afterViews();
    }

    @Override
    public OrderListActivity_.NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        OrderListActivity_.NonConfigurationInstancesHolder _nonConfigurationInstances = new OrderListActivity_.NonConfigurationInstancesHolder();
        // Wraps the superclass's retained object so both it and the adapter survive the
        // configuration change.
        _nonConfigurationInstances.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        _nonConfigurationInstances.mOrderListAdapter = mOrderListAdapter;
        return _nonConfigurationInstances;
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        OrderListActivity_.NonConfigurationInstancesHolder _nonConfigurationInstances = ((OrderListActivity_.NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        // Null when nothing was retained, such as on the first creation.
        if (_nonConfigurationInstances == null) {
            return null;
        }
        return _nonConfigurationInstances.superNonConfigurationInstance;
    }

    @Override
    protected void openViewOrder(final String orderCode) {
        // Posts to the main thread with zero delay, so background code can call it; it returns
        // before the superclass method has run.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OrderListActivity_.super.openViewOrder(orderCode);
            }

        }
        , 0);
    }

    @Override
    protected void syncOrderFinished(final JSONArray orders) {
        // Same main-thread hand-off, letting a background sync report its orders to UI code.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OrderListActivity_.super.syncOrderFinished(orders);
            }

        }
        , 0);
    }

    @Override
    protected void syncOrderDetailsProgress(final String orderCode) {
        // Queued on the background executor with an empty id, no delay and an empty serial key;
        // any throwable is forwarded to the thread's default uncaught-exception handler instead of
        // being dropped by the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderListActivity_.super.syncOrderDetailsProgress(orderCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void syncOrder(final String date, final boolean cleanDData) {
        // Same background hand-off for syncOrder, so the date and flag are captured as final for
        // the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderListActivity_.super.syncOrder(date, cleanDData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OrderListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OrderListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context; getActivity returns null while the
            // fragment is not attached.
            super(fragment.getActivity(), OrderListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OrderListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment wins, then the platform fragment, then an Activity context, so
            // the result returns to whoever asked; a non-Activity context cannot receive results,
            // so it falls back to a plain start and requestCode goes unused.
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

    /**
     * Retained across a configuration change by onRetainNonConfigurationInstance and read back in
     * init_.
     */
    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public OrderListActivity.OrderListAdapter mOrderListAdapter;

    }

}
