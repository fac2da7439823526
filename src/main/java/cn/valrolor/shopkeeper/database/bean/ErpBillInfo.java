/*
 * Holds one ERP bill: its date range, fees, points and account values as strings, a status read
 * from the JSON key qa_flg, and three JSON arrays of other, detail and refund detail entries.
 * Parsing from JSON or a cursor is inherited from BaseBean and only narrowed in type here, while
 * the private Parcel constructor and writeToParcel move the fields in one matching order. The
 * arrays cross the Parcel as their text form and are parsed back on arrival, so an array that is
 * null when written comes back as an empty JSONArray.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.Database;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErpBillInfo extends BaseBean {
    @Identity
    private long _id;
    /**
     * Every amount and date below is kept as a String and never parsed here, so whatever text
     * arrives, including an empty one, is returned unchanged; callers that compute with fees must
     * convert them themselves.
     */
    @JSON("bill_id")
    String billID;
    @JSON("day_from")
    String dayFrom;
    @JSON("day_to")
    String dayTo;
    @JSON("fix_fee")
    String fixFee;
    @JSON("product_fee")
    String productFee;
    @JSON("material_fee")
    String materialFee;
    @JSON("sell_fee")
    String sellFee;
    @JSON("ret_fee")
    String retFee;
    @JSON("save_fee")
    String saveFee;
    @JSON("diff_fee")
    String diffFee;
    @JSON("reward_fee_total")
    String rewardFeeTotal;
    @JSON("other_fee")
    String otherFee;
    @JSON("chk_reward_fee")
    String chkRewardFee;
    @JSON("more_fee_add")
    String moreFeeAdd;
    @JSON("special_fee")
    String specialFee;
    @JSON("qsc")
    String qsc; // 质量件数

    @JSON("qsc_point")
    String qscPoint;
    @JSON("debt")
    String debt; // 欠款
    @JSON("qualify")
    String qualify; // 核对率

    @JSON("total_point")
    String totalPoint;
    @JSON("erp_account")
    String erpAccount;
    @JSON("erp_account_code")
    String erpAccountCode;
    /**
     * Filled from the JSON key qa_flg rather than from a key called status.
     */
    @JSON("qa_flg")
    int status;
    @JSON("otherList")
    @Database(value = "otherList", saveAsString = true)
    JSONArray otherList;
    @JSON("detail_list")
    @Database(value = "detailList", saveAsString = true)
    JSONArray detailList;
    @JSON("refund_detail_list")
    @Database(value = "refundDetailList", saveAsString = true)
    JSONArray refundDetailList;

    public ErpBillInfo() {
    }

    /**
     * Reads the scalar fields in the order writeToParcel writes them: the long _id, twenty-two
     * strings, then the int status. Adding a field to one method without the matching position in
     * the other shifts every later read.
     */
    private ErpBillInfo(Parcel source) {
        _id = source.readLong();
        billID = ParcelUtils.readString(source);
        dayFrom = ParcelUtils.readString(source);
        dayTo = ParcelUtils.readString(source);
        fixFee = ParcelUtils.readString(source);
        productFee = ParcelUtils.readString(source);
        materialFee = ParcelUtils.readString(source);
        sellFee = ParcelUtils.readString(source);
        retFee = ParcelUtils.readString(source);
        saveFee = ParcelUtils.readString(source);
        diffFee = ParcelUtils.readString(source);
        rewardFeeTotal = ParcelUtils.readString(source);
        otherFee = ParcelUtils.readString(source);
        chkRewardFee = ParcelUtils.readString(source);
        moreFeeAdd = ParcelUtils.readString(source);
        specialFee = ParcelUtils.readString(source);
        qsc = ParcelUtils.readString(source);
        qscPoint = ParcelUtils.readString(source);
        debt = ParcelUtils.readString(source);
        qualify = ParcelUtils.readString(source);
        totalPoint = ParcelUtils.readString(source);
        erpAccount = ParcelUtils.readString(source);
        erpAccountCode = ParcelUtils.readString(source);
        status = source.readInt();
        // The string is read from the Parcel before parsing, so when its text is not a valid array
        // only that list falls back to empty, and the next two reads stay in step with the writer.
        try {
            otherList = new JSONArray(ParcelUtils.readString(source));
        } catch (JSONException e) {
            e.printStackTrace();
            otherList = new JSONArray();
        }
        // Same fallback as otherList: the stack trace is printed and detailList becomes an empty
        // array.
        try {
            detailList = new JSONArray(ParcelUtils.readString(source));
        } catch (JSONException e) {
            e.printStackTrace();
            detailList = new JSONArray();
        }
        // Same fallback for refundDetailList; after the constructor finishes, none of the three
        // arrays is null.
        try {
            refundDetailList = new JSONArray(ParcelUtils.readString(source));
        } catch (JSONException e) {
            e.printStackTrace();
            refundDetailList = new JSONArray();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor field for field.
        dest.writeLong(_id);
        ParcelUtils.writeString(dest, billID);
        ParcelUtils.writeString(dest, dayFrom);
        ParcelUtils.writeString(dest, dayTo);
        ParcelUtils.writeString(dest, fixFee);
        ParcelUtils.writeString(dest, productFee);
        ParcelUtils.writeString(dest, materialFee);
        ParcelUtils.writeString(dest, sellFee);

        ParcelUtils.writeString(dest, retFee);
        ParcelUtils.writeString(dest, saveFee);
        ParcelUtils.writeString(dest, diffFee);
        ParcelUtils.writeString(dest, rewardFeeTotal);

        ParcelUtils.writeString(dest, otherFee);
        ParcelUtils.writeString(dest, chkRewardFee);
        ParcelUtils.writeString(dest, moreFeeAdd);
        ParcelUtils.writeString(dest, specialFee);

        ParcelUtils.writeString(dest, qsc);
        ParcelUtils.writeString(dest, qscPoint);
        ParcelUtils.writeString(dest, debt);
        ParcelUtils.writeString(dest, qualify);

        ParcelUtils.writeString(dest, totalPoint);
        ParcelUtils.writeString(dest, erpAccount);
        ParcelUtils.writeString(dest, erpAccountCode);
        // status is the only int among the scalars and sits between the strings and the arrays.
        dest.writeInt(status);

        // A null array is written as "[]" so the reader always gets parsable text; after a round
        // trip a null list therefore comes back as an empty one, and getOtherList no longer
        // returns null. Example: detailList null on send gives a JSONArray of length 0 on receipt.
        ParcelUtils.writeString(dest, otherList == null ? "[]" : otherList.toString());
        ParcelUtils.writeString(dest, detailList == null ? "[]" : detailList.toString());
        ParcelUtils.writeString(dest, refundDetailList == null ? "[]" : refundDetailList.toString());
    }

    /**
     * Used by the platform to rebuild bills through the private constructor; newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<ErpBillInfo> CREATOR = new Parcelable.Creator<ErpBillInfo>() {
        @Override
        public ErpBillInfo createFromParcel(Parcel source) {
            return new ErpBillInfo(source);
        }

        @Override
        public ErpBillInfo[] newArray(int size) {
            return new ErpBillInfo[size];
        }

    };

    /**
     * Casts the BaseBean result so callers receive an ErpBillInfo directly.
     */
    @Override
    public ErpBillInfo parseJSON(JSONObject json) throws JSONException {
        return (ErpBillInfo) super.parseJSON(json);
    }

    /**
     * Same narrowing cast for the row the cursor is positioned on.
     */
    @Override
    public ErpBillInfo parseCursor(Cursor c) {
        return (ErpBillInfo) super.parseCursor(c);
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getBillID() {
        return billID;
    }

    public void setBillID(String billID) {
        this.billID = billID;
    }

    public String getDayFrom() {
        return dayFrom;
    }

    public void setDayFrom(String dayFrom) {
        this.dayFrom = dayFrom;
    }

    public String getDayTo() {
        return dayTo;
    }

    public void setDayTo(String dayTo) {
        this.dayTo = dayTo;
    }

    public String getFixFee() {
        return fixFee;
    }

    public void setFixFee(String fixFee) {
        this.fixFee = fixFee;
    }

    public String getProductFee() {
        return productFee;
    }

    public void setProductFee(String productFee) {
        this.productFee = productFee;
    }

    public String getMaterialFee() {
        return materialFee;
    }

    public void setMaterialFee(String materialFee) {
        this.materialFee = materialFee;
    }

    public String getSellFee() {
        return sellFee;
    }

    public void setSellFee(String sellFee) {
        this.sellFee = sellFee;
    }

    public String getRetFee() {
        return retFee;
    }

    public void setRetFee(String retFee) {
        this.retFee = retFee;
    }

    public String getSaveFee() {
        return saveFee;
    }

    public void setSaveFee(String saveFee) {
        this.saveFee = saveFee;
    }

    public String getDiffFee() {
        return diffFee;
    }

    public void setDiffFee(String diffFee) {
        this.diffFee = diffFee;
    }

    public String getRewardFeeTotal() {
        return rewardFeeTotal;
    }

    public void setRewardFeeTotal(String rewardFeeTotal) {
        this.rewardFeeTotal = rewardFeeTotal;
    }

    public String getChkRewardFee() {
        return chkRewardFee;
    }

    public void setChkRewardFee(String chkRewardFee) {
        this.chkRewardFee = chkRewardFee;
    }

    public String getMoreFeeAdd() {
        return moreFeeAdd;
    }

    public void setMoreFeeAdd(String moreFeeAdd) {
        this.moreFeeAdd = moreFeeAdd;
    }

    public String getSpecialFee() {
        return specialFee;
    }

    public void setSpecialFee(String specialFee) {
        this.specialFee = specialFee;
    }

    public String getQsc() {
        return qsc;
    }

    public void setQsc(String qsc) {
        this.qsc = qsc;
    }

    public String getQscPoint() {
        return qscPoint;
    }

    public void setQscPoint(String qscPoint) {
        this.qscPoint = qscPoint;
    }

    public String getDebt() {
        return debt;
    }

    public void setDebt(String debt) {
        this.debt = debt;
    }

    public String getQualify() {
        return qualify;
    }

    public void setQualify(String qualify) {
        this.qualify = qualify;
    }

    public String getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(String totalPoint) {
        this.totalPoint = totalPoint;
    }

    public String getErpAccount() {
        return erpAccount;
    }

    public void setErpAccount(String erpAccount) {
        this.erpAccount = erpAccount;
    }

    public String getErpAccountCode() {
        return erpAccountCode;
    }

    public void setErpAccountCode(String erpAccountCode) {
        this.erpAccountCode = erpAccountCode;
    }

    /**
     * Returns the value that came in under qa_flg.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOtherFee() {
        return otherFee;
    }

    public void setOtherFee(String otherFee) {
        this.otherFee = otherFee;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this bill and in
     * what writeToParcel later sends.
     */
    public JSONArray getOtherList() {
        return otherList;
    }

    public void setOtherList(JSONArray otherList) {
        this.otherList = otherList;
    }

    public JSONArray getDetailList() {
        return detailList;
    }

    public void setDetailList(JSONArray detailList) {
        this.detailList = detailList;
    }

    public JSONArray getRefundDetailList() {
        return refundDetailList;
    }

    public void setRefundDetailList(JSONArray refundDetailList) {
        this.refundDetailList = refundDetailList;
    }
}
