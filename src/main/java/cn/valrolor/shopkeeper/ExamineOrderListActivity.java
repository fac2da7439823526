/*
 * Shows examination orders from the local SQLite store and refreshes them from the server.
 * extraMode selects between orders still to be examined and the history of examined orders.
 * afterViews sets the title, attaches the adapter and the pull-down handler, and starts a first
 * sync that clears the stored data. Each sync posts to examine/get-examine-order-by-date, saves an
 * OK response into SQLite and then runs a callback that reloads mOrders through refreshViews. The
 * adapter reads mOrders directly. Tapping an order fetches its details when needed and then opens
 * ExamineOrderActivity_ for a result.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.ArrayList;
import java.util.Date;

public class ExamineOrderListActivity extends BaseActivity {
    /**
     * Two modes: orders waiting for examination, and examined history. Any value other than
     * MODE_EXAMINED_HISTORY_ORDERS is treated as the first.
     */
    public static final int MODE_EXAMINE_ORDERS = 1;
    public static final int MODE_EXAMINED_HISTORY_ORDERS = 2;
    /**
     * Request code used to open an order; returning with it triggers a resync.
     */
    public static final int VIEW_EXAMINE_ORDER = 1;
    /**
     * These fields are dereferenced in afterInject, afterViews and the sync methods, so they must
     * be assigned before those run.
     */
    MainApplication mApp;
    SQLiteHelper mSQLiteHelper;
    WebClientHelper mWebClientHelper;
    Topbar mTopbar;
    DropDownListView mListView;
    TextView mNoOrderTextView;
    RelativeLayout noData;
    int extraMode = MODE_EXAMINE_ORDERS;
    /**
     * The adapter has no data of its own; count and items come from mOrders.
     */
    OrderListAdapter mOrderListAdapter = new OrderListAdapter();
    /**
     * refreshViews replaces this list with a fresh database query instead of changing it in place.
     */
    private ArrayList<ExamineOrderInfo> mOrders = new ArrayList<>();

    protected void afterInject() {
        // Paired with the unregisterActivity call in onDestroy.
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterViews() {
        mNoOrderTextView.setText(R.string.order_list_no_examined_order);

        if (extraMode != MODE_EXAMINED_HISTORY_ORDERS) {
            mTopbar.setTitle(R.string.examine_order_list_title);
        } else {
            mTopbar.setTitle(R.string.examined_order_list_title);
        }

        mListView.setDropDownStyle(true);
        mListView.setAdapter(mOrderListAdapter);
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            public void onDropDown() {
                showProgress(true, R.string.loading);
                // A pull-down refresh sends a null date and cleanData false, so it asks for the
                // newest orders and keeps the rows already stored.
                syncExamineOrders(extraMode == MODE_EXAMINE_ORDERS, null, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                        showProgress(false, null);
                    }
                });
                // This runs as soon as syncExamineOrders returns, not from its callback.
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
            }
        });

        showProgress(true, R.string.loading);
        // Only the first load passes cleanData true to the database sync.
        syncExamineOrders(extraMode == MODE_EXAMINE_ORDERS, null, true, new Runnable() {
            @Override
            public void run() {
                refreshViews();
                showProgress(false, null);
            }
        });
    }

    /**
     * Same request as the pull-down refresh, but without a list gesture behind it.
     */
    protected void startSyncExamineOrders() {
        showProgress(true, R.string.loading);
        syncExamineOrders(extraMode == MODE_EXAMINE_ORDERS, null, false, new Runnable() {
            @Override
            public void run() {
                refreshViews();
                showProgress(false, null);
            }
        });
    }

    protected void refreshViews() {
        if (extraMode != MODE_EXAMINED_HISTORY_ORDERS) {
            // The list is reloaded from the database, never from the response, so rows saved by
            // earlier syncs are shown too.
            mOrders = mSQLiteHelper.getUnExamineOrdersList();
        } else {
            mOrders = mSQLiteHelper.getAllExaminedOrdersList();
        }
        try {
            // Thirty rows is the point where the bottom button appears: 30 orders show it, 29 do
            // not. The adapter count already reflects the list just reloaded.
            mListView.setOnBottomStyle(mOrderListAdapter.getCount() >= 30);
            if (mOrderListAdapter.getCount() >= 30) {
                mListView.setOnBottomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(true, R.string.loading);
                        // For paging, the created value of the last row is sent as the date
                        // parameter, with cleanData false so rows already stored are kept.
                        syncExamineOrders(extraMode == MODE_EXAMINE_ORDERS, mOrderListAdapter.getItem(mOrderListAdapter.getCount() - 1).getCreated(), false, new Runnable() {
                            @Override
                            public void run() {
                                refreshViews();
                                showProgress(false, null);
                            }
                        });
                        mListView.onBottomComplete();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty list hides the list view and shows the no-data layout.
        if (mOrders != null && mOrders.size() > 0) {
            noData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            noData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        mOrderListAdapter.notifyDataSetChanged();
    }

    /**
     * onlyUnExamine sends result_scope 0, otherwise 2. Data is stored only when the status equals
     * "OK"; TextUtils.equals also accepts a null status. onFinish runs even after a failure or an
     * exception, so the progress indicator is always cleared, and it must not be null.
     */
    protected void syncExamineOrders(boolean onlyUnExamine, String date, boolean cleanData, Runnable onFinish) {
        try {
            if (onlyUnExamine) {
                CommonResult result = this.mWebClientHelper.create("examine/get-examine-order-by-date").put("date", date).put("result_scope", 0).doPost();
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    this.mSQLiteHelper.syncExamineOrders(result.getDataArray(), cleanData);
                }
            } else {
                CommonResult result = this.mWebClientHelper.create("examine/get-examine-order-by-date").put("date", date).put("result_scope", 2).doPost();
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    this.mSQLiteHelper.syncExamineOrders(result.getDataArray(), cleanData);
                }
            }
        } catch (Exception e) {
            Log.e("ExamineOrderListAct", "syncExamineOrders Exception", e);
        }
        onFinish.run();
    }

    // The list has a drop-down header, so the clicked position is shifted by one
    void onExamineOrderItemClicked(int position) {
        ExamineOrderInfo order = this.mOrderListAdapter.getItem(position - 1);
        // Because of the short-circuit, an order with status 0 is fetched without querying local
        // details. Any other order is fetched only when no detail rows are stored for its code.
        if (order.getStatus() == 0 || this.mSQLiteHelper.getExamineOrderDetails(order.getExamineCode(), null).size() == 0) {
            showProgress(true, R.string.loading);
            syncExamineOrderDetails(order);
            // The early return matters: syncExamineOrderDetails opens the order itself once the
            // fetch ends.
            return;
        }
        openExamineOrder(order);
    }

    protected void syncExamineOrderDetails(ExamineOrderInfo order) {
        try {
            CommonResult result = this.mWebClientHelper.create("examine/get-examine-details").put("examine_code", order.getExamineCode()).doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                this.mSQLiteHelper.syncExamineOrderDetails(result.getData());
                // After a successful fetch the order is reloaded from the database, so the opened
                // screen gets the refreshed row.
                order = this.mSQLiteHelper.getExamineOrderInfo(order.getExamineCode());
            }
        } catch (Exception e) {
            Log.e("ExamineOrderListAct", "syncExamineOrderDetails Exception", e);
        }
        showProgress(false, null);
        // On failure the order object that was passed in is still opened.
        openExamineOrder(order);
    }

    /**
     * Only the order code is passed; extraMode is not set, so the opened screen keeps whatever
     * mode it holds by default.
     */
    protected void openExamineOrder(ExamineOrderInfo examineOrder) {
        // VIEW_EXAMINE_ORDER is the request code whose result triggers a resync.
        ExamineOrderActivity_.intent(this).extraOrderCode(examineOrder.getExamineCode()).startForResult(VIEW_EXAMINE_ORDER);
    }

    protected class OrderListAdapter extends BaseAdapter {
        public int getCount() {
            // Positions here are zero-based adapter indexes; the list's header offset is handled
            // by the click handler.
            return ExamineOrderListActivity.this.mOrders.size();
        }

        public ExamineOrderInfo getItem(int location) {
            return ExamineOrderListActivity.this.mOrders.get(location);
        }

        public long getItemId(int location) {
            // The item id is the order's _id value from its record.
            return getItem(location).get_id();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SimplyTwoLineListItem view;
            // A recycled view is cast without a check, which holds only because getView builds no
            // other row type.
            if (convertView == null) {
                view = SimplyTwoLineListItem_.build(ExamineOrderListActivity.this);
            } else {
                view = (SimplyTwoLineListItem) convertView;
            }
            view.bind(SimplyTwoLineListItem.MODE_EXAMINE_ORDER, getItem(position), 0);
            return view;
        }
    }
}
