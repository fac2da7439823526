/*
 * Builds ImagesAdapter objects for a Context. Each getInstance_ returns a new adapter, and init_
 * copies the context into the field used to build thumbnails and show the delete dialog.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;

public final class ImagesAdapter_ extends ImagesAdapter {
	private Context context_;
	private Object rootFragment_;

	private ImagesAdapter_(Context context) {
		context_ = context;
		init_();
	}

	private ImagesAdapter_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	public static ImagesAdapter_ getInstance_(Context context) {
		return new ImagesAdapter_(context);
	}

	public static ImagesAdapter_ getInstance_(Context context,
			Object rootFragment) {
		return new ImagesAdapter_(context, rootFragment);
	}

	private void init_() {
		context = context_;
	}

	/**
	 * Later thumbnails and dialogs use the new context; the held paths are kept.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
