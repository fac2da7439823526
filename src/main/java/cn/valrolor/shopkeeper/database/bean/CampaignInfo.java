/*
 * Holds one campaign's id plus its name, type, conditions, result, districts, date range,
 * description and url, all kept as strings, filled by BaseBean's JSON and cursor parsing and
 * passed between components as an Android Parcel. The parseJSON and parseCursor overrides only
 * narrow BaseBean's result to CampaignInfo. writeToParcel and the private Parcel constructor must
 * agree on one field order, and CREATOR is the only route into that constructor. equals checks
 * every field except _id, and hashCode mixes id and name, a subset of those fields, so equal
 * campaigns always hash alike.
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

import org.json.JSONException;
import org.json.JSONObject;

@BeanClass
@JSON(value = "campaigns")
public class CampaignInfo extends BaseBean {

    @Identity
    private long _id;

    @JSON(value = "id")
    private int id;

    @JSON(value = "name")
    private String name;

    @JSON(value = "type")
    private String type;

    @JSON(value = "conditions")
    private String conditions;

    @JSON(value = "result")
    private String result;

    @JSON(value = "districts")
    private String districts;

    /**
     * date_from and date_to are kept as raw strings; nothing in this class parses or orders them.
     */
    @JSON(value = "date_from")
    private String date_from;

    @JSON(value = "date_to")
    private String date_to;
    
    @JSON(value = "description")
    private String description;
    
    @JSON(value = "url")
    private String url;

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
    /**
     * Answers null for any field, so no field of a campaign gets its own cursor.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }

    public CampaignInfo() {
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

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDistricts() {
        return districts;
    }

    public void setDistricts(String districts) {
        this.districts = districts;
    }

    public String getDate_from() {
        return date_from;
    }

    public void setDate_from(String date_from) {
        this.date_from = date_from;
    }

    public String getDate_to() {
        return date_to;
    }

    public void setDate_to(String date_to) {
        this.date_to = date_to;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Combines id and name, both compared by equals, so equal campaigns share a hash code.
     */
    @Override
    public int hashCode() {
        // Example: id 2 and a null name give 31 * 2 + 0 = 62; two campaigns sharing id and name
        // but differing in url hash alike yet compare unequal, which the hashCode contract allows.
        return 31 * id + (name == null ? 0 : name.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof rejects null and any object that is not a CampaignInfo.
        if (!(o instanceof CampaignInfo)) {
            return false;
        }

        CampaignInfo another = (CampaignInfo) o;
        // All nine strings go through TextUtils.equals, so null matches only null and two nulls
        // count as equal.
        return id == another.id
            && TextUtils.equals(name, another.name)
            && TextUtils.equals(type, another.type)
            && TextUtils.equals(conditions, another.conditions)
            && TextUtils.equals(result, another.result)
            && TextUtils.equals(districts, another.districts)
            && TextUtils.equals(date_from, another.date_from)
            && TextUtils.equals(date_to, another.date_to)
            && TextUtils.equals(description, another.description)
            && TextUtils.equals(url, another.url)
            ;

    }

    @Override
    public String toString() {
        // Starts with the runtime class name, so a subclass prints its own name, and includes _id
        // although equals ignores it.
        return getClass().getName()
            + "[_id=" + _id
            + ", id=" + id
            + ", name=" + name
            + ", type=" + type
            + ", conditions=" + conditions
            + ", result=" + result
            + ", districts=" + districts
            + ", date_from=" + date_from
            + ", date_to=" + date_to
            + "description="+description
            + "url="+url
            + "]";
    }

    @Override
    public CampaignInfo parseJSON(JSONObject json) throws JSONException {
        // BaseBean does the parsing; the cast throws ClassCastException if it returns something
        // other than a CampaignInfo.
        return (CampaignInfo) super.parseJSON(json);
    }

    @Override
    public CampaignInfo parseCursor(Cursor c) {
        // Same narrowing as parseJSON, applied to a cursor.
        return (CampaignInfo) super.parseCursor(c);
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is long _id, int id, then nine strings in declaration order with description and
        // url last; a new field has to be added at the same position here and in the constructor.
        dest.writeLong(_id);
        dest.writeInt(id);
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, type);
        ParcelUtils.writeString(dest, conditions);
        ParcelUtils.writeString(dest, result);
        ParcelUtils.writeString(dest, districts);
        ParcelUtils.writeString(dest, date_from);
        ParcelUtils.writeString(dest, date_to);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest, url);
    }

    /**
     * Private and reached only through CREATOR; each read matches the write at the same position
     * in writeToParcel.
     */
    private CampaignInfo(Parcel in) {
        _id = in.readLong();
        id = in.readInt();
        name = ParcelUtils.readString(in);
        type = ParcelUtils.readString(in);
        conditions = ParcelUtils.readString(in);
        result = ParcelUtils.readString(in);
        districts = ParcelUtils.readString(in);
        date_from = ParcelUtils.readString(in);
        date_to = ParcelUtils.readString(in);
        description=ParcelUtils.readString(in);
        url=ParcelUtils.readString(in);
    }

    public static final Parcelable.Creator<CampaignInfo> CREATOR = new Parcelable.Creator<CampaignInfo>() {
        // Hands the whole Parcel to the private constructor, which consumes the values
        // writeToParcel produced in the same order.
        public CampaignInfo createFromParcel(Parcel source) {
            return new CampaignInfo(source);
        }

        // Only allocates the array; every slot starts null.
        public CampaignInfo[] newArray(int size) {
            return new CampaignInfo[size];
        }
    };

}
