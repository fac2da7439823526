/*
 * Holds the SQLite schema for the Bill table and the ITable hooks that create, clear and upgrade
 * it. onUpgrade walks each version step from the old number to the new one. Step 36 builds the
 * whole table at its current layout and ends the walk. Every later step uses ALTER TABLE to add
 * columns to a table that already existed before that version.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class Bill implements ITable {

    public static final String TABLENAME = "Bill";

    /**
     * Contains every column that the ALTER steps below add, so a table built from this statement
     * needs none of those steps.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " order_code TEXT, "
            + " status TINYINT NOT NULL, "
            + " pay_flg INT NOT NULL DEFAULT 1, "
            + " delete_flg TINYINT NOT NULL DEFAULT 0, "
            + " order_cancel_flg TINYINT NOT NULL DEFAULT 0, "
            + " bill_code TEXT NOT NULL, "
            + " ext_saleid TEXT DEFAULT '', "
            + " erp_danbie TEXT DEFAULT '', "
            + " danbie TEXT NOT NULL DEFAULT '', "
            + " pici TEXT DEFAULT '', "
            + " order_date TEXT NOT NULL DEFAULT '', "
            + " bill_type TEXT NOT NULL, "
            + " bill_obj_type TEXT NOT NULL, "
            + " io_type int DEFAULT 1, "
            + "disable_pay int DEFAULT 0, "
            + "express_price DOUBLE DEFAULT 0, "
            + "ht_order_qty TEXT, "
            + "add_order_price DOUBLE DEFAULT 0, "
            + "fee DOUBLE DEFAULT 0, "
            + "received_fee DOUBLE DEFAULT 0, "
            + "refund_price DOUBLE DEFAULT 0, "
            + "shop_confirm INT DEFAULT 0"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    /**
     * Empties the table, then resets this table's entry in sqlite_sequence.
     */
    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Case k runs when from <= k < to, in ascending order of k. For example, from=50 and to=56
        // runs cases 51, 53, 54 and 55. Those add danbie, order_cancel_flg, pici and order_date,
        // and disable_pay.
        int v = from;
        while (v < to) {
            switch (v) {
                case 36:
                    // This step returns instead of breaking, which ends the whole upgrade. The new
                    // table already holds every later column, and SQLite rejects ADD COLUMN for a
                    // name that already exists. For example, from=30 and to=80 creates the table
                    // at step 36 and runs no ALTER step.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL, "
                            + " order_code TEXT, "
                            + " status TINYINT NOT NULL, "
                            + " pay_flg INT NOT NULL DEFAULT 1, "
                            + " delete_flg TINYINT NOT NULL DEFAULT 0, "
                            + " order_cancel_flg TINYINT NOT NULL DEFAULT 0, "
                            + " bill_code TEXT NOT NULL, "
                            + " ext_saleid TEXT DEFAULT '', "
                            + " erp_danbie TEXT DEFAULT '', "
                            + " danbie TEXT NOT NULL DEFAULT '', "
                            + " pici TEXT DEFAULT '', "
                            + " order_date TEXT NOT NULL DEFAULT '', "
                            + " bill_type TEXT NOT NULL, "
                            + " bill_obj_type TEXT NOT NULL, "
                            + " io_type int DEFAULT 1, "
                            + "disable_pay int DEFAULT 0, "
                            + "express_price DOUBLE DEFAULT 0, "
                            + "ht_order_qty TEXT, "
                            + "add_order_price DOUBLE DEFAULT 0, "
                            + "fee DOUBLE DEFAULT 0, "
                            + "received_fee DOUBLE DEFAULT 0, "
                            + "refund_price DOUBLE DEFAULT 0, "
                            + "shop_confirm INT DEFAULT 0"
                            + ");");
                    return;
                case 48:
                    // Each ALTER step runs only when the table existed before that version, which
                    // means from is above 36.
                    db.execSQL("alter table Bill add pay_flg INT NOT NULL DEFAULT 1;");
                    break;
                case 49:
                    db.execSQL("alter table Bill add io_type INT NOT NULL DEFAULT 1;");
                    break;
                case 51:
                    db.execSQL("alter table Bill add danbie TEXT NOT NULL DEFAULT '';");
                    break;
                case 53:
                    db.execSQL("alter table Bill add order_cancel_flg TINYINT NOT NULL DEFAULT 0;");
                    break;
                case 54:
                    db.execSQL("alter table Bill add pici TEXT DEFAULT '';");
                    // SQLite only lets a NOT NULL column be added to existing rows if it has a
                    // non-null default, so DEFAULT '' is required here.
                    db.execSQL("alter table Bill add order_date TEXT NOT NULL DEFAULT '';");
                    break;
                case 55:
                    db.execSQL("alter table Bill add disable_pay int DEFAULT 0;");
                    break;
                case 60:
                    db.execSQL("alter table Bill add ext_saleid TEXT DEFAULT '';");
                    db.execSQL("alter table Bill add erp_danbie TEXT DEFAULT '';");
                    break;
                case 69:
                    db.execSQL("alter table Bill add express_price DOUBLE DEFAULT 0;");
                    break;
                case 70:
                    db.execSQL("alter table Bill add ht_order_qty TEXT;");
                    break;
                case 72:
                    db.execSQL("alter table Bill add add_order_price DOUBLE DEFAULT 0;");
                    break;
                // The order of case labels has no effect. The loop visits v in rising order, so
                // step 58 still runs before 59, 60 and 69 when an upgrade crosses all of them.
                case 58:
                    db.execSQL("alter table Bill add shop_confirm INT DEFAULT 0;");
                    break;
                case 59:
                    db.execSQL("alter table Bill add refund_price DOUBLE DEFAULT 0;");
                    break;
            }
            // Advances one version per pass, so every step between from and to-1 gets its turn
            // exactly once.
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
