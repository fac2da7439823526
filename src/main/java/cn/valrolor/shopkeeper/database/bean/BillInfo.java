/*
 * Holds one bill's codes, dates, amounts and integer flags, filled by BaseBean's JSON and cursor
 * parsing; the parseJSON and parseCursor overrides here only narrow BaseBean's result to BillInfo.
 * The same object is flattened into an Android Parcel by writeToParcel and rebuilt through
 * CREATOR, which calls the private Parcel constructor. That constructor reads fields in exactly
 * the order writeToParcel writes them, so the two must always change together. Equality covers
 * every field except _id, and hashCode mixes only id and bill_code, a subset of those fields, so
 * bills that are equal always hash alike. isDeleted is derived from delete_flg, which also has its
 * own getter and setter.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.BeanClass;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@BeanClass
@JSON(value = "Bill")
public class BillInfo extends BaseBean {

    /**
     * True only when delete_flg is exactly 1; 0, 2, -1 or the default 0 of a freshly constructed
     * bill all read as not deleted.
     */
    public boolean isDeleted() {
        return delete_flg == 1;
    }

    @Identity
    private long _id;

    private int id;

    @JSON(value = "order_code")
    private String order_code;

    @JSON(value = "bill_code")
    private String bill_code;

    @JSON(value = "ext_saleid")
    private String ext_saleid;

    @JSON(value = "erp_danbie")
    private String erp_danbie;

    @JSON(value = "danbie")
    private String danbie;

    @JSON(value = "receive_pc")
    private String pici;

    @JSON(value = "order_date")
    private String order_date;

    @JSON(value = "bill_type")
    private String bill_type;

    @JSON(value = "bill_obj_type")
    private String bill_obj_type;

    @JSON(value = "express_price")
    private double express_price;

    @JSON(value = "ht_order_qty")
    private String ht_order_qty;

    @JSON(value = "add_order_price")
    private double add_order_price;

    @JSON(value = "fee")
    private double fee;

    @JSON(value = "received_fee")
    private double received_fee;

    @JSON(value = "refund_price")
    private double refund_price;
    
    @JSON(value = "status")
    private int status;

    @JSON(value = "pay_flg")
    private int pay_flg;

    @JSON(value = "io_type")
    private int io_type;

    @JSON(value = "delete_flg")
    private int delete_flg;

    @JSON(value = "order_cancel_flg")
    private int order_cancel_flg;

    @JSON(value = "disable_pay")
    private int disable_pay;

    @JSON(value = "shop_confirm")
    private int shop_confirm;

    public BillInfo() {
    }

    /**
     * Answers null whatever field is asked for, so no field of a bill is given its own cursor.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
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

    public String getBill_code() {
        return bill_code;
    }

    public void setBill_code(String bill_code) {
        this.bill_code = bill_code;
    }

    public String getExt_saleid() {
        return ext_saleid;
    }

    public void setExt_saleid(String ext_saleid) {
        this.ext_saleid = ext_saleid;
    }

    public String getErp_danbie() {
        return erp_danbie;
    }

    public void setErp_danbie(String erp_danbie) {
        this.erp_danbie = erp_danbie;
    }

    public String getDanbie() {
        return danbie;
    }

    public void setDanbie(String danbie) {
        this.danbie = danbie;
    }

    public String getPici() {
        return pici;
    }

    public void setPici(String pici) {
        this.pici = pici;
    }

    public String getOrder_date() {
        return order_date;
    }

    public void setOrder_date(String order_date) {
        this.order_date = order_date;
    }

    public String getBill_type() {
        return bill_type;
    }

    public void setBill_type(String bill_type) {
        this.bill_type = bill_type;
    }

    public String getBill_obj_type() {
        return bill_obj_type;
    }

    public void setBill_obj_type(String bill_obj_type) {
        this.bill_obj_type = bill_obj_type;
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

    public double getAdd_order_price() {
        return add_order_price;
    }

    public void setAdd_order_price(double add_order_price) {
        this.add_order_price = add_order_price;
    }

    /**
     * getIo_type and getIO_type both read io_type, and setIo_type and setIO_type both write it, so
     * a value set through one spelling is seen through the other.
     */
    public int getIo_type() {
        return io_type;
    }

    public void setIo_type(int io_type) {
        this.io_type = io_type;
    }

    public int getDisable_pay() {
        return disable_pay;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getReceived_fee() {
        return received_fee;
    }

    /**
     * The parameter name differs from the field, but the value is stored in received_fee
     * unchanged.
     */
    public void setReceived_fee(double received_fee_flg) {
        this.received_fee = received_fee_flg;
    }

    public double getRefund_price() {
        return refund_price;
    }

    public void setRefund_price(double refund_price) {
        this.refund_price = refund_price;
    }
    
    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getPay_flg() {
        return pay_flg;
    }

    public void setPay_flg(int pay_flg) {
        this.pay_flg = pay_flg;
    }

    public int getIO_type() {
        return io_type;
    }

    public void setIO_type(int io_type) {
        this.io_type = io_type;
    }

    public int getDelete_flg() {
        return delete_flg;
    }

    public void setDelete_flg(int delete_flg) {
        this.delete_flg = delete_flg;
    }

    public int getOrder_cancel_flg() {
        return order_cancel_flg;
    }

    public void setOrder_cancel_flg(int order_cancel_flg) {
        this.order_cancel_flg = order_cancel_flg;
    }

    /**
     * Returns the same int as getDisable_pay; the value is not turned into a boolean, so callers
     * must test it against a number themselves.
     */
    public int isDisable_pay() {
        return disable_pay;
    }

    public void setDisable_pay(int disable_pay) {
        this.disable_pay = disable_pay;
    }

    public int getShop_confirm() {
        return shop_confirm;
    }

    public void setShop_confirm(int shop_confirm) {
        this.shop_confirm = shop_confirm;
    }

    /**
     * Combines id and bill_code, both compared by equals, so equal bills share a hash code.
     */
    @Override
    public int hashCode() {
        // Example: id 5 with a null bill_code gives 31 * 5 + 0 = 155; for large ids the
        // multiplication wraps around in int arithmetic, which only changes the hash value and
        // keeps it consistent with equals.
        return 31 * id + (bill_code == null ? 0 : bill_code.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        // A reference to the same object returns before the field-by-field comparison runs.
        if (this == o) {
            return true;
        }

        // instanceof also rejects null, and it lets an instance of a subclass compare equal to a
        // BillInfo whose fields match.
        if (!(o instanceof BillInfo)) {
            return false;
        }

        BillInfo another = (BillInfo) o;
        // String fields go through TextUtils.equals, so two nulls count as equal and null never
        // equals a non-null string; the five double amounts use ==, so a NaN in any of them makes
        // a bill unequal even to a copy of itself, while 0.0 and -0.0 match.
        return id == another.id
                && TextUtils.equals(order_code,another.order_code)
                && TextUtils.equals(bill_code, another.bill_code)
                && TextUtils.equals(ext_saleid, another.ext_saleid)
                && TextUtils.equals(erp_danbie, another.erp_danbie)
                && TextUtils.equals(danbie, another.danbie)
                && TextUtils.equals(pici, another.pici)
                && TextUtils.equals(order_date, another.order_date)
                && TextUtils.equals(bill_type, another.bill_type)
                && TextUtils.equals(bill_obj_type, another.bill_obj_type)
                && express_price == another.express_price
                && TextUtils.equals(ht_order_qty, another.ht_order_qty)
                && add_order_price == another.add_order_price
                && fee == another.fee
                && received_fee == another.received_fee
                && refund_price == another.refund_price
                && status == another.status
                && pay_flg == another.pay_flg
                && io_type == another.io_type
                && delete_flg == another.delete_flg
                && order_cancel_flg == another.order_cancel_flg
                && disable_pay == another.disable_pay
                && shop_confirm == another.shop_confirm;
    }

    @Override
    public String toString() {
        // Starts with the runtime class name, so a subclass prints its own name, and includes _id
        // even though equals ignores it.
        return getClass().getName()
                + "[_id=" + _id
                + ", id=" + id
                + ", order_code="+order_code
                + ", bill_code=" + bill_code
                + ", ext_saleid=" + ext_saleid
                + ", erp_danbie=" + erp_danbie
                + ", danbie=" + danbie
                + ", pici=" + pici
                + ", order_date=" + order_date
                + ", bill_obj_type=" + bill_obj_type
                + ", express_price=" + express_price
                + ", ht_order_qty=" + ht_order_qty
                + ", add_order_price=" + add_order_price
                + ", fee=" + fee
                + ", received_fee=" + received_fee
                + ", refund_price=" + refund_price
                + ", status=" + status
                + ", pay_flg=" + pay_flg
                + ", io_type=" + io_type
                + ", delete_flg" + delete_flg
                + ", order_cancel_flg" + order_cancel_flg
                + ", disable_pay" + disable_pay
                + ", shop_confirm" + shop_confirm
                + "]";
    }

    @Override
    public BillInfo parseJSON(JSONObject json) throws JSONException {
        // Parsing is done by BaseBean; the cast throws ClassCastException if the superclass hands
        // back an object that is not a BillInfo.
        return (BillInfo) super.parseJSON(json);
    }

    @Override
    public BillInfo parseCursor(Cursor c) {
        // Same narrowing as parseJSON: BaseBean reads the cursor and the result is cast to
        // BillInfo.
        return (BillInfo) super.parseCursor(c);
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire layout: long _id, int id, nine strings, then doubles, one
        // string and ints as listed; the Parcel constructor must read the same sequence, or every
        // later field is taken from the wrong position.
        dest.writeLong(_id);
        dest.writeInt(id);
        // Each string is written with ParcelUtils.writeString and read back with
        // ParcelUtils.readString, keeping one convention for both directions.
        ParcelUtils.writeString(dest, order_code);
        ParcelUtils.writeString(dest, bill_code);
        ParcelUtils.writeString(dest, ext_saleid);
        ParcelUtils.writeString(dest, erp_danbie);
        ParcelUtils.writeString(dest, danbie);
        ParcelUtils.writeString(dest, pici);
        ParcelUtils.writeString(dest, order_date);
        ParcelUtils.writeString(dest, bill_type);
        ParcelUtils.writeString(dest, bill_obj_type);
        dest.writeDouble(express_price);
        // ht_order_qty is a string sitting between two doubles, so moving it here means moving it
        // in the constructor too.
        ParcelUtils.writeString(dest, ht_order_qty);
        dest.writeDouble(add_order_price);
        dest.writeDouble(fee);
        dest.writeDouble(received_fee);
        dest.writeDouble(refund_price);
        dest.writeInt(status);
        dest.writeInt(pay_flg);
        dest.writeInt(io_type);
        dest.writeInt(delete_flg);
        dest.writeInt(order_cancel_flg);
        dest.writeInt(disable_pay);
        dest.writeInt(shop_confirm);
    }

    /**
     * Private, so a bill is rebuilt from a Parcel only through CREATOR; each read matches the
     * write at the same position in writeToParcel.
     */
    private BillInfo(Parcel in) {
        _id = in.readLong();
        id = in.readInt();
        order_code = ParcelUtils.readString(in);
        bill_code = ParcelUtils.readString(in);
        ext_saleid = ParcelUtils.readString(in);
        erp_danbie = ParcelUtils.readString(in);
        danbie = ParcelUtils.readString(in);
        pici = ParcelUtils.readString(in);
        order_date = ParcelUtils.readString(in);
        bill_type = ParcelUtils.readString(in);
        bill_obj_type = ParcelUtils.readString(in);
        express_price = in.readDouble();
        ht_order_qty = ParcelUtils.readString(in);
        add_order_price = in.readDouble();
        fee = in.readDouble();
        received_fee = in.readDouble();
        refund_price = in.readDouble();
        status = in.readInt();
        pay_flg = in.readInt();
        io_type = in.readInt();
        delete_flg = in.readInt();
        order_cancel_flg = in.readInt();
        disable_pay = in.readInt();
        shop_confirm = in.readInt();
    }

    /**
     * Lets Android rebuild bills from a Parcel; newArray only allocates, and its slots stay null
     * until the caller fills them.
     */
    public static final Parcelable.Creator<BillInfo> CREATOR = new Parcelable.Creator<BillInfo>() {
        @Override
        public BillInfo createFromParcel(Parcel source) {
            return new BillInfo(source);
        }
        @Override
        public BillInfo[] newArray(int size) {
            return new BillInfo[size];
        }
    };

}
