/*
 * Hosts the old-order bill shop in a ProgressWebView and routes its payment steps to outside apps.
 * afterInject prepares a three-minute timeout, and afterViews wires the back controls, installs a
 * WebViewClient and loads the shop page with the encoded pin code. The client records app_pay_id
 * from URLs, hands alipays: and tel: links to other activities and passes a TOKEN to
 * BankABCCaller. Leaving the shop or server host starts the timer and coming back cancels it. On
 * the resume after a BankABCCaller hand-off, the result is queried by appPayId and the activity
 * restarts itself.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.URLUitls;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.example.caller.BankABCCaller;
import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

public class OldBillsShopWebActivity extends BaseActivity{

    private static final String URL_TEMPLATE = "https://%1$s/";

    Topbar mTopbar;

    MainApplication mApp;

    InterfacePref_ mInterfacePref;

    View mClose;

    ProgressWebView mProgressWebView;

    FrameLayout mVideoContainer;

    WebClientHelper webClientHelper;

    /**
     * Checked once in afterInject; TOKEN URLs are diverted to the bank app only when this is true.
     */
    boolean isBankABCAvaiable = false;
    /**
     * Set just before the bank app starts and cleared by the next onResume, so the result query
     * runs once per hand-off.
     */
    boolean isJumpToBankABC = false;
    /**
     * Holds the last app_pay_id seen in any navigated URL; stays null if none appeared, and is
     * what getPayResultFromServer posts.
     */
    String appPayId = null;

    /**
     * Cancels the timer so onFinish cannot raise a dialog after teardown, and nulls the WebView so
     * the null check in onPageFinished skips injection.
     */
    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mProgressWebView != null) {
            mProgressWebView.removeAllViews();
            try {
                mProgressWebView.destroy();
            } catch (Throwable e) {
            }
            mProgressWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Runs before any view is bound, so the timer exists before the first page can start loading.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
        isBankABCAvaiable = BankABCCaller.isBankABCAvaiable(this);
        // Shows a timeout dialog if the user stays on an external payment page too long
        countDownTimer = new CountDownTimer(180000,60000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            // Fires 180000 ms (three minutes) after start, since the ticks do nothing; clearing
            // countStarted lets a later off-host page restart it.
            @Override
            public void onFinish() {
                // A failure to build or show the dialog is only printed, and countStarted is
                // cleared either way.
                try {
                    new AlertDialog.Builder(OldBillsShopWebActivity.this)
                            .setCancelable(false)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.pay_timeout)
                            .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                countStarted = false;
            }
        };

    }

    protected void afterViews() {
        mTopbar.setTitle(getString(R.string.old_order_menu_order_bill));
        mTopbar.setOnBackClick(new Topbar.OnBackClickListener() {
            @Override
            public void onBackClick(View view) {
                // Back on the top bar steps through WebView history first and leaves the activity
                // only when there is none.
                if (mProgressWebView.canGoBack()) {
                    mProgressWebView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        mClose.setVisibility(View.VISIBLE);

        // 启用javascript
        mProgressWebView.getSettings().setJavaScriptEnabled(true);

        mProgressWebView.setWebViewClient(new WebViewClient() {

            // Returning true keeps the WebView from loading the URL; falling through to super lets
            // it load normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("pay","shouldOverrideUrlLoading="+url);
                try {
                    // The id is taken before any hand-off check, so a URL that also goes to
                    // another app still records it.
                    if (url.contains("app_pay_id=")) {
                        appPayId = URLUitls.getPara(url, "app_pay_id");
                        Log.e("pay", "app_pay_id=" + appPayId);
                    }
                    if (url.startsWith("alipays://platformapi/startApp?")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // Started only when some activity can handle it; otherwise the URL falls
                        // through to default loading.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    // All three conditions must hold; without the bank app the TOKEN page simply
                    // loads in the WebView.
                    if(url.startsWith("https://mobile.abchina.com/")&&isBankABCAvaiable
                            && url.contains("TOKEN=")){
                        // Hand the payment token over to the ABC bank app
                        String token = URLUitls.getPara(url, "TOKEN");
                        isJumpToBankABC = true;
                        BankABCCaller.startBankABC(OldBillsShopWebActivity.this,
                                mApp.getPackageName(),
                                OldBillsShopWebActivity_.class.getName(),
                                "pay",
                                token);
                        return true;
                    }

                    if(url.startsWith("tel:")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                } catch (Exception e) {
                    // Any exception drops back to default loading instead of escaping the
                    // callback.
                    e.printStackTrace();
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Pages under the shop URL or server root count as in-app: going from the shop to a
            // payment host starts the timer, and returning within three minutes cancels it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("pay","onPageStarted="+url);
                super.onPageStarted(view, url, favicon);
                if(url.startsWith(mInterfacePref.shopWebServerUrl().get())
                        || url.startsWith(String.format(URL_TEMPLATE,mInterfacePref.serverUrl().get()))){
                    if(countStarted){
                        countDownTimer.cancel();
                        countStarted = false;
                    }
                }else{
                    if(!countStarted) {
                        countStarted = true;
                        countDownTimer.start();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e("pay","onReceivedError="+errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgressWebView.showErrorTextWhenNeed(errorCode);
            }

            // Injected after every finished load because each new page has a fresh DOM; it binds
            // #go-back to app.finish() and history.go(-1).
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("pay","onPageFinished="+url);
                super.onPageFinished(view, url);

                if (mProgressWebView != null) {
                    mProgressWebView
                            .loadUrl("javascript:"
                                    + "    $('#go-back').click(function () {\n" +
                                    "        app.finish();\n" +
                                    "        history.go(-1);\n" +
                                    "    });");
                }
            }

        });

        mProgressWebView.setViews(mVideoContainer, mProgressWebView, this, mTopbar);

        // Uri.encode escapes the pin so reserved characters survive, e.g. a pin a&b is sent as
        // a%26b.
        String url = mInterfacePref.shopWebServerUrl().get()+"?from=app&new_pin_code="+ Uri.encode(mInterfacePref.pinCode().get());
        mProgressWebView.loadUrl(url);

    }

    protected void close() {
        finish();
    }

    @Override
    protected void onResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        System.out.println("from_bankabc_param: "+ getIntent().getStringExtra("from_bankabc_param"));
        // The flag is cleared before querying so later resumes do not repeat the query.
        if(isJumpToBankABC){
            isJumpToBankABC = false;

            getPayResultFromServer();
        }
    }

    /**
     * Shared by onPageStarted and the timer's onFinish; countStarted records whether the countdown
     * runs, so several off-host pages do not restart it.
     */
    CountDownTimer countDownTimer = null;
    boolean countStarted = false;

    /**
     * Posts appPayId to bill/get-app-pay-result behind a progress indicator, logs any exception,
     * then replaces this activity with a fresh instance.
     */
    protected void getPayResultFromServer(){
        Log.e("pay","getPayResultFromServer : app_pay_id:"+ appPayId);
        showProgress(true,R.string.query_result);
        try {
            webClientHelper.create("bill/get-app-pay-result")
                    .put("app_pay_id",appPayId)
                    .doPost();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        showProgress(false,null);
        finish();
        OldBillsShopWebActivity_.intent(OldBillsShopWebActivity.this).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also walks WebView history before falling back to default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && mProgressWebView.canGoBack()) {
            mProgressWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
