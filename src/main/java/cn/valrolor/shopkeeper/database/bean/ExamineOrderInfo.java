/*
 * Holds one examine order, with its codes, the shop, distribution and examine users, logistics
 * details, audit fields and an examined flag, and converts it between a Parcel, a JSON object and
 * a database Cursor. The private constructor, reached through CREATOR, and writeToParcel read and
 * write the same nineteen fields in one fixed order, so both must change together. JSON and Cursor
 * loading go through BaseBean, which this class only narrows to its own type. isExamined tests
 * status against STATUS_FINISHED, and setCreated and setModified pass their timestamps through
 * Formatter.parsePHPTime before storing them.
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
 * This class stands for information of an examine order.
 * It implements {@link Parcelable} for saving.
 */

@BeanClass
public class ExamineOrderInfo extends BaseBean {

	/**
	 * the constant variable that stand for the order is not examined
	 */
	public static final int STATUS_NEW = 0;
	/**
	 * the constant variable that stand for the order has done the examine
	 */
	public static final int STATUS_FINISHED = 1;
	
	//These are fields that stand for each column of table.
	
	/**
	 * The local database id.
	 */
	@Identity private long _id;

	@JSON("order_code")
	private String orderCode;
	
	@JSON("distributions_code")
	private String distributionsCode;
	
	/**
	 * to associate with the record on the server
	 */
	private long id;
	
	@JSON("examine_code")
	private String examineCode;
	
	/**
	 * the id of the shop user
	 */
	@JSON("shop_user_id")
	private int shopUserID;
	
	@JSON("shop_user_name")
	private String shopUserName;
	
	@JSON("distributions_user_id")
	private int distributionsUserID;
	
	@JSON("distributions_user_name")
	private String distributionsUserName;
	
	@JSON("examine_user_id")
	private int examineUserID;
	
	@JSON("examine_user_name")
	private String examineUserName;
	
	private String memo;
	
	@JSON("logistics_code")
	private String logisticsCode;
	
	@JSON("logistics_name")
	private String logisticsName;
	
	@JSON("created_id")
	private int createdID;
	
	/**
	 * created and modified hold Formatter.parsePHPTime output when set through their setters, but
	 * the Parcel constructor assigns both exactly as they were written.
	 */
	private String created;
	
	/**
	 * Annotated with the is_examined key; only the value STATUS_FINISHED (1) makes isExamined
	 * true, while STATUS_NEW (0) and any other value read as not examined.
	 */
	@JSON("is_examined")
	private int status;
	
	@JSON("modified_id")
	private int modifiedID;
	
	private String modified;
	
	public ExamineOrderInfo(){
		
	}
	
	/**
	 * Reads the nineteen fields in the order writeToParcel wrote them; the Parcel holds no names,
	 * so if the two string reads before id were swapped, orderCode and distributionsCode would
	 * silently trade values, and a type mismatch would misread every later field.
	 */
	private ExamineOrderInfo(Parcel in){
		_id = in.readLong();

		orderCode = ParcelUtils.readString(in);
		
		distributionsCode = ParcelUtils.readString(in);
		
		id = in.readLong();
		
		examineCode = ParcelUtils.readString(in);
		
		shopUserID = in.readInt();
		
		shopUserName = ParcelUtils.readString(in);
		
		distributionsUserID = in.readInt();
		
		distributionsUserName = ParcelUtils.readString(in);
		
		examineUserID = in.readInt();
		
		examineUserName = ParcelUtils.readString(in);
		
		memo = ParcelUtils.readString(in);
		
		logisticsCode = ParcelUtils.readString(in);
		
		logisticsName = ParcelUtils.readString(in);
		
		createdID = in.readInt();
		
		created = ParcelUtils.readString(in);
		
		// status travels as a plain int, so values other than the two constants survive a round
		// trip unchanged.
		status = in.readInt();
		
		modifiedID = in.readInt();
		
		modified = ParcelUtils.readString(in);
		
	}
	

