/*
 * Shows one account balance record from a JSON object: the operation type, an optional comment, a
 * signed and coloured price, the resulting balance and the time. The view fields are assigned by
 * BalanceListItem_, so bind may only be called on a view built through that subclass.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.json.JSONObject;

public class BalanceListItem extends RelativeLayout {
	TextView mOperationTypeView;
	TextView mCommentView;
	TextView mPriceFlagView;
	TextView mPriceView;
	TextView mBalanceView;
	TextView mTimeView;

	public BalanceListItem(Context context) {
		super(context);
	}

	public BalanceListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BalanceListItem bind(JSONObject amountIO) {
		mOperationTypeView.setText(amountIO.optString("operation_type_name"));
		// A missing or JSON-null comment shows as empty rather than as the text "null".
		mCommentView.setText(amountIO.isNull("comment") ? "" : amountIO.optString("comment"));
		// io_type 1 shows "+" in green. Any other value, including a missing one (optInt returns
		// 0), shows "-" in red.
		if (amountIO.optInt("io_type") == 1) {
			mPriceFlagView.setText("+");
			mPriceFlagView.setTextColor(Color.GREEN);
			mPriceView.setTextColor(Color.GREEN);
		} else {
			mPriceFlagView.setText("-");
			mPriceFlagView.setTextColor(Color.RED);
			mPriceView.setTextColor(Color.RED);
		}
		// optDouble returns NaN for a missing or non-numeric price, and that NaN is then formatted
		// by the string resource.
		mPriceView.setText(getContext().getString(R.string.balance_list_price, amountIO.optDouble("price")));
		mBalanceView.setText(getContext().getString(R.string.balance_list_balance, amountIO.optDouble("balance")));
		mTimeView.setText(amountIO.optString("created"));
		return this;
	}

}
