/*
 * Shows a server web page in a progress web view, with back navigation that walks the page history
 * before it leaves the activity. afterViews expects the view and preference fields to be filled
 * first. It then builds the page URL from stored preferences and loads it.
 */
package cn.valrolor.shopkeeper;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

import java.net.URLEncoder;

public class DiscoverActivity extends BaseActivity {

    ProgressWebView  mProgressWebView;
    
    FrameLayout mVideoContainer;
    
    Topbar mTopbar;
    
    InterfacePref_ mInterfacePref;
    
    protected void afterViews() {
        mTopbar.setTitle(getString(R.string.main_menu_discover));
        // The top bar's back button steps back through web history first and leaves the activity
        // only when there is none.
        mTopbar.setOnBackClick(new Topbar.OnBackClickListener() {
            @Override
            public void onBackClick(View v) {
                if (mProgressWebView.canGoBack()){
                    mProgressWebView.goBack();
                } else {
                    DiscoverActivity.this.onBackPressed();
                }
            }
        });
        WebSettings webSettings = mProgressWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mProgressWebView.setViews(mVideoContainer, mProgressWebView, DiscoverActivity.this, mTopbar);
        
        
        String url = "http://" + mInterfacePref.baseServerUrl().get() + "/StaticNews/index";
        if (!TextUtils.isEmpty(mInterfacePref.pinCode().get())) {
            try {
                // The pin code is URL-encoded, so "a b" is sent as "a+b".
                url += "?pinCode=" + URLEncoder.encode(mInterfacePref.pinCode().get(), "UTF-8");
            } catch (Exception e) {
                // load the page without the pin code if encoding fails
            }
        }
        mProgressWebView.loadUrl(url);
    }
    
    @Override
    protected void onResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the web view can go back; otherwise the default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mProgressWebView.canGoBack()) {
            mProgressWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
