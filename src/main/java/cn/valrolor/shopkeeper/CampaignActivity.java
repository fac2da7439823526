/*
 * Lists promotional campaigns and picks the source from the type extra. Type 1 shows the order
 * index's campaigns whose id matches one in CampaignList, type 2 shows CampaignList itself, and
 * any other value shows every campaign in the order index. afterViews builds the adapter once and
 * registers the activity with the application, which onDestroy undoes. Each row shows an icon
 * chosen from the campaign type code, the name and the description. A row opens HelpActivity on
 * the campaign's URL when the campaign has one.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.cache.NewOrderIndex;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;

import com.pridevel.component.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

import java.util.ArrayList;

@EActivity()
@WindowFeature(Window.FEATURE_NO_TITLE)
public class CampaignActivity extends BaseActivity {
    @App
    MainApplication mApp;

    /**
     * Source for type 1 matching and for the default case.
     */
    @Extra
    NewOrderIndex mOrderIndex;
    @ViewById
    ListView     lv;
    @Extra
    int       type;
    @Extra
    ArrayList<CampaignInfo> CampaignList;
    /**
     * Collects the matches from getSelectedList; it starts empty for each new activity instance.
     */
    private ArrayList<CampaignInfo> selectedList = new ArrayList<>();
    private CampaignAdapter adapter;
    @AfterViews
    protected void afterViews() {
        mApp.registerActivity(this);
        // Example: type 1 with CampaignList ids {5, 9} and order-index campaigns {5, 7, 9} shows
        // the index's entries for 5 and 9, in CampaignList order.
        switch (type) {
            case 1:
                adapter= new CampaignAdapter(getSelectedList());
                break;
            case 2:
                adapter= new CampaignAdapter(CampaignList);
                break;
            default:
                adapter= new CampaignAdapter(mOrderIndex.getAllMaterialCampaigns());
                break;
        }
        lv.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    private ArrayList<CampaignInfo> getSelectedList() {
        // The nested loop compares every pair. An id found k times in CampaignList and m times in
        // the index adds k×m entries, and the entries added are the index's objects.
        for (int i = 0; i < CampaignList.size(); i++) {
            for (int j = 0; j < mOrderIndex.getAllMaterialCampaigns().size(); j++) {
                if (CampaignList.get(i).getId() == mOrderIndex.getAllMaterialCampaigns().get(j).getId()) {
                    selectedList.add(mOrderIndex.getAllMaterialCampaigns().get(j));
                }
            }
        }
        return selectedList;
    }

    private class CampaignAdapter extends BaseAdapter {

        private ArrayList<CampaignInfo> mList;

        public CampaignAdapter(ArrayList<CampaignInfo> mList) {
            // A null list becomes an empty one, so getCount returns 0 and the list shows nothing.
            if (mList != null) {
                this.mList = mList;
            } else {
                this.mList = new ArrayList<CampaignInfo>();
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
            // row reuses the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(CampaignActivity.this);
                view = inflater.inflate(R.layout.list_item_campaign, null);
                holder.imageView = (ImageView) view.findViewById(R.id.iv_campaign);
                holder.tv_type = (TextView) view.findViewById(R.id.tv_type);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.imageView.setBackgroundResource(choiceImg(mList.get(position).getType()));
            holder.tv_type.setText(mList.get(position).getName());
            holder.tv_content.setText(getString(R.string.campaign_blank, mList.get(position).getDescription()));
            final CampaignInfo cam =  mList.get(position);
            // A recycled row may still carry a listener from an earlier campaign, so rows without
            // a URL clear it explicitly.
            if (!TextUtils.isEmpty(cam.getUrl())) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!TextUtils.isEmpty(cam.getUrl())) {
                            HelpActivity_.intent(CampaignActivity.this).extraTitle(cam.getName()).extraUrl(cam.getUrl()).start();
                        }
                    }
                });
            } else {
                view.setOnClickListener(null);
            }

            return view;
        }

        class ViewHolder {
            private ImageView imageView;
            private TextView tv_type;
            private TextView tv_content;
        }
    }


    private int choiceImg(String type) {
        // Type codes 101 and 104 share one icon, as do 103 and 106; any code not listed gets the
        // default icon.
        switch (type) {
            case "101":
                return R.drawable.zeng;
            case "104":
                return R.drawable.zeng;
            case "105":
                return R.drawable.jian;
            case "103":
                return R.drawable.zhe;
            case "106":
                return R.drawable.zhe;
            case "102":
                return R.drawable.jiang;
            default:
                return R.drawable.cuxiao;
        }
    }
}
