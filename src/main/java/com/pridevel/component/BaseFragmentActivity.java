package com.pridevel.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridevel.R;

/**
 * BaseActivity's progress, toast and message helpers on a FragmentActivity.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Created with the looper of the thread that first loads this class. showProgress posts here
	 * when called off the main thread, and the toast and message helpers also receive it.
	 */
	private static Handler baseHandler = new Handler();
	private ProgressDialog mProgressDialog;
	/**
	 * Read and written under this activity's monitor. Only realShowProgress sets it.
	 */
	protected boolean processing = false;

	/**
	 * 是否正在進行處理運作
	 * 
	 * @return
	 */
	public synchronized boolean isProcessing() {
		return processing;
	}

	/**
	 * show a progress dialog if 'show' is true
	 * 
	 * @param show
	 *            flag to show/hide progress dialog
	 * @param messageResId
	 *            message resource id
	 */
	public void showProgress(boolean show, int messageResId) {
		showProgress(show, messageResId, null);
	}

	/**
	 * show a progress dialog if 'show' is true
	 * 
	 * @param show
	 *            flag to show/hide progress dialog
	 * @param messageResId
	 *            message resource id
	 * @param view
	 *            a view to disable
	 */
	public void showProgress(boolean show, int messageResId, View view) {
		try {
			showProgress(show, getString(messageResId), view);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			showProgress(show, "loading...", view);
		}
	}

	/**
	 * show a progress dialog if 'show' is true
	 * 
	 * @param show
	 *            flag to show/hide progress dialog
	 * @param message
	 *            the message to use in dialog
	 */
	public void showProgress(boolean show, CharSequence message) {
		showProgress(show, message, null);
	}

	/**
	 * show a progress dialog if 'show' is true
	 * 
	 * @param show
	 *            flag to show/hide progress dialog
	 * @param progressMsg
	 *            the message to use in dialog
	 * @param v
	 *            a view to disable
	 */
	public void showProgress(final boolean show,
			final CharSequence progressMsg, final View v) {
		// On the main thread this runs at once. From any other thread it is posted, so the call
		// returns before the UI changes.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			realShowProgress(show, progressMsg, v);
		else
			baseHandler.post(new Runnable() {
				@Override
				public void run() {
					realShowProgress(show, progressMsg, v);
				}
			});
	}

	/**
	 * 以不同方式顯示進度
	 * 
	 * @param show
	 *            進度對話匡的顯示開關 (true:顯示, false:關閉)
	 * @param message
	 *            message to dispaly
	 * @param view
	 *            a view to disable
	 */
	private void realShowProgress(final boolean show,
			final CharSequence message, final View view) {
		// The flag is set before any UI work, so isProcessing reflects the request even if the UI
		// update below throws.
		synchronized (BaseFragmentActivity.this) {
			processing = show;
		}
		try {
			if (null != view)
				view.setEnabled(!show);
			// With a view of id base_status in the layout, that overlay is used; without one, a
			// ProgressDialog is used.
			final View mResultStatusView = findViewById(R.id.base_status);
			if (null == mResultStatusView) {
				// The dialog is created once, then reused. It is a spinner the user cannot cancel.
				if (null == mProgressDialog) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				if (show) {
					if (message != null)
						mProgressDialog.setMessage(message);
					try {
						mProgressDialog.show();
					} catch (WindowManager.BadTokenException e) {
					}
				} else {
					try {
						mProgressDialog.dismiss();
					} catch (WindowManager.BadTokenException e) {
					} // 程式執行中Activity可能會被銷毀，踢出錯誤的話程式就down了...
					// When hiding, the given message is passed on to showMessage as the result
					// text.
					showMessage(message);
				}
			} else {
				// Consumes every touch so that input cannot reach the views under the overlay.
				mResultStatusView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				if (show) {
					TextView textView = ((TextView) findViewById(R.id.base_status_message));
					if (null != textView)
						textView.setText(message == null ? "" : message);
				} else
					showMessage(message);

				mResultStatusView.setVisibility(show ? View.VISIBLE
						: View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					int shortAnimTime = getResources().getInteger(
							android.R.integer.config_shortAnimTime);
					// Made visible first so that a fade-out can be seen; the end listener then
					// sets the final visibility.
					mResultStatusView.setVisibility(View.VISIBLE);
					mResultStatusView
							.animate()
							.setDuration(shortAnimTime)
							.alpha(show ? 1 : 0)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mResultStatusView.setVisibility(show ? View.VISIBLE
											: View.GONE);
								}
							});
				} else {
					mResultStatusView
							.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * show a notification while this activity is running.
	 * 
	 * @param textResId
	 *            text resource id
	 */
	public void showToast(final int textResId) {
		NotifyHelper.showToast(baseHandler, BaseFragmentActivity.this, textResId);
	}

	/**
	 * show a notification while this activity is running.
	 * 
	 * @param text
	 *            text to display
	 */
	public void showToast(final String text) {
		NotifyHelper.showToast(baseHandler, BaseFragmentActivity.this, text);
	}

	/**
	 * show a message box
	 * 
	 * @param textResId
	 *            text resource id
	 */
	public void showMessage(final int textResId) {
		showMessage(textResId, null);
	}

	/**
	 * show a message box
	 * 
	 * @param text
	 *            text to display
	 */
	public void showMessage(final CharSequence text) {
		showMessage(text, null);
	}

	/**
	 * show a message box
	 * 
	 * @param textResId
	 *            text resource id
	 */
	public void showMessage(final int textResId,
			final DialogInterface.OnClickListener onPositive) {
		NotifyHelper.showMessage(baseHandler, BaseFragmentActivity.this, textResId,
				onPositive);
	}

	/**
	 * show a message box
	 * 
	 * @param text
	 *            text to display
	 */
	public void showMessage(final CharSequence text,
			final DialogInterface.OnClickListener onPositive) {
		NotifyHelper.showMessage(baseHandler, BaseFragmentActivity.this, text,
				onPositive);
	}

	/**
	 * show a message box
	 * 
	 * @param textResId
	 *            text resource id
	 * @param onPositive
	 * @param onNegative
	 */
	public void showMessage(final int textResId,
			final DialogInterface.OnClickListener onPositive,
			final DialogInterface.OnClickListener onNegative) {
		NotifyHelper.showMessage(baseHandler, BaseFragmentActivity.this, textResId,
				onPositive, onNegative);
	}

	public void showMessage(final CharSequence text,
			final DialogInterface.OnClickListener onPositive,
			final DialogInterface.OnClickListener onNegative) {
		NotifyHelper.showMessage(baseHandler, BaseFragmentActivity.this, text,
				onPositive, onNegative);
	}
}
