/*
 * Builds NewOrderAdapter objects for a Context. Each getInstance_ returns a new adapter. init_
 * creates the three preference wrappers, takes the order index from NewOrderIndex_.getInstance_,
 * and stores the context rows are built with.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;

public final class NewOrderAdapter_ extends NewOrderAdapter {
	private Context context_;
	private Object rootFragment_;

	private NewOrderAdapter_(Context context) {
		context_ = context;
		init_();
	}

	private NewOrderAdapter_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	public static NewOrderAdapter_ getInstance_(Context context) {
		return new NewOrderAdapter_(context);
	}

	public static NewOrderAdapter_ getInstance_(Context context,
			Object rootFragment) {
		return new NewOrderAdapter_(context, rootFragment);
	}

	/**
	 * Runs from both constructors and from rebind, so the preferences and the index are set before
	 * refreshDate or getView use them.
	 */
	private void init_() {
		mHelpPref = new HelpPref_(context_);
		mSettingPref = new SettingPref_(context_);
		mInterfacePref = new InterfacePref_(context_);
		mOrderIndex = NewOrderIndex_.getInstance_(context_);
		context = context_;
	}

	/**
	 * Rebuilds every dependency from the new context. The loaded materials and item callbacks are
	 * kept.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
