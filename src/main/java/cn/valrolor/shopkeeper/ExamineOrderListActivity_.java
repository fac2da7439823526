/*
 * Supplies ExamineOrderListActivity with its helper services, its views, its mode extra and its
 * threading. init_ runs before the parent onCreate: it registers for view changes, restores an
 * adapter kept across a configuration change, fills the helper fields, reads the mode and calls
 * afterInject. syncExamineOrders and syncExamineOrderDetails are sent to background tasks, while
 * refreshViews and openExamineOrder are passed to the UI-thread executor. As a result, the
 * parent's network-then-update chains do their network work in the background and touch the views
 * through the UI thread. Returning with request code VIEW_EXAMINE_ORDER starts a new sync.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderInfo;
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

public final class ExamineOrderListActivity_
    extends ExamineOrderListActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * The same key is written by IntentBuilder_.extraMode and read by injectExtras_.
     */
    public final static String EXTRA_MODE_EXTRA = "extraMode";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and super.onCreate run, this instance's notifier is the static current one;
        // the earlier notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_order_list);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // This calls the superclass method so that it receives the whole holder; this class's own
        // override returns only the parent's part.
        Object retainedData = super.getLastNonConfigurationInstance();
        if (retainedData!= null) {
            NonConfigurationInstancesHolder retainedObject = ((NonConfigurationInstancesHolder) retainedData);
            // Keeps the adapter from before the configuration change in place of the one made at
            // field initialisation.
            mOrderListAdapter = retainedObject.mOrderListAdapter;
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        // afterInject calls mApp.registerActivity, so it must come after mApp is assigned.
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

    public static ExamineOrderListActivity_ .IntentBuilder_ intent(Context context) {
        return new ExamineOrderListActivity_ .IntentBuilder_(context);
    }

    public static ExamineOrderListActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ExamineOrderListActivity_ .IntentBuilder_(fragment);
    }

    public static ExamineOrderListActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ExamineOrderListActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        return ((T)beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        // Only the list view gets a listener; the other views are only bound.
        mListView = ((DropDownListView) hasViews.internalFindViewById(R.id.listview));
        noData = ((RelativeLayout) hasViews.internalFindViewById(R.id.no_examined_order_data));
        mNoOrderTextView = ((TextView) hasViews.internalFindViewById(R.id.no_order));
        if (mListView!= null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The raw list position is passed on unchanged; onExamineOrderItemClicked
                    // subtracts one for the header.
                    ExamineOrderListActivity_ .this.onExamineOrderItemClicked((position));
                }
            }
            );
        }
        // Called after the views are bound, because afterViews uses the title bar, the list and
        // the no-order text.
        afterViews();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Unwraps the holder, so other callers see only the object the parent retained and never
        // the adapter.
        NonConfigurationInstancesHolder retainedState = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (retainedState == null) {
            return null;
        }
        return retainedState.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstances_ = new NonConfigurationInstancesHolder();
        // Wraps the parent's retained object together with the current adapter, which init_
        // restores on the next creation.
        nonConfigurationInstances_.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        nonConfigurationInstances_.mOrderListAdapter = mOrderListAdapter;
        return nonConfigurationInstances_;
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_MODE_EXTRA)) {
                extraMode = extras_.getInt(EXTRA_MODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for VIEW_EXAMINE_ORDER triggers a resync; other request codes are
        // ignored after the parent has handled them.
        switch (requestCode) {
            case VIEW_EXAMINE_ORDER:
                startSyncExamineOrders();
                break;
            default:
                break;
        }
    }

    @Override
    protected void refreshViews() {
        // The parent's refreshViews is run as a UI-thread task with no delay. The sync callbacks
        // call refreshViews from the background thread, so this is how the list update reaches the
        // views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ExamineOrderListActivity_.super.refreshViews();
            }
        }, 0L);
    }

    @Override
    protected void openExamineOrder(final ExamineOrderInfo examineOrder) {
        // syncExamineOrderDetails ends on a background thread, so opening the order screen is
        // moved to the UI thread here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ExamineOrderListActivity_.super.openExamineOrder(examineOrder);
            }
        }, 0L);
    }

    @Override
    protected void syncExamineOrders(final boolean onlyUnExamine, final java.lang.String date, final boolean cleanData, final Runnable onFinish) {
        // The parent's sync runs on a background task and this method returns at once, so callers
        // such as onDropDown go on before the response arrives. onFinish is then run on the
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ExamineOrderListActivity_.super.syncExamineOrders(onlyUnExamine, date, cleanData, onFinish);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void syncExamineOrderDetails(final ExamineOrderInfo examineOrder) {
        // Once the details task is scheduled, onExamineOrderItemClicked returns; the task itself
        // goes on to open the order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ExamineOrderListActivity_.super.syncExamineOrderDetails(examineOrder);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Carries the parent's retained object and the adapter together across a configuration change.
     */
    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public ExamineOrderListActivity.OrderListAdapter mOrderListAdapter;

    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<ExamineOrderListActivity_ .IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ExamineOrderListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ExamineOrderListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ExamineOrderListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same launcher order as in the order screen's builder; only an Activity context or a
            // fragment can deliver the VIEW_EXAMINE_ORDER result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        public ExamineOrderListActivity_ .IntentBuilder_ extraMode(int extraMode) {
            // Stores the mode that injectExtras_ reads back with getInt.
            return super.extra(EXTRA_MODE_EXTRA, extraMode);
        }

    }

}
