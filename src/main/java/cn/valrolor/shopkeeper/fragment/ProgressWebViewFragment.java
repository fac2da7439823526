/*
 * Loads url in mWebView as an HTTP POST with postData as its body, enabling JavaScript first;
 * afterView starts this once mWebView is set.
 */
package cn.valrolor.shopkeeper.fragment;

import com.pridevel.component.BaseFragment;
import com.pridevel.view.ProgressWebView;

public class ProgressWebViewFragment extends BaseFragment {
    String url;

    byte[] postData;

    ProgressWebView mWebView;

    public void afterView() {
        postUrl(postData);
    }

    public void postUrl(byte[] postData) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.postUrl(url, postData);
    }
}
