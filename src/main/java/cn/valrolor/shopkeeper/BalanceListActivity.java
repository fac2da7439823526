/*
 * Shows the shop name, its current balance and a paged list of balance history entries. Once the
 * views exist, the total is fetched. Its UI-thread callback then starts a background fetch of page
 * 1, and each successful page either replaces (forced) or extends the JSONArray the adapter reads.
 * Pulling the list down reloads from page 1, and once 30 or more rows are held, a bottom control
 * loads the next page. Tapping a row opens the bill linked to that entry, if there is one. The
 * activity registers with the application after injection and unregisters in onDestroy.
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
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.BalanceListItem;
import cn.valrolor.shopkeeper.view.BalanceListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity
public class BalanceListActivity extends BaseActivity {

	@Pref
	InterfacePref_ mInterfacePref;

	@Bean
	WebClientHelper mWebClientHelper;

    @ViewById
    Topbar mTopbar;

    @ViewById
    TextView mShopNameTextView, mShopBalanceTextView, mNoBalanceTextView;

    @ViewById
    DropDownListView mListView;

    @ViewById
    RelativeLayout noData;

    @App
    MainApplication mApp;

    @Bean
    SQLiteHelper mSQLiteHelper;

    // Adapter
    BalanceListAdapter mBalanceListAdapter = new BalanceListAdapter();


	/**
	 * Paired with unregisterActivity in onDestroy.
	 */
	@AfterInject
	protected void afterInject(){
		mApp.registerActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		mApp.unregisterActivity(this);
		super.onDestroy();
	}
    // JSON
    private JSONArray mBalanceArray = new JSONArray();

    /**
     * Reads straight from mBalanceArray, so replacing or appending to that array shows only after
     * notifyDataSetChanged.
     */
    protected class BalanceListAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return mBalanceArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return mBalanceArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the entry's id field; optLong gives 0 when the field is absent.
            return getItem(position).optLong("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BalanceListItem item;
            View v;
            // Rows are recycled: a convertView is taken to be a BalanceListItem built here and is
            // just rebound to the new entry.
            if (convertView == null)
            {
                item = BalanceListItem_.build(BalanceListActivity.this);
                v = item;
            }
            else
            {
                v = convertView;
                item = (BalanceListItem) convertView;
            }

            item.bind(getItem(position));
            return v;
        }

    }

    /**
     * Next page to request. A forced sync resets it to 1, and it advances only after a successful
     * response.
     */
    private int page = 1;

    @AfterViews
    protected void afterViews() {

        mShopNameTextView.setText(mInterfacePref.shopName().get());
        mNoBalanceTextView.setText(R.string.balance_list_no_data);

        showProgress(true, R.string.loading);

        mListView.setDropDownStyle(true);
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            @Override
            public void onDropDown() {
                showProgress(true, R.string.loading);
                syncBalance(true);
                // This runs as soon as syncBalance returns. Because syncBalance is queued on a
                // background thread, the header's update time marks the request, not the arrival
                // of the data.
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
            }
        });

        // Adapter
        mListView.setAdapter(mBalanceListAdapter);

        syncBalanceTotal();
    }

    /**
     * A non-OK status or an exception shows a balance of 0.0, and in every case the detail list
     * load still follows.
     */
    protected void syncBalanceTotal() {
        try {
            CommonResult commonResult = mWebClientHelper.create("shop/get-shop-balance-info")
                    .doPost(10000);

            if (TextUtils.equals(commonResult.getStatus(), "OK")) {
                syncBalanceTotalFinished(commonResult.getData().optDouble("balance"));
            } else {
                syncBalanceTotalFinished(0.0d);
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncBalanceTotal Exception", e);
            syncBalanceTotalFinished(0.0d);
        }
    }

    /**
     * Starts the first detail load from here, so the list fetch begins only after the total has
     * been set.
     */
    @UiThread
    protected void syncBalanceTotalFinished(double balance) {
        mShopBalanceTextView.setText(getString(R.string.balance_list_balance, balance));

        syncBalance(true);
    }


    /**
     * force true restarts from page 1 and, through the firstTime flag, clears the rows already
     * held; false appends the next page.
     */
    @Background
    protected void syncBalance(boolean force) {
        if (force) {
            page = 1;
        }

        try {

            CommonResult commonResult = mWebClientHelper
                    .create("shop/get-shop-balance-details")
                    .put("page", page)
                    .doPost(10000);

            if (TextUtils.equals(commonResult.getStatus(), "OK")) {
                // Advances only on success, so a failed page is requested again next time; e.g.
                // after page 1 succeeds, the next non-forced call asks for page 2.
                page++;
                syncBalanceDetailFinished(force, commonResult.getData().optJSONArray("shop_balance_histories"));


            } else {
                // On failure the rows already shown are kept, and only the progress indicator is
                // closed.
                showProgress(false, null);
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),"syncBalance Exception", e);
            showProgress(false, null);
        }
    }

    @UiThread
    protected void syncBalanceDetailFinished(boolean firstTime, final JSONArray data) {
        if (firstTime) {
            mBalanceArray = new JSONArray();
        }

        // A null or empty page adds nothing, but the list is still refreshed, so a forced reload
        // with no rows switches to the empty view.
        if (data != null && data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
                mBalanceArray.put(data.opt(i));
            }
        }
        refreshBalanceList();
        showProgress(false, null);
    }

    // Position is shifted by one because of the list's drop-down header
    @ItemClick(R.id.mListView)
	void openBillDetail(int position){
		// Entries without a bill object are ignored. A tap on list position 3 reads adapter row 2.
		JSONObject object= mBalanceListAdapter.getItem(position - 1).optJSONObject("bill");
		if(object == null) return;
		openBillDetail(object.optString("bill_code"));
	}


    /**
     * Opens the bill detail screen for this bill code in mode 2.
     */
    protected void openBillDetail(String billCode) {

        BillDetailActivity_.intent(this)
                .BillCode(billCode)
                .mode(2)
                .start();
    }

	protected void refreshBalanceList()
    {
		try {
           mBalanceListAdapter.notifyDataSetChanged();
			// Shows the empty view when no row is held, and the list otherwise.
			if (mBalanceListAdapter.getCount() == 0) {
				noData.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}

			// The bottom "load more" control appears only once there are 30 or more rows; it
			// fetches the next page, and the new rows are appended.
			mListView.setOnBottomStyle(mBalanceListAdapter.getCount() >= 30);

            // onBottomComplete is called right after syncBalance is queued, not when the next page
            // arrives.
            if(mBalanceListAdapter.getCount() >= 30) {
                mListView.setOnBottomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(true, R.string.loading);
                        syncBalance(false);
                        mListView.onBottomComplete();
                    }
                });
            }

           }catch(Exception e)
           {
               // Any failure while refreshing the views is printed and otherwise ignored.
               e.printStackTrace();
           }
        }



}
