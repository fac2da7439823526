/*
 * Holds one material record and moves it between forms. BaseBean's parseJSON and parseCursor fill
 * it, and this class narrows both to return MaterialInfo. writeToParcel and the private Parcel
 * constructor, reached through CREATOR, copy it across a Parcel. Both must handle the fields in
 * the same order and with the same primitive types, because a Parcel carries no field names.
 * equals compares content, not the local _id, so two rows with different _id values but the same
 * data count as the same material.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.BeanClass;
import com.pridevel.annotation.Database;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@BeanClass
@JSON("Material")
public class MaterialInfo extends BaseBean {

	// 创建一个 Parcelable 的 java 实现
	public static final Parcelable.Creator<MaterialInfo> CREATOR = new Parcelable.Creator<MaterialInfo>() {

		@Override
		public MaterialInfo createFromParcel(Parcel source) {
			// Builds a fresh instance by reading from the Parcel's current position, so the Parcel
			// must be positioned at data that writeToParcel wrote.
			return new MaterialInfo(source);
		}

		@Override
		public MaterialInfo[] newArray(int size) {
			// Only allocates the array; every slot starts out null.
			return new MaterialInfo[size];
		}

	};

	/**
	 * Local identifier. It is left out of equals and hashCode, so two records that differ only
	 * here compare equal.
	 */
	@Identity
	private long _id;
	@JSON("material_id")
	private int id;
	@JSON("material_code")
	private String materialCode;
	@JSON("material_name")
	private String materialName;
	@JSON("category_code")
	private String categoryCode;
	@JSON("category_name")
	private String categoryName;
	@JSON("material_img")
	private String materialImg;
	private String pinyin;
	@JSON("material_sname")
	private String materialShortName;
	private String barcode;
	@Database("unitOrder")
	@JSON("unit")
	private String unit;
	@JSON("supply_price")
	private double supplyPrice;
	private double multiple;
	@JSON("hide_flg")
	private int hideFlg;
	@JSON("public_flg")
	private int publicFlg;
	@JSON("min_num")
	private double minNum;
	@JSON("max_num")
	private double maxNum;
	@JSON("recommend_num")
	private double recommendNum;
	@JSON("stock_limit_num")
	private String stockLimitNum;
	@JSON("unit_comment")
	private String unitComment;
	@JSON("comment")
	private String comment;
	@JSON("standard_name")
	private String standardName;
	@JSON("production_place")
	private String productionPlace;

	@JSON("thumbnail")
	private String thumbnail;

	private int sort;

	/**
	 * Leaves every field at its Java default: 0 for ints and longs, 0.0 for doubles and null for
	 * strings.
	 */
	public MaterialInfo() {
	}

	private MaterialInfo(Parcel source) {
		// Reads in exactly the order writeToParcel writes: a long, an int, nine strings, two
		// doubles, two ints, three doubles, then six strings. A field added to one method must go
		// in at the same position and type in the other, or every later read takes bytes meant for
		// a different field.
		_id = source.readLong();
		id = source.readInt();
		materialCode = ParcelUtils.readString(source);
		materialName = ParcelUtils.readString(source);
		categoryCode = ParcelUtils.readString(source);
		categoryName = ParcelUtils.readString(source);
		materialImg = ParcelUtils.readString(source);
		pinyin = ParcelUtils.readString(source);
		materialShortName = ParcelUtils.readString(source);
		barcode = ParcelUtils.readString(source);
		unit = ParcelUtils.readString(source);
		supplyPrice = source.readDouble();
		multiple = source.readDouble();
		hideFlg = source.readInt();
		publicFlg = source.readInt();
		minNum = source.readDouble();
		maxNum = source.readDouble();
		recommendNum = source.readDouble();
		stockLimitNum = ParcelUtils.readString(source);
		unitComment = ParcelUtils.readString(source);
		comment = ParcelUtils.readString(source);
		standardName = ParcelUtils.readString(source);
		productionPlace = ParcelUtils.readString(source);
		thumbnail = ParcelUtils.readString(source);
	}

	@Override
	protected Cursor getFieldCursor(Field field) {
		// Returns null for every field, so this class supplies no per-field Cursor.
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings go through ParcelUtils.writeString to pair with the ParcelUtils.readString calls
		// in the private constructor; the flags argument is never consulted.
		dest.writeLong(_id);
		dest.writeInt(id);
		ParcelUtils.writeString(dest, materialCode);
		ParcelUtils.writeString(dest, materialName);
		ParcelUtils.writeString(dest, categoryCode);
		ParcelUtils.writeString(dest, categoryName);
		ParcelUtils.writeString(dest, materialImg);
		ParcelUtils.writeString(dest, pinyin);
		ParcelUtils.writeString(dest, materialShortName);
		ParcelUtils.writeString(dest, barcode);
		ParcelUtils.writeString(dest, unit);
		dest.writeDouble(supplyPrice);
		dest.writeDouble(multiple);
		dest.writeInt(hideFlg);
		dest.writeInt(publicFlg);
		dest.writeDouble(minNum);
		dest.writeDouble(maxNum);
		dest.writeDouble(recommendNum);
		ParcelUtils.writeString(dest, stockLimitNum);
		ParcelUtils.writeString(dest, unitComment);
		ParcelUtils.writeString(dest, comment);
		ParcelUtils.writeString(dest, standardName);
		ParcelUtils.writeString(dest, productionPlace);
		ParcelUtils.writeString(dest, thumbnail);
	}

	@Override
	public int describeContents() {
		// Returns 0 because the Parcel holds only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	/**
	 * Combines id and materialCode, both compared by equals, so equal materials share a hash code.
	 */
	@Override
	public int hashCode() {
		// Example: id 7 with a null materialCode gives 31 * 7 + 0 = 217. Int arithmetic wraps
		// silently on overflow, which still yields a valid hash.
		return 31 * id + (materialCode == null ? 0 : materialCode.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		// This identity shortcut runs before any field check. It is the only path by which an
		// object holding a NaN double equals anything, since NaN == NaN is false.
		if (this == o) {
			return true;
		}

		// instanceof also rejects null, so equals(null) returns false, while subclass instances
		// pass this check.
		if (!(o instanceof MaterialInfo)) {
			return false;
		}

		MaterialInfo info = (MaterialInfo) o;
		// Strings are compared with TextUtils.equals, which treats two nulls as equal. Doubles use
		// ==, so 0.0 and -0.0 match.
		return id == info.id
				&& TextUtils.equals(materialCode, info.materialCode)
				&& TextUtils.equals(materialName, info.materialName)
				&& TextUtils.equals(categoryCode, info.categoryCode)
				&& TextUtils.equals(categoryName, info.categoryName)
				&& TextUtils.equals(materialImg, info.materialImg)
				&& TextUtils.equals(pinyin, info.pinyin)
				&& TextUtils.equals(materialShortName, info.materialShortName)
				&& TextUtils.equals(barcode, info.barcode)
				&& TextUtils.equals(unit, info.unit)
				&& supplyPrice == info.supplyPrice
				&& multiple == info.multiple
				&& hideFlg == info.hideFlg
				&& publicFlg == info.publicFlg
				&& minNum == info.minNum
				&& maxNum == info.maxNum
				&& recommendNum == info.recommendNum
				&& TextUtils.equals(stockLimitNum, info.stockLimitNum)
				&& TextUtils.equals(unitComment, info.unitComment)
				&& TextUtils.equals(comment, info.comment)
				&& TextUtils.equals(standardName, info.standardName)
				&& TextUtils.equals(productionPlace, info.productionPlace)
				&& TextUtils.equals(thumbnail, info.thumbnail)
				&& sort == info.sort;
	}

	@Override
	public String toString() {
		// Builds a one-line debug string from the runtime class name and field values; a null
		// string field prints as the text null.
		return (new StringBuilder(getClass().getName())).append("[_id=")
				.append(_id).append(", id=").append(id)
				.append(", materialCode=").append(materialCode)
				.append(", materialName=").append(materialName)
				.append(", categoryCode=").append(categoryCode)
				.append(", categoryName=").append(categoryName)
				.append(", materialImg=").append(materialImg)
				.append(", pinyin=").append(pinyin)
				.append(", materialShortName=").append(materialShortName)
				.append(", unit=").append(unit).append(", supplyPrice=")
				.append(supplyPrice).append(", multiple=").append(multiple)
				.append(", hideFlg=").append(hideFlg).append(", publicFlg=")
				.append(publicFlg).append(", minNum=").append(minNum)
				.append(", maxNum=").append(maxNum).append(", recommendNum=")
				.append(recommendNum).append(", stockLimitNum=")
				.append(stockLimitNum).append(", unitComment=")
				.append(unitComment).append(", comment=").append(comment)
				.append(", standardName=").append(standardName)
				.append(", productionPlace=").append(productionPlace)
				.append(", sort=").append(sort).append("]").toString();
	}

	@Override
	public MaterialInfo parseJSON(JSONObject json) throws JSONException {
		// Narrows BaseBean's result with a cast so callers need no cast of their own; it throws
		// ClassCastException if the base method returns another type.
		return (MaterialInfo) super.parseJSON(json);
	}

	@Override
	public MaterialInfo parseCursor(Cursor cursor) {
		// Applies the same narrowing as parseJSON, here for a database Cursor row.
		return (MaterialInfo) super.parseCursor(cursor);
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

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getMaterialImg() {
		return materialImg;
	}

	public void setMaterialImg(String materialImg) {
		this.materialImg = materialImg;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getMaterialShortName() {
		return materialShortName;
	}

	public void setMaterialShortName(String materialShortName) {
		this.materialShortName = materialShortName;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getSupplyPrice() {
		return supplyPrice;
	}

	public void setSupplyPrice(double supplyPrice) {
		this.supplyPrice = supplyPrice;
	}

	public double getMultiple() {
		return multiple;
	}

	public void setMultiple(double multiple) {
		this.multiple = multiple;
	}

	public int getHideFlg() {
		return hideFlg;
	}

	public void setHideFlg(int hideFlg) {
		this.hideFlg = hideFlg;
	}

	public int getPublicFlg() {
		return publicFlg;
	}

	public void setPublicFlg(int publicFlg) {
		this.publicFlg = publicFlg;
	}

	public double getMinNum() {
		return minNum;
	}

	public double getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(double maxNum) {
		this.maxNum = maxNum;
	}

	public void setMinNum(double minNum) {
		this.minNum = minNum;
	}

	public double getRecommendNum() {
		return recommendNum;
	}

	public void setRecommendNum(double recommendNum) {
		this.recommendNum = recommendNum;
	}

	public String getStockLimitNum() {
		return stockLimitNum;
	}

	public void setStockLimitNum(String stockLimitNum) {
		this.stockLimitNum = stockLimitNum;
	}

	public String getUnitComment() {
		return unitComment;
	}

	public void setUnitComment(String unitComment) {
		this.unitComment = unitComment;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public String getProductionPlace() {
		return productionPlace;
	}

	public void setProductionPlace(String productionPlace) {
		this.productionPlace = productionPlace;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}
