/*
 * Adds layout inflation, view lookup, preference setup and UI-thread dispatch to
 * ReturnOrderDetailDialogView. Construction registers this object with its own
 * OnViewChangedNotifier; onFinishInflate then inflates return_order_detail_view once and fires
 * that notifier, whose callback onViewChanged fills the parent's view fields. build creates the
 * view in code and calls onFinishInflate itself, since no layout parser does it for a view built
 * this way.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class ReturnOrderDetailDialogView_ extends ReturnOrderDetailDialogView implements HasViews, OnViewChangedListener
{

	/**
	 * Guards against inflating twice when both build and the framework call onFinishInflate.
	 */
	private boolean alreadyInflated_ = false;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public ReturnOrderDetailDialogView_(Context context)
	{
		super(context);
		init_();
	}

	public ReturnOrderDetailDialogView_(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init_();
	}

	public static ReturnOrderDetailDialogView build(Context context)
	{
		ReturnOrderDetailDialogView_ view = new ReturnOrderDetailDialogView_(context);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onFinishInflate()
	{
		if (!alreadyInflated_)
		{
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.return_order_detail_view, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_()
	{
		// The static notifier is swapped for this instance's own while registering, then the
		// previous one is restored, so onViewChanged is tied to this view's notifier and any outer
		// registration in progress is left in place.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		mAppPref = new AppPref_(getContext());
		mInterfacePref = new InterfacePref_(getContext());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Unchecked cast: the caller's expected type decides T, so a mismatched view type surfaces
		// as a ClassCastException where the result is used.
		return (T) findViewById(id);
	}

	public static ReturnOrderDetailDialogView build(Context context, AttributeSet attrs)
	{
		ReturnOrderDetailDialogView_ view = new ReturnOrderDetailDialogView_(context, attrs);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onViewChanged(HasViews hasViews)
	{
		// Each id must exist in the inflated layout, or the field stays null and bind fails when
		// it touches that view.
		mTitleView = (TextView) hasViews.internalFindViewById(R.id.title);
		mRefundReasonView = (TextView) hasViews.internalFindViewById(R.id.tv_refund_reason);
		mNumView = (TextView) hasViews.internalFindViewById(R.id.tv_num);
		mMemoView = (TextView) hasViews.internalFindViewById(R.id.tv_memo);
		mRefundReplyView = (TextView) hasViews.internalFindViewById(R.id.tv_refund_reply);
		mImagesViewGroup = (LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_images);
	}

	// Binds on the UI thread.
	@Override
	public void bind(final JSONObject data)
	{
		// The superclass bind is handed to UiThreadExecutor with an empty id and zero delay so it
		// runs on the UI thread; data is captured as final for the Runnable.
		UiThreadExecutor.runTask("", new Runnable()
		{
			@Override
			public void run()
			{
				ReturnOrderDetailDialogView_.super.bind(data);
			}
		}, 0L);
	}

}
