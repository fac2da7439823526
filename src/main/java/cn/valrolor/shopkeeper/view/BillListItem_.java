/*
 * Extends BillListItem to supply its views and helpers and to move its slow work off the UI
 * thread. The constructors call init_, which injects the preferences, application, web helper and
 * database helper while this instance's notifier is current. onFinishInflate then inflates
 * bill_list_item once and fires that notifier, which calls onViewChanged to look up the views and
 * attach the click handlers. build constructs and inflates in one step, so rows should come from
 * build or from XML inflation before bind is called. shopConfirm, cancelMerge and
 * syncOrderDetailsProgress rerun the parent methods on BackgroundExecutor, and openViewOrder hops
 * back to the UI thread.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BillListItem_ extends BillListItem implements HasViews, OnViewChangedListener {
    /**
     * Stops a second onFinishInflate, e.g. from build followed by a framework call, from inflating
     * the layout twice.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Each instance has its own notifier; init_ registers this view on it, and onFinishInflate
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BillListItem_(Context context) {
        super(context);
        init_();
    }

    public BillListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * The constructor alone does not inflate, so onFinishInflate is called here to set the view
     * fields before the caller binds.
     */
    public static BillListItem build(Context context) {
        BillListItem_ instance = new BillListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        //如果未完成填充
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates the layout into this LinearLayout, so the row's children come from
            // bill_list_item.
            inflate(getContext(), R.layout.bill_list_item, this);
            //视图改变通知
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs after the views are wired, so the parent's hook sees populated fields.
        super.onFinishInflate();
    }

    //初始化注入的成员，并注册视图改变监听
    private void init_() {
        // Swaps in this instance's notifier so the registration below attaches to it. The previous
        // notifier is restored at the end, leaving other instances' registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mSettingPref = new SettingPref_(getContext());
        mInterfacePref = new InterfacePref_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        //获取应用实例
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getContext());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static BillListItem build(Context context, AttributeSet attrs) {
        BillListItem_ instance = new BillListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    //取xml中的view并绑定点击事件
    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called once after inflation. An id missing from the layout leaves its field null, and
        // later bind calls then fail on that field.
        mCheckbox = (AppCompatCheckBox) hasViews.internalFindViewById(R.id.checkbox);
        mCode = (TextView) hasViews.internalFindViewById(R.id.code);
        mOrderDate = (TextView) hasViews.internalFindViewById(R.id.order_date);
        mPici = (TextView) hasViews.internalFindViewById(R.id.pici);
        mDanbie = (TextView) hasViews.internalFindViewById(R.id.danbie);
        mStateTextView = (TextView) hasViews.internalFindViewById(R.id.now_order_state);
        mBillUnProcessButton = (Button) hasViews.internalFindViewById(R.id.bill_un_process);
        mBillShopConfirmButton = (Button) hasViews.internalFindViewById(R.id.bill_shop_confirm_button);
        mReturnOrderButton = (Button) hasViews.internalFindViewById(R.id.return_order_button);
        mParentBillCancelButton = (Button) hasViews.internalFindViewById(R.id.parent_bill_cancel_button);
        mOrderViewButton = (Button) hasViews.internalFindViewById(R.id.order_view_button);
        mBillViewButton = (Button) hasViews.internalFindViewById(R.id.bill_view_button);
        mPayButton = (Button) hasViews.internalFindViewById(R.id.pay_button);
        mBillStatus = (TextView) hasViews.internalFindViewById(R.id.bill_status);
        mBillFeeName = (TextView) hasViews.internalFindViewById(R.id.bill_fee_name);
        mBillFee = (TextView) hasViews.internalFindViewById(R.id.bill_fee);
        mBillRefundFee = (TextView) hasViews.internalFindViewById(R.id.bill_refund_fee);
        ll_money = (LinearLayout) hasViews.internalFindViewById(R.id.ll_money);
        now_order_state_name = (TextView) hasViews.internalFindViewById(R.id.now_order_state_name);
        //取xml中的view
        View view_mReturnOrderButton = mReturnOrderButton;
        // Each listener is attached only when the button exists in the layout.
        if (view_mReturnOrderButton != null) {
            view_mReturnOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks call the overridable methods, so the background versions below are
                    // the ones that actually run.
                    newReturnOrder();
                }
            });
        }

        //取xml中的view
        View view_mBillShopConfirmButton = mBillShopConfirmButton;
        if (view_mBillShopConfirmButton != null) {
            view_mBillShopConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shopConfirmClick();
                }
            });
        }

        //取xml中的view
        View view_mParentBillCancelButton = mParentBillCancelButton;
        if (view_mParentBillCancelButton != null) {
            view_mParentBillCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelMerge();
                }
            });
        }

        //取xml中的view
        View view_mBillViewButton = mBillViewButton;
        if (view_mBillViewButton != null) {
            view_mBillViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view();
                }
            });
        }
        //取xml中的view
        View view_mPayButton = mPayButton;
        if (view_mPayButton != null) {
            view_mPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pay();
                }
            });
        }

        //取xml中的view
        View view_mOrderViewButton = mOrderViewButton;
        if (view_mOrderViewButton != null) {
            view_mOrderViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onViewOrderClicked();
                }
            });
        }
    }

    @Override
    //覆写openViewOrder,在UI线程执行父类的openViewOrder
    protected void openViewOrder(final String orderCode) {
        // Posts to the main thread with no delay, so the activity start happens on the UI thread
        // even though syncOrderDetailsProgress calls it from the background.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BillListItem_.super.openViewOrder(orderCode);
            }
        }, 0L);
    }

    /**
     * shopConfirm
     * 定义一个可执行函数（子类），执行时，调用父类方法，如果发生异常或错误，向上抛。
     */
    @Override
    protected void shopConfirm() {
        // Runs the parent shopConfirm on BackgroundExecutor with no delay and no serial key. Any
        // Throwable goes to the default uncaught exception handler instead of being lost on the
        // worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    //执行到这 super.shopConfirm，
                    BillListItem_.super.shopConfirm();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * cancelMerge
     * 定义一个可执行函数（子类），执行时，调用父类方法，如果发生异常或错误，向上抛。
     */
    @Override
    protected void cancelMerge() {
        // Same background wrapping as shopConfirm, so the blocking parent-bill-cancel request
        // never runs on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    //执行到这 super.cancelMerge，
                    BillListItem_.super.cancelMerge();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void syncOrderDetailsProgress(final String orderCode) {
        //将函数放入后台执行
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The parent method does the network call and local sync here, then reaches
                    // openViewOrder, which the override above sends back to the UI thread.
                    BillListItem_.super.syncOrderDetailsProgress(orderCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
