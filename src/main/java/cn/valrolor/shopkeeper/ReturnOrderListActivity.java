/*
 * Shows a paged list of return orders fetched from the server, with pull-down refresh and a
 * tap-to-load-more footer. syncReturnOrder posts the current page index and passes the
 * "return_orders" array to syncReturnOrderFinished. That method replaces the rows on page 0 and
 * appends them on later pages, then refreshReturnOrderList updates the adapter and the empty view.
 * nextPage, mLastPageHadRows and mOrderArray are the state these steps share. The wiring subclass
 * runs the request on a background thread and the finish step on the UI thread.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.ReturnOrderListItem;
import cn.valrolor.shopkeeper.view.ReturnOrderListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderListActivity extends BaseActivity {

    /**
     * Set in the subclass's init_ before afterInject runs; the view fields below are set in
     * onViewChanged just before afterViews runs.
     */
    MainApplication mApp;
    WebClientHelper mWebClientHelper;
    Topbar mTopbar;
    TextView mListFilterView;
    DropDownListView mListView;
    TextView mNoOrderTextView;
    RelativeLayout noData;

    /**
     * Paired with the unregister call in onDestroy, so the registration with the application lasts
     * exactly as long as this activity.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterViews() {
        mTopbar.setTitle(R.string.return_order_list_title);
        mListFilterView.setVisibility(View.INVISIBLE);

        mNoOrderTextView.setText(R.string.return_order_list_no_order);

        showProgress(true, R.string.loading);
        // Pulling down calls refreshData, which restarts paging from page 0.
        mListView.setDropDownStyle(true);
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            public void onDropDown() {
                refreshData();
            }
        });
        /* 设置数据，适配Adapter */
        mListView.setAdapter(mReturnOrderListAdapter);
        // Requests the first page while nextPage still holds its initial 0.
        syncReturnOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after creation, so the list is reloaded
        // from page 0 whenever the screen comes back.
        refreshData();
    }

    protected void refreshData() {
        showProgress(true, R.string.loading);
        // Resetting to 0 makes syncReturnOrderFinished drop the old rows instead of appending the
        // reloaded first page after them.
        nextPage = 0;
        syncReturnOrder();
        // In the wiring subclass the request runs in the background, so this stamps the time the
        // refresh started rather than when it finished.
        mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
    }

    protected void syncReturnOrder() {
        {
            try {
                // Blocking POST of next_page; the wiring subclass keeps it off the UI thread by
                // running it as a background task.
                CommonResult result = mWebClientHelper
                        .create("return-order/get-return-order-list")
                        .put("next_page", nextPage).doPost(10000);
                // A status other than OK hides the progress and steps back a load-more page, and
                // the rows already shown stay as they are.
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    syncReturnOrderFinished(result.getData().optJSONArray("return_orders"));
                } else {
                    if (nextPage > 0) { nextPage -= 1; }
                    showProgress(false, null);
                }
            } catch (Exception e) {
                // Any failure, including a null data object, gets the same page rollback as a
                // non-OK status.
                Log.e(getClass().getSimpleName(), "syncReturnOrder Exception", e);
                if (nextPage > 0) { nextPage -= 1; }
                showProgress(false, null);
            }
        }
    }

    /**
     * Zero-based page index sent to the server; the load-more footer raises it by one and a failed
     * fetch lowers it again.
     */
    private int nextPage = 0;
    /**
     * Whether the last merged response had at least one row; false keeps the load-more footer from
     * being offered again.
     */
    private boolean mLastPageHadRows = true;
    protected void syncReturnOrderFinished(JSONArray array) {
        // Example: nextPage 0 starts a fresh array, while nextPage 2 appends the new rows after
        // those already loaded for pages 0 and 1.
        if (nextPage == 0) {
            mOrderArray = new JSONArray();
        }
        // A null array, as from a missing key, counts as an empty page.
        mLastPageHadRows = array != null && array.length() > 0;
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                mOrderArray.put(array.opt(i));
            }
        }
        refreshReturnOrderList();
        showProgress(false, null);
    }

    /**
     * Created with each instance; the wiring subclass may replace it with the adapter retained
     * across a configuration change.
     */
    ReturnOrderListAdapter mReturnOrderListAdapter = new ReturnOrderListAdapter();
    protected class ReturnOrderListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mOrderArray == null ? 0 : mOrderArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject gives null for an index out of range or holding a non-object.
            return mOrderArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // optInt gives 0 when "id" is missing or not numeric.
            return getItem(position).optInt("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReturnOrderListItem view;
            // Recycled rows are cast back and rebound, which relies on every row view having come
            // from ReturnOrderListItem_.build.
            if (convertView == null) {
                view = ReturnOrderListItem_.build(ReturnOrderListActivity.this);
                convertView = view;
            } else {
                view = (ReturnOrderListItem) convertView;
            }
            view.bind(getItem(position));
            return convertView;
        }
    }

    protected void refreshReturnOrderList() {
        try{
            mReturnOrderListAdapter.notifyDataSetChanged();
            // An empty list hides the list view and shows the no-data layout instead.
            if (mReturnOrderListAdapter.getCount() == 0) {
                noData.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);

            } else {
                noData.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
            /* 根据结果设置是否显示底部加载布局 */
            mListView.setOnBottomStyle(mReturnOrderListAdapter.getCount() >= 30 && mLastPageHadRows);
            if (mReturnOrderListAdapter.getCount() >= 30 && mLastPageHadRows) {
                mListView.setOnBottomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* 加载更多 */
                        showProgress(true, R.string.loading);
                        // Advances the page before fetching; syncReturnOrder steps it back if the
                        // fetch fails.
                        nextPage += 1;
                        syncReturnOrder();
                        mListView.onBottomComplete();
                    }
                });
            }
        }  catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rows from all loaded pages in server order; replaced on page 0 and appended to on later
     * pages.
     */
    private JSONArray mOrderArray = new JSONArray();

}
