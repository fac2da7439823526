/*
 * Shows one answer as a chat-style row with its text, creation time and a thumbnail for each
 * attached image. The side, colours and background are chosen by the answer's user ID. The view
 * and preference fields are assigned by AnswerListItem_, so bind and destroy must be called only
 * after that subclass has inflated its layout. bind reuses the row when given an equal answer;
 * otherwise it clears the old thumbnails through destroy and rebuilds them.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.ViewImageActivity_;
import cn.valrolor.shopkeeper.database.bean.AnswerInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

public class AnswerListItem extends LinearLayout {
	LinearLayout mContentViewGroup;
	TextView mTextView;
	TextView mTimeView;
	LinearLayout mImagesViewGroup;
	AppPref_ mAppPref;
	InterfacePref_ mInterfacePref;
	ImageView mUserLeftImageView;
	ImageView mUserRightImageView;

	private AnswerInfo mAnswer;

	public AnswerListItem(Context context) {
		super(context);
	}

	public AnswerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calls destroy on each ImageThumbView child, then removes every child. Other kinds of child
	 * are removed without any cleanup call.
	 */
	public void destroy() {
		for (int i = 0; i < mImagesViewGroup.getChildCount(); i++) {
			View childView = mImagesViewGroup.getChildAt(i);
			if (childView instanceof ImageThumbView) {
				((ImageThumbView) childView).destroy();
			}
		}
		mImagesViewGroup.removeAllViews();
	}

	public AnswerListItem bind(AnswerInfo answer) {
		// An equal answer leaves the existing thumbnails and texts untouched, so rebinding the
		// same row does no reloading.
		if (mAnswer != null && mAnswer.equals(answer)) {
			return this;
		} else {
			mAnswer = answer;
			// Old thumbnails must be released before new ones are added; otherwise the images of
			// both answers would pile up in the row.
			destroy();
		}

		// Starts as an empty array, so an answer with no image path gets no thumbnails.
		String[] imgUrls = new String[0];
		if (!TextUtils.isEmpty(answer.getImagePath())) {
			// For example, "a.jpg;b.jpg" gives two entries. "a.jpg;" gives one, because split
			// drops trailing empty strings; blank entries inside the string are skipped below.
			imgUrls = answer.getImagePath().split(";");
		}
		for (String url : imgUrls) {
			Log.e("picture:", "url:" + url);
			if (!TextUtils.isEmpty(url.trim())) {
				String imgUrl = "http://"
						+ mInterfacePref.serverUrl().get()
						+ "/upload/images/"
						+ mInterfacePref.enterpriseID().get() + "/"
						+ mInterfacePref.accountID().get() + "/" + url;
				final View imageView = ImageThumbView_.build(getContext())
						.bindRemote(imgUrl, null);
				mImagesViewGroup.addView(imageView);
				// Tapping a thumbnail opens the image viewer with the same full URL.
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewImageActivity_.intent(getContext())
								.extraImageUrl(imgUrl).start();
					}
				});
			}
		}
		mTextView.setText(answer.getText());
		mTimeView.setText(answer.getCreated());
		// User ID 1 gets black text, the right-side avatar and right gravity; every other ID gets
		// blue text and the left side. INVISIBLE keeps the hidden avatar's space, so both layouts
		// have the same width.
		if (answer.getUserID() == 1) {
			mTextView.setTextColor(Color.BLACK);
			mContentViewGroup.setBackgroundResource(R.drawable.ic_man_text_bg);
			mTimeView.setTextColor(Color.BLACK);
			mUserLeftImageView.setVisibility(View.INVISIBLE);
			mUserRightImageView.setVisibility(View.VISIBLE);
			mContentViewGroup.setGravity(Gravity.RIGHT);
		} else {
			mTextView.setTextColor(Color.BLUE);
			mTimeView.setTextColor(Color.BLUE);
			mContentViewGroup.setBackgroundResource(R.drawable.ic_woman_text_bg);
			mUserLeftImageView.setVisibility(View.VISIBLE);
			mUserRightImageView.setVisibility(View.INVISIBLE);
			mContentViewGroup.setGravity(Gravity.LEFT);
		}
		return this;
	}
}
