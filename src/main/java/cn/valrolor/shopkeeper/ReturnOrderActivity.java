/*
 * Shows one return order loaded from the server and, while it awaits review, lets the user edit
 * the quantity returned for each material and resubmit it. syncOrderDetailsProgress loads the
 * order into mReturnOrder and mOrderDetails, regroups the lines by category into orderDetailsList
 * and the section indexer, then calls showData to fill the headers, status and list. Two adapters
 * read the same orderDetailsList, and showData picks one by mode: detailAdapter in view mode (0)
 * and returnAdapter in edit mode (1). modifyMode seeds orderReturns from the order lines and loads
 * return reasons and bill lines. Each edit goes through editDialog and checkDetail into
 * orderReturns, and submitReturnOrder posts those entries.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.DialogUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MySectionIndexer;
import cn.valrolor.shopkeeper.view.ReturnDetailDialogView;
import cn.valrolor.shopkeeper.view.ReturnDetailDialogView_;
import cn.valrolor.shopkeeper.view.ReturnOrderDetailDialogView;
import cn.valrolor.shopkeeper.view.ReturnOrderDetailDialogView_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.FullHeightListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderActivity extends BaseActivity {

    /**
     * Application object: afterInject registers this activity with it and onDestroy unregisters
     * it.
     */
    MainApplication mApp;

    SQLiteHelper mSQLiteHelper;
    /**
     * Builds each server request: create takes the endpoint path, put adds parameters, and doPost
     * returns a CommonResult whose status is compared with "OK".
     */
    WebClientHelper mWebClientHelper;

    Topbar mTopbar;

    /**
     * Header for view mode. showData shows it on every render and hides it again only for a
     * pending (status 1) order in edit mode.
     */
    View mViewHeaders;

    /**
     * Header for edit mode, shown only in the status 1, mode 1 case of showData.
     */
    View mEditHeaders;

    TextView mReturnOrderDate;
    TextView mReturnOrderCode;
    TextView mReturnOrderType;
    TextView mReturnOrderStatus;
    TextView mFixNumTitle;
    TextView mReturnOrderMoney;
    /**
     * Label that is visible exactly when the order's cancel_flg is true.
     */
    TextView mReturnOrderCancelStatus;

    /**
     * Holds the checked amount. It is visible only in view mode.
     */
    ViewGroup mReturnOrderMoneyLayout;

    TextView mBillCode;
    TextView mBillDanbie;
    TextView mReturnBillCode;
    TextView mReturnBillDanbie;

    /**
     * Shown only when status is above 1 and the order carries a bill object. Nothing in this file
     * hides it again.
     */
    ViewGroup mBillCodeLayout;


    /**
     * The single list on screen. showData swaps its adapter between detailAdapter and
     * returnAdapter according to mode.
     */
    FullHeightListView FHList_thmx;

    /**
     * Action bar, visible only for an order that is not cancelled and still has status 1.
     */
    ViewGroup mBottomLayout;

    ViewGroup mModifyLayout;

    ViewGroup mSubmitLayout;

    /**
     * Shows the edited return total that refreshTotal computes from orderReturns.
     */
    TextView mAmountTextView;


    /**
     * Order code sent as order_code to order/get-order-details.
     */
    String orderCode = "";

    /**
     * Only modifyMode sets 1. onBackPressed, doCancelReturnOrder, modifiedReturnOrder and a failed
     * bill load set it back to 0.
     */
    int mode = 0; // 0: show order 1:modify

    ReturnOrderDetailsFullHeightAdapter detailAdapter = null;

    ReturnFullHeightAdapter returnAdapter = null;

    /**
     * Read-only dialog for one order line, filled through mReturnOrderDetailDialogView.bind.
     */
    AlertDialog dialog = null;

    /**
     * Edit dialog for one return line. It cannot be cancelled by tapping outside, and its OK
     * button validates the input before closing.
     */
    AlertDialog editDialog = null;

    /**
     * detailAdapter makes this visible once any bound line has answers. Nothing here hides it
     * again.
     */
    TextView mHasReplyTextView;

    ReturnOrderDetailDialogView mReturnOrderDetailDialogView = null;

    ReturnDetailDialogView mReturnDetailDialogView = null;

    /**
     * Whole order object from the server. doCancelReturnOrder also sets cancel_flg on it locally.
     */
    private JSONObject mReturnOrder = new JSONObject();

    /**
     * Order lines as returned by the server. A missing or empty array is replaced with a new empty
     * one, so later loops never see null.
     */
    private JSONArray mOrderDetails = new JSONArray();
    /**
     * The same line objects reordered so each category's lines sit together, with categories in
     * order of first appearance. Both adapters index into this list.
     */
    private ArrayList<JSONObject> orderDetailsList = new ArrayList<JSONObject>();
    /**
     * Bound with the category names and per-category counts, so its sections line up with the runs
     * in orderDetailsList.
     */
    private MySectionIndexer mIndexer = new MySectionIndexer();

    /**
     * Return line for each material, keyed by material_id. If two lines share a material_id, the
     * later one replaces the earlier, so the map can hold fewer entries than there are order
     * lines.
     */
    private ArrayMap<String, JSONObject> orderReturns = new ArrayMap<String, JSONObject>();

    /**
     * Lines of the refund bill, keyed by idx. The edit adapter and dialog read them to show the
     * billed quantity.
     */
    private ArrayMap<String, JSONObject> returnBillDetails = new ArrayMap<String, JSONObject>();

    private NumberFormat nf;

    /**
     * Registers the activity with mApp, which onDestroy undoes, and sets nf to at most two
     * fraction digits.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
    }

    /**
     * Loads the order, creates both list adapters and builds the two dialogs once, so later taps
     * only rebind their views and show them.
     */
    protected void afterViews() {
        showProgress(true, R.string.loading);
        syncOrderDetailsProgress();
        detailAdapter = new ReturnOrderDetailsFullHeightAdapter();
        returnAdapter = new ReturnFullHeightAdapter();
        FHList_thmx.setFocusable(false);
        FHList_thmx.setAdapter(detailAdapter);

        // 退货申请详细
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mReturnOrderDetailDialogView = ReturnOrderDetailDialogView_.build(this);
        builder.setView(mReturnOrderDetailDialogView);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();

        mReturnDetailDialogView = ReturnDetailDialogView_.build(this);
        AlertDialog.Builder editBuilder = new AlertDialog.Builder(this);
        editBuilder.setView(mReturnDetailDialogView);
        editBuilder.setCancelable(false);
        editBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.closeDialog(dialog);
            }
        });

        // If checkReturnDetail returns null, keepDialog holds the dialog open for correction.
        // Otherwise it closes, and only a non-empty apply_num goes on to checkDetail with a
        // sending progress indicator.
        editBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                JSONObject object = mReturnDetailDialogView.checkReturnDetail();
                if (object == null) {
                    DialogUtils.keepDialog(dialog);
                } else {
                    // empty apply_num: nothing to update
                    if (!TextUtils.isEmpty(object.optString("apply_num"))) {
                        DialogUtils.closeDialog(dialog);
                        showProgress(true, R.string.loading_send);
                        checkDetail(object);
                    } else {
                        DialogUtils.closeDialog(dialog);
                    }
                }
            }
        });
        editDialog = editBuilder.create();

    }

    @Override
    protected void onDestroy() {
        // Releases both dialog views before unregistering from mApp and handing over to the
        // superclass.
        mReturnOrderDetailDialogView.destroy();
        mReturnDetailDialogView.destroy();
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    /**
     * In edit mode, Back returns to view mode without posting. Unsent edits stay in orderReturns
     * until the next modifyMode or reload clears them.
     */
    @Override
    public void onBackPressed() {
        // 修改申请=>查看申请
        if (mode == 1) {
            mode = 0;
            showData();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Row adapter for view mode: name, applied and fixed quantities with subtotals, reply count,
     * and a red highlight when a refund reply exists.
     */
    class ReturnOrderDetailsFullHeightAdapter extends BaseAdapter {
        class ViewHolder {

            public TextView group_title;

            public TextView name;

            public TextView apply_num;

            public TextView fix_num;

            public TextView money;

            public TextView reply_count;

            public ImageView img_next;

            public View item;

            public View group_title_layout;
        }

        @Override
        public int getCount() {
            return orderDetailsList.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return orderDetailsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through the tag holder. Every visibility and colour is set on
         * each bind, so a recycled row never keeps another line's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ReturnOrderActivity.this).inflate(R.layout.activity_return_order_item,
                        null);
                viewHolder.group_title_layout = convertView.findViewById(R.id.group_title_layout);
                viewHolder.group_title = (TextView) convertView.findViewById(R.id.group_title);
                viewHolder.item = convertView;
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.apply_num = (TextView) convertView.findViewById(R.id.tv_apply_num);
                viewHolder.fix_num = (TextView) convertView.findViewById(R.id.tv_fix_num);
                viewHolder.money = (TextView) convertView.findViewById(R.id.tv_money);
                viewHolder.reply_count = (TextView) convertView.findViewById(R.id.count_text_view);
                viewHolder.img_next = (ImageView) convertView.findViewById(R.id.img_next);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final JSONObject detail = getItem(position);

            // The category header appears only on the row the indexer reports as its section's
            // start, and never when the category name is empty.
            int section = mIndexer.getSectionForPosition(position);
            if (mIndexer.getPositionForSection(section) == position && !TextUtils.isEmpty(detail.optString("category_name"))) {
                viewHolder.group_title_layout.setVisibility(View.VISIBLE);
                viewHolder.group_title.setText(detail.optString("category_name"));
            } else {
                viewHolder.group_title_layout.setVisibility(View.GONE);
            }

            viewHolder.name.setSelected(true);
            viewHolder.name.setText(detail.optString("material_name"));
            // While the order is pending (status 1), only the applied quantity is shown, with
            // subtotal price × apply_num. For example, price 2.5 and apply_num 4 give 10.0. Other
            // statuses also show fix_num with its own subtotal. A missing price or quantity counts
            // as 0.
            if (mReturnOrder.optInt("status") == 1) {
                viewHolder.apply_num.setText(detail.optString("apply_num") + detail.optString("unit") + "("
                        + getString(R.string.fragment_pending_submission_detail_subtotal_title,
                        (detail.optDouble("price", 0) * detail.optDouble("apply_num", 0))) + ")");
                viewHolder.fix_num.setVisibility(View.GONE);
            } else {
                viewHolder.apply_num.setText(detail.optString("apply_num") + detail.optString("unit"));
                viewHolder.fix_num.setText(detail.optString("fix_num") + detail.optString("unit") + "("
                        + getString(R.string.fragment_pending_submission_detail_subtotal_title,
                        (detail.optDouble("price", 0) * detail.optDouble("fix_num", 0))) + ")");
                viewHolder.fix_num.setVisibility(View.VISIBLE);
            }

            // Reset on every bind, then shown with the number of qacenter_answers only when there
            // is at least one answer.
            viewHolder.reply_count.setVisibility(View.INVISIBLE);

            JSONObject qacenter_question = detail.optJSONObject("qacenter_question");
            if (qacenter_question != null) {
                JSONArray msgs = qacenter_question.optJSONArray("qacenter_answers");
                if (null != msgs && msgs.length() > 0) {
                    viewHolder.reply_count.setText(String.valueOf(msgs.length()));
                    viewHolder.reply_count.setVisibility(View.VISIBLE);
                    mHasReplyTextView.setVisibility(View.VISIBLE);
                }
            }

            // A JSON null, an absent value and an empty string all count as no refund reply (black
            // text). Any other value turns the row red with the red arrow.
            if (detail.isNull("refund_reply") || TextUtils.isEmpty(detail.optString("refund_reply"))) {
                viewHolder.name.setTextColor(getResources().getColor(android.R.color.black));
                viewHolder.apply_num.setTextColor(getResources().getColor(android.R.color.black));
                viewHolder.fix_num.setTextColor(getResources().getColor(android.R.color.black));

                viewHolder.img_next.setImageResource(R.mipmap.ic_right_arrow);
            } else {
                viewHolder.name.setTextColor(getResources().getColor(R.color.red));
                viewHolder.apply_num.setTextColor(getResources().getColor(R.color.red));
                viewHolder.fix_num.setTextColor(getResources().getColor(R.color.red));

                viewHolder.img_next.setImageResource(R.mipmap.ic_right_arrow_red);

            }

            // The whole row is tappable and opens the line through openDialog.
            viewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDialog(detail);
                }
            });

            return convertView;
        }

    }

    /**
     * A line tied to a question (question_id above 0; optInt gives 0 when absent) opens
     * QuestionActivity flagged for return orders. Otherwise the read-only detail dialog is shown.
     */
    protected void openDialog(JSONObject detail) {

        if (detail.optInt("question_id") > 0) {
            QuestionActivity_.intent(this).extraQuestionID(detail.optInt("question_id")).returnOrderFlg(true).start();
        } else {
            mReturnOrderDetailDialogView.bind(detail);
            dialog.show();
        }

    }

    /**
     * Prefills the quantity from the material's current orderReturns entry, falling back to the
     * order line's own apply_num. The bill line looked up by idx may be null.
     */
    protected void openEditDialog(JSONObject detail) {
        JSONObject returnDetail = orderReturns.get(detail.optString("material_id"));
        mReturnDetailDialogView.bind(detail, returnBillDetails.get(detail.optString("idx")),
                returnDetail == null ? detail.optString("apply_num") : returnDetail.optString("apply_num"));
        editDialog.show();
    }

    /**
     * Row adapter for edit mode. It reads the same orderDetailsList and sections as detailAdapter
     * but takes quantities from returnBillDetails and orderReturns.
     */
    class ReturnFullHeightAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orderDetailsList.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return orderDetailsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {

            public TextView group_title;

            public TextView name;

            public TextView num;

            public TextView refund_num;

            public TextView money;

            public View group_title_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ReturnOrderActivity.this).inflate(R.layout.activity_billreturn_item,
                        null);
                viewHolder.group_title_layout = convertView.findViewById(R.id.group_title_layout);
                viewHolder.group_title = (TextView) convertView.findViewById(R.id.group_title);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.num = (TextView) convertView.findViewById(R.id.tv_num);
                viewHolder.refund_num = (TextView) convertView.findViewById(R.id.tv_refund_num);
                viewHolder.money = (TextView) convertView.findViewById(R.id.tv_money);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final JSONObject detail = getItem(position);

            int section = mIndexer.getSectionForPosition(position);
            if (mIndexer.getPositionForSection(section) == position && !TextUtils.isEmpty(detail.optString("category_name"))) {
                viewHolder.group_title_layout.setVisibility(View.VISIBLE);
                viewHolder.group_title.setText(detail.optString("category_name"));
            } else {
                viewHolder.group_title_layout.setVisibility(View.GONE);
            }

            viewHolder.name.setSelected(true);
            viewHolder.name.setText(detail.optString("material_name"));

            // Shows the quantity billed for the line with the same idx, and leaves the cell blank
            // when the refund bill has no such line.
            JSONObject returnBillDetail = returnBillDetails.get(detail.optString("idx"));
            if (returnBillDetail == null) {
                viewHolder.num.setText("");
            } else {
                viewHolder.num.setText(returnBillDetail.optString("num") + returnBillDetail.optString("unit"));
            }

            JSONObject object = orderReturns.get(detail.optString("material_id"));

            // Refund quantity comes from the material's orderReturns entry. It is blank when there
            // is none.
            String applyNum = object == null ? "" : object.optString("apply_num");
            viewHolder.refund_num.setText(applyNum);

            // Subtotal is the order line's price times the refund quantity, with an empty quantity
            // as 0. For example, price 3 and "2" give 6.0.
            viewHolder.money
                    .setText(getString(R.string.fragment_pending_submission_detail_subtotal_title,
                            (detail.optDouble("price", 0) * (TextUtils.isEmpty(applyNum) ? 0 : Double
                                    .valueOf(applyNum)))));

            // Only the refund quantity cell opens the edit dialog, not the whole row.
            viewHolder.refund_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditDialog(detail);
                }
            });
            return convertView;
        }

    }

    /**
     * Redraws the edit list, then sums price × apply_num over every orderReturns entry, reading
     * price from each stored entry (0 when absent). For example, entries 2.0×3 and 1.5×2 give 9.0.
     */
    protected void refreshTotal() {
        returnAdapter.notifyDataSetChanged();

        Double total = 0.0;
        for (JSONObject object : orderReturns.values()) {
            total += object.optDouble("price", 0) * (null == object ? 0 : Double.valueOf(object.optString("apply_num")));
        }

        mAmountTextView.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, total));
    }

    /**
     * Asks for confirmation first. Only the positive button shows progress on the given view and
     * runs doCancelReturnOrder.
     */
    protected void cancelReturnOrder(final View view) {
        new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.return_order_cancel_alert)
                .setNegativeButton(R.string.return_order_cancel_no, null)
                .setPositiveButton(R.string.return_order_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true, R.string.loading_send, view);
                        doCancelReturnOrder(view);
                    }

                }).show();
    }

    /**
     * Posts only the order code. On "OK" it marks the local order as cancelled and redraws in view
     * mode, which shows the cancelled label and hides the status and action bar. On any other
     * status, the server's message goes to showProgress.
     */
    protected void doCancelReturnOrder(final View view) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (JSONObject jsonObject : orderReturns.values()) {
                jsonArray.put(jsonObject);
            }
            @SuppressWarnings("rawtypes")
            CommonResult result = mWebClientHelper.create("return-order/cancel-return-order")
                    .put("order_code", mReturnOrder.optString("order_code")).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                showProgress(false, null, view);
                mReturnOrder.put("cancel_flg", true);
                mode = 0;
                showData();
            } else {
                showProgress(false, result.getErrorMsg(), view);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "doCancelReturnOrder Exception", e);
            showProgress(false, null, view);
        }
    }

    /**
     * Sends order_code, refund_bill_code and one entry per material in orderReturns as details.
     * Success reloads the order through modifiedReturnOrder. A server error shows its message, and
     * dismissing it finishes the activity.
     */
    protected void submitReturnOrder(final View view) {
        showProgress(true, R.string.loading_send, view);
        try {
            JSONArray jsonArray = new JSONArray();
            for (JSONObject jsonObject : orderReturns.values()) {
                jsonArray.put(jsonObject);
            }
            @SuppressWarnings("rawtypes")
            CommonResult result = mWebClientHelper.create("return-order/submit-return-order")
                    .put("order_code", mReturnOrder.optString("order_code"))
                    .put("refund_bill_code", mReturnOrder.optString("refund_bill_code"))
                    .put("details", jsonArray).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                showProgress(false, null, view);
                modifiedReturnOrder();
            } else {
                showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                showProgress(false, null, view);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "submitReturnOrder Exception", e);
            showProgress(false, null, view);
        }
    }

    /**
     * Resets mode before reloading so that showData renders view mode with the server's updated
     * lines.
     */
    protected void modifiedReturnOrder() {
        mode = 0;
        showProgress(true, R.string.loading);
        syncOrderDetailsProgress();
    }

    /**
     * Sets edit mode before loading so that showData, called from syncBillDetailsProgress, renders
     * the edit layout. Reseeding orderReturns starts each material at the order's own line.
     */
    protected void modifyMode() {
        mode = 1;
        orderReturns.clear();
        for (int i = 0; i < mOrderDetails.length(); i++) {
            JSONObject object = mOrderDetails.optJSONObject(i);
            orderReturns.put(object.optString("material_id"), object);
        }

        showProgress(true, R.string.loading);
        syncBillDetailsProgress();
    }

    // 查询订单详情
    protected void syncOrderDetailsProgress() {
        // Calls the server directly and fills all derived state before showData. Any exception
        // shows an error message whose dismissal finishes the activity.
        try {
            @SuppressWarnings("rawtypes")
            CommonResult result = mWebClientHelper.create("order/get-order-details").put("order_code", orderCode)
                    .put("for_return_order", true).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                JSONObject data = result.getData();
                // A successful status with no data is still treated as an error, and the activity
                // finishes when the message is dismissed.
                if (null == data) {
                    showMessage(R.string.return_order_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(false, null);
                            finish();
                        }
                    });
                } else {
                    mReturnOrder = data;
                    mOrderDetails = data.optJSONArray("order_details");
                    if (null == mOrderDetails || mOrderDetails.length() == 0) {
                        mOrderDetails = new JSONArray();
                    }

                    // Rebuilt on every load, so edits held from an earlier edit session are
                    // dropped.
                    orderReturns.clear();
                    for (int i = 0; i < mOrderDetails.length(); i++) {
                        JSONObject object = mOrderDetails.optJSONObject(i);
                        orderReturns.put(object.optString("material_id"), object);
                    }

                    // 根据类别重新组装
                    HashMap<String, ArrayList<JSONObject>> orderDetailMaps = new HashMap<String, ArrayList<JSONObject>>();
                    // Category names in order of first appearance. The HashMap alone would lose
                    // that order.
                    ArrayList<String> categories = new ArrayList<String>();
                    for (int i = 0; i < mOrderDetails.length(); i++) {
                        JSONObject object = mOrderDetails.optJSONObject(i);

                        ArrayList<JSONObject> child = orderDetailMaps.get(object.optString("category_name"));
                        if (child == null) {
                            child = new ArrayList<JSONObject>();
                            orderDetailMaps.put(object.optString("category_name"), child);
                        }
                        child.add(object);

                        if (!categories.contains(object.optString("category_name"))) {
                            categories.add(object.optString("category_name"));
                        }
                    }

                    orderDetailsList.clear();

                    // counts[i] is the number of lines in categories[i]. For example, lines in
                    // categories A, B, A give categories [A, B], orderDetailsList [A1, A3, B2] and
                    // counts [2, 1].
                    Integer[] counts = new Integer[categories.size()];
                    for (int i = 0; i < categories.size(); i++) {
                        counts[i] = orderDetailMaps.get(categories.get(i)).size();
                        orderDetailsList.addAll(orderDetailMaps.get(categories.get(i)));
                    }

                    mIndexer.bindData(categories.toArray(new String[0]), counts);

                    // 退货申请
                    showData();
                }
            } else {
                // On a non-OK status, the server message is passed to showProgress and the
                // activity finishes at once.
                showProgress(false, result.getErrorMsg());
                finish();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncOrderDetailsProgress Exception", e);
            showMessage(R.string.return_order_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        // Runs after every branch, including after an error dialog has been shown.
        showProgress(false, null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    // 查询发票信息
    protected void syncBillDetailsProgress() {
        // Two independent requests. A failure loading return reasons is only logged, so the bill
        // lines still load.
        try {
            @SuppressWarnings("rawtypes")
            CommonResult result = mWebClientHelper.create("return-order/get-return-detail-reasons").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // The reasons list feeds the edit dialog's reason choices. A missing "reasons"
                // array throws and is logged.
                setReturnReasons(result.getData().getJSONArray("reasons"));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncBillDetailsProgress Exception", e);
        }

        try {
            @SuppressWarnings("rawtypes")
            CommonResult result = mWebClientHelper.create("bill/get-multiple-bill-details").put("mode", 3)
                    .put("bill_code", mReturnOrder.optString("refund_bill_code")).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                JSONArray billArray = result.getData().getJSONArray("bills");
                JSONObject data = null;
                if (null != billArray && billArray.length() == 1) {
                    data = billArray.getJSONObject(0);
                }
                returnBillDetails.clear();
                if (null != data) {
                    JSONArray jsonArray = data.optJSONArray("bill_details");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        returnBillDetails.put(object.optString("idx"), object);
                    }
                }
                showData();
            } else {
                showProgress(false, result.getErrorMsg());
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncBillDetailsProgress Exception", e);
            // A failure here drops back to view mode, but the screen is not redrawn in this
            // method.
            mode = 0;
            showProgress(false, getString(R.string.return_order_error));
        }
        showProgress(false, null);
    }

    protected void setReturnReasons(JSONArray array) {
        mReturnDetailDialogView.setReasons(array);
    }

    /**
     * Fills every header field from mReturnOrder, then sets visibility by status, cancel flag and
     * mode, and finally attaches the adapter that matches mode.
     */
    protected void showData() {
        try {
            mReturnOrderDate.setText(mReturnOrder.optString("created"));
            mReturnOrderCode.setText(mReturnOrder.optString("order_code"));
            // The type label shows return goods when refund_flg is 1, and refund only otherwise.
            // Inside the status 1 case, showData hides it.
            mReturnOrderType.setText(getString(R.string.order_bill_danbie,
                    mReturnOrder.optInt("refund_flg") == 1 ? "退货" : "退款"));

            mReturnBillCode.setText(mReturnOrder.optString("refund_bill_code"));

            JSONObject bill = mReturnOrder.optJSONObject("bill");

            // The original bill row appears only past status 1 and only when the order has a bill
            // object.
            if (mReturnOrder.optInt("status") > 1) {
                if (bill != null) {
                    mBillCode.setText(bill.optString("bill_code"));

                    // Skips both an empty danbie and the literal text "null", which a JSON null
                    // yields through optString.
                    if (!TextUtils.isEmpty(bill.optString("danbie")) && !bill.optString("danbie").equals("null")) {
                        mBillDanbie.setText(getString(R.string.order_bill_danbie, bill.optString("danbie")));
                    }

                    mBillCodeLayout.setVisibility(View.VISIBLE);
                }
            }

            // When a return_bill object is present, its code replaces the refund_bill_code shown
            // above.
            JSONObject returnBill = mReturnOrder.optJSONObject("return_bill");

            if (returnBill != null) {
                mReturnBillCode.setText(returnBill.optString("bill_code"));

                if (!TextUtils.isEmpty(returnBill.optString("danbie")) && !returnBill.optString("danbie").equals("null")) {
                    mReturnBillDanbie.setText(getString(R.string.order_bill_danbie, returnBill.optString("danbie")));
                }
            }

            mReturnOrderMoney.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title,
                    mReturnOrder.optDouble("check_price")));
            mReturnOrderMoneyLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
            mViewHeaders.setVisibility(View.VISIBLE);
            mEditHeaders.setVisibility(View.GONE);

            mReturnOrderCancelStatus.setVisibility(mReturnOrder.optBoolean("cancel_flg") ? View.VISIBLE : View.GONE);

            // The action bar appears only for an order that is not cancelled and is still pending
            // review (status 1).
            mBottomLayout.setVisibility(mReturnOrder.optBoolean("cancel_flg")
                    || mReturnOrder.optInt("status") != 1 ? View.GONE : View.VISIBLE);

            // Status 1 is awaiting review and the only editable state. Status 2 is processing,
            // status 3 is refunding, and status 4 is refunded. Other values leave the label text
            // unchanged.
            switch (mReturnOrder.optInt("status")) {
                case 1:
                    mReturnOrderStatus.setText("（待审核）");
                    mReturnOrderStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                    mReturnOrderType.setVisibility(View.GONE);
                    // status == 1
                    mModifyLayout.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
                    mSubmitLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                    // title
                    mTopbar.setTitle(mode == 0 ? R.string.return_order_title : R.string.return_order_edit_title);

                    // In edit mode, recomputes the total and swaps the view header for the edit
                    // header.
                    if (mode == 1) {
                        refreshTotal();
                        mViewHeaders.setVisibility(View.GONE);
                        mEditHeaders.setVisibility(View.VISIBLE);
                    }

                    mFixNumTitle.setVisibility(View.GONE);
                    break;
                case 2:
                    mReturnOrderStatus.setText("（处理中）");

                    mReturnOrderStatus.setTextColor(getResources().getColor(R.color.theme_color));

                    break;
                case 3:
                    mReturnOrderStatus.setText("（退款中）");
                    mReturnOrderStatus.setTextColor(getResources().getColor(R.color.red));
                    break;
                case 4:
                    // Appends characters 5 to 9 of the bill's actual_date. A missing bill or a
                    // too-short date throws and falls back to the plain label.
                    try {
                        mReturnOrderStatus.setText("（退款成功 "
                                + mReturnOrder.optJSONObject("bill").optString("actual_date").substring(5, 10) + "）");
                    } catch (Exception e) {
                        mReturnOrderStatus.setText("（退款成功）");
                    }

                    mReturnOrderStatus.setTextColor(getResources().getColor(R.color.gray));
                    break;
                default:
                    break;
            }

            // Applied after the switch, so a cancelled order hides the status label whatever its
            // status.
            mReturnOrderStatus.setVisibility(mReturnOrder.optBoolean("cancel_flg") ? View.GONE : View.VISIBLE);

            // Attaching the adapter again on each render makes the list follow the current mode.
            if (mode == 1) {
                FHList_thmx.setAdapter(returnAdapter);
                returnAdapter.notifyDataSetChanged();
            } else {
                FHList_thmx.setAdapter(detailAdapter);
                detailAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(R.string.return_order_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        showProgress(false, null);
    }

    /**
     * Passes camera results and picked image paths on to the edit dialog view, which holds the
     * images that checkDetail later uploads.
     */
    public void getCameraData(int resultCode, Intent data) {
        mReturnDetailDialogView.getCameraData(resultCode, data);
    }

    protected void getUploadImagePath(Intent data) {
        mReturnDetailDialogView.getUploadImagePath(data);
    }

    /**
     * Uploads the dialog's images and stores their result as imgs on the entry before saving it.
     */
    protected void checkDetail(JSONObject object) {
        try {
            // If the image upload throws, the detail is not stored and an error is shown.
            object.put("imgs", mReturnDetailDialogView.uploadImages());
        } catch (Exception e) {
            e.printStackTrace();
            showProgress(false, getString(R.string.internet_error));
            return;
        }

        // Replaces any earlier entry for the same material, including the one seeded from the
        // order line. refreshTotal then prices it using this entry's own fields.
        orderReturns.put(object.optString("material_id"), object);
        showProgress(false, null);

        refreshTotal();
    }
}
