/*
 * Holds the SQLite schema for the Bulletin table and its ITable hooks. onCreate builds the full
 * layout. The only upgrade step adds the read column to a table created before version 3.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public class Bulletin implements ITable {

    public static final String TABLENAME = "Bulletin";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " title TEXT NOT NULL, "
            + " published TEXT NOT NULL, "
            + " content TEXT NOT NULL, "
            + " read INT NOT NULL DEFAULT 0"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Case 3 runs only when from <= 3 < to. For example, 2 to 4 runs it, and 3 to 5 runs it
        // too.
        int v = from;
        while (v < to) {
            switch (v) {
                case 3:
                    // Because the column is NOT NULL, SQLite needs the default to fill existing
                    // rows, so every old bulletin gets read = 0.
                    db.execSQL("alter table Bulletin add read INT NOT NULL DEFAULT 0;");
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

    }
}