	/**
	 * Writes the fields in the order the private constructor reads them; flags is not used because
	 * no field is itself Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		
		// Strings go through ParcelUtils here and in the constructor; both sides must use the same
		// helper for each string.
		ParcelUtils.writeString(dest, orderCode);
		
		ParcelUtils.writeString(dest, distributionsCode);
		
		dest.writeLong(id);
		
		ParcelUtils.writeString(dest, examineCode);
		
		dest.writeInt(shopUserID);
		
		ParcelUtils.writeString(dest, shopUserName);
		
		dest.writeInt(distributionsUserID);
		
		ParcelUtils.writeString(dest, distributionsUserName);
		
		dest.writeInt(examineUserID);
		
		ParcelUtils.writeString(dest, examineUserName);
		
		ParcelUtils.writeString(dest, memo);
		
		ParcelUtils.writeString(dest, logisticsCode);
		
		ParcelUtils.writeString(dest, logisticsName);
		
		dest.writeInt(createdID);
		
		ParcelUtils.writeString(dest, created);
		
		dest.writeInt(status);
		
		dest.writeInt(modifiedID);
		
		ParcelUtils.writeString(dest, modified);
		
	}

	
	/**
	 * This field that implements {@link Parcelable.Creator}, it is used to create object from {@link Parcel}.
	 * 
	 */
	public static final Parcelable.Creator<ExamineOrderInfo> CREATOR = new Parcelable.Creator<ExamineOrderInfo>() {

		// Called by the platform when rebuilding an order from a Parcel; it hands straight off to
		// the private constructor.
		@Override
		public ExamineOrderInfo createFromParcel(Parcel in) {
			return new ExamineOrderInfo(in);
		}

		// Builds the typed array needed when unparcelling arrays; its elements start as null.
		@Override
		public ExamineOrderInfo[] newArray(int size) {
			return new ExamineOrderInfo[size];
		}
		
	};

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Combines id and examineCode, both compared by equals, so equal orders share a hash code.
	 */
	@Override
	public int hashCode() {
		// For id 4294967297, whose high and low 32-bit halves are both 1, the XOR fold gives 0, so
		// the hash reduces to examineCode's hash, or 0 when examineCode is null.
		return 31 * (int) (id ^ (id >>> 32)) + (examineCode == null ? 0 : examineCode.hashCode());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ExamineOrderInfo)) return false;
		
		ExamineOrderInfo that = (ExamineOrderInfo) o;
		// Strings are compared with TextUtils.equals, so two nulls match; _id, examineUserID and
		// examineUserName are left out, so orders differing only in those are equal.
		return TextUtils.equals(this.orderCode, that.orderCode)
				&& TextUtils.equals(this.distributionsCode, that.distributionsCode)
				&& this.id == that.id
				&& TextUtils.equals(this.examineCode, that.examineCode)
				&& this.shopUserID == that.shopUserID
				&& TextUtils.equals(this.shopUserName, that.shopUserName)
				&& this.distributionsUserID == that.distributionsUserID
				&& TextUtils.equals(this.distributionsUserName, that.distributionsUserName)
				&& TextUtils.equals(this.memo, that.memo)
				&& TextUtils.equals(this.logisticsCode, that.logisticsCode)
				&& TextUtils.equals(this.logisticsName, that.logisticsName)
				&& this.createdID == that.createdID
				&& TextUtils.equals(this.created, that.created)
				&& this.status == that.status
				&& this.modifiedID == that.modifiedID
				&& TextUtils.equals(this.modified, that.modified);
	}
	
	/**
	 * Prints every field except examineUserID and examineUserName, with status placed after
	 * shopUserName rather than in declaration order.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getName())
				.append("[_id=").append(_id)
				.append(", id=").append(id)
				.append(", orderCode=").append(orderCode)
				.append(", distributionsCode=").append(distributionsCode)
				.append(", examineCode=").append(examineCode)
				.append(", shopUserID=").append(shopUserID)
				.append(", shopUserName=").append(shopUserName)
				.append(", status=").append(status)
				.append(", distributionsUserID=").append(distributionsUserID)
				.append(", distributionsUserName=").append(distributionsUserName)
				.append(", memo=").append(memo)
				.append(", logisticsCode=").append(logisticsCode)
				.append(", logisticsName=").append(logisticsName)
				.append(", createdID=").append(createdID)
				.append(", created=").append(created)
				.append(", modifiedID=").append(modifiedID)
				.append(", modified=").append(modified)
				.append("]")
				.toString();
	}
	
	
	/**
	 * Narrows BaseBean's parseJSON result to this type; a ClassCastException follows if the
	 * superclass returns any other type.
	 */
	@Override
	public ExamineOrderInfo parseJSON(JSONObject json) throws JSONException {
		return (ExamineOrderInfo) super.parseJSON(json);
	}
	
	/**
	 * Same narrowing as parseJSON, for the Cursor path.
	 */
	@Override
	public ExamineOrderInfo parseCursor(Cursor c) {
		return (ExamineOrderInfo) super.parseCursor(c);
	}


	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getDistributionsCode() {
		return distributionsCode;
	}

	public void setDistributionsCode(String distributionsCode) {
		this.distributionsCode = distributionsCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getExamineCode() {
		return examineCode;
	}

	public void setExamineCode(String examineCode) {
		this.examineCode = examineCode;
	}

	public int getShopUserID() {
		return shopUserID;
	}

	public void setShopUserID(int shopUserID) {
		this.shopUserID = shopUserID;
	}

	public String getShopUserName() {
		return shopUserName;
	}

	public void setShopUserName(String shopUserName) {
		this.shopUserName = shopUserName;
	}

	public int getDistributionsUserID() {
		return distributionsUserID;
	}

	public void setDistributionsUserID(int distributionsUserID) {
		this.distributionsUserID = distributionsUserID;
	}

	public String getDistributionsUserName() {
		return distributionsUserName;
	}

	public void setDistributionsUserName(String distributionsUserName) {
		this.distributionsUserName = distributionsUserName;
	}

	public int getExamineUserID() {
		return examineUserID;
	}

	public void setExamineUserID(int examineUserID) {
		this.examineUserID = examineUserID;
	}

	public String getExamineUserName() {
		return examineUserName;
	}

	public void setExamineUserName(String examineUserName) {
		this.examineUserName = examineUserName;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getLogisticsCode() {
		return logisticsCode;
	}

	public void setLogisticsCode(String logisticsCode) {
		this.logisticsCode = logisticsCode;
	}

	public String getLogisticsName() {
		return logisticsName;
	}

	public void setLogisticsName(String logisticsName) {
		this.logisticsName = logisticsName;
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

	/**
	 * Stores Formatter.parsePHPTime's result, not the argument, so getCreated may differ from what
	 * was passed in.
	 */
	public void setCreated(String created) {
		this.created = Formatter.parsePHPTime(created);
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * True only when status equals STATUS_FINISHED.
	 */
	public boolean isExamined(){
		return status == STATUS_FINISHED;
	}

	public void setStatus(int status) {
		this.status = status;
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

	/**
	 * Like setCreated, this stores the converted value, so getModified may not return the original
	 * string.
	 */
	public void setModified(String modified) {
		this.modified = Formatter.parsePHPTime(modified);
	}


	@Override
	protected Cursor getFieldCursor(Field field) {
		//the field are all primary data type, so we don't need a specific cursor.
		return null;
	}
	
}
