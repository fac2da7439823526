/*
 * Holds one bulletin with a title, content, publish time and read flag, and flattens to and from
 * an Android Parcel through writeToParcel, the private Parcel constructor and CREATOR.
 * setPublished runs its input through Formatter.parsePHPTime before storing it, while the Parcel
 * constructor assigns the stored value directly, so a rebuilt copy keeps the already converted
 * form without converting it again.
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

@JSON(value = "announcement")
public class BulletinInfo extends BaseBean {

    /**
     * Two values declared beside the read field; nothing in this class checks read against them,
     * so any int can be stored there.
     */
    public static final int NOT_READ = 0;
    public static final int ALREADY_READ = 1;

    @Identity
    private long _id;

    private int id;

    private String title;

    private String content;

    private String published;

    @JSON(value = "is_read")
    private int read;

    public BulletinInfo() {
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        // Stores the formatter's output rather than the raw argument, so getPublished may not
        // return what was passed in.
        this.published = Formatter.parsePHPTime(published);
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Defers to BaseBean, whose equals it inherits, so equal bulletins share a hash code.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is long, int, three strings, int; the constructor reads the same sequence.
        dest.writeLong(_id);
        dest.writeInt(id);
        ParcelUtils.writeString(dest, title);
        ParcelUtils.writeString(dest, content);
        ParcelUtils.writeString(dest, published);
        dest.writeInt(read);
    }

    private BulletinInfo(Parcel in) {
        _id = in.readLong();
        id = in.readInt();
        title = ParcelUtils.readString(in);
        content = ParcelUtils.readString(in);
        published = ParcelUtils.readString(in);
        // Last value read, matching the final writeInt in writeToParcel.
        read =in.readInt();
    }

    public static final Parcelable.Creator<BulletinInfo> CREATOR = new Parcelable.Creator<BulletinInfo>() {

        @Override
        public BulletinInfo createFromParcel(Parcel source) {
            return new BulletinInfo(source);
        }

        @Override
        public BulletinInfo[] newArray(int size) {
            return new BulletinInfo[size];
        }

    };

    @Override
    protected Cursor getFieldCursor(Field field) {
        return null;
    }

}
