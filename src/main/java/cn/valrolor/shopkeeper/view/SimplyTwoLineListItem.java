/*
 * Renders one list row in one of three modes: a daily order with payment status, pay button and
 * optional countdown, an examine order, or a bulletin with read state. bind casts the given bean
 * to the type its mode expects, fills code, state, time label and time, then applies the shop's
 * price-display setting to orders. Rows are reused, so bind resets the pay button and cancels any
 * countdown timer left in the state view's tag before setting the new state. pay and detail start
 * bill or payment screens from the order kept by the last order-mode bind.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.BillListActivity_;
import cn.valrolor.shopkeeper.PayOrderActivity_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderInfo;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.LimitTimeUtils;

import com.pridevel.BaseBean;

import java.text.NumberFormat;

public class SimplyTwoLineListItem extends LinearLayout {

	/**
	 * Modes accepted by bind; any other value is handled as MODE_ORDER.
	 */
	public static final int MODE_ORDER = 0;
	public static final int MODE_EXAMINE_ORDER = 1;
	public static final int MODE_BULLETIN = 2;

	TextView mCode;
	TextView now_order_state_name;
	LinearLayout ll_money;
	TextView mTime;
	TextView mTimeName;
	TextView mStateTextView;
	TextView mAddOrderFlg;
	LinearLayout mExpectTimeLayout;
	TextView mExpectTime;
	TextView mBillFee;
	TextView mBillFeeName;
	TextView mBillStatus;

	Button mPayButton;

	ViewGroup mRL_pay;

	SettingPref_ mSettingPref;
	InterfacePref_ mInterfacePref;

	LimitTimeUtils mLimitTimeUtils;

	private BillInfo billInfo;
	/**
	 * Order from the latest order-mode bind, used by pay and detail.
	 */
	private DailyOrderInfo dailyOrder;
	private NumberFormat nf;

	public SimplyTwoLineListItem(Context context) {
		super(context);
	}

	public SimplyTwoLineListItem(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	/**
	 * data must be the bean type matching mode, or the cast throws ClassCastException; payOrderFlg
	 * above zero allows the pay button for pay_flg 1. Returns this for chaining.
	 */
	public SimplyTwoLineListItem bind(int mode, BaseBean data, int payOrderFlg) {
		String code;
		String time;
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		switch (mode) {
			case MODE_ORDER:
			default:
				mRL_pay.setVisibility(View.VISIBLE);
				this.dailyOrder = (DailyOrderInfo) data;
				code = dailyOrder.getOrderCode();
				// Cancelled orders map to -1 so the state switch falls to its default branch,
				// unless some state constant equals -1.
				int status = dailyOrder.isCanceled() ? -1 : dailyOrder.getStatus();

				mAddOrderFlg.setVisibility(dailyOrder.getAddOrderFlg() == 1 ? View.VISIBLE : View.GONE);
				mBillFee.setText(getContext().getString(R.string.fragment_pending_submission_detail_subtotal_title, dailyOrder.getFee()));

				// Hidden first; only pay_flg 1 with payOrderFlg above zero turns it back on.
				mPayButton.setVisibility(View.GONE);

				// pay_flg values other than 1 to 3 leave mBillStatus as an earlier bind set it.
				switch (dailyOrder.getPay_flg()) {
					case 1:
						mBillStatus.setText("未支付");
						mPayButton.setVisibility(payOrderFlg > 0 ? View.VISIBLE : View.GONE);
						break;
					case 2:
						mBillStatus.setText("部分支付");
						break;
					case 3:
						mBillStatus.setText("已支付");
						break;
				}

				// The tag carries the timer started by a previous bind of this reused view;
				// cancelling it stops it from writing into text that now belongs to another order.
				CountDownTimer timer = (CountDownTimer) mStateTextView.getTag();
                if(timer != null) {
                	timer.cancel();
                }
				
				time = dailyOrder.getCreated();
				mTimeName.setText(R.string.title_order_created_time);
				switch (status) {
					case DailyOrderInfo.STATE_NOT_CONFIRM:
						// Countdown runs only when the shop pay setting is 1 and pay_flg is not 3;
						// otherwise the plain text is shown. The new timer goes into the tag for
						// the next bind to cancel.
						if(mInterfacePref.shopPaySetting().getOr(0) == 1 && dailyOrder.getPay_flg() != 3) {
							mStateTextView.setText(R.string.now_order_state_not_confirmed_and_need_pay);

							timer = mLimitTimeUtils.checkAndStart(dailyOrder.getCreated(), mStateTextView, 
									getContext().getString(R.string.now_order_state_not_confirmed_and_need_pay_clock));
							mStateTextView.setTag(timer);
						}else {
							mStateTextView.setText(R.string.now_order_state_not_confirmed);
						}
						mStateTextView.setTextColor(getResources().getColor(R.color.red));
						break;
					case DailyOrderInfo.STATE_NOT_APPROVE:
						mStateTextView.setText(R.string.now_order_state_not_approve);
						mStateTextView.setTextColor(getResources().getColor(R.color.red));
						break;
					case DailyOrderInfo.STATE_NOT_OUT_STOCK:
						mStateTextView.setText(R.string.now_order_state_not_out_stock);
						mStateTextView.setTextColor(getResources().getColor(R.color.red));
						break;
					case DailyOrderInfo.STATE_NOT_DELIVERY:
						mStateTextView.setText(getContext().getString(R.string.now_order_state_not_delivery));
						mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
						break;
					case DailyOrderInfo.STATE_NOT_EXAMINE:
						mStateTextView.setText(getContext().getString(R.string.now_order_state_not_examine));
						mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
						break;
					case DailyOrderInfo.STATE_FINISHED:
						mStateTextView.setText(getContext().getString(R.string.now_order_state_finished));
						mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
						break;
					default:
						// Cancelled or unknown states hide the pay button, overriding the pay_flg
						// choice above.
						mPayButton.setVisibility(View.GONE);
						mStateTextView.setText(getContext().getString(R.string.now_order_state_cancel));
						mStateTextView.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
				}
				// The expect-time row is hidden by default and shown only when an expected date is
				// present.
				mExpectTimeLayout.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(dailyOrder.getExpect_date()))
					try {
						mExpectTime.setText(dailyOrder.getExpect_date());
						mExpectTimeLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				break;
			case MODE_EXAMINE_ORDER:
				ll_money.setVisibility(View.GONE);

				mPayButton.setVisibility(View.GONE);
				ExamineOrderInfo examineOrder = (ExamineOrderInfo) data;
				code = examineOrder.getExamineCode();
				int examineOrderStatus = examineOrder.getStatus();
				time = examineOrder.getModified();
				// Unfinished examine orders get the delivery time label and finished ones the
				// examine time label; the shown time is the modified timestamp either way.
				if (examineOrderStatus != ExamineOrderInfo.STATUS_FINISHED) {
					mStateTextView.setText(getContext().getString(R.string.examine_order_state_new));
					mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
					mTimeName.setText(R.string.title_order_delivery_time);
				} else {
					mStateTextView.setText(getContext().getString(R.string.examine_order_state_finished));
					mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
					mTimeName.setText(R.string.title_order_examine_time);
				}

				break;
			case MODE_BULLETIN:
				now_order_state_name.setText("状态:");
				ll_money.setVisibility(View.GONE);

				mPayButton.setVisibility(View.GONE);
				BulletinInfo bulletinInfo = (BulletinInfo) data;
				code = bulletinInfo.getTitle();
				int read = bulletinInfo.getRead();
				time = bulletinInfo.getPublished();
				// Any read value other than ALREADY_READ counts as unread; the time label is the
				// same in both branches.
				if (read != BulletinInfo.ALREADY_READ) {
					mStateTextView.setText(R.string.bulletin_not_read);
					mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
					mTimeName.setText(R.string.bulletin_created_time);
				} else {
					mStateTextView.setText(R.string.bulletin_already_read);
					mStateTextView.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
					mTimeName.setText(R.string.bulletin_created_time);
				}
				break;
		}
		mCode.setText(code);
		// An empty time hides both the label and the value in every mode.
		if (TextUtils.isEmpty(time)) {
			mTime.setVisibility(View.GONE);
			mTimeName.setVisibility(View.GONE);
		} else {
			mTime.setVisibility(View.VISIBLE);
			mTimeName.setVisibility(View.VISIBLE);
			mTime.setText(time);
		}
		// Runs after the mode switch, so for orders this setting overrides the pay area made
		// visible earlier.
		if (mode == MODE_ORDER && !mSettingPref.show_price_to_shop().get()) {
			ll_money.setVisibility(View.GONE);
			mRL_pay.setVisibility(View.GONE);
		}
		return this;
	}

	protected void pay() {
		// Ignores the call unless the pay button is visible and enabled.
		if (mPayButton.getVisibility() != View.VISIBLE || !mPayButton.isEnabled())
			return;

		// directPay is true for pay_flg 1 or 2; the billInfo branch runs only when dailyOrder is
		// null and billInfo is set.
		if (dailyOrder != null)
			BillListActivity_.intent(getContext()).OrderCode(dailyOrder.getOrderCode()).directPay(dailyOrder.getPay_flg() == 1 || dailyOrder.getPay_flg() == 2).start();
		else if (billInfo != null)
			PayOrderActivity_.intent(getContext()).pageFrom("bill").orderCode(billInfo.getOrder_code()).billCode(billInfo.getBill_code()).billPrice(String.valueOf(billInfo.getFee())).start();
	}

	protected void detail() {
		// Does nothing until an order-mode bind has set dailyOrder.
		if (dailyOrder != null)
			BillListActivity_.intent(getContext()).OrderCode(dailyOrder.getOrderCode()).start();
	}
}
