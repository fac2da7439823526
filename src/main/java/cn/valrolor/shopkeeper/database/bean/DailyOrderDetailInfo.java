/*
 * Holds one order detail line: the material and its category, the applied, confirmed, added and
 * fixed quantities, prices, flags, audit fields, split counts and a JSON array of per-date splits.
 * It fills from JSON and cursors through BaseBean's parseJSON and parseCursor, and travels between
 * components as an Android Parcel. The Parcel constructor must read fields in the same order
 * writeToParcel writes them. The split array crosses the Parcel as JSON text, and
 * getOrderSplitFormatString turns it into one display line for each split with a positive fix_num.
 * The created and modified setters store the result of Formatter.parsePHPTime rather than the raw
 * text.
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
import com.pridevel.annotation.Database;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@BeanClass
@JSON("OrderDetail")
public class DailyOrderDetailInfo extends BaseBean {

	/**
	 * Neither equals nor hashCode uses _id, so two rows that differ only here count as equal.
	 */
	@Identity
	private long _id;
	private int id;
	/**
	 * The annotation value, not the field name, is the JSON key, so each annotated field binds to
	 * the snake_case key shown.
	 */
	@JSON("order_id")
	private int orderID;
	@JSON("category_name")
	private String categoryName;
	@JSON("category_code")
	private String categoryCode;
	@JSON("category_sort")
	private String categorySort;
	@JSON("material_id")
	private int materialID;
	@JSON("material_code")
	private String materialCode;
	@JSON("material_name")
	private String materialName;
	private String guid;
	@JSON("apply_num")
	private double applyNum;
	/**
	 * The key is spelled "comfirm_num", as is "add_num_comfirm", and the field names follow that
	 * spelling; only the toString labels say "confirm".
	 */
	@JSON("comfirm_num")
	private double comfirmNum;
	@JSON("add_num")
	private double addNum;
	@JSON("add_num_comfirm")
	private double addNumComfirm;
	@JSON("fix_num")
	private double fixNum;
	private double price;
	@JSON("auto_flg")
	private int autoFlg;
	@JSON("delete_flg")
	private int deleteFlg;
	private String unit;
	@JSON("created_id")
	private int createdID;
	private String created;
	@JSON("modified_id")
	private int modifiedID;
	private String modified;
	private double org_price;
	private String memo;
	private int max_num_split;
	private int num_split;
	@JSON("order_splits")
	@Database(value = "order_splits", saveAsString = true)
	private JSONArray order_splits;

	public DailyOrderDetailInfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; every read after a mismatch would land on
	 * the wrong value.
	 */
	private DailyOrderDetailInfo(Parcel source) {
		_id = source.readLong();
		id = source.readInt();
		orderID = source.readInt();
		categoryName = ParcelUtils.readString(source);
		categoryCode = ParcelUtils.readString(source);
		categorySort = ParcelUtils.readString(source);
		materialID = source.readInt();
		materialCode = ParcelUtils.readString(source);
		materialName = ParcelUtils.readString(source);
		guid = ParcelUtils.readString(source);
		applyNum = source.readDouble();
		comfirmNum = source.readDouble();
		addNum = source.readDouble();
		addNumComfirm = source.readDouble();
		fixNum = source.readDouble();
		price = source.readDouble();
		autoFlg = source.readInt();
		deleteFlg = source.readInt();
		unit = ParcelUtils.readString(source);
		createdID = source.readInt();
		created = ParcelUtils.readString(source);
		modifiedID = source.readInt();
		modified = ParcelUtils.readString(source);
		org_price = source.readDouble();
		memo = ParcelUtils.readString(source);
		max_num_split = source.readInt();
		num_split = source.readInt();
		// An empty string, which is how writeToParcel encodes a null array, leaves order_splits
		// null. Text that fails to parse prints a stack trace and also leaves it null, so one bad
		// array does not stop the rest of the object from loading.
		try {
			String order_split = ParcelUtils.readString(source);
			if (!TextUtils.isEmpty(order_split)) {
				order_splits = new JSONArray(order_split);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			order_splits = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(id);
		dest.writeInt(orderID);
		ParcelUtils.writeString(dest, categoryName);
		ParcelUtils.writeString(dest, categoryCode);
		ParcelUtils.writeString(dest, categorySort);
		dest.writeInt(materialID);
		ParcelUtils.writeString(dest, materialCode);
		ParcelUtils.writeString(dest, materialName);
		ParcelUtils.writeString(dest, guid);
		dest.writeDouble(applyNum);
		dest.writeDouble(comfirmNum);
		dest.writeDouble(addNum);
		dest.writeDouble(addNumComfirm);
		dest.writeDouble(fixNum);
		dest.writeDouble(price);
		dest.writeInt(autoFlg);
		dest.writeInt(deleteFlg);
		ParcelUtils.writeString(dest, unit);
		dest.writeInt(createdID);
		ParcelUtils.writeString(dest, created);
		dest.writeInt(modifiedID);
		ParcelUtils.writeString(dest, modified);
		dest.writeDouble(org_price);
		ParcelUtils.writeString(dest, memo);
		dest.writeInt(max_num_split);
		dest.writeInt(num_split);
		// A null array is written as "" so the string slot is always present; the Parcel
		// constructor turns "" back into null.
		ParcelUtils.writeString(dest, order_splits == null ? "" : order_splits
				.toString());
	}

	@Override
	protected Cursor getFieldCursor(Field f) {
		// Returns null for every field, so no field is given a cursor of its own.
		return null;
	}

	/**
	 * Combines id and materialCode, both compared by equals, so equal details share a hash code.
	 */
	@Override
	public int hashCode() {
		return 31 * id + (materialCode == null ? 0 : materialCode.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof DailyOrderDetailInfo)) {
			return false;
		}

		DailyOrderDetailInfo _compare = (DailyOrderDetailInfo) o;

		// Strings go through TextUtils.equals, so two nulls match. The split arrays are compared
		// by their JSON text, so a null array matches only another null array.
		return id == _compare.id
				&& orderID == _compare.orderID
				&& TextUtils.equals(categoryName, _compare.categoryName)
				&& TextUtils.equals(categoryCode, _compare.categoryCode)
				&& TextUtils.equals(categorySort, _compare.categorySort)
				&& materialID == _compare.materialID
				&& TextUtils.equals(materialCode, _compare.materialCode)
				&& TextUtils.equals(materialName, _compare.materialName)
				&& applyNum == _compare.applyNum
				&& comfirmNum == _compare.comfirmNum
				&& addNum == _compare.addNum
				&& addNumComfirm == _compare.addNumComfirm
				&& fixNum == _compare.fixNum
				&& price == _compare.price
				&& autoFlg == _compare.autoFlg
				&& deleteFlg == _compare.deleteFlg
				&& TextUtils.equals(unit, _compare.unit)
				&& createdID == _compare.createdID
				&& TextUtils.equals(created, _compare.created)
				&& modifiedID == _compare.modifiedID
				&& TextUtils.equals(modified, _compare.modified)
				&& org_price == _compare.org_price
				&& TextUtils.equals(memo, _compare.memo)
				&& max_num_split == _compare.max_num_split
				&& num_split == _compare.num_split
				&& TextUtils
						.equals(order_splits == null ? null : order_splits.toString(),
								_compare.order_splits == null ? null : _compare.order_splits.toString());
	}

	@Override
	public String toString() {
		// Prints _id even though equals ignores it. The comfirm fields are printed under "confirm"
		// labels, and the last four fields have no "=" after their names.
		return new StringBuilder()
				.append(getClass().getName())
				.append("[")
				.append("_id=")
				.append(_id)
				.append(", ")
				.append("id=")
				.append(id)
				.append(", ")
				.append("orderID=")
				.append(orderID)
				.append(", ")
				.append("categoryName=")
				.append(categoryName)
				.append(", ")
				.append("categoryCode=")
				.append(categoryCode)
				.append(", ")
				.append("categorySort=")
				.append(categorySort)
				.append(", ")
				.append("materialID=")
				.append(materialID)
				.append(", ")
				.append("materialCode=")
				.append(materialCode)
				.append(", ")
				.append("materialName=")
				.append(materialName)
				.append(", ")
				.append("applyNum=")
				.append(applyNum)
				.append(", ")
				.append("confirmNum=")
				.append(comfirmNum)
				.append(", ")
				.append("addNum=")
				.append(addNum)
				.append(", ")
				.append("addNumConfirm=")
				.append(addNumComfirm)
				.append(", ")
				.append("fixNum=")
				.append(fixNum)
				.append(", ")
				.append("price=")
				.append(price)
				.append(", ")
				.append("autoFlg=")
				.append(autoFlg)
				.append(", ")
				.append("deleteFlg=")
				.append(deleteFlg)
				.append(", ")
				.append("unit=")
				.append(unit)
				.append(", ")
				.append("createdID=")
				.append(createdID)
				.append(", ")
				.append("created=")
				.append(created)
				.append(", ")
				.append("modifiedID=")
				.append(modifiedID)
				.append(", ")
				.append("modified=")
				.append(modified)
				.append(", ")
				.append("org_price")
				.append(org_price)
				.append(", ")
				.append("memo")
				.append(memo)
				.append(", ")
				.append("max_num_split")
				.append(max_num_split)
				.append(", ")
				.append("num_split")
				.append(num_split)
				.append(", ")
				.append("order_splits")
				.append(order_splits).append("]").toString();
	}

	@Override
	public DailyOrderDetailInfo parseJSON(JSONObject object)
			throws JSONException {
		// Delegates to BaseBean and narrows the result so callers get a DailyOrderDetailInfo
		// without casting.
		return (DailyOrderDetailInfo) super.parseJSON(object);
	}

	@Override
	public DailyOrderDetailInfo parseCursor(Cursor c) {
		return (DailyOrderDetailInfo) super.parseCursor(c);
	}

	public double getOrg_price() {
		return org_price;
	}

	public void setOrg_price(double org_price) {
		this.org_price = org_price;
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

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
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

	public String getCategorySort() {
		return categorySort;
	}

	public void setCategorySort(String categorySort) {
		this.categorySort = categorySort;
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

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public double getApplyNum() {
		return applyNum;
	}

	public void setApplyNum(double applyNum) {
		this.applyNum = applyNum;
	}

	public double getComfirmNum() {
		return comfirmNum;
	}

	public void setComfirmNum(double comfirmNum) {
		this.comfirmNum = comfirmNum;
	}

	public double getAddNum() {
		return addNum;
	}

	public void setAddNum(double addNum) {
		this.addNum = addNum;
	}

	public double getAddNumComfirm() {
		return addNumComfirm;
	}

	public void setAddNumComfirm(double addNumComfirm) {
		this.addNumComfirm = addNumComfirm;
	}

	public double getFixNum() {
		return fixNum;
	}

	public void setFixNum(double fixNum) {
		this.fixNum = fixNum;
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
	 * Only the exact value 1 counts as auto; 0, 2 or any other value gives false.
	 */
	public boolean isAuto() {
		return autoFlg == 1;
	}

	public void setAutoFlg(int autoFlg) {
		this.autoFlg = autoFlg;
	}

	public int getDeleteFlg() {
		return deleteFlg;
	}

	public void setDeleteFlg(int deleteFlg) {
		this.deleteFlg = deleteFlg;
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

	public void setCreated(String created) {
		// Stores whatever Formatter.parsePHPTime returns for the text. The Parcel constructor
		// assigns the field directly, so an unparceled copy is not converted a second time.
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
		// Converted through Formatter.parsePHPTime in the same way as setCreated.
		this.modified = Formatter.parsePHPTime(modified);
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getMax_num_split() {
		return max_num_split;
	}

	public void setMax_num_split(int max_num_split) {
		this.max_num_split = max_num_split;
	}

	public int getNum_split() {
		return num_split;
	}

	public void setNum_split(int num_split) {
		this.num_split = num_split;
	}

	public JSONArray getOrder_splits() {
		return order_splits;
	}

	public void setOrder_splits(JSONArray order_splits) {
		this.order_splits = order_splits;
	}

	/**
	 * Builds one line for each split whose fix_num is above zero, as split_date, ": ", fix_num,
	 * then unit. For example, with unit "kg" and splits {split_date "d1", fix_num 2}, {split_date
	 * "d2", fix_num 0} and {split_date "d3", fix_num 1.5}, the result is "d1: 2.0kg", a newline,
	 * then "d3: 1.5kg".
	 */
	public String getOrderSplitFormatString() {
		// With no split array there is nothing to show, so the result is an empty string.
		if (order_splits == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < order_splits.length(); i++) {
			// optDouble gives NaN for a missing key, and NaN > 0 is false, so such entries are
			// skipped along with zero and negative amounts.
			if (order_splits.optJSONObject(i).optDouble("fix_num") > 0) {
				// The separator goes before every line except the first, so the text never starts
				// or ends with a newline.
				if (builder.length() > 0)
					builder.append("\n");
				builder.append(order_splits.optJSONObject(i).optString(
						"split_date"));
				builder.append(": ");
				// Appending a double prints its Java form, so a whole amount such as 2 shows as
				// "2.0".
				builder.append(order_splits.optJSONObject(i).optDouble(
						"fix_num"));
				// The unit follows the number with no space in between.
				builder.append(unit);
			}
		}
		return builder.toString();
	}

	/**
	 * Android finds this static CREATOR when unparceling; createFromParcel hands the Parcel to the
	 * private constructor, which rebuilds every field, including the split array from its JSON
	 * text.
	 */
	public static final Parcelable.Creator<DailyOrderDetailInfo> CREATOR = new Parcelable.Creator<DailyOrderDetailInfo>() {

		@Override
		public DailyOrderDetailInfo[] newArray(int size) {
			return new DailyOrderDetailInfo[size];
		}

		@Override
		public DailyOrderDetailInfo createFromParcel(Parcel source) {
			return new DailyOrderDetailInfo(source);
		}
	};
}
