/*
 * Shows a web payment page for a single bill or a merged parent bill and hands some steps off to
 * external apps. afterInject builds the base URL from the server-host preference, decides whether
 * to offer the bank-app route, and prepares a timeout timer. afterViews builds payUrl and loads
 * it. Its WebViewClient captures app_pay_id, sends alipays, bank-token and tel links to other
 * apps, and starts or stops the timer depending on whether the page is off the base URL. When a
 * pay-result page loads, or the user returns from the bank app, getPayResultFromServer asks the
 * server for the result and opens PaySuccessActivity_. Leaving the initial parent-bill page offers
 * to cancel the merge.
 */
package cn.valrolor.shopkeeper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.URLUitls;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.example.caller.BankABCCaller;
import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

@EActivity(R.layout.activity_pay_bill)
@SuppressLint({ "SetJavaScriptEnabled", "all" })
public class PayOrderActivity extends BaseActivity{

	// The %1$s placeholder is filled with the serverUrl preference, which gives the host followed
	// by a slash.
	private final static String URL_TEMPLATE = "https://%1$s/";

	@AfterInject
	protected void afterInject() {
		mApp.registerActivity(this);
		baseUrl = String.format(URL_TEMPLATE,
				mInterfacePref.serverUrl().get());
		// The bank route is offered only when the preference does not disable it and BankABCCaller
		// reports the app present. The value is also sent to the page as the isBankABCAvaiable
		// query parameter.
		isBankABCAvaiable = !mInterfacePref.diableBankApp().get()
				&& BankABCCaller.isBankABCAvaiable(this);

		// Runs for 180000 ms with 60000 ms ticks; onTick is empty, so only onFinish has an effect.
		countDownTimer = new CountDownTimer(3 * 60 * 1000, 60 * 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// Any exception from building or showing the dialog is printed and ignored, so the
				// flag below is still reset.
				try {
					new AlertDialog.Builder(PayOrderActivity.this)
							.setCancelable(false)
							.setTitle(android.R.string.dialog_alert_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.pay_timeout)
							.setPositiveButton(R.string.back,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reset so that the next off-site page can start the timer again.
				countStarted = false;
			}
		};
	}

	@App
	MainApplication mApp;
	@Bean
	WebClientHelper webClientHelper;
	@Pref
	AppPref_ mAppPref;
	@Pref
	InterfacePref_ mInterfacePref;
	@ViewById
	Topbar topbar;
	@ViewById
	ProgressWebView webView;
	@ViewById
	View payShareView;

	@Extra
	String orderCode;
	@Extra
	String billCode;
	@Extra
	String parentBillCode;
	@Extra
	String pageFrom; // 从那个界面去支付的

	@Extra
	String billPrice;

	boolean isBankABCAvaiable = false;

	// Set just before the bank app is launched; onResume clears it and queries the result once.
	boolean isJumpToBankABC = false;

	// Taken from any loaded URL that carries app_pay_id and sent as the key of the result query.
	String appPayId = null;

	String baseUrl = "";

	// Compared with the WebView's current URL to detect that the user is still on the initial
	// page.
	String payUrl = "";

	@Override
	protected void onDestroy() {
		mApp.unregisterActivity(this);
		// The field is nulled after destroy so that the onPageFinished guard skips script
		// injection.
		if (webView != null) {
			webView.removeAllViews();
			try {
				webView.destroy();
			} catch (Throwable ignored) {
			}
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println(
				"from_bankabc_param: " + getIntent().getStringExtra("from_bankabc_param"));

		// The flag is cleared before querying so that later resumes do not query again.
		if (isJumpToBankABC) {
			isJumpToBankABC = false;
			getPayResultFromServer();
		}
	}

	@Override
	public void onBackPressed() {
		// Web history is used first; only when there is none left does the merge-cancel check run.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			checkParentBillNeedCancel();
		}
	}

	private void checkParentBillNeedCancel() {
		// The dialog appears only for a parent-bill payment (billCode empty) while still on the
		// initial page. For example, billCode empty, parentBillCode set and the WebView URL equal
		// to payUrl gives the dialog; any later page falls back to the default back action.
		if (TextUtils.isEmpty(billCode) && !TextUtils.isEmpty(parentBillCode)
				&& payUrl.equals(webView.getUrl())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.order_parent_bill_cancel)
					.setNegativeButton(R.string.order_parent_bill_cancel_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelMerge();
						}
					})
					.setPositiveButton(R.string.order_parent_bill_cancel_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// Button text sizes are set after show(), because the dialog's buttons can be looked
			// up only once it is shown.
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
		} else {
			super.onBackPressed();
		}
	}

	// Also exposed to page script as app.finish. Cancelling the timer stops its timeout dialog
	// from appearing after the screen has closed.
	@Override
	@JavascriptInterface
	public void finish() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.finish();
	}

	@AfterViews
	protected void afterViews() {

        // The top-bar back goes straight to the merge check and skips web history.
        topbar.setOnBackClick(new Topbar.OnBackClickListener() {
            @Override
            public void onBackClick(View view) {
                checkParentBillNeedCancel();
            }
        });
		// The share view is visible only when the sharePayEnable preference is above zero.
		payShareView
				.setVisibility(mInterfacePref.sharePayEnable().get() > 0 ? View.VISIBLE
						: View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);

		// billCode takes precedence over parentBillCode. If both are empty, payUrl stays the bare
		// base URL.
		payUrl = baseUrl;
		if (!TextUtils.isEmpty(billCode)) {
			payUrl += "payment/pay-bill?account_id="
					+ mInterfacePref.accountID().get() + "&user_id="
					+ mAppPref.loginUserID().get() + "&bill_code=" + billCode
					+ "&isBankABCAvaiable=" + isBankABCAvaiable;
		} else if (!TextUtils.isEmpty(parentBillCode)) {
			payUrl += "payment/pay-parent-bill?account_id="
					+ mInterfacePref.accountID().get() + "&user_id="
					+ mAppPref.loginUserID().get() + "&parent_bill_code="
					+ parentBillCode + "&isBankABCAvaiable=" + isBankABCAvaiable;
		}

		Log.e("pay", "payUrl = " + payUrl);

		// Registers this activity as the script object "app". Only methods annotated with
		// @JavascriptInterface, here finish, are reachable from the page.
		webView.addJavascriptInterface(this, "app");
		webView.setWebViewClient(new WebViewClient() {


			// Returning true means the URL was handled by an app launch. Otherwise the default
			// result lets the WebView load the URL itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("pay", "shouldOverrideUrlLoading=" + url);
				try {
					// The id is captured before any routing, so it is kept even when the URL is
					// then handed to another app.
					if (url.contains("app_pay_id=")) {
						appPayId = URLUitls.getPara(url, "app_pay_id");
						Log.e("pay", "app_pay_id=" + appPayId);
					}

					if (url.startsWith("alipays://platformapi/startApp?")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						// If no installed app can open the alipays URL, it falls through to the
						// WebView's default handling.
						if (intent.resolveActivity(getPackageManager()) != null)
							startActivity(intent);
						else
							return super.shouldOverrideUrlLoading(view, url);

						return true;
					}

                    if (url.startsWith("https://mobile.abchina.com/")) {
						// Without the bank app, or without a TOKEN, the bank page simply loads in
						// the WebView. Otherwise the app is launched with this package and
						// PayOrderActivity_ as the return target.
						if (isBankABCAvaiable && url.contains("TOKEN=")) {
							String token = URLUitls.getPara(url, "TOKEN");
							isJumpToBankABC = true;
							BankABCCaller.startBankABC(PayOrderActivity.this,
									mApp.getPackageName(),
									PayOrderActivity_.class.getName(),
									"pay", token);
							return true;
						}
					}


					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return super.shouldOverrideUrlLoading(view, url);
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("pay", "onPageStarted=" + url);
				super.onPageStarted(view, url, favicon);
				// Pages under baseUrl stop the timer, and the first page elsewhere, such as a
				// payment gateway, starts the three-minute countdown. countStarted stops the
				// countdown from restarting on each further off-site page.
				if (!url.startsWith(baseUrl)) {
					if (!countStarted) {
						countStarted = true;
						countDownTimer.start();
					}
				} else if (countStarted) {
					countDownTimer.cancel();
					countStarted = false;
				}
				// A pay-result page triggers the query only once an app_pay_id has been captured.
				if (url.contains("pay-result")) {
					Log.e("pay", "pay-result : app_pay_id=" + appPayId);
					if (!TextUtils.isEmpty(appPayId)) {
						getPayResultFromServer();
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e("pay", "onReceivedError=" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.showErrorTextWhenNeed(errorCode);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("pay", "onPageFinished=" + url);
				super.onPageFinished(view, url);
				if (webView != null) {
					// After each page loads, the script binds the page's #go-back element so that
					// it closes this activity and steps back in history. This depends on the page
					// defining $.
					webView.loadUrl("javascript:    $('#go-back').click(function () {\n"
									+ "        app.finish();\n"
									+ "        history.go(-1);\n"
									+ "    });");
				}
			}

		});
		webView.loadUrl(payUrl);
	}

	@Background
	protected void getPayResultFromServer() {
		Log.e("pay", "getPayResultFromServer : app_pay_id:" + appPayId);
        showProgress(true, R.string.query_result);
		CommonResult result = null;
		try {
			result = webClientHelper.create("bill/get-app-pay-result")
					.put("app_pay_id", appPayId).doPost();
			// Only an "OK" status leads on to the result screen; any other status leaves this page
			// open with the progress hidden.
			if (TextUtils.equals(result.getStatus(), "OK")) {
				JSONObject data = result.getData();
				String status = data.optString("pay_status");
				// The error message is read only for pay_status "NG". If pay_error is missing, the
				// resulting exception is caught below and logged.
				String msg = status.equals("NG") ? data.optJSONObject(
						"pay_error").optString("msg") : "";
				PaySuccessActivity_.intent(this).orderCode(orderCode)
						.billCode(billCode).parentBillCode(parentBillCode)
						.pageFrom(pageFrom).status(status)
						.balance(data.optString("bill_balance_pay_record_code"))
						.voucher_code(data.optString("voucher_code"))
						.error_msg(msg).billPrice(billPrice).start();

				finish();
			}
		} catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
		// Reached after success, non-OK status or exception alike, so the progress indicator is
		// always dismissed.
		showProgress(false, null);
	}

	@Background
	protected void cancelMerge() {
		showProgress(true,  R.string.processing);
		try {
			CommonResult result = webClientHelper
					.create("parent-bill/parent-bill-cancel")
					.put("parent_bill_code", parentBillCode).doPost();
			// The screen closes whatever the outcome. On a non-OK status the server's error
			// message is shown first.
			if (TextUtils.equals(result.getStatus(), "OK")) {
				showProgress(false, null);
				finish();
			} else {
				showMessage(result.getErrorMsg());
				finish();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "cancelMerge Exception", e);
			showProgress(false, null);
			finish();
		}
	}

	protected void sharePay() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is payUrl plus payment_link_type=2 and a space, followed by a message
		// template from preferences. The template is filled with the shop name, the bill or
		// parent-bill code, and the price. The parent-bill template is used whenever
		// parentBillCode is non-empty.
		ClipData clip = ClipData
				.newPlainText("Label", new StringBuilder(payUrl)
						.append("&payment_link_type=2 ")
						.append(TextUtils.isEmpty(parentBillCode) ? String
								.format(mInterfacePref
										.orderSharePay().get(), mInterfacePref
										.shopName().get(), billCode, billPrice)
								: String.format(
										mInterfacePref.parentOrderSharePay()
												.get(), mInterfacePref
												.shopName().get(),
										parentBillCode, billPrice)).toString());
		cm.setPrimaryClip(clip);
		new AlertDialog.Builder(PayOrderActivity.this)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_menu_share)
				.setMessage(R.string.pay_share_msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	// Tracks whether countDownTimer is running, so the WebViewClient neither restarts nor cancels
	// it twice.
	boolean countStarted = false;
	CountDownTimer countDownTimer = null;

}
