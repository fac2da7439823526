/*
 * Shows a help or info page in a web view, chosen either by a title and URL passed in or by a
 * title string resource ID. For bank-account info it posts the pin code and user ID as JSON. For
 * the other resource IDs it builds a help URL and loads it, then calls refreshCache, which fetches
 * the same URL and stores the HTML per page in HelpPref. When that fetch throws, loadCachedData
 * shows the stored copy instead. HelpActivity_ fills the fields before afterInject and afterViews
 * run, and the application tracks the activity from afterInject until onDestroy.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.util.Log;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.communication.WebClient;
import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {

    AppPref_ mAppPref;
    InterfacePref_ mInterfacePref;
    HelpPref_ mHelpPref;
    Topbar mTopbar;
    ProgressWebView mWebView;
    String extraTitle;
    String extraUrl;
    int extraTitleResID;

    /**
     * Built in afterViews and read again by refreshCache, so it must be set before refreshCache
     * runs; it stays empty on the bank-info path.
     */
    private String mURL = "";

    MainApplication mApp;

    /**
     * Runs once injection is done and before the layout is set, so the application tracks the
     * activity for its whole life; onDestroy removes it again.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterViews() {
        // Both a title and a URL must be non-empty to load the URL as given; for example, a title
        // with an empty URL falls to the resource-ID branch.
        if (TextUtils.isEmpty(extraTitle) || TextUtils.isEmpty(extraUrl)) {
            //webview加载
            mTopbar.setTitle(getString(extraTitleResID));
            if (extraTitleResID == R.string.setting_bank_info) {
                mWebView.getSettings().setJavaScriptEnabled(true);

                // The body sent is the text data= followed by this object as JSON, holding the
                // URL-encoded pin code and the user ID.
                JSONObject params = new JSONObject();
                try {
                    params.put("pin_code", URLEncoder.encode(mInterfacePref.pinCode().get(), "UTF-8"));
                    params.put("user_id", mAppPref.loginUserID().get());
                } catch (JSONException | UnsupportedEncodingException e) {
                    // On a JSON or encoding failure the activity is asked to close.
                    finish();
                }
                mWebView.postUrl("https://" + mInterfacePref.serverUrl().get()
                                + "/shop/bank-account-info",
                        EncodingUtils.getBytes("data=" + params.toString(), "Base64"));
            } else {
                mWebView.getSettings();
                // Every help page shares this base and the switch appends page_name, so with
                // account ID 7 and the contact title the query ends in
                // account_id=7&page_name=contact. The privacy page replaces the whole URL instead,
                // and any other resource ID gets the user guide.
                mURL = "https://" + mInterfacePref.serverUrl().get() + "/help/get-help-html?account_id=" + mInterfacePref.accountID().get();

                switch (extraTitleResID) {
                    case R.string.setting_contact:
                        mURL += "&page_name=contact";
                        break;
                    case R.string.setting_order_rules:
                        mURL += "&page_name=order_rule";
                        break;
                    case R.string.setting_privacy_policy:
                        mURL = "https://" + mInterfacePref.serverUrl().get() + "/privacypolicy.html";
                        break;
                    default:
                        mURL += "&page_name=user_guide";
                        break;
                }
                Log.e("url", "url:" + mURL);
                mWebView.loadUrl(mURL);

                // Runs after loadUrl and fetches the same URL a second time to store it, so a
                // later failed fetch can fall back to this copy.
                refreshCache();
            }
        } else {
            mTopbar.setTitle(extraTitle);
            mURL = extraUrl;
            Log.e("url", "url:" + mURL);
            mWebView.loadUrl(mURL);
        }

    }

    protected void refreshCache() {
        try {
            WebClient webClient = new WebClient();
            // An empty response leaves the stored copy unchanged, while a thrown exception shows
            // the stored copy instead.
            String responseMsg = webClient.doGet(mURL);
            if (!TextUtils.isEmpty(responseMsg)) {
                switch (extraTitleResID) {
                    default:
                        mHelpPref.edit().instruction().put(responseMsg).apply();
                        break;
                    case R.string.setting_order_rules:
                        mHelpPref.edit().orderRule().put(responseMsg).apply();
                        break;
                    case R.string.setting_contact:
                        mHelpPref.edit().contact().put(responseMsg).apply();
                        break;
                    case R.string.setting_privacy_policy:
                        // The privacy page has no stored copy of its own.
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadCachedData();
        }
    }

    /**
     * Shows the last stored HTML for the current page, or whatever the pref returns if nothing has
     * been stored yet. The privacy page has none, so nothing is shown for it.
     */
    protected void loadCachedData() {
        String cachedString;
        switch (extraTitleResID) {
            case R.string.setting_order_rules:
                cachedString = mHelpPref.orderRule().get();
                break;
            case R.string.setting_contact:
                cachedString = mHelpPref.contact().get();
                break;
            case R.string.setting_privacy_policy:
                return;
            default:
                cachedString = mHelpPref.instruction().get();
                break;
        }
        mWebView.loadDataWithBaseURL(null, cachedString, "text/html", "UTF-8", null);
    }
}
