/*
 * Shows the over-rule detail page in a WebView by POSTing the user's pin code, user id and month
 * values to a path on the configured server. afterViews fills the payload with credentials,
 * configures the WebView and posts to the URL; getPostData adds the month fields and turns the
 * JSON into the form body. The back key walks the WebView history before it leaves the screen.
 */
package cn.valrolor.shopkeeper;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OverRuleDetailActivity extends BaseActivity {

	InterfacePref_ mInterfacePref;
	AppPref_ mAppPref;

	Topbar mTopbar;
	View mClose;

	ProgressWebView mProgressWebView;

	FrameLayout mVideoContainer;

	String month;

    /**
     * Sent as current_month; stays 0 when nothing overwrites it before the request is built.
     */
    Integer currentMonth = 0;

	/**
	 * Filled in two steps: afterViews adds pin_code and user_id, then getPostData adds month and
	 * current_month just before posting.
	 */
	private JSONObject postDataJSON = new JSONObject();

	protected void afterViews() {
		mTopbar.setTitle(getString(R.string.over_rules_detail));

		try {
			// The pin code is URL-encoded before it goes into the JSON, so the server receives it
			// percent-encoded inside the data field.
			postDataJSON.put("pin_code", URLEncoder.encode(mInterfacePref.pinCode().get(), "UTF-8"));
            postDataJSON.put("user_id", mAppPref.loginUserID().get());
		} catch (JSONException e) {
			finish();
        } catch (UnsupportedEncodingException e) {
			finish();
		}

		mClose.setVisibility(View.VISIBLE);

		mProgressWebView.getSettings().setJavaScriptEnabled(true);
		mProgressWebView.getSettings().setAllowFileAccess(true);
		mProgressWebView.getSettings().setDomStorageEnabled(true);
		mProgressWebView.getSettings().setDatabaseEnabled(true);
		// setDatabasePath only has an effect before API 19, so the app's own databases directory
		// is set only on those versions.
		if (Build.VERSION.SDK_INT < 19) {
			mProgressWebView
					.getSettings()
					.setDatabasePath(
							"/data/data/"
									+ mProgressWebView.getContext()
									.getPackageName() + "/databases/");
		}

		mProgressWebView.setViews(mVideoContainer, mProgressWebView, this, mTopbar);
		// Joins the stored server address and the fixed over-rule path under a plain http scheme.
		String url = String.format("http://%1$s/%2$s",
				mInterfacePref.serverUrl().get(), "erp-ruyi/over-rule");

		mProgressWebView.postUrl(url, getPostData());

	}

	private byte[] getPostData(){
		try {
			// When month is null, org.json's put removes the key, so the request then carries no
			// month field.
			postDataJSON.put("month", month);
			postDataJSON.put("current_month", currentMonth);
		} catch (JSONException e) {
		}

		// The whole payload goes out as one form field named data holding the JSON text.
		return EncodingUtils.getBytes("data=" + postDataJSON.toString(), "Base64");
	}

	protected void close() {
		finish();
	}

	@Override
	protected void onResume() {
		// Locks the screen to portrait before the base onResume runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's own history; only when it has none does the key
		// reach the base handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mProgressWebView.canGoBack()) {
			mProgressWebView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
