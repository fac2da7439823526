/*
 * Shows one material as a row in a new-order list: name, spec, image, stock, minimum, recommended
 * and applied quantity, price, memo icon, favourite box and a quantity field with add and less
 * buttons. bind() stores the material, looks up its order detail and campaigns in the shared
 * NewOrderIndex bean, and then setView() fills every widget, ending with the price, memo and
 * text-colour helpers. User actions leave through Callbacks, which defaults to a no-op
 * implementation, while favourite and memo changes are written straight into NewOrderIndex. The
 * quantity field takes no keyboard input and changes only through the step buttons or the
 * callbacks. setBaseURL, setShowPrice and setShowMaterialImage only take effect on the next bind.
 */
package cn.valrolor.shopkeeper.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import cn.valrolor.shopkeeper.CampaignActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;

import com.pridevel.util.Arith;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 每個原材料顯示的內容。
 */
@EViewGroup(R.layout.item_new_order_material)
public class NewOrderListItem extends LinearLayout {
    @ViewById
    MaterialImageView mMaterialImg;// 材料图片
    @ViewById
    ImageView mHasImageView;
    @ViewById
    TextView mNameView;// 材料的名稱
    @ViewById
    TextView mStandardName;// 材料的規格
    @ViewById
    TextView mApplyNumView;// 需求量of原材料
    /**
     * Shown only when the recommend preference is on and the material's recommended number is
     * above zero.
     */
    @ViewById
    TextView mRecommendNumView;
    /**
     * Step buttons; the stock handling in setView makes them INVISIBLE when stock is zero or
     * cannot be parsed.
     */
    @ViewById
    View add;
    @ViewById
    ImageView campaign;
    @ViewById
    View less;
    @ViewById
    TextView mStockLimitNumView;// 库存数量
    @ViewById
    TextView mMinNumView;// 最小购买数量
    @ViewById
    CheckBox checkBox;
    /**
     * afterViews sets its input type to TYPE_NULL, so text changes only through changeNum or the
     * callbacks; empty text is read as 0.
     */
    @ViewById
    EditText mNumView;// 需求量of原材料
    @ViewById
    ImageView mMemoView;
    @ViewById
    TextView mUnitView;
    @ViewById
    TextView mOrgPriceView;// 原价
    /**
     * Both are set in bind; mDetail is null while the material has no detail line in the current
     * order.
     */
    protected MaterialInfo mMaterial;
    protected DailyOrderDetailInfo mDetail;
    private boolean ShowPrice;
    //是否显示图片
    private boolean ShowMaterialImage;
    /**
     * Null or empty hides the campaign icon; the lookup map returns null for a code it does not
     * hold.
     */
    protected ArrayList<CampaignInfo> mCampaigns;
    @Pref
    SettingPref_ mSettingPref;


    @App
    MainApplication mApp;


    public interface Callbacks {

        public void onClickMaterial(MaterialInfo material, DailyOrderDetailInfo detail, boolean checked);

        public void onFavClicked(MaterialInfo mMaterial, CheckBox mCheckBox);

        public void onNumClick(MaterialInfo material, EditText numView);

        public void afterNumChanged(MaterialInfo material, double applyNum, EditText view);

        /**
         * The click handler in afterViews ignores the returned value.
         */
        public boolean onItemClick(MaterialInfo material, double applyNum, EditText view);
    }


    @Pref
    AppPref_ mAppPref;

    /**
     * No-op implementation, so mCallbacks is never null and handlers can call it without checks.
     */
    private static final Callbacks dummyCallbacks = new Callbacks() {
        @Override
        public void onClickMaterial(MaterialInfo material, DailyOrderDetailInfo detail, boolean checked) {

        }

        @Override
        public void onFavClicked(MaterialInfo mMaterial, CheckBox mCheckBox) {

        }

        @Override
        public void onNumClick(MaterialInfo material, EditText numView) {

        }

        @Override
        public void afterNumChanged(MaterialInfo material, double applyNum, EditText view) {

        }

        @Override
        public boolean onItemClick(MaterialInfo material, double applyNum, EditText view) {
            return false;
        }
    };

