/*
 * Shows one merged bill, identified by the ParentBillCode extra, with its header amounts, its
 * payment records and its bill lines. afterViews shows a progress indicator and starts
 * syncParentBillDetailsProgress, which fetches the bill off the main thread and then calls
 * showData on the main thread. showData fills the header, copies the two arrays out of the bill
 * into fields and attaches one adapter per list. Each adapter reads its field on every call, so
 * the field must hold its array before setAdapter. cancelMerge posts a cancel request for the same
 * code, and on success finishCancelMerge moves to the bill list and closes this screen.
 */
package cn.valrolor.shopkeeper;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.BillListItem;
import cn.valrolor.shopkeeper.view.BillListItem_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.FullHeightListView;

import java.text.NumberFormat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.activity_parentbill_detail)
public class ParentBillDetailActivity extends BaseActivity {

    @Extra
    String ParentBillCode = "";

    @ViewById
    Topbar topbar;

    @ViewById
    FullHeightListView FHList_zfls, FHList_zdmx;

    @ViewById
    LinearLayout ll_zfls, ll_zdmx;

    @ViewById
    TextView tv_bill, tv_total, tv_topay, tv_spmx, num_spmx, sum_pscy, sum_spmx, mOrderDate;

    @App
    MainApplication mApp;

    @Bean
    SQLiteHelper mSQLiteHelper;

    @Bean
    WebClientHelper mWebClientHelper;

    /** 合单 */
    private JSONObject parentBill = new JSONObject();
    /** 支付流水 */
    private JSONArray parentBillRecords = new JSONArray();
    /** 账单明细 */
    private JSONArray parentBillDetails = new JSONArray();

    /**
     * Created in afterInject, which runs before the views exist and before showData, so formatting
     * never sees it null.
     */
    private NumberFormat nf;

    @AfterInject
    protected void afterInject() {
        mApp.registerActivity(this);

        nf = NumberFormat.getInstance();
        // Amounts show at most two decimal places, grouped by the default locale; for example,
        // 1234.5 shows as "1,234.5" in an English locale.
        nf.setMaximumFractionDigits(2);
    }

