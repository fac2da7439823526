/*
 * Holds one question entry, with counters for unhandled and unread items and the text of the last
 * answer. BaseBean's parseJSON and parseCursor fill it, narrowed here to return QuestionInfo.
 * writeToParcel and the private constructor, reached through CREATOR, copy it field by field
 * across a Parcel in one fixed order. setCreated does not store its argument as given but passes
 * it through Formatter.parsePHPTime, so getCreated returns the converted text.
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

/**
 * 问题列表
 * 
 */
@JSON(value = "question")
public class QuestionInfo extends BaseBean {

	/**
	 * Three distinct int codes from 0 to 2; this class never assigns them or compares them with
	 * status.
	 */
	public static final int STATUS_DONE = 0;
	public static final int STATUS_WAIT_PROCESS = 1;
	public static final int STATUS_PROCESSED = 2;

	// 创建一个 Parcelable 的 java 实现
	public static final Parcelable.Creator<QuestionInfo> CREATOR = new Parcelable.Creator<QuestionInfo>() {

		@Override
		public QuestionInfo createFromParcel(Parcel source) {
			// Builds a fresh instance from the Parcel's current position, which must hold data
			// that writeToParcel wrote.
			return new QuestionInfo(source);
		}

		@Override
		public QuestionInfo[] newArray(int size) {
			return new QuestionInfo[size];
		}

	};

	@Identity
	private long _id;
	private int id;
	@JSON(value = "question_code")
	private String questionCode;
	private String title;
	@JSON(value = "short_title")
	private String shortTitle;
	@JSON(value = "qacenter_category")
	private String qacenterCategory;
	@JSON(value = "category_code")
	private String categoryCode;
	@JSON(value = "user_id")
	private int userID;
	private int status;
	@JSON(value = "app_delete")
	private int appDelete;
	private String created;
	@JSON(value = "unhandled_cnt")
	private int unhandledCount;
	@JSON(value = "unread_cnt")
	private int unreadCount;
	@JSON(value = "last_answer_content")
	private String lastAnswerContent;

	public QuestionInfo() {

	}

	// 反系列化
	private QuestionInfo(Parcel source) {
		// Reads in the order writeToParcel writes: a long, an int, five strings, three ints, a
		// string, two ints, then a string. A new field has to go in at the same position and type
		// in both methods, or every later read is shifted.
		_id = source.readLong();
		id = source.readInt();
		questionCode = ParcelUtils.readString(source);
		title = ParcelUtils.readString(source);
		shortTitle = ParcelUtils.readString(source);
		qacenterCategory = ParcelUtils.readString(source);
		categoryCode = ParcelUtils.readString(source);
		userID = source.readInt();
		status = source.readInt();
		appDelete = source.readInt();
		// Assigned directly rather than through setCreated, so text that was already converted
		// before parceling is not converted a second time.
		created = ParcelUtils.readString(source);
		unhandledCount = source.readInt();
		unreadCount = source.readInt();
		lastAnswerContent = ParcelUtils.readString(source);
	}

	@Override
	protected Cursor getFieldCursor(Field field) {
		// Returns null for every field, so this class supplies no per-field Cursor.
		return null;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the Parcel holds only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeInt(id);
		ParcelUtils.writeString(dest, questionCode);
		ParcelUtils.writeString(dest, title);
		ParcelUtils.writeString(dest, shortTitle);
		ParcelUtils.writeString(dest, qacenterCategory);
		ParcelUtils.writeString(dest, categoryCode);
		dest.writeInt(userID);
		dest.writeInt(status);
		dest.writeInt(appDelete);
		ParcelUtils.writeString(dest, created);
		dest.writeInt(unhandledCount);
		dest.writeInt(unreadCount);
		ParcelUtils.writeString(dest, lastAnswerContent);
	}

	/**
	 * Defers to BaseBean, whose equals it inherits, so equal questions share a hash code.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public QuestionInfo parseJSON(JSONObject json) throws JSONException {
		// The cast gives callers a QuestionInfo directly; it throws ClassCastException if the base
		// method returns another type.
		return (QuestionInfo) super.parseJSON(json);
	}

	@Override
	public QuestionInfo parseCursor(Cursor cursor) {
		// Applies the same narrowing, here for a database Cursor row.
		return (QuestionInfo) super.parseCursor(cursor);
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

	public String getQuestionCode() {
		return questionCode;
	}

	public void setQuestionCode(String questionCode) {
		this.questionCode = questionCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getQacenterCategory() {
		return qacenterCategory;
	}

	public void setQacenterCategory(String qacenterCategory) {
		this.qacenterCategory = qacenterCategory;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAppDelete() {
		return appDelete;
	}

	public void setAppDelete(int appDelete) {
		this.appDelete = appDelete;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String createdTime) {
		// Stores whatever Formatter.parsePHPTime returns for the argument, not the argument
		// itself. Code that fills this field through the setter therefore always gets the
		// converted form, while the Parcel constructor skips the conversion.
		this.created = Formatter.parsePHPTime(createdTime);
	}

	public int getUnhandledCount() {
		return unhandledCount;
	}

	public void setUnhandledCount(int unhandledCount) {
		this.unhandledCount = unhandledCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getLastAnswerContent() {
		return lastAnswerContent;
	}

	public void setLastAnswerContent(String lastAnswerContent) {
		this.lastAnswerContent = lastAnswerContent;
	}

}
