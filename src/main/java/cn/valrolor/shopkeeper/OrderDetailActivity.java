/*
 * Shows one stored daily order. afterViews loads the order by extraOrderCode from SQLite and fills
 * the status, price, campaign and image views. It also groups the order lines by category for
 * FullHeightListViewAdapter, then fetches the order's activity log from the server. Each order
 * image is displayed through Glide and also copied from Glide's cache into a .ShopKeeper folder;
 * those copies are handed to OrderActivity when the user edits, which first needs the server's
 * approval through dailyOrderCheck. Both inner adapters read activity fields such as
 * mDailyOrderDetails, mCategoryNumSum, mIndexer and mOrderActivities directly, so these must be
 * filled before the lists draw.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.LimitTimeUtils;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.ScreenUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.MySectionIndexer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.pridevel.component.BaseActivity;
import com.pridevel.util.Arith;
import com.pridevel.util.DensityUtil;
import com.pridevel.view.FullHeightListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, prefs and helpers declared here without initializers are read from afterViews on and are
 * not assigned anywhere in this class, so they must already be set when afterViews runs.
 */
public class OrderDetailActivity extends BaseActivity {

	TextView mCodeTextView, mStateTextView,
		expect_date;

	/**
	 * Key of the order to show; afterViews closes the screen when no local order has this code,
	 * and the same code is sent to the server for edit checks and the activity log.
	 */
	String extraOrderCode = "";

	MainApplication mApp;

	AppPref_ mAppPref;

	FullHeightListView mFullListView;

	Button mChangeOrderButton, mPayOrderButton;

	SQLiteHelper mSQLiteHelper;

	SettingPref_ mSettingPref;

	TextView mAmountTextView, add_order_price_view, express_price_view;

	View mAmountLayoutView;

	LinearLayout mMemoExtLayout;

