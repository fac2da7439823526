/*
 * Shows the outcome of a payment and sends the user onward. afterInject registers the screen with
 * the application object, and onDestroy unregisters it. afterViews fills the text lines from the
 * status and codes. The OK button returns to a list and the retry button reopens the cashier, and
 * both then close this screen.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridevel.component.BaseActivity;

public class PaySuccessActivity extends BaseActivity {
    /**
     * These fields are package-private so that the subclass in this package can assign them from
     * intent extras and view lookups.
     */
    MainApplication mApp;
    String status;
    String orderCode;
    String billCode;
    String parentBillCode;
    String pageFrom = "";
    String balance;
    String voucher_code;
    String error_msg;
    String billPrice;

    RelativeLayout rl;
    Button btnOK;
    Button btnReTry;
    TextView tv_main;
    TextView tv_line1;
    TextView tv_line2;
    TextView tv_line3;
    TextView tv_dd_text;

    /**
     * The pageFrom value that sends OK back to the bill list instead of the order menu.
     */
    public static final String PAGE_BILL = "bill";
    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterInject() {
        mApp.registerActivity(this);
    }

    protected void afterViews() {
        rl.setVisibility(View.VISIBLE);
        // The extra text line appears only when the package name contains this fragment.
        if(mApp.getPackageName().contains(".ruyi.ys")){
            tv_dd_text.setVisibility(View.VISIBLE);
        }

        // "OK" fills in the success lines and hides retry. "NG" and any other status string show
        // the failure text and the retry button.
        switch (status) {
            case "OK":
                tv_main.setText(R.string.pay_success);
                String line1 = "";
                // The order code takes priority over the merged bill code. For example, orderCode
                // "A1" with parentBillCode "P9" shows only the order line, and when both are empty
                // the line is cleared.
                if (!TextUtils.isEmpty(orderCode)) {
                    line1 = "订单号:" + orderCode;
                }else if (!TextUtils.isEmpty(parentBillCode)) {
                    line1 = "合并支付单号：" + parentBillCode;
                }
                tv_line1.setText(line1);
                String line2 = "";
                if(!TextUtils.isEmpty(voucher_code)) {
                    line2 ="在线支付交易号:" + voucher_code;
                }
                tv_line2.setText(line2);
                String line3 = "";
                if (!TextUtils.isEmpty(balance)) {
                    line3 = "余额支付流水号:" + balance;
                }
                tv_line3.setText(line3);
                btnReTry.setVisibility(View.GONE);
                break;
            case "NG":
            default:
                tv_main.setText(R.string.pay_faile);
                String msg = "";
                if (!TextUtils.isEmpty(error_msg)) {
                    msg = "失败信息:" + error_msg;
                }
                tv_line1.setText(msg);
                btnReTry.setVisibility(View.VISIBLE);
                break;
        }

    }


    protected void btnOkClick() {

        // Needed because switching on a null String throws NullPointerException, and an extra sent
        // with a null value replaces the "" default.
        if(pageFrom == null){
            pageFrom = "";
        }
        switch (pageFrom) {
            case PAGE_BILL:
                BillListActivity_.intent(this).OrderCode(orderCode).start();
                break;
            case "":
            default:
                OrderMenuActivity_.intent(this).start();
                break;
        }
        finish();
    }

    protected void btnReTry() {
        // The cashier opens again for the same bill or merged bill, from the same page.
        PayOrderActivity_.intent(this).orderCode(orderCode).billCode(billCode)
                .parentBillCode(parentBillCode).pageFrom(pageFrom).billPrice(billPrice).start();
        // finish removes this result screen, so going back does not return to it.
        finish();
    }

}
