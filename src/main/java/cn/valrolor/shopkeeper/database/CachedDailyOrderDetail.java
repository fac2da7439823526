/*
 * Holds the SQLite schema for the CachedDailyOrderDetail table and its ITable hooks. onUpgrade
 * walks the version steps in order. Steps 3 and 27 each build the full current layout and then end
 * the upgrade. Steps 12, 45 and 67 add columns to a table that was left in place by an earlier
 * version. Step 27 drops the table first, so any upgrade that crosses it loses the cached rows.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class CachedDailyOrderDetail implements ITable {

    // 当日明细

    public static final String TABLENAME = "CachedDailyOrderDetail";

    /**
     * This is the current layout, and onCreate runs it unchanged. Steps 3 and 27 repeat the same
     * text.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL DEFAULT 0, "
            + " orderID INTEGER NOT NULL DEFAULT 0, " // 所属订单
            + " categoryName TEXT, "
            + " categoryCode TEXT, "
            + " categorySort TEXT, "
            + " materialID INTEGER, "
            + " materialCode TEXT, "
            + " materialName TEXT, "
            + " guid TEXT DEFAULT '', "
            + " applyNum DOUBLE, "
            + " comfirmNum DOUBLE, "
            + " addNum DOUBLE, "
            + " addNumComfirm DOUBLE, "
            + " fixNum DOUBLE, "
            + " price DOUBLE NOT NULL DEFAULT 0, "
            + " autoFlg TINYINT NOT NULL DEFAULT 0, "
            + " deleteFlg TINYINT NOT NULL DEFAULT 0, "
            + " unit TEXT DEFAULT '', "
            + " createdID INTEGER, "
            + " created TEXT, "
            + " modifiedID INTEGER, "
            + " modified TEXT, "
            + " org_price TEXT DEFAULT '', "
            + " max_num_split INTEGER NOT NULL DEFAULT 0, "
            + " num_split INTEGER NOT NULL DEFAULT 0, "
            + " order_splits TEXT DEFAULT '', "
            + " memo TEXT DEFAULT ''"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Case k runs when from <= k < to, with k rising, so a later case never runs before an
        // earlier one.
        int v = from;
        while (v < to) {
            switch (v) {
                case 3:
                    // Because this step returns, steps 12, 27, 45 and 67 are skipped, since this
                    // table already has their columns. For example, from 2 to 70 creates the table
                    // here and stops.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL DEFAULT 0, "
                            + " orderID INTEGER NOT NULL DEFAULT 0, " // 所属订单
                            + " categoryName TEXT, "
                            + " categoryCode TEXT, "
                            + " categorySort TEXT, "
                            + " materialID INTEGER, "
                            + " materialCode TEXT, "
                            + " materialName TEXT, "
                            + " guid TEXT DEFAULT '', "
                            + " applyNum DOUBLE, "
                            + " comfirmNum DOUBLE, "
                            + " addNum DOUBLE, "
                            + " addNumComfirm DOUBLE, "
                            + " fixNum DOUBLE, "
                            + " price DOUBLE NOT NULL DEFAULT 0, "
                            + " autoFlg TINYINT NOT NULL DEFAULT 0, "
                            + " deleteFlg TINYINT NOT NULL DEFAULT 0, "
                            + " unit TEXT DEFAULT '', "
                            + " createdID INTEGER, "
                            + " created TEXT, "
                            + " modifiedID INTEGER, "
                            + " modified TEXT, "
                            + " org_price TEXT DEFAULT '', "
                            + " max_num_split INTEGER NOT NULL DEFAULT 0, "
                            + " num_split INTEGER NOT NULL DEFAULT 0, "
                            + " order_splits TEXT DEFAULT '', "
                            + " memo TEXT DEFAULT ''"
                            + ");");
                    return;
                case 12:
                    // This step reaches tables from versions 4 to 12. price and autoFlg are NOT
                    // NULL, so SQLite needs their defaults to fill existing rows.
                    db.execSQL("alter table CachedDailyOrderDetail add guid TEXT DEFAULT ''");
                    db.execSQL("alter table CachedDailyOrderDetail add autoFlg TINYINT NOT NULL DEFAULT 0");
                    db.execSQL("alter table CachedDailyOrderDetail add price DOUBLE NOT NULL DEFAULT 0");
                    db.execSQL("alter table CachedDailyOrderDetail add unit TEXT DEFAULT ''");
                    break;
                case 27:
                    // The drop removes the table together with its rows, and the create that
                    // follows rebuilds it at the current layout. Returning skips steps 45 and 67,
                    // whose columns this layout already has. For example, from 10 to 70 runs step
                    // 12 on the old table, then rebuilds it here and stops.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL DEFAULT 0, "
                            + " orderID INTEGER NOT NULL DEFAULT 0, " // 所属订单
                            + " categoryName TEXT, "
                            + " categoryCode TEXT, "
                            + " categorySort TEXT, "
                            + " materialID INTEGER, "
                            + " materialCode TEXT, "
                            + " materialName TEXT, "
                            + " guid TEXT DEFAULT '', "
                            + " applyNum DOUBLE, "
                            + " comfirmNum DOUBLE, "
                            + " addNum DOUBLE, "
                            + " addNumComfirm DOUBLE, "
                            + " fixNum DOUBLE, "
                            + " price DOUBLE NOT NULL DEFAULT 0, "
                            + " autoFlg TINYINT NOT NULL DEFAULT 0, "
                            + " deleteFlg TINYINT NOT NULL DEFAULT 0, "
                            + " unit TEXT DEFAULT '', "
                            + " createdID INTEGER, "
                            + " created TEXT, "
                            + " modifiedID INTEGER, "
                            + " modified TEXT, "
                            + " org_price TEXT DEFAULT '', "
                            + " max_num_split INTEGER NOT NULL DEFAULT 0, "
                            + " num_split INTEGER NOT NULL DEFAULT 0, "
                            + " order_splits TEXT DEFAULT '', "
                            + " memo TEXT DEFAULT ''"
                            + ");");
                    return;
                case 45:
                    // Because step 27 returns, this step is reached only for upgrades with from
                    // between 28 and 45.
                    db.execSQL("alter table CachedDailyOrderDetail add memo TEXT DEFAULT ''");
                    break;
                case 67:
                    // This step is reached only when from is between 28 and 67, which means a
                    // table rebuilt at step 27 that predates these four columns. As the last case,
                    // it has no break and simply leaves the switch.
                    db.execSQL("alter table CachedDailyOrderDetail add categorySort TEXT DEFAULT ''");
                    db.execSQL("alter table CachedDailyOrderDetail add max_num_split INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("alter table CachedDailyOrderDetail add num_split INTEGER NOT NULL DEFAULT 0");
                    db.execSQL("alter table CachedDailyOrderDetail add order_splits TEXT DEFAULT ''");
            }
            // The loop moves one version per pass, and any return above ends it early.
            v++;
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(create);
    }

    @Override
    public void onClear(SQLiteDatabase db) {
        db.execSQL(clear);
    }
}
