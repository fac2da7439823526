/*
 * Concrete form of ExamineChildItem. It inflates R.layout.examine_child into itself, looks up the
 * child views by id and gets the SQLiteHelper_ instance. It then attaches touch, focus and
 * text-change listeners that forward to the parent's handlers, and finally calls afterViews().
 * Each constructor registers the instance with its own OnViewChangedNotifier. onFinishInflate,
 * called by build() or by the framework after XML inflation, inflates the layout and fires
 * onViewChanged. Code should create rows through build() so the views exist before bind().
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExamineChildItem_ extends ExamineChildItem implements
		HasViews, OnViewChangedListener {
	/**
	 * Guard so the layout is inflated and the listeners are attached only once, even if
	 * onFinishInflate runs again.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public ExamineChildItem_(Context context) {
		super(context);
		init_();
	}

	public ExamineChildItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	/**
	 * Calls onFinishInflate directly because a view created with new does not get that call from
	 * the framework.
	 */
	public static ExamineChildItem build(Context context) {
		ExamineChildItem_ instance = new ExamineChildItem_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.examine_child, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * The static notifier is swapped to this instance's own notifier only while this view
	 * registers, then restored. This way the listener lands on this view's notifier, and any
	 * notifier already in place for another view is left intact.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		mSQLiteHelper = SQLiteHelper_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public static ExamineChildItem build(Context context, AttributeSet attrs) {
		ExamineChildItem_ instance = new ExamineChildItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * Runs after inflation. It assigns every view field first, then wires the listeners, and calls
	 * afterViews last so that it sees the fields filled.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		mCategoryNameView = (TextView) hasViews
				.internalFindViewById(R.id.group_title);
		mCategoryNumView = (TextView) hasViews
				.internalFindViewById(R.id.group_title_amount);
		mNameView = (TextView) hasViews.internalFindViewById(R.id.textview_name);
		mNumView = (EditText) hasViews.internalFindViewById(R.id.edittext_num);
		mQueryOrderNumView = (TextView) hasViews
				.internalFindViewById(R.id.textview_num_query_order);
		mUnitView = (TextView) hasViews.internalFindViewById(R.id.textview_unit);
		mTitleLayout = (RelativeLayout) hasViews
				.internalFindViewById(R.id.group_title_layout);
		mMemoView = (TextView) hasViews.internalFindViewById(R.id.item_memo);
		{
			// A listener is attached only if the inflated layout holds edittext_num.
			View view = hasViews.internalFindViewById(R.id.edittext_num);
			if (view != null) {
				view.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view_, MotionEvent event) {
						return onNumTouch(event, view_);
					}
				});
			}
		}
		{
			View view = hasViews.internalFindViewById(R.id.edittext_num);
			if (view != null) {
				view.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view_, boolean hasFocus) {
						focusChangeOnNumView(view_, hasFocus);
					}
				});
			}
		}
		{
			TextView view = ((TextView) hasViews.internalFindViewById(R.id.edittext_num));
			if (view != null) {
				view.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						// Passes the watched view and text to afterNumChanged, which reads
						// mNumView itself.
						afterNumChanged(view, s);
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});
			}
		}
		afterViews();
	}

}
