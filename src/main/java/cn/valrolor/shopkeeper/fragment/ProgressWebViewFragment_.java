/*
 * Adds lifecycle wiring to ProgressWebViewFragment. onCreate reads the url and postData arguments,
 * and onCreateView supplies the fragment_progress_web_view layout unless the parent builds a view.
 * onViewCreated then triggers onViewChanged, which binds mWebView and calls afterView to send the
 * request. FragmentBuilder_ stores both arguments in a Bundle under the same keys that
 * injectFragmentArguments_ reads.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrolor.shopkeeper.R;

import com.pridevel.view.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProgressWebViewFragment_ extends ProgressWebViewFragment implements BeanHolder, HasViews, OnViewChangedListener {

	public static final String URL_ARG = "url";
	public static final String POST_DATA_ARG = "postData";
	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this fragment's notifier current while init_ registers the listener, then restores
		// the previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public <T extends View> T internalFindViewById(int id) {
		View view = contentView_;
		if (view == null) {
			return null;
		}
		return (T) view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_progress_web_view, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Drops the web view reference so the fragment does not keep a destroyed view alive; it is
		// bound again on the next onViewChanged.
		super.onDestroyView();
		contentView_ = null;
		mWebView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mWebView = hasViews.internalFindViewById(R.id.webview);
		// afterView is called right after the binding because postUrl dereferences mWebView.
		afterView();
	}

	/**
	 * Missing keys leave url and postData at their null field defaults. postData arrives as a raw
	 * byte array and is later sent unchanged as the POST body.
	 */
	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		if (args_ != null) {
			if (args_.containsKey(URL_ARG)) {
				url = args_.getString(URL_ARG);
			}
			if (args_.containsKey(POST_DATA_ARG)) {
				postData = args_.getByteArray(POST_DATA_ARG);
			}
		}
	}

	/**
	 * For example, builder().url(u).postData(b).build() gives a fragment that, once its view
	 * exists, loads u by POST with body b.
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ProgressWebViewFragment> {

		@Override
		public ProgressWebViewFragment build() {
			ProgressWebViewFragment_ fragment_ = new ProgressWebViewFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}

		public FragmentBuilder_ url(String url) {
			args.putString(URL_ARG, url);
			return this;
		}

		public FragmentBuilder_ postData(byte[] postData) {
			args.putByteArray(POST_DATA_ARG, postData);
			return this;
		}

	}

}
