/*
 * Holds one answer to a question, read under the JSON name "answer", with @JSON mapping the keys
 * that differ from field names and @Identity marking _id. parseJSON and parseCursor delegate to
 * BaseBean and only narrow the return type. The Parcel constructor and writeToParcel move eight
 * values in the same order. setCreated runs its argument through Formatter.parsePHPTime before
 * storing it.
 */
package cn.valrolor.shopkeeper.database.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.ParcelUtils;

import com.pridevel.BaseBean;
import com.pridevel.annotation.Identity;
import com.pridevel.annotation.JSON;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

@JSON("answer")
public class AnswerInfo extends BaseBean {

    public static final Parcelable.Creator<AnswerInfo> CREATOR = new Parcelable.Creator<AnswerInfo>() {
        @Override
        public AnswerInfo createFromParcel(Parcel in) {
            return new AnswerInfo(in);
        }

        @Override
        public AnswerInfo[] newArray(int size) {
            return new AnswerInfo[size];
        }
    };

    @Identity
    private long _id;
    private int id;
    @JSON("question_id")
    private int questionID;
    private String text;
    @JSON("img_path")
    private String imagePath;
    /**
     * The key user_flag fills userID and user_info fills userName, so JSON input must use those
     * keys rather than the field names.
     */
    @JSON("user_flag")
    private int userID;
    @JSON("user_info")
    private String userName;
    private String created;

    public AnswerInfo() {
    }

    /**
     * Assigns created directly rather than through setCreated, so a value already converted before
     * parcelling is not converted a second time.
     */
    private AnswerInfo(Parcel in) {
        this._id = in.readLong();
        this.id = in.readInt();
        this.questionID = in.readInt();
        this.text = ParcelUtils.readString(in);
        this.imagePath = ParcelUtils.readString(in);
        this.userID = in.readInt();
        this.userName = ParcelUtils.readString(in);
        this.created = ParcelUtils.readString(in);
    }

    /**
     * Order must match the Parcel constructor field for field; a Parcel carries no names, so a
     * mismatch shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this._id);
        out.writeInt(this.id);
        out.writeInt(this.questionID);
        ParcelUtils.writeString(out, this.text);
        ParcelUtils.writeString(out, this.imagePath);
        out.writeInt(this.userID);
        ParcelUtils.writeString(out, this.userName);
        ParcelUtils.writeString(out, this.created);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Defers to BaseBean, whose equals it inherits, so equal answers share a hash code.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Supplies no cursor for any field.
     */
    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }

    @Override
    public AnswerInfo parseJSON(JSONObject json) throws JSONException {
        // Narrows the return type so callers get an AnswerInfo without a cast; if the base call
        // returned some other type, this cast would throw ClassCastException.
        return (AnswerInfo) super.parseJSON(json);
    }

    @Override
    public AnswerInfo parseCursor(Cursor cursor) {
        // Same narrowing for a record read from a cursor.
        return (AnswerInfo) super.parseCursor(cursor);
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

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Every argument goes through Formatter.parsePHPTime, so getCreated returns that method's
     * output rather than the string passed in.
     */
    public void setCreated(String created) {
        this.created = Formatter.parsePHPTime(created);
    }

}
