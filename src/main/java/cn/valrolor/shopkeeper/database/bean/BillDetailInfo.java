/*
 * Holds one line of a bill: content, quantity num, unit, price, the bill_id it belongs to and its
 * idx within that bill, each read from the JSON key of the same name. Parsing from JSON or a
 * cursor is delegated to BaseBean with a narrowed return type. Instances are Parcelable, equals
 * compares every field except _id, and hashCode combines id and bill_id.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;
import com.pridevel.util.ParcelUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单详情的内容 单品
 * 
 */

public class BillDetailInfo extends BaseBean {

    /**
     * Identity column for BaseBean; it is left out of equals and hashCode, so the same item before
     * and after storage compares equal.
     */
    @Identity
    private long _id;
    @com.pridevel.annotation.JSON("id")
    private int id;
    @com.pridevel.annotation.JSON("content")
    private String content;
    @com.pridevel.annotation.JSON("num")
    private double num;
    @com.pridevel.annotation.JSON("unit")
    private String unit;
    @com.pridevel.annotation.JSON("price")
    private double price;
    @com.pridevel.annotation.JSON("bill_id")
    private int bill_id;
    /** 账单中索引 **/
    @com.pridevel.annotation.JSON("idx")
    private int idx;

    /**
     * Rebuilds an item through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BillDetailInfo> CREATOR = new Parcelable.Creator<BillDetailInfo>() {
        @Override
        public BillDetailInfo createFromParcel(Parcel in) {
            return new BillDetailInfo(in);
        }

        @Override
        public BillDetailInfo[] newArray(int size) {
            return new BillDetailInfo[size];
        }
    };

    public BillDetailInfo() {

    }

    /**
     * Strings are read with com.pridevel.util.ParcelUtils while writeToParcel writes them with
     * cn.valrolor.shopkeeper.util.ParcelUtils, so both helpers must use the same string layout.
     * Field order must also match writeToParcel exactly.
     */
    private BillDetailInfo(Parcel in) {
        this._id = in.readLong();
        this.id = in.readInt();
        this.content = ParcelUtils.readString(in);
        this.num = in.readDouble();
        this.unit = ParcelUtils.readString(in);
        this.price = in.readDouble();
        this.bill_id = in.readInt();
        this.idx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Eight values in fixed order: long, int, string, double, string, double, int, int.
        out.writeLong(this._id);
        out.writeInt(this.id);
        cn.valrolor.shopkeeper.util.ParcelUtils.writeString(out, this.content);
        out.writeDouble(this.num);
        cn.valrolor.shopkeeper.util.ParcelUtils.writeString(out, this.unit);
        out.writeDouble(this.price);
        out.writeInt(this.bill_id);
        out.writeInt(this.idx);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Combines id and bill_id, both compared by equals, so equal items share a hash code.
     */
    @Override
    public int hashCode() {
        // Example: id 5 and bill_id 2 give 31*5+2 = 157.
        return 31 * id + bill_id;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BillDetailInfo)) {
            return false;
        }

        BillDetailInfo bill = (BillDetailInfo) obj;

        // Returns true only when id, content, num and unit all match and price, bill_id and idx
        // match too. TextUtils.equals treats two null strings as equal, and num and price use ==,
        // so any rounding difference makes items unequal.
        return !(!(this.id == bill.id &&
        TextUtils.equals(this.content, bill.content) && this.num == bill.num &&
        TextUtils.equals(this.unit, bill.unit)) || this.price != bill.price || this.bill_id != bill.bill_id || this.idx != bill.idx);
    }

    @Override
    public String toString() {
        // Includes _id, which equals ignores, so equal items can print differently.
        return this.getClass().getName() + "[_id=" + this._id + ", id=" + this.id + ", content=" + this.content +
                ", num=" + this.num + ", unit=" + this.unit + ", price=" + this.price + ",bill_id="
                + this.bill_id + ",idx=" + this.idx + "]";
    }

    @Override
    public BillDetailInfo parseJSON(JSONObject json) throws JSONException {
        // Narrows the return type so callers get a BillDetailInfo without a cast; the cast throws
        // ClassCastException if the base call returns another type.
        return (BillDetailInfo) super.parseJSON(json);
    }

    @Override
    public BillDetailInfo parseCursor(Cursor cursor) {
        // Same narrowing for a record read from a cursor.
        return (BillDetailInfo) super.parseCursor(cursor);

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getBill_id() {
        return bill_id;
    }

    public void setBill_id(int bill_id) {
        this.bill_id = bill_id;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    /**
     * Supplies no cursor for any field.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }

}
