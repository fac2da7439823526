/*
 * Renders one row of a bill list, either a single bill or a merged parent bill, and turns its
 * buttons into screen navigation or server calls. bind stores the bill in billInfo and clears
 * parentBillInfo, and bindParentBill does the reverse; the click handlers check which one is set
 * to decide their target. The view fields and helpers are assigned by BillListItem_, which also
 * moves shopConfirm, cancelMerge and syncOrderDetailsProgress onto a background thread and
 * openViewOrder back onto the UI thread. Server results reach the hosting BillListActivity through
 * showProgress and syncBills.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import cn.valrolor.shopkeeper.BillDetailActivity_;
import cn.valrolor.shopkeeper.BillListActivity;
import cn.valrolor.shopkeeper.BillReturnActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.OrderDetailActivity_;
import cn.valrolor.shopkeeper.ParentBillDetailActivity_;
import cn.valrolor.shopkeeper.PayOrderActivity_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseActivity;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below without initialisers are filled by BillListItem_ (helpers in init_, views in
 * onViewChanged), so they are null until that subclass has inflated the layout.
 */
public class BillListItem extends LinearLayout {

    AppCompatCheckBox mCheckbox;
    TextView mCode;
    TextView mOrderDate;
    TextView mPici;
    TextView mDanbie;
    TextView mBillStatus;
    TextView mBillFee;
    TextView mBillFeeName;
    TextView mBillRefundFee;
    Button mPayButton;

    Button mBillViewButton;

    Button mOrderViewButton;

    Button mParentBillCancelButton;

    Button mReturnOrderButton;

    Button mBillUnProcessButton;
    Button mBillShopConfirmButton;
    LinearLayout ll_money;
    TextView mStateTextView;
    TextView now_order_state_name;

    SettingPref_ mSettingPref;
    InterfacePref_ mInterfacePref;

    MainApplication mApp;

    WebClientHelper mWebClientHelper;
    SQLiteHelper mSQLiteHelper;

    //账单信息，
    private BillInfo billInfo;
    //合并账单
    private JSONObject parentBillInfo;

    private NumberFormat nf;
    /**
     * 活动信息
     */
    private JSONArray jsonCampaingArray = new JSONArray();
    /**
     * 账单数量
     */
    private int billCount = 0;

    public BillListItem(Context context) {
        super(context);
    }