    protected Callbacks mCallbacks = dummyCallbacks;
    @Bean
    NewOrderIndex mOrderIndex;
    /**
     * Favourite state given to bind; it drives the checkbox and is passed on to onClickMaterial.
     */
    private boolean mChecked;
    /**
     * Created in bind, so bind must run before an add or less click formats a value with it.
     */
    private DecimalFormat df;
    /**
     * BaseURL is prefixed to thumbnail paths in builds without ".ruyi"; CdnURL is prefixed to
     * material image paths in ".ruyi" builds. Both stay empty until setBaseURL is called.
     */
    private String BaseURL = "";
    private String CdnURL = "";

    public NewOrderListItem(Context context) {
        super(context);
    }

    public NewOrderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setBaseURL(String baseURL, String cdnURL) {
        BaseURL = baseURL;
        CdnURL = cdnURL;
    }


    public void setShowMaterialImage(boolean mShowMaterialImage) {
        this.ShowMaterialImage = mShowMaterialImage;
    }

    public void setShowPrice(boolean showPrice) {
        this.ShowPrice = showPrice;
    }

    /**
     * Returns this so the caller can bind and use the row in one expression; the order detail and
     * campaigns are looked up by material code at this point.
     */
    public NewOrderListItem bind(MaterialInfo material, boolean checked) {
        df = new DecimalFormat("0.00");
        mMaterial = material;
        mDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
        mCampaigns = mOrderIndex.getAllMaterialCampaignIndexByCode().get(mMaterial.getMaterialCode());
        mChecked = checked;
        setView();
        return this;
    }

