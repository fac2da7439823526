/*
 * Holds the SQLite schema for the Campaign table and its ITable hooks. Step 43 of onUpgrade
 * creates the table at its full current layout and ends the upgrade. Steps 64 and 65 add the
 * conditions and url columns to a table that existed before those versions.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public class Campaign implements ITable {

    public static final String TABLENAME = "Campaign";

    /**
     * Unlike the integer ids in the other tables, id here is TEXT and NOT NULL.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id TEXT NOT NULL, "
            + " name TEXT NOT NULL, "
            + " type TEXT NOT NULL, "
            + " conditions TEXT, "
            + " result TEXT, "
            + " districts TEXT, "
            + " date_from TEXT, "
            + " date_to TEXT, "
            + " url TEXT DEFAULT '', "
            + " description TEXT"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Case k runs when from <= k < to, in ascending order. For example, 63 to 66 runs 64 and
        // then 65.
        int v = from;
        while (v < to) {
            switch (v) {
                case 43: {
                    // Returning here skips steps 64 and 65, because this layout already has
                    // conditions and url. For example, 40 to 70 creates the table and stops.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id TEXT NOT NULL, "
                            + " name TEXT NOT NULL, "
                            + " type TEXT NOT NULL, "
                            + " conditions TEXT, "
                            + " result TEXT, "
                            + " districts TEXT, "
                            + " date_from TEXT, "
                            + " date_to TEXT, "
                            + " url TEXT DEFAULT '', "
                            + " description TEXT"
                            + ");");
                    return;
                }
                case 64:
                    // This step is reached only when from is between 44 and 64, that is, for a
                    // table created at step 43 by an earlier upgrade.
                    db.execSQL("alter table Campaign add conditions TEXT");
                    break;
                case 65:
                    // Rows that already exist get an empty url from the DEFAULT, which matches the
                    // value set in create.
                    db.execSQL("alter table Campaign add url TEXT DEFAULT ''");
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
