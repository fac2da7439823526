/*
 * Runs the confirm-and-submit screen for a pending order. afterViews fetches the last order total
 * and asks the server to confirm the order. loadData turns the reply into per-category rows and
 * price fields, and showData fills in the totals, campaigns, memo and image grid. Submitting runs
 * preSubmit's comparison against the last total, then submit's permission check, then
 * refreshSubmitOrderDetails to rebuild the manual lines from the shared NewOrderIndex, then
 * submitOrder to upload images and post the order. show replaces the detail layout with a result
 * panel, and two inner adapters draw the order lines with category headers, struck-through prices,
 * memos and split counts.
 */
package cn.valrolor.shopkeeper.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.valrolor.shopkeeper.BillListActivity_;
import cn.valrolor.shopkeeper.CampaignActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.OrderActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.ViewImageActivity_;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.CategoryInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.ImageUtils;
import cn.valrolor.shopkeeper.util.LimitTimeUtils;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MySectionIndexer;
import cn.valrolor.shopkeeper.view.SplitNumDialogView;
import cn.valrolor.shopkeeper.view.SplitNumDialogView_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.valrolor.shopkeeper.view.WheelView;
import cn.trinea.android.common.util.FileUtils;

import com.pridevel.component.BaseFragment;
import com.pridevel.util.Arith;
import com.pridevel.view.FullHeightListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingSubmissionFragment extends BaseFragment {
    /**
     * Compared with mSettingPref.orderMethod(). Only ORDER_METHOD_MUCH_ORDER shows the
     * expected-date row in afterViews and sends a date in submitOrder. Every other value hides the
     * row and sends a null expect_date.
     */
    private static final int ORDER_METHOD_ONE_ORDER = 1;
    private static final int ORDER_METHOD_MUCH_ORDER = 2;
    MainApplication mApp;

    // 关联 order_code 进行编辑
    String argOrderCode = "";

    /**
     * 是否加单标志
     */
    Boolean extraAddOrderFlg = false;

    // 当前下单总量
    String argTotalCount = "";
    /**
     * When true, showData takes the server's expect date and memo and also preloads picPathList
     * into the image grid. When false, both keep the defaults set in afterViews.
     */
    boolean argIsFixOrder = false;

    AppPref_ mAppPref;

    /**
     * Builds every server request in this screen: create(path), chained put/putFile, then doPost
     * returning a CommonResult whose status is compared with "OK" or "NG".
     */
    WebClientHelper mWebClientHelper;
    Topbar mTopbar;
    SettingPref_ mSettingPref;
    InterfacePref_ mInterfacePref;
    SQLiteHelper mSQLiteHelper;

    ImagesAdapter mImagesAdapter;
    LinearLayout mOrderDetailLayout;
    ViewGroup mAvailableOrderDetailLayout;
    FullHeightListView mFullListView, mNotAvailableFullListView;
    GridView gridview_images;
    ScrollView sv;
    TextView mAmountTextView, mReceivablesTextView, memo, tv_up, tv_down, invoice, text_image_count
            , mExpectDateText, mGoPayHintText, mSubmitPrompt, mSubmitOrderCode, tv_campaigns,
            express_price_view, ht_qty_view, add_order_price_view, mAmountPaidTextView;
    Button mSuccessButton, mGoPayButton;
    LinearLayout express_price_layout, add_order_price_layout, mMemoExtLayout,
            amount_view_layout, mAmountLayoutView, mAmountPaidLayoutView;
    RelativeLayout selected_layout, rl_campaigns, mSubmitArea, mSubmitSuccessLayout,
            mExpectDateLayout;
    /**
     * Shared order state. Its categories drive the section order in loadData, its material index
     * supplies multiples and units, and its order detail map is the source that
     * refreshSubmitOrderDetails serialises for submission.
     */
    NewOrderIndex mOrderIndex; // 新增订货管理器

    /**
     * Image paths preloaded into the grid only when argIsFixOrder is true and the list is
     * non-empty; each one goes through mImagesAdapter.addItem at index 0.
     */
    ArrayList<String> picPathList;
    private FullHeightListViewAdapter mFullAdapter;
    private NotAvailableFullHeightListViewAdapter mNotAvailableFullAdapter;
    /**
     * The manual order lines sent as order_detail by both confirmOrder and submitOrder. Only
     * refreshSubmitOrderDetails assigns it, and it runs from submit, so the call made from
     * afterViews sends the field's initial value.
     */
    private JSONArray jsonOrderDetails;
    /**
     * The array index is meaningful: getIndexOfInvoices maps the shown text back to an index, and
     * getTypeOfInvoice shifts that index down by one with a floor of 0.
     */
    private static final String[] invoices = {"未设置", "不需要发票",
            "普通发票", "增值税发票"};
    /**
     * Request codes passed to startActivityForResult; they tell the picker result started by
     * openFiles apart from the capture result started by openCamera.
     */
    private static final int UPLOAD_IMAGE_FILE_SELECT_CODE = 241;
    private static final int UPLOAD_IMAGE_FILE_CAMERA_CODE = 242;

    /**
     * Set only when getLastOrderPrice gets an OK reply. If the request fails or returns another
     * status it stays 0, and preSubmit then skips both price-alert checks and submits directly.
     */
    private double mLastOrderTotal = 0d;// 最后一次下单总价
    /**
     * Once true, memoClick pre-fills its editor with the memo text currently shown instead of
     * starting empty.
     */
    private boolean isSecondMemo = false;// 是否连续二次点击备注

    // 富文本内容
    private SpannableString spannableString;
    // 输入内容
    private String edInput = "", camName = "";
    /**
     * 是否再次确认提交
     */
    private boolean confirmRefund = false;
    /**
     * Filled by loadData from the confirm reply. orderPriceOrg is shown struck through above
     * orderPriceFix only when it is higher, expressPrice and addOrderPrice rows appear only when
     * positive, and orderPriceFix is the total checked against the last order in preSubmit.
     */
    private double orderPriceOrg = 0d, orderPriceFix = 0d, expressPrice = 0d, addOrderPrice = 0d;
    private String htQty = "", memoFix = "", expect_dateFix = "";
    /**
     * 是否有订货拆分
     */
    private boolean hasSplitNum = false;
    /**
     * Parallel to mDailyOrderDetails: loadData appends one entry per row in the same order as the
     * rows, so FullHeightListViewAdapter can read maxSplitNums.get(position) for the row it draws.
     * Auto rows always get 0.
     */
    private ArrayList<Integer> maxSplitNums = new ArrayList<>();

    /**
     * Sets up the screen once the views exist. It toggles optional rows from app meta-data and
     * settings, seeds the expected date with today, and then runs the two server calls in order.
     * getLastOrderPrice runs first so mLastOrderTotal is known before the user can submit.
     * confirmOrder then loads and shows the order and hides the progress spinner.
     */
    protected void afterViews() {
        if (MetaDataUtils.getAppMetaDataBoolean(getContext(), "show_order_memo_ext", true)) {
            mMemoExtLayout.setVisibility(View.VISIBLE);
        } else {
            mMemoExtLayout.setVisibility(View.GONE);
        }
        mFullListView.setFocusable(false);
        mNotAvailableFullListView.setFocusable(false);
        gridview_images.setFocusable(false);

        // Paired with releaseImageCache in onDestroy and in the OutOfMemoryError retries of the
        // image handlers.
        mApp.initImageCache();

        memo.setHintTextColor(Color.parseColor("#88656566"));
        mExpectDateText.setText(Formatter.date.format(new Date()));
        // Keeps mExpectDate in step with the label so the first confirmOrder sends today's date.
        // Later picks only change the label, which submitOrder reads back.
        mExpectDate = mExpectDateText.getText().toString();
        if (!mSettingPref.show_price_to_shop().get()) {
            // INVISIBLE rather than GONE, so the hidden amount row still takes its space in the
            // layout.
            amount_view_layout.setVisibility(View.INVISIBLE);
        }
        if (mSettingPref.orderMethod().get() != ORDER_METHOD_MUCH_ORDER) {
            mExpectDateLayout.setVisibility(View.GONE);
        } else {
            mExpectDateLayout.setVisibility(View.VISIBLE);
        }
        showProgress(true, R.string.loading);
        getLastOrderPrice();
        confirmOrder();
    }

    /**
     * 取最后一次下单总价
     */
    protected void getLastOrderPrice() {
        try {
            // The order being edited is sent as a one-element array in exclude_order_code; for a
            // new order (argOrderCode empty) null is sent instead. add_order is sent as the string
            // "1" or "0".
            CommonResult result = mWebClientHelper.create("order/get-last-order-price")
                    .put("exclude_order_code", TextUtils.isEmpty(argOrderCode) ? null : new JSONArray().put(argOrderCode))
                    .put("add_order", extraAddOrderFlg ? "1" : "0")
                    .doPost();

            if (TextUtils.equals(result.getStatus(), "OK")) {
                mLastOrderTotal = result.getData().optDouble("total");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "getLastOrderPrice Exception", e);
        }
    }

    protected void confirmOrder() {
        try {
            // Sends the same order fields as submit-order except the images, so the server can
            // price and check the order before it is committed.
            CommonResult result = mWebClientHelper.create("order/comfirm-order")
                    .put("order_code", argOrderCode)
                    .put("expect_date", mExpectDate)
                    .put("memo", edInput)
                    .put("order_detail", jsonOrderDetails)
                    .put("confirm_refund", confirmRefund ? 1 : 0)
                    .put("add_order", extraAddOrderFlg ? "1" : "0")
                    .doPost();
            // Only an OK reply fills the screen. loadData must run before showData because
            // showData reads the price fields, campaign list and indexer that loadData sets.
            if (TextUtils.equals(result.getStatus(), "OK")) {
                loadData(result.getData());
                showData();
            } else if (TextUtils.equals(result.getStatus(), "NG")) {
                String errorCode = result.getErrorCode();
                // For these codes the server also returns an error_material array, and
                // packResultMsg turns it into one line per material under the message. All
                // failures are shown through show(), which swaps the detail list for the result
                // panel with no order code.
                if ("ERR126".equals(errorCode) || "ERR151".equals(errorCode) || "ERR157".equals(errorCode)) {
                    String errorMsg = result.getErrorMsg() + "\n\n" + packResultMsg(result.getData().optJSONArray("error_material"));
                    show(getSupportString(R.string.pre_submitted_order_failed), null, errorMsg, false);
                } else if ("ERR141".equals(errorCode)) {
                    // Marks the failure as a refresh case, so the result button in submitSuccess
                    // finishes the activity instead of returning to the order editor.
                    isRefreshOrderDetail = true;
                    show(getSupportString(R.string.pre_submitted_order_failed), null, result.getErrorMsg(), false);
                } else if ("ERR159".equals(errorCode)) {
                    // 需要退款的订单，需要再次确认
                    showMessage(result.getErrorMsg() + "\r\n" + getSupportString(R.string.pre_submitted_order_failed_need_refund),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag stays true for the rest of this fragment's life, so
                                    // the retried confirm and the later submit-order both send
                                    // confirm_refund=1. Choosing the negative button leaves
                                    // through the activity's back handling instead.
                                    confirmRefund = true;
                                    showProgress(true, R.string.loading);
                                    confirmOrder();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) getContext()).onBackPressed();
                                }
                            });
                } else {
                    show(getSupportString(R.string.pre_submitted_order_failed), null, result.getErrorMsg(), false);
                }
            }
            // Runs after every non-throwing reply, including the failure dialogs. The ERR159 retry
            // shows the spinner again from inside its own click handler.
            showProgress(false, null);
        } catch (Exception e) {
            e.printStackTrace();
            showProgress(false, R.string.internet_error);
        }
    }

    /**
     * Parses the confirm reply into campaigns, price fields and the per-category row list. Rows
     * are grouped first by manual or auto, then by category code, and laid out category by
     * category in the order of mOrderIndex.getCategories(), with manual rows before auto rows
     * within each category. Rows whose category code is not among those categories are never
     * added.
     */
    protected void loadData(JSONObject data) {
        JSONArray jsonArray = data.optJSONArray("campaigns");
        try {
            // If the reply has no campaigns array, optJSONArray returns null, the length call
            // throws, and the catch below just prints it, leaving the campaign list as it was.
            for (int i = 0; i < jsonArray.length(); i++) {
                CampaignInfo campaignInfo = new CampaignInfo();
                campaignInfo.parseJSON(jsonArray.getJSONObject(i));
                camName += campaignInfo.getName() + ";";
                campaignList.add(campaignInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // org.json's optDouble returns NaN for a missing key. A missing express or add-order price
        // then fails the "> 0" checks in showData and its row is hidden.
        orderPriceFix = data.optDouble("orderPriceFix");
        orderPriceOrg = data.optDouble("orderPriceOrg");
        expressPrice = data.optDouble("express_price");
        htQty = data.optString("ht_order_qty");
        addOrderPrice = data.optDouble("add_order_price");
        memoFix = data.optString("memo");
        expect_dateFix = data.optString("expect_date");

        // 自动决定下单的，放在最后
        HashMap<String, ArrayList<DailyOrderDetailInfo>> manualOrderDailyOrderDetails = new HashMap<>();
        HashMap<String, ArrayList<DailyOrderDetailInfo>> autoOrderDailyOrderDetails = new HashMap<>();
        JSONArray array = data.optJSONArray("orderDetails");
        try {
            for (int i = 0; i < array.length(); i++) {
                DailyOrderDetailInfo detailInfo = new DailyOrderDetailInfo().parseJSON(array.getJSONObject(i));
                ArrayList<DailyOrderDetailInfo> items;
                if (detailInfo.isAuto()) {
                    items = autoOrderDailyOrderDetails.get(detailInfo.getCategoryCode());
                } else {
                    items = manualOrderDailyOrderDetails.get(detailInfo.getCategoryCode());
                }
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.add(detailInfo);
                // The list is put back into the map even when it already existed; this matters
                // only for a newly created list, which would otherwise be lost.
                if (detailInfo.isAuto()) {
                    autoOrderDailyOrderDetails.put(detailInfo.getCategoryCode(), items);
                } else {
                    manualOrderDailyOrderDetails.put(detailInfo.getCategoryCode(), items);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, ArrayList<DailyOrderDetailInfo>> categoryOrderDetails = new HashMap<>();
        ArrayList<String> categoryNames = new ArrayList<>();
        ArrayList<Integer> categoryOrderDetailCounts = new ArrayList<>();

        // Cleared so that a second loadData, for example after the ERR159 retry, does not stack
        // rows, sums or split limits on top of the previous ones.
        mDailyOrderDetails.clear();
        mCategoryNumSum.clear();
        maxSplitNums.clear();
        double categoryOrderTotal;
        for (CategoryInfo info : mOrderIndex.getCategories()) {
            ArrayList<DailyOrderDetailInfo> orderDetails = new ArrayList<DailyOrderDetailInfo>();
            // 手动下单快照
            ArrayList<DailyOrderDetailInfo> manualOrderDetails = manualOrderDailyOrderDetails.get(info.getCode());
            categoryOrderTotal = 0d;
            if (manualOrderDetails != null) {
                for (DailyOrderDetailInfo detailInfo : manualOrderDetails) {
                    orderDetails.add(detailInfo);
                    categoryOrderTotal = categoryOrderTotal + detailInfo.getApplyNum();

                    MaterialInfo materialInfo = mOrderIndex.getAllMaterialIndexByCode().get(detailInfo.getMaterialCode());
                    // 根据最小订货数量控制最大拆分次数
                    int num_split_max = Math.min(detailInfo.getMax_num_split(), (int) Math.ceil(detailInfo.getApplyNum() / materialInfo.getMultiple()));
                    maxSplitNums.add(num_split_max);
                    // A single row with a limit above 1 turns on the split column for the whole
                    // list. Nothing in loadData sets the flag back to false.
                    if (num_split_max > 1) {
                        hasSplitNum = true;
                    }
                }
            }

            // 自动下单快照
            ArrayList<DailyOrderDetailInfo> autoOrderDetails = autoOrderDailyOrderDetails.get(info.getCode());
            if (autoOrderDetails != null) {
                for (DailyOrderDetailInfo detailInfo : autoOrderDetails) {
                    orderDetails.add(detailInfo);
                    categoryOrderTotal = categoryOrderTotal + detailInfo.getApplyNum();

                    // Auto rows take a 0 limit so that the maxSplitNums indices stay aligned with
                    // mDailyOrderDetails, and such rows never get a split control.
                    maxSplitNums.add(0);
                }
            }
            mDailyOrderDetails.addAll(orderDetails);
            // Empty categories get no section. Example: categories A with 2 rows, B with none and
            // C with 3 give names [A, C] and counts [2, 3]. The category's apply-num total is
            // stored under its name for the section header.
            if (orderDetails.size() > 0) {
                categoryNames.add(info.getName());
                categoryOrderDetailCounts.add(orderDetails.size());
                mCategoryNumSum.put(info.getName(), categoryOrderTotal);
            }
        }

        if (mIndexer == null) {
            mIndexer = new MySectionIndexer();
        }

        // Created once and rebound on each load, so the adapters always read section boundaries
        // that match the current mDailyOrderDetails.
        mIndexer.bindData(categoryNames.toArray(new String[0]), categoryOrderDetailCounts.toArray(new Integer[0]));
    }

    private MySectionIndexer mIndexer;
    private String mExpectDate; // 期望交付时间

    /**
     * Copies the fields set by loadData into the views, creates the two list adapters on first use
     * only, and wires up the image grid. An IllegalStateException, such as one raised when the
     * fragment is no longer attached and resources are read, is caught and printed so a late reply
     * does not crash the screen.
     */
    protected void showData() {
        try {

            //1.设置合计
            mAmountTextView.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, orderPriceFix));
            // Subtotal and receivable both show orderPriceFix. The amount-paid row appears only
            // when the shared order reports a received fee above zero.
            mReceivablesTextView.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, orderPriceFix));
            if (mOrderIndex.getOrder() != null && mOrderIndex.getOrder().getReceived_fee() > 0) {
                mAmountPaidLayoutView.setVisibility(View.VISIBLE);
                mAmountPaidTextView.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, mOrderIndex.getOrder().getReceived_fee()));
            }
            // When fixing an order, the server's expect date and memo take the place of the
            // defaults; the memo is also the one sent.
            if (argIsFixOrder) {
                // 设置订单备注，及期望交付时间。
                if (!TextUtils.isEmpty(expect_dateFix)) {
                    mExpectDateText.setText(expect_dateFix);
                }
                edInput = memoFix;
                if (!TextUtils.isEmpty(memoFix)) {
                    memo.setText(memoFix);
                    memo.setTextColor(Color.parseColor("#63a0F8"));
                    // Setting isSecondMemo here lets memoClick open with the server's memo already
                    // filled in.
                    isSecondMemo = true;
                } else {
                    memo.setText("");
                    memo.setHint(R.string.memo_default);
                }
            }

            // A NaN or zero express price hides the row, which also hides ht_qty_view along with
            // it.
            if (expressPrice > 0) {
                express_price_layout.setVisibility(View.VISIBLE);
                express_price_view.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, expressPrice));
                ht_qty_view.setText(htQty);
            } else {
                express_price_layout.setVisibility(View.GONE);
            }

            if (addOrderPrice > 0) {
                add_order_price_layout.setVisibility(View.VISIBLE);
                add_order_price_view.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, addOrderPrice));
            } else {
                add_order_price_layout.setVisibility(View.GONE);
            }
            // tv_up shows the struck-through orderPriceOrg only when there is a discount, and
            // tv_down always shows orderPriceFix.
            String fixPriceText = getString(R.string.fragment_pending_submission_detail_subtotal_title, orderPriceFix);
            String orgPriceText = getString(R.string.fragment_pending_submission_detail_subtotal_title, orderPriceOrg);
            if (orderPriceFix < orderPriceOrg) {
                tv_up.setVisibility(View.VISIBLE);
                tv_down.setVisibility(View.VISIBLE);
                // The strikethrough spans the whole formatted string, from 0 to its length, so the
                // currency text is struck through as well.
                spannableString = new SpannableString(orgPriceText);
                spannableString.setSpan(new StrikethroughSpan(), 0, orgPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_up.setText(spannableString);
            } else {
                tv_up.setVisibility(View.GONE);
                tv_down.setVisibility(View.VISIBLE);
            }

            tv_down.setText(fixPriceText);

            // camName was built in loadData as campaign names each followed by ";", for example
            // "A;B;".
            if (campaignList.size() > 0) {
                rl_campaigns.setVisibility(View.VISIBLE);
                tv_campaigns.setText(camName);
            } else {
                rl_campaigns.setVisibility(View.GONE);
            }

            // 可用下单商品列表
            if (mFullAdapter == null) {
                // Created only when null, so repeated showData calls keep the same adapter
                // objects. Both adapters read the fragment's lists directly.
                mFullAdapter = new FullHeightListViewAdapter();
                mFullListView.setAdapter(mFullAdapter);
            }
            if (mNotAvailableFullAdapter == null) {
                mNotAvailableFullAdapter = new NotAvailableFullHeightListViewAdapter();
                mNotAvailableFullListView.setAdapter(mNotAvailableFullAdapter);
            }

            // Keeps the "count/max" label in step whenever the image set changes, including the
            // adds made just below and the adds from the camera and picker results.
            mImagesAdapter.setCallbacks(new ImagesAdapter.Callbacks() {
                @Override
                public void onDataSetChanged() {// 图片选择后，修改图片
                    if (text_image_count != null)
                        text_image_count.setText(mImagesAdapter.getImageCount() + "/" + mImagesAdapter.getMaxImages());
                }
            });
            if (argIsFixOrder && picPathList != null && picPathList.size() > 0) {
                for (int i = 0; i < picPathList.size(); i++) {
                    String pic = picPathList.get(i);
                    mImagesAdapter.addItem(0, pic);
                }
            }
            gridview_images.setVerticalScrollBarEnabled(false);
            gridview_images.setAdapter(mImagesAdapter);
            // This layout is visible only when the not-available list has rows.
            mAvailableOrderDetailLayout.setVisibility(mNotAvailableDailyOrderDetails.size() > 0 ? View.VISIBLE : View.GONE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the campaign list screen with type 1 and the campaigns parsed by loadData.
     */
    protected void camClick() {
        ((CampaignActivity_.IntentBuilder_)
                CampaignActivity_.intent(getContext()).extra("type", 1))
                .CampaignList(campaignList).start();
    }

    /**
     * Handles the result panel's button. After a successful submit or a refresh-type failure the
     * activity is finished. Otherwise the host OrderActivity is told setBackPressed(false) and
     * setMustSync(true) before going back, so the user returns to the order editor. The button is
     * disabled first to block repeat taps.
     */
    protected void submitSuccess(View view) {
        view.setEnabled(false);
        try {
            if (isSubmit) {
                getActivity().finish();
            } else if (isRefreshOrderDetail) {
                getActivity().finish();
            } else {
                ((OrderActivity) getActivity()).setBackPressed(false);
                ((OrderActivity) getActivity()).setMustSync(true);
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "submitSuccess Exception", e);
        }
    }

    /**
     * 弹出订单付款页
     */
    protected void submitSuccessToPay(View view) {
        view.setEnabled(false);
        // Opens the bill list for this order with directPay set. argOrderCode has been filled from
        // the submit reply by this point when the order was new.
        BillListActivity_.intent(getContext()).OrderCode(argOrderCode).directPay(true).start();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * 提交前，对金额进行比较
     *
     * @param v 提交按钮
     */
    protected void preSubmit(final View v) {
        // The button stays disabled until either the submit path hands it to showProgress or the
        // user picks Back in an alert dialog.
        v.setEnabled(false);
        // 最后一次下单金额大于0时才比较
        if (1 == (Arith.compareTo(mLastOrderTotal, 0.00D))) {
            if (mSettingPref.priceAlertMax().get() > 0
                    && 1 == Arith.compareTo(
                    orderPriceFix, Arith.mul(mLastOrderTotal, ((float) mSettingPref.priceAlertMax().get() / (float) 100)))) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                        .setMessage(getString(R.string.daily_order_order_rule_history_over))
                        .setPositiveButton(R.string.continue_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgress(true, R.string.new_order_submitting, v);
                                submit(v);
                            }
                        }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        v.setEnabled(true);
                    }
                }).show();
            } else {
                // Reached only when the max check did not fire. With last total 1000 and
                // priceAlertMin 50 the floor is 500, so an order of 400 shows the low-total
                // warning, and one of 500 or more submits straight away.
                if (-1 == Arith.compareTo(
                        orderPriceFix, Arith.mul(mLastOrderTotal, ((float) mSettingPref.priceAlertMin().get() / (float) 100)))) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(android.R.string.dialog_alert_title)
                            .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                            .setMessage(getString(R.string.daily_order_order_rule_history_less))
                            .setPositiveButton(R.string.continue_action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgress(true, R.string.new_order_submitting, v);
                                    submit(v);
                                }
                            }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            v.setEnabled(true);
                        }
                    }).show();
                } else {
                    showProgress(true, R.string.new_order_submitting, v);
                    submit(v);
                }
            }
        } else {
            showProgress(true, R.string.new_order_submitting, v);
            submit(v);
        }
    }

    /**
     * Checks with the server that a new, edited or add-on order is allowed, then rebuilds the
     * manual order lines and hands off to submitOrder. When the "is_just_view" meta-data flag is
     * set, nothing is sent: a success message is shown and the activity finishes when it is
     * dismissed.
     */
    protected void submit(View v) {
        if (MetaDataUtils.getAppMetaDataBoolean(getActivity(), "is_just_view", false)) {
            showMessage(R.string.new_order_submit_success_for_it, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null)
                        getActivity().finish();
                }
            });
            showProgress(false, null);
            return;
        }
        try {
            // edit_order is true exactly when argOrderCode is non-empty.
            CommonResult result = mWebClientHelper.create("order/is-new-order-allowed")
                    .put("edit_order", !TextUtils.isEmpty(argOrderCode))
                    .put("add_order", extraAddOrderFlg ? "1" : "0")
                    .put("order_code", argOrderCode)
                    .doPost();
            // Only an NG status stops here; any other status continues to the submit.
            if (TextUtils.equals(result.getStatus(), "NG")) {
                // When the shop is reported unavailable, confirming the message unbinds the shop
                // and restarts the app. Other NG replies put the server message into the progress
                // error and give the button back.
                if (WebClientHelper.isShopUnavailable(result)) {
                    showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApp.unBindShop();
                            mApp.restart(getActivity());
                        }
                    });
                    showProgress(false, null);
                    return;
                }
                showProgress(false, getSupportString(R.string.new_order_submit_error_with_msg, result.getErrorMsg()), v);
                return;
            }
            // 刷新order details
            refreshSubmitOrderDetails();

            submitOrder(v);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "submit Exception", e);
            showProgress(false, R.string.internet_error, v);
        }
    }

    /**
     * Rebuilds jsonOrderDetails from scratch, so repeated submits never send a line twice. Only
     * non-auto lines from the shared order index are sent, each limited to the listed fields, plus
     * the material's unit and the line's org price as "price". A line whose JSON fails to build is
     * printed and left out.
     */
    protected void refreshSubmitOrderDetails() {
        // 把快照改成手动下单快照
        jsonOrderDetails = new JSONArray();

        for (DailyOrderDetailInfo orderDetailInfo : mOrderIndex.getOrderDetailMap().values()) {
            if (!orderDetailInfo.isAuto()) {
                try {
                    JSONObject jsonOrderDetail = orderDetailInfo.asJSON(false,
                            "material_id",
                            "apply_num",
                            "memo",
                            "num_split",
                            "order_splits"
                    );
                    // Reads the unit from the material index by material code; a line whose
                    // material is missing from the index would throw a NullPointerException here,
                    // which this catch does not handle.
                    jsonOrderDetail.put("unit", mOrderIndex.getAllMaterialIndexByCode().get(orderDetailInfo.getMaterialCode()).getUnit());
                    jsonOrderDetail.put("price", orderDetailInfo.getOrg_price());
                    jsonOrderDetails.put(jsonOrderDetail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the expected-date picker, creating the calendar and the dialog only on the first call
     * and reusing them afterwards. The calendar starts one day ahead of now. Picking a date
     * updates the calendar and the label only; submitOrder reads the label text when it builds the
     * request.
     */
    protected void setExpectDate() {
        if (mExpectDateCalendar == null) {
            mExpectDateCalendar = Calendar.getInstance();
            mExpectDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (mExpectDatePickerDialog == null) {
            mExpectDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                    // The month from DatePicker is zero-based like Calendar.MONTH, so it can go
                    // into set() unchanged.
                    mExpectDateCalendar.set(year, month, dayOfMonth);
                    String date = Formatter.date.format(mExpectDateCalendar.getTime());
                    mExpectDateText.setText(date);
                }
            }, mExpectDateCalendar.get(Calendar.YEAR), mExpectDateCalendar.get(Calendar.MONTH), mExpectDateCalendar.get(Calendar.DAY_OF_MONTH));
            mExpectDatePickerDialog.setTitle(R.string.fragment_pending_submission_expect_date);
            mExpectDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000); // 把当前时间设置到可选

            // 最多可选到 30 天后
            mExpectDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1296000000L + 1296000000L);
        }
        // Re-syncs the reused dialog to mExpectDateCalendar each time it opens.
        mExpectDatePickerDialog.getDatePicker().init(mExpectDateCalendar.get(Calendar.YEAR), mExpectDateCalendar.get(Calendar.MONTH),
                mExpectDateCalendar.get(Calendar.DAY_OF_MONTH), null);
        // The picker's min and max dates were fixed when the dialog was created, so keeping the
        // screen open past midnight does not move them.
        mExpectDatePickerDialog.show();
    }

    DatePickerDialog mExpectDatePickerDialog = null;

    Calendar mExpectDateCalendar = null;

    /**
     * Shows the invoice options on a wheel in a dialog. Each wheel selection writes the text and
     * TYPE_OF_INVOICES straight away, so the OK button only has to close the dialog.
     */
    protected void setInvoice() {
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View wheelLayout = inflater.inflate(R.layout.wheel_view, null);
        final WheelView invoiceWheel = (WheelView) wheelLayout.findViewById(R.id.wheel_view_wv);
        invoiceWheel.setOffset(3);
        invoiceWheel.setItems(Arrays.asList(invoices));
        invoiceWheel.setSeletion(getIndexOfInvoices());
        invoiceWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                invoice.setText(item.toString());
                // The wheel index matches the invoices array, so 0 is the "not set" entry.
                TYPE_OF_INVOICES = selectedIndex;
            }
        });
        builder.setTitle("发票模式").setView(wheelLayout).setPositiveButton("确定", null).show();
    }

    private int TYPE_OF_INVOICES = 0;

    /**
     * Finds the index of the shown invoice text so the wheel opens on the current choice. Any text
     * that matches no entry maps to 0.
     */
    private int getIndexOfInvoices() {
        for (int i = 0; i < invoices.length; i++) {
            if (invoice.getText().toString().equals(invoices[i]))
                return i;
        }
        return 0;
    }

    /**
     * Opens a plain text editor for the order memo. An OK with empty text clears the label back to
     * the default hint. Cancel leaves edInput and the label unchanged.
     */
    protected void memoClick() {
        final EditText et = new EditText(getActivity());
        if (isSecondMemo) {
            et.setText(memo.getText().toString());
            et.setSelection(memo.getText().toString().length());
        }
        new AlertDialog.Builder(getActivity()).setTitle("备注").setIcon(
                android.R.drawable.ic_dialog_info).setView(
                et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSecondMemo = true;
                // edInput is the memo shown, sent with both confirm and submit.
                edInput = et.getText().toString();
                if (!TextUtils.isEmpty(edInput)) {
                    memo.setText(edInput);
                    memo.setTextColor(Color.parseColor("#63a0F8"));
                } else {
                    memo.setText("");
                    memo.setHint(R.string.memo_default);
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    private ArrayList<CampaignInfo> campaignList = new ArrayList<CampaignInfo>();

    /**
     * Posts the order. It first works out the expected date, uploads every image one at a time and
     * keeps the server paths of those that returned OK, then sends submit-order. On success the
     * new order code, the submit time and the result panel are recorded, and cached order details
     * are cleared; on failure the result panel shows the error. Any exception, including one from
     * an image reply without img_path, ends in the network-error progress state.
     */
    protected void submitOrder(View v) {
        try {
            // 提交
            if (mSettingPref.orderMethod().get() != ORDER_METHOD_MUCH_ORDER) {
                // Only the many-order method sends a date; otherwise expect_date is null.
                mExpectDate = null;
            } else {
                mExpectDate = mExpectDateText.getText().toString();
                // A label still showing the picker's title string means no date was chosen, so
                // null is sent in that case too.
                if (TextUtils
                        .equals(
                                mExpectDate,
                                getString(R.string.fragment_pending_submission_expect_date))) {
                    mExpectDate = null;
                }
            }

            // 上传图片
            ArrayList<String> imgs = new ArrayList<String>();
            CommonResult imgResult;
            // A failed image upload is dropped and the order is still submitted with the rest. Two
            // good uploads "a" and "b" are sent as order_img "a;b", and no images give an empty
            // string.
            for (int i = 0; i < mImagesAdapter.getImageCount(); i++) {
                imgResult = mWebClientHelper
                        .create("order/post-image")
                        .putFile("image", mImagesAdapter.getItem(i)).doPost();
                if (TextUtils.equals("OK", imgResult.getStatus())) {
                    imgs.add(imgResult.getData().getString("img_path"));
                }
            }

            CommonResult result = mWebClientHelper
                    .create("order/submit-order")
                    .put("order_code", argOrderCode)
                    .put("expect_date", mExpectDate)
                    .put("memo", edInput)
                    .put("order_detail", jsonOrderDetails)
                    .put("order_img", TextUtils.join(";", imgs))
                    .put("confirm_refund", confirmRefund ? 1 : 0)
                    .put("add_order", extraAddOrderFlg ? "1" : "0")
                    .doPost();
            if (TextUtils.equals("OK", result.getStatus())) {
                if (TextUtils.isEmpty(argOrderCode)) {
                    // A new order takes the code the server assigned, so show, the pay button and
                    // submitSuccessToPay all use it.
                    argOrderCode = result.getData().optString("order_code");
                }
                isSubmit = true;
                mAppPref.edit()
                        .lastSubmitOrderTime()
                        .put(System.currentTimeMillis()).apply();

                // The wait-for-payment message and canPay = true need the shop pay setting to be 1
                // and pay_flg to be anything other than 3. show then also checks app_pay before it
                // shows the pay button.
                if (mInterfacePref.shopPaySetting().getOr(0) == 1 && result.getData().optInt("pay_flg") != 3) {
                    // 需要等待付款
                    show(getSupportString(R.string.submitted_order_success_wait_pay), argOrderCode, null, true);
                } else {
                    show(getSupportString(R.string.submitted_order_success), argOrderCode, null, false);
                }
                // Cached order details are cleared only after a successful submit, so a failed one
                // keeps them for another try.
                mSQLiteHelper.clearCachedOrderDetails();
            } else {
                isSubmit = false;
                if ("ERR126".equals(result.getErrorCode())) {
                    show(getSupportString(R.string.submitted_order_failed), null, result.getErrorMsg() + "\n" + packResultMsg(result.getData().optJSONArray("error_material")), false);
                } else {
                    show(getSupportString(R.string.submitted_order_failed), null, result.getErrorMsg(), false);
                }
            }
            showProgress(false, null, v);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "submitOrder Exception", e);
            showProgress(false, R.string.internet_error, v);
        }
    }

    /**
     * Builds one line per error material, name and code separated by two spaces. For example, two
     * entries give "Milk  M01\nEggs  E02\n".
     */
    private String packResultMsg(JSONArray array) {
        String msg = "";
        JSONObject object;
        for (int i = 0; i < array.length(); i++) {
            object = array.optJSONObject(i);
            msg += object.optString("material_name") + "  " + object.optString("material_code") + "\n";
        }
        return msg;
    }

    /**
     * Turns the wheel index into an invoice type one lower, with a floor of 0: index 0 or 1 gives
     * 0, 2 gives 1 and 3 gives 2.
     */
    private int getTypeOfInvoice() {
        return TYPE_OF_INVOICES - 1 >= 0 ? TYPE_OF_INVOICES - 1 : 0;
    }

    /**
     * Set only by submitOrder; true sends submitSuccess straight to finishing the activity.
     */
    private boolean isSubmit = false;
    /**
     * 因为外部异常而刷新提交内容，而不是提交单据本身。
     */
    private boolean isRefreshOrderDetail = false;

    /**
     * Replaces the order detail view with the result panel and hides the top bar's back button;
     * the host OrderActivity is told setBackPressed(true). An empty order_code means failure, and
     * ordermsg takes the code's place. A non-empty code shows it, and the pay hint and pay button
     * appear only when app_pay is "1", the shop pay setting is 1 and canPay is true.
     */
    protected void show(String success, String order_code, String ordermsg, final boolean canPay) {
        try {
            if (context != null && context instanceof OrderActivity) {
                ((OrderActivity) context).setBackPressed(true);
            }
            selected_layout.setVisibility(View.GONE);
            mSubmitSuccessLayout.setVisibility(View.VISIBLE);

            mOrderDetailLayout.setVisibility(View.GONE);
            mSubmitPrompt.setText(success);
            mTopbar.getTopbarBack().setVisibility(View.GONE);
            if (TextUtils.isEmpty(order_code)) {
                mGoPayHintText.setVisibility(View.GONE);
                mGoPayButton.setVisibility(View.GONE);
                mSuccessButton.setText(R.string.submitted_order_fail_button);
                mSubmitOrderCode.setText(ordermsg);
            } else {
                mSubmitOrderCode.setText(getString(R.string.new_order_submit_success_code, order_code));
                if (mSettingPref.app_pay().get().equals("1")
                        && mInterfacePref.shopPaySetting().getOr(0) == 1
                        && canPay) {
                    mGoPayHintText.setText(R.string.submitted_order_go_pay_hint_wait_pay);
                    // mLimitTimeUtils is given the pay button and the clock label text through
                    // checkAndStart.
                    mLimitTimeUtils.checkAndStart(null,
                            mGoPayButton, getSupportString(R.string.submitted_order_go_pay_button_clock));

                    mGoPayHintText.setVisibility(View.VISIBLE);
                    mGoPayButton.setVisibility(View.VISIBLE);
                    mSuccessButton.setText(R.string.submitted_order_ok_button);
                } else {
                    mGoPayHintText.setVisibility(View.GONE);
                    mGoPayButton.setVisibility(View.GONE);
                    mSuccessButton.setText(R.string.submitted_order_fail_button);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing once the fragment is detached and getActivity returns null.
     */
    protected void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * An empty grid cell starts adding an image, and a filled cell opens the image viewer on its
     * path. The cell's item is read from mImagesAdapter at the clicked position.
     */
    protected void onImageItemClicked(int pos) {
        if (TextUtils.isEmpty(mImagesAdapter.getItem(pos))) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(R.string.text_get_image_title)
                    .setItems(
                            R.array.text_get_image_method,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 of the method list opens the camera and item 1 the
                                    // file picker; any other index does nothing.
                                    switch (which) {
                                        case 0:
                                            openCamera();
                                            break;
                                        case 1:
                                            openFiles();
                                            break;
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ViewImageActivity_.intent(getContext()).extraImagePath(mImagesAdapter.getItem(pos)).start();
        }
    }

    /**
     * 文件管理器选取图片
     */
    protected void openFiles() {
        // Uses ACTION_GET_CONTENT with an openable image type inside a chooser. When no app can
        // handle it, a toast asks the user to install a file manager.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult( //
                    Intent.createChooser(intent, getString(R.string.text_images)), //
                    UPLOAD_IMAGE_FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), R.string.please_install_file_manager,
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void openCamera() {
        try {
            // 开启摄像头
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The temp path is the storage root plus the temp pattern formatted with the current
            // image count. getCameraData rebuilds the same path from the count, so the count must
            // not change between the capture and its result, or the photo would be looked for
            // under the wrong file.
            String fileName = FileDirUtils
                    .getPrimaryExternalStorageDir(getActivity()
                            .getApplicationContext())
                    + String.format(
                    FileDirUtils.getTempImagePath(getContext()),
                    mImagesAdapter.getImageCount());
            File out = new File(fileName);
            Uri uri;

            // Passes video quality and a size limit as raw extras; whether the camera app reads
            // them is up to that app.
            intent.putExtra("android.intent.extra.videoQuality", 1);
            intent.putExtra("android.intent.extra.sizeLimit",
                    100 * 1024); // 100K
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));// 保存到指定文件夹
            } else {
                uri = FileProvider.getUriForFile(getContext(), getContext()
                        .getPackageName() + ".provider", out);
                getContext().grantUriPermission(mApp.getPackageName(), uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            startActivityForResult(intent, UPLOAD_IMAGE_FILE_CAMERA_CODE);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), R.string.please_install_camara,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.please_install_camara,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the capture result. Anything other than RESULT_OK is ignored. The photo is
     * compressed in place with compressImageFile at the 512000 limit. After an OutOfMemoryError
     * the image cache is released and compression is tried once more. The path is added to the end
     * of the grid only if the file exists, so a cancelled or empty capture adds nothing.
     */
    protected void getCameraData(int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        String imgsPath = FileDirUtils.getPrimaryExternalStorageDir(getActivity()
                .getApplicationContext())
                + String.format(FileDirUtils.getTempImagePath(getContext()),
                mImagesAdapter.getImageCount());
        try {
            ImageUtils.compressImageFile(
                    imgsPath,
                    512000L,
                    imgsPath);
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();

            ImageUtils.compressImageFile(
                    imgsPath,
                    512000L,
                    imgsPath);
        }
        if (FileUtils.isFileExist(imgsPath)) {
            Log.e("imgsPath", "拍照:" + imgsPath);
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), imgsPath);
        }
    }

    /**
     * Handles the picker result. It resolves the chosen Uri to a path and compresses it into the
     * next temp path. The compressed copy is used when compressImageFile reports success, and the
     * original path otherwise. A null Intent or Uri, or a resolved path with no file behind it,
     * adds nothing.
     */
    protected void getUploadImagePath(Intent data) {
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }

        Log.i("File Path", "uri:" + uri);
        String realPathFromURI = ImageUtils.getPath(getContext(), uri);
        Log.i("File Path", "path:" + realPathFromURI);
        String to = FileDirUtils
                .getPrimaryExternalStorageDir(getActivity()
                        .getApplicationContext())
                + String.format(
                FileDirUtils.getTempImagePath(getContext()),
                mImagesAdapter.getImageCount());

        try {
            if (ImageUtils.compressImageFile(realPathFromURI,
                    512000L, to)) {
                realPathFromURI = to;
            }
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            // The retry after freeing the image cache is not wrapped again, so a second
            // OutOfMemoryError propagates out of this method.
            if (ImageUtils.compressImageFile(realPathFromURI,
                    512000L, to)) {
                realPathFromURI = to;
            }
        }

        if (FileUtils.isFileExist(realPathFromURI)) {
            Log.e("imgsPath", "图库:" + realPathFromURI);
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(),
                    realPathFromURI);
        }
    }

    LimitTimeUtils mLimitTimeUtils;

    /**
     * Releases the image cache and the image adapter before the base fragment's own teardown.
     */
    @Override
    public void onDestroy() {
        mApp.releaseImageCache();
        mImagesAdapter.destroy();
        super.onDestroy();
    }

    /**
     * Row data for FullHeightListViewAdapter; its order matches both the mIndexer sections and the
     * maxSplitNums entries.
     */
    private ArrayList<DailyOrderDetailInfo> mDailyOrderDetails = new ArrayList<DailyOrderDetailInfo>();

    /**
     * Keyed by category name, not code, and read by the section header of the first row of each
     * category.
     */
    private HashMap<String, Double> mCategoryNumSum = new HashMap<String, Double>();

    // 未能下单的ListView
    private ArrayList<DailyOrderDetailInfo> mNotAvailableDailyOrderDetails = new ArrayList<DailyOrderDetailInfo>();

    /**
     * Draws one order line per row, with a category header on the first row of each section, a
     * struck-through original amount when the unit price is discounted, an optional memo, and a
     * split-count control that appears only where the row's split limit is above 1.
     */
    class FullHeightListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDailyOrderDetails == null ? 0 : mDailyOrderDetails.size();
        }

        @Override
        public DailyOrderDetailInfo getItem(int position) {
            return mDailyOrderDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder reuse: views are looked up once per inflated row and kept in the
            // tag. Each later bind has to reset every visibility it changes, because a recycled
            // row keeps the state of its last position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.order_pinned_header_item, null);
                holder.group_title_layout = convertView
                        .findViewById(R.id.group_title_layout);
                holder.group_title = (TextView) convertView
                        .findViewById(R.id.group_title);
                holder.group_title_amount = (TextView) convertView
                        .findViewById(R.id.group_title_amount);
                holder.group_title_num_split = (TextView) convertView
                        .findViewById(R.id.group_title_num_split);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                holder.num = (TextView) convertView.findViewById(R.id.item_num);
                holder.amount = (TextView) convertView.findViewById(R.id.item_amount);
                holder.tv_up = (TextView) convertView.findViewById(R.id.tv_up);
                holder.tv_down = (TextView) convertView.findViewById(R.id.tv_down);
                holder.ll_price = (LinearLayout) convertView.findViewById(R.id.ll_price);
                holder.tv_memo = (TextView) convertView.findViewById(R.id.item_memo);
                holder.tv_order_splits = (TextView) convertView.findViewById(R.id.item_order_splits);

                holder.ll_num_split = convertView.findViewById(R.id.ll_num_split);
                holder.item_num_split = (TextView) convertView.findViewById(R.id.item_num_split);
                holder.image_num_split = convertView.findViewById(R.id.image_num_split);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 取出商品数据
            final DailyOrderDetailInfo orderDetailInfo = getItem(position);

            // 设置可点击商品
            if (mSettingPref.order_detail_memo().get()) {
                convertView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only manual rows (auto flag 0) open the memo editor; auto rows
                                // ignore the tap.
                                if (orderDetailInfo != null && orderDetailInfo.getAutoFlg() == 0) {
                                    View view = LayoutInflater.from(getContext())
                                            .inflate(R.layout.dialog_memo, null);
                                    final EditText et = (EditText) view
                                            .findViewById(R.id.text);
                                    et.setText(TextUtils.isEmpty(orderDetailInfo
                                            .getMemo()) ? "" : orderDetailInfo
                                            .getMemo());
                                    AlertDialog dialog = new AlertDialog.Builder(
                                            getContext())
                                            .setTitle(
                                                    getResources()
                                                            .getString(
                                                                    R.string.new_order_material_memo_dialog_title,
                                                                    orderDetailInfo
                                                                            .getMaterialName()))
                                            .setView(view).setCancelable(false)
                                            .setNegativeButton(
                                                    android.R.string.cancel, null)
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            orderDetailInfo.setMemo(et
                                                                    .getText()
                                                                    .toString());// 要提交的对象，Order memo_material
                                                            // The memo is written both to this row object and
                                                            // into the shared index by material code, so
                                                            // refreshSubmitOrderDetails sends it on the next
                                                            // submit.
                                                            mOrderIndex
                                                                    .processMemoChangeByMaterialCode(
                                                                            orderDetailInfo
                                                                                    .getMaterialCode(), et
                                                                                    .getText()
                                                                                    .toString());
                                                            mFullAdapter
                                                                    .notifyDataSetChanged();// 要修改的列表，NewOrder。memo_material，备注金额等变动。
                                                        }
                                                    }).create();
                                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(
                                                DialogInterface dialogInterface) {
                                            et.setSelection(et.getText().length());
                                            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                                    // Returns true for Enter key events so the editor
                                                    // consumes them; other actions pass through.
                                                    return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                                                }
                                            });
                                            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                                    .toggleSoftInput(
                                                            0,
                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    });
                                    dialog.show();
                                }
                            }

                        });
            }

            // A row shows the header only when the indexer reports it as the first position of its
            // section. With counts [2, 3], positions 0 and 2 get headers and the rest do not.
            int section = mIndexer.getSectionForPosition(position);
            if (mIndexer.getPositionForSection(section) == position) {
                holder.group_title_layout.setVisibility(View.VISIBLE);
                holder.group_title.setText(orderDetailInfo.getCategoryName());
                holder.group_title_amount.setText(getString(
                        R.string.fragment_pending_submission_detail_subsum_title,
                        Formatter.decimalDotAsNeed.format(mCategoryNumSum
                                .get(orderDetailInfo.getCategoryName()))));

                // The header's split label follows the same two conditions as the row's split
                // column, so the header and rows stay lined up.
                if (mSettingPref.enable_num_split().get() && hasSplitNum) {
                    holder.group_title_num_split.setVisibility(View.VISIBLE);
                } else {
                    holder.group_title_num_split.setVisibility(View.GONE);
                }
            } else {
                holder.group_title_layout.setVisibility(View.GONE);
            }

            holder.name.setSelected(true);// 添加滚动条
            holder.name.setText(orderDetailInfo.getMaterialName());
            // The apply num goes through decimalDotAsNeed, with the unit appended when one is set.
            holder.num.setText(Formatter.decimalDotAsNeed.format(orderDetailInfo.getApplyNum()) + (orderDetailInfo.getUnit() == null ? "" : orderDetailInfo.getUnit()));

            String amountStr = getString(
                    R.string.fragment_pending_submission_detail_subtotal_title,
                    Arith.mul(orderDetailInfo.getApplyNum(),
                            orderDetailInfo.getPrice()));
            String amountStrOrg = getString(
                    R.string.fragment_pending_submission_detail_subtotal_title,
                    Arith.mul(orderDetailInfo.getApplyNum(),
                            orderDetailInfo.getOrg_price()));

            // Worked example: 3 units at price 8 against org price 10 show a struck-through 30
            // above 24. An equal or higher price shows only the single amount. The products are
            // computed with Arith.mul.
            if (orderDetailInfo.getPrice() < orderDetailInfo.getOrg_price()) {
                holder.ll_price.setVisibility(View.VISIBLE);
                holder.amount.setVisibility(View.GONE);
                spannableString = new SpannableString(amountStrOrg);
                spannableString.setSpan(new StrikethroughSpan(), 0, amountStrOrg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_up.setText(spannableString);
                holder.tv_down.setText(amountStr);
            } else {
                holder.ll_price.setVisibility(View.GONE);
                holder.amount.setVisibility(View.VISIBLE);
                holder.amount.setText(amountStr);

            }

            if (!TextUtils.isEmpty(orderDetailInfo.getMemo())) {
                holder.tv_memo.setText(orderDetailInfo.getMemo());
                holder.tv_memo.setVisibility(View.VISIBLE);
            } else {
                holder.tv_memo.setVisibility(View.GONE);
            }
            // 价格可见
            if (!mSettingPref.show_price_to_shop().get()) {
                // This hides only the discount pair, so a row on the single-amount branch still
                // shows its amount when prices are hidden from the shop.
                holder.ll_price.setVisibility(View.GONE);
            }
            if (mSettingPref.enable_num_split().get() && hasSplitNum) {
                // Reads the split limit by list position, which relies on maxSplitNums being built
                // in the same order as mDailyOrderDetails.
                if (maxSplitNums.get(position) > 1) {
                    if (orderDetailInfo.getOrder_splits() != null) {
                        holder.tv_order_splits.setText(orderDetailInfo.getOrderSplitFormatString());
                        holder.tv_order_splits.setVisibility(View.VISIBLE);
                    } else {
                        holder.tv_order_splits.setVisibility(View.GONE);
                    }

                    holder.ll_num_split.setVisibility(View.VISIBLE);
                    holder.item_num_split.setVisibility(View.VISIBLE);
                    holder.image_num_split.setVisibility(View.VISIBLE);
                    holder.item_num_split.setText(String.valueOf(orderDetailInfo.getNum_split()));
                    final ViewHolder viewHolder = holder;
                    holder.ll_num_split.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (orderDetailInfo != null && orderDetailInfo.getAutoFlg() == 0) {
                                // The dialog view is bound to the row and its material, and the
                                // material's multiple is used in the error text.
                                final SplitNumDialogView splitNumDialogView = SplitNumDialogView_.build(getContext());
                                splitNumDialogView.bind(orderDetailInfo, mOrderIndex.getAllMaterialIndexByCode().get(orderDetailInfo.getMaterialCode()));

                                final AlertDialog splitDialog = new AlertDialog.Builder(getContext())
                                        .setTitle(
                                                getResources()
                                                        .getString(
                                                                R.string.num_split_title,
                                                                orderDetailInfo
                                                                        .getMaterialName()))
                                        .setView(splitNumDialogView)
                                        .setCancelable(false)
                                        .setNegativeButton(
                                                android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                // The OK listener is replaced after show(), so a failed check
                                // keeps the dialog open; a listener passed to setPositiveButton
                                // would dismiss it on every click.
                                Button btn = splitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Checks run in order: every split must be a multiple of
                                        // the material's multiple, and then the splits must add up
                                        // to the row's fix num. For example, with fix num 10,
                                        // splits 4 and 6 pass and 4 and 5 fail.
                                        if (!splitNumDialogView.checkNumMultiples()) {
                                            splitNumDialogView.showError(getString(R.string.num_split_multip_error, mOrderIndex.getAllMaterialIndexByCode().get(orderDetailInfo.getMaterialCode()).getMultiple()));
                                        } else if (Arith.equals(splitNumDialogView.getSumNum(),
                                                orderDetailInfo.getFixNum())) {
                                            // Writes the split count and splits to the row and to
                                            // the shared index, then refreshes this holder
                                            // directly rather than the whole list. The splits
                                            // label is hidden when its formatted text is empty.
                                            int numSplit = splitNumDialogView.getNumSplit();
                                            orderDetailInfo
                                                    .setNum_split(numSplit);// 要提交的对象，Order memo_material
                                            orderDetailInfo.setOrder_splits(splitNumDialogView.getOrderSplits());
                                            mOrderIndex.processNumSplitChangeByMaterialCode(
                                                    orderDetailInfo.getMaterialCode(),
                                                    numSplit, splitNumDialogView.getOrderSplits());
                                            viewHolder.item_num_split.setText(String.valueOf(numSplit));
                                            viewHolder.tv_order_splits.setText(orderDetailInfo.getOrderSplitFormatString());
                                            viewHolder.tv_order_splits.setVisibility(TextUtils.isEmpty(viewHolder.tv_order_splits.getText()) ? View.GONE : View.VISIBLE);
                                            splitDialog.dismiss();
                                        } else {
                                            splitNumDialogView.showError(getString(R.string.num_split_error, orderDetailInfo.getFixNum()));
                                        }
                                    }
                                });
                                // Clears these window flags so the inputs inside the custom dialog
                                // view can take focus and bring up the keyboard.
                                splitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            }
                        }
                    });
                } else {
                    holder.tv_order_splits.setVisibility(View.GONE);
                    // INVISIBLE keeps the column's width so rows without a split control stay
                    // lined up with those that have one. GONE is used only when the split feature
                    // is off altogether.
                    holder.ll_num_split.setVisibility(View.INVISIBLE);
                    holder.item_num_split.setVisibility(View.INVISIBLE);
                    holder.image_num_split.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.tv_order_splits.setVisibility(View.GONE);
                holder.ll_num_split.setVisibility(View.GONE);
                holder.item_num_split.setVisibility(View.GONE);
                holder.image_num_split.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            public RelativeLayout group_title_layout;
            public TextView group_title, group_title_amount, group_title_num_split;
            public TextView name, num, amount, tv_up, tv_down, tv_memo;
            public LinearLayout ll_price;
            public TextView tv_order_splits;
            public View ll_num_split;
            public TextView item_num_split;
            public ImageView image_num_split;
        }
    }

    /**
     * Draws the not-available rows with the same item layout, minus the split and header-amount
     * views. Its section headers come from the same mIndexer that is bound to the available rows.
     */
    class NotAvailableFullHeightListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNotAvailableDailyOrderDetails == null ? 0 : mNotAvailableDailyOrderDetails.size();
        }

        @Override
        public DailyOrderDetailInfo getItem(int position) {
            return mNotAvailableDailyOrderDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.order_pinned_header_item, null);
                holder.group_title_layout = convertView
                        .findViewById(R.id.group_title_layout);
                holder.group_title = (TextView) convertView
                        .findViewById(R.id.group_title);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                holder.num = (TextView) convertView.findViewById(R.id.item_num);
                holder.amount = (TextView) convertView.findViewById(R.id.item_amount);
                holder.tv_up = (TextView) convertView.findViewById(R.id.tv_up);
                holder.tv_down = (TextView) convertView.findViewById(R.id.tv_down);
                holder.ll_price = (LinearLayout) convertView.findViewById(R.id.ll_price);
                // Hidden when the row is first inflated; each bind below sets it again.
                holder.ll_price.setVisibility(View.GONE);
                holder.tv_memo = (TextView) convertView.findViewById(R.id.item_memo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 取出商品数据
            final DailyOrderDetailInfo orderDetailInfo = getItem(position);

            // 设置可点击商品
            if (mSettingPref.order_detail_memo().get()) {
                convertView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (orderDetailInfo != null && orderDetailInfo.getAutoFlg() == 0) {
                                    View view = LayoutInflater.from(getContext())
                                            .inflate(R.layout.dialog_memo, null);
                                    final EditText et = (EditText) view
                                            .findViewById(R.id.text);
                                    et.setText(TextUtils.isEmpty(orderDetailInfo
                                            .getMemo()) ? "" : orderDetailInfo
                                            .getMemo());
                                    AlertDialog dialog = new AlertDialog.Builder(
                                            getContext())
                                            .setTitle(
                                                    getResources()
                                                            .getString(
                                                                    R.string.new_order_material_memo_dialog_title,
                                                                    orderDetailInfo
                                                                            .getMaterialName()))
                                            .setView(view).setCancelable(false)
                                            .setNegativeButton(
                                                    android.R.string.cancel, null)
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            orderDetailInfo.setMemo(et
                                                                    .getText()
                                                                    .toString());// 要提交的对象，Order memo_material
                                                            mOrderIndex
                                                                    .processMemoChangeByMaterialCode(
                                                                            orderDetailInfo
                                                                                    .getMaterialCode(), et
                                                                                    .getText()
                                                                                    .toString());
                                                            mFullAdapter
                                                                    .notifyDataSetChanged();// 要修改的列表，NewOrder。memo_material，备注金额等变动。
                                                        }
                                                    }).create();
                                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(
                                                DialogInterface dialogInterface) {
                                            et.setSelection(et.getText().length());
                                            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                                    return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                                                }
                                            });
                                            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                                    .toggleSoftInput(
                                                            0,
                                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    });
                                    dialog.show();
                                }
                            }

                        });
            }

            // The same header rule as the main list: only the first position of an indexer section
            // shows the category title.
            int section = mIndexer.getSectionForPosition(position);
            if (mIndexer.getPositionForSection(section) == position) {
                holder.group_title_layout.setVisibility(View.VISIBLE);
                holder.group_title.setText(orderDetailInfo.getCategoryName());
            } else {
                holder.group_title_layout.setVisibility(View.GONE);
            }

            holder.name.setSelected(true);// 添加滚动条
            holder.name.setText(orderDetailInfo.getMaterialName());
            // The apply num is concatenated straight into the text, without the decimal formatter
            // that the main list uses.
            holder.num.setText(orderDetailInfo.getApplyNum() +
                    (orderDetailInfo.getUnit() == null ? "" : orderDetailInfo.getUnit()));

            String amountStr = getString(
                    R.string.fragment_pending_submission_detail_subtotal_title,
                    Arith.mul(orderDetailInfo.getApplyNum(),
                            orderDetailInfo.getPrice()));
            String amountStrOrg = getString(
                    R.string.fragment_pending_submission_detail_subtotal_title,
                    Arith.mul(orderDetailInfo.getApplyNum(),
                            orderDetailInfo.getOrg_price()));

            if (orderDetailInfo.getPrice() < orderDetailInfo.getOrg_price()) {
                holder.ll_price.setVisibility(View.VISIBLE);
                holder.amount.setVisibility(View.GONE);
                spannableString = new SpannableString(amountStrOrg);
                spannableString.setSpan(new StrikethroughSpan(), 0, amountStrOrg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_up.setText(spannableString);
                holder.tv_down.setText(amountStr);
            } else {
                holder.ll_price.setVisibility(View.GONE);
                holder.amount.setVisibility(View.VISIBLE);
                holder.amount.setText(amountStr);

            }

            if (!TextUtils.isEmpty(orderDetailInfo.getMemo())) {
                holder.tv_memo.setText(orderDetailInfo.getMemo());
                holder.tv_memo.setVisibility(View.VISIBLE);
            } else {
                holder.tv_memo.setVisibility(View.GONE);
            }
            // 价格可见
            if (!mSettingPref.show_price_to_shop().get()) {
                // Both the single amount and the discount pair are hidden here, so no price
                // appears on these rows when prices are hidden from the shop.
                holder.amount.setVisibility(View.GONE);
                holder.ll_price.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            public RelativeLayout group_title_layout;
            public TextView group_title;
            public TextView name, num, amount, tv_up, tv_down, tv_memo;
            public LinearLayout ll_price;
        }
    }
}
