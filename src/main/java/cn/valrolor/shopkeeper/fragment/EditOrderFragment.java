/*
 * Lets the user build a new order or change an existing one. Two pager pages, a search list and a
 * shared custom soft keyboard all edit quantities in the shared mOrderIndex, and each edit updates
 * the item count and total bar. On submit, each ordered material is checked against its multiple,
 * minimum and maximum. For add orders, the stored order rules then run: types 1 and 2 can block
 * the order and type 5 adds gift lines. The details are then cached to SQLite and preferences, and
 * the host OrderActivity shows the preview. afterViews builds both child fragments and the tab
 * indicator geometry before the pager adapter and page listener read them.
 */
package cn.valrolor.shopkeeper.fragment;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.valrolor.shopkeeper.CampaignActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.MaterialDetailActivity_;
import cn.valrolor.shopkeeper.OrderActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.SearchNewOrderAdapter;
import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.database.bean.OrderRuleInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MySearchView;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.SoftKeyboard;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseFragment;
import com.pridevel.util.Arith;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_edit_order)
public class EditOrderFragment extends BaseFragment {
    /**
     * Used as the pager's page count and as the divisor for tab width in InitImageView. Changing
     * it also needs matching cases in getItem.
     */
    private int PAGE_SIZE = 2;
    /**
     * Request code passed to startForResult when opening the material detail screen.
     */
    public static final int MATERIAL_DETAIL = 0xffff;
    private OrderFragmentStatePagerAdapter pagerAdapter;
    /**
     * Empty means a new order and non-empty means changing an existing one. afterViews turns this
     * into isFixOrder and picks the title from it.
     */
    @FragmentArg
    String extraOrderCode = "";
    /**
     * When true, checkOrderRules clears and recomputes gifts and applies the stored order rules.
     * It is also cached as 1 or 0 in cachedOrderDetailAddFlg.
     */
    @FragmentArg
    Boolean extraAddOrderFlg = false;
    @ViewById
    SoftKeyboard mSoftKeyboard;
    @ViewById
    RelativeLayout mOrderLayout;
    @ViewById
    LinearLayout mSearchLayout;
    @ViewById
    ListView mSearchListView;
    @ViewById
    Button selected_button;
    @Bean
    SearchNewOrderAdapter mSearchNewOrderAdapter;
    @Pref
    SettingPref_ mSettingPref;
    @Bean
    WebClientHelper mWebClientHelper;
    @Bean
    SQLiteHelper mSQLiteHelper;
    @Pref
    AppPref_ mAppPref;

    @ViewById
    TextView mMaterialsSearchTextView;
    @ViewById
    TextView mPendingSubmissionTextView;
    @ViewById
    ImageView mImageView;
    @ViewById
    ViewPager mViewPager;

    @ViewById
    Topbar mTopbar;
    @ViewById
    MySearchView mMySearchView;
    @ViewById
    RelativeLayout rl_campaigns;
    @ViewById
    TextView tv_campaigns;

    //新订单
    @ViewById
    View mAmountLayoutView;
    @ViewById
    TextView mNumTextView;
    @ViewById
    TextView mAmountTextView;

    /**
     * Shared order state read and written by every callback here. afterViews dereferences it
     * without a null check, so it must already hold a value when the views are bound.
     */
    @InstanceState
    NewOrderIndex mOrderIndex;
    @App
    MainApplication mApp;

    /**
     * Page index, updated in onPageSelected. It is the start point of the indicator animation and
     * decides which child fragment gets refreshed.
     */
    private int currentPage = 0;// 当前页卡编号

    private int selectedColor;
    private int unSelectedColor;

    /**
     * Set in afterViews from extraOrderCode. It suppresses the campaign alert and is passed to
     * previewOrder.
     */
    private boolean isFixOrder = false;

    //判断是否需要同步
    @FragmentArg
    boolean isMustSync;

    /**
     * One of three conditions that gate the campaign alert dialog in showCampaignsAlert.
     */
    boolean showCamsOnNewOrder = true;