    protected void setView() {
        mNameView.setText(this.mMaterial.getMaterialName());
        mNameView.setSelected(true);

        // Materials that the index marks with isMaterialB are drawn in grey, all others in black.
        if (mOrderIndex.isMaterialB(mMaterial)) {
            mNameView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        } else {
            mNameView.setTextColor(getResources().getColor(android.R.color.black));
        }
        if (!(mAppPref.show_recommend_num().get() && mMaterial.getRecommendNum() > 0)) {
            mRecommendNumView.setText("");
            mRecommendNumView.setVisibility(GONE);
        } else {
            mRecommendNumView.setText(mApp.getString(R.string.recommend_num, mMaterial.getRecommendNum(), mMaterial.getUnit()));
            mRecommendNumView.setVisibility(VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or not a
        // campaign exists.
        campaign.setVisibility(mCampaigns == null || mCampaigns.size() == 0 ? INVISIBLE : VISIBLE);
        campaign.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the campaign list from the index again at click time instead of using
                // mCampaigns from bind.
                CampaignActivity_.intent(getContext()).extra("type", 2).CampaignList
                        (mOrderIndex.getAllMaterialCampaignIndexByCode().get(mMaterial.getMaterialCode())).start();
            }
        });
        //处理如意的 商品
        //先处理. 再处理规格 然后处理图片
        boolean inputBlocked;
        // Builds whose package name contains ".ruyi" show stock, minimum quantity and CDN images.
        // inputBlocked becomes true when input must be blocked because stock is zero or unreadable.
        if (mApp.getPackageName().contains(".ruyi")) {
            // Starts unblocked; only a zero or unparseable stock value below sets it to true.
            inputBlocked = false;
            // 处理 库存
            if (mMaterial.getStockLimitNum() == null || TextUtils.isEmpty(mMaterial.getStockLimitNum()) || "null".equals(mMaterial.getStockLimitNum())) {
                mStockLimitNumView.setVisibility(GONE);
                less.setVisibility(VISIBLE);
                add.setVisibility(VISIBLE);
            } else {
                try {
                    // A non-numeric string throws NumberFormatException here and lands in the
                    // catch branch.
                    Double stock = Double.valueOf(mMaterial.getStockLimitNum());
                    // Rounds to two decimals and drops trailing zeros, for example "12.345" gives
                    // "12.35" and "5.0" gives "5".
                    String num = new DecimalFormat("0.##").format(Arith.round(stock, 2));
                    // Values below one millionth, negatives included, count as no stock; for
                    // example "-2" is shown as "0" and blocks input.
                    if (stock < 0.000001) {
                        //如果没有库存 隐藏增加和减号 设置可以录入为false
                        less.setVisibility(INVISIBLE);
                        add.setVisibility(INVISIBLE);
                        num = "0";
                        inputBlocked = true;
                    } else {
                        less.setVisibility(VISIBLE);
                        add.setVisibility(VISIBLE);
                    }
                    mStockLimitNumView.setText(mApp.getString(R.string.stock_limit_num, num, mMaterial.getUnit()));
                    mStockLimitNumView.setVisibility(VISIBLE);
                } catch (NumberFormatException e) {
                    // An unreadable stock value hides the buttons and the stock text and blocks
                    // input.
                    less.setVisibility(INVISIBLE);
                    add.setVisibility(INVISIBLE);
                    mStockLimitNumView.setVisibility(GONE);
                    inputBlocked = true;
                }
            }
            mHasImageView.setVisibility(VISIBLE);
            // 判断是否有图片
            if (TextUtils.isEmpty(mMaterial.getThumbnail())) {
                mHasImageView.setImageResource(R.drawable.has_no_img);
            } else {
                mHasImageView.setImageResource(R.drawable.has_img);
            }


            //处理 商品 名称

            mNameView.setText(mMaterial.getMaterialName());
            // 处理 规格
            if (!TextUtils.isEmpty(mMaterial.getStandardName())) {
                mStandardName.setVisibility(VISIBLE);
                mStandardName.setText(getResources().getString(R.string.new_order_material_detail_standard_name, mMaterial.getStandardName()));
            } else {
                mStandardName.setVisibility(GONE);
                mStandardName.setText("");
            }
            // 处理 图片
            mMaterialImg.setVisibility(GONE);
            mHasImageView.setVisibility(GONE);
            mMaterialImg.setVisibility(VISIBLE);
            // An empty image path binds null; otherwise the CDN prefix is joined to the path.
            if (TextUtils.isEmpty(mMaterial.getMaterialImg())) {
                mMaterialImg.bind(null);
            } else {
                mMaterialImg.bind(CdnURL + mMaterial.getMaterialImg());
            }
            //处理 最小 购买数量
            mMinNumView.setVisibility(VISIBLE);
            mMinNumView.setText(getResources().getString(R.string.min_num, mMaterial.getMinNum(), mMaterial.getUnit()));


        } else {
            mHasImageView.setVisibility(GONE);
            // The production place is only appended when a standard name exists: "500g" with place
            // "Yunnan" gives "500g\nYunnan", while an empty standard name gives "" and hides the
            // view.
            String standard = TextUtils.isEmpty(mMaterial.getStandardName()) ? "" : mMaterial.getStandardName() +
                    "\n" + (TextUtils.isEmpty(mMaterial.getProductionPlace()) ? "" : mMaterial.getProductionPlace());
            mStandardName.setText(standard);
            mStandardName.setVisibility(TextUtils.isEmpty(standard) ? GONE : VISIBLE);
            // The image is shown only when the show-image flag is on and the thumbnail path is not
            // empty.
            if (ShowMaterialImage) {
                if (!TextUtils.isEmpty(mMaterial.getThumbnail())) {
                    mMaterialImg.setVisibility(VISIBLE);
                    mMaterialImg.bind(BaseURL + mMaterial.getThumbnail());

                    Log.e("image", "path:" + BaseURL + mMaterial.getThumbnail());
                } else {
                    mMaterialImg.setVisibility(GONE);
                }
            } else {
                mMaterialImg.setVisibility(GONE);
            }
            inputBlocked = false;
        }
        //此订单 的 商品信息。

        if (mDetail != null) {
            // A nonzero quantity gets the selected background, the same one focusChangeOnNumView
            // uses for a focused field.
            if (mDetail.getApplyNum() != 0) {
                mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);

            } else {
                mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
            }

