/*
 * Shows the materials of one category from the shared NewOrderIndex as NewOrderListItem rows. Each
 * row is marked by whether the index reports its material as a favourite. refreshDate loads a
 * category and redraws. setItemCallbacks must be called before rows are first built, because only
 * new rows receive the callbacks. Image URLs and display switches are read from the interface and
 * setting preferences when a row is created.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.NewOrderListItem_;

import java.util.ArrayList;

public class NewOrderAdapter extends BaseAdapter {
	HelpPref_ mHelpPref;
	SettingPref_ mSettingPref;
	InterfacePref_ mInterfacePref;

	NewOrderIndex mOrderIndex;
	Context context;

	private ArrayList<MaterialInfo> mMaterials = new ArrayList<MaterialInfo>();
	/**
	 * Handed only to rows built after it is set; recycled rows keep the callbacks they were
	 * created with.
	 */
	private NewOrderListItem.Callbacks mItemCallbacks;

	public void setItemCallbacks(NewOrderListItem.Callbacks callbacks) {
		mItemCallbacks = callbacks;
	}

	/**
	 * An unknown category, for which the index returns null, gives an empty list, so getCount
	 * returns 0 instead of failing. Until the first call the list is also empty.
	 */
	public void refreshDate(String categoryCode) {
		mMaterials = mOrderIndex.getMaterialsByCategoryCode(categoryCode);
		if (mMaterials != null)
			;
		else
			mMaterials = new ArrayList<MaterialInfo>();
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
		return mMaterials.get(position).get_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MaterialInfo v = getItem(position);
		NewOrderListItem view;
		String fullname = "";
		if (!TextUtils.isEmpty(v.getStandardName())) {
			fullname = v.getStandardName()
					+ "\n"
					+ (TextUtils.isEmpty(v.getProductionPlace()) ? "" : v
							.getProductionPlace());
		}
		// Only a new row gets its URLs, display settings and callbacks; a recycled row keeps the
		// ones it was built with.
		if (convertView == null) {

			view = NewOrderListItem_.build(context);
			// The first base URL uses the server host. The second uses the CDN host when one is
			// set, and the server host otherwise. Both end in
			// /upload/materials/<enterpriseID>/<accountID>/.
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

		// The favourite flag is read from the index on every bind, so a recycled row shows the
		// state of its new material.
		view.bind(v, mOrderIndex.isFavMaterial(v.getMaterialCode()));
		return view;
	}

}
