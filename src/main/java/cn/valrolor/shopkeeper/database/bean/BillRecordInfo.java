/*
 * Holds one record with a bill_id, a price, a pay_type, an io_type and an opt_time, filled by
 * BaseBean's JSON and cursor parsing and passed between components as an Android Parcel.
 * writeToParcel and the private Parcel constructor share one fixed field order, and CREATOR is the
 * only route into that constructor. equals covers every field except _id, and hashCode uses only
 * id and bill_record_code, so equal records always hash alike.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class BillRecordInfo extends BaseBean {

    @Identity
    private long _id;

    @JSON(value = "id")
    private int id;

    @JSON(value = "bill_record_code")
    private String bill_record_code;

    @JSON(value = "bill_id")
    private int bill_id;

    @JSON(value = "pay_type")
    private String pay_type;

    @JSON(value = "io_type")
    private int io_type;

    @JSON(value = "price")
    private double price;

    @JSON(value = "opt_time")
    private String opt_time;

    public BillRecordInfo() {
    }

    /**
     * Answers null for any field, so no field of a record gets its own cursor.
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

    public String getBill_record_code() {
        return bill_record_code;
    }

    public void setBill_record_code(String bill_record_code) {
        this.bill_record_code = bill_record_code;
    }

    public int getBill_id() {
        return bill_id;
    }

    public void setBill_id(int bill_id) {
        this.bill_id = bill_id;
    }

    public String getPay_type() {
        return pay_type;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }
    
    public int getIO_type() {
        return io_type;
    }

    public void setIO_type(int io_type) {
        this.io_type = io_type;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getOpt_time() {
        return opt_time;
    }

    public void setOpt_time(String opt_time) {
        this.opt_time = opt_time;
    }

    /**
     * Combines id and bill_record_code, both compared by equals, so equal records share a hash code.
     */
    @Override
    public int hashCode() {
        // Example: id 3 and bill_record_code "A" give 31 * 3 + "A".hashCode(), that is 93 + 65 =
        // 158.
        return 31 * id + (bill_record_code == null ? 0 : bill_record_code.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof BillRecordInfo)) {
            return false;
        }

        BillRecordInfo another = (BillRecordInfo) o;
        // Strings compare through TextUtils.equals, which treats two nulls as equal; price uses
        // ==, so a NaN price never matches, not even its own copy.
        return id == another.id
                && TextUtils.equals(bill_record_code,another.bill_record_code)
                && bill_id == another.bill_id
                && TextUtils.equals(pay_type, another.pay_type)
                && io_type == another.io_type
                && price == another.price
                && TextUtils.equals(opt_time, another.opt_time);
    }

    @Override
    public String toString() {
        return getClass().getName()
                + "[_id=" + _id
                + ", id=" + id
                + ", bill_record_code="+bill_record_code
                + ", bill_id=" + bill_id
                + ", pay_type=" + pay_type
                + ", io_type=" + io_type
                + ", price=" + price
                + ", opt_time" + opt_time
                + "]";
    }

    @Override
    public BillRecordInfo parseJSON(JSONObject json) throws JSONException {
        // BaseBean does the parsing; the cast throws ClassCastException if it returns something
        // other than a BillRecordInfo.
        return (BillRecordInfo) super.parseJSON(json);
    }

    @Override
    public BillRecordInfo parseCursor(Cursor c) {
        return (BillRecordInfo) super.parseCursor(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is long, int, string, int, string, int, double, string; the constructor below
        // must read the same types in the same order.
        dest.writeLong(_id);
        dest.writeInt(id);
        ParcelUtils.writeString(dest, bill_record_code);
        dest.writeInt(bill_id);
        ParcelUtils.writeString(dest, pay_type);
        dest.writeInt(io_type);
        dest.writeDouble(price);
        ParcelUtils.writeString(dest, opt_time);
    }

    /**
     * Private and reached only through CREATOR; reading any field out of order would shift every
     * value after it.
     */
    private BillRecordInfo(Parcel in) {
        _id = in.readLong();
        id = in.readInt();
        bill_record_code = ParcelUtils.readString(in);
        bill_id = in.readInt();
        pay_type = ParcelUtils.readString(in);
        io_type = in.readInt();
        price = in.readDouble();
        opt_time = ParcelUtils.readString(in);
    }

    public static final Parcelable.Creator<BillRecordInfo> CREATOR = new Parcelable.Creator<BillRecordInfo>() {
        @Override
        public BillRecordInfo createFromParcel(Parcel source) {
            return new BillRecordInfo(source);
        }
        @Override
        public BillRecordInfo[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new BillRecordInfo[size];
        }
    };

}
