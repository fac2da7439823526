/*
 * Builds CollectNewOrderAdapter objects and fills their dependencies from a Context. Each
 * getInstance_ call returns a new adapter. init_ creates the three preference wrappers, takes the
 * database helper from SQLiteHelper_.getInstance_, and stores the context that rows are built
 * with.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;

public final class CollectNewOrderAdapter_ extends CollectNewOrderAdapter {
	private Context context_;
	private Object rootFragment_;

	private CollectNewOrderAdapter_(Context context) {
		context_ = context;
		init_();
	}

	private CollectNewOrderAdapter_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	public static CollectNewOrderAdapter_ getInstance_(Context context) {
		return new CollectNewOrderAdapter_(context);
	}

	public static CollectNewOrderAdapter_ getInstance_(Context context,
			Object rootFragment) {
		return new CollectNewOrderAdapter_(context, rootFragment);
	}

	/**
	 * Runs from both constructors and from rebind, so every dependency is set before setDate or
	 * getView reads it.
	 */
	private void init_() {
		mHelpPref = new HelpPref_(context_);
		mSettingPref = new SettingPref_(context_);
		mInterfacePref = new InterfacePref_(context_);
		mSQLiteHelper = SQLiteHelper_.getInstance_(context_);
		context = context_;
	}

	/**
	 * Switching to a new context rebuilds every dependency from it. The loaded materials, flags
	 * and callbacks stay as they were.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
