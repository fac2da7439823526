/*
 * Holds one order as a bean that carries @JSON key names and an @Identity key for the parseJSON
 * and parseCursor logic it inherits from BaseBean, and that travels between Android components as
 * a Parcelable. The typed parseJSON and parseCursor overrides only narrow the superclass result to
 * this class. writeToParcel and the private Parcel constructor must move the fields in one fixed
 * order, and CREATOR is the entry the platform uses to rebuild an instance from that stream.
 * Equality compares every stored field except the local key _id, and the hash uses only id and
 * orderCode, a subset of those fields, so equal orders always hash alike.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.BeanClass;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
@BeanClass
@JSON("Order")
public class DailyOrderInfo extends BaseBean {
    @Identity
    private long _id;
    private int id;
    @JSON("order_code")
    private String orderCode;
    @JSON("shop_user_id")
    private String shopUserID;
    private String memo;
    private int status;
    @JSON("add_flg")
    private int addFlg;
    @JSON("add_order_flg")
    private int addOrderFlg;
    @JSON("delete_flg")
    private int deleteFlg;
    @JSON("cancel_flg")
    private int cancelFlg;
    @JSON("created_id")
    private int createdID;
    private String created;
    @JSON("modified_id")
    private int modifiedID;
    private String modified;
    @JSON("bill_status")
    private int billStatus;
    @JSON("bill_fee")
    private double billFee;
    @JSON("fee")
    private double fee;
    @JSON("received_fee")
    private double received_fee;
    @JSON("express_price")
    private double express_price;
    @JSON("ht_order_qty")
    private String ht_order_qty;// 有条码的件数
    @JSON("add_order_price")
    private double add_order_price;
    @JSON("pay_flg")
    private int pay_flg;// 在线支付标识 1为支付，0未支付

    private String order_img; // 订单自己上传的截屏照片地址
    @JSON("expect_date")
    private String expect_date; // 期望送达时间

    // 订单状态：1为待确认，2为待审核，3为待出库，4为待发货，5为待验收，6为已完成
    public final static int STATE_NEW = 0;
    /**
     * setStatus accepts any int, so nothing in this class keeps status inside the range these
     * constants cover.
     */
    public final static int STATE_NOT_CONFIRM = 1;
    public final static int STATE_NOT_APPROVE = 2;
    public final static int STATE_NOT_OUT_STOCK = 3;
    public final static int STATE_NOT_DELIVERY = 4;
    public final static int STATE_NOT_EXAMINE = 5;
    public final static int STATE_FINISHED = 6;

    public String getExpect_date() {
        return expect_date;
    }

    public void setExpect_date(String expect_date) {
        this.expect_date = expect_date;
    }

    public String getOrder_img() {
        return order_img;
    }

    public void setOrder_img(String order_img) {
        this.order_img = order_img;
    }

    /**
     * Combines id and orderCode, both compared by equals, so equal orders share a hash code.
     */
    @Override
    public int hashCode() {
        return 31 * id + (orderCode == null ? 0 : orderCode.hashCode());
    }

    /**
     * Compares every field except _id; strings go through TextUtils.equals, so two nulls match.
     * The chained ORs turn true as soon as any field differs, and the conditional then yields
     * false. For example, two orders that match in everything but memo, "a" against null, give
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DailyOrderInfo)) {
            return false;
        }
        DailyOrderInfo info = (DailyOrderInfo) obj;
        return id != info.id || !TextUtils.equals(orderCode, info.orderCode) || !TextUtils.equals(shopUserID, info.shopUserID) || !TextUtils.equals(memo, info.memo)
                || status != info.status || addFlg != info.addFlg || addOrderFlg != info.addOrderFlg || deleteFlg != info.deleteFlg || cancelFlg != info.cancelFlg
                || createdID != info.createdID || !TextUtils.equals(created, info.created) || modifiedID != info.modifiedID || !TextUtils.equals(modified, info.modified)
                || billStatus != info.billStatus || billFee != info.billFee || fee != info.fee || received_fee != info.received_fee || express_price != info.express_price
                || !TextUtils.equals(ht_order_qty, info.ht_order_qty) || add_order_price != info.add_order_price || pay_flg != info.pay_flg || !TextUtils.equals(order_img, info.order_img)
                || !TextUtils.equals(expect_date, info.expect_date) ? false : true;
    }

    @Override
    public String toString() {
        // Includes _id, which equals ignores, so two equal orders can print differently; the fee
        // field is printed under the label FEE.
        return getClass().getName() + "[_id=" + _id + ", id=" + id + ", orderCode=" + orderCode + ", shopUserID=" + shopUserID + ", memo=" + memo + ", status=" + status
                + ", addFlg=" + addFlg + ", addOrderFlg=" + addOrderFlg + ", deleteFlg=" + deleteFlg + ", cancelFlg=" + cancelFlg + ", createdID=" + createdID + ", created="
                + created + ", modifiedID=" + modifiedID + ", modified=" + modified + ", billStatus=" + billStatus + ", billFee=" + billFee + ", FEE=" + fee + ", received_fee="
                + received_fee + ", express_price=" + express_price + ", ht_order_qty=" + ht_order_qty + ", add_order_price=" + add_order_price + ", pay_flg=" + pay_flg
                + ", order_img=" + order_img + ", expect_date=" + expect_date + "]";
    }

    public DailyOrderInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: a long, an int, three strings, then the
     * ints, strings and doubles as they follow. A field added to one method must be added at the
     * same position in the other, or every later read picks up the wrong values. created and
     * modified are assigned directly, so they skip the Formatter.parsePHPTime conversion that
     * setCreated and setModified apply.
     */
    private DailyOrderInfo(Parcel source) {
        this._id = source.readLong();
        this.id = source.readInt();
        this.orderCode = ParcelUtils.readString(source);
        this.shopUserID = ParcelUtils.readString(source);
        this.memo = ParcelUtils.readString(source);

        this.status = source.readInt();
        this.addFlg = source.readInt();
        this.addOrderFlg = source.readInt();
        this.deleteFlg = source.readInt();

        this.cancelFlg = source.readInt();
        this.createdID = source.readInt();
        this.created = ParcelUtils.readString(source);
        this.modifiedID = source.readInt();

        this.modified = ParcelUtils.readString(source);
        this.billStatus = source.readInt();
        this.billFee = source.readDouble();
        this.fee = source.readDouble();

        this.received_fee = source.readDouble();
        this.express_price = source.readDouble();
        this.ht_order_qty = ParcelUtils.readString(source);
        this.add_order_price = source.readDouble();

        this.pay_flg = source.readInt();
        this.order_img = ParcelUtils.readString(source);
        this.expect_date = ParcelUtils.readString(source);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the private Parcel constructor; the two must
        // be changed together.
        dest.writeLong(this._id);
        dest.writeInt(this.id);
        ParcelUtils.writeString(dest, this.orderCode);

        ParcelUtils.writeString(dest, this.shopUserID);
        ParcelUtils.writeString(dest, this.memo);
        dest.writeInt(this.status);
        dest.writeInt(this.addFlg);

        dest.writeInt(this.addOrderFlg);
        dest.writeInt(this.deleteFlg);
        dest.writeInt(this.cancelFlg);
        dest.writeInt(this.createdID);

        ParcelUtils.writeString(dest, this.created);
        dest.writeInt(this.modifiedID);
        ParcelUtils.writeString(dest, this.modified);
        dest.writeInt(this.billStatus);

        dest.writeDouble(this.billFee);
        dest.writeDouble(this.fee);
        dest.writeDouble(this.received_fee);
        dest.writeDouble(this.express_price);

        ParcelUtils.writeString(dest, this.ht_order_qty);
        dest.writeDouble(this.add_order_price);
        dest.writeInt(this.pay_flg);
        ParcelUtils.writeString(dest, this.order_img);

        ParcelUtils.writeString(dest, this.expect_date);
    }

    /**
     * Used by the platform to rebuild orders from a Parcel through the private constructor;
     * newArray only allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<DailyOrderInfo> CREATOR = new Parcelable.Creator<DailyOrderInfo>() {
        @Override
        public DailyOrderInfo createFromParcel(Parcel source) {
            return new DailyOrderInfo(source);
        }

        @Override
        public DailyOrderInfo[] newArray(int size) {
            return new DailyOrderInfo[size];
        }
    };

    /**
     * Casts the BaseBean result so callers get a DailyOrderInfo without casting it themselves.
     */
    @Override
    public DailyOrderInfo parseJSON(JSONObject json) throws JSONException {
        return (DailyOrderInfo) super.parseJSON(json);
    }

    /**
     * Same narrowing cast as parseJSON, applied to the row the cursor is positioned on.
     */
    @Override
    public DailyOrderInfo parseCursor(Cursor c) {
        return (DailyOrderInfo) super.parseCursor(c);
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getShopUserID() {
        return shopUserID;
    }

    public void setShopUserID(String shopUserID) {
        this.shopUserID = shopUserID;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAddFlg() {
        return addFlg;
    }

    public void setAddFlg(int addFlg) {
        this.addFlg = addFlg;
    }

    public int getAddOrderFlg() {
        return addOrderFlg;
    }

    public void setAddOrderFlg(int addOrderFlg) {
        this.addOrderFlg = addOrderFlg;
    }

    public double getAdd_order_price() {
        return add_order_price;
    }

    public void setAdd_order_price(double add_order_price) {
        this.add_order_price = add_order_price;
    }

    public int getDeleteFlg() {
        return deleteFlg;
    }

    public void setDeleteFlg(int deleteFlg) {
        this.deleteFlg = deleteFlg;
    }

    public int getCancelFlg() {
        return cancelFlg;
    }

    public void setCancelFlg(int cancelFlg) {
        this.cancelFlg = cancelFlg;
    }

    /**
     * True only when cancelFlg is exactly 1; 0 and any other value, such as 2, count as not
     * canceled.
     */
    public boolean isCanceled() {
        return cancelFlg == 1;
    }

    public int getCreatedID() {
        return createdID;
    }

    public void setCreatedID(int createdID) {
        this.createdID = createdID;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        // Stores the result of Formatter.parsePHPTime rather than the argument, so getCreated can
        // return text that differs from what was passed in.
        this.created = Formatter.parsePHPTime(created);
    }

    public int getModifiedID() {
        return modifiedID;
    }

    public void setModifiedID(int modifiedID) {
        this.modifiedID = modifiedID;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        // Converts through Formatter.parsePHPTime like setCreated, so getModified returns the
        // converted value.
        this.modified = Formatter.parsePHPTime(modified);
    }

    public int getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(int billStatus) {
        this.billStatus = billStatus;
    }

    public double getBillFee() {
        return billFee;
    }

    public void setBillFee(double billFee) {
        this.billFee = billFee;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    /**
     * 已支付金额
     */
    public double getReceived_fee() {
        return received_fee;
    }

    public void setReceived_fee(double received_fee) {
        this.received_fee = received_fee;
    }

    public double getExpress_price() {
        return express_price;
    }

    public void setExpress_price(double express_price) {
        this.express_price = express_price;
    }

    public String getHt_order_qty() {
        return ht_order_qty;
    }

    public void setHt_order_qty(String ht_order_qty) {
        this.ht_order_qty = ht_order_qty;
    }

    /**
     * 在线支付标识 1为支付，0未支付
     */
    public int getPay_flg() {
        return pay_flg;
    }

    public void setPay_flg(int pay_flg) {
        this.pay_flg = pay_flg;
    }

    /**
     * Gives null for every field.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }
}
