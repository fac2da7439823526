/*
 * Extends BillListActivity to wire up its dependencies, views, click handlers and intent extras,
 * and to move several inherited methods onto the main thread or a background thread. In onCreate,
 * init_ builds the preference and helper instances, restores any retained adapter, reads the
 * OrderCode and directPay extras and calls afterInject, all before super.onCreate runs.
 * setContentView then notifies onViewChanged, which binds the views, attaches click listeners and
 * finally calls afterViews. The bill list adapter survives configuration changes inside a holder
 * object. IntentBuilder_ builds the launching intent with the same extra keys that injectExtras_
 * reads.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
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

public final class BillListActivity_
        extends BillListActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * These keys are written by IntentBuilder_ and read by injectExtras_, so the two must stay
     * identical.
     */
    public final static String DIRECT_PAY_EXTRA = "directPay";
    public final static String ORDER_CODE_EXTRA = "OrderCode";
    /**
     * Each setContentView overload fires this notifier, which calls onViewChanged on every
     * listener registered during init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs the BeanHolder methods below, with one bean per class; putting the same class again
     * replaces the earlier bean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is swapped in so that listeners registered during init_, including this
        // activity, attach to it. The previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so afterViews runs after every field from
        // init_ and afterInject is ready.
        setContentView(R.layout.activity_bill_list);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
        @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // super is called directly because this class's own override unwraps the holder and hands
        // back only the superclass's object. The result is null on a first launch, so the adapter
        // is restored only after a configuration change.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = (NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance();
        if (nonConfigurationInstances_!= null) {
            mBillListAdapter = nonConfigurationInstances_.mBillListAdapter;
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        // afterInject runs after the extras are read, so it already sees OrderCode and directPay.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * These factories start an IntentBuilder_ from a context, a platform fragment or an androidx
     * fragment.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    @Override
        public <T> T getBean(Class<T> beanClass) {
        // The result is null when no bean was put for that class.
        return (T) beans_.get(beanClass);
    }

    @Override
        public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout without one of these ids leaves the matching field null, because casting null
        // does not throw.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mListFilterView = ((TextView) hasViews.internalFindViewById(R.id.textview_list_filter));
        mMergeBillsBtn = ((Button) hasViews.internalFindViewById(R.id.button_merge_bills));
        mListView = ((DropDownListView) hasViews.internalFindViewById(R.id.listview));
        noData = ((RelativeLayout) hasViews.internalFindViewById(R.id.no_data));
        {
            View view = hasViews.internalFindViewById(R.id.textview_list_filter);
            // A listener is attached only when the view exists in the current layout.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BillListActivity_.this.onOpenFilter();
                    }
                }

                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_merge_bills);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BillListActivity_.this.onMergeBillsClicked();
                    }
                }

                );
            }
        }
        // afterViews is called last, so it can rely on every bound field and listener.
        afterViews();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        final NonConfigurationInstancesHolder nonConfigurationInstances = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        // Without a retained holder there is nothing to unwrap, so callers get null just as from
        // the superclass.
        if (nonConfigurationInstances == null) {
            return null;
        }
        return nonConfigurationInstances.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        // The holder keeps the superclass's own retained object next to the adapter, so neither is
        // lost; init_ reads the adapter back.
        final NonConfigurationInstancesHolder nonConfigurationInstances = new NonConfigurationInstancesHolder();
        nonConfigurationInstances.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        nonConfigurationInstances.mBillListAdapter = mBillListAdapter;
        return nonConfigurationInstances;
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing key leaves the field's current value unchanged. For example, an intent with
        // only OrderCode keeps directPay as it was.
        if (extras_!= null) {
            if (extras_.containsKey(ORDER_CODE_EXTRA)) {
                OrderCode = extras_.getString(ORDER_CODE_EXTRA);
            }
            if (extras_.containsKey(DIRECT_PAY_EXTRA)) {
                directPay = extras_.getBoolean(DIRECT_PAY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // The extras are read again, so a new intent overwrites OrderCode and directPay for
        // whichever keys it carries.
        injectExtras_();
    }

    @Override
    protected void toPayParentBill(final String parentBillCode, final String totalFee) {
        // The superclass call is passed to UiThreadExecutor with a delay of 0, which moves it to
        // the main thread. Background work such as syncBills can therefore call this method and
        // still touch views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillListActivity_.super.toPayParentBill(parentBillCode, totalFee);
            }
        }


            , 0);
    }

    @Override
    protected void onMergeBillsFinished() {
        // The superclass call runs on the main thread through UiThreadExecutor with a delay of 0.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillListActivity_.super.onMergeBillsFinished();
            }
        }


            , 0);
    }

    @Override
    protected void directPay(final String orderCode, final BillInfo billInfo) {
        // directPay is moved to the main thread with no delay, like the other UI callbacks here.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillListActivity_.super.directPay(orderCode, billInfo);
            }
        }


            , 0);
    }

    @Override
    protected void openBillDetail(final String billCode, final boolean finishSelf) {
        // Opening the bill detail, and possibly finishing this activity, is handed to the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillListActivity_.super.openBillDetail(billCode, finishSelf);
            }
        }


            , 0);
    }

    @Override
    protected void syncBillFinished(final JSONArray parentBills) {
        // This delivers the fetched parent bills to the superclass on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillListActivity_.super.syncBillFinished(parentBills);
            }
        }


            , 0);
    }

    @Override
    protected void saveParentBills() {
        // The superclass call runs on a BackgroundExecutor thread and this method returns at once.
        // Any Throwable is passed to the default uncaught-exception handler instead of being lost
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BillListActivity_.super.saveParentBills();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }


            );
    }

    @Override
    public void syncBills(final boolean cleanData) {
        // The sync runs off the main thread and this call returns immediately, so results must
        // come back through the main-thread callbacks above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BillListActivity_.super.syncBills(cleanData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }


            );
    }

    /**
     * This holder carries two objects across a configuration change: the adapter and whatever the
     * superclass retained.
     */
    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public cn.valrolor.shopkeeper.BillListActivity.BillListAdapter mBillListAdapter;

    }

    /**
     * The builder sets the extras through OrderCode and directPay and starts the activity from a
     * context or a fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BillListActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment is kept so that
            // results can go back to it.
            super(fragment.getActivity(), BillListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BillListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch target is chosen in this order: androidx fragment, platform fragment,
            // Activity context, and finally any other context.
            androidx.fragment.app.Fragment fragmentSupport_ = this.fragmentSupport_;
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                android.app.Fragment fragment_ = this.fragment_;
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped and this becomes a plain start.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * The value is stored under ORDER_CODE_EXTRA, which injectExtras_ reads back into the
         * OrderCode field.
         */
        public IntentBuilder_ OrderCode(String OrderCode) {
            return super.extra(ORDER_CODE_EXTRA, OrderCode);
        }

        /**
         * The value is stored as a boolean under DIRECT_PAY_EXTRA and read back with getBoolean.
         */
        public IntentBuilder_ directPay(boolean directPay) {
            return super.extra(DIRECT_PAY_EXTRA, directPay);
        }
    }
}
