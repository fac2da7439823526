/*
 * Holds the SQLite schema for the DailyOrder table as an ITable. The create string carries every
 * column at once for new installs. onUpgrade reaches the same shape step by step: the step for
 * version 3 creates a base table, and later steps add columns one ALTER at a time. onClear runs
 * the clear string, and drop holds a DROP TABLE statement for the same name.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class DailyOrder implements ITable {
    public static final String TABLENAME = "DailyOrder";
    /**
     * Keep this column list in step with the onUpgrade additions, since a fresh install gets this
     * shape directly while an upgraded database gets it only through the ALTER steps.
     */
    public static final String create =
                "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                + "_id INTEGER NOT NULL PRIMARY KEY, "
                + " id INTEGER NOT NULL, "
                + " orderCode TEXT NOT NULL, "
                + " shopUserID INTEGER NOT NULL, "
                + " memo TEXT, "
                + " status TINYINT NOT NULL, " //0：新单1：已确认2：已到货
                + " deleteFlg TINYINT NOT NULL DEFAULT 0, " //0： 未删除1：已删除
                + " billFee DOUBLE DEFAULT 0, "
                + " billStatus TINYINT NOT NULL DEFAULT 1, " //1:无账单 2：有账单未结算3：有账单已结算
                + " cancelFlg TISNYINT NOT NULL DEFAULT 0, "
                + " addFlg TINYINT NOT NULL DEFAULT 0, "
                + " addOrderFlg TINYINT NOT NULL DEFAULT 0, "
                + " createdID INTEGER, "
                + " created TEXT NOT NULL, "
                + " modifiedID INTEGER, "
                + " fee DOUBLE DEFAULT 0,"
                + " received_fee DOUBLE DEFAULT 0,"
                + " express_price DOUBLE DEFAULT 0,"
                + " ht_order_qty TEXT,"
                + " add_order_price DOUBLE DEFAULT 0,"
                + " pay_flg INTEGER DEFAULT 1,"
                + " order_img TEXT, "
                + " expect_date TEXT, "
                + " modified TEXT "
                + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";"
                               + "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // Each pass switches on the current version and then increments it, so the case labelled v
        // runs when fromVersion <= v < toVersion. Steps run in ascending version order whatever
        // the order of the cases below; for example, 31→36 runs 32 (billStatus), 33 (billFee), 34
        // (fee, received_fee) and 35 (pay_flg).
        int i = fromVersion;
        while(i < toVersion)
            switch(i++) {
            // This base table has only the earliest columns, and CREATE IF NOT EXISTS leaves an
            // already existing table untouched.
            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                        + "_id INTEGER NOT NULL PRIMARY KEY, id INTEGER NOT NULL, orderCode TEXT NOT NULL, "
                        + "shopUserID INTEGER NOT NULL, memo TEXT, status TINYINT NOT NULL, "
                        + "deleteFlg TINYINT NOT NULL DEFAULT 0, createdID INTEGER, created TEXT NOT NULL, "
                        + "modifiedID INTEGER, modified TEXT);");
                break;
            case 24:
                // SQLite refuses to add a NOT NULL column without a non-null default, so DEFAULT 0
                // is required here, and existing rows read 0.
                db.execSQL("alter table " + TABLENAME + " add addFlg TINYINT NOT NULL DEFAULT 0;");
                break;
            case 26:
                db.execSQL("alter table " + TABLENAME + " add cancelFlg TINYINT NOT NULL DEFAULT 0;");
                break;
            case 33:
                db.execSQL("alter table " + TABLENAME + " add billFee DOUBLE DEFAULT 0;");
                break;
            case 32:
                // Existing rows take the default 1, the same value a new row gets from the create
                // string.
                db.execSQL("alter table " + TABLENAME + " add billStatus TINYINT NOT NULL DEFAULT 1;");
                break;
            case 35:
                db.execSQL("alter table " + TABLENAME + " add pay_flg TINYINT DEFAULT 1;");
                break;
            case 34:
                db.execSQL("alter table " + TABLENAME + " add fee DOUBLE DEFAULT 0;");
                db.execSQL("alter table " + TABLENAME + " add received_fee DOUBLE DEFAULT 0;");
                break;
            case 38:
                db.execSQL("alter table " + TABLENAME + " add order_img TEXT DEFAULT '';");
                break;
            case 41:
                db.execSQL("alter table " + TABLENAME + " add expect_date TEXT DEFAULT '';");
                break;
            case 68:
                db.execSQL("alter table DailyOrder add express_price DOUBLE DEFAULT 0;");
                break;
            case 70:
                db.execSQL("alter table DailyOrder add ht_order_qty TEXT;");
                break;
            case 71:
                db.execSQL("alter table DailyOrder add addOrderFlg TINYINT NOT NULL DEFAULT 0;");    //子采购单
                break;
            case 72:
                db.execSQL("alter table DailyOrder add add_order_price DOUBLE DEFAULT 0;");    //子单价格
                break;
            // Versions with no schema change for this table only advance the counter.
            default:;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(create); }

    @Override
    public void onClear(SQLiteDatabase db) { db.execSQL(clear); }
}