    @AfterViews
    protected void afterViews() {
        // With isMustSync set, campaigns are read only after the host activity's material sync
        // reports completion, so the campaign list reflects synced data. The cast assumes the host
        // is an OrderActivity.
        if (isMustSync) {
            ((OrderActivity) getActivity()).syncMaterials(new OrderActivity.SyncMaterialsCallback() {
                @Override
                public void onComplete(int type) {
                    getCampaigns();
                }
            });
        } else {
            getCampaigns();
        }

        if (TextUtils.isEmpty(extraOrderCode)) {
            isFixOrder = false;
            mTopbar.setTitle(R.string.order_menu_order_create);
        } else {
            isFixOrder = true;
            mTopbar.setTitle(R.string.order_menu_order_change);
        }

        // Uses the new-order label when there is no existing order or its pay_flg is 1, and the
        // add-order label otherwise. The same condition gates the stock limit check in
        // showMultipleToast.
        selected_button.setText((mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1) ? R.string.new_order_selected : R.string.add_order_selected);

        //设置了显示商品价格且配置了显示金额时，显示总额
        if (mSettingPref.show_price_to_shop().get() && MetaDataUtils.getAppMetaDataBoolean(getContext(), "preview_total_money", true)) {
            mAmountLayoutView.setVisibility(View.VISIBLE);
        } else {
            mAmountLayoutView.setVisibility(View.INVISIBLE);
        }

        // Both page fragments are created here, before the adapter, so getItem can return these
        // instances. Each is handed the same custom keyboard.
        mMaterialsViewPagerFragment = MaterialsViewPagerFragment_.builder().build();
        mMaterialsViewPagerFragment.setSoftKeyBoard(mSoftKeyboard);

        mCollectViewPageFragment = CollectViewPageFragment_.builder().build();
        mCollectViewPageFragment.initData(mSoftKeyboard);

        selectedColor = getResources().getColor(R.color.theme_color);
        unSelectedColor = getResources().getColor(android.R.color.black);
        // Must run before MyOnPageChangeListener is constructed below, because that listener reads
        // offset and bmpW once, when it is created.
        InitImageView();
        mMaterialsSearchTextView.setTextColor(selectedColor);
        mPendingSubmissionTextView.setTextColor(unSelectedColor);

        // Tab taps recolour the labels at once and switch page. onPageSelected applies the same
        // colours again when the indicator animation ends.
        mMaterialsSearchTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mMaterialsSearchTextView.setTextColor(selectedColor);
                mPendingSubmissionTextView.setTextColor(unSelectedColor);
                mViewPager.setCurrentItem(0);
            }
        });
        mPendingSubmissionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mPendingSubmissionTextView.setTextColor(selectedColor);
                mMaterialsSearchTextView.setTextColor(unSelectedColor);
                mViewPager.setCurrentItem(1);
            }
        });

        pagerAdapter = new OrderFragmentStatePagerAdapter();
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(0);
        // Removes any listener already attached, so only one listener moves the indicator and
        // updates currentPage.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());

        mSearchNewOrderAdapter.setItemCallbacks(mSearchItemCallbacks);
        mSearchListView.setAdapter(mSearchNewOrderAdapter);

        // Opening search loads the current order details into the search adapter and hides the
        // custom keyboard and the order layout. It then focuses the query field and toggles the
        // system input method.
        mTopbar.enableSearch(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchNewOrderAdapter.setDate(mOrderIndex.getOrderDetailMap());
                mSoftKeyboard.setVisibility(View.GONE);
                mOrderLayout.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.VISIBLE);
                mMySearchView.requestFocusOnEditText();
                ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        mMySearchView.setOnQueryTextListener(new MySearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query clears the results instead of listing everything.
                if (!TextUtils.isEmpty(newText)) {
                    mSearchNewOrderAdapter.refreshDate(newText);
                } else {
                    mSearchNewOrderAdapter.cleanDate();
                }
                return false;
            }
        });

        mMySearchView.getSearchBackImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchView();
            }
        });

        // Fills the count and total bar once from the restored or passed-in order state.
        refreshOrderedCountAndTotal();
    }

    public void setSearchViewText(CharSequence charSequence) {
        mMySearchView.setText(charSequence);
    }

    /**
     * Builds two strings from the campaigns in mOrderIndex. Names joined with ";" go to the
     * banner, and "name：description" lines separated by \r\n go to the dialog. For example,
     * campaigns A and B give "A;B;".
     */
    protected void getCampaigns() {
        ArrayList<CampaignInfo> campaignInfos = mOrderIndex.getAllMaterialCampaigns();
        if (campaignInfos.size() > 0) {
            String name = "";
            String description = "";
            for (int i = 0; i < campaignInfos.size(); i++) {
                CampaignInfo campaignInfo = campaignInfos.get(i);
                name += campaignInfo.getName() + ";";
                description += campaignInfo.getName() + "：" + campaignInfo.getDescription() + "\r\n";
            }
            if (!TextUtils.isEmpty(name)) {  //显示有效折扣
                show(name);
                showCampaignsAlert(description);
            } else {
                hideCampaigns();
            }
        } else {
            hideCampaigns();
        }
    }

    /**
     * The null check covers calls made while the view is not bound, such as from the sync
     * callback.
     */
    protected void hideCampaigns() {
        if (rl_campaigns != null) {
            rl_campaigns.setVisibility(View.GONE);
        }
    }

    protected void show(String campaigns) {
        if (tv_campaigns != null) {
            tv_campaigns.setText(campaigns);
        }
    }

    /**
     * The alert appears only for new orders, only while showCamsOnNewOrder is true, and only when
     * the shop has not turned off the campaign alert setting.
     */
    protected void showCampaignsAlert(String campaigns) {
        if (showCamsOnNewOrder && !isFixOrder
                && !mSettingPref.hide_campaign_alert().get()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(campaigns)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Click
    protected void rlClick() {
        // Opens the campaign list with extra type 0.
        CampaignActivity_.intent(getContext()).extra("type", 0).start();
    }

    /**
     * Returns quietly if the views or mOrderIndex are missing, since item callbacks can call this
     * at any time. The count is capped: 42 detail lines show "42", and 120 show "99+".
     */
    public void refreshOrderedCountAndTotal() {
        if (mNumTextView == null || mAmountTextView == null) return;
        if (mOrderIndex == null) return;
        mNumTextView.setText(mOrderIndex.getOrderDetailMap().size() > 99 ? "99+" : mOrderIndex.getOrderDetailMap().size() + "");
        mAmountTextView.setText(getSupportString(R.string.fragment_pending_submission_detail_subtotal_title,
                mOrderIndex.getTotal()));
    }


    @Click(resName = "selected_button")
    protected void selected() {
        // Progress is shown first, and every exit path below hides it again with
        // showProgress(false, ...).
        showProgress(true, R.string.processing);
        if (mOrderIndex.getOrderDetailMap().values().size() == 0) {
            showProgress(false, getString(R.string.fragment_pending_submission_no_order_data_prompt_1));
            return;
        }
        // Captures the total exactly as it is displayed, so the preview shows the same figure.
        final String showAmountString = mAmountTextView.getText().toString();
        checkOrderRules(showAmountString);
    }

    /**
     * Checks run in a fixed order: per-material limits first, then the stored order rules. The
     * first mismatch message hides the progress and stops the submit, so nothing is cached.
     */
    protected void checkOrderRules(final String showAmountString) {
        String materialRuleMismatch = checkMaterialRuleMismatch();
        if (!TextUtils.isEmpty(materialRuleMismatch)) {
            showProgress(false, materialRuleMismatch);
            return;
        }
        if (extraAddOrderFlg) {
            // Gifts are cleared before the rules run, so type 5 rebuilds them from the current
            // quantities on every submit.
            mOrderIndex.clearGifts();

            for (OrderRuleInfo orderRule : mSQLiteHelper.getOrderRules()) {
                // Types 1 and 2 can block the order; type 5 only adds gift lines. Any other rule
                // type is ignored here.
                switch (orderRule.getType()) {
                    case 1: {
                        String mismatch = checkOrderRuleOneMismatch(orderRule);
                        if (!TextUtils.isEmpty(mismatch)) {
                            showProgress(false, mismatch);
                            return;
                        }
                        break;
                    }
                    case 2: {
                        String mismatch = checkOrderRuleTwoMismatch(orderRule);
                        if (!TextUtils.isEmpty(mismatch)) {
                            showProgress(false, mismatch);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        checkOrderRuleFiveAddGiftDetails(orderRule);
                        break;
                    }
                }
            }
        }
        // The checked details, the time and the add flag are cached before control passes to the
        // activity's preview.
        mSQLiteHelper.setCachedOrderDetails(mOrderIndex.getOrderDetailMap().values());
        mAppPref.edit().cachedOrderDetailTime().put(System.currentTimeMillis())
                .cachedOrderDetailAddFlg().put(extraAddOrderFlg ? 1L : 0L)
                .apply();

        if (getActivity() != null && getActivity() instanceof OrderActivity)
            ((OrderActivity) getActivity()).previewOrder(showAmountString, isFixOrder);

        showProgress(false, null);
    }

    /**
     * Refreshes the page in view (the second page when currentPage is 1, the first otherwise) and
     * the search list's checked state after a detail screen returns. Any exception is printed and
     * otherwise ignored.
     */
    public void activityResultRefreshDate() {
        try {
            if (currentPage != 1) {
                mMaterialsViewPagerFragment.refreshDate();
            } else {
                mCollectViewPageFragment.refreshDate();
            }
            mSearchNewOrderAdapter.refreshChecked();
            mSearchNewOrderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MaterialsViewPagerFragment mMaterialsViewPagerFragment = null;
    private CollectViewPageFragment mCollectViewPageFragment = null;

    /**
     * Left margin that centres the indicator bitmap within one tab.
     */
    private int offset = 0;// 动画图片偏移量

    /* 每个标签平分1/2，初始化图片平移位置为1/2 */
    private void InitImageView() {
        // The bitmap is decoded only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.tab_selected_bg).getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        offset = (dm.widthPixels / PAGE_SIZE - bmpW) / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        mImageView.setImageMatrix(matrix);
    }

    /**
     * Supplies the two prebuilt child fragments through the activity's support fragment manager.
     */
    public class OrderFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        public OrderFragmentStatePagerAdapter() {
            super(getActivity().getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                default:
                case 0:
                    return mMaterialsViewPagerFragment;
                case 1:
                    return mCollectViewPageFragment;
            }
        }

        @Override
        public int getCount() {
            return PAGE_SIZE;
        }

    }

    // 设置索引值
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * One tab width, read once from offset and bmpW. With the 170 and 200 example this is 170
         * * 2 + 200 = 540.
         */
        private int tabStep = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        public void onPageSelected(final int position) {

            // Slides from the old tab's x to the new one; going from page 0 to page 1 moves from 0
            // to 540. currentPage is updated at once, while the end handler uses the captured
            // position.
            TranslateAnimation animation = new TranslateAnimation(tabStep * currentPage, tabStep * position, 0, 0);
            currentPage = position;
            // fillAfter keeps the indicator at its end point, because a TranslateAnimation does
            // not move the view itself.
            animation.setFillAfter(true);
            animation.setDuration(300);

            mImageView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {

                }

                @Override
                public void onAnimationRepeat(Animation anim) {

                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    // After the slide, reloads the data of the page now shown and sets the tab
                    // label colours to match.
                    switch (position) {
                        case 0:
                            mMaterialsViewPagerFragment.refreshDate();
                            mMaterialsSearchTextView.setTextColor(selectedColor);
                            mPendingSubmissionTextView.setTextColor(unSelectedColor);
                            break;
                        case 1:
                            mCollectViewPageFragment.refreshDate();
                            mPendingSubmissionTextView.setTextColor(selectedColor);
                            mMaterialsSearchTextView.setTextColor(unSelectedColor);
                            break;
                    }

                }
            });
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        public void onPageScrollStateChanged(int state) {

        }

    }

    private int bmpW;// 动画图片宽度

    /**
     * Handles taps and quantity edits in the search result list and writes them into mOrderIndex.
     */
    private NewOrderListItem.Callbacks mSearchItemCallbacks = new NewOrderListItem.Callbacks() {
        @Override
        public boolean onItemClick(MaterialInfo materialInfo, double applyNum, EditText editText) {
            // When the custom keyboard is open, the tap only closes it and is consumed (true).
            // After hiding, the visibility test passes, so a positive quantity is checked and any
            // warning shown. Returns false otherwise.
            if (mSoftKeyboard.getVisibility() == View.VISIBLE) {
                mSoftKeyboard.setVisibility(View.GONE);
                if (applyNum > 0 && mSoftKeyboard.getVisibility() != View.VISIBLE)
                    showMultipleToast(materialInfo, applyNum, editText);
                return true;
            }
            return false;
        }

        @Override
        public void onNumClick(MaterialInfo materialInfo, EditText editText) {
            // The system input method is hidden before the custom keyboard is bound, so only one
            // keyboard takes input.
            if (getActivity() != null)
                ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchLayout.getWindowToken(), 0);
            mSoftKeyboard.bind(editText);
        }

        @Override
        public void afterNumChanged(MaterialInfo materialInfo, double applyNum, EditText editText) {
            // Warnings appear only while the custom keyboard is hidden. mOrderIndex is updated
            // before the totals are redrawn, so the bar shows the new quantity.
            if (applyNum > 0 && mSoftKeyboard.getVisibility() != View.VISIBLE)
                showMultipleToast(materialInfo, applyNum, editText);
            mOrderIndex.processNumChangeByMaterial(materialInfo, applyNum);
            refreshOrderedCountAndTotal();
        }

        @Override
        public void onFavClicked(MaterialInfo materialInfo, CheckBox favBox) {
            mSearchNewOrderAdapter.refreshChecked();
        }

        @Override
        public void onClickMaterial(MaterialInfo materialInfo, DailyOrderDetailInfo inInfo, boolean checked) {
            try {
                // The manifest flag (default true) controls whether tapping a material opens its
                // detail screen. The material and its order line go as JSON strings, with an empty
                // string when the material has no order line.
                if (MetaDataUtils.getAppMetaDataBoolean(getContext(), "show_material_detail", true)) {
                    MaterialDetailActivity_.intent(getActivity()).materialJson(materialInfo.asJSON(false).toString()).dailyOrderDetailJson(inInfo == null ? "" : inInfo.asJSON(false).toString()).checked(checked).startForResult(MATERIAL_DETAIL);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the first limit message found, or null when every ordered material passes. Materials
     * missing from the index are skipped, and a limit of zero or less is not enforced. Multiples
     * are compared at two decimals by scaling by 100. For example, 2.5 with multiple 0.5 gives 250
     * % 50 = 0 and passes, while 3 with multiple 2 gives 300 % 200 = 100 and fails.
     */
    private String checkMaterialRuleMismatch() {
        for (DailyOrderDetailInfo detailInfo : mOrderIndex.getOrderDetailMap().values()) {
            MaterialInfo materialInfo = mOrderIndex.getAllMaterialIndexByCode().get(detailInfo.getMaterialCode());
            if (materialInfo != null) {
                double multipleNum = materialInfo.getMultiple();
                double minNum = materialInfo.getMinNum();
                double maxNum = materialInfo.getMaxNum();
                double applyNum = detailInfo.getApplyNum();
                if (multipleNum > 0 && (Arith.round(applyNum * 100) % Arith.round(multipleNum * 100)) >= 1e-6) {
                    return getSupportString(R.string.daily_order_order_rule_mutiple_dismatch,
                            materialInfo.getMaterialName(), multipleNum);
                }
                if (minNum > 0 && applyNum < minNum) {
                    return getSupportString(R.string.daily_order_order_rule_min_num_dismatch,
                            materialInfo.getMaterialName(), minNum);
                }
                if (maxNum > 0 && applyNum > maxNum) {
                    return getSupportString(R.string.daily_order_order_rule_max_num_dismatch,
                            materialInfo.getMaterialName(), maxNum);
                }
            }
        }
        return null;
    }

    /**
     * 商品未达到最小数量
     */
    private String checkOrderRuleOneMismatch(OrderRuleInfo orderRule) {
        JSONObject conditionsJson = orderRule.getConditions();
        if (conditionsJson == null) return null;

        JSONArray materialsArray = conditionsJson.optJSONArray("materials");
        if (materialsArray == null || materialsArray.length() == 0) return null;

        double num = conditionsJson.optDouble("num", 0);
        if (Arith.equals(num, 0, 6)) return null;

        StringBuilder materialNameBuilder = new StringBuilder();
        double numSum = 0;
        for (int i = 0; i < materialsArray.length(); i++) {
            JSONObject materialJsonObject = materialsArray.optJSONObject(i);
            if (materialJsonObject == null) continue;
            if (mSQLiteHelper.getMaterialByMaterialCode(materialJsonObject.optString("material_code")) == null)
                continue;

            materialNameBuilder.append(materialNameBuilder.length() == 0 ? "" : ",\n")
                    .append(materialJsonObject.optString("material_name"));
            DailyOrderDetailInfo detailInfo = mOrderIndex.getOrderDetailByCode(materialJsonObject.optString("material_code"));
            if (detailInfo != null) {
                numSum = Arith.add(numSum, detailInfo.getApplyNum());
            }
        }
        if (TextUtils.isEmpty(materialNameBuilder.toString())) return null;

        if (numSum < num) {
            return getSupportString(R.string.daily_order_order_rule_one_dismatch, materialNameBuilder.toString(), num);
        }

        return null;
    }

    /**
     * A组商品数量与B组商品数量不匹配
     */
    private String checkOrderRuleTwoMismatch(OrderRuleInfo orderRule) {
        JSONObject conditionsJson = orderRule.getConditions();
        if (conditionsJson == null) return null;

        JSONArray aMaterialsArray = conditionsJson.optJSONArray("materialsA");
        if (aMaterialsArray == null || aMaterialsArray.length() == 0) return null;

        JSONArray bMaterialsArray = conditionsJson.optJSONArray("materialsB");
        if (bMaterialsArray == null || bMaterialsArray.length() == 0) return null;

        StringBuilder aMaterialNameBuilder = new StringBuilder();
        double aNumSum = 0;
        for (int i = 0; i < aMaterialsArray.length(); i++) {
            JSONObject materialJsonObject = aMaterialsArray.optJSONObject(i);
            if (materialJsonObject == null) continue;
            if (mSQLiteHelper.getMaterialByMaterialCode(materialJsonObject.optString("material_code")) == null)
                continue;

            aMaterialNameBuilder.append(aMaterialNameBuilder.length() == 0 ? "" : ",\n")
                    .append(materialJsonObject.optString("material_name"));
            DailyOrderDetailInfo detailInfo = mOrderIndex.getOrderDetailByCode(materialJsonObject.optString("material_code"));
            if (detailInfo != null) {
                aNumSum = Arith.add(aNumSum, detailInfo.getApplyNum());
            }
        }

        StringBuilder bMaterialNameBuilder = new StringBuilder();
        double bNumSum = 0;
        for (int i = 0; i < bMaterialsArray.length(); i++) {
            JSONObject materialJsonObject = bMaterialsArray.optJSONObject(i);
            if (materialJsonObject == null) continue;
            if (mSQLiteHelper.getMaterialByMaterialCode(materialJsonObject.optString("material_code")) == null)
                continue;

            bMaterialNameBuilder.append(bMaterialNameBuilder.length() == 0 ? "" : ",\n")
                    .append(materialJsonObject.optString("material_name"));
            DailyOrderDetailInfo detailInfo = mOrderIndex.getOrderDetailByCode(materialJsonObject.optString("material_code"));
            if (detailInfo != null) {
                bNumSum = Arith.add(bNumSum, detailInfo.getApplyNum());
            }
        }
        if (TextUtils.isEmpty(aMaterialNameBuilder.toString())) return null;
        if (TextUtils.isEmpty(bMaterialNameBuilder.toString())) return null;

        // Packages whose name contains ".ruyi" only require A not to exceed B; all others require
        // A to equal B within six decimals. For example, A = 3 and B = 5 passes the first test and
        // fails the second.
        if (mApp.getPackageName().contains(".ruyi")) {
            if (Arith.compareTo(aNumSum, bNumSum) > 0) {
                return getSupportString(R.string.daily_order_order_rule_two_dismatch_ruyi, aMaterialNameBuilder.toString(), bMaterialNameBuilder.toString());
            }
        } else {
            if (!Arith.equals(aNumSum, bNumSum, 6)) {
                return getSupportString(R.string.daily_order_order_rule_two_dismatch, aMaterialNameBuilder.toString(), bMaterialNameBuilder.toString());
            }
        }
        return null;
    }

    /**
     * 商品购买一定数量，送相应数量的商品
     */
    private void checkOrderRuleFiveAddGiftDetails(OrderRuleInfo orderRule) {
        JSONObject conditionsJson = orderRule.getConditions();
        if (conditionsJson == null) return;

        JSONArray aMaterialsArray = conditionsJson.optJSONArray("materialsA");
        if (aMaterialsArray == null || aMaterialsArray.length() == 0) return;

        JSONArray bMaterialsArray = conditionsJson.optJSONArray("materialsB");
        if (bMaterialsArray == null || bMaterialsArray.length() == 0) return;

        double num = conditionsJson.optDouble("num", 0);
        if (Arith.equals(num, 0, 6)) return;

        double aNumSum = 0;
        for (int i = 0; i < aMaterialsArray.length(); i++) {
            JSONObject materialJsonObject = aMaterialsArray.optJSONObject(i);
            if (materialJsonObject == null) continue;
            if (mSQLiteHelper.getMaterialByMaterialCode(materialJsonObject.optString("material_code")) == null)
                continue;

            DailyOrderDetailInfo detailInfo = mOrderIndex.getOrderDetailByCode(materialJsonObject.optString("material_code"));
            if (detailInfo != null) {
                aNumSum = Arith.add(aNumSum, detailInfo.getApplyNum());
            }
        }

        double bNumSum = Arith.mul(aNumSum, num);
        int math = conditionsJson.optInt("math", 0);
        switch (math) {
            case 1: {
                bNumSum = Arith.round(bNumSum, 0);
                break;
            }
            case 2: {
                bNumSum = Arith.ceil(bNumSum, 0);
                break;
            }
            case 3: {
                bNumSum = Arith.floor(bNumSum, 0);
                break;
            }
        }
        if (Arith.equals(bNumSum, 0, 6)) return;

        // 只赠送B组中的第一个商品
        for (int i = 0; i < 1; i++) {
            // If the first B entry is null or not in the local database, no gift is added for this
            // rule.
            JSONObject materialJsonObject = bMaterialsArray.optJSONObject(i);
            if (materialJsonObject == null) continue;

            MaterialInfo materialInfo = mSQLiteHelper.getMaterialByMaterialCode(materialJsonObject.optString("material_code"));
            if (materialInfo == null) continue;
            mOrderIndex.addGiftOrderDetail(materialInfo, bNumSum);

        }
    }

    /**
     * Builds at most one warning for the quantity just entered. Later checks overwrite earlier
     * ones, so a stock limit message replaces a minimum message, which replaces a multiple
     * message. With a message the field turns red and a centred toast appears; otherwise the field
     * goes back to black.
     */
    public void showMultipleToast(MaterialInfo materialInfo, double applyNum, EditText editText) {
        if (materialInfo != null) {
            String message = "";
            double multipleNum = materialInfo.getMultiple();
            double minNum = materialInfo.getMinNum();
            if (multipleNum > 0 && (Arith.round(applyNum * 100) % Arith.round(multipleNum * 100) >= 1e-6))
                message = getSupportString(R.string.daily_order_order_rule_mutiple_dismatch,
                        materialInfo.getMaterialName(), multipleNum);
            if (minNum > 0 && applyNum < minNum)
                message = getSupportString(R.string.daily_order_order_rule_min_num_dismatch,
                        materialInfo.getMaterialName(), minNum);

            // The stock limit applies only under the same new-order condition used for the button
            // label. A limit that cannot be parsed as a number is ignored.
            if ((mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1) && !TextUtils.isEmpty(materialInfo.getStockLimitNum()) && materialInfo.getStockLimitNum() != "null") {
                try {
                    Double stockLimitNum = Double.valueOf(materialInfo.getStockLimitNum());
                    if (applyNum > stockLimitNum) message = getSupportString(R.string.daily_order_order_rule_max_num_dismatch,
                            materialInfo.getMaterialName(), stockLimitNum);
                } catch (NumberFormatException e) {

                }
            }
            if (!TextUtils.isEmpty(message)) {
                editText.setTextColor(Color.RED);
                ToastUtils.showToast(getContext(), message, Gravity.CENTER);
            } else {
                editText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Reports false before the views are bound.
     */
    public boolean isSearchViewVisible() {
        if (mSearchLayout == null) return false;

        return mSearchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Closing search hides the system input method and restores the order layout. It then reloads
     * the page in view and the totals, because quantities may have changed in the search list.
     */
    public void hideSearchView() {
        if (getActivity() != null)
            ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchLayout.getWindowToken(), 0);
        mOrderLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.GONE);
        switch (currentPage) {
            case 0:
                mMaterialsViewPagerFragment.refreshDate();
                break;
            case 1:
                mCollectViewPageFragment.refreshDate();
                break;
        }
        refreshOrderedCountAndTotal();
    }
}
