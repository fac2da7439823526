/*
 * Shows a monthly report as two web pages in a ViewPager, a day list and a bill, for one entry of
 * a JSON array of months, and lets the user move between months and confirm the bill or raise a
 * question about it. afterInject parses the months string, prepares a POST body holding the pin
 * code and user id, and creates the pager adapter, which afterViews then attaches to the pager.
 * position indexes mMonths and is the state shared by every method: refreshUI updates buttons from
 * that month's entry and reposts both pages with that month added to the POST body. confirm and
 * question send a new state for the selected month to the server and close the screen on success.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.valrolor.shopkeeper.fragment.ProgressWebViewFragment;
import cn.valrolor.shopkeeper.fragment.ProgressWebViewFragment_;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MonthReportTopbar;

import com.pridevel.component.BaseFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthReportDetailActivity extends BaseFragmentActivity
{
  MainApplication mApp;
  AppPref_ mAppPref;

  int position;
  String months;
  WebClientHelper mWebClientHelper;
  InterfacePref_ mInterfacePref;
  MonthReportTopbar mTopbar;
  ViewPager mViewPager;
  ViewGroup mBtnLayout;
  ViewGroup mPreMonth;
  ViewGroup mNextMonth;
  Button mButtonConfirm;
  Button mButtonQuestion;
  /**
   * Starts empty so a months string that fails to parse leaves an empty array instead of null.
   */
  private JSONArray mMonths = new JSONArray();
  private JSONObject postDataJSON = new JSONObject();
  ProgressWebViewFragmentPagerAdapter mPageAdapter;

  protected void afterInject() {
    this.mApp.registerActivity(this);
    this.mPageAdapter = new ProgressWebViewFragmentPagerAdapter(getSupportFragmentManager());
    try {
      this.mMonths = new JSONArray(this.months);
    } catch (JSONException e) {
    }
    try {
      // The pin code is URL-encoded as UTF-8 before being stored in the JSON, and any failure
      // while building this body finishes the activity.
      this.postDataJSON.put("pin_code", URLEncoder.encode(this.mInterfacePref
        .pinCode().get(), "UTF-8"));

      this.postDataJSON.put("user_id", this.mAppPref.loginUserID().get());
    } catch (JSONException|UnsupportedEncodingException e) {
      finish();
    }
  }

  protected void onDestroy()
  {
    this.mApp.unregisterActivity(this);
    super.onDestroy();
  }

  protected void afterViews() {
    this.mViewPager.setAdapter(this.mPageAdapter);
    this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageSelected(int position)
      {
        // The confirm/question buttons only belong to the bill page
        switch (position) {
        case 0:
          // Layout position 0 is the day list page built by the adapter, position 1 the bill page.
          MonthReportDetailActivity.this.mBtnLayout.setVisibility(View.GONE);
          break;
        case 1:
          MonthReportDetailActivity.this.mBtnLayout.setVisibility(View.VISIBLE);
        }
      }
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      public void onPageScrollStateChanged(int state) {
      }
    });
    this.mTopbar.setupTabLayout(this.mViewPager);
    refreshUI();
  }
  protected void refreshUI() {
    // A missing qa_flg reads as 0; only values 1 and 2 show the confirm and question buttons, any
    // other value hides both.
    int qaFlg = this.mMonths.optJSONObject(this.position).optInt("qa_flg");
    switch (qaFlg) {
    case 1:
    case 2:
      this.mButtonConfirm.setVisibility(View.VISIBLE);
      this.mButtonQuestion.setVisibility(View.VISIBLE);
      break;
    default:
      this.mButtonConfirm.setVisibility(View.GONE);
      this.mButtonQuestion.setVisibility(View.GONE);
    }
    // nextMonth moves toward index 0 and preMonth toward the last index, so each button is hidden
    // at its end; with three months and position 0, next is hidden and previous is shown.
    this.mNextMonth.setVisibility((this.position != 0) ? View.VISIBLE : View.GONE);
    this.mPreMonth.setVisibility((this.position != this.mMonths.length() - 1) ? View.VISIBLE : View.GONE);
    // Pages already built load the new month here; pages not yet built pick it up when getItem
    // creates them.
    this.mPageAdapter.refresh();
  }
  protected void preMonth() {
    // Clamped so position never passes the last index; refreshUI still runs when it is already at
    // the end.
    if (this.position < this.mMonths.length() - 1)
      this.position += 1;
    refreshUI();
  }
  protected void nextMonth() {
    if (this.position > 0) {
      this.position -= 1;
    }
    refreshUI();
  }
  protected void confirm() {
    showProgress(true, R.string.processing);
    // State 3 is sent with an empty question text.
    changeMonthlyRecordState(3, "");
  }
  protected void question() {
    View v = LayoutInflater.from(this).inflate(R.layout.dialog_memo, null);
    final EditText memoView = (EditText)v.findViewById(R.id.text);
    // The dialog opens with the month's current question_text, or empty when the entry has none.
    memoView.setText(this.mMonths.optJSONObject(this.position).optString("question_text"));
    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.month_report_question))
      .setView(v)
      .setCancelable(false)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        MonthReportDetailActivity.this.showProgress(true, R.string.processing);
        // State 2 is sent with whatever the user typed, which may be empty.
        MonthReportDetailActivity.this.changeMonthlyRecordState(2, memoView.getText().toString());
      }
    })
      .create()
      .show();
  }

  protected void changeMonthlyRecordState(int qaFlg, String questionText) {
    CommonResult result = null;
    try {
      // The month sent is the selected entry's actual_date; the result is read directly from
      // doPost, so this method waits for the server reply.
      result = this.mWebClientHelper.create("erp-ruyi/erp-bill-confirm")
        .put("month", this.mMonths.optJSONObject(this.position).optString("actual_date"))
        .put("qa_flg", qaFlg)
        .put("question_text", questionText).doPost();
      if (TextUtils.equals(result.getStatus(), "OK")) {
        showProgress(false, null);
        // Success closes the screen without refreshing the buttons or pages.
        finish();
      }
      else if (WebClientHelper.isShopUnavailable(result)) {
        // When the shop is unavailable, dismissing the message unbinds the shop and restarts the
        // application.
        showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            MonthReportDetailActivity.this.mApp.unBindShop();
            MonthReportDetailActivity.this.mApp.restart(MonthReportDetailActivity.this);
          }
        });
        showProgress(false, null);
      } else {
        showProgress(false, result.getErrorMsg());
      }
    }
    catch (Exception e)
    {
      // Any exception from the request or from reading the result ends here, and the user sees the
      // generic network error.
      Log.e(getClass().getSimpleName(), "changeMonthlyRecordState Exception", e);
      showProgress(false, R.string.internet_error);
    }
  }

  // POST body for the report pages of the currently selected month
  private byte[] getPostData() {
    try {
      // The shared postDataJSON is updated in place, so pin_code and user_id set in afterInject
      // stay in every body and only month changes; a missing actual_date becomes an empty string.
      this.postDataJSON.put("month", this.mMonths.optJSONObject(this.position).optString("actual_date"));
    }
    catch (JSONException e) {
    }
    // The body takes the form data= followed by the JSON text.
    return EncodingUtils.getBytes("data=" + this.postDataJSON.toString(), "Base64");
  }

  public class ProgressWebViewFragmentPagerAdapter extends FragmentPagerAdapter
  {
    final int PAGE_COUNT;
    /**
     * Caches each page's fragment so getItem builds it only once and refresh can reach it later;
     * slots stay null until the pager first asks for that page.
     */
    ProgressWebViewFragment[] Fragments;

    public ProgressWebViewFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
      this.PAGE_COUNT = 2;
      this.Fragments = new ProgressWebViewFragment[this.PAGE_COUNT];
    }
    public void refresh() {
      // Only pages the pager has already requested are reposted.
      for (int position = 0; position < this.PAGE_COUNT; position++) {
        if (this.Fragments[position] != null)
          this.Fragments[position].postUrl(MonthReportDetailActivity.this.getPostData());
      }
    }

    public int getCount()
    {
      return this.PAGE_COUNT;
    }

    public ProgressWebViewFragment getItem(int position) {
      if (this.Fragments[position] == null) {
        switch (position) {
        case 0:
          this.Fragments[position] = ProgressWebViewFragment_.builder()
            .url(String.format("http://%1$s/%2$s", MonthReportDetailActivity.this.mInterfacePref
            .serverUrl().get(), "erp-ruyi/get-shop-erp-day-list-html"))
            .postData(MonthReportDetailActivity.this.getPostData()).build();
          break;
        case 1:
          this.Fragments[position] = ProgressWebViewFragment_.builder()
            .url(String.format("http://%1$s/%2$s", MonthReportDetailActivity.this.mInterfacePref
            .serverUrl().get(), "erp-ruyi/get-shop-erp-bill-html"))
            .postData(MonthReportDetailActivity.this.getPostData()).build();
        }
      }

      return this.Fragments[position];
    }

    public CharSequence getPageTitle(int position) {
      // The string array must hold at least PAGE_COUNT titles, in the same order as the pages.
      return MonthReportDetailActivity.this.getResources().getStringArray(R.array.month_report_detail_titles)[position];
    }
  }
}
