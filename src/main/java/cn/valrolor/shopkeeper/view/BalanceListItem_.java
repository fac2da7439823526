/*
 * Subclass of BalanceListItem that inflates list_item_balance into itself once and fills in the
 * parent's text view fields. Construction runs init_, which registers this view with its private
 * notifier. onFinishInflate inflates the layout and fires the notifier, which calls onViewChanged
 * to look up each view by ID. The build methods call onFinishInflate directly so that a row
 * created in code has its fields set before bind.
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

public final class BalanceListItem_ extends BalanceListItem implements HasViews, OnViewChangedListener {

	/**
	 * Prevents a second inflation if onFinishInflate is reached both from build and from XML
	 * inflation.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public BalanceListItem_(Context context) {
		super(context);
		init_();
	}

	public BalanceListItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static BalanceListItem build(Context context) {
		BalanceListItem_ instance = new BalanceListItem_(context);
		// Needed because a view created in code never gets onFinishInflate from the framework.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.list_item_balance, this);
			// Fires onViewChanged only after the layout's children exist.
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Swaps in this instance's notifier only for the static registration, then restores the
		// previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public static BalanceListItem build(Context context, AttributeSet attrs) {
		BalanceListItem_ instance = new BalanceListItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each ID must exist in list_item_balance with the cast type; otherwise the field is null
		// or the cast throws.
		mOperationTypeView = (TextView) hasViews.internalFindViewById(R.id.operation_type);
		mCommentView = (TextView) hasViews.internalFindViewById(R.id.comment);
		mPriceFlagView = (TextView) hasViews.internalFindViewById(R.id.price_flag);
		mPriceView = (TextView) hasViews.internalFindViewById(R.id.price);
		mBalanceView = (TextView) hasViews.internalFindViewById(R.id.balance);
		mTimeView = (TextView) hasViews.internalFindViewById(R.id.time);
	}

}
