/*
 * Shows the logged-in user's list of months returned by the "erp-ruyi/over-rules" endpoint and
 * opens a detail screen for the month tapped. syncMonths posts the user ID and, on an OK status,
 * passes the returned array to syncMonthFinished. That method replaces mMonths and calls
 * refreshMonthList. The inner adapter reads mMonths directly on every call, so swapping the array
 * and calling notifyDataSetChanged is all a refresh needs. Loading starts from afterViews, from
 * onResume and from the pull-down gesture, and each path ends by hiding the progress indicator.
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

public class OverRuleListActivity extends BaseActivity {

    Topbar mTopbar;

    DropDownListView mListView;

    RelativeLayout noData;

    TextView mNoBillTextView;

    MainApplication mApp;

    WebClientHelper mWebClientHelper;

    AppPref_ mAppPref;

    /**
     * Replaced in the subclass's init_ by an adapter kept across a configuration change, when one
     * exists.
     */
    OverRulesListAdapter mOverRulesListAdapter = new OverRulesListAdapter();

    /**
     * Shared between the sync code and the adapter; it starts empty, so getCount is 0 and the
     * empty view shows until data arrives.
     */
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
        syncMonths();
    }

    protected void afterViews() {
        mTopbar.setTitle(R.string.over_rules_list);

        findViewById(R.id.textview_list_filter).setVisibility(View.GONE);

        mNoBillTextView.setText(R.string.over_rules_list_empty);

        mListView.setDropDownStyle(true);
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            @Override
            public void onDropDown() {
                showProgress(true, R.string.loading);
                syncMonths();
                // This runs as soon as syncMonths returns, so the timestamp marks when the refresh
                // was requested; in the subclass the request itself continues on a background
                // thread.
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
            }
        });
        mListView.setAdapter(mOverRulesListAdapter);

        syncMonths();
    }

    void onMonthListItemClicked(int position) {
        // For example, a tap on the first month row arrives as position 1 and maps to index 0 of
        // mMonths.
        JSONObject month = mOverRulesListAdapter.getItem(position - 1); //顶部第一个view是header.

        OverRuleDetailActivity_.intent(this).month(month.optString("month")).start();
    }

    protected void syncMonths(){
        try {
            CommonResult result = mWebClientHelper.create("erp-ruyi/over-rules").put("user_id", mAppPref.loginUserID().get()).doPost();

            // A non-OK status or any exception, including a null result, keeps the previous
            // mMonths and only hides the progress indicator.
            if (TextUtils.equals(result.getStatus(), "OK")) {
                syncMonthFinished(result.getDataArray());
            } else {
                showProgress(false, null);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncMonths Exception", e);
            showProgress(false, null);
        }
    }

    protected void syncMonthFinished(JSONArray months){
        // A null array, such as an OK status without a data array, leaves the previous list in
        // place, yet the list view is still refreshed.
        if (months != null) {
            mMonths = months;
        }
        refreshMonthList();
        showProgress(false, null);
    }

    protected void refreshMonthList(){
        mOverRulesListAdapter.notifyDataSetChanged();
        // With no months the list view itself is hidden, so it cannot be pulled down, and the
        // empty-state layout is shown; reloading then comes from onResume.
        if (mOverRulesListAdapter.getCount() == 0){
            noData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }else{
            noData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    protected class OverRulesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMonths.length();
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                return mMonths.getJSONObject(position);
            }catch (JSONException e) {
                // An out-of-range position or a non-object entry yields an empty object, so
                // optString("month") renders an empty string instead of throwing.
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
            // Rows are ReportMonthListItem views, and a recycled convertView can be cast only
            // because every row is built here.
            if (convertView == null) {
                ml = ReportMonthListItem_.build(OverRuleListActivity.this);
                convertView = ml;
            } else {
                ml = (ReportMonthListItem) convertView;
            }
            ml.bind(getItem(position).optString("month"));
            return convertView;
        }
    }
}
