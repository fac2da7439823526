/*
 * Loads one bill's line items from the server, groups them by category into a sectioned list, and
 * lets the user record a return quantity per item through a dialog before submitting every
 * recorded entry as a return order. On startup a background job fetches the return reasons and the
 * bill, then showData on the UI thread builds the grouped list, the header fields and the total.
 * Each confirmed dialog entry has its images uploaded in the background and is then stored in
 * billReturns under its material_id; the adapter and refreshTotal both read that map to show
 * per-row and overall amounts. Submitting posts all stored entries, and on success opens the
 * resulting return order and closes this screen. Camera and external-storage permissions are
 * requested when the views are ready.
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
import android.widget.TextView;

import androidx.collection.ArrayMap;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.DialogUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MySectionIndexer;
import cn.valrolor.shopkeeper.view.ReturnDetailDialogView;
import cn.valrolor.shopkeeper.view.ReturnDetailDialogView_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;
import com.pridevel.view.FullHeightListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 退单列表
 */
@EActivity(R.layout.activity_billreturn)
@OptionsMenu(R.menu.activity_refunds)
public class BillReturnActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

	@App
	MainApplication mApp;
	
	@Bean
	WebClientHelper mWebClientHelper;

	@Bean
	SQLiteHelper mSQLiteHelper;

	@ViewById
	TextView mAmountTextView, tv_bill;

	@ViewById
	Topbar topbar;

	@ViewById(R.id.FHList_spmx)
	FullHeightListView FHList_spmx;
	
	@ViewById//订单编号
	TextView now_order_code;
	
	@ViewById//订单编号已取消
	TextView now_order_code_cancelled;

	@ViewById//订单日期
	TextView mOrderDate;
	
	@ViewById//批次
	TextView mPici;

	@ViewById//订单总额
	TextView tv_total;
	
	@Extra
	String BillCode = "",
			OrderCode = "";

	/**
	 * Runs before the views exist; nf is set to at most two fraction digits, so a fee of 3.14159
	 * is shown as "3.14".
	 */
	@AfterInject
	protected void afterInject(){
		mApp.registerActivity(this);
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
	}
	
	BillReturnFullHeightAdapter returnAdapter = null;
	
	@AfterViews
	protected void afterViews() {
		showProgress(true, R.string.loading);
		try {
			// Keeps only the first 15 characters of the bill code, so a 17-character code loses
			// its last two. A shorter code makes substring throw, and the empty catch then leaves
			// it unchanged.
			BillCode = BillCode.substring(0, 15);
		} catch (Exception e) {
		}
		// The UI-thread callbacks this background job triggers are posted to the main thread, so
		// they run only after this method has created the adapter and the dialog views they use.
		syncBillDetailsProgress();
		
		returnAdapter = new BillReturnFullHeightAdapter();
		FHList_spmx.setFocusable(false);
		FHList_spmx.setAdapter(returnAdapter);

		// Editable return dialog; it cannot be dismissed by touching outside it, only by its two
		// buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		mReturnDetailDialogView = ReturnDetailDialogView_.build(this);
		builder.setView(mReturnDetailDialogView);
		builder.setCancelable(false);// 点余白不关闭窗口
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogUtils.closeDialog(dialog);
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Three outcomes: a null result counts as invalid input and keeps the dialog open;
				// an empty apply_num closes it without storing anything; otherwise the dialog
				// closes and the entry goes to checkDetail for upload and storage.
				JSONObject data = mReturnDetailDialogView.checkReturnDetail();
				if(data == null){
					DialogUtils.keepDialog(dialog);
				} else if(TextUtils.isEmpty(data.optString("apply_num"))){
					DialogUtils.closeDialog(dialog);
				} else{
					DialogUtils.closeDialog(dialog);//操作点击按钮
					BillReturnActivity.this.showProgress(true, R.string.loading_send);
					BillReturnActivity.this.checkDetail(data);
				}
				
			}
		});
		dialog = builder.create();
		
		
		// Second dialog, used for items with nothing left to return, with a single OK button and
		// no listener.
		AlertDialog.Builder builder_readonly = new AlertDialog.Builder(this);
		mReadonlyReturnDetailDialogView = ReturnDetailDialogView_.build(this);
		builder_readonly.setView(mReadonlyReturnDetailDialogView);
		builder_readonly.setNegativeButton(android.R.string.ok, null);
		dialogReadonly = builder_readonly.create();
		
		requestPermissions();
	}
	/**
	 * The scan screen's result goes straight to the editable dialog view, which owns the image
	 * state.
	 */
	@OnActivityResult(ScanActivity.SCANBOX_REQUESTCODE)
	protected void getUploadImagePath(Intent data){
		mReturnDetailDialogView.getUploadImagePath(data);
	}

	/**
	 * Public hook that passes a camera result to the editable dialog view.
	 */
	public void getCameraData(int resultCode, Intent data) {
		mReturnDetailDialogView.getCameraData(resultCode,data);
	}

	@Override
	protected void onDestroy() {
		// Releases the editable dialog view's resources before the activity unregisters from the
		// application.
		mReturnDetailDialogView.destroy();
		mApp.unregisterActivity(this);
		super.onDestroy();
	}

	//退货弹框
	AlertDialog dialog = null;
	AlertDialog dialogReadonly = null;
	ReturnDetailDialogView mReturnDetailDialogView = null;
	ReturnDetailDialogView mReadonlyReturnDetailDialogView = null;
	

	/**
	 * Runs off the UI thread because uploadImages does network work. A stored entry replaces any
	 * earlier one with the same material_id, so editing an item again overwrites its previous
	 * quantity.
	 */
	@Background
	protected void checkDetail(JSONObject data) {
		try {
			// Images are uploaded here, off the UI thread, before the entry is stored. If the upload
			// throws, the entry is not stored and an error is shown.
			data.put("imgs", mReturnDetailDialogView.uploadImages());
		} catch (Exception e) {
			e.printStackTrace();
			showProgress(false, getString(R.string.internet_error));
			return;
		}
		billReturns.put(data.optString("material_id"), data);
		showProgress(false, null);
		refreshTotal();
	}


	/**
	 * Triggered by the submit menu item and run in the background. Entries are sent in ArrayMap
	 * iteration order; with no entries an empty details array is still posted.
	 */
	@OptionsItem(R.id.action_submit)
	@Background
	protected void submitReturnOrder() {
		showProgress(true, R.string.loading_send);
		try {
			JSONArray details = new JSONArray();
			for(JSONObject object : billReturns.values()){
				details.put(object);
			}

			CommonResult result = mWebClientHelper.create("return-order/submit-return-order")
					.put("refund_bill_code", BillCode)
					.put("details", details)
					.doPost();
			// On status OK the new return order's code is read from the response data and passed
			// to submitSuccess.
			if (TextUtils.equals(result.getStatus(), "OK")) {
				submitSuccess(result.getData().optString("order_code"));
			} else {
				showProgress(false, result.getErrorMsg());
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "submitReturnOrder Exception", e);
			showProgress(false, getString(R.string.internet_error));
		}
	}

	/**
	 * Opens the created return order and finishes this screen so the user cannot submit the same
	 * entries again from here.
	 */
	@UiThread
	protected void submitSuccess(String orderCode){
		showProgress(false, null);
		ReturnOrderActivity_.intent(this)
				.orderCode(orderCode)
				.start();
		finish();
	}

	/**
	 * Two requests run one after the other. A failed reasons request is only logged and does not
	 * stop the bill request; any failure or unexpected reply leaves billData null, which showData
	 * turns into an error dialog.
	 */
	@Background
	protected void syncBillDetailsProgress() {

		try {
			CommonResult result = mWebClientHelper.create("return-order/get-return-detail-reasons").doPost();

			if (TextUtils.equals(result.getStatus(), "OK")) {
				setReturnReasons(result.getData().getJSONArray("reasons"));
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncBillDetailsProgress Exception", e);
		}
		JSONObject billData = null;
		try {
			CommonResult result = mWebClientHelper.create("bill/get-multiple-bill-details")
					.put("mode", 3)
					.put("bill_code", BillCode)
					.doPost();

			if (TextUtils.equals(result.getStatus(), "OK")) {
				JSONArray data = result.getData().getJSONArray("bills");
				// The bill is accepted only when the response holds exactly one bill; zero or
				// several are treated as an error.
				if(data != null && data.length() == 1){
					billData = data.getJSONObject(0);
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncBillDetailsProgress Exception", e);
		}
		
		showData(billData);
	}

	@UiThread
	protected void setReturnReasons(JSONArray reasons) {
		mReturnDetailDialogView.setReasons(reasons);
	}

	@UiThread
	protected void showData(JSONObject billJson) {
		// With no bill, an error message is shown and closing it finishes the activity.
		if(billJson == null){
			showMessage(R.string.order_bill_error, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			billDetails = billJson.optJSONArray("bill_details");
			
			// Replacing a missing list with an empty array lets refreshTotal and the grouping loop
			// iterate without null checks.
			if(billDetails == null || billDetails.length() == 0){
				billDetails = new JSONArray();//得做空处理，给业务判断非空
			}
			
			// Groups rows by category_name while keeping categories in order of first appearance.
			// Example: rows in categories A, B, A give titles [A, B], counts [2, 1] and list order
			// A1, A2, B1.
			Map<String, ArrayList<JSONObject>>  mMap =  new HashMap<String, ArrayList<JSONObject>>();
			ArrayList<String> mTitles = new ArrayList<String>();
			for(int i=0;i<billDetails.length();i++){
				JSONObject mjson = billDetails.optJSONObject(i);
				ArrayList<JSONObject> mlist = mMap.get(mjson.optString("category_name"));
				if(mlist == null){
					mlist = new ArrayList<JSONObject>();
					mMap.put(mjson.optString("category_name"), mlist);
				}
				mlist.add(mjson);
				if(!mTitles.contains(mjson.optString("category_name"))){
					mTitles.add(mjson.optString("category_name"));
				}
			}
			billDetailsList.clear();
			Integer[] counts= new Integer[mTitles.size()];
			for(int i=0;i<mTitles.size();i++){
				counts[i] = mMap.get(mTitles.get(i)).size();
				billDetailsList.addAll(mMap.get(mTitles.get(i)));
			}
			// The indexer receives titles and per-section counts so the adapter can tell which row
			// starts each section.
			mIndexer.bindData(mTitles.toArray(new String[0]), counts);
			findViewById(R.id.sv).setVisibility(View.VISIBLE);
			
			try {
				BillInfo billInfo = new BillInfo().parseJSON(billJson);

				// A bill whose IO type is not 1 closes the screen; the remaining header fields are
				// still filled in before the finish takes effect.
				if(billInfo.getIO_type()!=1){
					finish();
				}

                // 订单日期
				mOrderDate.setText(billInfo.getOrder_date());

				// 批次
				if(TextUtils.isEmpty(billInfo.getPici())){
					mPici.setVisibility(View.GONE);
				}else{
					mPici.setVisibility(View.VISIBLE);
					mPici.setText(getString(R.string.order_bill_pici,billInfo.getPici()));
				}

                // 订单号
				now_order_code.setText(getString(R.string.order_code, billInfo.getOrder_code()));

				// 订单取消标记
				if (billInfo.getOrder_cancel_flg() == 1) {
					now_order_code_cancelled.setVisibility(View.VISIBLE);
				} else {
					now_order_code_cancelled.setVisibility(View.GONE);
				}

                // 单据编号
				tv_bill.setText(getString(R.string.order_bill_code, billInfo.getBill_code() + (TextUtils.isEmpty(billInfo.getDanbie())?"":(" -" + billInfo.getDanbie()))));

				// The fee is shown as its absolute value, so -25.5 is displayed as 25.5.
				tv_total.setText(getString(R.string.return_order_bill_money, nf.format(Math.abs(billInfo.getFee())) + ""));

				// Any exception while parsing or filling the header falls into the catch below,
				// which shows the same error dialog.
				refreshTotal();
			} catch (Exception e) {
				showMessage(R.string.order_bill_error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		}
		showProgress(false, null);
	}
	
	@UiThread
	protected void refreshTotal(){
		returnAdapter.notifyDataSetChanged();
		Double total = 0D;
		for(int i =0;i<billDetails.length();i++){
			JSONObject billDetail = billDetails.optJSONObject(i);
			JSONObject billReturnDetail = billReturns.get(billDetail.optString("material_id"));
			total += billDetail.optDouble("price", 0D) * (
					(billReturnDetail == null) ? 0D : Double.valueOf(billReturnDetail.optString("apply_num")));
		}
		mAmountTextView.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title, total));
	}
		
	/**
	 * Return entries keyed by material_id; written by checkDetail and read by the adapter,
	 * refreshTotal, openDialog and submitReturnOrder.
	 */
	private ArrayMap<String, JSONObject> billReturns = new ArrayMap<String, JSONObject>();//material_id:退货信息
	
	/**
	 * Rows in server order, used for totals; billDetailsList holds the same rows in grouped order
	 * and backs the adapter.
	 */
	private JSONArray billDetails =new JSONArray();//原单商品
	private ArrayList<JSONObject> billDetailsList = new ArrayList<JSONObject>();
	
	private MySectionIndexer mIndexer = new MySectionIndexer();

	
	/**
	 * Adapter over billDetailsList, whose positions must match the counts given to mIndexer for
	 * section headers to land on the right rows.
	 */
	class BillReturnFullHeightAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			return billDetailsList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return billDetailsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;
			// Recycled rows reuse the cached ViewHolder from the view's tag instead of looking up
			// the child views again.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(BillReturnActivity.this).inflate(R.layout.activity_billreturn_item, null);
				holder.group_title_layout = view.findViewById(R.id.group_title_layout);
				holder.group_title = (TextView) view.findViewById(R.id.group_title);
				holder.name = (TextView) view.findViewById(R.id.tv_name);
				holder.num = (TextView) view.findViewById(R.id.tv_num);
				holder.refund_num = (TextView) view.findViewById(R.id.tv_refund_num);
				holder.money = (TextView) view.findViewById(R.id.tv_money);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JSONObject detail = getItem(position);
			int section = mIndexer.getSectionForPosition(position);
			// A header is shown only on the first row of a section, and only when that row has a
			// non-empty category name.
			if(mIndexer.getPositionForSection(section) == position && !TextUtils.isEmpty(detail.optString("category_name"))){
				holder.group_title_layout.setVisibility(View.VISIBLE);
				holder.group_title.setText(detail.optString("category_name"));
			} else {
				holder.group_title_layout.setVisibility(View.GONE);
			}

			holder.name.setSelected(true);
			holder.name.setText(detail.optString("content"));
			holder.num.setText(detail.optString("num") + detail.optString("unit"));

			//如果已填写单据，则显示已填写
			JSONObject billReturnDetail = billReturns.get(detail.optString("material_id"));
			String applyNum = billReturnDetail == null ? "" : billReturnDetail.optString("apply_num");

			// A refundable_num of zero or less, or a missing one (optDouble gives NaN, which fails
			// the comparison), shows "已退完" in grey; otherwise the stored apply_num is shown, blank
			// when none exists.
			holder.refund_num.setText(detail.optDouble("refundable_num") > 0D ? applyNum : "已退完");
			holder.refund_num.setTextColor(getResources().getColor(detail.optDouble("refundable_num") > 0D ? android.R.color.black : android.R.color.darker_gray));
			holder.refund_num.setBackgroundResource(detail.optDouble("refundable_num") > 0D ? R.drawable.bg_item_edit_circle_select : R.drawable.bg_item_edit_circle);
			// Row amount is price times the stored quantity, or zero when no entry exists, using
			// the same format string as the total.
			holder.money.setText(getString(R.string.fragment_pending_submission_detail_subtotal_title,
					detail.optDouble("price", 0D) * (TextUtils.isEmpty(applyNum) ? 0.0 : Double.valueOf(applyNum))));

			// The listener is attached on every bind so a recycled row opens the dialog for its
			// current item, not the one it first showed.
			holder.refund_num.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BillReturnActivity.this.openDialog(detail);
				}
			});

			return view;
		}

		class ViewHolder {
			public View group_title_layout;
			public TextView group_title;
			public TextView name;
			public TextView num;
			public TextView refund_num;
			public TextView money;
		}
	}

	private NumberFormat nf;

	/**
	 * Refundable items open the editable dialog pre-filled with any stored entry; others open the
	 * read-only dialog with no entry.
	 */
	protected void openDialog(JSONObject detail){
		if(detail.optDouble("refundable_num") > 0D) {// 可退货
			mReturnDetailDialogView.bind(detail, billReturns.get(detail.optString("material_id")));
			dialog.show();
		}else{
			mReadonlyReturnDetailDialogView.bind(detail, null);
			dialogReadonly.show();
		}
	}

	/**
	 * 检查权限
	 */
	protected void requestPermissions(){
		List<String> permissions = new ArrayList<>();
		permissions.add("android.permission.CAMERA");
		permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		final String[] perms = permissions.toArray(new String[0]);
		try{
			// The explanation dialog appears only when at least one permission is missing; the
			// system request with code 999 starts only after the user confirms.
			if(!EasyPermissions.hasPermissions(this, perms)){

				new androidx.appcompat.app.AlertDialog.Builder(this)
						.setMessage(R.string.need_camera)
						.setPositiveButton(R.string.setting_privacy_policy_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								EasyPermissions.requestPermissions(new PermissionRequest.Builder(BillReturnActivity.this, 999,perms)
										.setRationale(R.string.need_camera)
										.setPositiveButtonText(R.string.setting_privacy_policy_ok)
										.setNegativeButtonText(R.string.setting_privacy_policy_no)
										.build());
							}
						})
						.setNegativeButton(R.string.setting_privacy_policy_no, null)
						.setCancelable(false)
						.show();

			}


		}catch (Exception e){
			System.out.println("------"+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results must be forwarded to EasyPermissions for it to call onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		ToastUtils.showToast(BillReturnActivity.this, getString(R.string.perms_success));
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		ToastUtils.showToast(BillReturnActivity.this, getString(R.string.perms_failed));

		// （可选）检查用户是否勾选了"不再询问"。
		// 如果勾选，则显示一个对话框，将用户带到应用程序设置来启用它。
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setPositiveButton(R.string.setting_privacy_policy_ok)
					.setNegativeButton(R.string.setting_privacy_policy_no)
					.build()
					.show();
		}

	}
}
