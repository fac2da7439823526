package com.pridevel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridevel.util.DensityUtil;

/**
 * A WebView with a thin loading bar along its top, an error text it can lay over a page that
 * failed, and HTML5 full-screen video once setViews has been called. It sets its own
 * WebChromeClient and leaves the WebViewClient to the caller.
 */
public class ProgressWebView extends WebView {

	private static final String ERROR_TEXT = "网页加载失败，请检查网络后重试";

	private ProgressBar mProgressBar;

	private TextView mErrorView;

	/**
	 * Set when a load reached 100, so the next lower progress marks a new load.
	 */
	private boolean mLoadFinished = false;

	private FrameLayout mVideoContainer;

	private View mWebView;

	private Activity mActivity;

	private View mTopbar;

	private View mCustomView;

	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(View.GONE);
		addView(mProgressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, 3), 0, 0));
		setWebChromeClient(new ProgressChromeClient());
	}

	/**
	 * Gives the views full-screen video needs: the video is shown in videoContainer while
	 * webView and topbar are hidden and the activity's window goes full screen.
	 */
	public void setViews(FrameLayout videoContainer, ProgressWebView webView, Activity activity, View topbar) {
		mVideoContainer = videoContainer;
		mWebView = webView;
		mActivity = activity;
		mTopbar = topbar;
	}

	/**
	 * Lays the error text over the page for an error code from WebViewClient.onReceivedError. It
	 * is removed when the next page starts loading.
	 */
	public void showErrorTextWhenNeed(int errorCode) {
		// WebViewClient reports failures with negative ERROR_ codes.
		if (errorCode >= 0)
			return;
		if (null == mErrorView) {
			mErrorView = new TextView(getContext());
			mErrorView.setText(ERROR_TEXT);
			mErrorView.setGravity(Gravity.CENTER);
			mErrorView.setBackgroundColor(Color.WHITE);
		} else {
			removeView(mErrorView);
		}
		// Placed at the current scroll position so that it covers the visible area.
		addView(mErrorView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, getScrollX(), getScrollY()));
	}

	private class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100) {
				mProgressBar.setVisibility(View.GONE);
				mLoadFinished = true;
			} else {
				if (mLoadFinished && null != mErrorView)
					removeView(mErrorView);
				mLoadFinished = false;
				mProgressBar.setProgress(newProgress);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Without setViews, or with a video already shown, the request is declined.
			if (null == mVideoContainer || null != mCustomView) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			mVideoContainer.addView(view);
			mVideoContainer.setVisibility(View.VISIBLE);
			if (null != mWebView)
				mWebView.setVisibility(View.GONE);
			if (null != mTopbar)
				mTopbar.setVisibility(View.GONE);
			if (null != mActivity)
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		@Override
		public void onHideCustomView() {
			if (null == mCustomView)
				return;
			mVideoContainer.removeView(mCustomView);
			mVideoContainer.setVisibility(View.GONE);
			if (null != mWebView)
				mWebView.setVisibility(View.VISIBLE);
			if (null != mTopbar)
				mTopbar.setVisibility(View.VISIBLE);
			if (null != mActivity)
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewCallback = null;
		}
	}
}
