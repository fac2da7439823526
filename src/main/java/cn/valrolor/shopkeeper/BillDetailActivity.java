/*
 * Loads one bill by its code from the server and shows its header, amounts, payment records, item
 * details and delivery differences. afterInject sets up the number formatter, afterViews trims the
 * bill code and calls syncBillDetailsProgress, and that method posts the request and hands the
 * single bill it gets (or null) to showData. showData fills the views and replaces the three
 * shared JSONArray fields. Three adapters read those fields each time they are asked for data. A
 * null bill or a parsing failure shows an error dialog that closes the activity.
 */
package cn.valrolor.shopkeeper;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.FullHeightListView;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillDetailActivity extends BaseActivity {
	Topbar topbar;
	LinearLayout ll_zfls, ll_spmx, ll_pscy, layout_express_price;
	ViewGroup ll_refund_money;
	FullHeightListView FHList_zfls, FHList_spmx, FHList_pscy;
	TextView tv_bill, tv_erp_bill, tv_total, tv_topay,
			tv_express_price, tv_add_order_price;
	TextView tv_refund_total, tv_refunded_total;
	TextView now_order_code, now_order_code_cancelled, tv_spmx;
	TextView mOrderDate, mPici, tv_order_ht_qty;
	TextView sum_spmx, num_spmx, sum_pscy;
	/**
	 * Starts out empty and, judging by the request built below, has to be set before afterViews
	 * runs.
	 */
	String BillCode = "";
	int mode = 1;
	/**
	 * Each array starts out empty so the adapters never see null; showData replaces them with the
	 * server's arrays.
	 */
	private JSONArray billRecords = new JSONArray(), 
			billDetails = new JSONArray(),
			billDiffs = new JSONArray();
	/**
	 * Created in afterInject; it has to exist before showData formats any amount.
	 */
	private NumberFormat nf;

	MainApplication mApp;
	InterfacePref_ mInterfacePref;
	WebClientHelper mWebClientHelper;
	SQLiteHelper mSQLiteHelper;

	protected void afterInject() {
		mApp.registerActivity(this);
		// The default-locale formatter keeps at most two fraction digits, so 12.3456 becomes
		// "12.35", and it may insert grouping separators, for example "1,234.5".
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
	}

	protected void afterViews() {
		showProgress(true, R.string.loading);
		try {
			// Keeps only the first 15 characters; a code shorter than that makes substring throw,
			// the empty catch swallows it, and the full code is kept.
			BillCode = this.BillCode.substring(0, 15);
		} catch (Exception e) {
		}
		syncBillDetailsProgress();
	}

	@Override
	protected void onDestroy() {
		mApp.unregisterActivity(this);
		super.onDestroy();
	}

	/**
	 * The network call is made directly inside this method; showData runs afterwards whether the
	 * call succeeded, failed or threw.
	 */
	protected void syncBillDetailsProgress() {
		// 读取详细信息
		CommonResult result;
		JSONObject data = null;
		try {
			result = mWebClientHelper.create("bill/get-multiple-bill-details")
					.put("bill_code", BillCode)
					.doPost();
			// Only a status of exactly "OK" is accepted; anything else leaves data null, and the
			// error dialog is shown.
			if (TextUtils.equals("OK", result.getStatus())) {
				JSONArray mult_data = result.getData()
						.getJSONArray("bills");
				// The response has to hold exactly one bill: zero or several bills are treated as
				// an error, and with a length of 1 the index length - 1 is simply 0.
				if (mult_data != null && mult_data.length() == 1) {
					data = mult_data.getJSONObject(mult_data.length() - 1);
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncBillDetailsProgress Exception", e);
		}
		showData(data);
	}

	protected void showData(JSONObject billData) {
		// With no bill there is nothing to display, and tapping the dialog closes the activity.
		if (billData == null) {
			showMessage(R.string.order_bill_error, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			// 显示数据
			findViewById(R.id.sv).setVisibility(View.VISIBLE);
			BillInfo order;
			// The refund section is hidden every time a bill is shown.
			ll_refund_money.setVisibility(View.GONE);
			try {
				order = new BillInfo().parseJSON(billData);
				// 显示时间和批次
				mOrderDate.setText(order.getOrder_date());
				// The batch line is shown only when the bill has a batch value.
				if (TextUtils.isEmpty(order.getPici())) {
					mPici.setVisibility(View.GONE);
				} else {
					mPici.setVisibility(View.VISIBLE);
					mPici.setText(getString(R.string.order_bill_pici,
							order.getPici()));
				}
				// 显示订单号
				now_order_code.setText(getString(R.string.order_code, order.getOrder_code()));
				if (order.getOrder_cancel_flg() == 1) {
					now_order_code_cancelled.setVisibility(View.VISIBLE);
				} else {
					now_order_code_cancelled.setVisibility(View.GONE);
				}
				// 显示账单号
				tv_bill.setText(getString(R.string.order_bill_code, 
						order.getBill_code() + (TextUtils.isEmpty(order.getDanbie()) ? "" : " -" + order.getDanbie())));
				// When ext_saleid is empty the text gets an empty argument; otherwise it joins
				// erp_danbie, ext_saleid and the shop organisation from preferences with hyphens.
				tv_erp_bill.setText(getString(R.string.order_erp_bill_code, 
						TextUtils.isEmpty(order.getExt_saleid()) ? "" : order.getErp_danbie() + "-" + order.getExt_saleid() + "-" + mInterfacePref.shopOrg().get()));
				// 显示运费
				if (order.getExpress_price() > 0) {
					// The HT order quantity is filled in only in this branch, so with no freight
					// it keeps whatever its layout gives it.
					layout_express_price.setVisibility(View.VISIBLE);
					tv_express_price.setText(getString(R.string.order_express_price)
							+ getString(R.string.fragment_pending_submission_detail_subtotal_title, order.getExpress_price()));
					tv_order_ht_qty.setText(getString(R.string.bill_ht_qty, order.getHt_order_qty()));
				} else {
					layout_express_price.setVisibility(View.GONE);
				}
				// 显示加单费
				if (order.getAdd_order_price() > 0) {
					tv_add_order_price.setVisibility(View.VISIBLE);
					tv_add_order_price.setText(getString(R.string.order_add_order_price)
						+ getString(R.string.fragment_pending_submission_detail_subtotal_title, order.getAdd_order_price()));
				} else {
					tv_add_order_price.setVisibility(View.GONE);
				}
				// 显示交易类型
				if (order.getIO_type() == 1) {
					// IO type 1 uses the payable labels and any other value uses the receivable
					// labels. The outstanding amount is |fee - received_fee|, so fee 100 with 30
					// received shows "70", and fee -100 with -30 received shows "70" as well.
					tv_total.setText(getString(R.string.order_bill_total, "" + nf.format(Math.abs(order.getFee()))));
					tv_topay.setText(getString(R.string.order_bill_to_pay, "" + nf.format(Math.abs(order.getFee() - order.getReceived_fee()))));
					// A non-null, non-empty receive_pc picks the "details" labels for the item
					// section; otherwise the "org" variants are used.
					if (!billData.isNull("receive_pc") && !TextUtils.isEmpty(billData.optString("receive_pc"))) {
						tv_spmx.setText(R.string.order_bill_details);
						num_spmx.setText(R.string.order_bill_details_num);
					} else {
						tv_spmx.setText(R.string.order_bill_details_org);
						num_spmx.setText(R.string.order_bill_details_num_org);
					}
				} else {
					tv_total.setText(getString(R.string.order_bill_total_receive, "" + nf.format(Math.abs(order.getFee()))));
					tv_topay.setText(getString(R.string.order_bill_to_receive, "" + nf.format(Math.abs(order.getFee() - order.getReceived_fee()))));
					tv_spmx.setText(R.string.order_bill_return_details);
					num_spmx.setText(R.string.order_bill_return_details_num);
				}

				// 显示支付流水
				billRecords = billData.optJSONArray("bill_records");
				// A missing or empty array is replaced by an empty one, so the adapter counts 0
				// instead of failing on null, and its section is hidden.
				if (billRecords == null || billRecords.length() == 0) {
					billRecords = new JSONArray();
					ll_zfls.setVisibility(View.GONE);
				}
				// The adapter is attached even when its section is hidden; every adapter reads the
				// field that was just reassigned, so the assignment has to come first.
				BillRecordFullHeightAdpater adapter = new BillRecordFullHeightAdpater();
				this.FHList_zfls.setFocusable(false);
				FHList_zfls.setAdapter(adapter);
				// 显示配送差异
				billDiffs = billData.optJSONArray("diff_details");
				if (billDiffs == null || billDiffs.length() == 0) {
					billDiffs = new JSONArray();
					ll_pscy.setVisibility(View.GONE);
				}
				BillDiffFullHeightAdapter diff_adapter = new BillDiffFullHeightAdapter();
				this.FHList_pscy.setFocusable(false);
				FHList_pscy.setAdapter(diff_adapter);
				// 显示商品信息
				billDetails = billData.optJSONArray("bill_details");
				if (billDetails == null || billDetails.length() == 0) {
					billDetails = new JSONArray();
					ll_spmx.setVisibility(View.GONE);
				}
				BillDetailFullHeightAdapter detail_adapter = new BillDetailFullHeightAdapter();
				this.FHList_spmx.setFocusable(false);
				FHList_spmx.setAdapter(detail_adapter);
			} catch (Exception e) {
				showMessage(R.string.order_bill_error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		}
		// Runs on every path, including the error paths, so the loading indicator is always
		// dismissed.
		showProgress(false, null);
	}
	
	/**
	 * Lists payment records from billRecords and shows the comment line only when a record has
	 * one.
	 */
	class BillRecordFullHeightAdpater extends BaseAdapter {

		@Override
		public int getCount() {
			return billRecords.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// Entries that are not JSON objects come back as an empty object, so the opt* reads in
			// getView fall back to their defaults instead of getting null.
			Object object = billRecords.opt(position);
			if (object instanceof JSONObject) {
				return (JSONObject) object;
			} else {
				return new JSONObject();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView tv_paytype;
			public TextView tv_paymoney;
			public TextView tv_paytime;
			public TextView tv_iotype;
			public TextView tv_comment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to recycle; recycled rows bring
			// their holder with them in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BillDetailActivity.this).inflate(R.layout.activity_billrecord_item, null);
				holder.tv_paytype = (TextView) convertView.findViewById(R.id.tv_paytype);
				holder.tv_iotype = (TextView) convertView.findViewById(R.id.tv_iotype);
				holder.tv_paymoney = (TextView) convertView.findViewById(R.id.tv_paymoney);
				holder.tv_paytime = (TextView) convertView.findViewById(R.id.tv_paytime);
				holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = getItem(position);
			holder.tv_paytype.setText(getString(R.string.order_bill_type, item.optString("pay_type")));
			// An io_type of 1 shows the first label in red, and any other value, including a
			// missing one, shows the second label in blue.
			if (item.optInt("io_type") == 1) {
				holder.tv_iotype.setText(R.string.order_bill_io_1);
				holder.tv_iotype.setTextColor(Color.RED);
			} else {
				holder.tv_iotype.setText(R.string.order_bill_io_2);
				holder.tv_iotype.setTextColor(Color.BLUE);
			}
			// Shows the absolute price, so -25.5 is shown as "25.5"; a missing price makes
			// optDouble return NaN, which shows as "NaN".
			holder.tv_paymoney.setText(getString(R.string.order_bill_money, String.valueOf(Math.abs(item.optDouble("price")))));
			String paytime;
			// Falls back to opt_time when payment_time is null, and again below when it is empty.
			if (item.isNull("payment_time")) {
				paytime = item.optString("opt_time");
			} else {
				paytime = item.optString("payment_time");
			}
			if (TextUtils.isEmpty(paytime)) {
				paytime = item.optString("opt_time");
			}
			// Each space becomes a line break, so the date and time parts sit on separate lines.
			holder.tv_paytime.setText(paytime.replace(" ", "\n"));
			if (!TextUtils.isEmpty(item.optString("comment"))) {
				holder.tv_comment.setText(item.optString("comment"));
				holder.tv_comment.setVisibility(View.VISIBLE);
			} else {
				holder.tv_comment.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Lists the bill's items from billDetails; an item's amount is its unit price times its
	 * quantity.
	 */
	class BillDetailFullHeightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return billDetails.length();
		}

		@Override
		public JSONObject getItem(int position) {
			Object object = billDetails.opt(position);
			if (object instanceof JSONObject) {
				return (JSONObject) object;
			} else {
				return new JSONObject();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView name;
			public TextView num;
			public TextView money;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BillDetailActivity.this).inflate(R.layout.activity_billdetail_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.num = (TextView) convertView.findViewById(R.id.tv_num);
				holder.money = (TextView) convertView.findViewById(R.id.tv_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = getItem(position);
			holder.name.setSelected(true);
			holder.name.setText(item.optString("content"));
			// The quantity and its unit are joined directly, with nothing between them.
			holder.num.setText(item.optString("num") + item.optString("unit"));
			// A missing price or num counts as 0, so price 2.5 and num 4 gives 10, and a missing
			// num gives 0.
			holder.money.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, (item.optDouble("price", 0) * item.optDouble("num", 0))));
			return convertView;
		}
	}

	/**
	 * Lists delivery differences from billDiffs, showing the ordered quantity next to the billed
	 * quantity.
	 */
	class BillDiffFullHeightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return billDiffs.length();
		}

		@Override
		public JSONObject getItem(int position) {
			Object object = billDiffs.opt(position);
			if (object instanceof JSONObject) {
				return (JSONObject) object;
			} else {
				return new JSONObject();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView name;
			public TextView num;
			public TextView money;
			public TextView order_num;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BillDetailActivity.this).inflate(R.layout.activity_billdetail_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.order_num = (TextView) convertView.findViewById(R.id.tv_order_num);
				// The ordered-quantity view is made visible only here, because this adapter shares
				// its row layout with the item-details adapter.
				holder.order_num.setVisibility(View.VISIBLE);
				holder.num = (TextView) convertView.findViewById(R.id.tv_num);
				holder.money = (TextView) convertView.findViewById(R.id.tv_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = getItem(position);
			holder.name.setSelected(true);
			holder.name.setText(item.optString("material_name"));
			holder.order_num.setText(item.optString("order_num") + item.optString("unit"));
			holder.num.setText(item.optString("bill_num") + item.optString("unit"));
			// The difference is priced as price times (bill_num - order_num), so price 3 with 10
			// ordered and 8 billed gives -6, and any missing value counts as 0.
			holder.money.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, (item.optDouble("price", 0) * (item.optDouble("bill_num", 0) - item.optDouble("order_num", 0)))));
			return convertView;
		}
	}
}
