/*
 * Extends the order menu screen with dependency wiring, view binding and thread dispatch. onCreate
 * installs its own OnViewChangedNotifier while init_ fills the preference, application, web-client
 * and database fields and calls afterInject. It then runs the base onCreate and sets the layout,
 * and every setContentView variant calls onViewChanged, which binds views, attaches click
 * listeners and finally calls afterViews. The load, check and sync methods are pushed onto
 * BackgroundExecutor, the setup and open methods are posted to the UI thread through
 * UiThreadExecutor, and four click handlers assert they run on the main thread. IntentBuilder_
 * builds and starts the Intent that opens this screen.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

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

public final class OrderMenuActivity_
    extends OrderMenuActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while it is the current notifier; init_ registers this
     * activity into it, and each setContentView override fires it, so onViewChanged runs after
     * every layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean; keyed by class, so it holds at most one object per class and a
     * second putBean for the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier before init_ makes the static
        // registerOnViewChangedListener call there land on onViewChangedNotifier_ rather than on
        // whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the preference and helper fields, and anything
        // afterInject prepares, already exist when the base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so registrations made later elsewhere are not captured by
        // this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set only after super.onCreate has returned; the override below then triggers
        // onViewChanged, so afterViews runs on a fully created activity.
        setContentView(R.layout.activity_order_menu);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong target type only fails with ClassCastException where the caller
        // assigns the result.
        return ((T) findViewById(id));
    }

    /**
     * Fills the injected fields first and calls afterInject last, so afterInject can use all of
     * them.
     */
    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mSettingPref = new SettingPref_(this);
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The application and the two helpers come from static accessors, unlike the three
        // preference objects, which are created fresh for this activity.
        mApp = (MainApplication_.getInstance());
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the super call means the new views are already attached when
        // onViewChanged looks them up by id.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each entry point returns a new builder bound to the given launcher; the overload chosen
     * decides where startForResult starts the activity from.
     */
    public static OrderMenuActivity_ .IntentBuilder_ intent(Context context) {
        return new OrderMenuActivity_ .IntentBuilder_(context);
    }

    public static OrderMenuActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OrderMenuActivity_ .IntentBuilder_(fragment);
    }

    public static OrderMenuActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new OrderMenuActivity_ .IntentBuilder_(fragment);
    }

    /**
     * Returns null when nothing was stored for the class; the cast to T is unchecked.
     */
    public<T >
    T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >
    void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * Every lookup below can return null when the layout lacks that id, and every listener
     * attachment is guarded, so a missing view just leaves its action unbound instead of crashing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mOrderNowLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.order_now));
        mOrderChangeLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.order_change));
        mBillRefundView = ((ViewGroup) hasViews.internalFindViewById(R.id.bill_refund));
        mBillRefundReplyCountTextView = ((TextView) hasViews.internalFindViewById(R.id.bill_refund_reply_count_text_view));
        mOrderBalanceView = ((ViewGroup) hasViews.internalFindViewById(R.id.order_balance));
        mOrderBailView = ((ViewGroup) hasViews.internalFindViewById(R.id.order_bail));
        mOrderBillView = ((ViewGroup) hasViews.internalFindViewById(R.id.order_bills));
        mExaminationLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.examination_layout));
        mBillCountTextView = ((TextView) hasViews.internalFindViewById(R.id.bill_count_text_view));
        mOldOrderBillsView = ((View)((View) hasViews.internalFindViewById(R.id.old_order_bills)));
        mOldBillCountTextView = ((TextView) hasViews.internalFindViewById(R.id.old_bill_count_text_view));
        mOverRulestView = ((ViewGroup) hasViews.internalFindViewById(R.id.over_rules));
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        // Views that are only needed to carry a click listener are kept in locals rather than
        // fields.
        View wxzfView = ((View) hasViews.internalFindViewById(R.id.wxzf_layout));
        View orderCreateView = ((View) hasViews.internalFindViewById(R.id.order_create));
        View addOrderCreateView = ((View) hasViews.internalFindViewById(R.id.add_order_create));
        View orderQueryView = ((View) hasViews.internalFindViewById(R.id.order_query));
        View currentOverRuleView = ((View)((View) hasViews.internalFindViewById(R.id.current_over_rule)));
        View examinationWarehousingView = ((View) hasViews.internalFindViewById(R.id.examination_warehousing));
        View examinationQueryView = ((View) hasViews.internalFindViewById(R.id.examination_query));
        if (wxzfView!= null) {
            wxzfView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.wxzf();
                }

            }
            );
        }
        if (orderCreateView!= null) {
            orderCreateView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onNewOrderCreate();
                }

            }
            );
        }
        if (addOrderCreateView!= null) {
            addOrderCreateView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onNewAddOrderCreate();
                }

            }
            );
        }
        if (mOrderNowLayout!= null) {
            mOrderNowLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onViewOrderClicked();
                }

            }
            );
        }
        if (mOrderChangeLayout!= null) {
            mOrderChangeLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onModifyOrderClicked();
                }

            }
            );
        }
        if (orderQueryView!= null) {
            orderQueryView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onHistoryOrderClicked();
                }

            }
            );
        }
        if (mBillRefundView!= null) {
            mBillRefundView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onBillRefundClicked();
                }

            }
            );
        }
        if (mOrderBillView!= null) {
            mOrderBillView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onBillsClicked();
                }

            }
            );
        }
        if (mOldOrderBillsView!= null) {
            mOldOrderBillsView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onOldBillsClicked();
                }

            }
            );
        }
        if (currentOverRuleView!= null) {
            currentOverRuleView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onCurrentOverRuleClicked();
                }

            }
            );
        }
        if (mOverRulestView!= null) {
            mOverRulestView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onOverRulesClicked();
                }

            }
            );
        }
        if (examinationWarehousingView!= null) {
            examinationWarehousingView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onExamineOrderClicked();
                }

            }
            );
        }
        if (examinationQueryView!= null) {
            examinationQueryView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.onViewExaminedOrderClicked();
                }

            }
            );
        }
        if (mOrderBalanceView!= null) {
            mOrderBalanceView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Goes through this class's openBalance override, so the base openBalance is
                    // handed to UiThreadExecutor rather than called directly from the click.
                    OrderMenuActivity_.this.openBalance();
                }

            }
            );
        }
        if (mOrderBailView!= null) {
            mOrderBailView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OrderMenuActivity_.this.openBail();
                }

            }
            );
        }
        // Called last, once all fields and listeners are in place, so afterViews can rely on
        // whatever views the layout provided.
        afterViews();
    }

    @Override
    protected void setupBillCount(final int count, final boolean showOldBills, final int old_count) {
        // Runs the base implementation on the main thread via UiThreadExecutor with no delay, so
        // background tasks such as loadBillCount can call it to update views; the parameters are
        // final so the Runnable can capture them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.setupBillCount(count, showOldBills, old_count);
            }

        }
        , 0L);
    }

    @Override
    protected void setupBillRefundReplyCount(final int count) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.setupBillRefundReplyCount(count);
            }

        }
        , 0L);
    }

    @Override
    protected void openNewOrder(final boolean addOrder) {
        // Same main-thread hand-off as setupBillCount; every open method below follows this
        // pattern, so each can be called from a BackgroundExecutor task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openNewOrder(addOrder);
            }

        }
        , 0L);
    }

    @Override
    protected void openViewOrder(final String orderCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openViewOrder(orderCode);
            }

        }
        , 0L);
    }

    @Override
    protected void openModifyOrder(final String orderCode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openModifyOrder(orderCode);
            }

        }
        , 0L);
    }

    @Override
    protected void openHistoryOrder() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openHistoryOrder();
            }

        }
        , 0L);
    }

    @Override
    protected void openBalance() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openBalance();
            }

        }
        , 0L);
    }

    @Override
    protected void openBail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openBail();
            }

        }
        , 0L);
    }

    @Override
    protected void openExamineOrderList(final int mode) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderMenuActivity_.super.openExamineOrderList(mode);
            }

        }
        , 0L);
    }

    @Override
    protected void loadBillCount() {
        // Runs the base method on a BackgroundExecutor thread and returns at once with no result,
        // so any view update from it has to go through a UI-thread method such as setupBillCount.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OrderMenuActivity_.super.loadBillCount();
                } catch (Throwable e) {
                    // Any Throwable from the base method is passed to the process-wide default
                    // handler instead of staying inside the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void loadBillRefundReplyCount() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OrderMenuActivity_.super.loadBillRefundReplyCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void getCurrentOverRule() {
        // Same background dispatch and error forwarding as loadBillCount.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OrderMenuActivity_.super.getCurrentOverRule();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void dailyOrderCheck(final boolean editOrderFlg, final boolean addOrder, final Runnable runIfSucceed) {
        // dailyOrderCheck, syncOrdersProgress and syncOrderDetailsProgress share the serial name
        // OrderMenuActivity, so BackgroundExecutor runs them one at a time in submission order
        // rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "OrderMenuActivity") {


            @Override
            public void execute() {
                try {
                    // runIfSucceed is passed through unchanged; the base method decides whether it
                    // runs and on which thread.
                    OrderMenuActivity_.super.dailyOrderCheck(editOrderFlg, addOrder, runIfSucceed);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void syncOrdersProgress(final Runnable runnable) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "OrderMenuActivity") {


            @Override
            public void execute() {
                try {
                    OrderMenuActivity_.super.syncOrdersProgress(runnable);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void syncOrderDetailsProgress(final String orderCode, final Runnable runnable) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "OrderMenuActivity") {


            @Override
            public void execute() {
                try {
                    OrderMenuActivity_.super.syncOrderDetailsProgress(orderCode, runnable);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void onNewOrderCreate() {
        // Throws if called off the main thread; the click listeners above call it from the UI
        // thread, where the check passes.
        BackgroundExecutor.checkUiThread();
        super.onNewOrderCreate();
    }

    @Override
    protected void onNewAddOrderCreate() {
        BackgroundExecutor.checkUiThread();
        super.onNewAddOrderCreate();
    }

    @Override
    protected void onViewOrderClicked() {
        BackgroundExecutor.checkUiThread();
        super.onViewOrderClicked();
    }

    @Override
    protected void onModifyOrderClicked() {
        BackgroundExecutor.checkUiThread();
        super.onModifyOrderClicked();
    }

    /**
     * Builds the Intent for OrderMenuActivity_; the constructor used records which fragment, if
     * any, should start it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OrderMenuActivity_ .IntentBuilder_>
    {

        /**
         * Each fragment constructor sets one of these two fields; both stay null for the Context
         * constructor, which selects the context branch in startForResult.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OrderMenuActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the Intent's context, while the fragment itself
            // is kept so the result is delivered back to it.
            super(fragment.getActivity(), OrderMenuActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OrderMenuActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        Activity _activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(_activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            // Lets the caller chain a follow-up, such as a transition, on the same context after
            // the launch.
            return new PostActivityStarter(context);
        }

    }

}