    @AfterViews
    protected void afterViews() {
        showProgress(true, R.string.loading);
        syncParentBillDetailsProgress();
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    /**
     * Runs off the main thread. A non-OK status, an exception or a null data payload leaves
     * parentBill null, which leads to the error dialog in showData.
     */
    @Background
    protected void syncParentBillDetailsProgress(){
        // Cleared first so that a failed fetch shows the error dialog in showData instead of the
        // empty initial object.
        parentBill = null;
        try {
            CommonResult result = mWebClientHelper.create("parent-bill/getParentBillDetails")
                    .put("parent_bill_code", ParentBillCode)
                    .doPost();
            if(TextUtils.equals(result.getStatus(), "OK")){
                parentBill = result.getData();
            }
        }catch (Exception e){
            Log.e(getClass().getSimpleName(), "syncParentBillDetailsProgress Exception", e);
        }

        // Reached on success and on failure alike, so showData hides the progress indicator on
        // every path.
        showData();
    }

    @UiThread
    protected void showData() {
        if (parentBill == null){
            showMessage(R.string.order_parent_bill_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else{
            // The content container is revealed only once bill data exists; on failure it keeps
            // the visibility set in the layout.
            findViewById(R.id.sv).setVisibility(View.VISIBLE);

            try {
                //	设置下单日期和账单号
                mOrderDate.setText(parentBill.optString("created"));
                tv_bill.setText(getString(R.string.order_bill_code, getString(R.string.order_code, parentBill.optString("parent_bill_code"))));
                //	支付金额
                tv_total.setText(getString(R.string.order_bill_total, "" + nf.format(Math.abs(parentBill.optDouble("total_fee")))));
                // The amount still due is the absolute difference; for example, total_fee 100 and
                // received_fee 30 show 70. A missing field makes optDouble return NaN, which
                // carries through the subtraction.
                tv_topay.setText(getString(R.string.order_bill_to_pay, "" + nf.format(Math.abs(parentBill.optDouble("total_fee") - parentBill.optDouble("received_fee")))));

                //	支付流水
                parentBillRecords = parentBill.optJSONArray("parent_bill_records");
                // A missing or empty records array is replaced with an empty one so getCount can
                // always call length(), and the records section is hidden.
                if(parentBillRecords == null || parentBillRecords.length() == 0) {
                    parentBillRecords = new JSONArray();
                    ll_zfls.setVisibility(View.GONE);
                }
                BillRecordFullHeightAdpater billRecordFullHeightAdpater = new BillRecordFullHeightAdpater();
                FHList_zfls.setFocusable(false);
                FHList_zfls.setAdapter(billRecordFullHeightAdpater);

                //	账单详情
                parentBillDetails = parentBill.optJSONArray("parent_bill_details");
                // Missing bill lines also fall back to an empty array, but ll_zdmx is left
                // visible.
                if(parentBillDetails == null || parentBillDetails.length() == 0) {
                    parentBillDetails = new JSONArray();
                }
                BillDetailFullHeightAdapter billDetailFullHeightAdapter = new BillDetailFullHeightAdapter();
                FHList_zdmx.setFocusable(false);
                FHList_zdmx.setAdapter(billDetailFullHeightAdapter);
            }catch (Exception e){
                showMessage(R.string.order_bill_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }

        showProgress(false, null);
    }

    class BillDetailFullHeightAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return parentBillDetails.length();
        }

        @Override
        public JSONObject getItem(int position) {
            try{
                // optJSONObject returns null rather than throwing for a missing or non-object
                // entry, so bind can receive null here.
                return parentBillDetails.optJSONObject(position);
            }catch (Exception e) {
                e.printStackTrace();
                return new JSONObject();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BillListItem billListItem = null;
            if(convertView == null){
                // Rows are BillListItem views built by this adapter, and that is what makes
                // casting a recycled convertView valid.
                billListItem = BillListItem_.build(
                        ParentBillDetailActivity.this);
                convertView = billListItem;
            }
            else{
                billListItem = (BillListItem)convertView;
            }

            billListItem.bind(getItem(position));
            return convertView;

        }

    }

    class BillRecordFullHeightAdpater extends BaseAdapter{
        class ViewHolder {
            public TextView tv_paytype, tv_iotype, tv_paymoney, tv_paytime;
        }

        @Override
        public int getCount() {
            return parentBillRecords.length();
        }

        @Override
        public JSONObject getItem(int position) {
            Object oPayment = parentBillRecords.opt(position);
            // Anything other than a JSON object, including a null or out-of-range entry, becomes
            // an empty object, so the row shows default text instead of failing.
            if(oPayment instanceof JSONObject){
                return (JSONObject)oPayment;
            }

            return new JSONObject();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The four TextViews are looked up once per inflated row and cached in its tag, so
            // recycled rows skip findViewById.
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ParentBillDetailActivity.this).inflate(R.layout.activity_billrecord_item, null);
                holder.tv_paytype = (TextView)convertView.findViewById(R.id.tv_paytype);
                holder.tv_iotype = (TextView)convertView.findViewById(R.id.tv_iotype);
                holder.tv_paymoney = (TextView)convertView.findViewById(R.id.tv_paymoney);
                holder.tv_paytime = (TextView)convertView.findViewById(R.id.tv_paytime);
                convertView.setTag(holder);
            }else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            JSONObject paymentItem = getItem(position);

            holder.tv_paytype.setText(getString(R.string.order_bill_type, paymentItem.optString("pay_type")));
            // Only io_type 1 shows the first label in red; any other value, including a missing
            // field that optInt turns into 0, shows the second label in blue.
            if(paymentItem.optInt("io_type") == 1)
            {
                holder.tv_iotype.setText(R.string.order_bill_io_1);
                holder.tv_iotype.setTextColor(Color.RED);
            }
            else
            {
                holder.tv_iotype.setText(R.string.order_bill_io_2);
                holder.tv_iotype.setTextColor(Color.BLUE);
            }

            // The price is shown without its sign and without nf, so it keeps Java's default
            // double text, such as "12.5"; a missing price shows as NaN.
            holder.tv_paymoney.setText(getString(R.string.order_bill_money, ""+Math.abs(paymentItem.optDouble("price"))));
            // 设置支付时间
            String paytime = paymentItem.isNull("payment_time") ? paymentItem.optString("opt_time") : paymentItem.optString("payment_time");
            if(TextUtils.isEmpty(paytime))
            {
                paytime = paymentItem.optString("opt_time");
            }
            // A value made of a date and a time separated by a space is split so the two parts sit
            // on separate lines.
            holder.tv_paytime.setText(paytime.replace(" ", "\n"));
            return convertView;
        }
    }

    /** 取消合单 */
    protected void cancelMerge() {
        // Sends the cancel request for ParentBillCode. An OK status goes to finishCancelMerge, a
        // non-OK status hides progress with the server's message, and an exception hides it with
        // the network-error text.
        showProgress(true, R.string.processing);
        try {
            CommonResult result = mWebClientHelper.create("parent-bill/parent-bill-cancel")
                    .put("parent_bill_code", ParentBillCode)
                    .doPost();

            if(TextUtils.equals(result.getStatus(), "OK")) {
                finishCancelMerge();
            }else{
                showProgress(false, result.getErrorMsg());
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "cancelMerge Exception", e);
            showProgress(false, getString(R.string.internet_error));
        }
    }

    @UiThread
    protected void finishCancelMerge() {
        // Opens the bill list and finishes this screen, so back navigation does not return to the
        // cancelled merged bill.
        showProgress(false, null);
        BillListActivity_.intent(this).start();
        finish();
    }

}
