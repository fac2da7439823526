/*
 * Subclass of AnswerListItem that creates its preference objects and inflates list_item_answer
 * into itself once. It also fills in the parent's view fields. The constructor runs init_, which
 * registers this view as a listener on its own notifier. onFinishInflate then inflates the layout
 * and notifies, and that notification calls onViewChanged to look up each view by ID. The build
 * methods call onFinishInflate themselves so that a row created in code is ready before bind is
 * used.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AnswerListItem_ extends AnswerListItem implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating twice when onFinishInflate runs both from build and from XML
	 * inflation.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public AnswerListItem_(Context context) {
		super(context);
		init_();
	}

	public AnswerListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static AnswerListItem build(Context context) {
		AnswerListItem_ instance = new AnswerListItem_(context);
		// A view constructed in code is not inflated from XML, so this call is what loads the
		// layout and assigns the fields.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.list_item_answer, this);
			// Must follow inflate, because onViewChanged looks up views that exist only after
			// inflation.
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Temporarily installs this instance's notifier so that the static registration attaches
		// to it. The previous notifier is then restored for any other view under construction.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		mAppPref = new AppPref_(getContext());
		mInterfacePref = new InterfacePref_(getContext());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: if the ID refers to a view of another type, the ClassCastException
		// surfaces at the caller's assignment.
		return (T) findViewById(id);
	}

	public static AnswerListItem build(Context context, AttributeSet attrs) {
		AnswerListItem_ instance = new AnswerListItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// An ID missing from the layout leaves the field null, and the later bind call would fail
		// on it.
		mContentViewGroup = (LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_content);
		mTextView = (TextView) hasViews.internalFindViewById(R.id.text);
		mTimeView = (TextView) hasViews.internalFindViewById(R.id.time);
		mImagesViewGroup = (LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_images);
		mUserLeftImageView = (ImageView) hasViews.internalFindViewById(R.id.imageview_user_left);
		mUserRightImageView = (ImageView) hasViews.internalFindViewById(R.id.imageview_user_right);
	}

}