            mNumView.setText(Formatter.decimalDotTwo.format(mDetail.getApplyNum()));
            // With no order yet, or pay_flg equal to 1, the field stays enabled even when input is
            // blocked and the applied count is hidden. Otherwise the field is enabled only when
            // input is not blocked, and the applied count is fixNum minus addNum, for example 10 -
            // 3 shows 7, and it is shown only when above zero.
            if (mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1) {
                mNumView.setEnabled(true);
                //如果 已经 是 0，没有库存 在录入的时候隐藏
                mNumView.setVisibility(inputBlocked && mDetail.getApplyNum() == 0 ? INVISIBLE : VISIBLE);
                mApplyNumView.setText(getContext().getString(R.string.applied_num, 0.0F));
                mApplyNumView.setVisibility(View.GONE);
            } else {
                mNumView.setEnabled(!inputBlocked);
                //如果 已经 是 0，没有库存 在录入的时候隐藏
                mNumView.setVisibility(inputBlocked && mDetail.getApplyNum() == 0 ? INVISIBLE : VISIBLE);
                //查询出后台的 订货数量。
                mApplyNumView.setText(getContext().getString(R.string.applied_num, mDetail.getFixNum() - mDetail.getAddNum()));
                mApplyNumView.setVisibility(mDetail.getFixNum() - mDetail.getAddNum() > 0 ? VISIBLE : View.GONE);
            }
        } else {
            // Without a detail line the field starts empty and is hidden when input is blocked.
            mNumView.setEnabled(true);
            //如果 已经 是 0，没有库存 在录入的时候隐藏
            mNumView.setVisibility(inputBlocked ? INVISIBLE : VISIBLE);
            mNumView.setText("");
            mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
            mApplyNumView.setText(getContext().getString(R.string.applied_num, 0.0F));
            mApplyNumView.setVisibility(View.GONE);
        }

        checkBox.setChecked(mChecked);
        setPriceViews();
        setMemoView();
        setEditTextColor(mMaterial, mDetail);


    }

    /**
     * Looks up the detail again from the index on each call instead of using mDetail from bind.
     * The detail price is used when a detail exists, otherwise the material's supply price.
     */
    private void setPriceViews() {


        if (ShowPrice) {
            DailyOrderDetailInfo thisDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
            if (thisDetail != null) {

                // The original price is struck through only when it differs from the current
                // price.
                if (thisDetail.getOrg_price() != thisDetail.getPrice()) {
                    mOrgPriceView.setText(getContext().getString(R.string.new_order_material_org_price,
                            thisDetail.getOrg_price()));
                    mOrgPriceView.setPaintFlags(mOrgPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    mOrgPriceView.setText("");
                }
                // The unit comment is appended in brackets, for example unit "box" with comment
                // "12 pcs" gives "box(12 pcs)".
                mUnitView.setText(getContext().getString(R.string.new_order_material_price_and_unit,
                        thisDetail.getPrice(),
                        mMaterial.getUnit() + (!TextUtils.isEmpty(mMaterial.getUnitComment()) ? "(" + mMaterial.getUnitComment() + ")" : "")));

            } else {
                mOrgPriceView.setText("");
                mUnitView.setText(getContext().getString(R.string.new_order_material_price_and_unit,
                        mMaterial.getSupplyPrice(),
                        mMaterial.getUnit() + (!TextUtils.isEmpty(mMaterial.getUnitComment()) ? "(" + mMaterial.getUnitComment() + ")" : "")));
            }

        } else {
            mOrgPriceView.setText("");
            mUnitView.setText(getContext().getString(R.string.new_order_material_item_unit,
                    mMaterial.getUnit() + (!TextUtils.isEmpty(mMaterial.getUnitComment()) ? "(" + mMaterial.getUnitComment() + ")" : "")));
        }

    }

    /**
     * The memo icon shows only when the memo setting is on and the material has a detail line; the
     * filled icon means a memo is stored. In every other case the icon is INVISIBLE.
     */
    private void setMemoView() {
        if (mSettingPref.order_detail_memo().get()) {
            DailyOrderDetailInfo thisDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
            if (thisDetail != null) {
                if (!TextUtils.isEmpty(thisDetail.getMemo())) {
                    mMemoView.setImageResource(
                            R.drawable.ic_edit_memo);
                } else {
                    mMemoView.setImageResource(
                            R.drawable.ic_edit_memo_empty);
                }
                mMemoView.setVisibility(View.VISIBLE);
                return;
            }
        }
        mMemoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the quantity text red when it is not a whole multiple of the material's multiple or is
     * below its minimum. With no material or no detail it returns early and the colour is left as
     * it was.
     */
    private void setEditTextColor(MaterialInfo materialInfo, DailyOrderDetailInfo thisDetail) {
        if (materialInfo == null || thisDetail == null) {
            return;
        }

        // 倍量的字体颜色改为红色
        double multiple = materialInfo.getMultiple();
        double min_num = materialInfo.getMinNum();
        double applyNum = thisDetail.getApplyNum();

        boolean notMultiple = false;
        if (multiple > 0.0) {
            // 有倍量的 入力个数
            double remainder = Arith.round(applyNum * 100) % Arith.round(multiple * 100);
            if (remainder >= 1e-6) {
                notMultiple = true;
            }
        }

        boolean lessMin = false;
        // For example, minimum 2 with quantity 1.5 is red; a minimum of zero or less is never
        // checked.
        if (min_num > 0.0) {
            // 有最小量的 入力个数
            if (applyNum < min_num) {
                lessMin = true;
            }
        }

        if (notMultiple || lessMin) {
            mNumView.setTextColor(Color.RED);
        } else {
            mNumView.setTextColor(Color.BLACK);
        }

    }

    @Click(R.id.name)
    protected void materialLayout() {
        // In ".ruyi" builds the click is passed on only when a thumbnail exists; in other builds
        // it always is.
        if (!mApp.getPackageName().contains(".ruyi") || !TextUtils.isEmpty(mMaterial.getThumbnail())) {
            mCallbacks.onClickMaterial(mMaterial, mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode()), mChecked);
        }
    }

    @Click
    protected void checkBox() {
        // The favourite set in the index is updated before the callback runs, so the callback sees
        // the new state.
        if (checkBox.isChecked()) {
            mOrderIndex.addFavMaterial(mMaterial.getMaterialCode());
        } else {
            mOrderIndex.removeFavMaterial(mMaterial.getMaterialCode());
        }
        mCallbacks.onFavClicked(mMaterial, checkBox);
    }

    @Click
    protected void editMemo() {
        // Memos can only be edited when the memo setting is on, the material has a detail line and
        // its autoFlg is 0.
        if (!mSettingPref.order_detail_memo().get()) {
            return;
        }
        DailyOrderDetailInfo thisDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
        if (thisDetail != null && (thisDetail.getAutoFlg() == 0)) {
            View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_memo, null);
            final EditText memoView = (EditText) content.findViewById(R.id.text);
            memoView.setText(TextUtils.isEmpty(thisDetail.getMemo()) ? "" : thisDetail.getMemo());

            Dialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.new_order_material_memo_dialog_title, mMaterial.getMaterialName()))
                    .setView(content)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK writes the memo through the index and swaps the icon to match;
                            // Cancel closes without saving.
                            mOrderIndex.processMemoChangeByMaterialCode(mMaterial.getMaterialCode(), memoView.getText().toString());
                            if (!TextUtils.isEmpty(memoView.getText().toString())) {
                                mMemoView.setImageResource(
                                        R.drawable.ic_edit_memo);
                            } else {
                                mMemoView.setImageResource(
                                        R.drawable.ic_edit_memo_empty);
                            }
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Puts the cursor after the existing memo text.
                    memoView.setSelection(memoView.getText().length());

                    memoView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Returns true for hardware Enter key events so they are treated as
                            // handled; editor actions that come without a key event return false.
                            return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                        }
                    });
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggles the soft keyboard as the dialog appears, so the memo can be typed
                    // straight away.
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            dialog.show();
        }
    }

    @AfterViews
    protected void afterViews() {
        // TYPE_NULL stops the soft keyboard, and disabling long click removes the text selection
        // menu. A click anywhere on the row reports the parsed current quantity to onItemClick.
        mNumView.setInputType(InputType.TYPE_NULL);
        mNumView.setLongClickable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onItemClick(mMaterial, getCurrentNum(), mNumView);
            }
        });
    }

    /**
     * Passing null restores the no-op callbacks instead of storing null.
     */
    public void setCallbacks(Callbacks callbacks) {
        if (callbacks != null) {
            mCallbacks = callbacks;
        } else {
            mCallbacks = dummyCallbacks;
        }
    }

    /**
     * 右边的 输入狂
     */
    @Touch(R.id.material_num)
    protected boolean onNumTouch(MotionEvent event, View view) {
        // Reports only on finger up. Returning false leaves the event to the field's own handling,
        // so focus changes still reach focusChangeOnNumView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mCallbacks.onNumClick(mMaterial, mNumView);
        }
        return false;
    }

    /**
     * Empty or unparseable text returns 0.0 instead of throwing.
     */
    private double getCurrentNum() {
        double thisNum = 0.0D;
        try {
            if (!TextUtils.isEmpty(mNumView.getText().toString())) {
                thisNum = Double.parseDouble(mNumView.getText().toString());
            }
        } catch (NumberFormatException localNumberFormatException) {
        }
        return thisNum;
    }


    @FocusChange(R.id.material_num)
    protected void focusChangeOnNumView(View view, boolean hasFocus) {
        // Selects the whole value on focus. A zero quantity gets the highlighted background while
        // focused and the plain one when focus leaves; nonzero values keep the background set in
        // setView.
        if (hasFocus) {
            mNumView.selectAll();
            if (Arith.equals(0.0, getCurrentNum())) {
                mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
            }
        } else {
            if (Arith.equals(0.0, getCurrentNum())) {
                mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
            }
        }
    }


    /**
     * Sends the parsed quantity to the callbacks, then redraws price and memo, which read the
     * detail again from the index.
     */
    protected void afterNumChanged() {
        if (mCallbacks != null) {
            mCallbacks.afterNumChanged(mMaterial, getCurrentNum(), mNumView);
        }
        setPriceViews();
        setMemoView();
    }

    @Click({R.id.add, R.id.less})
    protected void changeNum(View view) {
        double thisNum = getCurrentNum();
        switch (view.getId()) {
            case R.id.less:
                thisNum = doNumSub(thisNum);
                break;
            case R.id.add:
                thisNum = doNumAdd(thisNum);
                break;
            default:
                thisNum = 0.0;
                break;
        }

        // Zero clears the field; other values use two decimals, for example 2.5 becomes "2.50".
        mNumView.setText(Arith.equals(0.0, thisNum) ? "" : df.format(thisNum));
    }

    /**
     * With a multiple, the value is first rounded down to a whole step and then raised one step:
     * multiple 0.5 and 1.2 give floor(2.4) = 2, so 1.5. The 1e-6 keeps an exact multiple such as
     * 1.5 from being read as 2.999 steps. Without a multiple it adds 1.
     */
    protected double doNumAdd(double num) {
        if (mMaterial.getMultiple() > 0.0) {
            return (Math.floor(num / mMaterial.getMultiple() + 1e-6) + 1) * mMaterial.getMultiple();
        } else {
            num += 1;
        }
        return num;
    }

    /**
     * Same step rounding as doNumAdd but one step down: multiple 0.5 and 1.2 give 0.5. The result
     * then goes through checkAddNum, and anything not above zero becomes 0.
     */
    protected double doNumSub(double num) {
        double lowered = 0.0;
        if (mMaterial.getMultiple() > 0.0) {
            double steps = Math.floor(num / mMaterial.getMultiple() + 1e-6);
            lowered = (steps - 1) * mMaterial.getMultiple();
        } else {
            lowered = num - 1;
        }

        lowered = checkAddNum(lowered);

        if (lowered > 0) {
            num = lowered;
        } else {
            num = 0.0;
        }
        return num;
    }

    /**
     * On an existing order with pay_flg other than 1, the manifest meta-data flag
     * "modify_order_only_add_num" on and fixNum above zero, a value below fixNum minus addNum is
     * raised back to it with a toast. For example, fixNum 10 and addNum 3 turn a lowered 6 into 7.
     */
    private double checkAddNum(double num) {
        if (mDetail != null &&
                mOrderIndex.getOrder() != null &&
                mOrderIndex.getOrder().getPay_flg() != 1 &&
                MetaDataUtils.getAppMetaDataBoolean(getContext(),
                        "modify_order_only_add_num", false) &&
                mDetail.getFixNum() > 0 &&
                num < mDetail.getFixNum() - mDetail.getAddNum()) {
            Toast.makeText(getContext(),
                    R.string.daily_order_material_only_add_num, Toast.LENGTH_LONG).show();
            num = mDetail.getFixNum() - mDetail.getAddNum();
        }
        return num;
    }
}
