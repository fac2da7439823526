package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.QuestionInfo;

/**
 * List row for one QuestionInfo: title, creation time, status, unread answer count and the last
 * answer. The view fields are filled by QuestionListItem_, so rows must be created through its
 * build() methods before bind() is called.
 */
public class QuestionListItem extends LinearLayout {
	TextView mTitleView;
	TextView mStatusView;
	TextView mLastAnswerView;
	TextView mTimeView;
	TextView mUnreadView;

	public QuestionListItem(Context context) {
		super(context);
	}

	public QuestionListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every view is set on each call, so a recycled row keeps nothing from the previous question.
	 */
	public QuestionListItem bind(QuestionInfo question) {
		// The short title is preferred; an empty one falls back to the full title.
		mTitleView.setText(TextUtils.isEmpty(question.getShortTitle()) ? question.getTitle() : question.getShortTitle());
		mTimeView.setText(question.getCreated());
		// Same looks as the status on the question screen. Any status other than 0 or 1 gets the
		// status-2 look.
		switch (question.getStatus()) {
			case QuestionInfo.STATUS_DONE:
				mStatusView.setText(R.string.question_status_0);
				mStatusView.setBackgroundResource(R.drawable.bg_order_state_finished_circle);
				mStatusView.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
				break;
			case QuestionInfo.STATUS_WAIT_PROCESS:
				mStatusView.setText(R.string.question_status_1);
				mStatusView.setBackgroundResource(R.drawable.bg_order_state_no_comfirm_circle);
				mStatusView.setTextColor(getResources().getColor(R.color.red));
				break;
			default:
				mStatusView.setText(R.string.question_status_2);
				mStatusView.setBackgroundResource(R.drawable.bg_order_state_no_delivery_circle);
				mStatusView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
				break;
		}
		if (TextUtils.isEmpty(question.getLastAnswerContent())) {
			mLastAnswerView.setText("");
			mLastAnswerView.setVisibility(View.GONE);
		} else {
			mLastAnswerView.setText(question.getLastAnswerContent());
			mLastAnswerView.setVisibility(View.VISIBLE);
		}
		// Counts above 99 are capped at "99+". No unread answers hides the badge.
		int unread = question.getUnreadCount();
		mUnreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
		mUnreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		return this;
	}
}
