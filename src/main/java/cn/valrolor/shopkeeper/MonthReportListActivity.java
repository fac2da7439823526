package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.ReportMonthListItem;
import cn.valrolor.shopkeeper.view.ReportMonthListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the monthly reports of the logged-in user, newest first. Tapping a month opens
 * MonthReportDetailActivity on that month, with the whole list so it can step between months.
 */
public class MonthReportListActivity extends BaseActivity {

    Topbar mTopbar;

    DropDownListView mListView;

    RelativeLayout noData;

    TextView mNoReportTextView;

    MainApplication mApp;

    WebClientHelper mWebClientHelper;

    AppPref_ mAppPref;

    MonthReportListAdapter mMonthReportListAdapter = new MonthReportListAdapter();

    private JSONArray mMonths = new JSONArray();

    protected void afterInject(){
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showProgress(true, R.string.loading);
        // Fetches the list again each time the screen comes back into view, so a month confirmed
        // or questioned on the detail screen shows its new state.
        syncMonths();
    }

    protected void afterViews() {
        mTopbar.setTitle(R.string.month_report_list);

        findViewById(R.id.textview_list_filter).setVisibility(View.GONE);

        mNoReportTextView.setText(R.string.month_report_list_empty);

        mListView.setDropDownStyle(true);
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            @Override
            public void onDropDown() {
                showProgress(true, R.string.loading);
                syncMonths();
                // syncMonths only queues background work in MonthReportListActivity_, so the
                // pull-down header completes at once. The progress dialog covers the actual wait.
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
            }
        });
        mListView.setAdapter(mMonthReportListAdapter);
    }

    void onMonthListItemClicked(int position) {
        int index = position - 1; //顶部第一个view是header.
        if (index < 0 || index >= mMonths.length()) {
            return;
        }
        MonthReportDetailActivity_.intent(this).position(index).months(mMonths.toString()).start();
    }

    /**
     * Does the network call on the calling thread; MonthReportListActivity_ moves it to a
     * background thread. A non-OK status or an exception keeps the current list; the progress is
     * hidden with the server's message or the network error.
     */
    protected void syncMonths(){
        try {
            CommonResult result = mWebClientHelper.create("erp-ruyi/get-monthly-record-list").put("user_id", mAppPref.loginUserID().get()).doPost();

            if (TextUtils.equals(result.getStatus(), "OK")) {
                syncMonthFinished(result.getDataArray());
            } else {
                showProgress(false, result.getErrorMsg());
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncMonths Exception", e);
            showProgress(false, R.string.internet_error);
        }
    }

    /**
     * Touches views, so it must run on the UI thread. A null array keeps the previous months, but
     * the list and the empty panel are still refreshed.
     */
    protected void syncMonthFinished(JSONArray months){
        if (months != null) {
            mMonths = months;
        }
        refreshMonthList();
        showProgress(false, null);
    }

    /**
     * Exactly one of the empty panel and the list is visible at a time.
     */
    protected void refreshMonthList(){
        mMonthReportListAdapter.notifyDataSetChanged();
        if (mMonthReportListAdapter.getCount() == 0){
            noData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }else{
            noData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    protected class MonthReportListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMonths.length();
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                return mMonths.getJSONObject(position);
            }catch (JSONException e) {
                // Non-object entries become an empty object, so bind receives an empty month.
                return new JSONObject();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportMonthListItem ml = null;
            if (convertView == null) {
                ml = ReportMonthListItem_.build(MonthReportListActivity.this);
                convertView = ml;
            } else {
                ml = (ReportMonthListItem) convertView;
            }
            ml.bind(getItem(position).optString("month"));
            return convertView;
        }
    }
}
