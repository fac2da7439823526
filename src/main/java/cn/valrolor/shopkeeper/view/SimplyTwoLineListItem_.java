/*
 * Builds a list item view by inflating R.layout.simply_two_line_list_item into itself, then
 * storing its child views and click handlers in fields and methods of SimplyTwoLineListItem.
 * Construction runs init_, which creates the preference objects and mLimitTimeUtils and registers
 * this object with its own OnViewChangedNotifier. Later, onFinishInflate inflates the layout once
 * and fires that notifier, which calls onViewChanged to look up the views. The build factories
 * call onFinishInflate at once, so a view made in code has its view fields set before it is
 * returned; the plain constructors leave them unset until inflation.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.LimitTimeUtils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimplyTwoLineListItem_
    extends SimplyTwoLineListItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so the layout is inflated and views are bound only once,
     * even if onFinishInflate runs again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SimplyTwoLineListItem_(Context context) {
        super(context);
        init_();
    }

    public SimplyTwoLineListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * For creating the item in code: runs onFinishInflate immediately, so the returned view
     * already holds its children and listeners.
     */
    public static SimplyTwoLineListItem build(Context context) {
        SimplyTwoLineListItem_ instance = new SimplyTwoLineListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.simply_two_line_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass call runs on every invocation, not only the first, so any superclass
        // finish logic sees the views already bound.
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier makes this view's notifier the current one and returns the old one, so
        // the registration below attaches this object to onViewChangedNotifier_. Restoring the
        // previous notifier at the end leaves other views' setup unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mSettingPref = new SettingPref_(getContext());
        mInterfacePref = new InterfacePref_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mLimitTimeUtils = LimitTimeUtils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
     * where the result is assigned.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static SimplyTwoLineListItem build(Context context, AttributeSet attrs) {
        SimplyTwoLineListItem_ instance = new SimplyTwoLineListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs from notifyViewChanged after inflation and fills the superclass view fields by id, so
     * those fields are usable only after onFinishInflate. An id absent from the layout yields
     * null.
     */
    public void onViewChanged(HasViews hasViews) {
        mCode = ((TextView) hasViews.internalFindViewById(R.id.code));
        mAddOrderFlg = ((TextView) hasViews.internalFindViewById(R.id.add_order_flg));
        mTimeName = ((TextView) hasViews.internalFindViewById(R.id.time_name));
        mTime = ((TextView) hasViews.internalFindViewById(R.id.time));
        mExpectTime = ((TextView) hasViews.internalFindViewById(R.id.expect_time));
        mExpectTimeLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.expect_time_layout));
        mStateTextView = ((TextView) hasViews.internalFindViewById(R.id.now_order_state));
        mPayButton = ((Button) hasViews.internalFindViewById(R.id.pay_button));
        mBillStatus = ((TextView) hasViews.internalFindViewById(R.id.bill_status));
        mBillFeeName = ((TextView) hasViews.internalFindViewById(R.id.bill_fee_name));
        mBillFee = ((TextView) hasViews.internalFindViewById(R.id.bill_fee));
        ll_money = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_money));
        now_order_state_name = ((TextView) hasViews.internalFindViewById(R.id.now_order_state_name));
        mRL_pay = ((ViewGroup) hasViews.internalFindViewById(R.id.rl_pay));
        // Either control may be missing from the layout. A tap on the pay button calls pay(),
        // while a tap on the rl_pay container calls detail().
        if (mPayButton!= null) {
            mPayButton.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SimplyTwoLineListItem_.this.pay();
                }

            }
            );
        }
        if (mRL_pay!= null) {
            mRL_pay.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SimplyTwoLineListItem_.this.detail();
                }

            }
            );
        }
    }

}
