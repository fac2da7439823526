/*
 * Shows one material's details for a new order and lets the user set its order quantity, memo and
 * favourite flag. afterViews parses the material and an optional existing order line from JSON
 * extras, then fills the name, HTML comment, image and unit or price views, and preloads the
 * quantity and memo. Quantity changes from the custom soft keyboard or from the add and less
 * buttons go into the shared NewOrderIndex bean. Whether that bean then holds a detail line for
 * the material decides whether the memo is editable. Memo text and favourite toggles go to the
 * same index, and showMultipleToast checks a quantity against the material's multiple, minimum and
 * stock limit.
 */
package cn.valrolor.shopkeeper;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.view.SoftKeyboard;

import com.pridevel.component.BaseActivity;
import com.pridevel.util.Arith;

import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_material_detail)
public class MaterialDetailActivity extends BaseActivity {

	/**
	 * Parsed from materialJson in afterViews; it stays null if that JSON fails to parse, and then
	 * the detail views are left unfilled.
	 */
	private MaterialInfo mMaterial;
	/**
	 * Existing order line for this material, set only when dailyOrderDetailJson is non-empty; its
	 * presence decides whether quantity, memo and price come from the order or from material
	 * defaults.
	 */
	private DailyOrderDetailInfo mDailyOrderDetailInfo;
	@Extra
	String materialJson;

	@Extra
	String dailyOrderDetailJson;

	/**
	 * Initial favourite state shown by the checkbox; later toggles are written to the order index,
	 * not back to this field.
	 */
	@Extra
	boolean checked;

	@ViewById
	TextView mNameView;

	@ViewById
	TextView mMinNumView;

	@ViewById
	TextView mRecommendNumView;

	@ViewById
	TextView mUnitComment;

	@ViewById
	WebView mComment;

	@ViewById
	TextView mStockLimitNumView;

	/**
	 * Its input type is cleared in afterViews so the system keyboard does not open; digits come
	 * from mSoftKeyboard, which is bound on touch.
	 */
	@ViewById
	EditText mNumView;
	@ViewById
	TextView mUnitView;

	@ViewById
	EditText mMemoView;

	@ViewById
	ImageView mMaterialImg;

	@ViewById
	CheckBox checkBox;

	@ViewById
	TextView mStandardName;

	@ViewById
	TextView mProductionPlace;

	@Bean
	SoftKeyboard mSoftKeyboard;

	@App
	MainApplication mApp;
	@Pref
	AppPref_ mAppPref;

	/**
	 * Shared order state that receives every quantity, memo and favourite change made on this
	 * screen.
	 */
	@Bean
	NewOrderIndex mOrderIndex;

	@AfterInject
	protected void afterInject() {
		mApp.registerActivity(this);
	}

	@Pref
	InterfacePref_ mInterfacePref;

	@Pref
	SettingPref_ mSettingPref;

