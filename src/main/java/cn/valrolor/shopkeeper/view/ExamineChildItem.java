/*
 * One row of a stock-count order list. bind() fills the row from an ExamineOrderDetailInfo: the
 * counted quantity appears either read-only or in an EditText, with an optional group header and
 * its count, the material's unit looked up through SQLiteHelper, and an optional memo. The number
 * field gets TYPE_NULL input. A touch released on it goes to Callbacks.onNumClick, and a click on
 * the row goes to Callbacks.onItemClick. Every text change in the field is parsed and reported
 * through OnNumChangeListener together with the bound record. The views and mSQLiteHelper are
 * filled in by ExamineChildItem_, so bind() works only after that subclass has inflated the
 * layout.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;

import com.pridevel.util.Arith;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.examine_child)
public class ExamineChildItem extends LinearLayout {

	/**
	 * No-op callbacks used whenever no real ones are set, so the click and touch handlers can call
	 * mCallbacks without a null check.
	 */
	private static final Callbacks dummyCallbacks = new Callbacks() {

		@Override
		public void onItemClick(ExamineChildItem item) {
		}

		@Override
		public void onNumClick(EditText numView) {
		}
	};
	/**
	 * No-op listener that both constructors install and that setOnNumChangeListener(null)
	 * restores, so the text watcher never calls through null.
	 */
	private static final OnNumChangeListener dummyOnNumChangeListener = new OnNumChangeListener() {

		@Override
		public void afterNumChanged(ExamineOrderDetailInfo examineOrderDetail,
				double num) {
		}
	};
	private Callbacks mCallbacks = dummyCallbacks;
	private OnNumChangeListener mOnNumChangeListener;

	public interface Callbacks {
		void onItemClick(ExamineChildItem view);

		void onNumClick(EditText numView);
	}

	public interface OnNumChangeListener {
		void afterNumChanged(ExamineOrderDetailInfo examineOrderDetail,
				double num);
	}

	public ExamineChildItem(Context context) {
		super(context);
		mOnNumChangeListener = dummyOnNumChangeListener;
	}

	public ExamineChildItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOnNumChangeListener = dummyOnNumChangeListener;

	}

	@ViewById(R.id.group_title_amount)
	TextView mCategoryNumView;

	@ViewById(R.id.textview_name)
	TextView mNameView;

	@ViewById(R.id.edittext_num)
	EditText mNumView;

	@ViewById(R.id.textview_num_query_order)
	TextView mQueryOrderNumView;
	


	@ViewById(R.id.textview_unit)
	TextView mUnitView;

	@ViewById(R.id.group_title_layout)
	RelativeLayout mTitleLayout;

	@ViewById(R.id.group_title)
	TextView mCategoryNameView;

	@ViewById(R.id.item_memo)
	TextView mMemoView;
	@Bean
	SQLiteHelper mSQLiteHelper;

	/**
	 * Record passed back with each number change; it stays null until bind() runs.
	 */
	private ExamineOrderDetailInfo mExamineOrderDetail = null;

	/**
	 * Fills the row from one detail record. isReadOnly picks the plain TextView over the editable
	 * field. showTitle shows the group header, title with snum as its count. The views must already
	 * be injected.
	 */
	public ExamineChildItem bind(boolean isReadOnly,
			ExamineOrderDetailInfo examineOrderDetail, boolean showTitle, String title, Double snum) {
		mExamineOrderDetail = examineOrderDetail;
		// 盘点单里编辑Item状态
		if (!isReadOnly) {
			mQueryOrderNumView.setVisibility(View.GONE);
			mNumView.setVisibility(View.VISIBLE);
			// 数量不等于0,表示画面有输入过值
			if (mExamineOrderDetail.getExamineNum() != 0) {
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle_select);
			} else {
				mNumView.setBackgroundResource(R.drawable.bg_item_edit_circle);
			}
			// Setting the text fires afterNumChanged, so each bind in edit mode also reports the
			// bound value to the listener for this record.
			mNumView.setText(Formatter.decimalDotOne
					.format((mExamineOrderDetail.getExamineNum())));
			// Editing stays enabled unless the app metadata flag can_change_examine_num is false;
			// true is passed as the default.
			mNumView.setEnabled(MetaDataUtils.getAppMetaDataBoolean(
					getContext(), "can_change_examine_num", true));
		} else {
			// 盘点单显示Item
			mQueryOrderNumView.setText(Formatter.decimalDotOne
					.format((mExamineOrderDetail.getExamineNum())));
			mQueryOrderNumView.setVisibility(View.VISIBLE);
			mNumView.setVisibility(View.GONE);
		}
		if (showTitle) {
			mCategoryNameView.setText(title);
			// snum is a boxed Double, so String.valueOf prints 3 as "3.0", and a null snum prints
			// "null".
			mCategoryNumView.setText(String.valueOf(snum));
			mTitleLayout.setVisibility(View.VISIBLE);
		} else {
			mTitleLayout.setVisibility(View.GONE);
		}
		mNameView.setText(examineOrderDetail.getMaterialName());
		// The unit comes from a database lookup by material code, run on every bind.
		MaterialInfo material = mSQLiteHelper
				.getMaterialByMaterialCode(examineOrderDetail
						.getMaterialCode());
		// A missing material, a null unit, or the unit strings "null" or "0" all leave the unit
		// text blank.
		if (material == null || material.getUnit() == null
				|| "null".equals(material.getUnit())
				|| "0".equals(material.getUnit())) {
			mUnitView.setText("");
		} else {
			mUnitView.setText(material.getUnit());
		}
		// An empty or null memo hides the memo view, so a reused row shows no stale memo.
		if (!TextUtils.isEmpty(examineOrderDetail.getMemo())) {
			mMemoView.setText(examineOrderDetail.getMemo());
			mMemoView.setVisibility(View.VISIBLE);
		} else {
			mMemoView.setVisibility(View.GONE);
		}
		return this;
	}

	/**
	 * Runs once after the views are injected. TYPE_NULL stops the field from acting as ordinary
	 * keyboard text input, and long-press is turned off, so the text menu is not offered.
	 */
	@AfterViews
	protected void afterViews() {
		mNumView.setInputType(InputType.TYPE_NULL);
		mNumView.setLongClickable(false);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mCallbacks.onItemClick(ExamineChildItem.this);
			}
		});
	}

	public void setCallbacks(Callbacks callbacks) {
		if (callbacks != null) {
			mCallbacks = callbacks;
		} else {
			mCallbacks = dummyCallbacks;
		}
	}

	public void setOnNumChangeListener(
			OnNumChangeListener onNumChangeListener) {
		if (onNumChangeListener != null) {
			mOnNumChangeListener = onNumChangeListener;
		} else {
			mOnNumChangeListener = dummyOnNumChangeListener;
		}
	}

	/**
	 * Reports once per gesture, on ACTION_UP. Returning false lets the EditText still handle the
	 * touch itself, for example to take focus.
	 */
	@Touch(R.id.edittext_num)
	protected boolean onNumTouch(MotionEvent event, View view) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			mCallbacks.onNumClick(mNumView);
		}
		return false;
	}

	/**
	 * On gaining focus, selects all text only when it parses as a number; text that doesn't parse
	 * is left as it is.
	 */
	@FocusChange(R.id.edittext_num)
	protected void focusChangeOnNumView(View v, boolean hasFocus) {
		if (hasFocus) {
			try {
				double d = Double.parseDouble(mNumView.getText().toString());
				Arith.equals(0.0d, d);
				mNumView.selectAll();
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Parses the whole field text and reports it with the bound record; text that fails to parse
	 * is reported as 0, so "" gives 0 and "2.5" gives 2.5.
	 */
	@AfterTextChange(R.id.edittext_num)
	protected void afterNumChanged(
			@SuppressWarnings("unused") TextView textView, @SuppressWarnings("unused") Editable text) {
		try {
			double d = Double.parseDouble(mNumView.getText().toString());
			mOnNumChangeListener.afterNumChanged(mExamineOrderDetail, d);
		} catch (NumberFormatException e) {
			mOnNumChangeListener.afterNumChanged(mExamineOrderDetail, 0);
		}
	}
}
