/*
 * Shows a material's order splits as an editable list, one row per split date with a quantity
 * field plus minus and plus buttons. bind copies the detail's order_splits into a local JSONArray.
 * The inner SplitAdapter reads that array, and every row edit writes a two-decimal string back
 * into it under fix_num. Callers then read results through getOrderSplits, getSumNum and
 * getNumSplit, and validate with checkNumMultiples. mTextView, mErrorView, mListView and mMaterial
 * must be non-null before bind or the steppers run.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import com.pridevel.util.Arith;
import com.pridevel.view.FullHeightListView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitNumDialogView extends RelativeLayout {

	/**
	 * Always two decimals, so 3 is shown and stored as "3.00".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	TextView mTextView, mErrorView;
	FullHeightListView mListView;
	AppPref_ mAppPref;
	InterfacePref_ mInterfacePref;
	MaterialInfo mMaterial = null;
	DailyOrderDetailInfo mDetail = null;
	/**
	 * Row data; replaced on each bind and changed in place by the row listeners.
	 */
	JSONArray order_splits = new JSONArray();
	Double freeNum = 0d;
	SplitAdapter mSplitAdapter = new SplitAdapter();

	public SplitNumDialogView(Context context) {
		super(context);
	}

	public SplitNumDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(DailyOrderDetailInfo detail, MaterialInfo material) {
		mMaterial = material;
		mDetail = detail;
		mTextView.setText(getResources().getString(R.string.max_num_split, mDetail.getMax_num_split()));
		mErrorView.setVisibility(View.GONE);
		// Building a new JSONArray from the string form makes row edits change this array, not the
		// object held by mDetail. A parse failure or a null value leaves an empty list.
		if (mDetail.getOrder_splits() != null) {
			try {
				order_splits = new JSONArray(mDetail.getOrder_splits().toString());
			} catch (JSONException e) {
				e.printStackTrace();
				order_splits = new JSONArray();
			}
		} else {
			order_splits = new JSONArray();
		}

		mListView.setAdapter(mSplitAdapter);
		mSplitAdapter.notifyDataSetChanged();

	}

	public void showError(String s) {
		mErrorView.setText(s);
		mErrorView.setVisibility(View.VISIBLE);
	}

	EditText lastFocusNumView = null;

	/**
	 * Clearing focus fires that row's focus listener, which saves text typed but not yet stored.
	 * fix_num is kept as a string such as "3.00", and optDouble converts it back to a number.
	 */
	public Boolean checkNumMultiples() {
		if (lastFocusNumView != null) {
			lastFocusNumView.clearFocus();
		}
		for (int i = 0; i < order_splits.length(); i++) {
			JSONObject one = order_splits.optJSONObject(i);
			Double fix_num = one.optDouble("fix_num");
			// Every fix_num must be a whole multiple of getMultiple(), when one is set. Then a
			// missing fix_num reads as NaN, which Arith rejects by throwing.
			if (mMaterial.getMultiple() > 0.0 && !(Arith.equals(fix_num % mMaterial.getMultiple(), 0.0)))
				return false;
		}
		return true;
	}

	public JSONArray getOrderSplits() {
		return order_splits;
	}

	/**
	 * Only entries whose fix_num compares above zero are added, so rows left at zero or empty
	 * contribute nothing.
	 */
	public double getSumNum() {
		double sum_num = 0d;
		for (int i = 0; i < order_splits.length(); i++) {
			JSONObject one;
			one = order_splits.optJSONObject(i);
			Double fix_num = one.optDouble("fix_num");
			if (Arith.compareTo(fix_num, 0.0) > 0) {
				sum_num += fix_num;
			}
		}
		return sum_num;
	}

	/**
	 * Counts the splits with a positive quantity, using the same test as getSumNum.
	 */
	public int getNumSplit() {
		int count = 0;
		for (int i = 0; i < order_splits.length(); i++) {
			JSONObject one = order_splits.optJSONObject(i);
			Double fix_num = one.optDouble("fix_num");
			if (Arith.compareTo(fix_num, 0.0) > 0) {
				count += 1;
			}
		}
		return count;
	}

	protected double doNumAdd(double value) {
		double newValue = value + 1.0;
		if (mMaterial.getMultiple() > 0.0) {
			// Snaps to the next multiple above value. Example: multiple 0.5 and value 1.2 give
			// floor(2.4)+1 = 3, times 0.5 = 1.5. The 1e-6 makes 0.3/0.1, which computes as
			// 2.9999999999999996, count as 3.
			newValue = (Math.floor(value / mMaterial.getMultiple() + 1e-6) + 1) * mMaterial.getMultiple();
		}

		// The result must exceed value plus freeNum, otherwise it becomes 0. With freeNum at its
		// initial 0, any increase passes.
		if (!(newValue > value + freeNum)) {
			newValue = 0.0d;
		}
		return newValue;
	}

	protected double doNumSub(double value) {
		double newValue = value - 1.0;
		if (mMaterial.getMultiple() > 0.0) {
			// Steps down one multiple: multiple 0.5 and value 1.2 give (2-1)*0.5 = 0.5. From 0.5
			// the result is 0, and anything not above zero is clamped to 0.
			newValue = (Math.floor(value / mMaterial.getMultiple() + 1e-6) - 1) * mMaterial.getMultiple();
		}

		if (!(newValue > 0.0)) {
			newValue = 0.0d;
		}
		return newValue;
	}

	/**
	 * Empty or unparsable text counts as 0, so the steppers and the focus handler never throw on
	 * bad input.
	 */
	private double parseNum(String s) {
		try {
			return TextUtils.isEmpty(s) ? 0.0 : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * List positions map directly to indexes in order_splits.
	 */
	class SplitAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return order_splits.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return order_splits.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TextView textView;
			final EditText numView;
			final ImageView lessView;
			final ImageView addView;
			if (convertView == null) {
				// Recycled rows keep their view, but every listener below is replaced on each
				// call, so it acts on the JSONObject for the current position.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.spilit_num_item, null);
			}
			textView = (TextView) convertView.findViewById(R.id.text);
			numView = ((EditText) convertView.findViewById(R.id.edit_text));
			lessView = ((ImageView) convertView.findViewById(R.id.less));
			addView = ((ImageView) convertView.findViewById(R.id.add));

			final JSONObject one = getItem(position);

			textView.setText(one.optString("split_date"));

			// A missing or zero fix_num shows as an empty field, not "0.00".
			double fix_num = one.optDouble("fix_num", 0.0);

			numView.setText(Arith.equals(0.0, fix_num) ? "" : df.format(fix_num));

			// Runs both when the field gains focus and when it loses it. On gain it records the
			// field for checkNumMultiples; either way it normalises the text and stores it. Edits
			// are therefore saved when focus leaves the field.
			numView.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						lastFocusNumView = (EditText) v;
					}
					Double value = parseNum(numView.getText().toString());
					// 去除前导0
					numView.setText(value > 0 ? df.format(value) : "");
					// 保存输入数据
					try {
						one.put("fix_num", df.format(value));
						// The index is the row's own position, so the entry is overwritten and
						// never appended.
						order_splits.put(position, one);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			lessView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Double value = parseNum(numView.getText().toString());

					double newValue = 0d;
					newValue = doNumSub(value);
					// A zero result shows as empty text but is still stored as "0.00".
					numView.setText(Arith.equals(0.0, newValue) ? "" : df.format(newValue));
					// 保存输入数据
					try {
						one.put("fix_num", df.format(newValue));
						order_splits.put(position, one);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			addView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Double value = parseNum(numView.getText().toString());

					double newValue = 0d;
					newValue = doNumAdd(value);
					numView.setText(Arith.equals(0.0, newValue) ? "" : df.format(newValue));
					// 保存输入数据
					try {
						one.put("fix_num", df.format(newValue));
						order_splits.put(position, one);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}
	}
}