    public BillListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Parses the JSON into a fresh BillInfo and binds it as editable and unchecked. It then hides
     * the pay, un-process, shop-confirm and return buttons, so rows bound from raw JSON never
     * offer paying or receive/return actions. A parse exception is printed and binding still goes
     * ahead.
     */
    public BillListItem bind(JSONObject jobject) {
        BillInfo billInfo = new BillInfo();
        try {
            billInfo.parseJSON(jobject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bind(billInfo, false, false);
        mPayButton.setVisibility(View.GONE);
        mBillUnProcessButton.setVisibility(View.GONE);
        mBillShopConfirmButton.setVisibility(View.GONE);
        mReturnOrderButton.setVisibility(View.GONE);

        return this;
    }

    /**
     * Every control touched here is set again on each bind, so a reused row carries nothing over
     * from its previous bill. The checkbox and pay button start from a baseline, and each later
     * block can only hide or disable them, so the order of the blocks decides the final state.
     */
    public BillListItem bind(BillInfo billInfo, boolean readonly, boolean canbeselect) {
        setBackgroundResource(android.R.color.white);
        // Only the checked state comes from canbeselect; the checkbox's visibility is worked out
        // separately further down.
        mCheckbox.setChecked(canbeselect);

        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        this.billInfo = billInfo;
        this.parentBillInfo = null;

        // 包名含.ruyi，且开启退货设定，同时IO_TYPE为支出（即Type 为1），且shop_confirm不小于0时，显示收货/退货相关按钮
        if (mApp.getPackageName().contains(".ruyi")
                && mSettingPref.return_order_enable().get()
                && billInfo.getIO_type() == 1
                && billInfo.getShop_confirm() >= 0) {
            // With the return feature on, a bill with an empty Pici offers only the un-process
            // button. A bill with a Pici shows shop-confirm while shop_confirm is 0, and shows the
            // return button once shop_confirm is above 0. Readonly hides all three.
            if (TextUtils.isEmpty(billInfo.getPici())) {
                mBillUnProcessButton.setVisibility(readonly ? View.GONE : View.VISIBLE);
                mBillShopConfirmButton.setVisibility(View.GONE);
                mReturnOrderButton.setVisibility(View.GONE);
            } else {
                mBillUnProcessButton.setVisibility(View.GONE);
                mBillShopConfirmButton.setVisibility(readonly || billInfo.getShop_confirm() > 0 ? View.GONE : View.VISIBLE);
                mReturnOrderButton.setVisibility(readonly || billInfo.getShop_confirm() <= 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            mBillUnProcessButton.setVisibility(View.GONE);
            mBillShopConfirmButton.setVisibility(View.GONE);
            mReturnOrderButton.setVisibility(View.GONE);
        }
        // Baseline for the pay button: visible for editable rows, then narrowed by payment status,
        // app_pay and disable_pay below.
        mPayButton.setVisibility(readonly ? View.GONE : View.VISIBLE);

        // Hidden in readonly mode or unless the order code starts with "A". When the row qualifies
        // the button is shown.
        mOrderViewButton.setVisibility(readonly || TextUtils.isEmpty(billInfo.getOrder_code()) || !billInfo.getOrder_code().startsWith("A") ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the row in readonly mode.
        mBillViewButton.setVisibility(readonly ? View.INVISIBLE : View.VISIBLE);
        // Baseline checkbox state is never VISIBLE; only the unpaid expense case below can raise
        // it to VISIBLE, and only in readonly mode.
        mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);

        mOrderDate.setText(billInfo.getOrder_date());

        if (TextUtils.isEmpty(billInfo.getPici())) {
            mPici.setVisibility(View.GONE);
        } else {
            mPici.setVisibility(View.VISIBLE);
            mPici.setText(getContext().getString(R.string.order_bill_pici, billInfo.getPici()));


        }
        // Appends " -" and Danbie when Danbie is non-empty, e.g. bill code B01 with Danbie 2 shows
        // "B01 -2".
        mCode.setText(billInfo.getBill_code() + (TextUtils.isEmpty(billInfo.getDanbie()) ? "" : " -" + billInfo.getDanbie()));

        // The fee is shown as an absolute value, e.g. -12.5 displays as 12.5; the direction is
        // carried by the pay/receive label set below.
        mBillFee.setText(getContext().getString(R.string.fragment_pending_submission_detail_subtotal_title, Math.abs(billInfo.getFee())));

        // A refund price of zero or less leaves the refund line blank, so only positive refunds
        // appear.
        mBillRefundFee.setText(billInfo.getRefund_price() <= 0.0 ? "" : getContext().getString(R.string.order_bill_refund_fee, Math.abs(billInfo.getRefund_price())));

        // IO_type 1 is handled as a payment; every other value falls to the refund branch.
        if (billInfo.getIO_type() == 1) {
            //支出=付款
            mBillFeeName.setText(R.string.order_bill_money_pay);
            //红色
            mBillFeeName.setTextColor(Color.RED);

            // Pay_flg 1, 2 and 3 map to unpaid, partly paid and paid; other values leave
            // mBillStatus unchanged.
            switch (billInfo.getPay_flg()) {
                case 1:
                    mBillStatus.setText("未支付");
                    // The only place the checkbox can become VISIBLE: an unpaid expense in
                    // readonly mode.
                    mCheckbox.setVisibility(readonly ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    mBillStatus.setText("部分支付");
                    break;
                case 3:
                    mBillStatus.setText("已支付");
                    mPayButton.setVisibility(View.GONE);
                    break;
            }
            // A cancelled order appends its note to the status already chosen and removes both the
            // checkbox and the pay button.
            if (billInfo.getOrder_cancel_flg() == 1) {
                mBillStatus.setText(mBillStatus.getText().toString() + "（订单已作废）");
                mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);
                mPayButton.setVisibility(View.GONE);
            }
        } else {
            // Refund rows never show the pay button.
            mPayButton.setVisibility(View.GONE);

            //收入=退款
            mBillFeeName.setText(R.string.order_bill_money_receive);
            //蓝色
            mBillFeeName.setTextColor(Color.BLUE);

            switch (billInfo.getPay_flg()) {
                case 1:
                    mBillStatus.setText("未退款");
                    break;
                case 2:
                    mBillStatus.setText("部分退款");
                    break;
                case 3:
                    mBillStatus.setText("已退款");
                    break;
            }
        }

        // When the app_pay setting is not "1", the pay button is removed and the checkbox can no
        // longer stay VISIBLE.
        if (!mSettingPref.app_pay().get().equals("1")) {
            mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);
            mPayButton.setVisibility(View.GONE);
        }
        // Orders that the local database records as created today cannot be selected. A lookup or
        // date-parse failure is printed and leaves the checkbox as it was.
        if (!TextUtils.isEmpty(billInfo.getOrder_code())) {
            try {
                //本地数据库获取订单，当天创建的订单不可勾选
                DailyOrderInfo order = mSQLiteHelper.getDailyOrderByCode(billInfo.getOrder_code());
                if (order != null && DateUtils.isToday(Formatter.dateTime.parse(order.getCreated()).getTime())) {
                    mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Bills of type "203" are never selectable.
        if ("203".equals(billInfo.getBill_type())) {
            mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);
        }

        // With disable_pay 1, the pay button keeps its visibility but is disabled and relabelled.
        // The else branch restores the enabled state and label for a row reused from such a bill.
        if (billInfo.isDisable_pay() == 1) {
            mCheckbox.setVisibility(readonly ? View.INVISIBLE : View.GONE);
            mPayButton.setEnabled(false);
            mPayButton.setText(R.string.merge_bill_merged);
        } else {
            mPayButton.setEnabled(true);
            mPayButton.setText(R.string.order_bill_pay);
        }

        //默认隐藏取消合并按钮
        mParentBillCancelButton.setVisibility(View.GONE);
        return this;
    }

    /**
     * Reads back the visibility bind computed, so this is true only when every check above left
     * the checkbox VISIBLE. After bindParentBill it is always false.
     */
    public boolean canBeChecked() {
        return mCheckbox.getVisibility() == View.VISIBLE;
    }

    /**
     * Fills the row from a merged-bill JSON object and sets billInfo to null, so view, pay and
     * cancelMerge act on parentBillInfo. The navpage background sets it apart from the white
     * single-bill rows. Missing keys fall back to the opt* defaults; for example, a missing
     * pay_flg (0) leaves the status text unchanged.
     */
    public BillListItem bindParentBill(JSONObject jobject) {

        setBackgroundResource(R.color.navpage);

        mCheckbox.setVisibility(View.GONE);
        mCheckbox.setChecked(false);

        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        this.billInfo = null;
        this.parentBillInfo = jobject;

        mOrderViewButton.setVisibility(View.GONE);
        mBillViewButton.setVisibility(View.VISIBLE);


        mOrderDate.setText(jobject.optString("created"));

        mPici.setVisibility(View.GONE);

        mCode.setText(jobject.optString("parent_bill_code") + (TextUtils.isEmpty(jobject.optString("danbie")) ? "" : " -" + jobject.optString("danbie")));

        mBillFee.setText(getContext().getString(R.string.fragment_pending_submission_detail_subtotal_title, Math.abs(jobject.optDouble("total_fee"))));

        //支出
        mBillFeeName.setText(R.string.order_bill_money_pay);
        //红色
        mBillFeeName.setTextColor(Color.RED);
        // Unpaid and partly paid merged bills show the pay button and paid ones hide it; the
        // app_pay check below can still remove it.
        switch (jobject.optInt("pay_flg")) {
            case 1:
                mBillStatus.setText("未支付");
                mPayButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mBillStatus.setText("部分支付");
                mPayButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mBillStatus.setText("已支付");
                mPayButton.setVisibility(View.GONE);
                break;
        }

        if (!mSettingPref.app_pay().get().equals("1")) {
            mPayButton.setVisibility(View.GONE);
        }

        // Undoes any disabled state and merged label left over from a single-bill bind with
        // disable_pay 1.
        mPayButton.setEnabled(true);
        mPayButton.setText(R.string.order_bill_pay);

        // The cancel-merge button shows only on merged rows; bind hides it for single bills.
        mParentBillCancelButton.setVisibility(View.VISIBLE);
        mBillUnProcessButton.setVisibility(View.GONE);
        mBillShopConfirmButton.setVisibility(View.GONE);
        mReturnOrderButton.setVisibility(View.GONE);
        return this;
    }

    /**
     * Opens the return screen for the bound bill's code; on merged rows billInfo is null and
     * nothing happens.
     */
    protected void newReturnOrder() {
        if (billInfo != null) {
            BillReturnActivity_.intent(getContext())
                    .BillCode(billInfo.getBill_code())
                    .start();
        }
    }

    /**
     * Asks for confirmation first. Only the positive button shows the processing progress and
     * calls shopConfirm, which BillListItem_ runs off the UI thread. The cast requires the host to
     * be a BillListActivity.
     */
    protected void shopConfirmClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("确认已配货到门店？")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("已收货", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        ((BillListActivity) getContext()).showProgress(true, R.string.processing);
                        shopConfirm();
                    }
                })
                .show();
    }

    /**
     * Blocking network call that BillListItem_ runs in the background. It acts only inside
     * BillListActivity. An OK status reloads the bills, any other status hides the progress with the
     * server message, and an exception is logged and hides the progress with its message.
     */
    protected void shopConfirm() {
        if (getContext() instanceof BillListActivity) {
            try {
                CommonResult result = mWebClientHelper.create("bill/shop-confirm").put("bill_code", billInfo.getBill_code()).doPost();
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    ((BillListActivity) getContext()).syncBills(true);
                } else {
                    ((BillListActivity) getContext()).showProgress(false, result.getErrorMsg());
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "shopConfirm Exception", e);
                ((BillListActivity) getContext()).showProgress(false, e.getMessage());
            }
        }
    }

    /**
     * Runs in the background through BillListItem_ and, unlike shopConfirm, shows its own progress
     * first. It posts parent_bill_code to parent-bill/parent-bill-cancel, and an OK result reloads
     * the bills with syncBills(true). Any other status, or an exception, hides the progress with
     * the server's error or the exception message. It acts only when hosted by a BillListActivity.
     */
    protected void cancelMerge() {
        if (getContext() instanceof BillListActivity) {
            ((BillListActivity) getContext()).showProgress(true, R.string.processing);
            try {
                CommonResult result = mWebClientHelper.create("parent-bill/parent-bill-cancel").put("parent_bill_code", parentBillInfo.optString("parent_bill_code")).doPost();
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    ((BillListActivity) getContext()).syncBills(true);
                } else {
                    ((BillListActivity) getContext()).showProgress(false, result.getErrorMsg());
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cancelMerge Exception", e);
                ((BillListActivity) getContext()).showProgress(false, e.getMessage());
            }
        }
    }

    /**
     * Single bills open the bill detail in mode 1 and merged bills open the parent bill detail;
     * with neither bound nothing happens.
     */
    protected void view() {
        if (billInfo != null) {
            //进入账单明细界面
            BillDetailActivity_.intent(getContext())
                    .BillCode(billInfo.getBill_code())
                    .mode(1)
                    .start();
        } else if (parentBillInfo != null) {
            //合并账单明细
            ParentBillDetailActivity_.intent(getContext())
                    .ParentBillCode(parentBillInfo.optString("parent_bill_code"))
                    .start();
        }
    }

    /**
     * Acts only while the pay button is visible and enabled, so a hidden or merged-disabled button
     * does nothing. A single bill sends its order code, bill code and fee with an empty parent
     * code. A merged bill sends empty codes plus parent_bill_code and total_fee.
     */
    protected void pay() {
        if (mPayButton.getVisibility() == View.VISIBLE && mPayButton.isEnabled()) {

            PayOrderActivity_
                    .intent(getContext())
                    .pageFrom("bill")
                    .orderCode(billInfo == null ? "" : billInfo.getOrder_code())
                    .billCode(billInfo == null ? "" : billInfo.getBill_code())
                    .parentBillCode(parentBillInfo == null ? "" : parentBillInfo.optString("parent_bill_code"))
                    .billPrice(String.valueOf(billInfo == null ? parentBillInfo.optString("total_fee") : billInfo.getFee()))
                    .start();
        }
    }

    /**
     * Shows loading when the host is a BaseActivity, and syncOrderDetailsProgress hides it again.
     * Reachable only through the order view button, which bind shows just for order codes starting
     * with "A".
     */
    void onViewOrderClicked() {
        if (getContext() instanceof BaseActivity)
            ((BaseActivity) getContext()).showProgress(true, R.string.loading);
        syncOrderDetailsProgress(billInfo.getOrder_code());
    }

    /**
     * Runs in the background via BillListItem_. The order detail opens even when the request
     * fails, and then billCount and jsonCampaingArray fall back to 0 and an empty array.
     * A missing "bills" array throws inside the inner try and gives 0.
     */
    protected void syncOrderDetailsProgress(String orderCode) {
        // Reset before the request so a failed call opens the order with zero bills and no
        // campaigns, not values from an earlier click.
        billCount = 0;
        jsonCampaingArray = new JSONArray();
        try {
            CommonResult result = mWebClientHelper.create("order/get-order-details").put("order_code", orderCode).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // Saves the fetched details locally before the detail screen opens.
                mSQLiteHelper.syncOrderDetails(result.getData());
                try {
                    //账单数
                    billCount = result.getData().optJSONArray("bills").length();
                } catch (Exception ex) {
                    billCount = 0;
                }
                //活动信息
                jsonCampaingArray = result.getData().optJSONArray("cps_json");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncOrderDetailsProgress Exception", e);
        }
        // The detail screen opens whatever the outcome; BillListItem_ moves this call to the UI
        // thread.
        openViewOrder(orderCode);
        if (getContext() instanceof BaseActivity)
            ((BaseActivity) getContext()).showProgress(false, null);
    }

    //UI线程内跳转
    protected void openViewOrder(String orderCode) {
        // When cps_json is absent, optJSONArray gives null and an empty string is passed instead.
        OrderDetailActivity_
                .intent(getContext())
                .extraOrderCode(orderCode)
                .jsonCampaingStr(jsonCampaingArray == null ? "" : jsonCampaingArray.toString())
                .billCount(billCount)
                .start();
    }


}
