/*
 * Implements an on-screen numeric keypad that edits the text of one bound EditText. bind attaches
 * the target and shows the keypad. Each key press runs onItemClick, which rebuilds the text in a
 * StringBuffer, writes it back with the cursor at the end, and sets the field's background by
 * whether the value is nonzero. The first press after bind starts from empty text instead of
 * appending to what the field held.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.valrolor.shopkeeper.R;

public class SoftKeyboard extends LinearLayout {

	/**
	 * Scratch buffer reused for every key press; it is emptied at the start of onItemClick.
	 */
	private StringBuffer sBuffer = new StringBuffer();

	/**
	 * True right after bind so the first key replaces the field's text; reset after every press.
	 */
	private boolean needToClear = false;
	private EditText mEditText;

	public SoftKeyboard(Context context) {
		super(context);
	}

	public SoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning true consumes every touch on softkeyboard_view, so touches on the keypad
	 * background never reach views underneath. This must run after the layout is inflated, or
	 * findViewById returns null and the call throws.
	 */
	protected void AfterViews() {
		findViewById(R.id.softkeyboard_view).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Passing null hides the keypad, and later key presses then return at once.
	 */
	public void bind(EditText view) {
		mEditText = view;
		if (mEditText != null) {
			needToClear = true;
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	protected void onItemClick(View v) {
		if (mEditText == null) {
			return;
		}
		sBuffer.delete(0, sBuffer.length());

		// Example: the field holds "12". The first press of 3 after bind gives "3", while a later
		// press gives "123". Right after bind, delete or clear also leaves the field empty.
		if (!needToClear) {
			sBuffer.append(mEditText.getText());
		}

		switch (v.getId()) {
		case R.id.softkeybord_1:
			sBuffer.append("1");
			break;
		case R.id.softkeybord_2:
			sBuffer.append("2");
			break;
		case R.id.softkeybord_3:
			sBuffer.append("3");
			break;
		case R.id.softkeybord_4:
			sBuffer.append("4");
			break;
		case R.id.softkeybord_5:
			sBuffer.append("5");
			break;
		case R.id.softkeybord_6:
			sBuffer.append("6");
			break;
		case R.id.softkeybord_7:
			sBuffer.append("7");
			break;
		case R.id.softkeybord_8:
			sBuffer.append("8");
			break;
		case R.id.softkeybord_9:
			sBuffer.append("9");
			break;
		case R.id.softkeybord_zero:
			sBuffer.append(0);
			break;
		case R.id.softkeybord_dot:
			// Only one decimal point is allowed; a second one shows a toast and leaves the text as
			// it was.
			if (sBuffer.indexOf(".") == -1) {
				sBuffer.append(".");
			} else {
				Toast.makeText(getContext(), R.string.alert_softkeyboard_dot, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.softkeybord_delete:
			if (sBuffer.length() > 0) {
				sBuffer.deleteCharAt(sBuffer.length() - 1);
			}
			break;
		case R.id.softkeyboard_clear:
			sBuffer.delete(0, sBuffer.length());
			break;
		case R.id.softkeyboard_ok:
			// Pressing OK right after bind finds the buffer empty, so the field's current text is
			// copied back instead of being cleared; the keypad then hides.
			if (sBuffer.length() == 0 && mEditText.getText().length() > 0) {
				sBuffer.append(mEditText.getText());
			}
			setVisibility(View.GONE);
			break;
		}
		// Cleared on every press, so only the first press after bind ignores the existing text.
		needToClear = false;

		mEditText.setText(sBuffer);
		// Keeps the cursor at the end so the next typed or pressed digit lands after the last one.
		mEditText.setSelection(mEditText.getText().length());

		// Empty text or a lone "." fails to parse and gets the normal background. Only a
		// nonzero value gets the selected background.
		try {
			double enteredNum = Double.parseDouble(mEditText.getText().toString());
			if (enteredNum != 0 && !TextUtils.isEmpty(mEditText.getText().toString())) {
				mEditText.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
			} else {
				mEditText.setBackgroundResource(R.drawable.bg_item_edit_circle);
			}
		} catch (Exception e) {
			mEditText.setBackgroundResource(R.drawable.bg_item_edit_circle);
		}
	}

}
