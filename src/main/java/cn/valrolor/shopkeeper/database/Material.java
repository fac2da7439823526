/*
 * Defines the SQLite table for the product catalogue and upgrades it per version. Step 5 creates
 * the table and step 27 drops and recreates it. Both return at once, because the create string
 * already carries every later column and the alter steps after them would only repeat columns. The
 * other steps add columns to tables built before them.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 商品
 */
public final class Material implements ITable {
    public static final String TABLENAME = "Material";
    /**
     * Any column added by an alter step in onUpgrade must also appear here, since a create ends
     * the upgrade loop.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS "
            + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " materialCode TEXT NOT NULL, "
            + " materialName TEXT NOT NULL, "
            + " categoryCode TEXT NOT NULL, "
            + " categoryName TEXT NOT NULL DEFAULT '', "
            + " materialImg TEXT DEFAULT '', "
            + " pinyin TEXT DEFAULT '', "
            + " materialShortName TEXT DEFAULT '', "
            + " barcode TEXT DEFAULT '', "
            + " comment TEXT , "                            /* 商品资料 */
            + " unitComment TEXT , "
            + " productionPlace TEXT , "
            + " standardName TEXT , "
            + " unitOrder TEXT DEFAULT '', "
            + " thumbnail TEXT DEFAULT '', "
            + " supplyPrice DOUBLE NOT NULL, "
            + " multiple INTEGER NOT NULL, "
            + " publicFlg INTEGER DEFAULT 0, "
            + " hideFlg INTEGER DEFAULT 0, "
            + " minNum DOUBLE DEFAULT 0, "                  /* 最小起订量 */
            + " maxNum DOUBLE DEFAULT 0, "                  /* 最大起订量 */
            + " sort INTEGER DEFAULT 0,"                    /* 排序 */
            + " recommendNum DOUBLE DEFAULT 0,"             /* 推荐起订量 */
            + " stockLimitNum TEXT DEFAULT null"
             + ");";
    public static final String drop =
            "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    /**
     * Example: with oldVersion 10 and newVersion 60, step 24 runs, then step 27 rebuilds the table
     * and returns, so steps 31 to 57 are never reached. With oldVersion 30 and newVersion 62, step
     * 31 adds the four detail columns. Steps 44, 46, 47, 52, 57 and 61 then add thumbnail, sort,
     * publicFlg, maxNum, recommendNum and stockLimitNum.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 5:
                    db.execSQL(create);
                    return;
                case 7:
                    db.execSQL("alter table Material add hideFlg INTEGER DEFAULT 0;");
                    db.execSQL("alter table Material add minNum DOUBLE DEFAULT 0;");
                    break;
                case 24:
                    // The DEFAULT is what lets SQLite add a NOT NULL column to a table that
                    // already holds rows.
                    db.execSQL("alter table Material add categoryName TEXT NOT NULL DEFAULT '';");
                    break;
                case 27:
                    // All stored products are lost here; the new table starts empty.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                    db.execSQL(create);
                    return;
                case 31:
                    /* 添加商品资料 */
                    db.execSQL("alter table Material add comment TEXT ;");
                    db.execSQL("alter table Material add unitComment TEXT ;");
                    db.execSQL("alter table Material add productionPlace TEXT ;");
                    db.execSQL("alter table Material add standardName TEXT ;");
                    break;
                case 44:
                    /* 商品添加缩略图 */
                    db.execSQL("alter table Material add thumbnail TEXT ;");
                    break;
                case 46:
                    /* 商品排序 */
                    db.execSQL("alter table Material add sort INTEGER DEFAULT 0;");
                    break;
                case 47:
                    /* 是否公开 */
                    db.execSQL("alter table Material add publicFlg INTEGER DEFAULT 0;");
                    break;
                case 52:
                    /* 最大起订量 */
                    db.execSQL("alter table Material add maxNum DOUBLE DEFAULT 0;");
                    break;
                case 57:
                    /* 推荐起订量 */
                    db.execSQL("alter table Material add recommendNum DOUBLE DEFAULT 0;");
                    break;
                case 61:
                    db.execSQL("alter table Material add stockLimitNum TEXT DEFAULT null;");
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
