/*
 * Holds the SQLite schema for the BillRecord table and its ITable hooks. onUpgrade creates the
 * table at step 36 and adds io_type at step 50. hasColumn reads the live table layout so that step
 * 50 can be skipped when the column is already there.
 */
package cn.valrolor.shopkeeper.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class BillRecord implements ITable {

    public static final String TABLENAME = "BillRecord";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " bill_record_code TEXT NOT NULL, "
            + " bill_id INTEGER NOT NULL, "
            + " pay_type TEXT, "
            + " io_type int DEFAULT 1, "
            + "price DOUBLE DEFAULT 0, "
            + "opt_time TEXT"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        int v = from;
        while (v < to) {
            switch (v) {
                case 36:
                    // This layout already includes io_type. Because the step breaks instead of
                    // returning, the same upgrade can still reach step 50.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL, "
                            + " bill_record_code TEXT NOT NULL, "
                            + " bill_id INTEGER NOT NULL, "
                            + " pay_type TEXT, "
                            + " io_type int DEFAULT 1, "
                            + "price DOUBLE DEFAULT 0, "
                            + "opt_time TEXT"
                            + ");");
                    break;
                case 50:
                    // The check matters when step 36 ran earlier in the same upgrade. For example,
                    // from 30 to 51 creates the table with io_type, and an unguarded ADD COLUMN at
                    // step 50 would fail as a duplicate.
                    if (!hasColumn(db, "io_type")) {
                        db.execSQL("alter table BillRecord add io_type INT NOT NULL DEFAULT 1;");
                    }
                    break;
            }
            v++;
        }

    }

    private static boolean hasColumn(SQLiteDatabase db, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLENAME + ")", null);
        try {
            int idx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(idx))) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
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
