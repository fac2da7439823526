/*
 * Holds one material line of an examine order, with category, material, quantity, price and audit
 * fields, and converts it between a Parcel, a JSON object and a database Cursor. The private
 * constructor, reached through CREATOR, and writeToParcel read and write the same sixteen fields
 * in one fixed order, so the two must always change together. JSON and Cursor loading go through
 * BaseBean's parseJSON and parseCursor, which this class only narrows to its own type. equals,
 * hashCode and toString work over most of the fields.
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
 * This class stands for one material line of an examine order.
 * It implements {@link Parcelable} for saving.
 */
@BeanClass
public class ExamineOrderDetailInfo extends BaseBean {

	//These are fields that stand for each column of table.
	
	/**
	 * The local database id.
	 */
	@Identity private long _id;
	
	
	private long id;
	
	/**
	 * The foreign key that represents for id of {@link ExamineOrderInfo}.
	 */
	@JSON("examine_id")
	private long examineID;
	
	@JSON("category_name")
	private String categoryName;
	
	@JSON("category_code")
	private String categoryCode;
	
	@JSON("material_id")
	private int materialID;
	
	@JSON("material_code")
	private String materialCode;
	
	@JSON("material_name")
	private String materialName;
	
	@JSON("distribution_num")
	private double distributionNum;
	
	/**
	 * the number stand for the examined result
	 */
	@JSON("examine_num")
	private double examineNum;
	
	
	private double price;
	
	@JSON("auto_flg")
	private int autoFlg;
	
	
	private String unit;
	
	@JSON("created_id")
	private int createdID;
	
	/**
	 * When set through setCreated this holds what Formatter.parsePHPTime returned rather than the
	 * raw text, but the Parcel constructor assigns it directly, so an unparcelled copy keeps
	 * whatever form was written.
	 */
	private String created;
	
	private String memo;
	
	public ExamineOrderDetailInfo(){
		
	}
	
	/**
	 * Reads the sixteen fields in exactly the order writeToParcel wrote them; a Parcel carries no
	 * field names, so adding, removing or reordering a field on one side only shifts every later
	 * value, for example reading a double where an int was written.
	 */
	private ExamineOrderDetailInfo(Parcel in){
		_id = in.readLong();
		
		id = in.readLong();
		
		examineID = in.readLong();
		
		// Strings go through ParcelUtils on both sides, so each read here must use the same helper
		// as its matching writeString call.
		categoryName = ParcelUtils.readString(in);
		
		categoryCode = ParcelUtils.readString(in);
		
		materialID = in.readInt();
		
		materialCode = ParcelUtils.readString(in);
		
		materialName = ParcelUtils.readString(in);
		
		distributionNum = in.readDouble();
		
		examineNum = in.readDouble();
		
		price = in.readDouble();
		
		autoFlg = in.readInt();
		
		unit = ParcelUtils.readString(in);
		
		createdID = in.readInt();
		
		created = ParcelUtils.readString(in);
		
		memo = ParcelUtils.readString(in);
	}
	

	/**
	 * Writes the fields in the order the private constructor reads them; flags is not used because
	 * no field is itself Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		
		dest.writeLong(id);
		
		dest.writeLong(examineID);
		
		ParcelUtils.writeString(dest, categoryName);
		
		ParcelUtils.writeString(dest, categoryCode);
		
		dest.writeInt(materialID);
		
		ParcelUtils.writeString(dest, materialCode);
		
		ParcelUtils.writeString(dest, materialName);
		
		dest.writeDouble(distributionNum);
		
		dest.writeDouble(examineNum);
		
		dest.writeDouble(price);
		
		dest.writeInt(autoFlg);
		
		ParcelUtils.writeString(dest, unit);
		
		dest.writeInt(createdID);
		
		ParcelUtils.writeString(dest, created);
		
		ParcelUtils.writeString(dest, memo);
	}

	
	/**
	 * This field that implements {@link Parcelable.Creator}, it is used to create object from {@link Parcel}.
	 * 
	 */
	public static final Parcelable.Creator<ExamineOrderDetailInfo> CREATOR = new Parcelable.Creator<ExamineOrderDetailInfo>() {

		// Called by the platform when rebuilding an instance from a Parcel; it hands straight off
		// to the private constructor.
		@Override
		public ExamineOrderDetailInfo createFromParcel(Parcel in) {
			return new ExamineOrderDetailInfo(in);
		}

		// Builds the typed array the platform needs when unparcelling arrays; its elements start
		// as null.
		@Override
		public ExamineOrderDetailInfo[] newArray(int size) {
			return new ExamineOrderDetailInfo[size];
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
	 * Combines id and materialCode, both compared by equals, so equal details share a hash code.
	 */
	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its high half into its low half; for id 5 and
		// a null materialCode this gives 31 * 5 + 0 = 155.
		return 31 * (int) (id ^ (id >>> 32)) + (materialCode == null ? 0 : materialCode.hashCode());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ExamineOrderDetailInfo)) return false;
		
