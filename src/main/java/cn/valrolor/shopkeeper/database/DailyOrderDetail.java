/*
 * Holds the SQLite schema for the DailyOrderDetail table as an ITable, with a full create string
 * for new installs, a clear string run by onClear and a drop string. onUpgrade walks version steps
 * that add columns. The exception is the step for version 27, which drops the table and rebuilds
 * it from the current create string, which already has every later column.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class DailyOrderDetail implements ITable {
    public static final String TABLENAME = "DailyOrderDetail";
    public static final String create =
                "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                + "_id INTEGER NOT NULL PRIMARY KEY, "
                + " id INTEGER NOT NULL DEFAULT 0, "
                + " orderID INTEGER NOT NULL DEFAULT 0, "
                + " categoryName TEXT, "
                + " categoryCode TEXT, "
                + " categorySort TEXT, " //种类序列
                + " materialID INTEGER, "
                + " materialCode TEXT, "
                + " materialName TEXT, "
                + " guid TEXT DEFAULT '', " //配货数guid
                + " applyNum DOUBLE, "
                + " comfirmNum DOUBLE, "
                + " addNum DOUBLE, "
                + " addNumComfirm DOUBLE, "
                + " fixNum DOUBLE, "
                + " price DOUBLE NOT NULL DEFAULT 0, "
                + " autoFlg TINYINT NOT NULL DEFAULT 0, "  //0:手动1：自动
                + " deleteFlg TINYINT NOT NULL DEFAULT 0, "
                + " unit TEXT DEFAULT '', "  //种类单位
                + " createdID INTEGER, "
                + " created TEXT, "
                + " modifiedID INTEGER, "
                + " modified TEXT, "
                + " org_price TEXT DEFAULT '', "   //原始单价
                + " max_num_split INTEGER NOT NULL DEFAULT 0, "    //最大分单量
                + " num_split INTEGER NOT NULL DEFAULT 0, "    //当前分单量
                + " order_splits TEXT DEFAULT '', "    //分单量详情
                + " memo TEXT DEFAULT ''"    //备注
                + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";"
                                     + "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // The switch sees i before it is incremented, so a case labelled v runs when fromVersion
        // <= v < toVersion, in ascending order of v whatever the source order. For instance, cases
        // 6, 8 and 9, listed last, still run before 11.
        int i = fromVersion;
        while(i < toVersion)
            switch(i++) {
            case 11:
                db.execSQL("alter table " + TABLENAME + " add unit TEXT DEFAULT ''");
                break;
            case 27:
                // Drop-and-create discards every stored row and any columns added by earlier steps
                // of this same call. For example, 5→70 runs 6, 8, 9 and 11 and then replaces that
                // table here.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                db.execSQL(create);
                // Returning ends the loop because the rebuilt table already holds the columns of
                // the steps for 37 to 67. Running their ALTERs would try to add existing columns,
                // which SQLite refuses. Only upgrades whose fromVersion is above 27 reach those
                // steps.
                return;
            // versions 37 to 67 each add only their own columns
            case 37:
                db.execSQL("alter table " + TABLENAME + " add org_price TEXT DEFAULT ''");
                break;
            case 45:
                db.execSQL("alter table " + TABLENAME + " add memo TEXT DEFAULT ''");
                break;
            case 63:
                db.execSQL("alter table " + TABLENAME + " add categorySort TEXT DEFAULT ''");
                break;
            case 66:
                // SQLite needs a non-null default for a NOT NULL column added by ALTER, so both
                // columns carry DEFAULT 0.
                db.execSQL("alter table " + TABLENAME + " add max_num_split INTEGER NOT NULL DEFAULT 0");
                db.execSQL("alter table " + TABLENAME + " add num_split INTEGER NOT NULL DEFAULT 0");
                break;
            case 67:
                // Like every case here, this is a single step.
                db.execSQL("alter table " + TABLENAME + " add order_splits TEXT DEFAULT ''");
                break;
            case 6:
                db.execSQL("alter table " + TABLENAME + " add guid TEXT DEFAULT ''");
                break;
            case 8:
                db.execSQL("alter table " + TABLENAME + " add autoFlg TINYINT NOT NULL DEFAULT 0");
                break;
            case 9:
                db.execSQL("alter table " + TABLENAME + " add price DOUBLE NOT NULL DEFAULT 0");
                break;
            default:;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(create); }

    @Override
    public void onClear(SQLiteDatabase db) { db.execSQL(clear); }
}
