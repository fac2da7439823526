/*
 * Defines the SQLite schema for the Category table as an ITable. onCreate builds the full table
 * from the create string and onClear runs the clear string. A version-step upgrade adds the guid
 * column to tables built before it existed, and drop holds a DROP TABLE statement for the same
 * name.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class Category implements ITable {
    public static final String TABLENAME = "Category";

    public static final String create =
                "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                + "_id INTEGER NOT NULL PRIMARY KEY, "
                + " id INTEGER NOT NULL, "
                + " code TEXT NOT NULL, "
                + " name TEXT NOT NULL, "
                + " guid TEXT DEFAULT '', "
                + " endFlg TINYINT NOT NULL, "
                + " rank INTEGER NOT NULL, "
                + " lev1 TEXT NOT NULL, "
                + " lev2 TEXT NOT NULL, "
                + " lev3 TEXT NOT NULL, "
                + " lev4 TEXT NOT NULL, "
                + " lev5 TEXT NOT NULL, "
                + " lev6 TEXT NOT NULL, "
                + " sort INTEGER NOT NULL"
                + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";"
                                     + "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // The loop compares i to 4 before incrementing it, so guid is added only when fromVersion
        // <= 4 < toVersion. For example, 3→6 tests 3, 4 and 5 and runs the ALTER once at 4, while
        // 5→9 runs nothing.
        int i = fromVersion;
        while(i < toVersion)
            if (i++ == 4)
                db.execSQL("alter table " + TABLENAME + " add guid TEXT DEFAULT ''");
    }

    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(create); }

    @Override
    public void onClear(SQLiteDatabase db) { db.execSQL(clear); }
}
