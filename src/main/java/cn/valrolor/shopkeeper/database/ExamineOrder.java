/*
 * Defines the SQLite table for inspection-order headers and migrates it one version step at a
 * time. The create string holds the latest column set. A fresh install or upgrade step 2 therefore
 * gets every column at once, while later steps add columns to tables made before them. clear pairs
 * deleting all rows with resetting this table's sqlite_sequence entry.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 验货单
 */
public final class ExamineOrder implements ITable {
    public static final String TABLENAME = "ExamineOrder";
    /**
     * Every column that an alter step in onUpgrade adds must also be listed here, because creating
     * the table ends the upgrade loop.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS "
            + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " orderCode TEXT NOT NULL, "
            + " distributionsCode TEXT NOT NULL, "
            + " id INTEGER NOT NULL DEFAULT 0, "
            + " examineCode TEXT NOT NULL, "
            + " shopUserID INTEGER, "
            + " shopUserName TEXT, "
            + " distributionsUserID INTEGER, "
            + " distributionsUserName TEXT, "
            + " examineUserID INTEGER, "
            + " examineUserName TEXT, "
            + " memo TEXT, "
            + " logisticsCode TEXT, "
            + " logisticsName TEXT, "
            + " createdID INTEGER, "
            + " created TEXT, "
            + " status INTEGER DEFAULT 0 "
            + ", modifiedID INTEGER, "
            + " modified TEXT );";
    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    /**
     * Each loop pass i stands for moving from version i to i + 1. Example: with oldVersion 19 and
     * newVersion 29, steps 20, 21, 22 and 28 run. They add status, the logistics pair, the
     * modifier pair and id. With oldVersion 1, step 2 creates the full table and the method stops.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("newVersion", newVersion + "");
        Log.i("oldVersion", oldVersion + "");
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 2:
                    db.execSQL(create);
                    // Returning instead of breaking skips the later alter steps. Otherwise they
                    // would try to add columns that the create string already made, which SQLite
                    // rejects.
                    return;
                case 20:
                    /* 增加验货单状态 */
                    db.execSQL("alter table ExamineOrder add status INTEGER DEFAULT 0");
                    break;
                case 21:
                    /* 增加物流 */
                    db.execSQL("alter table ExamineOrder add logisticsCode TEXT;");
                    db.execSQL("alter table ExamineOrder add logisticsName TEXT;");
                    break;
                case 22:
                    /* 增加验货单修改人ID、时间 */
                    db.execSQL("alter table ExamineOrder add modifiedID INTEGER;");
                    db.execSQL("alter table ExamineOrder add modified TEXT;");
                    break;
                case 28:
                    /* 增加验货单ID */
                    db.execSQL("alter table ExamineOrder add id INTEGER NOT NULL DEFAULT 0;");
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
