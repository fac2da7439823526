/*
 * Holds one category record with its code, name, guid, end flag, rank, six level strings and sort
 * value. It fills from JSON and database cursors through BaseBean's parseJSON and parseCursor, and
 * travels between components as an Android Parcel. The private Parcel constructor must read fields
 * in exactly the order writeToParcel writes them, so a new field has to be added to both in the
 * same place. Equality and hashing cover every field except _id.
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
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@BeanClass
@JSON("MaterialCategory")
public class CategoryInfo extends BaseBean {

	/**
	 * Left out of both equals and hashCode, so two records that differ only in _id count as equal.
	 */
	@Identity
	private long _id;
	private int id;
	private String code;
	private String name;
	private String guid;
	/**
	 * The annotation value, not the field name, is the JSON key this field is bound to.
	 */
	@JSON("end_flg")
	private int endFlg;
	private int rank;
	private String lev1;
	private String lev2;
	private String lev3;
	private String lev4;
	private String lev5;
	private String lev6;
	private int sort;

	public CategoryInfo() {

	}

	/**
	 * Reads in the same order writeToParcel writes, with longs, ints and strings at matching
	 * positions; a single mismatch shifts every later field. Strings go through ParcelUtils on
	 * both sides so each read pairs with its write.
	 */
	private CategoryInfo(Parcel source) {
		_id = source.readLong();
		id = source.readInt();
		code = ParcelUtils.readString(source);
		name = ParcelUtils.readString(source);
		guid = ParcelUtils.readString(source);
		endFlg = source.readInt();
		rank = source.readInt();
		lev1 = ParcelUtils.readString(source);
		lev2 = ParcelUtils.readString(source);
		lev3 = ParcelUtils.readString(source);
		lev4 = ParcelUtils.readString(source);
		lev5 = ParcelUtils.readString(source);
		lev6 = ParcelUtils.readString(source);
		sort = source.readInt();
	}

	@Override
	public int describeContents() {
		// Returns 0 because only plain values are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(id);
		ParcelUtils.writeString(dest, code);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, guid);
		dest.writeInt(endFlg);
		dest.writeInt(rank);
		ParcelUtils.writeString(dest, lev1);
		ParcelUtils.writeString(dest, lev2);
		ParcelUtils.writeString(dest, lev3);
		ParcelUtils.writeString(dest, lev4);
		ParcelUtils.writeString(dest, lev5);
		ParcelUtils.writeString(dest, lev6);
		dest.writeInt(sort);
	}

	@Override
	protected Cursor getFieldCursor(Field f) {
		// Returns null for every field, so no field is given a cursor of its own.
		return null;
	}

	/**
	 * Hashes the same fields that equals compares, so _id is left out.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { id, code, name, guid, endFlg, rank, lev1, lev2,
				lev3, lev4, lev5, lev6, sort });
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof CategoryInfo)) {
			return false;
		}

		CategoryInfo _compare = (CategoryInfo) o;

		// TextUtils.equals counts two nulls as equal and null against text as different, so unset
		// strings compare without a null check.
		return id == _compare.id && TextUtils.equals(code, _compare.code)
				&& TextUtils.equals(name, _compare.name)
				&& TextUtils.equals(guid, _compare.guid)
				&& endFlg == _compare.endFlg && rank == _compare.rank
				&& TextUtils.equals(lev1, _compare.lev1)
				&& TextUtils.equals(lev2, _compare.lev2)
				&& TextUtils.equals(lev3, _compare.lev3)
				&& TextUtils.equals(lev4, _compare.lev4)
				&& TextUtils.equals(lev5, _compare.lev5)
				&& TextUtils.equals(lev6, _compare.lev6) && sort == _compare.sort;
	}

	@Override
	public String toString() {
		// Prints _id even though equals ignores it, so two equal records can print differently.
		return new StringBuilder().append(getClass().getName()).append("[")
				.append("_id=").append(_id).append(", ")
				.append("id=").append(id).append(", ").append("code=")
				.append(code).append(", ").append("name=").append(name)
				.append(", ").append("guid=").append(guid).append(", ")
				.append("endFlg=").append(endFlg).append(", ").append("rank=")
				.append(rank).append(", ").append("lev1=").append(lev1)
				.append(", ").append("lev2=").append(lev2).append(", ")
				.append("lev3=").append(lev3).append(", ").append("lev4=")
				.append(lev4).append(", ").append("lev5=").append(lev5)
				.append(", ").append("lev6=").append(lev6).append(", ")
				.append("sort=").append(sort).append("]").toString();
	}

	@Override
	public CategoryInfo parseJSON(JSONObject object) throws JSONException {
		// Delegates to BaseBean and narrows the result so callers get a CategoryInfo without
		// casting.
		return (CategoryInfo) super.parseJSON(object);
	}

	@Override
	public CategoryInfo parseCursor(Cursor c) {
		return (CategoryInfo) super.parseCursor(c);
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getEndFlg() {
		return endFlg;
	}

	public void setEndFlg(int endFlg) {
		this.endFlg = endFlg;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getLev1() {
		return lev1;
	}

	public void setLev1(String lev1) {
		this.lev1 = lev1;
	}

	public String getLev2() {
		return lev2;
	}

	public void setLev2(String lev2) {
		this.lev2 = lev2;
	}

	public String getLev3() {
		return lev3;
	}

	public void setLev3(String lev3) {
		this.lev3 = lev3;
	}

	public String getLev4() {
		return lev4;
	}

	public void setLev4(String lev4) {
		this.lev4 = lev4;
	}

	public String getLev5() {
		return lev5;
	}

	public void setLev5(String lev5) {
		this.lev5 = lev5;
	}

	public String getLev6() {
		return lev6;
	}

	public void setLev6(String lev6) {
		this.lev6 = lev6;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Android finds this static CREATOR when unparceling; createFromParcel hands the Parcel to the
	 * private constructor, which reads it back field by field.
	 */
	public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {

		@Override
		public CategoryInfo[] newArray(int size) {
			return new CategoryInfo[size];
		}

		@Override
		public CategoryInfo createFromParcel(Parcel source) {
			return new CategoryInfo(source);
		}
	};
}
