/*
 * Row view for an account-switching list. bind shows either a stored shop account or, when given
 * null, an "add new" entry, toggling which child views are visible. The view fields are assigned
 * only after the subclass inflates its layout, so bind must run after that or it throws
 * NullPointerException.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;

public class SwitchAccountListItem
        extends RelativeLayout {


    TextView mAccountUnbind;
    TextView mHint;
    TextView mCurrentAccount;
    View mAddNewView;
    View mShopUserInfoView;
    TextView mLoginUserId;
    TextView mAccountName;


    public SwitchAccountListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchAccountListItem(Context context) {
        super(context);
    }


    /**
     * Only the row at position 0 shows the hint. The current account shows its marker and hides
     * the unbind action, while other accounts show unbind. Returns this so an adapter can bind and
     * return the row in one expression.
     */
    public SwitchAccountListItem bind(ShopUserInfo info, boolean current, int position) {
        if (info != null) {
            if (position == 0) {
                mHint.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.GONE);
            }

            mCurrentAccount.setVisibility(current ? View.VISIBLE : View.GONE);

            mAddNewView.setVisibility(View.GONE);
            mShopUserInfoView.setVisibility(View.VISIBLE);

            mLoginUserId.setText(info.getLoginUserID());
            mAccountName.setText(info.getShopName());

            mAccountUnbind.setVisibility(current ? View.GONE : View.VISIBLE);
        } else {
            mHint.setVisibility(View.GONE);
            mCurrentAccount.setVisibility(View.GONE);

            mAddNewView.setVisibility(View.VISIBLE);
            mShopUserInfoView.setVisibility(View.GONE);

            mAccountUnbind.setVisibility(View.GONE);
        }

        // Marquee scrolling of the shop name needs single line, selected and focusable state;
        // these are reapplied on every bind, the null case included.
        mAccountName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mAccountName.setSingleLine(true);
        mAccountName.setSelected(true);
        mAccountName.setFocusable(true);
        mAccountName.setFocusableInTouchMode(true);
        return this;
    }
}
