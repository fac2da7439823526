/*
 * Lists the material categories held by the shared NewOrderIndex. One selected row is highlighted,
 * and each category shows how many of its materials are selected. The adapter keeps no list of its
 * own: every count and item is read from the index on each call, so changes there appear on the
 * next redraw.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.CategoryInfo;
import cn.valrolor.shopkeeper.view.MaterialsCategoryListItem;
import cn.valrolor.shopkeeper.view.MaterialsCategoryListItem_;

import java.util.ArrayList;

/**
 * 显示商品目录分类
 * 
 */
public class MaterialCategoryAdapter extends BaseAdapter {

	NewOrderIndex mOrderIndex;
	Context context;
	/**
	 * -1 matches no position, so no row is highlighted until setSelection is called.
	 */
	private int mSelection = -1;

	public void setSelection(int position) {
		mSelection = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mOrderIndex.getCategories().size();
	}

	@Override
	public CategoryInfo getItem(int position) {
		return mOrderIndex.getCategories().get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).get_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MaterialsCategoryListItem view = null;
		if (convertView == null) {
			view = MaterialsCategoryListItem_.build(context);
		} else {
			view = (MaterialsCategoryListItem) convertView;
		}
		// A category with no entry in the index shows 0; a category with three selected codes
		// shows 3.
		ArrayList<String> array = mOrderIndex
				.getSelectMaterialsByCategoryCode(getItem(position).getCode());
		
		view.bind(mSelection == position, getItem(position), array != null ? array.size() : 0);
		return view;
	}

}
