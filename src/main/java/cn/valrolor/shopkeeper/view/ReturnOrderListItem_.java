/*
 * Inflates return_order_list_item into ReturnOrderListItem, fills its view fields and connects its
 * click targets. The constructor registers this view with its own OnViewChangedNotifier and takes
 * the MainApplication_ instance; onFinishInflate inflates once and notifies, which calls
 * onViewChanged to look up views and attach listeners. Taps on the refund bill button, the bill
 * button, the row itself and the order button route to returnBillView, billView and orderView in
 * the parent class.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReturnOrderListItem_ extends ReturnOrderListItem implements HasViews, OnViewChangedListener
{

	/**
	 * Set on first inflation so later onFinishInflate calls skip re-inflating and re-notifying.
	 */
	private boolean alreadyInflated_ = false;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public ReturnOrderListItem_(Context context)
	{
		super(context);
		init_();
	}

	public ReturnOrderListItem_(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init_();
	}

	/**
	 * Built in code, so onFinishInflate is called explicitly to inflate and wire the views before
	 * returning.
	 */
	public static ReturnOrderListItem build(Context context)
	{
		ReturnOrderListItem_ view = new ReturnOrderListItem_(context);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onFinishInflate()
	{
		if (!alreadyInflated_)
		{
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.return_order_list_item, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_()
	{
		// Registration happens while this instance's notifier is installed; the earlier notifier
		// is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		mApp = MainApplication_.getInstance();
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		return (T) findViewById(id);
	}

	public static ReturnOrderListItem build(Context context, AttributeSet attrs)
	{
		ReturnOrderListItem_ view = new ReturnOrderListItem_(context, attrs);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onViewChanged(HasViews hasViews)
	{
		mCode = (TextView) hasViews.internalFindViewById(R.id.code);
		mOrderDate = (TextView) hasViews.internalFindViewById(R.id.order_date);
		mDanbie = (TextView) hasViews.internalFindViewById(R.id.danbie);
		mOrderFee = (TextView) hasViews.internalFindViewById(R.id.order_fee);
		mStatusTextView = (TextView) hasViews.internalFindViewById(R.id.order_status);
		mReturnOrderCancelStatus = (TextView) hasViews.internalFindViewById(R.id.order_cancel_status);
		mRefundReplyTextView = (TextView) hasViews.internalFindViewById(R.id.refund_reply);
		mRefundReplyCountTextView = (TextView) hasViews.internalFindViewById(R.id.count_text_view);
		mReturnBillViewButton = (Button) hasViews.internalFindViewById(R.id.refund_bill_view_button);
		mBillViewButton = (Button) hasViews.internalFindViewById(R.id.bill_view_button);
		// The row container and order button are looked up only for click wiring and are not kept
		// in fields.
		View returnOrderListItemView = hasViews.internalFindViewById(R.id.return_order_list_item);
		View orderViewButton = hasViews.internalFindViewById(R.id.order_view_button);
		// Each listener is attached only if its view exists in the layout, so a layout without one
		// of these ids skips that handler instead of failing.
		if (mReturnBillViewButton != null)
		{
			mReturnBillViewButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ReturnOrderListItem_.this.returnBillView();
				}
			});
		}
		if (mBillViewButton != null)
		{
			mBillViewButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ReturnOrderListItem_.this.billView();
				}
			});
		}
		// The whole row and the order view button both open the order screen.
		if (returnOrderListItemView != null)
		{
			returnOrderListItemView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ReturnOrderListItem_.this.orderView();
				}
			});
		}
		if (orderViewButton != null)
		{
			orderViewButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ReturnOrderListItem_.this.orderView();
				}
			});
		}
	}

}
