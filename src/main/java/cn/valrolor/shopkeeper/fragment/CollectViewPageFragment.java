/*
 * Shows a material list on an order page and checks typed quantities against each material's
 * ordering rules. The adapter receives mItemCallbacks, through which row taps, quantity edits,
 * favourite toggles and material clicks come back here. Quantity changes update the shared
 * NewOrderIndex and ask OrderActivity to refresh its count and total. The shared SoftKeyboard must
 * be handed in through initData before any row callback runs.
 */
package cn.valrolor.shopkeeper.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MaterialDetailActivity_;
import cn.valrolor.shopkeeper.OrderActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.CollectNewOrderAdapter;
import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.SoftKeyboard;

import com.pridevel.component.BaseFragment;
import com.pridevel.util.Arith;

import org.json.JSONException;

public class CollectViewPageFragment extends BaseFragment {

    ListView mCollectMaterialListView;
    CollectNewOrderAdapter collectNewOrderAdapter;
    HelpPref_ mHelpPref;

    NewOrderIndex mOrderIndex;

    private SoftKeyboard mSoftKeyboard;
    /**
     * Row callbacks given to the adapter. They remember the last quantity field tapped so that it
     * can lose focus when the keyboard is closed.
     */
    private NewOrderListItem.Callbacks mItemCallbacks = new NewOrderListItem
            .Callbacks() {

        private EditText currentNumView;

        @Override
        public boolean onItemClick(MaterialInfo material, double num, EditText container) {
            // A row tap while the keyboard is showing closes the keyboard, rechecks the quantity
            // in that row and returns true. With the keyboard hidden, the tap returns false and
            // does nothing.
            if (mSoftKeyboard.getVisibility() == View.VISIBLE) {
                // 如果键盘正在显示，那么进行隐藏
                mSoftKeyboard.setVisibility(View.GONE);

                if (null != currentNumView) {
                    currentNumView.clearFocus();
                }
                if (num > 0 && mSoftKeyboard.getVisibility() != View.VISIBLE) {
                    showMultipleToast(material, num, container);
                }
                return true;
            }

            return false;
        }

        @Override
        public void onNumClick(final MaterialInfo material, final EditText container) {
            currentNumView = container;

            // Binds the shared keyboard to this row's quantity field.
            mSoftKeyboard.bind(container);
        }

        @Override
        public void afterNumChanged(MaterialInfo material, double num, EditText container) {
            // The rule check runs only for positive quantities and only while the keyboard is
            // hidden.
            if (num > 0 && mSoftKeyboard.getVisibility() != View.VISIBLE) {
                showMultipleToast(material, num, container);
            }
            // Every change, valid or not, goes into the order index. The host must be an
            // OrderActivity, since getActivity is cast to it without a check.
            mOrderIndex.processNumChangeByMaterial(material, num);
            // refresh ordered count and total price

            if (null != getActivity()) {
                ((OrderActivity) getActivity()).refreshOrderedCountAndTotal();
            }

        }

        // Toggling a favourite only reloads the adapter's data; the material and checkbox are not
        // used here.
        @Override
        public void onFavClicked(MaterialInfo material, CheckBox favFlgCheckBox) {
            // update favorite list
            refreshDate();


        }

        @Override
        public void onClickMaterial(MaterialInfo material, DailyOrderDetailInfo dailyOrderDetail,
                boolean favFlg) {

            // The detail screen opens only when MetaDataUtils reports show_material_detail as
            // true, with true passed as the third argument. A missing daily order detail is sent
            // as an empty string, and results come back under request code 65535.
            try {
                // show material detail
                if (MetaDataUtils.getAppMetaDataBoolean(getContext(), "show_material_detail",
                        true)) {
                    MaterialDetailActivity_.intent(getActivity()).materialJson(
                            material.asJSON(false).toString()).dailyOrderDetailJson
                            (dailyOrderDetail == null ? "" : dailyOrderDetail.asJSON(false).toString()).checked(favFlg).startForResult(
                            65535);
                }
            } catch (JSONException e) {
                // A JSON error just skips opening the detail screen.
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks one quantity against three rules. It must be a whole multiple of getMultiple and at
     * least getMinNum, and, when there is no order or its pay flag is 1, at most the stock limit.
     * Each failing rule overwrites the message, so the last one wins: with min 5, stock limit "4"
     * and num 4.5, the stock message is shown. A message turns the field red and shows a centred
     * toast; no message turns it black.
     */
    public void showMultipleToast(MaterialInfo material, double num, EditText container) {
        if (null != material) {
            double multiple = material.getMultiple();
            double minNumLimit = material.getMinNum();

            String msg = "";

            // Both values are scaled by 100 and passed through Arith.round before the remainder is
            // taken. A multiple of 0 or less skips this rule.
            if (multiple > 0 && Arith.round(num * 100) % (Arith.round(multiple * 100)) >= 0.000001) {
                msg = getSupportString(R.string.daily_order_order_rule_mutiple_dismatch, material.getMaterialName(), multiple);
            }
            if (minNumLimit > 0 && num < minNumLimit) {
                msg = getSupportString(R.string.daily_order_order_rule_min_num_dismatch, material.getMaterialName(), minNumLimit);
            }

            if ((mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1)  && !TextUtils.isEmpty(material.getStockLimitNum()) && material.getStockLimitNum()
                    != "null") {
                try {
                    // A stock limit that does not parse as a number is ignored rather than
                    // reported.
                    Double stockLimitNum = Double.valueOf(material.getStockLimitNum());
                    if (num > stockLimitNum) {
                        msg = getSupportString(R.string.daily_order_order_rule_max_num_dismatch, material.getMaterialName(), stockLimitNum);
                    }
                } catch (NumberFormatException e) {

                }

            }

            if (!TextUtils.isEmpty(msg)) {
                container.setTextColor(Color.RED);
                ToastUtils.showToast(getContext(), msg, Gravity.CENTER);
            } else {
                container.setTextColor(Color.BLACK);
            }

        }

    }

    protected void afterViews() {

        // An empty footer 250 pixels tall leaves blank space below the last row.
        TextView mFootView = new TextView(getActivity());
        mFootView.setHeight(250);

        // Hands the row callbacks to the adapter before the adapter is attached to the list.
        collectNewOrderAdapter.setDate(mItemCallbacks);

        // The footer is added before setAdapter, because older platform versions reject footers
        // added after an adapter is set.
        mCollectMaterialListView.addFooterView(mFootView);

        mCollectMaterialListView.setAdapter(collectNewOrderAdapter);

    }

    /**
     * Must run before any row callback fires, because onItemClick and onNumClick read
     * mSoftKeyboard without a null check.
     */
    public void initData(SoftKeyboard mSoftKeyboard) {

        /**
         * 初始化所有需要传递给child fragment的参数
         */
        this.mSoftKeyboard = mSoftKeyboard;

    }

    /**
     * Does nothing while the adapter has not been injected yet.
     */
    public void refreshDate() {
        if (null != collectNewOrderAdapter) {
            collectNewOrderAdapter.refreshDate();
        }

    }
}
