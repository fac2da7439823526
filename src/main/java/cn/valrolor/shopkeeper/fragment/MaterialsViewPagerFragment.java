/*
 * Shows a two-pane material picker for an order: picking a category in the left list reloads the
 * right list with that category's materials. Each item reports back through the
 * NewOrderListItem.Callbacks below, which hides or binds a shared soft keyboard and validates
 * entered quantities. Each change is also pushed into NewOrderIndex, and the host activity's
 * totals are refreshed. The subclass injects the adapters, index and list views, then calls
 * afterViews once the views exist, and setSoftKeyBoard must be called for keyboard handling to
 * take effect.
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

import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.MaterialDetailActivity_;
import cn.valrolor.shopkeeper.OrderActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.MaterialCategoryAdapter;
import cn.valrolor.shopkeeper.adapter.NewOrderAdapter;
import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.SoftKeyboard;

import com.pridevel.component.BaseFragment;
import com.pridevel.util.Arith;

import org.json.JSONException;

public class MaterialsViewPagerFragment extends BaseFragment {
    /**
     * Category list adapter; its item at mSelectCategoryIndex supplies the code used to reload the
     * material list.
     */
    MaterialCategoryAdapter mMaterialCategoryAdapter;
    NewOrderAdapter mNewOrderAdapter;
    MainApplication mApp;
    ListView mMaterialListView;
    ListView mMaterialCategoryListView;
    NewOrderIndex mOrderIndex;
    /**
     * Index of the selected category, -1 until categoryItemClick accepts a position.
     */
    private int mSelectCategoryIndex = -1;
    private NewOrderListItem.Callbacks mItemCallbacks = new NewOrderListItem.Callbacks() {
        @Override
        public boolean onItemClick(MaterialInfo materialInfo, double num,
                                   EditText editText) {
            // A tap while the keyboard is shown only dismisses it and validates the pending
            // number; the method returns true only in that case, false otherwise.
            if (mSoftKeyboard != null && mSoftKeyboard.getVisibility() == View.VISIBLE) {
                mSoftKeyboard.setVisibility(View.GONE);
                if (currentNumView != null) {
                    currentNumView.clearFocus();
                }
                if (num > 0) {
                    if (mSoftKeyboard.getVisibility() != View.VISIBLE) {
                        showMultipleToast(materialInfo, num, editText);
                    }
                }
                return true;
            }
            return false;
        }

        // Last quantity field bound by onNumClick, remembered so onItemClick can clear its focus.
        EditText currentNumView;

        @Override
        public void onNumClick(MaterialInfo materialInfoResponse, EditText currentNumView) {
            this.currentNumView = currentNumView;
            if (mSoftKeyboard != null) {
                mSoftKeyboard.bind(currentNumView);
            }
        }

        @Override
        public void afterNumChanged(MaterialInfo materialInfo, double num,
                                    EditText editText) {
            // Validation messages are shown only for positive quantities while the keyboard is
            // hidden, but the order index and totals are updated for every change, including zero.
            if (num > 0) {
                if (mSoftKeyboard != null) {
                    if (mSoftKeyboard.getVisibility() != View.VISIBLE) {
                        showMultipleToast(materialInfo, num, editText);

                    }
                }
            }
            mOrderIndex.processNumChangeByMaterial(materialInfo, num);
            mMaterialCategoryAdapter.notifyDataSetChanged();
            // The host activity is cast to OrderActivity, so this fragment must sit in one; the
            // null check covers a detached fragment.
            if (getActivity() != null) {
                ((OrderActivity) getActivity()).refreshOrderedCountAndTotal();
            }

        }

        @Override
        public void onFavClicked(MaterialInfo materialInfoResponse, CheckBox checkBox) {
            // Reloads the selected category so the favourite change appears; this relies on
            // categoryItemClick having set mSelectCategoryIndex.
            mNewOrderAdapter.refreshDate(mMaterialCategoryAdapter.getItem(mSelectCategoryIndex).getCode());
        }

        @Override
        public void onClickMaterial(MaterialInfo item, DailyOrderDetailInfo dailyOrderDetailInfo, boolean isChecked) {
            try {
                // The detail screen opens unless the app meta-data flag is false; a missing order
                // detail is sent as an empty string, and a JSON failure is only logged.
                if (MetaDataUtils.getAppMetaDataBoolean(getContext(), "show_material_detail", true)) {
                    MaterialDetailActivity_.intent(MaterialsViewPagerFragment.this.getActivity()).materialJson(item.asJSON(false).toString()).dailyOrderDetailJson(dailyOrderDetailInfo == null ? "" : dailyOrderDetailInfo.asJSON(false).toString()).checked(isChecked).startForResult(65535);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    private SoftKeyboard mSoftKeyboard;

    public void setSoftKeyBoard(SoftKeyboard softKey) {
        mSoftKeyboard = softKey;
    }

    protected void afterViews() {
        TextView tv = new TextView(getActivity());
        tv.setHeight(250);
        // The blank 250-pixel footer is added before setAdapter, an ordering older Android
        // ListView versions require.
        mMaterialCategoryListView.addFooterView(tv);
        mMaterialCategoryListView.setAdapter(mMaterialCategoryAdapter);

        mNewOrderAdapter.setItemCallbacks(mItemCallbacks);
        TextView tv1 = new TextView(getActivity());
        tv1.setHeight(250);
        mMaterialListView.addFooterView(tv1);
        mMaterialListView.setAdapter(mNewOrderAdapter);
        // Selects the first category so the material list is filled on first display.
        categoryItemClick(0);
    }

    public void refreshDate() {
        // Reapplies the current selection; while it is still -1 the range check makes this a
        // no-op.
        categoryItemClick(mSelectCategoryIndex);
    }

    protected void categoryItemClick(int position) {
        if (position >= 0 && position < mOrderIndex.getCategories().size()) {
            this.mSelectCategoryIndex = position;
            mMaterialCategoryAdapter.setSelection(position);
            // Scrolls back to the top so a new category is not shown mid-list.
            mMaterialListView.setSelection(0);
            mNewOrderAdapter.refreshDate(mMaterialCategoryAdapter.getItem(position).getCode());
        }
    }

    public void showMultipleToast(MaterialInfo materialInfo, double num, EditText editText) {
        if (materialInfo != null) {
            double multiple = materialInfo.getMultiple();
            double minNum = materialInfo.getMinNum();
            String mToastInfo = "";
            if (multiple > 0) {
                // Quantities are scaled by 100 before the remainder is taken; if the rounded
                // values are 230 and 50, the remainder is 30 and the multiple rule fails.
                double r = Arith.round(num * 100)
                        % Arith.round(multiple * 100);
                if (r >= 0.000001) {
                    mToastInfo = getSupportString(
                            R.string.daily_order_order_rule_mutiple_dismatch,
                            materialInfo.getMaterialName(), multiple);
                }
            }
            // Later checks overwrite the message, so the stock limit wins over the minimum, which
            // wins over the multiple.
            if (minNum > 0) {
                if (num < minNum) {
                    mToastInfo = getSupportString(
                            R.string.daily_order_order_rule_min_num_dismatch,
                            materialInfo.getMaterialName(), minNum);
                }
            }
            // The stock limit is enforced only when there is no order yet or its pay flag is 1; a
            // limit that does not parse as a number is skipped.
            if (mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1) {
                //所有用的原材料的可订购的最大量
                if (!TextUtils.isEmpty(materialInfo.getStockLimitNum()) && materialInfo.getStockLimitNum() != "null") {
                    try {
                        Double stockLimitNum = Double.valueOf(materialInfo.getStockLimitNum());
                        if (num > stockLimitNum) {
                            mToastInfo = getSupportString(
                                    R.string.daily_order_order_rule_max_num_dismatch,
                                    materialInfo.getMaterialName(), stockLimitNum);
                        }
                    } catch (NumberFormatException ignored) {

                    }
                }
            }
            // Any message turns the field red and shows a centred toast; otherwise the colour is
            // reset to black.
            if (!TextUtils.isEmpty(mToastInfo)) {
                editText.setTextColor(Color.RED);
                ToastUtils.showToast(getContext(), mToastInfo,
                        Gravity.CENTER);
            } else {
                editText.setTextColor(Color.BLACK);
            }
        }
    }
}
