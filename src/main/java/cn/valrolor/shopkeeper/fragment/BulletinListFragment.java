/*
 * Lists the bulletins passed in as an argument. On a tap it asks the host BulletinActivity to show
 * the bulletin at that position. afterViews sets the title and attaches an adapter that reads
 * straight from argBulletins.
 */
package cn.valrolor.shopkeeper.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.valrolor.shopkeeper.BulletinActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem;
import cn.valrolor.shopkeeper.view.SimplyTwoLineListItem_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseFragment;

import java.util.ArrayList;

public class BulletinListFragment extends BaseFragment {
	Topbar mTopbar;
	ListView mListView;
	
	/**
	 * Starts as an empty list so the adapter shows no rows when no argument arrives; argument
	 * injection may replace it.
	 */
	ArrayList<BulletinInfo> argBulletins = new ArrayList<BulletinInfo>();

	protected void afterViews() {
		mTopbar.setTitle(getString(R.string.bulletin_list));
		mListView.setAdapter(new BulletinListAdapter());
	}

	/**
	 * Only a BulletinActivity host reacts, and the row position is passed on unchanged.
	 */
	void onBulletinListItemClicked(int position) {
		if (null != getActivity()
				&& getActivity() instanceof BulletinActivity) {
			((BulletinActivity) getActivity()).showBulletin(position);
		}
	}

	protected class BulletinListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return argBulletins.size();
		}

		@Override
		public BulletinInfo getItem(int position) {
			return argBulletins.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from each bulletin's own id, not from its position.
			return getItem(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused after a cast, since both paths here produce a
			// SimplyTwoLineListItem. A fresh row is built only when none is offered.
			SimplyTwoLineListItem view = (SimplyTwoLineListItem) convertView;
			if (null == view) {
				view = SimplyTwoLineListItem_.build(getActivity());
			}
			view.bind(SimplyTwoLineListItem.MODE_BULLETIN, getItem(position), 0);
			return view;
		}

	}
}
