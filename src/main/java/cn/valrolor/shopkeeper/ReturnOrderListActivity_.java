/*
 * Wires ReturnOrderListActivity into the Android lifecycle. It injects the application and web
 * helper, binds views by id, keeps the list adapter across configuration changes and moves the
 * list methods onto the right threads. onCreate runs init_, which does injection and then
 * afterInject, before any layout exists. Setting the content view then triggers onViewChanged,
 * which binds the views and calls afterViews. syncReturnOrder is pushed to a background task,
 * while refreshData and syncReturnOrderFinished are handed to the UI thread. This keeps network
 * work off the UI thread and list updates on it. IntentBuilder_ builds the intent that opens this
 * screen from a context or from either kind of fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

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

public final class ReturnOrderListActivity_
        extends ReturnOrderListActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners to run once a layout is set; init_ registers this activity on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity bean store keyed by class; putting the same class again replaces the earlier
     * bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in for the length of init_ and super.onCreate, so any listener registered during
        // that time lands on this activity's notifier. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_) ;
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires notifyViewChanged, so views are bound and afterViews runs
        // only after injection and afterInject have finished.
        setContentView(R.layout.activity_order_list);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of the wrong type at an id fails at the cast in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Non-null only when the activity is recreated after a configuration change. The earlier
        // adapter then replaces the fresh one before afterViews attaches it to the list.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstances_!= null) {
            mReturnOrderListAdapter = nonConfigurationInstances_.mReturnOrderListAdapter;
        }
        mApp = MainApplication_ .getInstance();
        mWebClientHelper = WebClientHelper_ .getInstance_(this);
        // Runs before any view is bound, so the view fields are still null at this point.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so view binding happens whichever one is used.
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

    public static ReturnOrderListActivity_ .IntentBuilder_ intent(Context context) {
        return new ReturnOrderListActivity_ .IntentBuilder_(context);
    }

    public static ReturnOrderListActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ReturnOrderListActivity_ .IntentBuilder_(fragment);
    }

    public static ReturnOrderListActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ReturnOrderListActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T extends Object> T getBean(Class<T> name) {
        return ((T) beans_.get(name));
    }

    @Override
    public <T extends Object> void putBean(Class<T> name, T bean) {
        beans_.put(name, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // afterViews uses every field set here, so each lookup has to find its view in the layout
        // set in onCreate.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mListFilterView = ((TextView) hasViews.internalFindViewById(R.id.textview_list_filter));
        mListView = ((DropDownListView) hasViews.internalFindViewById(R.id.listview));
        noData = ((RelativeLayout) hasViews.internalFindViewById(R.id.no_examined_order_data));
        mNoOrderTextView = ((TextView) hasViews.internalFindViewById(R.id.no_order));
        afterViews();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Unwraps the holder, so callers get the superclass's own retained object instead of the
        // holder.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstances_ == null) {
            return (null);
        }
        return (Object)(nonConfigurationInstances_.superNonConfigurationInstance);
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        // Packs the superclass's retained object together with the adapter so both survive a
        // configuration change; init_ and getLastNonConfigurationInstance unpack them.
        NonConfigurationInstancesHolder holder_ = new NonConfigurationInstancesHolder();
        holder_.superNonConfigurationInstance = ((Object)super.onRetainNonConfigurationInstance());
        holder_.mReturnOrderListAdapter = mReturnOrderListAdapter;
        return (holder_);
    }

    @Override
    protected void refreshData() {
        {
            // Handed to the UI thread executor with no delay, so the view updates inside
            // refreshData run on the main thread.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ReturnOrderListActivity_ .super.refreshData();
                }
            }
            , 0);
        }
    }

    @Override
    protected void syncReturnOrderFinished(final JSONArray array) {
        {
            // Called from the background request, so merging into mOrderArray and refreshing the
            // adapter are moved to the UI thread, where the list reads them.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ReturnOrderListActivity_ .super.syncReturnOrderFinished(array);
                }
            }
            , 0);
        }
    }

    @Override
    protected void syncReturnOrder() {
        // The network request in the superclass runs in a background task started with zero delay,
        // keeping it off the UI thread.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ReturnOrderListActivity_ .super.syncReturnOrder();
                } catch (Throwable e) {
                    // Throwables that escape syncReturnOrder go to the default uncaught exception
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * Builds the intent that opens this screen and remembers the fragment it came from, so a
     * result is delivered back to that fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ReturnOrderListActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's current activity as the context, so the fragment needs to be
            // attached when the builder is created.
            super(fragment.getActivity(), ReturnOrderListActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ReturnOrderListActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the platform fragment, then the context if it is
            // an Activity. Otherwise it does a plain start that returns no result and ignores
            // requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    /**
     * Bundles the superclass's retained object with the adapter, so one value can pass through
     * onRetainNonConfigurationInstance.
     */
    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public ReturnOrderListAdapter mReturnOrderListAdapter;

    }

}
