/*
 * Renders one return or refund order in a list row from a JSON record and opens related screens
 * from it. bind sets code, date, amount and labels, then picks status text, color and which
 * buttons show from the status, cancel_flg and reply_count fields. The click handlers
 * returnBillView, billView and orderView read the stored record, so they act on whatever was bound
 * last; this class never looks up its views or attaches these handlers itself.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.BillDetailActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.ReturnOrderActivity_;

import org.json.JSONObject;

public class ReturnOrderListItem extends LinearLayout
{

	TextView mCode;

	TextView mOrderDate;

	TextView mDanbie;

	TextView mOrderFee;

	TextView mStatusTextView;

	TextView mReturnOrderCancelStatus;

	Button mReturnBillViewButton;

	Button mBillViewButton;

	TextView mRefundReplyTextView;

	TextView mRefundReplyCountTextView;

	MainApplication mApp;
	/**
	 * Record from the latest bind, read later by the click handlers.
	 */
	JSONObject mReturnOrder;

	public ReturnOrderListItem(Context context)
	{
		super(context);
	}

	public ReturnOrderListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void bind(JSONObject order)
	{
		mReturnOrder = order;
		mCode.setText(mReturnOrder.optString("order_code"));
		// refund_flg of 1 picks the first label; any other value, including a missing field that
		// optInt turns into 0, picks the second.
		String dangbie = mReturnOrder.optInt("refund_flg") == 1 ? "退货" : "退款";
		mDanbie.setText(getContext().getString(R.string.order_bill_danbie, dangbie));
		mOrderDate.setText(mReturnOrder.optString("created"));
		mOrderFee.setText(
				getContext().getString(R.string.fragment_pending_submission_detail_subtotal_title, mReturnOrder.optDouble("check_price")));

		// Hidden when refund_bill_code is absent, empty or JSON null, which optString renders as
		// the text "null".
		mReturnBillViewButton.setVisibility(
				TextUtils.isEmpty(mReturnOrder.optString("refund_bill_code")) || "null".equals(mReturnOrder.optString("refund_bill_code")) ? View.GONE : View.VISIBLE);
		// Reset on every bind so a reused row does not keep it; only status 4 can show it again.
		mBillViewButton.setVisibility(View.GONE);
		mReturnOrderCancelStatus.setVisibility(mReturnOrder.optBoolean("cancel_flg") ? View.VISIBLE : View.GONE);
		// The reply label and its count show only when reply_count is above zero; status 4 hides
		// the label again below.
		mRefundReplyTextView.setVisibility(mReturnOrder.optInt("reply_count") > 0 ? View.VISIBLE : View.GONE);
		mRefundReplyCountTextView.setText(String.valueOf(mReturnOrder.optInt("reply_count")));
		mRefundReplyCountTextView.setVisibility(mReturnOrder.optInt("reply_count") > 0 ? View.VISIBLE : View.GONE);

		int status = mReturnOrder.optInt("status");
		// Values other than 1 to 4 match no case and leave the status text and color from any
		// earlier bind.
		switch (status)
		{
		case 1:
			mStatusTextView.setText("（待审核）");
			mStatusTextView.setTextColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
			mDanbie.setVisibility(View.GONE);
			break;
		case 2:
			mStatusTextView.setText("（请退货）");
			mStatusTextView.setTextColor(getContext().getResources().getColor(R.color.theme_color));
			mDanbie.setVisibility(View.VISIBLE);
			break;
		case 3:
			mStatusTextView.setText("（退款中）");
			mStatusTextView.setTextColor(getContext().getResources().getColor(R.color.red));
			mDanbie.setVisibility(View.VISIBLE);
			break;
		case 4:
			try
			{
				// substring(5, 10) takes characters 5 through 9 of actual_date; a missing bill, a
				// missing date or a string shorter than ten characters throws, and the catch shows
				// the label without a date.
				mStatusTextView.setText("（退款成功 " + order.optJSONObject("bill").optString("actual_date").substring(5, 10) + "）");
			} catch (Exception e)
			{
				mStatusTextView.setText("（退款成功）");
			}
			mStatusTextView.setTextColor(getContext().getResources().getColor(R.color.gray));
			mBillViewButton.setVisibility(order.optJSONObject("bill") == null ? View.GONE : View.VISIBLE);
			mDanbie.setVisibility(View.VISIBLE);
			mRefundReplyTextView.setVisibility(View.GONE);
		}
		// A cancelled order hides the status text whatever the switch chose, while cancel_flg also
		// shows the cancel label above.
		mStatusTextView.setVisibility(mReturnOrder.optBoolean("cancel_flg") ? View.GONE : View.VISIBLE);
	}

	protected void returnBillView()
	{
		BillDetailActivity_.intent(getContext()).BillCode(mReturnOrder.optString("refund_bill_code")).mode(1)
				.start();
	}

	protected void billView()
	{
		// Reached only from the bill button, which bind shows just when bill is present.
		BillDetailActivity_.intent(getContext()).BillCode(mReturnOrder.optJSONObject("bill").optString("bill_code")).mode(1)
				.start();
	}

	protected void orderView()
	{
		ReturnOrderActivity_.intent(getContext()).orderCode(mReturnOrder.optString("order_code")).start();
	}
}
