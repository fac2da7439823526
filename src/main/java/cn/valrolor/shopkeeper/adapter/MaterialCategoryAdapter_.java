/*
 * Builds MaterialCategoryAdapter objects for a Context. Each getInstance_ returns a new adapter,
 * whose init_ takes the order index from NewOrderIndex_.getInstance_ and keeps the context for
 * building rows.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;

public final class MaterialCategoryAdapter_ extends MaterialCategoryAdapter {
	private Context context_;
	private Object rootFragment_;

	private MaterialCategoryAdapter_(Context context) {
		context_ = context;
		init_();
	}

	private MaterialCategoryAdapter_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	public static MaterialCategoryAdapter_ getInstance_(Context context) {
		return new MaterialCategoryAdapter_(context);
	}

	public static MaterialCategoryAdapter_ getInstance_(Context context,
			Object rootFragment) {
		return new MaterialCategoryAdapter_(context, rootFragment);
	}

	/**
	 * Called by both constructors and by rebind, so mOrderIndex is set before getCount or getView
	 * read it.
	 */
	private void init_() {
		mOrderIndex = NewOrderIndex_.getInstance_(context_);
		context = context_;
	}

	/**
	 * Fetches the index again through the new context and uses that context for rows built
	 * afterwards.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