		ExamineOrderDetailInfo that = (ExamineOrderDetailInfo) o;
		// Strings are compared with TextUtils.equals, so two nulls match; _id, autoFlg and unit
		// are left out, so two details differing only in those are equal, and the doubles are
		// compared with ==.
		return this.id == that.id && this.examineID == that.examineID
				&& TextUtils.equals(this.categoryName, that.categoryName)
				&& TextUtils.equals(this.categoryCode, that.categoryCode)
				&& this.materialID == that.materialID
				&& TextUtils.equals(this.materialCode, that.materialCode)
				&& TextUtils.equals(this.materialName, that.materialName)
				&& this.distributionNum == that.distributionNum
				&& this.examineNum == that.examineNum
				&& this.price == that.price
				&& this.createdID == that.createdID
				&& TextUtils.equals(this.created, that.created)
				&& TextUtils.equals(this.memo, that.memo);
	}
	
	/**
	 * Lists every field except autoFlg, for logging, starting with the fully qualified class name.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getName())
				.append("[_id=").append(_id)
				.append("id=").append(id)
				.append(", examineID=").append(examineID)
				.append(", categoryName=").append(categoryName)
				.append(", categoryCode=").append(categoryCode)
				.append(", materialID=").append(materialID)
				.append(", materialCode=").append(materialCode)
				.append(", materialName=").append(materialName)
				.append(", distributionNum=").append(distributionNum)
				.append(", examineNum=").append(examineNum)
				.append(", price=").append(price)
				.append(", unit=").append(unit)
				.append(", createdID=").append(createdID)
				.append(", created=").append(created)
				.append(", memo=").append(memo)
				.append("]")
				.toString();
	}
	
	
	/**
	 * Narrows BaseBean's parseJSON result to this type so callers need no cast; a
	 * ClassCastException follows if the superclass returns any other type.
	 */
	@Override
	public ExamineOrderDetailInfo parseJSON(JSONObject json) throws JSONException {
		return (ExamineOrderDetailInfo) super.parseJSON(json);
	}
	
	/**
	 * Same narrowing as parseJSON, for the Cursor path.
	 */
	@Override
	public ExamineOrderDetailInfo parseCursor(Cursor c) {
		return (ExamineOrderDetailInfo) super.parseCursor(c);
	}


	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getExamineID() {
		return examineID;
	}

	public void setExamineID(long examineID) {
		this.examineID = examineID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public int getMaterialID() {
		return materialID;
	}

	public void setMaterialID(int materialID) {
		this.materialID = materialID;
	}

	public String getMaterialCode() {
		return materialCode;
	}

	public void setMaterialCode(String materialCode) {
		this.materialCode = materialCode;
	}

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public double getDistributionNum() {
		return distributionNum;
	}

	public void setDistributionNum(double distributionNum) {
		this.distributionNum = distributionNum;
	}

	public double getExamineNum() {
		return examineNum;
	}

	public void setExamineNum(double examineNum) {
		this.examineNum = examineNum;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getAutoFlg() {
		return autoFlg;
	}
	
	/**
	 * Only autoFlg 1 counts as automatic; 0 or any other value gives false.
	 */
	public boolean isAuto(){
		return autoFlg == 1;
	}

	public void setAutoFlg(int autoFlg) {
		this.autoFlg = autoFlg;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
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
	 * Stores the result of Formatter.parsePHPTime instead of the argument, so getCreated may not
	 * return the string that was passed in.
	 */
	public void setCreated(String created) {
		this.created = Formatter.parsePHPTime(created);
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}


	@Override
	protected Cursor getFieldCursor(Field field) {
		//the field are all primary data type, so we don't need a specific cursor.
		return null;
	}
	
}
