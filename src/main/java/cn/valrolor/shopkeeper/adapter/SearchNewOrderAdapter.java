/*
 * Lists the materials matching a search string, with a per-row flag showing whether each
 * material's code is in the JSON array held by mHelpPref.collect(). Its preference, database and
 * context fields are filled by SearchNewOrderAdapter_, so that setup must run before any data
 * call. refreshDate queries mSQLiteHelper, rebuilds the flags and redraws, and refreshChecked
 * rebuilds only the flags. getView builds each NewOrderListItem once and binds a material with its
 * flag at the same position.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.NewOrderListItem_;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchNewOrderAdapter extends BaseAdapter {
	
	Context context;
	
	/**
	 * Rows shown by the list; getCount, getItem and getItemId all index into it, and refreshDate
	 * replaces it with the list returned by the search query.
	 */
	private ArrayList<MaterialInfo> mMaterials = new ArrayList<MaterialInfo>();
	private HashMap<String, DailyOrderDetailInfo> mOrderDetailMap;
	/**
	 * Codes parsed from the stored JSON array, cleared and rebuilt on every setDate, refreshDate
	 * and refreshChecked; if the stored text is not a JSON array the exception is caught before
	 * any add, so the list stays empty and every flag becomes false.
	 */
	private ArrayList<String> mCollectMaterials = new ArrayList<String>();
	/**
	 * One flag per entry of mMaterials at the same index; getView reads it by position, so it must
	 * be rebuilt whenever mMaterials changes.
	 */
	private ArrayList<Boolean> mChecked;

    HelpPref_       mHelpPref;
    SettingPref_	mSettingPref;  
	InterfacePref_	mInterfacePref;
    SQLiteHelper mSQLiteHelper;
    
    private NewOrderListItem.Callbacks mItemCallbacks;
    
    public void setItemCallbacks(NewOrderListItem.Callbacks itemCallbacks) {
        mItemCallbacks = itemCallbacks;
    }

	public SearchNewOrderAdapter() {
		
	}
	
	
	/**
	 * Reloads the collected codes and stores the order map, putting an empty map in place of null
	 * so the field is not left null by this call.
	 */
	public void setDate(HashMap<String, DailyOrderDetailInfo> orderMap) {
		mCollectMaterials.clear();
		try {
			JSONArray array = new JSONArray(mHelpPref.collect().get());
			for (int i = 0; i < array.length(); i++) {
				mCollectMaterials.add(array.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mOrderDetailMap = orderMap;
		if (orderMap == null) mOrderDetailMap = new HashMap<String, DailyOrderDetailInfo>();
	}
	
	public void refreshDate(String mSearch){
		mMaterials.clear();
		mMaterials = mSQLiteHelper.getSearchMaterialList(mSearch);
		mCollectMaterials.clear();
		try {
			JSONArray array = new JSONArray(mHelpPref.collect().get());
			for (int i = 0; i < array.length(); i++) {
				mCollectMaterials.add(array.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Flags are rebuilt only for a non-empty result; with zero matches mChecked keeps its old
		// contents, but getCount is then 0 so no row reads them.
		if (mMaterials.size() > 0) {
			if (mChecked == null) mChecked = new ArrayList<Boolean>(); else mChecked.clear();
			for (MaterialInfo material : mMaterials){
	        	String code = material.getMaterialCode();
	        	if (mCollectMaterials.contains(code)) {
	        		mChecked.add(true);
	        	} else {
	        		mChecked.add(false);
	        	}
	        }
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Same flag rebuild as refreshDate against the current rows, without querying or
	 * notifyDataSetChanged, so the caller must trigger a redraw for rows to show it.
	 */
	public void refreshChecked(){
		mCollectMaterials.clear();
		try {
			JSONArray array = new JSONArray(mHelpPref.collect().get());
			for (int i = 0; i < array.length(); i++) {
				mCollectMaterials.add(array.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mMaterials.size() > 0) {
			if (mChecked == null) mChecked = new ArrayList<Boolean>(); else mChecked.clear();
			for (MaterialInfo material : mMaterials){
	        	String code = material.getMaterialCode();
	        	if (mCollectMaterials.contains(code)) {
	        		mChecked.add(true);
	        	} else {
	        		mChecked.add(false);
	        	}
	        }
		}
	}
	
	/**
	 * mChecked is left as is here; the next refreshDate with matches rebuilds it.
	 */
	public void cleanDate(){
		mMaterials.clear();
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
		MaterialInfo material = getItem(position);
		if(!TextUtils.isEmpty(material.getStandardName())) {
			StringBuilder spannableBuilder = new StringBuilder(
		            material.getStandardName())
		            .append("\n")
		            .append(TextUtils.isEmpty(material.getProductionPlace()) ? "" : material.getProductionPlace());
		}
		
		NewOrderListItem item;
		// A new item receives base URLs, display settings and callbacks once; a recycled view
		// keeps what it got when built, so later preference or callback changes reach only newly
		// built rows.
		if (convertView == null) {
			item = NewOrderListItem_.build(context);
			String imageAccessBaseURLSimple = "https://"
            		+ mInterfacePref.serverUrl().get() + "/upload/materials/" + mInterfacePref.enterpriseID().get() + "/" + mInterfacePref.accountID().get() + "/";
			String imageAccessBaseURLCDN = "https://"
            		+ (TextUtils.isEmpty(mInterfacePref.cdnUrl().get()) ? mInterfacePref.serverUrl() : mInterfacePref.cdnUrl() ).get() + "/upload/materials/" + mInterfacePref.enterpriseID().get() + "/" + mInterfacePref.accountID().get() + "/";
			item.setBaseURL(imageAccessBaseURLSimple, imageAccessBaseURLCDN);
			item.setShowMaterialImage(mSettingPref.showMaterialImage().get());
			item.setShowPrice(mSettingPref.show_price_to_shop().get());
            item.setCallbacks(mItemCallbacks);
		} else {
			item = (NewOrderListItem) convertView;
		}

		// Runs for new and recycled views alike, so every row shows its current material and flag.
		item.bind(material, mChecked.get(position));
        
		return item;
	}

}
