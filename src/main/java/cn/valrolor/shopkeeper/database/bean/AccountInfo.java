/*
 * Holds one account record as a BaseBean read under the JSON name "Account", with @JSON giving the
 * key wherever it differs from the field name and @Identity marking _id. Instances cross component
 * boundaries as Parcelables, so the private Parcel constructor and writeToParcel must handle the
 * same fields in the same order. equals compares every field except _id and state. hashCode mixes
 * only guid and number, a subset of those fields, which keeps the two consistent.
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

@BeanClass
@JSON("Account")
public class AccountInfo extends BaseBean {

    /**
     * Values meant for state; setState accepts any int, and equals ignores state, so two accounts
     * that differ only in state compare equal.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_ORDER = 1;
    public static final int STATE_CALL = 2;

    /**
     * Parcelable requires this public static CREATOR; it rebuilds an account through the private
     * Parcel constructor and sizes arrays for bulk unparcelling.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

    /**
     * Identity column for BaseBean; it is left out of equals and hashCode, so a stored copy and a
     * fresh copy with the same content compare equal.
     */
    @Identity
    private long _id;
    /**
     * Together with number, this is the only input to hashCode. Changing either while the account
     * is a HashMap key or HashSet member leaves it filed under the old hash.
     */
    private String guid;
    @JSON("account_code")
    private String accountCode;
    private int number;
    @JSON("table_code")
    private String tableCode;
    @JSON("table_guid")
    private String tableGUID;
    private int state;
    @JSON("created_id")
    private int createdID;
    @JSON("created_user_id")
    private String createdUserID;
    /**
     * created and checkedOut are kept as plain strings; nothing in this class parses or reformats
     * them.
     */
    private String created;
    @JSON("checkoutid")
    private int checkoutID;
    @JSON("checkout_user_id")
    private String checkoutUserID;
    @JSON("checkedout")
    private String checkedOut;
    /**
     * Amounts are doubles compared with == in equals, so values that differ only by rounding, such
     * as 0.1+0.2 against 0.3, make two accounts unequal.
     */
    private double total;
    @JSON("serve_fee")
    private double serveFee;
    private double receivable;
    private double received;
    private double discount;
    private int wipedot;
    private double cash;
    @JSON("credit_card")
    private double creditCard;
    private double coupon;
    private double payment1;
    private double payment2;
    /**
     * printCount and openCashboxCount take part in equals, so incrementing either makes the
     * account unequal to a copy taken before.
     */
    @JSON("print_count")
    private int printCount;
    @JSON("open_cashbox_count")
    private int openCashboxCount;
    private String comment;

    /**
     * Leaves every field at its default, zero or null, so state starts equal to STATE_NEW.
     */
    public AccountInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: a long first, then strings, ints and
     * doubles interleaved. Adding, removing or moving a field in one method without the other
     * shifts every later read onto the wrong bytes.
     */
    private AccountInfo(Parcel in) {
        this._id = in.readLong();
        this.guid = ParcelUtils.readString(in);
        this.accountCode = ParcelUtils.readString(in);
        this.number = in.readInt();
        this.tableCode = ParcelUtils.readString(in);
        this.tableGUID = ParcelUtils.readString(in);
        this.state = in.readInt();
        this.createdID = in.readInt();
        this.createdUserID = ParcelUtils.readString(in);
        this.created = ParcelUtils.readString(in);
        this.checkoutID = in.readInt();
        this.checkoutUserID = ParcelUtils.readString(in);
        this.checkedOut = ParcelUtils.readString(in);
        this.total = in.readDouble();
        this.serveFee = in.readDouble();
        this.receivable = in.readDouble();
        this.received = in.readDouble();
        this.discount = in.readDouble();
        this.wipedot = in.readInt();
        this.cash = in.readDouble();
        this.creditCard = in.readDouble();
        this.coupon = in.readDouble();
        this.payment1 = in.readDouble();
        this.payment2 = in.readDouble();
        this.printCount = in.readInt();
        this.openCashboxCount = in.readInt();
        this.comment = ParcelUtils.readString(in);
    }

    /**
     * Writes 27 values. The type of each slot must match the read at the same position in the
     * Parcel constructor, since a Parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this._id);
        ParcelUtils.writeString(out, this.guid);
        ParcelUtils.writeString(out, this.accountCode);
        out.writeInt(this.number);
        ParcelUtils.writeString(out, this.tableCode);
        ParcelUtils.writeString(out, this.tableGUID);
        out.writeInt(this.state);
        out.writeInt(this.createdID);
        ParcelUtils.writeString(out, this.createdUserID);
        ParcelUtils.writeString(out, this.created);
        out.writeInt(this.checkoutID);
        ParcelUtils.writeString(out, this.checkoutUserID);
        ParcelUtils.writeString(out, this.checkedOut);
        out.writeDouble(this.total);
        out.writeDouble(this.serveFee);
        out.writeDouble(this.receivable);
        out.writeDouble(this.received);
        out.writeDouble(this.discount);
        out.writeInt(this.wipedot);
        out.writeDouble(this.cash);
        out.writeDouble(this.creditCard);
        out.writeDouble(this.coupon);
        out.writeDouble(this.payment1);
        out.writeDouble(this.payment2);
        out.writeInt(this.printCount);
        out.writeInt(this.openCashboxCount);
        ParcelUtils.writeString(out, this.comment);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Built only from fields that equals compares, so equal accounts share a hash code.
     */
    @Override
    public int hashCode() {
        int result = this.guid == null ? 0 : this.guid.hashCode();
        // Example: guid "A" hashes to 65 and number 3 gives 31*65+3 = 2018; a null guid
        // contributes 0, so the hash is then just number.
        return 31 * result + this.number;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // instanceof also rejects null, so equals(null) returns false, and it accepts subclasses
        // of AccountInfo.
        if (!(obj instanceof AccountInfo)) {
            return false;
        }

        AccountInfo account = (AccountInfo) obj;

        // The negated chain returns false at the first field that differs and true only when all
        // 25 compared fields match. TextUtils.equals treats two nulls as equal and a null against
        // a non-null string as different.
        return !(!TextUtils.equals(this.guid, account.guid) ||
                !TextUtils.equals(this.accountCode, account.accountCode) ||
                this.number != account.number ||
                !TextUtils.equals(this.tableCode, account.tableCode) ||
                !TextUtils.equals(this.tableGUID, account.tableGUID) ||
                this.createdID != account.createdID ||
                !TextUtils.equals(this.createdUserID, account.createdUserID) ||
                !TextUtils.equals(this.created, account.created) ||
                this.checkoutID != account.checkoutID ||
                !TextUtils.equals(this.checkoutUserID, account.checkoutUserID) ||
                !TextUtils.equals(this.checkedOut, account.checkedOut) ||
                this.total != account.total ||
                this.serveFee != account.serveFee ||
                this.receivable != account.receivable ||
                this.received != account.received ||
                this.discount != account.discount ||
                this.wipedot != account.wipedot ||
                this.cash != account.cash ||
                this.creditCard != account.creditCard ||
                this.coupon != account.coupon ||
                this.payment1 != account.payment1 ||
                this.payment2 != account.payment2 ||
                this.printCount != account.printCount ||
                this.openCashboxCount != account.openCashboxCount ||
                !TextUtils.equals(this.comment, account.comment));
    }

    /**
     * Supplies no cursor for any field, whatever field is asked for.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }

    @Override
    public String toString() {
        // Prints _id and state, which equals ignores, so two accounts that compare equal can still
        // print differently.
        return this.getClass().getName() + "[_id=" + this._id + ", guid=" + this.guid + ", accountGUID=" + this.accountCode +
                "number=" + this.number + ", tableCode=" + this.tableCode + ", tableGUID=" + this.tableGUID +
                ", state=" + this.state + ", createdID=" + this.createdID + ", createdUserID=" + this.createdUserID +
                ", created=" + this.created + ", checkoutID=" + this.checkoutID + ", checkoutUserID=" + this.checkoutUserID +
                ", checkedOut=" + this.checkedOut + ", total=" + this.total + ", serveFee=" + this.serveFee +
                ", receivable=" + this.receivable + ", received=" + this.received + ", discount=" + this.discount +
                ", wipedot=" + this.wipedot + ", cash=" + this.cash + ", creditCard=" + this.creditCard +
                ", coupon=" + this.coupon + ", payment1=" + this.payment1 + ", payment2=" + this.payment2 +
                ", printCount=" + this.printCount + ", openCashboxCount=" + this.openCashboxCount +
                ", comment=" + this.comment + "]";
    }

    /**
     * The getters and setters below store and return values as given, with no checks or
     * conversion.
     */
    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getTableGUID() {
        return tableGUID;
    }

    public void setTableGUID(String tableGUID) {
        this.tableGUID = tableGUID;
    }

    public int getState() {
        return state;
    }

    /**
     * Stores any int, including values outside the STATE_ constants.
     */
    public void setState(int state) {
        this.state = state;
    }

    public int getCreatedID() {
        return createdID;
    }

    public void setCreatedID(int createdID) {
        this.createdID = createdID;
    }

    public String getCreatedUserID() {
        return createdUserID;
    }

    public void setCreatedUserID(String createdUserID) {
        this.createdUserID = createdUserID;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Keeps the string as passed, unlike AnswerInfo.setCreated, which converts its argument first.
     */
    public void setCreated(String created) {
        this.created = created;
    }

    public int getCheckoutID() {
        return checkoutID;
    }

    public void setCheckoutID(int checkoutID) {
        this.checkoutID = checkoutID;
    }

    public String getCheckoutUserID() {
        return checkoutUserID;
    }

    public void setCheckoutUserID(String checkoutUserID) {
        this.checkoutUserID = checkoutUserID;
    }

    public String getCheckedOut() {
        return checkedOut;
    }

    public void setCheckedOut(String checkedOut) {
        this.checkedOut = checkedOut;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getServeFee() {
        return serveFee;
    }

    public void setServeFee(double serveFee) {
        this.serveFee = serveFee;
    }

    public double getReceivable() {
        return receivable;
    }

    public void setReceivable(double receivable) {
        this.receivable = receivable;
    }

    public double getReceived() {
        return received;
    }

    public void setReceived(double received) {
        this.received = received;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getWipedot() {
        return wipedot;
    }

    public void setWipedot(int wipedot) {
        this.wipedot = wipedot;
    }

    public double getCash() {
        return cash;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public double getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(double creditCard) {
        this.creditCard = creditCard;
    }

    public double getCoupon() {
        return coupon;
    }

    public void setCoupon(double coupon) {
        this.coupon = coupon;
    }

    public double getPayment1() {
        return payment1;
    }

    public void setPayment1(double payment1) {
        this.payment1 = payment1;
    }

    public double getPayment2() {
        return payment2;
    }

    public void setPayment2(double payment2) {
        this.payment2 = payment2;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public int getOpenCashboxCount() {
        return openCashboxCount;
    }

    public void setOpenCashboxCount(int openCashboxCount) {
        this.openCashboxCount = openCashboxCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
