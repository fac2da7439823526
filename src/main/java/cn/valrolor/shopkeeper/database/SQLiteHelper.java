/*
 * Wraps the app's SQLite database: SQLiteOpenHelper creates and upgrades the schema by handing
 * each step to a fixed list of ITable objects, and the other methods read and write single tables.
 * Sync methods take JSON from the caller and turn each element into a bean through parseJSON. Each
 * bean is written through asContentValues, either replacing a whole table or updating by key and
 * inserting when no row changed. Header tables (DailyOrder, ExamineOrder, Bill) keep their detail
 * rows in step by deleting a header's details and reinserting them inside the same transaction.
 * Read methods turn cursor rows back into beans with parseCursor, and the few methods that return
 * a raw Cursor leave closing it to the caller; every data method opens the database itself through
 * getReadableDatabase or getWritableDatabase.
 */
package cn.valrolor.shopkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.valrolor.shopkeeper.database.bean.AnswerInfo;
import cn.valrolor.shopkeeper.database.bean.BillDetailInfo;
import cn.valrolor.shopkeeper.database.bean.BillInfo;
import cn.valrolor.shopkeeper.database.bean.BillRecordInfo;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;
import cn.valrolor.shopkeeper.database.bean.CategoryInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.DailyOrderInfo;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.ExamineOrderInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.database.bean.OrderRuleInfo;
import cn.valrolor.shopkeeper.database.bean.QuestionInfo;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade when the
 * stored version is lower than VERSION; all other methods are called by the app directly.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
     * version as oldVersion; the thresholds 57 and 27 in onUpgrade are compared against that
     * value.
     */
    public static final int VERSION = 73;

    /**
     * The array order is the order in which onCreate, onUpgrade and onClear run over the tables. A
     * table whose ITable is not listed here is never created or upgraded by this helper. clearData
     * picks out ShopUser by its type, so that entry must stay a ShopUser instance.
     */
    public final ITable[] iTables = new ITable[]{
            new ShopUser(),

            new Category(),
            new Material(),
            new OrderRule(),

            new DailyOrder(),
            new DailyOrderDetail(),
            new CachedDailyOrderDetail(),

            new ErpBill(),
            new ExamineOrder(),
            new ExamineOrderDetail(),

            new Bulletin(),

            new Question(),
            new Answer(),
            new Notification(),
            new Bill(),
            new BillRecord(),
            new BillDetail(),

            new Campaign()
    };

    /**
     * Used only inside onUpgrade, to build AppPref_ and clear the syncDate preference.
     */
    Context context;

    public SQLiteHelper(Context context) {
        // The file name comes from the manifest meta-data key database_name, so every install
        // built with the same meta-data opens the same file.
        super(context, MetaDataUtils.getAppMetaDataString(context, "database_name", ""), null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All table creations share one transaction and are committed together once every ITable
        // has run.
        db.beginTransaction();
        for (ITable iTable : iTables)
            iTable.onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        // Upgrading from any version at or below 56 to 57 or later clears every table, empties
        // Bulletin and clears syncDate. Example: going from 50 to 73 matches this block (50 <= 56
        // and 73 >= 57) but not the later one (50 > 26).
        if (oldVersion <= 56 && newVersion >= 57) {
            for (ITable iTable : iTables)
                iTable.onClear(db);
            // Along with the row delete, the autoincrement counter for Bulletin in sqlite_sequence
            // is set back to 0 so new ids start again from 1.
            db.execSQL(
                    "DELETE FROM Bulletin;" +
                            "UPDATE sqlite_sequence SET seq=0 WHERE name='Bulletin';");
            new AppPref_(context).edit().syncDate().put("");
        }
        // The per-table upgrades run after the optional wipe, so when the 57 threshold is crossed
        // each ITable upgrades tables that onClear has already processed.
        for (ITable iTable : iTables)
            iTable.onUpgrade(db, oldVersion, newVersion);
        // Example: an upgrade from 20 to 73 matches both this block and the earlier one, so
        // syncDate is cleared twice, which leaves the same result.
        if (oldVersion <= 26 && newVersion >= 27) {
            new AppPref_(context).edit().syncDate().put("");
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Every table except ShopUser is cleared, so stored shop users stay after a data reset.
        for (ITable iTable : iTables)
            if (!(iTable instanceof ShopUser)) iTable.onClear(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Every ShopUser row whose name column equals name gets the new password; if no row matches,
     * nothing changes and no error is raised.
     */
    public void changePassword(String name, String newPassword) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("password", newPassword);
        db.update("ShopUser", values, "name=?", new String[]{String.valueOf(name)});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int checkLogin(String loginUserId, String password, int shopID) {
        SQLiteDatabase db = getReadableDatabase();
        // loginUserId and password are bound as parameters, while shopID is an int placed straight
        // into the SQL text.
        Cursor cursor = db.rawQuery("select id from ShopUser where loginUserID=? and password=? and shopID=" + shopID,
                new String[]{String.valueOf(loginUserId), String.valueOf(password)});
        int id = -1;
        // Returns -1 when no row matches all three values; otherwise returns the id column of the
        // first matching row.
        if (cursor.getCount() < 1) {
            cursor.close();
            return id;
        } else {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the number of ShopUser rows, or -1 when the read fails with SQLiteDiskIOException,
     * so callers can tell a disk failure from an empty table (0).
     */
    public int getUserCount() {
        try {
            int count = 0;
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(_id) from ShopUser", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            return count;
        } catch (SQLiteDiskIOException e) {
            return -1;
        }
    }

    /**
     * Each incoming user replaces any stored row with the same shopID, so the table keeps at most
     * one row per shopID from this sync. If the list holds two users with the same shopID, the
     * later one wins. Stored shops missing from the list are left as they are, and a null list
     * writes nothing.
     */
    public void syncShopUser(ArrayList<ShopUserInfo> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (list != null) {
            for (ShopUserInfo info : list) {
                db.delete("ShopUser", "shopID=?", new String[]{String.valueOf(info.getShopID()), });
                db.insert("ShopUser", null, info.asContentValues());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The returned cursor stays open and must be closed by the caller; rows come newest _id first.
     */
    public Cursor getShopUsersCursor() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("ShopUser", null, null, null, null, null, "_id desc");
    }

    /**
     * Removes every user row for that shop outside any transaction; a shopID with no rows is a
     * no-op.
     */
    public void deleteShopUser(int shopID) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("ShopUser", "shopID=?", new String[]{String.valueOf(shopID)});
    }

    /**
     * Empties Bulletin and resets its autoincrement counter in sqlite_sequence, inside one
     * transaction.
     */
    public void clearBulletin() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Bulletin;UPDATE sqlite_sequence SET seq=0 WHERE name='Bulletin';");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts each bulletin by id, then deletes bulletins published more than 60 days before now.
     * The age pruning runs even when array is null, so calling with null only prunes.
     */
    public void syncBulletin(JSONArray array) {
        if (array != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < array.length(); i++) {
                    BulletinInfo info = new BulletinInfo();
                    info.parseJSON(array.getJSONObject(i));
                    // update returns the number of rows changed; 0 means no bulletin with that id
                    // exists yet, so the row is inserted instead.
                    if (db.update("Bulletin", info.asContentValues(), "id=" + info.getId(), null) == 0)
                        db.insert("Bulletin", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        now.add(Calendar.DATE, -60);
        // published is compared as text against the cutoff formatted with Formatter.dateTime.
        // Example: a bulletin published 61 days ago falls before the cutoff and is deleted; one
        // published 59 days ago is kept.
        String sql = "delete from Bulletin where published < '" + Formatter.dateTime.format(now.getTime()) + "'";
        getWritableDatabase().execSQL(sql);
    }

    public void readBulletin(BulletinInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The caller's BulletinInfo is modified in place, so after this call the object already
        // shows as read without being reloaded.
        info.setRead(BulletinInfo.ALREADY_READ);
        db.update("Bulletin", info.asContentValues(), "id=?", new String[]{String.valueOf(info.getId())});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int getUnreadBulletinCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // A bulletin counts as unread when its read column holds any value other than 1.
        Cursor cursor = db.rawQuery("select count(_id) from Bulletin where read<>1", null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    public ArrayList<BulletinInfo> getBulletinInfo(boolean only_unread) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<BulletinInfo> list = new ArrayList<>();
        // With only_unread the same read<>1 filter as getUnreadBulletinCount is used; rows come
        // highest id first.
        Cursor cursor = db.rawQuery("select * from Bulletin" + (only_unread ? " where read<>1" : "") + " order by id desc", null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BulletinInfo info = new BulletinInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * When all is false, only categories with at least one Material row are returned, and hidden
     * materials count too. shownCategoryCodes is matched with contains, so its elements must be
     * Strings equal to the code column.
     */
    public ArrayList<CategoryInfo> getCategoryList(boolean all, ArrayList shownCategoryCodes) {
        SQLiteDatabase db = getReadableDatabase();
        // The subquery ignores hideFlg, so a category whose materials are all hidden is still
        // returned when all is false.
        String sql = "select * from Category " + (all ? "" : " where code in (select distinct categoryCode from Material)");
        ArrayList<CategoryInfo> results = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            // moveToNext from the starting position visits every row, and an empty result simply
            // skips the loop.
            while (cursor.moveToNext()) {
                // 自定义显示的品类代码（MaterialCodeList为空则全部显示）
                if (shownCategoryCodes != null && shownCategoryCodes.size() > 0) {
                    if (shownCategoryCodes.contains(cursor.getString(cursor.getColumnIndex("code"))))
                        results.add(new CategoryInfo().parseCursor(cursor));
                } else {
                    results.add(new CategoryInfo().parseCursor(cursor));
                }
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Returns the first DailyOrder row with that orderCode, or null when none matches.
     */
    public DailyOrderInfo getDailyOrderByCode(String orderCode) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from DailyOrder where orderCode=?";
        DailyOrderInfo result = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(orderCode)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new DailyOrderInfo().parseCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Replaces the whole Category table: rows are deleted and the counter reset before inserting,
     * so a null or empty array leaves the table empty.
     */
    public void syncCategories(JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Category;UPDATE sqlite_sequence SET seq=0 WHERE name='Category';");
        if (array != null && array.length() > 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    CategoryInfo info = new CategoryInfo();
                    info.parseJSON(array.getJSONObject(i));
                    // A JSONException stops further inserts; categories parsed before it stay and
                    // are committed.
                    db.insert("Category", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same full-replace pattern as syncCategories: a null or empty array leaves Material empty,
     * and a parse error keeps only the rows inserted before it.
     */
    public void syncMaterials(JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM Material;UPDATE sqlite_sequence SET seq=0 WHERE name='Material';");
        if (array != null && array.length() > 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    MaterialInfo info = new MaterialInfo();
                    info.parseJSON(array.getJSONObject(i));
                    db.insert("Material", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * All three rule arrays go into the one OrderRule table after it is emptied, inserted in
     * argument order. Each array has its own try, so a malformed element stops only the rest of
     * that array, and the following arrays are still loaded.
     */
    public void syncOrderRules(JSONArray rulerOne, JSONArray rulerTwo, JSONArray rulerFive) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM OrderRule;UPDATE sqlite_sequence SET seq=0 WHERE name='OrderRule';");
        if (rulerOne != null && rulerOne.length() > 0) {
            try {
                for (int i = 0; i < rulerOne.length(); i++) {
                    OrderRuleInfo info = new OrderRuleInfo();
                    info.parseJSON(rulerOne.getJSONObject(i));
                    db.insert("OrderRule", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rulerTwo != null && rulerTwo.length() > 0) {
            try {
                for (int i = 0; i < rulerTwo.length(); i++) {
                    OrderRuleInfo info = new OrderRuleInfo();
                    info.parseJSON(rulerTwo.getJSONObject(i));
                    db.insert("OrderRule", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rulerFive != null && rulerFive.length() > 0) {
            try {
                for (int i = 0; i < rulerFive.length(); i++) {
                    OrderRuleInfo info = new OrderRuleInfo();
                    info.parseJSON(rulerFive.getJSONObject(i));
                    db.insert("OrderRule", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<OrderRuleInfo> getOrderRules() {
        ArrayList<OrderRuleInfo> results = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No sort order is given, so rows come back in whatever order SQLite scans the table.
        Cursor cursor = db.query("OrderRule", null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                results.add(new OrderRuleInfo().parseCursor(cursor));
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Empties both DailyOrder and DailyOrderDetail together, so no detail rows outlive their
     * header.
     */
    public void clearOrders() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM DailyOrder;UPDATE sqlite_sequence SET seq=0 WHERE name='DailyOrder';");
        db.execSQL("DELETE FROM DailyOrderDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='DailyOrderDetail';");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes each order header by id and returns the parsed orders in array order. Detail rows are
     * not written here; syncOrderDetails fills them per order.
     */
    public ArrayList<DailyOrderInfo> syncOrders(JSONArray jsonArray, boolean isMerge) {
        ArrayList<DailyOrderInfo> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // When isMerge is true both order tables are emptied first, so after the call only the
        // orders in jsonArray remain; when false, stored orders missing from the array are kept.
        if (isMerge) {
            db.execSQL("DELETE FROM DailyOrder;UPDATE sqlite_sequence SET seq=0 WHERE name='DailyOrder';");
            db.execSQL("DELETE FROM DailyOrderDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='DailyOrderDetail';");
        }
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    DailyOrderInfo info = new DailyOrderInfo();
                    info.parseJSON(object);
                    // Upsert by id: the update runs first and the insert happens only when no row
                    // had that id.
                    if (db.update("DailyOrder", info.asContentValues(), "id=" + info.getId(), null) == 0)
                        db.insert("DailyOrder", null, info.asContentValues());

                    // On a JSONException the returned list holds only the orders parsed before the
                    // bad element, matching what was written.
                    list.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return list;
    }

    /**
     * Stores one order header plus its full detail list. The header is upserted by id, then every
     * detail row for that orderID is deleted and rebuilt from the order_details array, so the
     * stored details always mirror the latest JSON.
     */
    public void syncOrderDetails(JSONObject jsonObject) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            DailyOrderInfo info = new DailyOrderInfo();
            info.parseJSON(jsonObject);
            if (db.update("DailyOrder", info.asContentValues(), "id=" + info.getId(), null) == 0)
                db.insert("DailyOrder", null, info.asContentValues());
            // Details are deleted even when order_details is missing, so a response without that
            // key leaves the order with no detail rows.
            db.delete("DailyOrderDetail", "orderID=" + info.getId(), null);
            JSONArray jsonArray = jsonObject.optJSONArray("order_details");
            if (jsonArray != null) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        DailyOrderDetailInfo detailInfo = new DailyOrderDetailInfo();
                        detailInfo.parseJSON(jsonArray.getJSONObject(i));
                        db.insert("DailyOrderDetail", null, detailInfo.asContentValues());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces Campaign only when array is non-null; a null array keeps the stored campaigns. Any
     * exception raised while inserting is caught, and the rows written so far are committed.
     */
    public void syncCampaign(JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (array != null) {
            try {
                db.execSQL("delete from Campaign");
                for (int i = 0; i < array.length(); i++) {
                    CampaignInfo info = new CampaignInfo();
                    info.parseJSON(array.getJSONObject(i));
                    db.insert("Campaign", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<CampaignInfo> getCampaigns() {
        ArrayList<CampaignInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from Campaign";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CampaignInfo info = new CampaignInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Always returns a CampaignInfo: when no row matches, it is a freshly constructed object, and
     * if several rows share the id the last one read fills it.
     */
    public CampaignInfo getCampaignsById(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from Campaign where id =" + id;
        CampaignInfo info = new CampaignInfo();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                info.parseCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Reads every row of CachedDailyOrderDetail, the table filled by setCachedOrderDetails.
     */
    public ArrayList<DailyOrderDetailInfo> getCachedOrderDetails() {
        ArrayList<DailyOrderDetailInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("CachedDailyOrderDetail", null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DailyOrderDetailInfo info = new DailyOrderDetailInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * A null collection leaves the cache untouched; an empty one clears it. Each detail's orderID
     * is set to 0 on the caller's object before insert, so the cached rows are not tied to a
     * stored order.
     */
    public void setCachedOrderDetails(Collection<DailyOrderDetailInfo> details) {
        if (details != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            db.execSQL("DELETE FROM CachedDailyOrderDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='CachedDailyOrderDetail';");
            for (DailyOrderDetailInfo info : details) {
                info.setOrderID(0);
                db.insert("CachedDailyOrderDetail", null, info.asContentValues());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * order is appended as raw ORDER BY text, for example "sort desc"; null or empty falls back to
     * id ascending.
     */
    public ArrayList<DailyOrderDetailInfo> getOrderDetailsByOrderID(long orderId, String order) {
        String sql = "select * from DailyOrderDetail where orderID=" + orderId + " order by " +
                (TextUtils.isEmpty(order) ? "id asc" : order);
        ArrayList<DailyOrderDetailInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DailyOrderDetailInfo info = new DailyOrderDetailInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    public ArrayList<DailyOrderDetailInfo> getOrderDetailsByOrderCode(String orderCode, String order) {
        // The scalar subquery takes the id of one DailyOrder row with that code; if no order has
        // the code, orderID is compared with NULL and no details are returned.
        String sql = "select * from DailyOrderDetail where orderID=(select id from DailyOrder where orderCode=?) order by " +
                (TextUtils.isEmpty(order) ? "id asc" : order);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(orderCode)});
        ArrayList<DailyOrderDetailInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DailyOrderDetailInfo info = new DailyOrderDetailInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Unlike setCachedOrderDetails, this clears the cache without a transaction.
     */
    public void clearCachedOrderDetails() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM CachedDailyOrderDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='CachedDailyOrderDetail';");
    }

    public ArrayList<MaterialInfo> getMaterials(boolean all) {
        // With all false, only rows whose hideFlg is 0 are returned; with all true, hidden
        // materials are included.
        String sql = "select * from Material " + (all ? "" : "where hideFlg=0");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<MaterialInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MaterialInfo info = new MaterialInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    public ArrayList<MaterialInfo> getMaterialsByCategoryCode(String code) {
        // Hidden materials are excluded; results are ordered by sort descending, and ties keep id
        // ascending.
        String sql = "select * from Material where categoryCode=? and hideFlg=0 order by sort desc, id asc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(code)});
        ArrayList<MaterialInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MaterialInfo info = new MaterialInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first Material with that code, hidden or not, or null when none matches.
     */
    public MaterialInfo getMaterialByMaterialCode(String materialCode) {
        String sql = "select * from Material where materialCode=?";
        SQLiteDatabase db = getReadableDatabase();
        MaterialInfo result = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(materialCode)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new MaterialInfo().parseCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first Category with that code, or null when none matches.
     */
    public CategoryInfo getCategoryByCategoryCode(String categoryCode) {
        String sql = "select * from Category where code =? ";
        SQLiteDatabase db = getReadableDatabase();
        CategoryInfo result = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(categoryCode)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new CategoryInfo().parseCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Every stored order, newest created first.
     */
    public ArrayList<DailyOrderInfo> getOrderList() {
        ArrayList<DailyOrderInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("DailyOrder", null, null, null, null, null, "created desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DailyOrderInfo info = new DailyOrderInfo();
            info.parseCursor(cursor);
            list.add(info);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public DailyOrderInfo getTodayOrder() {
        SQLiteDatabase db = getReadableDatabase();
        // Matches orders not cancelled whose created text starts with today's Formatter.date
        // output; the newest such order is returned, or null when there is none today.
        Cursor cursor = db.query("DailyOrder", null, "cancelFlg = 0 and created like '" + Formatter.date.format(new Date()) + "%'",
                null, null, null, "created desc");
        DailyOrderInfo info = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new DailyOrderInfo();
                info.parseCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }

    public DailyOrderInfo getCurrentOrder() {
        SQLiteDatabase db = getReadableDatabase();
        // Like getTodayOrder but also accepts orders with status 1 from any day; the newest order
        // matching either condition wins.
        Cursor cursor = db.query("DailyOrder", null, "cancelFlg = 0 and (status = 1 or created like '" + Formatter.date.format(new Date()) + "%')",
                null, null, null, "created desc");
        DailyOrderInfo info = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new DailyOrderInfo();
                info.parseCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Returns the Question row with that id, or null when none exists.
     */
    public QuestionInfo getQuestion(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("Question", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        QuestionInfo info = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new QuestionInfo();
                info.parseCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }

    /**
     * The caller must close the returned cursor; questions come newest created first.
     */
    public Cursor getQuestionsCursor() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("Question", null, null, null, null, null, "created desc");
    }

    public ArrayList<MaterialInfo> getSearchMaterialList(String name) {
        SQLiteDatabase db = getReadableDatabase();
        // The search term is wrapped in % on both sides, so it matches anywhere in name, pinyin,
        // short name or barcode.
        String pattern = "%" + name + "%";
        Cursor cursor = db.rawQuery("select * from Material where materialName like ? or " +
                "pinyin like ? or materialShortName like ? or barcode like ?", new String[]{pattern, pattern, pattern, pattern});
        ArrayList<MaterialInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MaterialInfo info = new MaterialInfo().parseCursor(cursor);
                // Hidden materials are filtered here in Java rather than in the SQL, so they are
                // still read but never returned.
                if (info.getHideFlg() == 0) list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Removes a question together with its answers and its Notification rows in one transaction,
     * so none of them are left behind.
     */
    public void deleteQuestion(long questionID) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("Question", "id=?", new String[]{String.valueOf(questionID)});
        db.delete("Answer", "questionID=?", new String[]{String.valueOf(questionID)});
        db.delete("Notification", "questionID=?", new String[]{String.valueOf(questionID)});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upsert by id without a transaction: update first, insert only when no row had that id.
     */
    public void saveQuestion(QuestionInfo info) {
        if (getWritableDatabase().update("Question", info.asContentValues(), "id=?", new String[]{String.valueOf(info.getId())}) == 0) {
            getWritableDatabase().insert("Question", null, info.asContentValues());
        }
    }

    public void syncQuestions(JSONArray array, boolean isMerge) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // When isMerge is true, all answers and questions are deleted first, so only the questions
        // in array remain; when false, stored questions are kept and updated or added.
        if (isMerge) {
            db.execSQL("DELETE FROM Answer;UPDATE sqlite_sequence SET seq=0 WHERE name='Answer';");
            db.execSQL("DELETE FROM Question;UPDATE sqlite_sequence SET seq=0 WHERE name='Question';");
        }
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    QuestionInfo info = new QuestionInfo();
                    info.parseJSON(array.getJSONObject(i));
                    if (db.update("Question", info.asContentValues(), "id=?", new String[]{String.valueOf(info.getId())}) == 0)
                        db.insert("Question", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void syncAnswers(int questionId, JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    AnswerInfo info = new AnswerInfo();
                    info.parseJSON(array.getJSONObject(i));
                    // The answer's questionID always comes from the questionId argument, so any
                    // question id inside the JSON is ignored.
                    info.setQuestionID(questionId);
                    if (db.update("Answer", info.asContentValues(), "id=?", new String[]{String.valueOf(info.getId())}) == 0)
                        db.insert("Answer", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Cursor getAnswerCursor(long questionId) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("Answer", null, "questionID=?", new String[]{String.valueOf(questionId)}, null, null, "id asc");
    }

    public String getLastAnswerTime(long questionID) {
        SQLiteDatabase db = getReadableDatabase();
        // With no answers, the epoch time formatted by Formatter.dateTime is returned, so callers
        // always get a timestamp string.
        String result = Formatter.dateTime.format(new Date(0));
        // created is sorted as text descending, and the first row is taken as the latest answer
        // time.
        Cursor cursor = db.rawQuery("Select created from Answer where questionID=? order by created desc", new String[]{String.valueOf(questionID), });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }
    /**
     * Returns the first ExamineOrder with that examineCode, or null when none matches.
     */
    public ExamineOrderInfo getExamineOrderInfo(String examineCode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("ExamineOrder", null, "examineCode=?", new String[]{examineCode}, null, null, null, null);
        ExamineOrderInfo info = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = new ExamineOrderInfo().parseCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }
    public ArrayList<ExamineOrderDetailInfo> getExamineOrderDetails(String examineCode, String order) {
        // Same pattern as getOrderDetailsByOrderCode: the header is found by code, and order is
        // raw ORDER BY text with id ascending as the default.
        String sql = "select * from ExamineOrderDetail where examineID=(select id from ExamineOrder where examineCode=?) order by " + (TextUtils.isEmpty(order) ? "id asc" : order);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(examineCode)});
        ArrayList<ExamineOrderDetailInfo> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ExamineOrderDetailInfo info = new ExamineOrderDetailInfo();
            info.parseCursor(cursor);
            list.add(info);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns false without writing anything when either argument is null. Otherwise the header is
     * upserted by examineCode, the old details under order.getId() are deleted, and the given
     * details are inserted as they are; their examineID is not set here.
     */
    public boolean saveExamineOrder(ExamineOrderInfo order, ArrayList<ExamineOrderDetailInfo> details) {
        if (order != null && details != null) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            if (db.update("ExamineOrder", order.asContentValues(), "examineCode=?", new String[]{order.getExamineCode()}) == 0)
                db.insert("ExamineOrder", null, order.asContentValues());


            // Deleting before inserting makes repeated saves replace the detail list instead of
            // adding duplicate rows.
            db.delete("ExamineOrderDetail", "examineID=" + order.getId(), null);

            for (ExamineOrderDetailInfo detailInfo : details) {
                db.insert("ExamineOrderDetail", null, detailInfo.asContentValues());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
        return false;
    }

    /**
     * Stores one examine header and its details from JSON: the header is upserted by examineCode,
     * then details under its id are replaced by the examine_details array.
     */
    public void syncExamineOrderDetails(JSONObject jsonObject) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ExamineOrderInfo examineOrderInfo = new ExamineOrderInfo();
            examineOrderInfo.parseJSON(jsonObject);
            // distributionsCode is always set to an empty string before storing, overwriting
            // whatever the JSON held.
            examineOrderInfo.setDistributionsCode("");
            if (db.update("ExamineOrder", examineOrderInfo.asContentValues(), "examineCode=?", new String[]{examineOrderInfo.getExamineCode()}) == 0)
                db.insert("ExamineOrder", null, examineOrderInfo.asContentValues());

            // As in syncOrderDetails, details are removed even when examine_details is absent,
            // leaving the header with none.
            db.delete("ExamineOrderDetail", "examineID=" + examineOrderInfo.getId(), null);
            JSONArray jsonArray = jsonObject.optJSONArray("examine_details");
            if (jsonArray != null) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ExamineOrderDetailInfo examineOrderDetailInfo = new ExamineOrderDetailInfo();
                        examineOrderDetailInfo.parseJSON(jsonArray.getJSONObject(i));
                        db.insert("ExamineOrderDetail", null, examineOrderDetailInfo.asContentValues());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Headers are keyed by examineCode rather than id. When isMerge is true, headers and details
     * are both emptied first; details are not loaded here.
     */
    public void syncExamineOrders(JSONArray array, boolean isMerge) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (isMerge) {
            db.execSQL("DELETE FROM ExamineOrder;UPDATE sqlite_sequence SET seq=0 WHERE name='ExamineOrder';");
            db.execSQL("DELETE FROM ExamineOrderDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='ExamineOrderDetail';");
        }
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    ExamineOrderInfo info = new ExamineOrderInfo();
                    info.parseJSON(object);
                    if (db.update("ExamineOrder",info.asContentValues(),"examineCode=?",new String[]{info.getExamineCode()}) == 0)
                        db.insert("ExamineOrder", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    /**
     * Returns the ExamineOrder rows whose status is 0, newest created first.
     */
    public ArrayList<ExamineOrderInfo> getUnExamineOrdersList() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ExamineOrderInfo> list = new ArrayList<>();
        Cursor cursor = db.query("ExamineOrder", null, "status=0", null, null, null, "created desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ExamineOrderInfo info = new ExamineOrderInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns every ExamineOrder row, whatever its status, newest created first.
     */
    public ArrayList<ExamineOrderInfo> getAllExaminedOrdersList() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ExamineOrderInfo> list = new ArrayList<>();
        Cursor cursor = db.query("ExamineOrder", null, null, null, null, null, "created desc");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ExamineOrderInfo info = new ExamineOrderInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Bill headers are upserted by id; when isMerge is true, Bill, BillDetail and BillRecord are
     * all emptied first so only the given bills remain.
     */
    public void syncBills(JSONArray array, boolean isMerge) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        if (isMerge) {
            db.execSQL("DELETE FROM Bill;UPDATE sqlite_sequence SET seq=0 WHERE name='Bill';");
            db.execSQL("DELETE FROM BillDetail;UPDATE sqlite_sequence SET seq=0 WHERE name='BillDetail';");
            db.execSQL("DELETE FROM BillRecord;UPDATE sqlite_sequence SET seq=0 WHERE name='BillRecord';");
        }
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    BillInfo info = new BillInfo();
                    info.parseJSON(array.getJSONObject(i));
                    if (db.update("Bill", info.asContentValues(), "id=" + info.getId(), null) == 0)
                        db.insert("Bill", null, info.asContentValues());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores one bill: the header is upserted by id, then its BillRecord and BillDetail rows are
     * deleted and rebuilt from the bill_records and bill_details arrays. Each array has its own
     * try, so a bad record does not stop the details from loading.
     */
    public void syncBillDetails(JSONObject object) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            BillInfo info = new BillInfo();
            info.parseJSON(object);
            if (db.update("Bill", info.asContentValues(), "id=" + info.getId(), null) == 0)
                db.insert("Bill", null, info.asContentValues());
            // Both child tables are cleared even when their array is missing, so an absent key
            // leaves the bill with no rows of that kind.
            db.delete("BillRecord", "bill_id=" + info.getId(), null);
            db.delete("BillDetail", "bill_id=" + info.getId(), null);
            JSONArray billRecordsJson = object.optJSONArray("bill_records");
            if (billRecordsJson != null) {
                try {
                    for (int i = 0; i < billRecordsJson.length(); i++) {
                        BillRecordInfo billRecordInfo = new BillRecordInfo();
                        billRecordInfo.parseJSON(billRecordsJson.getJSONObject(i));
                        db.insert("BillRecord", null, billRecordInfo.asContentValues());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONArray billDetailsJson = object.optJSONArray("bill_details");
            if (billDetailsJson != null) {
                try {
                    for (int i = 0; i < billDetailsJson.length(); i++) {
                        BillDetailInfo billDetailInfo = new BillDetailInfo();
                        billDetailInfo.parseJSON(billDetailsJson.getJSONObject(i));
                        db.insert("BillDetail", null, billDetailInfo.asContentValues());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public ArrayList<BillInfo> getBills(String orderCode) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<BillInfo> list = new ArrayList<>();
        Cursor cursor;
        // An empty or null orderCode returns every bill; otherwise only bills with that order_code
        // are returned, highest id first in both cases.
        if (TextUtils.isEmpty(orderCode))
            cursor = db.query("Bill", null, null, null, null, null, "id desc");
        else
            cursor = db.query("Bill", null, "order_code=?", new String[]{orderCode}, null, null, "id desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BillInfo info = new BillInfo().parseCursor(cursor);
                list.add(info);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first Bill whose bill_code matches, or null when none does.
     */
    public BillInfo getBillInfoByCode(String code) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select * from Bill where bill_code=?";
        BillInfo result = null;
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(code)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new BillInfo().parseCursor(cursor);
            }
            cursor.close();
        }
        return result;
    }

    public ArrayList<BillRecordInfo> getBillRecordsByBillCode(String billCode, String order) {
        // The bill is found by bill_code in a subquery; order is raw ORDER BY text, and null or
        // empty falls back to id ascending.
        String sql = "select * from BillRecord where bill_id=(select id from Bill where bill_code=?) order by " + (TextUtils.isEmpty(order) ? "id asc" : order);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(billCode)});
        ArrayList<BillRecordInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BillRecordInfo info = new BillRecordInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    public ArrayList<BillDetailInfo> getBillDetailsByBillCode(String billCode, String order) {
        // Same lookup and ordering rules as getBillRecordsByBillCode, applied to BillDetail rows.
        String sql = "select * from BillDetail where bill_id=(select id from Bill where bill_code=?) order by " + (TextUtils.isEmpty(order) ? "id asc" : order);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(billCode)});
        ArrayList<BillDetailInfo> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BillDetailInfo info = new BillDetailInfo();
                info.parseCursor(cursor);
                list.add(info);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }
}
