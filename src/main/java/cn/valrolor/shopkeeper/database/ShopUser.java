/*
 * Defines the SQL for the ShopUser table and runs it through the ITable hooks. onCreate creates
 * the table if it is missing, and onClear executes the delete-and-reset text. onUpgrade steps one
 * version at a time by recursion and adds the shopName and pinCode columns only on the step from
 * version 62.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class ShopUser implements ITable {

    public static final String TABLENAME = "ShopUser";
    /**
     * Every NOT NULL column except _id needs a value on insert; shopName, pinCode, tel, mobile,
     * email and sex may be null.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " shopID INTEGER NOT NULL, "
            + " shopName TEXT, "
            + " pinCode TEXT, "
            + " loginUserID TEXT NOT NULL, "
            + " type INTEGER NOT NULL, "
            + " password TEXT NOT NULL, "
            + " name TEXT NOT NULL, "
            + " identificationNum TEXT NOT NULL, "
            + " tel TEXT, "
            + " mobile TEXT, "
            + " email TEXT, "
            + " role INTEGER NOT NULL, "
            + " sex INTEGER);";
    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM ShopUser;"
            + "UPDATE sqlite_sequence SET seq=0 WHERE name='ShopUser';";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(create);
    }

    @Override
    public void onClear(SQLiteDatabase db) {
        db.execSQL(clear);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each step from oldVersion up to, but not including, newVersion
        if (oldVersion >= newVersion) {
            return;
        }
        // Example: oldVersion 61 and newVersion 64 visit 61, 62 and 63, and only the pass at 62
        // alters the table; a database starting at 63 or later skips this step.
        switch (oldVersion) {
            case 62:
                // Existing rows get null in both new columns, which the create statement also
                // allows.
                db.execSQL("alter table " + TABLENAME + " add shopName TEXT;");
                db.execSQL("alter table " + TABLENAME + " add pinCode TEXT;");
                break;

            default:
                break;
        }
        onUpgrade(db, oldVersion + 1, newVersion);
    }

}
