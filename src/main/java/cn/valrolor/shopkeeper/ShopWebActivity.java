/*
 * Shows a web page inside the app in a ProgressWebView with a top bar and close button. afterViews
 * sets the title from extraTitleRes, routes back presses through the page history before leaving,
 * enables scripts and storage in the web view and loads one of two preference URLs chosen by that
 * same resource id.
 */
package cn.valrolor.shopkeeper;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.ProgressWebView;

public class ShopWebActivity extends BaseActivity {
    ProgressWebView mProgressWebView;
    Topbar mTopbar;
    View mClose;
    FrameLayout mVideoContainer;
    InterfacePref_ mInterfacePref;

    /**
     * Defaults to the shop page; the launcher may replace it through an intent extra before
     * afterViews reads it.
     */
    Integer extraTitleRes = R.string.main_menu_shop_web;

    protected void afterViews() {
        mTopbar.setTitle(getString(extraTitleRes));

        mTopbar.setOnBackClick(new Topbar.OnBackClickListener() {
            @Override
            public void onBackClick(View v) {
                if(mProgressWebView.canGoBack()) {
                    mProgressWebView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        mClose.setVisibility(View.VISIBLE);

        mProgressWebView.getSettings().setJavaScriptEnabled(true);
        mProgressWebView.getSettings().setAllowFileAccess(true);
        mProgressWebView.getSettings().setDomStorageEnabled(true);
        mProgressWebView.getSettings().setDatabaseEnabled(true);
        // Only older Android versions get an explicit database path under the app's own data
        // folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mProgressWebView.getSettings().setDatabasePath("/data/data/" + mProgressWebView.getContext().getPackageName() + "/databases/");
        }

        mProgressWebView.setViews(mVideoContainer, mProgressWebView, this, mTopbar);

        // The title id doubles as the page selector; any other id leaves the view without a page.
        switch (extraTitleRes) {
            case R.string.main_menu_shop_web:
                mProgressWebView.loadUrl(mInterfacePref.shopWebServerUrl().get() + "?from=app");
                break;
            case R.string.main_menu_contracts:
                // The stored URL has to carry a query string already, since the pin is appended
                // with &; Uri.encode escapes it, so a pin of a b becomes a%20b.
                mProgressWebView.loadUrl(mInterfacePref.eSignUrl().get() + "&pin_code=" + Uri.encode(mInterfacePref.pinCode().get()));
                break;
        }
    }

    protected void close() {
        finish();
    }

    @Override
    protected void onResume() {
        // Locks portrait on every resume, before the parent's resume runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mProgressWebView.canGoBack()) {
            mProgressWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
