/*
 * Menu screen for the shop's ordering functions: afterViews shows or hides entries from settings,
 * interface flags, a manifest flag and the package name, and onResume fetches unpaid-bill and
 * refund-reply counts in the background to badge the menu. Order actions chain background steps
 * through Runnables: dailyOrderCheck asks the server whether a new, added or edited order is
 * allowed, syncOrdersProgress refreshes the local order table, and syncOrderDetailsProgress stores
 * an order's lines plus a bill count and campaign array in fields that openViewOrder then passes
 * on. Click handlers that start a chain show a loading indicator, which the chain's last step or
 * an error branch clears.
 */
package cn.valrolor.shopkeeper;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;

public class OrderMenuActivity extends BaseActivity {
    private static final String TAG = "OrderMenuActivity";
    private static final int ORDER_METHOD_ONE_ORDER = 1;
    private static final int ORDER_METHOD_MUCH_ORDER = 2;
    /**
     * Campaign data handed to the order detail screen; syncOrderDetailsProgress replaces it on
     * each fetch and may leave it null.
     */
    private JSONArray jsonCampaingArray = new JSONArray();
    /**
     * Bill count of the order whose details were last fetched; 0 when the response has no bills
     * array or the fetch failed.
     */
    private int billCount = 0;
    @App
    MainApplication mApp;
    @Bean
    WebClientHelper mWebClientHelper;
    @Bean
    SQLiteHelper mSQLiteHelper;
    @Pref
    AppPref_ mAppPref;
    @Pref
    SettingPref_ mSettingPref;
    @Pref
    InterfacePref_ mInterfacePref;
    @ViewById
    Topbar mTopbar;
    @ViewById
    ViewGroup mExaminationLayout;
    @ViewById
    ViewGroup mOrderNowLayout;
    @ViewById
    ViewGroup mOrderChangeLayout;
    @ViewById
    TextView mBillCountTextView;
    @ViewById
    ViewGroup mBillRefundView;
    @ViewById
    TextView mBillRefundReplyCountTextView;
    @ViewById
    View mOldOrderBillsView;
    @ViewById
    TextView mOldBillCountTextView;
    @ViewById
    ViewGroup mOrderBillView;
    @ViewById
    ViewGroup mOverRulestView;
    @ViewById
    ViewGroup mOrderBalanceView;
    @ViewById
    ViewGroup mOrderBailView;

    @AfterInject
    protected void afterInject() {
        // Paired with unregisterActivity in onDestroy so the application's registry tracks this
        // screen's lifetime.
        mApp.registerActivity(this);
    }

