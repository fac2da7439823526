/*
 * Shows the lines of one examine order grouped under pinned section headers, lets the user edit
 * each examined number and sends the result to the server. afterViews loads the order and its
 * details from SQLiteHelper and groups manual lines by category in first-seen order. It puts
 * automatically added lines in a trailing gift group, sums examine numbers per group, then
 * rebuilds mExamineDetails flat in group order and binds the indexer with group names and counts.
 * The adapter reads that flat list, the indexer and the sums. Number edits flow through
 * numChangeListener into the detail objects, which preSubmit and submit post to
 * "examine/confirm-examine" before saving locally on success.
 */
package cn.valrolor.shopkeeper;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.ExamineChildItem;
import cn.valrolor.shopkeeper.view.ExamineChildItem_;
import cn.valrolor.shopkeeper.view.MySectionIndexer;
import cn.valrolor.shopkeeper.view.PinnedHeaderListView;
import cn.valrolor.shopkeeper.view.SoftKeyboard;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ExamineOrderActivity extends BaseActivity {

    /**
     * Order code that selects which examine order and details are loaded.
     */
    String extraOrderCode;
    int extraMode;

    Topbar mTopbar;
    PinnedHeaderListView mListView;
    Button mSubmitButton;
    TextView mExamineCode;
    TextView mLogisticsCode;
    SoftKeyboard mSoftKeyboard;

    private OrderPinnedHeaderListAdapter mAdapter;
    private MySectionIndexer mIndexer;
    /**
     * Null until afterViews loads it; the adapter and submit both dereference it.
     */
    private ExamineOrderInfo mExamineOrder = null;
    /**
     * Flat list of details, regrouped in afterViews so positions line up with the indexer's
     * sections; the adapter reads it and submit sends it.
     */
    private ArrayList<ExamineOrderDetailInfo> mExamineDetails = new ArrayList<ExamineOrderDetailInfo>();
    /**
     * Maps a group name to the sum of examine numbers in that group; it is rebuilt on each
     * afterViews and shown in the group headers.
     */
    private HashMap<String, Double> mCategoryAmount = new HashMap<String, Double>();

    MainApplication mApp;

    AppPref_ mAppPref;

    WebClientHelper mWebClientHelper;

    SQLiteHelper mSQLiteHelper;

    protected void afterViews() {
        // Details come sorted by categoryCode; a null result shows a message that closes the
        // activity when dismissed, and the return keeps the rest of the method off missing data.
        mExamineDetails = mSQLiteHelper.getExamineOrderDetails(extraOrderCode, "categoryCode asc");
        if (mExamineDetails == null) {
            showMessage(R.string.no_examine_order_details,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            finish();
                        }
                    });
            return;
        }

        mExamineOrder = mSQLiteHelper.getExamineOrderInfo(extraOrderCode);
        
        HashMap<String, ArrayList<ExamineOrderDetailInfo>> categoryItems = new HashMap<String, ArrayList<ExamineOrderDetailInfo>>();
        ArrayList<String> categoryNames = new ArrayList<String>();
        ArrayList<ExamineOrderDetailInfo> giftItems = new ArrayList<ExamineOrderDetailInfo>();
        mCategoryAmount.clear();
        for (ExamineOrderDetailInfo info : mExamineDetails) {
            // For an order not yet examined, each examine number starts at the distributed number,
            // so unchanged lines need no edit.
            if(!mExamineOrder.isExamined()){
                info.setExamineNum(info.getDistributionNum());
            }
            if(!info.isAuto()){
                ArrayList<ExamineOrderDetailInfo> mItems = categoryItems.get(info
                        .getCategoryName());
                if (mItems == null) {
                    mItems = new ArrayList<ExamineOrderDetailInfo>();
                }
                mItems.add(info);
                categoryItems.put(info.getCategoryName(), mItems);
                // categoryNames keeps groups in first-seen order, which follows the categoryCode
                // sort; the HashMap alone keeps no order.
                if (!categoryNames.contains(info.getCategoryName())) {
                    categoryNames.add(info.getCategoryName());
                }
                Double amount = mCategoryAmount.get(info.getCategoryName());
                if (amount == null) {
                    amount = 0d;
                }
                // Group sums add examine numbers; for example, lines of 3 and 2.5 in one category
                // give 5.5.
                amount += info.getExamineNum();
                mCategoryAmount.put(info.getCategoryName(), amount);
            }else{
                giftItems.add(info);
            }
        }
        // Automatically added lines form one group appended after all categories, with its own
        // sum.
        if(giftItems.size() > 0){
            // Automatically added items are grouped into their own gift section
            String giftCategory = getString(R.string.new_order_gift_order_detail);
            categoryNames.add(giftCategory);
            categoryItems.put(giftCategory, giftItems);
            Double gAmount = 0d;
            for (ExamineOrderDetailInfo goi : giftItems) {
                gAmount += goi.getExamineNum();
            }
            mCategoryAmount.put(giftCategory, gAmount);
        }

        // The flat list is rebuilt group by group; for example, groups of 2, 3 and 1 lines give
        // counts {2, 3, 1} and positions 0–1, 2–4 and 5.
        Integer[] counts = new Integer[categoryNames.size()];
        mExamineDetails.clear();
        for (int i = 0; i < categoryNames.size(); i++) {
            counts[i] = categoryItems.get(categoryNames.get(i))
                    .size();
            mExamineDetails.addAll(categoryItems.get(categoryNames.get(i)));
        }
        // The indexer and adapter are created once; later calls only rebind the section data and
        // refresh the list.
        if(mIndexer == null){
            mIndexer = new MySectionIndexer();
        }
        if(mAdapter == null){
            mAdapter = new OrderPinnedHeaderListAdapter();

            // A blank 200-pixel footer follows the last row; it is added before setAdapter, which
            // older ListView versions require.
            TextView footer = new TextView(this);
            footer.setHeight(200);
            mListView.addFooterView(footer);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(mAdapter);
            // The pinned header uses the group item layout, inflated with the list as parent for
            // its layout params but not attached to it.
            mListView.setPinnedHeaderView(LayoutInflater.from(this).inflate(
                    R.layout.examine_list_group_item, mListView, false));
        }
        
        mIndexer.bindData(categoryNames.toArray(new String[] {}), counts);
        mAdapter.notifyDataSetChanged();
        
        mExamineCode.setText(mExamineOrder.getExamineCode());
        mLogisticsCode.setText(mExamineOrder.getLogisticsCode());
        // Submit is shown only while the status is 0; a successful submit sets the status to 1.
        mSubmitButton
                .setVisibility(mExamineOrder.getStatus() != 0 ? View.GONE
                        : View.VISIBLE);
    }
    
    ExamineChildItem.Callbacks itemCallbacks = new ExamineChildItem.Callbacks() {
        
        // Last number field bound to the keyboard, kept so that a later row tap can clear its
        // focus.
        EditText currentNumView;
        
        @Override
        public void onNumClick(EditText numView) {
            currentNumView = numView;
            // The app's own soft keyboard edits the tapped field.
            mSoftKeyboard.bind(numView);
        }

        @Override
        public void onItemClick(ExamineChildItem item) {
            mSoftKeyboard.setVisibility(View.GONE);
            if (currentNumView != null) {
                currentNumView.clearFocus();
            }
        }
    };
    
    ExamineChildItem.OnNumChangeListener numChangeListener = new ExamineChildItem.OnNumChangeListener() {
        
        @Override
        public void afterNumChanged(ExamineOrderDetailInfo orderDetailInfo, double numValue) {
            // The edited value goes straight into the shared detail object, which submit later
            // serializes.
            orderDetailInfo.setExamineNum(numValue);
        }
    };
    
    protected void preSubmit(View v){
        // Progress is shown before submit runs, and every outcome of submit hides it again.
        showProgress(true, R.string.examine_order_submitting, v);
        submit(v);
    }
    
    protected void submit(View v){
        try {
            // Submit the result to the server
            JSONArray orderDetails = new JSONArray();
            for (ExamineOrderDetailInfo info : mExamineDetails) {
                // Each line is sent with only these four fields.
                orderDetails.put(info.asJSON(false, "id", "material_id", "examine_num", "auto_flg"));
            }
            CommonResult result = mWebClientHelper.create("examine/confirm-examine")
                    .put("examine_code", mExamineOrder.getExamineCode())
                    .put("examine_detail", orderDetails)
                    .doPost();
            // TextUtils.equals handles null, so a missing status counts as a failure.
            if(TextUtils.equals(result.getStatus(), "OK")){
                mExamineOrder.setStatus(1);
                // The new status is saved locally with the edited details only after the server
                // accepts them.
                mSQLiteHelper.saveExamineOrder(mExamineOrder, mExamineDetails);
                showProgress(false, null);
                this.finish();
            }else{
                showProgress(false, getString(R.string.new_examine_order_submit_error_with_msg, result.getErrorMsg()), v);
            }
        } catch (Exception e) {
            // Any failure, including network errors, is logged and reported as an internet error.
            Log.e(this.getClass().getSimpleName(), "submit Exception", e);
            showProgress(false, R.string.internet_error, v);
        }
    }

    protected void hideSoftKeyboard() {
        mSoftKeyboard.setVisibility(View.GONE);
    }

    class OrderPinnedHeaderListAdapter extends BaseAdapter implements
            PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

        /**
         * A value of -1 means that no position is held.
         */
        private int locationPosition = -1;

        @Override
        public int getCount() {
            return mExamineDetails == null ? 0 : mExamineDetails.size();
        }

        @Override
        public ExamineOrderDetailInfo getItem(int position) {
            return mExamineDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each detail's stored _id.
            return mExamineDetails.get(position).get_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ExamineChildItem childView;

            if (convertView == null) {
                childView = ExamineChildItem_.build(ExamineOrderActivity.this);
            } else {
                childView = (ExamineChildItem) convertView;
            }
            
            ExamineOrderDetailInfo item = getItem(position);

            int section = mIndexer.getSectionForPosition(position);

            // Detach the listener while the recycled view is rebound
            childView.setOnNumChangeListener(null);
            String group = groupOf(item);
            // A row shows its group header when it is the first position of its section; with
            // counts {2, 3, 1}, position 2 is first in section 1.
            childView.bind(mExamineOrder.isExamined(), getItem(position), mIndexer.getPositionForSection(section) == position, group, mCategoryAmount.get(group));
            // Group name picks both the header label and the sum taken from mCategoryAmount.
            childView.setCallbacks(itemCallbacks);
            childView.setOnNumChangeListener(numChangeListener);
            
            return childView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // The pinned header is refreshed for the first visible row on every scroll.
            if (listView instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) listView)
                        .configureHeaderView(firstVisibleItem);
            }
        }

        // 0: header gone, 1: header visible, 2: header pushed up by the next section
        @Override
        public int getPinnedHeaderState(int position) {
            if (position < 0)
                return PINNED_HEADER_GONE;

            // While locationPosition holds a position, the header stays hidden for that position
            // only; asking about any other position resets it to -1.
            if (locationPosition != -1) {
                if (locationPosition == position) {
                    return PINNED_HEADER_GONE;
                } else {
                    locationPosition = -1;
                }
            }

            int section = mIndexer.getSectionForPosition(position);
            
            // The header is pushed up on the last row of a section; with counts {2, 3, 1},
            // position 4 is last in section 1 because section 2 starts at 5. A -1 from the indexer
            // skips this case.
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
            if (nextSectionPosition != -1
                    && position == nextSectionPosition - 1) {
                return PINNED_HEADER_PUSHED_UP;
            }
            return PINNED_HEADER_VISIBLE;
        }

        // The group that a line is listed under: gift lines form their own.
        private String groupOf(ExamineOrderDetailInfo info) {
            return info.isAuto() ? getString(R.string.new_order_gift_order_detail) : info.getCategoryName();
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // Positions past the data, such as the footer row, leave the header as it is.
            if (position >= getCount()) {
                return;
            }
            ((TextView) header.findViewById(R.id.group_title)).setText(groupOf(getItem(position)));
            
            // The sum is shown only for examined orders and is printed straight from the Double,
            // so 5.0 shows as "5.0".
            if(mExamineOrder.isExamined()){
                ((TextView) header.findViewById(R.id.group_title_amount))
                        .setText(mCategoryAmount.get(groupOf(getItem(position))) + "");
            }else{
                ((TextView) header.findViewById(R.id.group_title_amount))
                        .setText("");
            }
        }
    }
}
