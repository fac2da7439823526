/*
 * Holds the SQLite schema for the BillDetail table and its ITable hooks. onCreate builds the
 * current layout at once. onUpgrade creates an older layout at step 36 and later adds the idx
 * column at step 57.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class BillDetail implements ITable {

    public static final String TABLENAME = "BillDetail";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " bill_id INTEGER NOT NULL, "
            + " content TEXT, "
            + " num DOUBLE DEFAULT 0, "
            + " unit TEXT, "
            + " price DOUBLE DEFAULT 0, "
            + "idx INTEGER DEFAULT 0"
            + ")";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        int v = from;
        while (v < to) {
            switch (v) {
                case 36:
                    // This layout has no idx column. Using break rather than return lets the loop
                    // go on to step 57, which adds idx, so the upgraded table matches create. For
                    // example, from 30 to 60 creates the table at 36 and adds idx at 57.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL, "
                            + " bill_id INTEGER NOT NULL, "
                            + " content TEXT, "
                            + " num DOUBLE DEFAULT 0, "
                            + " unit TEXT, "
                            + " price DOUBLE DEFAULT 0"
                            + ")");
                    break;
                case 57:
                    // This step also reaches tables that existed before 36, that is, upgrades with
                    // from between 37 and 57.
                    db.execSQL("alter table BillDetail add idx INTEGER DEFAULT 0;");
                    break;
            }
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