    @AfterViews
    protected void afterViews() {
        int orderMethod = mSettingPref.orderMethod().get();
        // A setting of 2 hides both the new-order and change-order entries; any other value,
        // including 1, shows only the new-order entry.
        if (orderMethod != OrderMenuActivity.ORDER_METHOD_MUCH_ORDER) {
            mOrderNowLayout.setVisibility(View.VISIBLE);
            mOrderChangeLayout.setVisibility(View.GONE);
        } else {
            mOrderNowLayout.setVisibility(View.GONE);
            mOrderChangeLayout.setVisibility(View.GONE);
        }
        //显示余额
        if (!mSettingPref.show_price_to_shop().get()){
            mOrderBalanceView.setVisibility(View.GONE);
            mOrderBailView.setVisibility(View.GONE);
            mOrderBillView.setVisibility(View.GONE);
        }else {
            // The deposit entry appears only when the shop pay setting equals 3; in this branch
            // the balance and bill entries keep the visibility the layout gave them.
            mOrderBailView.setVisibility(
                    mInterfacePref.shopPaySetting().get() == 3 ? View.VISIBLE :
                            View.GONE);
        }

        // Manifest meta-data flag; when it is absent the default true keeps the examination entry
        // visible.
        mExaminationLayout.setVisibility(
                MetaDataUtils.getAppMetaDataBoolean(this, "can_examine", true)
                        ? View.VISIBLE
                        : View.GONE);

        // The refund entry is only ever made visible here, needing both the package-name check and
        // the enabled setting; otherwise the layout's visibility stands.
        if (mApp.getPackageName().contains(".ruyi")) {
            if (mSettingPref.return_order_enable().get()) {
                mBillRefundView.setVisibility(View.VISIBLE);
            }
        }
        if (mApp.getPackageName().contains(".ruyi")){
            //追加订单
            if (mInterfacePref.addOrderFlg().get()) {
                // The add-order entry is looked up by id rather than an injected field, and like
                // the refund entry it is only ever switched on.
                findViewById(R.id.add_order_create).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }


    @Override
    public void onResume() {
        // Both counts reload on every resume so the badges reflect changes made on other screens;
        // each call returns at once and hands its result to the UI thread.
        loadBillCount();
        loadBillRefundReplyCount();
        super.onResume();
    }

    @Background
    protected void loadBillCount() {
        try {
            CommonResult result =
                    mWebClientHelper.create("bill/get-unpay-bill-count").doPost();
            // A non-OK response leaves the badges as they were; optInt yields 0 for missing keys,
            // so a payload with only count 3 shows a badge of 3, hides the old-bills entry and
            // hides the old count.
            if (TextUtils.equals(result.getStatus(), "OK")) {
                setupBillCount(
                        result.getData().optInt("count"),
                        result.getData().optInt("show_old_bills") == 1,
                        result.getData().optInt("old_count"));
            }
        } catch (Exception e) {
            // Failures are only logged, so the badges keep their previous values.
            Log.e(this.getClass().getSimpleName(), "loadBillCount Exception", e);
        }
    }

    @Background
    protected void loadBillRefundReplyCount() {
        try {
            CommonResult result =
                    mWebClientHelper.create("return-order/get-return-order-reply-count").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                setupBillRefundReplyCount(result.getData().optInt("reply_count"));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "loadBillRefunReplyCount Exception", e);
        }
    }

    @UiThread
    protected void setupBillCount(int count, boolean isShowOldBills, int oldCount) {
        mBillCountTextView.setText(String.valueOf(count));
        // Hidden for 0 and for any negative count.
        mBillCountTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        // The old-bills entry depends only on the flag, so it can be shown with its own count
        // badge hidden when the old count is 0.
        mOldOrderBillsView.setVisibility(isShowOldBills ? View.VISIBLE : View.GONE);
        mOldBillCountTextView.setText(String.valueOf(oldCount));
        mOldBillCountTextView.setVisibility(oldCount > 0 ? View.VISIBLE : View.GONE);
    }

    @UiThread
    protected void setupBillRefundReplyCount(int count) {
        mBillRefundReplyCountTextView.setText(String.valueOf(count));
        mBillRefundReplyCountTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Click
    protected void wxzf() {

    }

    @Click
    protected void onNewOrderCreate() {
        showProgress(true, R.string.loading);
        // Neither modify nor add mode; the Runnable runs either on dailyOrderCheck's background
        // thread or from a warning dialog's button, and openNewOrder hops to the UI thread itself.
        dailyOrderCheck(false, false, new Runnable() {
            @Override
            public void run() {
                openNewOrder(false);
                showProgress(false, null);
            }
        });
    }

    @Click
    protected void onNewAddOrderCreate() {
        showProgress(true, R.string.loading);
        // Add mode tells the server this is an extra order, and picks the add-order text if the
        // server answers ERR124.
        dailyOrderCheck(false, true, new Runnable() {
            @Override
            public void run() {
                openNewOrder(true);
                showProgress(false, null);
            }
        });
    }

    @Click
    protected void onViewOrderClicked() {
        showProgress(true, R.string.loading);
        /**查询当前订单*/
        syncOrdersProgress(new Runnable() {
            @Override
            public void run() {
                // Runs after the day's orders were re-synced, so the local lookup sees the
                // server's latest status; only status 1 leads to opening the order.
                DailyOrderInfo dailyOrderInfo;
                /**查询当前未打烊订单，状态为待确认*/
                if (mApp.getPackageName().contains(".ruyi")) {
                    dailyOrderInfo =  mSQLiteHelper.getCurrentOrder();
                }else {
                    dailyOrderInfo = mSQLiteHelper.getTodayOrder();
                }
                if (dailyOrderInfo == null) {
                    showProgress(false, R.string.order_menu_alert_no_today_order);/**没有订单*/
                }else if (dailyOrderInfo.getStatus() != 1) {
                    /**已确认*/
                    showProgress(false, R.string.alert_when_order_confirmed);
                }else {
                    /**加载订单*/
                    final DailyOrderInfo localOrder = dailyOrderInfo;
                    // Details are fetched before opening so that openViewOrder reads the billCount
                    // and campaign array set by this very fetch.
                    syncOrderDetailsProgress(dailyOrderInfo.getOrderCode(), new Runnable() {
                        @Override
                        public void run() {
                            openViewOrder(localOrder.getOrderCode());
                            showProgress(false, null);
                        }
                    });
                }
            }
        });

    }

    @Click
    protected void onModifyOrderClicked() {
        showProgress(true, R.string.loading);
        // The local order is read once here, before any server sync and on the calling thread, and
        // that record decides every branch below.
        DailyOrderInfo dailyOrderInfo;
        /**查询当前未打烊订单，状态为待确认*/
        if (mApp.getPackageName().contains(".ruyi")) {
            dailyOrderInfo =  mSQLiteHelper.getCurrentOrder();
        }else {
            dailyOrderInfo = mSQLiteHelper.getTodayOrder();
        }
        final DailyOrderInfo localOrder = dailyOrderInfo;
        // isAddOrder is true exactly when there is no local order; for example a null record sends
        // edit_order 1, add_order 1 and an empty order_code.
        dailyOrderCheck(true, !(localOrder != null), new Runnable() {
            @Override
            public void run() {
                //查询当前日订单
                syncOrdersProgress(new Runnable() {
                    @Override
                    public void run() {
                        // Judged on the record read before the sync, so the refreshed table does
                        // not change which branch is taken.
                        if (localOrder == null) {
                            /**没有订单*/
                            showProgress(false, R.string.order_menu_alert_no_today_order);
                        }else if (localOrder.getStatus() != 1) {
                            /**状态不一致*/
                            showProgress(false, R.string.alert_when_order_confirmed);
                        }else {
                            //查询订单明细
                            syncOrderDetailsProgress(localOrder.getOrderCode(), new Runnable() {
                                @Override
                                public void run() {
                                    //打开订单
                                    openModifyOrder(localOrder.getOrderCode());
                                    showProgress(false, null);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Click
    protected void onHistoryOrderClicked() {
        showProgress(true, R.string.loading);
        syncOrdersProgress(new Runnable() {
            @Override
            public void run() {
                openHistoryOrder();
                showProgress(false, null);
            }
        });
    }

    @Click
    protected void onBillRefundClicked() {
        // Opens directly with no loading indicator or server check.
        ReturnOrderListActivity_.intent(this).start();
    }

    @Click
    protected void onBillsClicked() {
        BillListActivity_.intent(this).start();
    }

    @Click
    protected void onOldBillsClicked() {
        OldBillsShopWebActivity_.intent(this).start();
    }

    @Click
    protected void onCurrentOverRuleClicked() {
        getCurrentOverRule();
    }

    @Background
    protected void getCurrentOverRule() {
        try {
            // two days ahead of now
            Date date = new Date(new Date().getTime() + 172800000L);
            String month = Formatter.dateMonth.format(date);
            CommonResult result = mWebClientHelper.create("erp-ruyi/over-rules")
                    .put("month", month).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // Opens the detail screen for that month, flagged as current, only when the server
                // lists at least one rule for it.
                if (result.getDataArray().length() > 0) {
                    OverRuleDetailActivity_.intent(this).month(month).currentMonth(1).start();
                } else {
                    // Shown through showProgress although no loading indicator was started for
                    // this action.
                    showProgress(false, R.string.order_menu_no_current_over_rule);
                }
            } else {
                showProgress(false, null);
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "getCurrentOverRule Exception", e);
            showProgress(false, null);
        }
    }

    @Click
    protected void onOverRulesClicked() {
        OverRuleListActivity_.intent(this).start();
    }

    @Click
    protected void onExamineOrderClicked() {
        openExamineOrderList(ExamineOrderListActivity.MODE_EXAMINE_ORDERS);
    }

    @Click
    protected void onViewExaminedOrderClicked() {
        openExamineOrderList(ExamineOrderListActivity.MODE_EXAMINED_HISTORY_ORDERS);
    }

    @UiThread
    protected void openNewOrder(boolean isAddOrder) {
        OrderActivity_.intent(this)
                .extraAddOrderFlg(isAddOrder)
                .start();
    }

    @UiThread
    protected void openViewOrder(String orderCode) {
        OrderDetailActivity_.intent(this)
                .extraOrderCode(orderCode)
                .jsonCampaingStr(jsonCampaingArray == null ? "" : jsonCampaingArray.toString())
                .billCount(billCount)
                .start();
    }

    @UiThread
    protected void openModifyOrder(String orderCode) {
        OrderActivity_.intent(this)
                .extraOrderCode(orderCode)
                .start();
    }

    @UiThread
    protected void openHistoryOrder() {
        OrderListActivity_.intent(this).start();
    }

    protected void openBalance() {
        BalanceListActivity_.intent(this).start();
    }

    protected void openBail() {
        BailActivity_.intent(this).start();
    }

    @UiThread
    protected void openExamineOrderList(int openMode) {
        // The mode decides whether the list offers orders to examine or the history of examined
        // ones.
        ExamineOrderListActivity_.intent(this).extraMode(openMode).start();
    }

    /**
     * check is allowed
     *
     * @param isModifyMode      是否是修改模式
     * @param runIfSucceed      成功跳转
     */
    @Background
    protected void dailyOrderCheck(boolean isModifyMode, boolean isAddOrder, Runnable runIfSucceed) {
        try {
            // Stays empty unless modify mode finds a local order, so order_code is empty for new
            // and add checks.
            String orderCode = "";
            if (isModifyMode) {
                DailyOrderInfo localOrder;
                // Same package-name choice between current and today's order as the click handlers
                // use.
                if (mApp.getPackageName().contains(".ruyi")) {
                    localOrder = mSQLiteHelper.getCurrentOrder();
                }else {
                    localOrder = mSQLiteHelper.getTodayOrder();
                }
                if (localOrder != null) {
                    orderCode = localOrder.getOrderCode();
                }
            }
            CommonResult result = mWebClientHelper.create("order/is-new-order-allowed")
                    .put("edit_order", (isModifyMode ? "1" : "0"))
                    .put("add_order", (isAddOrder ? "1" : "0"))
                    .put("order_code", (isModifyMode ? orderCode : ""))
                    .doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // OK with an error code acts as a warning: the message is shown and the action
                // proceeds only after the dialog button is pressed.
                if (TextUtils.isEmpty(result.getErrorCode())) {
                    runIfSucceed.run();
                } else {
                    showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runIfSucceed.run();
                        }
                    });
                }
            } else if (WebClientHelper.isShopUnavailable(result)) {
                // A shop-unavailable response unbinds the shop and restarts the app once the
                // dialog is acknowledged.
                showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.unBindShop();
                        mApp.restart(OrderMenuActivity.this);
                    }
                });
                showProgress(false, null);
            }
            /**订单不可修改*/
            else if ("ERR124".equals(result.getErrorCode())) {
                // Modify mode is checked before add mode, so a modify check that also has
                // isAddOrder set reports the order as confirmed.
                if (isModifyMode) {
                    showProgress(false, R.string.alert_when_order_confirmed);
                }else if (isAddOrder) {
                    showProgress(false, R.string.order_menu_alert_already_has_today_add_order);
                } else {
                    showProgress(false, R.string.order_menu_alert_already_has_today_order);
                }
            }
            /**没有订单*/
            else if ("ERR132".equals(result.getErrorCode())) {
                showProgress(false, R.string.order_menu_alert_no_today_order);
            } else {
                // Any other failure shows the server's own error message.
                showProgress(false, result.getErrorMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown by runIfSucceed when it runs inline are caught here too and
            // reported as a network error.
            showProgress(false, R.string.internet_error);
        }
    }

    /** 查询当前日订单*/
    @Background
    protected void syncOrdersProgress(final Runnable runnable) {

        try {
            CommonResult result = mWebClientHelper.create("order/get-order-by-date").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // Only an OK response touches the table; on failure the error is logged and the
                // continuation still runs, so callers proceed on whatever the local table already
                // holds.
                mSQLiteHelper.syncOrders(result.getDataArray(), true);
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "syncOrdersProgress Exception", e);
        }
        runnable.run();
    }

    /**查询订单详情*/
    @Background
    protected void syncOrderDetailsProgress(String orderCode, final Runnable runnable) {
        // Reset first so a failed fetch cannot leave the previous order's bill count and campaigns
        // behind for openViewOrder.
        billCount = 0;
        jsonCampaingArray = null;
        try {
            CommonResult result = mWebClientHelper.create("order/get-order-details")
                    .put("order_code", orderCode)
                    .doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                mSQLiteHelper.syncOrderDetails(result.getData());
                try{
                    // Without a bills array, optJSONArray returns null and length() throws, which
                    // is caught to keep 0; an array of three bills gives 3.
                    billCount = result.getData().optJSONArray("bills").length();
                }catch (Exception e){
                    billCount = 0;
                }
                // Null when the response has no campaign array.
                jsonCampaingArray = result.getData().optJSONArray("cps_json");
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "syncOrderDetailsProgress Exception", e);
        }
        // This runs on every path. On failure, billCount is 0 and the campaign array is null.
        runnable.run();
    }
}
