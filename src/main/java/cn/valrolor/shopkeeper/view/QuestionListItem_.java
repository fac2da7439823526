/*
 * Builds a question row from a layout: build() creates the row and forces onFinishInflate, which
 * inflates list_item_question once. The inflate then triggers onViewChanged to fill the inherited
 * text view fields.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates list_item_question and binds the view fields. It has no beans to
 * inject. Create it with build() so the layout exists before bind().
 */
public final class QuestionListItem_ extends QuestionListItem implements HasViews, OnViewChangedListener {

	/**
	 * Guards against a second inflate when onFinishInflate is called both by build() and again
	 * later, for example by the framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public QuestionListItem_(Context context) {
		super(context);
		init_();
	}

	public QuestionListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static QuestionListItem build(Context context) {
		QuestionListItem_ instance = new QuestionListItem_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			// The layout goes into this row itself. The notify that follows runs onViewChanged, so
			// the fields are set before build() returns.
			inflate(getContext(), R.layout.list_item_question, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Swaps in this instance's notifier so the registration lands on it, then restores the
		// previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public static QuestionListItem build(Context context, AttributeSet attrs) {
		QuestionListItem_ instance = new QuestionListItem_(context, attrs);
		// Same as build(Context), for rows created with XML attributes.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Any ID missing from list_item_question leaves its field null, and bind() would then fail
		// on it.
		mTitleView = (TextView) hasViews.internalFindViewById(R.id.question_title);
		mStatusView = (TextView) hasViews.internalFindViewById(R.id.question_status);
		mLastAnswerView = (TextView) hasViews.internalFindViewById(R.id.question_last_answer);
		mTimeView = (TextView) hasViews.internalFindViewById(R.id.question_time);
		mUnreadView = (TextView) hasViews.internalFindViewById(R.id.question_unread);
	}

}
