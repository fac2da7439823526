/*
 * Shows one day's orders for a chosen status, loaded from the server in the background and kept in
 * a JSON array that the adapter reads directly. Pull-down refresh and filter changes clear the
 * array and bump a generation counter, so replies to older requests are not merged in. When the
 * list holds 30 or more rows, a bottom button loads more, starting from the last row's created
 * value. Tapping a row fetches that order's details, stores them locally, and opens
 * OrderDetailActivity_ with the bill count and campaign JSON.
 */
package cn.valrolor.shopkeeper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表界面
 */
@SuppressLint("SimpleDateFormat")
@EActivity(R.layout.activity_order_list)
public class OrderListActivity extends BaseActivity {
	@ViewById(R.id.listview)
	DropDownListView mListView;
	@Bean
	WebClientHelper mWebClientHelper;
	/**
	 * The adapter reads mOrderArray on every call, so replacing that array and calling
	 * notifyDataSetChanged is enough to reset the list.
	 */
	OrderListAdapter mOrderListAdapter = new OrderListAdapter();
	@Bean
	SQLiteHelper mSQLiteHelper;
	@ViewById(R.id.list_filter_view)
	TextView mListFilterView;
	@ViewById(R.id.no_order_textview)
	TextView mNoOrderTextView;
	@ViewById(R.id.rl_no_data)
	RelativeLayout noData;
	@App
	MainApplication mApp;
	@ViewById(R.id.topbar)
	Topbar mTopbar;


	/**
	 * Touched only on the UI thread: background replies are appended through syncOrderFinished.
	 */
	private JSONArray mOrderArray = new JSONArray();
	/**
	 * Written by syncOrderDetailsProgress and read by openViewOrder for the order being opened.
	 */
	private JSONArray jsonCampaingArray = new JSONArray();
	private int billCount = 0;
	/**
	 * volatile because syncOrder reads it on a worker thread while the UI thread increments it.
	 */
	private volatile int mSyncGeneration = 0;

