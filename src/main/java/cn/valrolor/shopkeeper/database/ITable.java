package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * One local table. SQLiteHelper visits every table in its iTables order to create, upgrade and
 * clear the database.
 */
public interface ITable {

    void onCreate(SQLiteDatabase db);

    /**
     * Receives the versions SQLiteHelper was given; each table applies only its own steps.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onClear(SQLiteDatabase db);

}
