/*
 * Loads the shop's deposit figures from the server once the views exist and shows them, along with
 * a remaining amount worked out from them. The request runs off the main thread, and its result
 * comes back through setupBailInfo. The progress indicator opened at the start is closed on every
 * path, either with an error message or after the views are filled.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

/**
 * 押金管理
 */
@EActivity(R.layout.activity_bail)
public class BailActivity extends BaseActivity {

    @Pref
    InterfacePref_ mInterfacePref;

    @Bean
    WebClientHelper mWebClientHelper;

    @AfterViews
    @Background
    protected void getBailInfo() {
        showProgress(true, R.string.loading);

        try {
            CommonResult commonResult = mWebClientHelper.create("shop/get-shop-bail-info").doPost();
            // Only the status "OK" counts as success; any other status shows the server's error
            // message instead of figures.
            if (TextUtils.equals(commonResult.getStatus(), "OK")) {
                setupBailInfo(commonResult.getData());

            } else {
                showProgress(false, commonResult.getErrorMsg());
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "getBailInfo Exception", e);
            showProgress(false, R.string.internet_error);
        }
    }

    /**
     * The remaining deposit is shop_bail minus wait_pay_price minus order_price_total, e.g. 1000 -
     * 200 - 300 gives 500. A missing key reads as NaN through optDouble, so the remainder would
     * then show NaN too.
     */
    @UiThread
    protected void setupBailInfo(JSONObject data) {
        ((TextView) findViewById(R.id.shop_bail)).setText(getString(R.string.balance_list_price, data.optDouble("shop_bail")));
        ((TextView) findViewById(R.id.shop_bail_unpay_bill)).setText(getString(R.string.balance_list_price, data.optDouble("wait_pay_price")));
        ((TextView) findViewById(R.id.shop_bail_order_total)).setText(getString(R.string.balance_list_price, data.optDouble("order_price_total")));
        ((TextView) findViewById(R.id.shop_bail_left)).setText(getString(R.string.balance_list_price, data.optDouble("shop_bail") - data.optDouble("wait_pay_price") - data.optDouble("order_price_total")));

        showProgress(false, null);
    }
}