	@AfterViews
	protected void afterViews() {
		// statusFilter indexes the same string array used by the filter dialog, so its range
		// follows that array.
		mListFilterView.setText(getString(R.string.list_filter, getResources().getStringArray(R.array.list_filter_order_items)[statusFilter]));
		mListFilterView.setVisibility(View.VISIBLE);
		mNoOrderTextView.setText(R.string.order_list_no_order);
		showProgress(true, R.string.loading);
		mListView.setDropDownStyle(true);
		mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			@Override
			public void onDropDown() {
				showProgress(true, R.string.loading);
				mOrderArray = new JSONArray();
				// Bumping the generation drops results from any request still in flight, so the
				// cleared list is not filled with stale rows.
				mSyncGeneration++;
				mOrderListAdapter.notifyDataSetChanged();
				// The query date is the end of today: the formatted date followed by 23:59:59.
				String tempTime = Formatter.date.format(new Date())+" 23:59:59";
				syncOrder(tempTime, false);
				mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
			}
		});
		mListView.setAdapter(mOrderListAdapter);
		String tempTime = Formatter.date.format(new Date())+" 23:59:59";
		// Only this first load passes isRefresh true to the database sync; refreshes, filter
		// changes and bottom loads pass false.
		syncOrder(tempTime, true);
	}

	@AfterInject
	protected void afterInject() {
		// Registered after injection, when mApp is set, and removed in onDestroy before the parent
		// teardown.
		mApp.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		mApp.unregisterActivity(this);
		super.onDestroy();
	}

	private int statusFilter = 0;

	@Click(R.id.list_filter_view)
	void onOpenFilter() {
		new AlertDialog.Builder(this).setCancelable(true).setItems(R.array.list_filter_order_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the chosen dialog item, and the label lookup below reuses
				// it.
				statusFilter = which;
				showProgress(true, R.string.loading);
				mOrderArray = new JSONArray();
				mSyncGeneration++;
				mOrderListAdapter.notifyDataSetChanged();
				String tempTime = Formatter.date.format(new Date())+" 23:59:59";
				syncOrder(tempTime, false);
				mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
				mListFilterView.setText(getString(R.string.list_filter, getResources().getStringArray(R.array.list_filter_order_items)[statusFilter]));
			}
		}).show();
	}

	@ItemClick(R.id.listview)
	void onOrderListItemClicked(int position) {
		showProgress(true, R.string.loading);
		Log.e("info", mListView.getItemAtPosition(position).toString());
		// 同步订单详细信息（列表头部占一行，故位置减一）
		syncOrderDetailsProgress(mOrderListAdapter.getItem(position - 1).getOrderCode());
	}

	/**
	 * 同步订单详情过程，开启新线程
	 */
	@Background
	protected void syncOrderDetailsProgress(String orderCode) {
		// Both shared fields are reset first, so a failed request never reuses the previous
		// order's count or campaigns.
		billCount = 0;
		jsonCampaingArray = null;
		try {
			CommonResult result = mWebClientHelper.create("order/get-order-details").put("order_code", orderCode).doPost();
			if (TextUtils.equals(result.getStatus(), "OK")) {
				mSQLiteHelper.syncOrderDetails(result.getData());
				try {
					// If there is no bills array, optJSONArray returns null, and the resulting
					// exception leaves billCount at 0; three bills give 3.
					billCount = result.getData().optJSONArray("bills").length();
				} catch (Exception e) {
					billCount = 0;
				}
				jsonCampaingArray = result.getData().optJSONArray("cps_json");
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncOrderDetailsProgress Exception", e);
		}
		// Opens the detail screen whether or not the request succeeded. On failure, billCount is 0
		// and jsonCampaingArray is null.
		openViewOrder(orderCode);
		showProgress(false, null);
	}

	@UiThread
	protected void openViewOrder(String orderCode) {
		// A null campaign array is passed on as an empty string, not as a missing extra.
		OrderDetailActivity_.intent(OrderListActivity.this).extraOrderCode(orderCode).jsonCampaingStr(jsonCampaingArray == null ? "" : jsonCampaingArray.toString()).billCount(billCount).start();
	}

	/**
	 * 同步订单列表（按天同步）
	 */

	@Background
	protected void syncOrder(String created, boolean isRefresh) {
		// The generation is captured before the network call; if a reset happens meanwhile, the
		// reply is not shown.
		final int generation = mSyncGeneration;
		try {
			WebClientHelper.WebClientHolder clientHolder = mWebClientHelper.create("order/get-order-by-date").put("date", created);
			// Filter index 2 sends cancel_flg 1 in place of status_filter; every other index is
			// sent as status_filter.
			if (statusFilter != 2) {
				clientHolder.put("status_filter", statusFilter);
			} else {
				clientHolder.put("cancel_flg", 1);
			}
			CommonResult ret = clientHolder.doPost(10000);
			if (TextUtils.equals(ret.getStatus(), "OK")) {
				JSONArray array = ret.getDataArray();
				// Rows are written to the database even when the generation has changed; only the
				// on-screen merge is skipped.
				if (array != null && array.length() > 0) {
					mSQLiteHelper.syncOrders(ret.getDataArray(), isRefresh);
				}
				if (generation == mSyncGeneration) {
					syncOrderFinished(array);
				}
			} else {
				// A reply that is not OK only hides the progress indicator; the list stays as it
				// was.
				showProgress(false, null);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncOrder Exception", e);
			showProgress(false, null);
		}
	}

	@UiThread
	protected void syncOrderFinished(JSONArray array) {
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				// Rows are appended, not replaced, so bottom loads extend the list; resets clear
				// it beforehand.
				mOrderArray.put(array.opt(i));
			}
		}
		refreshOrderList();
		showProgress(false, null);
	}

	@UiThread
	protected void refreshOrderList() {
		try {
			mOrderListAdapter.notifyDataSetChanged();
			// An empty adapter shows the no-data view and hides the list.
			if (mOrderListAdapter.getCount() == 0) {
				noData.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			// The bottom button is offered at 30 or more rows; with 29 it is turned off and no
			// listener is set.
			mListView.setOnBottomStyle(mOrderListAdapter.getCount() >= 30);
			if (mOrderListAdapter.getCount() >= 30) {
				mListView.setOnBottomListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(true, R.string.loading);
						// This request does not bump the generation, so its rows are appended
						// after the current ones.
						syncOrder(mOrderListAdapter.getItem(mOrderListAdapter.getCount() - 1).getCreated(), false);
						mListView.onBottomComplete();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected class OrderListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mOrderArray == null ? 0 : mOrderArray.length();
		}

		@Override
		public DailyOrderInfo getItem(int position) {
			try {
				// Each call parses a new DailyOrderInfo from the JSON, and a parse failure gives
				// an empty one.
				return new DailyOrderInfo().parseJSON(mOrderArray.optJSONObject(position));
			} catch (JSONException e) {
				return new DailyOrderInfo();
			}
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused by casting, so every row must be a
				// SimplyTwoLineListItem.
				convertView = SimplyTwoLineListItem_.build(OrderListActivity.this);
			}
			SimplyTwoLineListItem view = (SimplyTwoLineListItem) convertView;

			int length = 0;

			try {
				JSONObject temp = mOrderArray.optJSONObject(position);
				// A row without a bills array throws here, is caught, and is shown with a count of
				// 0.
				length = temp.optJSONArray("bills").length();

			} catch (Exception e) {
				e.printStackTrace();
			}

			view.bind(SimplyTwoLineListItem.MODE_ORDER, getItem(position), length);
			return convertView;
		}
	}
}
