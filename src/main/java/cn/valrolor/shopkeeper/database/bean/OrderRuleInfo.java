/*
 * Holds an ordering rule made of a name, an int type and two JSON objects, conditions and result.
 * BaseBean's parseJSON and parseCursor fill it, narrowed here to return OrderRuleInfo. It crosses
 * a Parcel through writeToParcel and the private constructor, which must read in the order the
 * writer writes. The two JSON objects travel as text and are rebuilt with createJSON when read
 * back.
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

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订货规则
 * 
 */
@BeanClass
public class OrderRuleInfo extends BaseBean {

	// 创建一个 Parcelable 的 java 实现
	public static final Parcelable.Creator<OrderRuleInfo> CREATOR = new Parcelable.Creator<OrderRuleInfo>() {

		@Override
		public OrderRuleInfo createFromParcel(Parcel source) {
			return new OrderRuleInfo(source);
		}

		@Override
		public OrderRuleInfo[] newArray(int size) {
			return new OrderRuleInfo[size];
		}
	};

	/**
	 * Three groups of int codes. Their values overlap (1 and 2 appear in every group), so a bare
	 * int does not show which group it came from. Nothing in this class checks type against them.
	 */
	public static final int RULE_1 = 1;
	public static final int RULE_2 = 2;
	public static final int RULE_3 = 3;
	public static final int RULE_4 = 4;
	public static final int RULE_5 = 5;

	public static final int RULER_MATH_ONE = 1;
	public static final int RULER_MATH_TWO = 2;
	public static final int RULER_MATH_THREE = 3;

	public static final int YYWD_RULE_ONE = 1;
	public static final int YYWD_RULE_TWO = 2;
	public static final int YYWD_RULE_FIVE = 5;

	@Identity
	private long _id;
	private String name;
	private int type;
	@Database(value = "conditions", saveAsString = true)
	private JSONObject conditions;
	@Database(value = "result", saveAsString = true)
	private JSONObject result;

	public OrderRuleInfo() {

	}

	// 反系列化
	private OrderRuleInfo(Parcel source) {
		// Mirrors the write order: a long, a string, an int, then the two JSON objects as strings.
		// Each is passed to createJSON and cast to JSONObject, and the cast throws
		// ClassCastException if createJSON returns another type.
		_id = source.readLong();
		name = ParcelUtils.readString(source);
		type = source.readInt();
		conditions = (JSONObject) createJSON(ParcelUtils.readString(source));
		result = (JSONObject) createJSON(ParcelUtils.readString(source));
	}

	@Override
	protected Cursor getFieldCursor(Field field) {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// 系列化
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		ParcelUtils.writeString(dest, name);
		dest.writeInt(type);
		// A null JSON object is written as a null string, because calling toString on null would
		// throw NullPointerException.
		ParcelUtils.writeString(dest, conditions == null ? null : conditions.toString());
		ParcelUtils.writeString(dest, result == null ? null : result.toString());
	}

	/**
	 * Combines name and type, both compared by equals, so equal rules share a hash code.
	 */
	@Override
	public int hashCode() {
		// Example: a null name with type 3 gives 31 * 0 + 3 = 3.
		return 31 * (name == null ? 0 : name.hashCode()) + type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof OrderRuleInfo)) {
			return false;
		}
		OrderRuleInfo info = (OrderRuleInfo) o;
		// JSON members are compared by their serialized text, and null matches only null. _id is
		// left out here, as it is in hashCode.
		return TextUtils.equals(name, info.name) && type == info.type && (conditions == null ? info.conditions == null : (info.conditions != null && (conditions.toString().equals(info.conditions
				.toString())))) && (result == null ? info.result == null : info.result != null && result.toString().equals(info.result.toString()));
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append("[_id=").append(_id).append(", name=").append(name).append(", type=").append(type).append(", conditions=").append(conditions)
				.append(", result=").append(result).append("]").toString();
	}

	@Override
	public OrderRuleInfo parseJSON(JSONObject json) throws JSONException {
		// The cast gives callers an OrderRuleInfo directly; it throws ClassCastException if the
		// base method returns another type.
		return (OrderRuleInfo) super.parseJSON(json);
	}

	@Override
	public OrderRuleInfo parseCursor(Cursor cursor) {
		return (OrderRuleInfo) super.parseCursor(cursor);
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public JSONObject getConditions() {
		return conditions;
	}

	public void setConditions(JSONObject conditions) {
		this.conditions = conditions;
	}

	public JSONObject getResult() {
		return result;
	}

	public void setResult(JSONObject result) {
		this.result = result;
	}

}
