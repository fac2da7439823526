package com.pridevel.component;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Each UI helper forwards to the host activity only when it is a BaseFragmentActivity. Otherwise
 * it does nothing, or returns "" or false.
 */
public abstract class BaseFragment extends Fragment {
	protected Context context = null;

	protected EditText focusView = null; // For input filtering

	/**
	 * filtering input interface
	 * 
	 */
	public abstract class InputFilter {
		protected InputFilter() {
		}

		/**
		 * filter data
		 * 
		 * @param view
		 *            an input view
		 * @return true if the input is rejected
		 */
		public abstract boolean filter(EditText view);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Holds the host context from attach until detach, and is null outside that span.
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	/**
	 * get a string resource while attached to a BaseFragmentActivity
	 * 
	 * @return the string, or "" otherwise
	 */
	public String getSupportString(int resId) {
		// Returns "" when the fragment is detached or has another host, instead of letting
		// getString throw IllegalStateException.
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			return super.getString(resId);
		return "";
	}

	/**
	 * get a formatted string resource while attached to a BaseFragmentActivity
	 * 
	 * @return the string, or "" otherwise
	 */
	public String getSupportString(int resId, Object... formatArgs) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			return super.getString(resId, formatArgs);
		return "";
	}

	/**
	 * Reports false when detached, so callers treat "no host" as "not busy".
	 */
	protected boolean isProcessing() {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			return ((BaseFragmentActivity) getActivity()).isProcessing();
		return false;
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
		// Calls made while detached are silently dropped; no progress is shown or hidden.
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showProgress(show,
					messageResId);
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
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showProgress(show,
					messageResId, view);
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
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showProgress(show, message);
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
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showProgress(show,
					progressMsg, v);
	}

	/**
	 * show a notification while this activity is running.
	 * 
	 * @param textResId
	 *            text resource id
	 */
	public void showToast(final int textResId) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showToast(textResId);
	}

	/**
	 * show a notification while this activity is running.
	 * 
	 * @param text
	 *            text to display
	 */
	public void showToast(final String text) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showToast(text);
	}

	/**
	 * show a message box
	 * 
	 * @param textResId
	 *            text resource id
	 */
	public void showMessage(final int textResId) {
		// Passes a null positive listener; any handling of the button is left to the host.
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity())
					.showMessage(textResId, null);
	}

	/**
	 * show a message box
	 * 
	 * @param text
	 *            text to display
	 */
	public void showMessage(final CharSequence text) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showMessage(text, null);
	}

	/**
	 * show a message box
	 * 
	 * @param textResId
	 *            text resource id
	 * @param onPositive
	 */
	public void showMessage(final int textResId,
			final DialogInterface.OnClickListener onPositive) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showMessage(textResId,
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
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showMessage(text,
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
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showMessage(textResId,
					onPositive, onNegative);
	}

	public void showMessage(final CharSequence text,
			final DialogInterface.OnClickListener onPositive,
			final DialogInterface.OnClickListener onNegative) {
		if (getActivity() != null
				&& getActivity() instanceof BaseFragmentActivity)
			((BaseFragmentActivity) getActivity()).showMessage(text,
					onPositive, onNegative);
	}

	/**
	 * check if the text to be input is empty
	 * 
	 * @param view
	 *            an input view
	 * @param error
	 *            error message
	 */
	protected void filterEmptyInput(EditText view, String error) {
		// Reset errors.
		view.setError(null);
		String text = view.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check if the user entered a empty text.
		if (TextUtils.isEmpty(text)) {
			view.setError(error);
			focusView = view;
			cancel = true;
		}

		if (cancel) {
			// Remember the first field with an error.
			if (this.focusView == null)
				this.focusView = (EditText) focusView;
		}
	}

	/**
	 * Filtering input
	 * 
	 * @param view
	 *            an input view
	 * @param error
	 *            error message to display
	 * @param iFilter
	 *            filter deciding whether the input is rejected
	 */
	protected void filterInput(EditText view, String error,
			InputFilter iFilter) {
		// Reset errors.
		view.setError(null);

		// A return of true means the input is rejected and the error is shown on the view.
		boolean cancel = iFilter.filter(view);
		View focusView = null;

		// Check if the user entered a illegal text.
		if (cancel) {
			view.setError(error);
			focusView = view;
		}

		// As in filterEmptyInput, only the first rejected field is kept until the caller clears
		// focusView.
		if (cancel) {
			// Remember the first field with an error.
			if (this.focusView == null)
				this.focusView = (EditText) focusView;
		}
	}
}
