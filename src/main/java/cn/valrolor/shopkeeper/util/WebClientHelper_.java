/*
 * Keeps one shared WebClientHelper, created on first request and bound to the application context.
 */
package cn.valrolor.shopkeeper.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebClientHelper_ extends WebClientHelper {
	private Context context_;
	private Object rootFragment_;

	private static WebClientHelper_ instance_;

	public static WebClientHelper_ getInstance_(Context context) {
		if (instance_ == null) {
			// The notifier is cleared during construction and restored after it.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			// The application context lives as long as the process.
			instance_ = new WebClientHelper_(context.getApplicationContext());
			// Copies the context into the inherited field; create and error messages need it.
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private WebClientHelper_(Context context) {
		context_ = context;
	}

	private WebClientHelper_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
	}

	private void init_() {
		context = context_;
	}

}
