/*
 * Lists the materials whose codes are stored as a JSON array in the help preference's collect
 * entry. Each code is looked up in the database and shown as a NewOrderListItem row. setDate and
 * refreshDate both rebuild the list, but only setDate stores the row callbacks and only
 * refreshDate asks the list to redraw. mChecked runs parallel to the materials, and its flag is
 * passed to each row on bind. Fields without modifiers are filled by the subclass's init_.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.NewOrderListItem_;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CollectNewOrderAdapter extends BaseAdapter {
	private ArrayList<MaterialInfo> mMaterials = new ArrayList<MaterialInfo>();

	HelpPref_ mHelpPref;
	SettingPref_ mSettingPref;
	InterfacePref_ mInterfacePref;
	SQLiteHelper mSQLiteHelper;
	Context context;

	/**
	 * Parallel to mMaterials: index i holds the flag bound to row i, and each entry is set to true
	 * when it is loaded.
	 */
	private ArrayList<Boolean> mChecked;
	private NewOrderListItem.Callbacks mItemCallbacks;

	public void setDate(NewOrderListItem.Callbacks callbacks) {
		mMaterials.clear();
		mChecked = new ArrayList<Boolean>();
		try {
			// The stored text is parsed as a JSON array of material codes. If it is not valid
			// JSON, the stack trace is printed and the list stays empty.
			JSONArray collect = new JSONArray(mHelpPref.collect().get());
			for (int i = 0; i < collect.length(); i++) {
				MaterialInfo materialByMaterialCode = mSQLiteHelper
						.getMaterialByMaterialCode(collect.optString(i));
				// Codes with no matching material are skipped, so the list can be shorter than the
				// stored array. For example, codes [A, B, C] with B missing give two rows, A then
				// C.
				if (materialByMaterialCode != null) {
					mMaterials.add(materialByMaterialCode);
					mChecked.add(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only rows created after this call receive these callbacks, because getView hands them
		// out just when it builds a new row.
		mItemCallbacks = callbacks;
		if (mMaterials != null)
			;
		else
			mMaterials = new ArrayList<MaterialInfo>();
	}

	/**
	 * Does the same rebuild as setDate but keeps the earlier callbacks, then requests a redraw so
	 * visible rows pick up the new list.
	 */
	public void refreshDate() {
		mMaterials.clear();
		mChecked = new ArrayList<Boolean>();
		try {
			JSONArray collect = new JSONArray(mHelpPref.collect().get());
			for (int i = 0; i < collect.length(); i++) {
				MaterialInfo materialByMaterialCode = mSQLiteHelper
						.getMaterialByMaterialCode(collect.optString(i));
				if (materialByMaterialCode != null) {
					mMaterials.add(materialByMaterialCode);
					mChecked.add(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return mMaterials.size();
	}

	@Override
	public MaterialInfo getItem(int position) {
		return mMaterials.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the materials' database ids.
		return mMaterials.get(position).get_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MaterialInfo v = getItem(position);
		NewOrderListItem view;
		// Only a freshly built row gets its URLs, display settings and callbacks. A recycled row
		// keeps the ones it was given when it was built.
		if (convertView == null) {

			view = NewOrderListItem_.build(context);
			// Two base URLs are given, both ending in
			// /upload/materials/<enterpriseID>/<accountID>/. The first uses the server host. The
			// second uses the CDN host when one is set, and the server host otherwise.
			view.setBaseURL(
					"https://"
							+ mInterfacePref.serverUrl().get()
							+ "/upload/materials/"
							+ mInterfacePref.enterpriseID().get() + "/"
							+ mInterfacePref.accountID().get() + "/",
					"https://"
							+ (TextUtils
									.isEmpty(mInterfacePref.cdnUrl().get()) ? mInterfacePref
									.serverUrl() : mInterfacePref.cdnUrl())
									.get() + "/upload/materials/"
							+ mInterfacePref.enterpriseID().get() + "/"
							+ mInterfacePref.accountID().get() + "/");
			view.setShowMaterialImage(mSettingPref.showMaterialImage().get()
					.booleanValue());
			view.setShowPrice(mSettingPref.show_price_to_shop().get()
					.booleanValue());
			view.setCallbacks(mItemCallbacks);
		} else
			view = (NewOrderListItem) convertView;

		if (v != null) {
			view.bind(v, mChecked.get(position));
		}
		return view;
	}

}
