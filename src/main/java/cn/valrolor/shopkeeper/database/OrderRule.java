/*
 * Defines the SQLite table for ordering rules, each with a name, a small type code and condition
 * and result text. It is created by onCreate or by upgrade step 1. clear deletes its rows along
 * with a reset of its sqlite_sequence entry.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 订货规则
 */
public final class OrderRule implements ITable {
    public static final String TABLENAME = "OrderRule";
    public static final String create = "CREATE TABLE IF NOT EXISTS "
            + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " name TEXT, "
            + " type TINYINT, "
            + " conditions TEXT, "
            + " result TEXT );";
    public static final String drop = "DROP TABLE IF EXISTS "
            + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";"
            + "UPDATE sqlite_sequence SET seq=0 WHERE name='"
            + TABLENAME + "';";

    /**
     * Only step 1 acts, so an upgrade that starts at version 2 or later leaves this table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 1:
                    db.execSQL(create);
                    break;
            }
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
