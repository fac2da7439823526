/*
 * A list screen that shows merged (parent) bills followed by individual bills, optionally limited
 * to one order and filtered by status. syncBills posts to parent-bill/getHybridBillList and writes
 * the returned bills into the SQLite helper. syncBillFinished then stores the parent bills, clears
 * the selection and calls refreshBillList, which makes the adapter re-read bills from the
 * database. In merge mode, taps toggle bill codes in mBillSelected, and submitting two or more
 * posts them to parent-bill/saveParentBills and opens the payment screen for the new parent bill.
 * The mergeBillsClicked, mBillSelected, statusFilter and nextPage fields are shared by the
 * listeners, the adapter and the sync path.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.BillListItem;
import cn.valrolor.shopkeeper.view.BillListItem_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillListActivity extends BaseActivity {
    MainApplication mApp;
    InterfacePref_ mInterfacePref;
    WebClientHelper mWebClientHelper;
	SQLiteHelper mSQLiteHelper;
    DropDownListView mListView;
    TextView mListFilterView;
    RelativeLayout noData;
    Topbar mTopbar;
    Button mMergeBillsBtn;
	/**
	 * When empty, all bills are requested and the generic title is shown. When set, the request is
	 * limited to this order and a single returned bill triggers automatic navigation in syncBills.
	 */
	String OrderCode = "";
	/**
	 * Applies only to the single-bill case in syncBills: if true it opens payment, otherwise it
	 * opens the bill detail.
	 */
	boolean directPay = false;

    BillListAdapter mBillListAdapter = new BillListAdapter();
    private JSONArray mParentBills = new JSONArray();//合并账单列表
    private ArrayList<BillInfo> mBills  = new ArrayList<>();//账单列表
    private ArrayList<String> mBillSelected = new ArrayList<String>();//合并账单的账单号列表
    /**
     * The page number sent to the server. It is reset to 1 on refresh and replaced by the server's
     * next_page after each successful response.
     */
    private int nextPage = 1;
    /**
     * True while the screen is in merge mode. Rows then show selection state and taps select bills
     * instead of opening details.
     */
    private boolean mergeBillsClicked = false;
    /**
     * An index into the list_filter_items array. It is sent as status_filter and also used to pick
     * the label text, with 0 as the default.
     */
    private int statusFilter = 0;

    protected void afterInject() {
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterViews() {
        mListFilterView.setText(getString(R.string.list_filter, getResources().getStringArray(R.array.list_filter_items)[statusFilter]));
        mListFilterView.setVisibility(View.VISIBLE);
        showProgress(true, R.string.loading);
		mTopbar.setTitle(TextUtils.isEmpty(OrderCode) ? R.string.order_bill_topbar : R.string.order_bill_detail);
     try {
		// The merge button shows only when the stored shop JSON has combined_payment_enable equal
		// to 1. A missing or unparsable value hides it through the catch below.
		JSONObject shop = new JSONObject(mInterfacePref.shopJSON().get());
       mMergeBillsBtn.setVisibility( shop.optInt("combined_payment_enable", 0) == 1 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			mMergeBillsBtn.setVisibility(View.GONE);
		}
        mListView.setDropDownStyle(true);
        // Pulling down reloads from page 1, discarding any pages loaded with "more".
        mListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            @Override
            public void onDropDown() {
                showProgress(true, R.string.loading);
                syncBills(true);
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
            }
        });
        mListView.setAdapter(mBillListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded from page 1 on every resume, including when returning from the
        // detail or payment screens.
        syncBills(true);
    }

    void onOpenFilter() {
        new AlertDialog.Builder(this).setCancelable(true).setItems(R.array.list_filter_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the chosen item's position, so it becomes the new filter index and the
                // list reloads from page 1.
                statusFilter = which;
                showProgress(true, R.string.loading);
                syncBills(true);
                mListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
                mListFilterView.setText(getString(R.string.list_filter, getResources().getStringArray(R.array.list_filter_items)[statusFilter]));
            }
        }).show();
    }

    // 合并账单按钮点击
    protected void onMergeBillsClicked() {
        // Each tap moves through the merge states. The first tap enters merge mode. A later tap
        // with nothing selected leaves it, one selection shows a toast, and two or more (for
        // example three codes) call saveParentBills.
        if (mergeBillsClicked) {
            if(mBillSelected.size()<=0){
                onMergeBillsFinished();
            }else {
                if(mBillSelected.size()<= 1){
                    Toast.makeText(this, R.string.merge_bills_must_two, Toast.LENGTH_LONG).show();
                }else {
                    saveParentBills();
                }
            }
        } else {
            mergeBillsClicked = true;
            mMergeBillsBtn.setText(R.string.merge_bills_submit_cancel);
            mBillListAdapter.notifyDataSetChanged();
        }
    }

    // 生成合并账单接口
    protected void saveParentBills() {
        try {
            // Codes are sent in the order they were selected.
            JSONArray jsonArray = new JSONArray();
			for (String bill_code : mBillSelected) {
				jsonArray.put(bill_code);
			}
            CommonResult res = mWebClientHelper.create("parent-bill/saveParentBills").put("bills_code", jsonArray).doPost(10000);
            if (TextUtils.equals(res.getStatus(), "OK")) {
                // A missing parent_bill object throws inside this try and reaches the catch below
                // as a shown message.
                toPayParentBill(res.getData().optJSONObject("parent_bill").optString("parent_bill_code"),res.getData().optJSONObject("parent_bill").optString("total_fee"));
            } else {
                showMessage(res.getErrorMsg());
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "saveParentBills Exception", e);
            // The exception class name is shown when the exception has no message.
            showMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    // 调起统一收银台
    protected void toPayParentBill(String parentBillCode, String totalFee) {
        // Only the parent bill code and its total_fee string are passed, with pageFrom "bill"; no
        // order or single bill code is set.
        PayOrderActivity_.intent(this)
                .pageFrom("bill")
                .parentBillCode(parentBillCode)
                .billPrice(totalFee)
                .start();
    }

    protected void onMergeBillsFinished() {
        // Leaving merge mode drops the selection and redraws the rows so they stop showing
        // selection state.
        mBillSelected.clear();
        mergeBillsClicked = false;
        mMergeBillsBtn.setText(R.string.merge_bills);
        mBillListAdapter.notifyDataSetChanged();
    }

    public void syncBills(boolean isRefresh) {
        if (isRefresh) {
            nextPage = 1;
        }
        try {
			CommonResult res = mWebClientHelper.create("parent-bill/getHybridBillList").put("order_code", OrderCode).put("next_page", nextPage).put("status_filter", statusFilter).doPost(10000);
            if (TextUtils.equals(res.getStatus(), "OK")) {
                JSONArray parentBills = new JSONArray();
                // parent_bills is optional. If it is absent or not an array, an empty array is
                // kept and parent rows disappear after this sync.
                if(res.getData().has("parent_bills")){
					try {
						parentBills = res.getData().getJSONArray("parent_bills");
					}catch (Exception e){
						Log.e(getClass().getSimpleName(), "syncBills Exception", e);
					}
                }
                JSONArray  jsonArray = res.getData().getJSONArray("bills");
                if (jsonArray != null) {
                    // A refresh with no bills empties the list; "more" with none keeps it.
                    if (jsonArray.length() > 0 || isRefresh) {
                        mSQLiteHelper.syncBills(jsonArray, isRefresh);
						// Example: with OrderCode set and exactly one bill returned, the screen
						// jumps to payment if directPay is true, otherwise to the detail with
						// isFinish true. Either way this activity closes.
						if (jsonArray.length() == 1 && !TextUtils.isEmpty(OrderCode)) {
							if (directPay) {
								directPay(OrderCode, new BillInfo().parseJSON(jsonArray.optJSONObject(0)));
							}
							else {
								openBillDetail(new BillInfo().parseJSON(jsonArray.optJSONObject(0)).getBill_code(), true);
							}
						}
                    }
                }
                // This runs even when a "more" request returned no bills, so parent bills are
                // replaced and the merge selection is cleared after every successful sync.
                syncBillFinished(parentBills);
                // nextPage is updated only after the list refresh. If next_page is missing, the
                // catch below runs and the page number stays unchanged.
                nextPage = res.getData().getInt("next_page");
            } else {
                showProgress(false, null);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "syncBill Exception", e);
            showProgress(false, null);
        }
    }

	protected void directPay(String orderCode, BillInfo billInfo) {
		PayOrderActivity_.intent(BillListActivity.this)
		    .orderCode(orderCode)
		    .billCode(billInfo.getBill_code())
		    .billPrice(String.valueOf(billInfo.getFee()))
		    .start();
		// This activity is closed so that going back from payment does not return to the list.
		finish();
	}

	protected void openBillDetail(String BillCode, boolean isFinish) {
		// Mode is always 1 when the detail is opened from this list.
		BillDetailActivity_.intent(BillListActivity.this)
		    .BillCode(BillCode)
			.mode(1)
		    .start();
		if (isFinish) {
			finish();
		}
	}

    protected void syncBillFinished(JSONArray jsonArray) {
        // The parent bills are replaced wholesale rather than appended, even for a "more" load.
        mParentBills = jsonArray;
        mBillSelected.clear();
        refreshBillList();
        showProgress(false, null);
    }

    protected void refreshBillList() {
        try {
            // update re-reads the bills for OrderCode from the database, so the list reflects what
            // syncBills just stored.
            mBillListAdapter.update();
            mBillListAdapter.notifyDataSetChanged();
            if (mBillListAdapter.getCount() == 0) { // 无账单提示
                noData.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else { // 有账单
                noData.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
            // The load-more footer depends only on individual bills. Example: 2 parent and 35
            // bills gives 35, so it is on; 2 parent and 20 bills gives 20, so it is off. The
            // listener set earlier is not removed when the count drops.
            mListView.setOnBottomStyle(mBillListAdapter.getCount() - mParentBills.length() >= 30);
            if (mBillListAdapter.getCount() - mParentBills.length() >= 30) {
                mListView.setOnBottomListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProgress(true, R.string.loading);
                        syncBills(false);
                        mListView.onBottomComplete();
                    }
                });
            }
            // The label is the plain merge text outside merge mode. In merge mode it is the cancel
            // text with nothing selected and the submit text otherwise.
            mMergeBillsBtn.setText(mergeBillsClicked ? (mBillSelected.size()<=0 ? R.string.merge_bills_submit_cancel : R.string.merge_bills_submit) : R.string.merge_bills);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are parent bills first, then individual bills. Example: with 2 parent bills, position 3
     * maps to mBills.get(1).
     */
    protected class BillListAdapter extends BaseAdapter {

        public void update() {
            // The old list is cleared before the reference is replaced with the helper's result.
            mBills.clear();
            mBills = mSQLiteHelper.getBills(OrderCode);
        }

        @Override
        public int getCount() {
            return mParentBills.length()+mBills.size();
        }

        @Override
        public Object getItem(int position) {
            if(position<mParentBills.length()){
                return mParentBills.optJSONObject(position);
            }
            return mBills.get(position-mParentBills.length());
        }

        @Override
        public long getItemId(int position) {
            if(position<mParentBills.length()){
                // A parent bill's row id comes from its "id" field, or 0 when that field is
                // absent.
                return mParentBills.optJSONObject(position).optInt("id");
            }
            return mBills.get(position-mParentBills.length()).get_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            BillListItem billListItem = null;

            // Recycled views are cast straight to BillListItem, because every row this adapter
            // creates is one.
            if (convertView == null) {
                billListItem = BillListItem_.build(BillListActivity.this);
                itemView = billListItem;
            } else {
                itemView = convertView;
                billListItem = (BillListItem) itemView;
            }

            Object item = getItem(position);
            // The tag carries the row's item so that the single shared itemClick listener can tell
            // bills from parent bills.
            billListItem.setTag(item);
            billListItem.setOnClickListener(itemClick);
            if(item instanceof BillInfo){
                // Each bill row receives the merge flag and whether its code is currently
                // selected, so recycled rows redraw their selection correctly.
                billListItem.bind((BillInfo)item, mergeBillsClicked, mBillSelected.contains(((BillInfo) item).getBill_code()));
            }else {
                billListItem.bindParentBill((JSONObject) item);
            }
            return itemView;
        }

    }

    View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v instanceof BillListItem){
                try {
                    BillListItem billListItem = (BillListItem) v;
                    Object item = v.getTag();
                    if(item instanceof BillInfo){
                        BillInfo billInfo = (BillInfo) item;
                        // In merge mode only checkable bills toggle, and other taps are ignored.
                        // Outside merge mode, a tap opens the bill detail without closing this
                        // list.
                        if (mergeBillsClicked && billListItem.canBeChecked()) {
                            if(mBillSelected.contains(billInfo.getBill_code())){
                                mBillSelected.remove(billInfo.getBill_code());
                            }else {
                                mBillSelected.add(billInfo.getBill_code());
                            }
                            // The button label is updated here directly, because the full
                            // refreshBillList does not run on a toggle.
                            mMergeBillsBtn.setText(mBillSelected.size()>0 ? R.string.merge_bills_submit : R.string.merge_bills_submit_cancel);
                            mBillListAdapter.notifyDataSetChanged();
                        } else if (!mergeBillsClicked) { // 不是合并状态走账单详情
                            openBillDetail(billInfo.getBill_code(), false);
                        }
                    }else {
                        // A parent-bill row opens its own detail screen, by parent_bill_code,
                        // whether or not merge mode is on.
                        ParentBillDetailActivity_.intent(BillListActivity.this).ParentBillCode(((JSONObject) item).optString("parent_bill_code")).start();// 合并账单
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