	protected void afterViews() {
		// Cleared first so paths copied during an earlier load are not passed to OrderActivity
		// together with this load's copies.
		glidePaths.clear();
		mFullListView.setFocusable(false);
		// The memo extension block defaults to visible when the app meta-data flag is absent.
		if (MetaDataUtils.getAppMetaDataBoolean(this,
				"show_order_memo_ext", true)) {
			mMemoExtLayout.setVisibility(View.VISIBLE);
		} else {
			mMemoExtLayout.setVisibility(View.GONE);
		}
		// Hides only the total block; per-row prices are hidden separately by the adapter under
		// the same setting.
		if (!mSettingPref.show_price_to_shop().get().booleanValue()) {
			mAmountLayoutView.setVisibility(View.GONE);
		}
		// Without the local order row nothing else can be filled, so the screen closes at once and
		// the server log is never requested.
		if ((orderInfo = mSQLiteHelper.getDailyOrderByCode(extraOrderCode)) == null) {
			finish();
			return;
		}
		// Malformed campaign text falls back to an empty array, which skips the block below and
		// leaves the campaign row's visibility unchanged.
		if(!TextUtils.isEmpty(jsonCampaingStr)){
			try {
				jsonCampaingArray = new JSONArray(jsonCampaingStr);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonCampaingArray = new JSONArray();
			}
		}

		if (jsonCampaingArray.length() > 0) {
			for (int i = 0; i < jsonCampaingArray.length(); i++) {
				CampaignInfo campaignInfo = new CampaignInfo();
				try {
					campaignInfo.parseJSON(jsonCampaingArray.optJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Entries whose parsed id is 0 or less are dropped; for the rest the local
				// campaign record is preferred when the database returns one with a positive id,
				// otherwise the parsed entry is kept.
				if(campaignInfo.getId() > 0){
					CampaignInfo info = mSQLiteHelper.getCampaignsById(campaignInfo.getId());
					if (info.getId() > 0) {
						campaignList.add(info);
					} else {
						campaignList.add(campaignInfo);
					}
				}
			}
			if (campaignList.size() > 0) {
				Log.e("campaign", "大于0");
				rl_campaigns.setVisibility(View.VISIBLE);
				for (int i = 0; i < campaignList.size(); i++) {
					String name = campaignList.get(i).getName();
					// Each name is followed by ';', so names A and B give "A;B;", and a missing
					// name leaves an empty slot, as in "A;;".
					camName = camName + (TextUtils.isEmpty(name)?"":name) + ";";
				}
				tv_campaigns.setText(camName);
			} else {
				Log.e("campaign", "小于0");
				rl_campaigns.setVisibility(View.GONE);
			}
		}

		// The indexer below gets only per-category counts, not positions, so rows of one category
		// must be adjacent in this query order for section headers to land on the right rows.
		mDailyOrderDetails = mSQLiteHelper
				.getOrderDetailsByOrderCode(extraOrderCode,
						"categorySort desc, categoryCode asc");
		// An order with no lines shows a message whose button closes the screen; the activity log
		// is still requested at the end.
		if (mDailyOrderDetails == null || mDailyOrderDetails.size() == 0) {
			showMessage(R.string.no_materials_when_view,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			HashMap<String, ArrayList<DailyOrderDetailInfo>> groups = new HashMap<String, ArrayList<DailyOrderDetailInfo>>();
			ArrayList<String> groupKeys = new ArrayList<String>();
			mCategoryNumSum.clear();
			// One pass collects, per category name, its rows, the first-seen order of names and
			// the sum of applied quantities; lines of 2.5 and 1 in one category give 3.5 for its
			// header.
			for (DailyOrderDetailInfo detail : mDailyOrderDetails) {
				ArrayList<DailyOrderDetailInfo> ds = groups.get(detail.getCategoryName());
				if (ds == null) {
					ds = new ArrayList<DailyOrderDetailInfo>();
				}
				ds.add(detail);
				groups.put(detail.getCategoryName(), ds);
				if(!groupKeys.contains(detail.getCategoryName())){
					groupKeys.add(detail.getCategoryName());
				}
				Double categorySum = mCategoryNumSum.get(detail.getCategoryName());
				if (categorySum == null) {
					categorySum = 0.0;
				}
				categorySum += detail.getApplyNum();
				mCategoryNumSum.put(detail.getCategoryName(), categorySum);
				// Set once any line allows more than one split; the adapter then reserves split
				// columns on every row.
				if (detail.getMax_num_split() > 1) {
					hasSplitNum = true;
				}
			}
			mTotal = orderInfo.getFee();
			expressPrice = orderInfo.getExpress_price();
			htQty = orderInfo.getHt_order_qty();
			addOrderPrice = orderInfo.getAdd_order_price();
			// counts[i] is the number of lines in the i-th category in first-seen order, e.g.
			// categories with 3 and 2 lines give {3, 2}.
			final Integer[] counts = new Integer[groupKeys.size()];
			for (int i = 0; i < groupKeys.size(); i++) {
				counts[i] = groups.get(groupKeys.get(i)).size();
			}
			setStatusViews(orderInfo);
			mAmountTextView.setText(getString(
					R.string.fragment_pending_submission_detail_subtotal_title,
					mTotal));
			// The freight row and its quantity appear only for a positive freight price; zero
			// hides the row.
			if (expressPrice > 0) {
				express_price_layout.setVisibility(View.VISIBLE);
				express_price_view
						.setText(getString(
								R.string.fragment_pending_submission_detail_subtotal_title,
								expressPrice));
				ht_qty_view.setText(htQty);
			} else {
				express_price_layout.setVisibility(View.GONE);
			}
			if (addOrderPrice > 0) {
				add_order_price_layout.setVisibility(View.VISIBLE);
				add_order_price_view
						.setText(getString(
								R.string.fragment_pending_submission_detail_subtotal_title,
								addOrderPrice));
			} else {
				add_order_price_layout.setVisibility(View.GONE);
			}
			// Created once and rebound with fresh keys and counts on each call; the adapter asks
			// it which row starts each section.
			if (mIndexer == null) {
				mIndexer = new MySectionIndexer();
			}
			mIndexer.bindData(groupKeys.toArray(new String[0]), counts);
			memo.setText(orderInfo.getMemo());
			expect_date.setText(orderInfo.getExpect_date());
			// Hidden first and shown only when the order has an expected date.
			now_order_expect_date.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(orderInfo.getExpect_date())) {
				now_order_expect_date.setText(getString(
						R.string.now_order_expect_date, orderInfo.getExpect_date()));
				now_order_expect_date.setVisibility(View.VISIBLE);
			}
			// The adapter is attached only once; it reads mDailyOrderDetails at draw time, so it
			// sees the list assigned above.
			if (mFullAdapter == null) {
				mFullAdapter = new FullHeightListViewAdapter();
				mFullListView.setAdapter(mFullAdapter);
			}
			String[] imgs;
			// Order images are stored as one ';'-separated string of file names; entries that are
			// blank after trimming are skipped.
			imgsPath = orderInfo.getOrder_img();
			if (TextUtils.isEmpty(imgsPath)) {
				imgs = new String[0];
			} else {
				imgs = imgsPath.split(";");
			}
			ScreenUtils.init(this);
			// Thumbnail side length in pixels; on a 1080-pixel-wide screen this gives (1080 - 130
			// - 200) / 3 = 250.
			int width = (ScreenUtils.getScreenWidth() - 130 - 200) / 3;
			for (String img : imgs) {
				if (!TextUtils.isEmpty(img.trim())) {
					// Each file name becomes a URL under the configured server, enterprise ID and
					// account ID.
					final String url = "http://" + mInterfacePref.serverUrl().get() + "/upload/images/" + mInterfacePref.enterpriseID().get() + "/" + mInterfacePref.accountID().get() + "/" + img;
					Log.e("imgsPath", "url:" + url);
					Log.e("imgsPath", "imagePath2:" + img);
					ImageView imageView = new ImageView(this);
					imageView.setScaleType(ImageView.ScaleType.CENTER);
					// 每张图片的宽高为可用宽度的三分之一
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							width, width);
					// 设置显示的边距
					layoutParams.setMargins(10, 0, 10, 0);
					imageView.setLayoutParams(layoutParams);
					//glide展示网络图片
					Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).centerCrop().into(imageView);
					// Fetches the same URL again as a file and copies it into local storage so it
					// can be passed on when editing; this call waits for the download to finish.
					getImageCachePath(url,img);
					linearlayout_images.addView(imageView);
					//单击查看大图
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageActivity_.intent(OrderDetailActivity.this)
									.url(url).start();
						}
					});
				}
			}
		}
		// Runs whether or not the order has lines, and fills the activity brief when the server
		// answers.
		getOrderActivities();
	}

	/**
	 * Local copies of the order images, in the order they were copied; openEditOrder passes them
	 * to OrderActivity.
	 */
	public ArrayList<String> glidePaths = new ArrayList<String>();
	/**
	 * Path of the latest Glide cache file, used only inside getImageCachePath.
	 */
	private String glidePath = "";
	/**
	 * Waits for Glide to download the original-size file into its cache, then copies it to
	 * .ShopKeeper/<oldpath> under primary external storage and records that path. Any failure,
	 * including a failed download, is printed and leaves the image out of glidePaths.
	 */
	protected void getImageCachePath(String path, String oldpath){
		try {
			FutureTarget<File> futureTarget = Glide.with(OrderDetailActivity.this).load(path).downloadOnly(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL);
			File cacheFile = futureTarget.get();
			glidePath = cacheFile.getPath();
			Log.e("glide", "oldpath ="+glidePath);

			String str = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext())+"/.ShopKeeper/";
			File file = new File(str);
			//如果文件夹不存在则创建
			if  (!file.exists()){
				// mkdir creates only the last folder, so the primary external storage directory
				// itself must already exist.
				file.mkdir();
			}
			// oldpath comes from the order's stored image list; a name that resolves outside the
			// .ShopKeeper folder, such as one containing "../", is neither copied nor recorded.
			if (!isInsideDir(file, new File(str + oldpath))) {
				return;
			}
			//复制文件
			copyFile(glidePath,str + oldpath);
			//保存文件路径名到数组
			glidePaths.add(str + oldpath);
			Log.e("glide", "newpath ="+ str + oldpath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The appended
	 * separator stops a sibling such as ".ShopKeeperX" from matching, and the folder itself does
	 * not count as inside.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	//复制文件
	public static void copyFile(String oldPath, String newPath) {
		try {
			File file = new File(oldPath);
			if (file.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, length);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			System.out.println("复制文件操作出错");
			e.printStackTrace();
		}
	}

	/**
	 * Both bill actions pass this order's code to BillListActivity; payOrder also sets directPay.
	 */
	protected void openOrderBills(){
		BillListActivity_.intent(this).OrderCode(orderInfo.getOrderCode()).start();
	}

	protected void payOrder(){
		BillListActivity_.intent(this).OrderCode(orderInfo.getOrderCode()).directPay(true).start();
	}

	/**
	 * Opens the editor only after the server allows it; when it refuses, dailyOrderCheck shows the
	 * reason and the runnable never runs.
	 */
	protected void changeOrder() {
		dailyOrderCheck(new Runnable() {

			@Override
			public void run() {
				openEditOrder();
			}
		});
	}

	/**
	 * Passes the copied image paths and whether this is an add order (flag 1), then closes this
	 * screen so it is not left behind the editor.
	 */
	protected void openEditOrder() {
		OrderActivity_.intent(this).extraOrderCode(extraOrderCode)
				.extraAddOrderFlg(orderInfo.getAddOrderFlg() == 1)
				.picPathList(glidePaths)
				.start();
		finish();
	}

	/**
	 * Posts edit_order "1" with the order's add flag and code and waits for the reply in place.
	 * Status "OK" runs the runnable; any other status or an exception ends the progress state with
	 * a message.
	 */
	protected void dailyOrderCheck(final Runnable runnable) {
		try {
			CommonResult result = mWebClientHelper
					.create("order/is-new-order-allowed")
					.put("edit_order", "1")
					.put("add_order", orderInfo.getAddOrderFlg())
					.put("order_code", orderInfo.getOrderCode())
					.doPost();
			if (TextUtils.equals(result.getStatus(), "OK")) {
				runnable.run();
			} else if (WebClientHelper.isShopUnavailable(result)) {
				showMessage(result.getErrorMsg(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mApp.unBindShop();
								mApp.restart(OrderDetailActivity.this);
							}
						});
				showProgress(false, null);
			} else {
				showProgress(false, result.getErrorMsg());
			}
		} catch (Exception e) {
			e.printStackTrace();
			showProgress(false, getString(R.string.internet_error));
		}
	}

	LinearLayout add_order_price_layout, express_price_layout,linearlayout_images;
	/**
	 * Fills the code, the add-order tag, both buttons and the state badge from the order. Only the
	 * default status branch can make the change button visible, so cancelled orders and statuses 2
	 * to 6 cannot be changed from here.
	 */
	private void setStatusViews(DailyOrderInfo orderInfo) {
		mCodeTextView.setText(getString(R.string.now_order_code,
				orderInfo.getOrderCode()));
		mAddOrderFlgTextView.setVisibility(orderInfo.getAddOrderFlg() == 1 ? View.VISIBLE:View.GONE);
		// pay_flg picks the change button's label. The pay button shows for 1 and 2 only when
		// billCount is above zero, and stays hidden for 3 and any other value.
		switch (orderInfo.getPay_flg()) {
			case 1:
				mChangeOrderButton.setText(R.string.modify_order_title);
				mPayOrderButton.setVisibility((billCount > 0)?View.VISIBLE:View.INVISIBLE);
				break;

			case 2:
				mChangeOrderButton.setText(R.string.modify_order_add_num_title);
				mPayOrderButton.setVisibility((billCount > 0)?View.VISIBLE:View.INVISIBLE);
				break;

			case 3:
				mChangeOrderButton.setText(R.string.modify_order_add_num_title);
				mPayOrderButton.setVisibility(View.INVISIBLE);
				break;

			default:
				mPayOrderButton.setVisibility(View.INVISIBLE);
				break;
		}
		// Hidden before the status checks, so a label set above does not by itself reveal the
		// button.
		mChangeOrderButton.setVisibility(View.INVISIBLE);
		// A cancelled order ignores its status value, and its pay button is removed from the
		// layout rather than just hidden.
		if (orderInfo.isCanceled()) {
			mPayOrderButton.setVisibility(View.GONE);
			mStateTextView.setText(getString(R.string.now_order_state_cancel));
			mStateTextView.setBackgroundResource(R.drawable.bg_order_state_seven_circle);
			mStateTextView.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
		} else {
			switch (orderInfo.getStatus()) {
			case 2:
				mStateTextView.setText(getString(R.string.now_order_state_not_approve));
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_no_comfirm_circle);
				mStateTextView.setTextColor(getResources().getColor(
						R.color.red));
				break;
			case 3:
				mStateTextView.setText(getString(R.string.now_order_state_not_out_stock));
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_no_delivery_circle);
				mStateTextView.setTextColor(getResources().getColor(
						android.R.color.holo_green_light));
				break;
			case 4:
				mStateTextView.setText(getString(R.string.now_order_state_not_delivery));
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_no_storage_circle);
				mStateTextView.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
				break;
			case 5:
				mStateTextView.setText(getString(R.string.now_order_state_not_examine));
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_no_storage_circle);
				mStateTextView.setTextColor(getResources().getColor(
						android.R.color.holo_orange_light));
				break;
			case 6:
				mStateTextView.setText(getString(R.string.now_order_state_finished));
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_finished_circle);
				mStateTextView.setTextColor(getResources().getColor(
						android.R.color.holo_blue_bright));
				break;
			// Any status other than 2 to 6 is treated as not yet confirmed.
			default:
				// With shop pay setting 1 and pay_flg not 3, the label asks for payment and
				// mLimitTimeUtils is started with the creation time and the clock text.
				if (mInterfacePref.shopPaySetting().getOr(0).intValue() == 1 && orderInfo.getPay_flg() != 3) {
					mStateTextView.setText(R.string.now_order_state_not_confirmed_and_need_pay);
					mLimitTimeUtils.checkAndStart(orderInfo.getCreated(), mStateTextView,
							getString(R.string.now_order_state_not_confirmed_and_need_pay_clock));
				} else {
					mStateTextView.setText(R.string.now_order_state_not_confirmed);
				}
				mStateTextView
						.setBackgroundResource(R.drawable.bg_order_state_no_comfirm_circle);
				mStateTextView.setTextColor(getResources().getColor(
						R.color.red));
				// Under order method 1, also the default, an unconfirmed order can be changed only
				// on the day it was created, and an add order (flag 1) also on the next day.
				if (mSettingPref.orderMethod().getOr(1) == 1) {

					boolean canEditable = false;
					try {
						Date dateTime = Formatter.dateTime.parse(orderInfo.getCreated());
						long createTime = dateTime.getTime();
						// Moving the creation time forward one day and testing isToday covers
						// yesterday, so an add order created yesterday evening is still editable
						// today.
						canEditable = DateUtils.isToday(createTime);
						if(!canEditable && orderInfo.getAddOrderFlg() == 1){
							canEditable = DateUtils.isToday(createTime + DateUtils.DAY_IN_MILLIS);
						}
					} catch (Exception e) {
						// 无法解析下单时间时允许修改
						canEditable = true;
					}
					mChangeOrderButton.setVisibility((canEditable?View.VISIBLE:View.INVISIBLE));
				} else {
					mChangeOrderButton.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	TextView tv_campaigns, now_order_expect_date, mAddOrderFlgTextView, activities_brief;
	RelativeLayout rl_campaigns;
	/**
	 * Raw campaign JSON array text; afterViews parses it only when it is not empty.
	 */
	String jsonCampaingStr;
	/**
	 * Opens the campaign list with type 2 and the campaigns collected in afterViews.
	 */
	protected void rl_campaigns(){
		CampaignActivity_.intent(this).extra("type", 2).CampaignList(campaignList).start();

	}

	/**
	 * Order amounts copied from orderInfo in afterViews and shown with the subtotal format.
	 */
	private double mTotal;
	private double expressPrice;
	private String htQty = "";
	private double addOrderPrice = 0.0;
	TextView ht_qty_view;
	private DailyOrderInfo orderInfo;
	/**
	 * Read by setStatusViews; while it is 0, the pay button stays hidden for every pay_flg.
	 */
	int billCount = 0;

	private MySectionIndexer mIndexer;
	private FullHeightListViewAdapter mFullAdapter;

	InterfacePref_ mInterfacePref;

	TextView memo;

	private String imgsPath = "";

	WebClientHelper mWebClientHelper;

	LimitTimeUtils mLimitTimeUtils;

	NewOrderIndex mNewOrderIndex;

	/**
	 * Server activity log for this order; entry 0 feeds the brief. It is null until
	 * getOrderActivities succeeds, which the dialog adapter treats as empty.
	 */
	private JSONArray mOrderActivities = null;

	private ArrayList<DailyOrderDetailInfo> mDailyOrderDetails = new ArrayList<DailyOrderDetailInfo>();
	/**
	 * Total applied quantity per category name, shown in each section header.
	 */
	private HashMap<String, Double> mCategoryNumSum = new HashMap<String, Double>();

	private boolean hasSplitNum = false;

	private ArrayList<CampaignInfo> campaignList = new ArrayList<CampaignInfo>();
	/**
	 * Display text of campaign names, built by appending in afterViews.
	 */
	private String camName = "";
	private JSONArray jsonCampaingArray = new JSONArray();

	/**
	 * Glide's disk cache is cleared on a new thread because Glide requires that call off the main
	 * thread, while clearMemory must run on the main thread. Copies already placed in .ShopKeeper
	 * are outside Glide's cache.
	 */
	@Override
	protected void onDestroy() {
		mApp.releaseImageCache();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Glide.get(OrderDetailActivity.this).clearDiskCache();
			}
		}).start();
		Glide.get(OrderDetailActivity.this).clearMemory();
		super.onDestroy();
	}

	/**
	 * Shows a progress state, posts the order code and waits for the reply. On OK the log is
	 * stored and setOrderBrief ends the progress; other statuses show the server message.
	 */
	protected void getOrderActivities() {
		showProgress(true, R.string.loading);
		try {
			CommonResult result = mWebClientHelper.create("order/get-order-activities")
					.put("order_code", extraOrderCode)
					.doPost();
			if (TextUtils.equals(result.getStatus(), "OK")) {
				mOrderActivities = result.getDataArray();
				setOrderBrief();
			} else {
				showMessage(result.getErrorMsg());
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "getOrderActivities Exception",
					e);
			showProgress(false, getString(R.string.internet_error));
		}
	}
	/**
	 * Shows only the first log entry, its created time and content placed into an HTML format
	 * string; an empty or missing log leaves the brief text unchanged.
	 */
	protected void setOrderBrief() {
		showProgress(false, null);
		if (mOrderActivities != null && mOrderActivities.length() > 0) {
			JSONObject object = mOrderActivities.optJSONObject(0);
			activities_brief.setText(Html
					.fromHtml(getString(
							R.string.now_order_activities_brief,
							object.optString("created"),
							object.optString("content"))));
		}
	}
	/**
	 * Builds a dialog around a ListView. The adapter is created once and reads mOrderActivities at
	 * draw time, so it shows whatever the last successful fetch stored.
	 */
	protected void showOrderActivities() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		// 12 dp converted to pixels, used as padding on all sides of the title.
		int px = DensityUtil.dip2px(this, 12);
		TextView tv = new TextView(this);
		tv.setText(R.string.now_order_activities_dialog_title);
		tv.setPadding(px, px, px, px);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources()
				.getColor(R.color.theme_color));
		tv.setTextSize(23.0f);
		builder.setCustomTitle(tv);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ListView listView = new ListView(this);
		listView.setFadingEdgeLength(0);
		if (mOrderActivityAdapter == null) {
			mOrderActivityAdapter = new OrderActivityAdapter();
		}
		listView.setAdapter(mOrderActivityAdapter);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		mainLayout.addView(listView);
		builder.setView(mainLayout);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private OrderActivityAdapter mOrderActivityAdapter;

	/**
	 * Rows of the activity log; each JSON entry supplies created, content, rendered as HTML, and
	 * operator.
	 */
	class OrderActivityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mOrderActivities == null ? 0 : mOrderActivities.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mOrderActivities.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater mInflater = LayoutInflater
						.from(getApplicationContext());
				convertView = mInflater.inflate(
						R.layout.list_item_order_activities, null);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.operator = (TextView) convertView
						.findViewById(R.id.operator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject bean = getItem(position);
			holder.time.setText(bean.optString("created"));
			holder.content.setText(Html.fromHtml(bean.optString("content")));
			holder.operator.setText(getString(
					R.string.now_order_activities_dialog_operator,
					bean.optString("operator")));
			return convertView;
		}

		class ViewHolder {
			public TextView time, content, operator;
		}
	}

	/**
	 * Holds the most recent struck-through original total; each campaign row builds a new one.
	 */
	private SpannableString spannableString;

	/**
	 * One row per order line, with a category header on the first row of each section and price,
	 * memo and split columns driven by SettingPref flags.
	 */
	class FullHeightListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDailyOrderDetails == null ? 0 : mDailyOrderDetails.size();
		}

		@Override
		public DailyOrderDetailInfo getItem(int position) {
			return mDailyOrderDetails.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the line's database _id as the row id.
			return getItem(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater mInflater = LayoutInflater
						.from(getApplicationContext());
				convertView = mInflater.inflate(R.layout.order_pinned_header_item, null);

				holder.group_title_layout = (RelativeLayout) convertView
						.findViewById(R.id.group_title_layout);
				holder.group_title = (TextView) convertView
						.findViewById(R.id.group_title);
				holder.group_title_amount = (TextView) convertView
						.findViewById(R.id.group_title_amount);
				holder.group_title_num_split = (TextView) convertView
						.findViewById(R.id.group_title_num_split);

				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_num);
				holder.tv_up = (TextView) convertView.findViewById(R.id.tv_up);
				holder.tv_down = (TextView) convertView.findViewById(R.id.tv_down);
				holder.ll_price = (LinearLayout) convertView.findViewById(R.id.ll_price);
				holder.tv_memo = (TextView) convertView.findViewById(R.id.item_memo);

				holder.tv_order_splits = (TextView) convertView.findViewById(R.id.item_order_splits);

				holder.ll_num_split = convertView.findViewById(R.id.ll_num_split);
				holder.item_num_split = (TextView) convertView
						.findViewById(R.id.item_num_split);
				holder.image_num_split = (ImageView) convertView
						.findViewById(R.id.image_num_split);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DailyOrderDetailInfo bean = getItem(position);
			int section = mIndexer.getSectionForPosition(position);
			int offset = mIndexer.getPositionForSection(section);

			// Only the first row of a section shows the header; rows are recycled, so the header
			// is explicitly hidden on every other row.
			if (offset == position) {
				holder.group_title_layout.setVisibility(View.VISIBLE);
				holder.group_title.setText(bean.getCategoryName());
				holder.group_title_amount
						.setText(getString(
								R.string.fragment_pending_submission_detail_subsum_title,
								Formatter.decimalDotAsNeed.format(mCategoryNumSum
										.get(bean.getCategoryName()))));
				if (mSettingPref.enable_num_split().get() && hasSplitNum) {
					holder.group_title_num_split.setVisibility(View.VISIBLE);
				} else {
					holder.group_title_num_split.setVisibility(View.GONE);
				}
			} else {
				holder.group_title_layout.setVisibility(View.GONE);
			}

			holder.name.setSelected(true);
			holder.name.setText(bean.getMaterialName());
			holder.num.setText(Formatter.decimalDotAsNeed.format(bean
					.getApplyNum())
					+ (bean.getUnit() == null ? "" : bean.getUnit()));
			// Line totals are quantity times price and quantity times original price, e.g. 2 at
			// price 8 with original 10 give 16 and 20.
			String priceSums = getString(
					R.string.fragment_pending_submission_detail_subtotal_title,
					Arith.mul(bean.getApplyNum(), bean.getPrice()));
			String spannableSums = getString(
					R.string.fragment_pending_submission_detail_subtotal_title,
					Arith.mul(bean.getApplyNum(), bean.getOrg_price()));
			if (!mSettingPref.show_price_to_shop().get()) {
				holder.ll_price.setVisibility(View.GONE);
			} else if(isCampaign(bean.getPrice()-bean.getOrg_price())){
				holder.tv_down.setVisibility(View.VISIBLE);
				holder.ll_price.setVisibility(View.VISIBLE);
				spannableString = new SpannableString(spannableSums);
				StrikethroughSpan span = new StrikethroughSpan();
				spannableString.setSpan(span, 0, spannableSums.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_up.setText(spannableString);
				holder.tv_down.setText(priceSums);
			} else {
				holder.tv_down.setVisibility(View.GONE);
				holder.tv_up.setText(priceSums);
			}
			if (!TextUtils.isEmpty(bean.getMemo())) {
				holder.tv_memo.setText(bean.getMemo());
				holder.tv_memo.setVisibility(View.VISIBLE);
			} else {
				holder.tv_memo.setVisibility(View.GONE);
			}
			// Split columns need both the setting and hasSplitNum. Rows that cannot split use
			// INVISIBLE so they keep their space and line up with splittable rows, while GONE
			// drops the space when splits are off.
			if (mSettingPref.enable_num_split().get() && hasSplitNum) {
				if (bean.getMax_num_split() > 1) {
					if (bean.getOrder_splits() != null) {
						holder.tv_order_splits.setText(bean.getOrderSplitFormatString());
						holder.tv_order_splits.setVisibility(View.VISIBLE);
					} else {
						holder.tv_order_splits.setVisibility(View.GONE);
					}
					holder.ll_num_split.setVisibility(View.VISIBLE);
					holder.item_num_split.setVisibility(View.VISIBLE);
					holder.image_num_split.setVisibility(View.INVISIBLE);
					holder.item_num_split.setText(String.valueOf(bean
							.getNum_split()));
				} else {
					holder.tv_order_splits.setVisibility(View.GONE);
					holder.ll_num_split.setVisibility(View.INVISIBLE);
					holder.item_num_split.setVisibility(View.INVISIBLE);
					holder.image_num_split.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.tv_order_splits.setVisibility(View.GONE);
				holder.ll_num_split.setVisibility(View.GONE);
				holder.item_num_split.setVisibility(View.GONE);
				holder.image_num_split.setVisibility(View.GONE);
			}
			return convertView;
		}

		//判断是不是活动价
		private  boolean isCampaign(double number) {
			return number< 0;
		}
		class ViewHolder {
			public RelativeLayout group_title_layout;
			public TextView group_title;
			public TextView group_title_amount;
			public TextView group_title_num_split;

			public TextView name, num;
			public TextView tv_up, tv_down;
			public LinearLayout ll_price;
			public TextView tv_memo;

			public TextView tv_order_splits;

			public View ll_num_split;
			public TextView item_num_split;
			public ImageView image_num_split;

		}
	}
}