	@AfterViews
	protected void afterViews() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		ViewGroup.LayoutParams imageParams = mMaterialImg.getLayoutParams();
		// Integer division runs first, so a 1080 px wide screen gives 1080 / 3 * 2 = 720 px of
		// image height.
		imageParams.height = metrics.widthPixels / 3 * 2;
		mMaterialImg.setLayoutParams(imageParams);
		// 设置输入类型
		mNumView.setInputType(InputType.TYPE_NULL);
		// Disabling long click keeps the selection and paste menu from editing the quantity.
		mNumView.setLongClickable(false);
		// Both extras parse in one try block, so a malformed order-detail JSON still leaves
		// mMaterial set but mDailyOrderDetailInfo null.
		try {
			JSONObject jobj = new JSONObject(materialJson);
			mMaterial = new MaterialInfo().parseJSON(jobj);
			if (!TextUtils.isEmpty(dailyOrderDetailJson)) {
				jobj = new JSONObject(dailyOrderDetailJson);
				mDailyOrderDetailInfo = new DailyOrderDetailInfo().parseJSON(jobj);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (mMaterial != null) {
			mNameView.setText(mMaterial.getMaterialName());

			// The comment HTML gets the server host as its base URL so relative image paths
			// resolve against it; the inline style caps image width at 320px and wraps long words.
			mComment.loadDataWithBaseURL("http://" + mInterfacePref.serverUrl().get(),
					"<head><style>img{max-width:320px !important;}</style></head><body width=320px style=\"word-wrap:break-word;\">"
							+ mMaterial.getComment() + "</body>", "text/html",
					"utf-8", null);
			// An empty standard name still shows the label with a blank value, while production
			// place and unit comment are hidden when empty.
			mStandardName.setText(getString(R.string.new_order_material_detail_standard_name,
					TextUtils.isEmpty(mMaterial.getStandardName()) ? "" : mMaterial.getStandardName()));

			mProductionPlace.setText(getString(R.string.new_order_material_detail_production_place,
					TextUtils.isEmpty(mMaterial.getProductionPlace()) ? "" : mMaterial.getProductionPlace()));
			mProductionPlace.setVisibility(TextUtils.isEmpty(mMaterial.getProductionPlace()) ? View.GONE : View.VISIBLE);

			mUnitComment.setText(getString(R.string.new_order_material_detail_unit_comment,
					TextUtils.isEmpty(mMaterial.getUnitComment()) ? "" : mMaterial.getUnitComment()));
			mUnitComment.setVisibility(TextUtils.isEmpty(mMaterial.getUnitComment()) ? View.GONE : View.VISIBLE);

			// Minimum, recommended and stock-limit numbers are filled only when the application
			// package name contains this suffix.
			if (mApp.getPackageName().contains(".ruyi")) {
				mMinNumView.setVisibility(View.VISIBLE);
				mMinNumView.setText(getResources().getString(R.string.min_num, mMaterial.getMinNum(), mMaterial.getUnit()));
				if (mAppPref.show_recommend_num().get() && mMaterial.getRecommendNum() > 0) {
					mRecommendNumView
							.setText(mApp.getString(R.string.recommend_num, mMaterial.getRecommendNum(), mMaterial.getUnit()));
					mRecommendNumView.setVisibility(View.VISIBLE);
				} else {
					mRecommendNumView.setText("");
					mRecommendNumView.setVisibility(View.GONE);
				}
				// The stock limit arrives as a string that may be empty or the literal text
				// "null"; an unparsable value hides the view.
				if (!TextUtils.isEmpty(mMaterial.getStockLimitNum()) && mMaterial.getStockLimitNum() != "null") {
					try {
						Double limit = Double.valueOf(mMaterial.getStockLimitNum());
						// The pattern prints at most two decimals and no trailing zeros, so 3.0
						// shows as "3". Values below 0.000001, negatives included, show as "0".
						DecimalFormat df = new DecimalFormat("0.##");
						String ret = df.format(Arith.round(limit, 2));
						if (limit < 0.000001) {
							mStockLimitNumView.setText(mApp.getString(R.string.stock_limit_num, "0", mMaterial.getUnit()));
						} else {
							mStockLimitNumView.setText(mApp.getString(R.string.stock_limit_num, ret, mMaterial.getUnit()));
						}
						mStockLimitNumView.setVisibility(View.VISIBLE);
					} catch (NumberFormatException e) {
						mStockLimitNumView.setVisibility(View.GONE);
					}
				} else {
					mStockLimitNumView.setVisibility(View.GONE);
				}
			}
			if (!TextUtils.isEmpty(mMaterial.getMaterialImg())) {
				StringBuilder url = new StringBuilder();
				url.append("https://");
				url.append(TextUtils.isEmpty(mInterfacePref.cdnUrl().get()) ? mInterfacePref.serverUrl().get()
						: mInterfacePref.cdnUrl().get());
				url.append("/upload/materials/");
				url.append(mInterfacePref.enterpriseID().get() + "/");
				url.append(mInterfacePref.accountID().get() + "/");
				mApp.getFullImageCache().get(url + mMaterial.getMaterialImg(), mMaterialImg);

			}
			if (mDailyOrderDetailInfo != null) {
				// The highlighted background marks a nonzero quantity already in the order.
				if (mDailyOrderDetailInfo.getApplyNum() != 0) {
					mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
				} else {
					mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
				}
				mNumView.setText(Formatter.decimalDotTwo.format(mDailyOrderDetailInfo.getApplyNum()));
				mMemoView.setText(TextUtils.isEmpty(mDailyOrderDetailInfo.getMemo()) ? "" : mDailyOrderDetailInfo.getMemo());
				mMemoView.setSelection(mMemoView.getText().length());
				mMemoView.setEnabled(true);
				// A setting chooses between showing price with the unit or the unit alone; the
				// price comes from the order line here and from the material's supply price below.
				if (mSettingPref.show_price_to_shop().get()) {
					mUnitView.setText(getString(R.string.new_order_material_price_and_unit,
							mDailyOrderDetailInfo.getPrice(), mDailyOrderDetailInfo.getUnit()));
				} else {
					mUnitView.setText(getString(R.string.new_order_material_item_unit, mDailyOrderDetailInfo.getUnit()));
				}
			} else {
				// Without an order line the quantity is blank and the memo stays disabled until a
				// quantity creates a line in the index.
				mNumView.setText("");
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
				mMemoView.setText("");
				mMemoView.setEnabled(false);
				if (mSettingPref.show_price_to_shop().get()) {
					mUnitView.setText(getString(R.string.new_order_material_price_and_unit, mMaterial.getSupplyPrice(),
							mMaterial.getUnit()));
				} else {
					mUnitView.setText(getString(R.string.new_order_material_item_unit, mMaterial.getUnit()));
				}
			}
			// setChecked does not fire the click listener, so restoring the state does not write
			// to the index.
			checkBox.setChecked(checked);

		}

		if (mSettingPref.order_detail_memo().get()) {
			mMemoView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// swallow the enter key so the memo stays on one line
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						// Returning true consumes the Enter key; other actions, including those
						// with a null event, fall through.
						return true;
					}
					return false;
				}
			});
		} else {
			mMemoView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		// The view drops its bitmap before the shared full-image cache is released.
		mMaterialImg.setImageBitmap(null);
		mApp.releaseFullImageCache();
		super.onDestroy();
	}

	@Touch(R.id.mNumView)
	protected boolean onNumTouch(MotionEvent event, View view) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// Binding happens on finger lift; returning false lets normal touch handling continue
			// so the field still takes focus.
			mSoftKeyboard.bind(mNumView);
		}
		return false;
	}

	@Click
	protected void checkBox() {
		if (checkBox.isChecked()) {
			// Favourites are keyed by material code.
			mOrderIndex.addFavMaterial(mMaterial.getMaterialCode());
		} else {
			mOrderIndex.removeFavMaterial(mMaterial.getMaterialCode());
		}
	}

	@FocusChange(R.id.mNumView)
	protected void focusChangeOnNumView(View view, boolean hasFocus) {
		if (hasFocus) {
			// Selecting all text lets the next key replace the whole quantity. The background is
			// highlighted only for zero or unparsable text; a nonzero value keeps its current
			// background.
			mNumView.selectAll();
			try {
				if (Arith.equals(0, Double.parseDouble(mNumView.getText().toString()))) {
					mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
				}
			} catch (NumberFormatException e) {
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
			}

		} else {
			try {

				if (Arith.equals(0, Double.parseDouble(mNumView.getText().toString()))) {
					mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
				}
			} catch (NumberFormatException e) {
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
			}
		}

	}

	@AfterTextChange(R.id.mNumView)
	protected void afterNumChanged(TextView view, Editable s) {
		String toSetStr = view.getText().toString();
		// Empty text counts as 0, and so does unparsable text.
		toSetStr = TextUtils.isEmpty(toSetStr) ? "0" : toSetStr;
		double num;
		try {
			num = Double.valueOf(toSetStr);
		} catch (NumberFormatException e) {
			num = 0;
		}
		if (num > 0) {
			// While the custom keyboard is visible no rule toast is shown; checks run for changes
			// made while it is hidden, such as the setText calls in add and less.
			if (mSoftKeyboard.getVisibility() != View.VISIBLE) {
				showMultipleToast(mMaterial, num, (EditText) view);
			}
		}

		try {
			// Empty text makes parseDouble throw, so the index receives 0 for a cleared field.
			mOrderIndex.processNumChangeByMaterial(mMaterial, Double.parseDouble(mNumView.getText().toString()));
		} catch (NumberFormatException e) {
			mOrderIndex.processNumChangeByMaterial(mMaterial, 0d);
		}

		// The memo is editable only while the index holds a detail line for this material.
		if (mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode()) != null) {
			mMemoView.setEnabled(true);
		} else {
			mMemoView.setEnabled(false);
		}
	}

	@AfterTextChange(R.id.mMemoView)
	protected void afterMemoChanged(TextView view, Editable s) {
		// Fires on every memo change and stores the full text under the material code.
		mOrderIndex.processMemoChangeByMaterialCode(mMaterial.getMaterialCode(), s.toString());
	}

	public void showMultipleToast(MaterialInfo material, double num, EditText editText) {
		if (material != null) {
			double multiple = material.getMultiple();
			double minNum = material.getMinNum();
			String msg = "";
			// Both values are scaled by 100 and rounded before the remainder test. For multiple
			// 0.5: 2.5 gives 250 % 50 = 0 and passes, but 2.3 gives 230 % 50 = 30 and fails.
			if (multiple > 0 && Arith.round(num * 100) % Arith.round(multiple * 100) >= 0.000001) {
				msg = getString(R.string.daily_order_order_rule_mutiple_dismatch, material.getMaterialName(), multiple);
			}
			// Later checks overwrite msg, so a stock-limit message replaces a minimum one, which
			// replaces a multiple one.
			if (minNum > 0 && num < minNum) {
				msg = getString(R.string.daily_order_order_rule_min_num_dismatch, material.getMaterialName(), minNum);
			}
			// The stock limit is enforced only when there is no current order or its pay flag
			// equals 1.
			if (mOrderIndex.getOrder() == null || mOrderIndex.getOrder().getPay_flg() == 1) {
				if (!TextUtils.isEmpty(material.getStockLimitNum()) && material.getStockLimitNum() != "null") {
					try {
						Double limit = Double.valueOf(material.getStockLimitNum());
						if (num > limit) {
							msg = getString(R.string.daily_order_order_rule_max_num_dismatch, material.getMaterialName(), limit);
						}
					} catch (NumberFormatException e) {
					}
				}
			}

			if (!TextUtils.isEmpty(msg)) {
				// A failed rule turns the text red and shows a centred toast; passing all checks
				// restores black.
				editText.setTextColor(Color.RED);
				ToastUtils.showToast(this, msg, Gravity.CENTER);

			} else {
				editText.setTextColor(Color.BLACK);
			}
		}
	}

	@Click
	protected void add() {
		try {
			if (!TextUtils.isEmpty(mNumView.getText().toString())
					&& Double.parseDouble(mNumView.getText().toString()) != 0.0) {
				// A nonzero value goes up by one, so "2" becomes 3.0 and shows as "3.0". Empty or
				// zero text becomes "1". Each setText also triggers afterNumChanged.
				double num = Double.parseDouble(mNumView.getText().toString()) + 1;
				mNumView.setText(String.valueOf(num));
				mOrderIndex.processNumChangeByMaterial(mMaterial, num);
			} else {
				mNumView.setText(String.valueOf(1));
				mOrderIndex.processNumChangeByMaterial(mMaterial, 1d);
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
			}
		} catch (NumberFormatException e) {
			// Unparsable text sets the index quantity to 0 and leaves the field text unchanged.
			mOrderIndex.processNumChangeByMaterial(mMaterial, 0d);
			mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
		}

		// The memo is reloaded from the index, so a line just created starts with its stored memo
		// or a blank one.
		DailyOrderDetailInfo orderDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
		if (orderDetail != null) {
			if (!TextUtils.isEmpty(orderDetail.getMemo())) {
				mMemoView.setText(orderDetail.getMemo());
			} else {
				mMemoView.setText("");
			}
			mMemoView.setEnabled(true);
		} else {
			mMemoView.setEnabled(false);
		}
	}

	@Click
	protected void less() {
		try {
		if (!TextUtils.isEmpty(mNumView.getText().toString()) && Double.parseDouble(mNumView.getText().toString()) != 0.0) {
			// The result is clamped at zero, so "0.5" becomes 0.0. Empty or zero text is left as
			// is, with only the plain background set.
			double num = Math.max(0, Double.parseDouble(mNumView.getText().toString()) - 1);
			mNumView.setText(String.valueOf(num));
			mOrderIndex.processNumChangeByMaterial(mMaterial, num);
			mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
		} else {
			mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
		}
		} catch (NumberFormatException e) {
			mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
		}

		// The same memo refresh as in add; a line the index has just removed disables the memo.
		DailyOrderDetailInfo orderDetail = mOrderIndex.getOrderDetailByCode(mMaterial.getMaterialCode());
		if (orderDetail != null) {
			if (!TextUtils.isEmpty(orderDetail.getMemo())) {
				mMemoView.setText(orderDetail.getMemo());
			} else {
				mMemoView.setText("");
			}
			mMemoView.setEnabled(true);
		} else {
			mMemoView.setEnabled(false);
		}
	}

}
