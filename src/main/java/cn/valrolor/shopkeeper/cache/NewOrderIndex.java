/*
 * Keeps an in-memory index for editing one daily order: every material by code and by category,
 * favourite codes, the order's selected detail lines with a running total, per-material campaign
 * pricing, separate gift lines, and material codes flagged by order rules. refreshIndex clears and
 * rebuilds this from SQLiteHelper and the preferences, taking either the saved order's details or
 * today's cached details. Other methods read the indexes it fills, so it has to run first.
 * Afterwards processNumChangeByMaterial, createNewOrderDetail and removeOrderDetail keep
 * mOrderDetailMap, mSelectMaterialsByCategoryCode and mTotal in step, applying tiered "103"
 * campaign prices. Gift lines have their own maps and total and are reset only by clearGifts,
 * while favourite changes are written back to HelpPref as a JSON array.
 */
package cn.valrolor.shopkeeper.cache;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.CategoryInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.database.bean.OrderRuleInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.Formatter;

import com.pridevel.util.Arith;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderIndex {

    /**
     * These handles are assigned by NewOrderIndex_.init_ and stay null until it runs.
     */
    AppPref_ mAppPref;
    HelpPref_ mHelpPref;
    InterfacePref_ mInterfacePref;
    SQLiteHelper mSQLiteHelper;
    Context context;

    /**
     * Order loaded by the last refreshIndex; null when no saved order matches the code, for
     * instance with an empty code.
     */
    private DailyOrderInfo mDailyOrder = null;

    /**
     * Every material from getMaterials(false), keyed by material code; campaigns are attached only
     * to codes present here.
     */
    private HashMap<String, MaterialInfo> mAllMaterialIndexByCode = new HashMap<>();
    private ArrayList<CampaignInfo> mAllMaterialCampaigns = new ArrayList<>();
    /**
     * Per-material campaign lists; refreshIndex leaves at most one type "103" campaign in each
     * list, the last one met in campaign order.
     */
    private HashMap<String, ArrayList<CampaignInfo>> mAllMaterialCampaignIndexByCode = new HashMap<>();

    private ArrayList<CategoryInfo> mCategories = new ArrayList<>();
    private HashMap<String, ArrayList<MaterialInfo>> mMaterialIndexByCategoryCode = new HashMap<>();
    private ArrayList<String> mFavMaterials = new ArrayList<>();
    /**
     * Material codes from the "materialsB" arrays of type-2 order rules; they are appended without
     * a duplicate check.
     */
    private ArrayList<String> mMaterialBs = new ArrayList<>();

    /**
     * Selected lines keyed by material code. mTotal is the sum of applyNum × price over these
     * lines, and the methods that add, re-price or remove lines update this map, the per-category
     * code lists and mTotal together.
     */
    private HashMap<String, DailyOrderDetailInfo> mOrderDetailMap = new HashMap<>();
    private HashMap<String, ArrayList<String>> mSelectMaterialsByCategoryCode = new HashMap<>();
    private double mTotal = 0;

    /**
     * Gift lines are kept apart from the normal selection and its total; refreshIndex does not
     * clear them, only clearGifts does.
     */
    private HashMap<String, DailyOrderDetailInfo> mGiftOrderDetailMap = new HashMap<>();
    private HashMap<String, ArrayList<String>> mGiftSelectMaterialsByCategoryCode = new HashMap<>();
    private double mGiftTotal = 0;

    public DailyOrderInfo getOrder() {
        return mDailyOrder;
    }

    /**
     * Rebuilds every index for the order with the given code. It returns the kept manual lines
     * that need attention: lines whose material is missing or has public flag 2, and, for a new
     * order or one with pay flag 1, lines whose material has a zero stock limit. isAddOrder is
     * only a fallback, because a saved order's own add-order flag overrides it. Campaigns and
     * order rules are not loaded for add orders.
     */
    public ArrayList<DailyOrderDetailInfo> refreshIndex(String order_code, boolean isAddOrder) {
        ArrayList<String> addOrderShowCat = new ArrayList<>();
        try {
            // Category codes shown for add orders; a malformed preference only logs and leaves
            // this list empty.
            JSONArray json = new JSONArray(mInterfacePref.addOrderShowCat().get());
            for (int i = 0; i < json.length(); i++) {
                addOrderShowCat.add(json.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gift maps are not cleared here, and mCategories is replaced further down instead.
        mAllMaterialIndexByCode.clear();
        mAllMaterialCampaigns.clear();
        mAllMaterialCampaignIndexByCode.clear();
        mMaterialIndexByCategoryCode.clear();
        mFavMaterials.clear();
        mOrderDetailMap.clear();
        mSelectMaterialsByCategoryCode.clear();
        mTotal = 0;
        mMaterialBs.clear();

        //get materials
        ArrayList<MaterialInfo> materials = mSQLiteHelper.getMaterials(false);
        for (MaterialInfo material : materials) {
            mAllMaterialIndexByCode.put(material.getMaterialCode(), material);

            // Groups materials by category code in database order, creating each list on first
            // use.
            ArrayList<MaterialInfo> items = mMaterialIndexByCategoryCode.get(material.getCategoryCode());
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(material);
            mMaterialIndexByCategoryCode.put(material.getCategoryCode(), items);
        }

        //get favmaterials
        try {
            // Favourites are a JSON array of material codes in HelpPref.collect; a malformed value
            // is ignored and leaves no favourites.
            JSONArray json = new JSONArray(mHelpPref.collect().get());
            for (int i = 0; i < json.length(); i++) {
                mFavMaterials.add(json.optString(i));
            }
        } catch (JSONException e) {

        }

        //get daily order
        mDailyOrder = mSQLiteHelper.getDailyOrderByCode(order_code);

        // get order details, falling back to today's cached ones for a new order
        ArrayList<DailyOrderDetailInfo> order_details = null;
        if (mDailyOrder != null) {
            // The flag is read before the cache check, so the cache is matched against the saved
            // order's kind and not the caller's argument.
            isAddOrder = mDailyOrder.getAddOrderFlg() == 1;
            order_details = mSQLiteHelper.getOrderDetailsByOrderID(mDailyOrder.getId(), null);
        }
        // The cache counts only if it was written today for the same kind of order (add or
        // normal); otherwise it is dropped. For example, yesterday's cache, or a normal-order
        // cache when an add order is opened, is cleared.
        if (DateUtils.isToday(mAppPref.cachedOrderDetailTime().get()) &&
                mAppPref.cachedOrderDetailAddFlg().get() == (isAddOrder ? 1 : 0)) {
            // A valid cache replaces the loaded details only for an empty order code, and only
            // when nothing was loaded or the cache time is later than the last submit time.
            if (((order_details == null || order_details.size() == 0)
                    || (mAppPref.lastSubmitOrderTime().get() < mAppPref.cachedOrderDetailTime().get()))
                    && "".equals(order_code)) {
                order_details = mSQLiteHelper.getCachedOrderDetails();
            }
        } else {
            mSQLiteHelper.clearCachedOrderDetails();
        }

        // analyse order detals
        ArrayList<DailyOrderDetailInfo> orderDetailsAdjust = new ArrayList<>();
        if (order_details != null) {
            for (DailyOrderDetailInfo detail : order_details) {
                MaterialInfo material = mAllMaterialIndexByCode.get(detail.getMaterialCode());
                // Lines with a nonzero auto flag are skipped entirely: they are not indexed, not
                // totalled and not returned.
                if (detail.getAutoFlg() == 0) {
                    //keep detail not in materials
                    if (material == null || material.getPublicFlg() == 2) {
                        // The line is returned here and is also indexed and counted in mTotal
                        // below, so it stays selected.
                        orderDetailsAdjust.add(detail);
                    } else if (mDailyOrder == null || mDailyOrder.getPay_flg() == 1) {
                        //adjust detail if material stock out
                        if (!TextUtils.isEmpty(material.getStockLimitNum()) && !"null".equals(material.getStockLimitNum())
                            && Double.valueOf(material.getStockLimitNum()) < 1e-6) { // zero
                            // An empty stock limit or the text "null" means no limit; a parsed
                            // value below 1e-6 counts as zero stock.
                            orderDetailsAdjust.add(detail);
                        }
                    }

                    // update indexes
                    mOrderDetailMap.put(detail.getMaterialCode(), detail);
                    // Adds the line's applyNum × price, for example 3 units at 2.5 add 7.5.
                    mTotal += Arith.mul(detail.getApplyNum(), detail.getPrice());
                    ArrayList<String> codes = mSelectMaterialsByCategoryCode.get(detail.getCategoryCode());
                    if (codes == null) {
                        codes = new ArrayList<>();
                    }
                    codes.add(detail.getMaterialCode());
                    mSelectMaterialsByCategoryCode.put(detail.getCategoryCode(), codes);
                }
            }
        }

        //get categories
        mCategories = mSQLiteHelper.getCategoryList(false, isAddOrder ? addOrderShowCat : null);

        // get campaigns
        if (!isAddOrder) {
            // Only campaigns of type "103" are indexed; all other types are ignored.
            ArrayList<CampaignInfo> campaigns = mSQLiteHelper.getCampaigns();
            if (campaigns.size() > 0) {
                for (int i = 0; i < campaigns.size(); i++) {
                    CampaignInfo campaign = campaigns.get(i);

                    // 103 - 合计满x件x折
                    if ("103".equals(campaign.getType())) {
                        try {
                            JSONObject conditions = new JSONObject(campaign.getConditions());
                            JSONArray material_codes = conditions.optJSONArray("materialCodes");

                            // The campaign goes into mAllMaterialCampaigns only if at least one of
                            // its material codes exists among the loaded materials; unknown codes
                            // are skipped.
                            boolean hasCampaign = false;
                            for (int j = 0; j < material_codes.length(); j++) {
                                String material_code = material_codes.optString(j);
                                MaterialInfo material = mAllMaterialIndexByCode.get(material_code);
                                if (material == null) {
                                    continue;
                                }
                                hasCampaign = true;

                                ArrayList<CampaignInfo> material_campaigns = mAllMaterialCampaignIndexByCode.get(material_code);
                                if (material_campaigns == null) {
                                    material_campaigns = new ArrayList<>();
                                }
                                // Any "103" campaign already attached to this material is
                                // replaced, so a later campaign overrides an earlier one for the
                                // same material.
                                int c_index = -1;
                                for (int k = 0; k < material_campaigns.size(); k++) {
                                    CampaignInfo material_campaign = material_campaigns.get(k);
                                    if ("103".equals(material_campaign.getType())) {
                                        c_index = k;
                                    }
                                }
                                if (c_index >= 0) {
                                    material_campaigns.remove(c_index);
                                }
                                material_campaigns.add(campaign);
                                mAllMaterialCampaignIndexByCode.put(material_code, material_campaigns);
                            }
                            if (hasCampaign) {
                                mAllMaterialCampaigns.add(campaign);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // get orderrules
        if (!isAddOrder) {
            // Only type-2 rules contribute; each entry in their "materialsB" array supplies a
            // material_code.
            ArrayList<OrderRuleInfo> orderrules = mSQLiteHelper.getOrderRules();
            for (OrderRuleInfo rule : orderrules) {
                if (rule.getType() != 2) {
                    continue;
                }
                JSONObject conditions = rule.getConditions();
                if (conditions != null) {
                    // materialsB
                    JSONArray materialsBJSON = conditions.optJSONArray("materialsB");
                    if (materialsBJSON != null && materialsBJSON.length() > 0) {
                        for (int i = 0; i < materialsBJSON.length(); i++) {
                            mMaterialBs.add(materialsBJSON.optJSONObject(i).optString("material_code"));
                        }
                    }
                }
            }
        }
        return orderDetailsAdjust;
    }

    public double getTotal() {
        return mTotal;
    }

    public ArrayList<CategoryInfo> getCategories() {
        return mCategories;
    }

    /**
     * These getters return the internal collections themselves, so a caller's changes alter this
     * index directly.
     */
    public HashMap<String, MaterialInfo> getAllMaterialIndexByCode() {
        return mAllMaterialIndexByCode;
    }

    public ArrayList<CampaignInfo> getAllMaterialCampaigns() {
        return mAllMaterialCampaigns;
    }

    public HashMap<String, ArrayList<CampaignInfo>> getAllMaterialCampaignIndexByCode() {
        return mAllMaterialCampaignIndexByCode;
    }

    /**
     * Returns null when nothing in the category has been selected since the last refresh; after
     * removals the list may be empty instead of null.
     */
    public ArrayList<String> getSelectMaterialsByCategoryCode(String code) {
        return mSelectMaterialsByCategoryCode.get(code);
    }

    public ArrayList<String> getGiftSelectMaterialsByCategoryCode(String code) {
        return mGiftSelectMaterialsByCategoryCode.get(code);
    }

    public HashMap<String, ArrayList<MaterialInfo>> getMaterialIndexByCategoryCode() {
        return mMaterialIndexByCategoryCode;
    }

    /**
     * Returns null for a category code that has no loaded materials.
     */
    public ArrayList<MaterialInfo> getMaterialsByCategoryCode(String code) {
        return mMaterialIndexByCategoryCode.get(code);
    }

    public ArrayList<String> getFavMaterials() {
        return mFavMaterials;
    }

    public boolean isFavMaterial(String materialCode) {
        return mFavMaterials.contains(materialCode);
    }

    /**
     * Adds the code only if it is absent and then rewrites the whole list to HelpPref; removal
     * also writes only when the code was present.
     */
    public void addFavMaterial(String code) {
        if (!mFavMaterials.contains(code)) {
            mFavMaterials.add(code);
            this.saveToPref();
        }
    }

    public void removeFavMaterial(String code) {
        if (mFavMaterials.remove(code)) {
            this.saveToPref();
        }
    }

    /**
     * Writes the favourites in list order as a JSON array of strings, the same format refreshIndex
     * reads back.
     */
    private void saveToPref() {
        JSONArray json = new JSONArray();
        for (String code : mFavMaterials) {
            json.put(code);
        }
        mHelpPref.edit().collect().put(json.toString()).apply();
    }

    public HashMap<String, DailyOrderDetailInfo> getOrderDetailMap() {
        return mOrderDetailMap;
    }

    public DailyOrderDetailInfo getOrderDetailByCode(String material_code) {
        return mOrderDetailMap.get(material_code);
    }

    public DailyOrderDetailInfo getGiftOrderDetailByCode(String material_code) {
        return mGiftOrderDetailMap.get(material_code);
    }

    /**
     * Sets a material's quantity and re-prices its line. A positive num creates the line if
     * needed, picks the tiered price from the material's "103" campaign and moves mTotal by the
     * difference. Zero or a negative num removes the line.
     */
    public void processNumChangeByMaterial(MaterialInfo material, double num) {
        // get current selected order detail
        DailyOrderDetailInfo detail = mOrderDetailMap.get(material.getMaterialCode());

        // get campaign
        ArrayList<CampaignInfo> campaigns = mAllMaterialCampaignIndexByCode.get(material.getMaterialCode());
        // If several "103" campaigns were attached, the last one in the list is used.
        CampaignInfo campaign = null;
        if (campaigns != null) {
            for (int i = 0; i < campaigns.size(); i++) {
                CampaignInfo item = campaigns.get(i);
                if ("103".equals(item.getType())) {
                    campaign = item;
                }
            }
        }

        if (num > 0.0d) {
            if (detail == null) {
                detail = this.createNewOrderDetail(material);
            }

            //get final price
            Double final_price = detail.getPrice();
            // Tier lookup: material_num is read as ascending thresholds and material_cut as the
            // matching multipliers. The last threshold not above num applies, and the scan stops
            // at the first larger one. With [5, 10] and [0.9, 0.8], num 7 gives org_price × 0.9,
            // num 12 gives × 0.8 and num 3 gives the plain org_price. Without a campaign, or if
            // the conditions fail to parse, the current price is kept.
            if (campaign != null) {
                try {
                    JSONObject conditions = new JSONObject(campaign.getConditions());
                    JSONObject ruler = conditions.optJSONObject("ruler");

                    JSONArray material_num = ruler.optJSONArray("material_num");
                    JSONArray material_cut = ruler.optJSONArray("material_cut");

                    int ruler_index = -1;
                    for (int i = 0; i < material_num.length(); i++) {
                        double r_num = material_num.optDouble(i);
                        if (num >= r_num) {
                            ruler_index = i;
                        } else {
                            break;
                        }
                    }
                    if (ruler_index >= 0) {
                        double r_cut = material_cut.optDouble(ruler_index);
                        final_price = detail.getOrg_price() * r_cut;
                    } else {
                        final_price = detail.getOrg_price();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // update details
            mTotal = mTotal - Arith.mul(detail.getApplyNum(), detail.getPrice());
            // Together with the subtraction above, this swaps the line's old contribution for the
            // new one. Going from 4 at 10.0 to 6 at 9.0 changes mTotal by −40 + 54 = +14.
            mTotal = mTotal + Arith.mul(num, final_price);
            detail.setApplyNum(num);
            detail.setPrice(final_price);
        } else {
            // A non-positive num with no existing line changes nothing.
            if (detail != null) {
                this.removeOrderDetail(detail);
            }
        }
    }

    public void processMemoChangeByMaterialCode(String materialCode, String memo) {
        // get current selected order detail
        DailyOrderDetailInfo detail = mOrderDetailMap.get(materialCode);
        if (detail != null) {
            detail.setMemo(memo);
        }
    }

    public void processNumSplitChangeByMaterialCode(String materialCode, int num_split, JSONArray order_splits) {
        DailyOrderDetailInfo detail = mOrderDetailMap.get(materialCode);
        if (detail != null) {
            detail.setNum_split(num_split);
            detail.setOrder_splits(order_splits);
        }
    }

    /**
     * Builds a line with zero quantity, priced at the supply price, which is also stored as
     * org_price, the base for campaign discounts. The line is registered in both selection
     * indexes. Because the quantity is zero, mTotal stays the same until
     * processNumChangeByMaterial sets a quantity. Calling it for a code that already has a line
     * replaces the map entry and lists the code twice in its category.
     */
    public DailyOrderDetailInfo createNewOrderDetail(MaterialInfo material) {

        DailyOrderDetailInfo newDetail = new DailyOrderDetailInfo();
        newDetail.setGuid(UUID.randomUUID().toString());
        newDetail.setCreated(Formatter.dateTime.format(new Date()));
        newDetail.setCreatedID(mAppPref.loginUserID().get().intValue());
        newDetail.setModified(newDetail.getCreated());
        newDetail.setModifiedID(mAppPref.loginUserID().get().intValue());
        newDetail.setApplyNum(0.0d);
        newDetail.setAutoFlg(0);
        newDetail.setPrice(material.getSupplyPrice());
        newDetail.setOrg_price(material.getSupplyPrice());
        newDetail.setMaterialID(material.getId());
        newDetail.setMaterialCode(material.getMaterialCode());
        newDetail.setMaterialName(material.getMaterialName());
        newDetail.setCategoryName(material.getCategoryName());
        newDetail.setCategoryCode(material.getCategoryCode());
        newDetail.setUnit(material.getUnit());

        mOrderDetailMap.put(newDetail.getMaterialCode(), newDetail);
        ArrayList<String> selects = mSelectMaterialsByCategoryCode.get(newDetail.getCategoryCode());
        if (selects == null) {
            selects = new ArrayList<>();
        }
        selects.add(material.getMaterialCode());
        mSelectMaterialsByCategoryCode.put(newDetail.getCategoryCode(), selects);

        return newDetail;
    }

    /**
     * Resets the gift lines and the gift total.
     */
    public void clearGifts() {
        mGiftOrderDetailMap.clear();
        mGiftSelectMaterialsByCategoryCode.clear();
        mGiftTotal = 0;
    }

    /**
     * Adds num to the material's gift line, creating the line on first use. Repeated calls
     * accumulate: two calls with 1 give quantity 2, and each call adds num × price to mGiftTotal.
     */
    public DailyOrderDetailInfo addGiftOrderDetail(MaterialInfo material, double num) {
        DailyOrderDetailInfo detail = mGiftOrderDetailMap.get(material.getMaterialCode());
        if (detail == null) {
            detail = new DailyOrderDetailInfo();
            detail.setGuid(UUID.randomUUID().toString());
            detail.setCreated(Formatter.dateTime.format(new Date()));
            detail.setCreatedID(mAppPref.loginUserID().get().intValue());
            detail.setModified(detail.getCreated());
            detail.setModifiedID(mAppPref.loginUserID().get().intValue());
            detail.setApplyNum(0.0d);
            // Auto flag 1 marks a gift line; refreshIndex skips such lines when it rebuilds from
            // stored details.
            detail.setAutoFlg(1);
            detail.setPrice(material.getSupplyPrice());
            detail.setMaterialID(material.getId());
            detail.setMaterialCode(material.getMaterialCode());
            // The material name gets the localized string new_order_gift_order_detail appended to
            // it.
            detail.setMaterialName(material.getMaterialName() + context.getString(R.string.new_order_gift_order_detail));
            detail.setCategoryName(material.getCategoryName());
            detail.setCategoryCode(material.getCategoryCode());
            detail.setUnit(material.getUnit());

            mGiftOrderDetailMap.put(detail.getMaterialCode(), detail);
            ArrayList<String> selects = mGiftSelectMaterialsByCategoryCode.get(detail.getCategoryCode());
            if (selects == null) {
                selects = new ArrayList<>();
            }
            selects.add(material.getMaterialCode());
            mGiftSelectMaterialsByCategoryCode.put(detail.getCategoryCode(), selects);
        }

        detail.setApplyNum(detail.getApplyNum() + num);
        mGiftTotal += Arith.mul(num, detail.getPrice());


        return detail;
    }

    /**
     * Subtracts the line's current applyNum × price so mTotal still matches the remaining lines.
     * Only the first occurrence of the code leaves its category list, and the list itself stays in
     * the map even when empty.
     */
    public void removeOrderDetail(DailyOrderDetailInfo target) {
        if (target == null) {
            return;
        }

        mTotal = mTotal - Arith.mul(target.getApplyNum(), target.getPrice());
        mOrderDetailMap.remove(target.getMaterialCode());
        ArrayList<String> selects = mSelectMaterialsByCategoryCode.get(target.getCategoryCode());
        if (selects != null) {
            selects.remove(target.getMaterialCode());
        }
    }

    /**
     * True when the code appears in a type-2 rule's materialsB; always false after refreshing an
     * add order, because no codes are collected then.
     */
    public boolean isMaterialB(MaterialInfo target) {
        return mMaterialBs.contains(target.getMaterialCode());
    }
}
