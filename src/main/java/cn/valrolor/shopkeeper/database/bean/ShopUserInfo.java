/*
 * Data bean for a shop user that BaseBean fills from a JSON object or a database cursor, guided by
 * the field annotations. @JSON gives the JSON key for a field, and @Identity marks the local row
 * id. As a Parcelable it writes its fields in one fixed order, and the private constructor reads
 * them back in that same order. The remaining members are plain getters and setters.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺员工(本机已绑定店铺的登录账号)
 * 
 * One row of the ShopUser table, filled from the "shop/get-shop-user" array. shopID, shopName and
 * pinCode belong to the bound shop and are set by the app after parsing.
 */
public class ShopUserInfo extends BaseBean {

	/**
	 * Android uses this static CREATOR to rebuild the object from a Parcel, through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<ShopUserInfo> CREATOR = new Parcelable.Creator<ShopUserInfo>() {

		@Override
		public ShopUserInfo createFromParcel(Parcel source) {
			return new ShopUserInfo(source);
		}

		@Override
		public ShopUserInfo[] newArray(int size) {
			// Elements of the new array are null until filled.
			return new ShopUserInfo[size];
		}

	};

	@Identity
	private long _id;
	private int id;
	@JSON(value = "shop_id")
	private int shopID;
	@JSON(value = "shop_name")
	private String shopName;
	@JSON(value = "pin_code")
	private String pinCode;
	/**
	 * The NOT NULL text columns start as "", because asContentValues writes a null String as NULL
	 * and the insert would then fail.
	 */
	@JSON(value = "login_user_id")
	private String loginUserID = "";
	private int type;
	private String password = "";
	private String name = "";
	@JSON(value = "identification_num")
	private String identificationNum = "";
	/**
	 * These text fields start as null, not "", and ParcelUtils writes and reads them like the
	 * others.
	 */
	private String tel;
	private String mobile;
	private String email;
	private int role;
	private int sex;

	public ShopUserInfo() {

	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private ShopUserInfo(Parcel source) {
		// A field added, removed or moved here must change the same way in writeToParcel, or every
		// later field is read from the wrong place.
		_id = source.readLong();
		id = source.readInt();
		shopID = source.readInt();
		// ParcelUtils.readString pairs with ParcelUtils.writeString in writeToParcel.
		shopName = ParcelUtils.readString(source);
		pinCode = ParcelUtils.readString(source);
		loginUserID = ParcelUtils.readString(source);
		type = source.readInt();
		password = ParcelUtils.readString(source);
		name = ParcelUtils.readString(source);
		identificationNum = ParcelUtils.readString(source);
		tel = ParcelUtils.readString(source);
		mobile = ParcelUtils.readString(source);
		email = ParcelUtils.readString(source);
		role = source.readInt();
		sex = source.readInt();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: _id, id, shopID, then the strings and ints exactly as the private constructor
		// reads them.
		dest.writeLong(_id);
		dest.writeInt(id);
		dest.writeInt(shopID);
		ParcelUtils.writeString(dest, shopName);
		ParcelUtils.writeString(dest, pinCode);
		ParcelUtils.writeString(dest, loginUserID);
		dest.writeInt(type);
		ParcelUtils.writeString(dest, password);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, identificationNum);
		ParcelUtils.writeString(dest, tel);
		ParcelUtils.writeString(dest, mobile);
		ParcelUtils.writeString(dest, email);
		dest.writeInt(role);
		dest.writeInt(sex);
	}

	/**
	 * Narrows the base result to ShopUserInfo so callers need no cast.
	 */
	@Override
	public ShopUserInfo parseJSON(JSONObject json) throws JSONException {
		// The cast fails with ClassCastException if the base method returns an object that is not
		// a ShopUserInfo.
		return (ShopUserInfo) super.parseJSON(json);
	}

	@Override
	public ShopUserInfo parseCursor(Cursor cursor) {
		// Same narrowing for rows read from a cursor.
		return (ShopUserInfo) super.parseCursor(cursor);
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

	public int getShopID() {
		return shopID;
	}

	public void setShopID(int shopID) {
		this.shopID = shopID;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getLoginUserID() {
		return loginUserID;
	}

	public void setLoginUserID(String loginUserID) {
		this.loginUserID = loginUserID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentificationNum() {
		return identificationNum;
	}

	public void setIdentificationNum(String identificationNum) {
		this.identificationNum = identificationNum;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

}
