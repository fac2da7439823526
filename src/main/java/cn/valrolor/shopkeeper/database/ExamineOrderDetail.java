/*
 * Defines the SQLite table for inspection-order line items and its upgrade path. Steps 2 and 28
 * create the table without ending the loop, so steps 24, 29 and 45 check oldVersion. That check
 * skips columns that an earlier create or rebuild in the same run already produced. Steps run in
 * version order, not in the order the cases are written.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 验货单详情
 */
public final class ExamineOrderDetail implements ITable {
    public static final String TABLENAME = "ExamineOrderDetail";
    /**
     * This column list matches the one rebuilt at step 28, and both must change together.
     */
    public static final String create = "CREATE TABLE IF NOT EXISTS "
            + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL DEFAULT 0, "
            + " examineID INTEGER NOT NULL DEFAULT 0, "
            + " categoryName TEXT, "
            + " categoryCode TEXT, "
            + " materialID INTEGER, "
            + " materialCode TEXT, "
            + " materialName TEXT, "
            + " distributionNum DOUBLE NOT NULL DEFAULT 0, "
            + " examineNum DOUBLE NOT NULL DEFAULT 0, "
            + " price DOUBLE NOT NULL DEFAULT 0, "
            + " autoFlg TINYINT NOT NULL DEFAULT 0, "
            + " unit TEXT NOT NULL DEFAULT '', "
            + " createdID INTEGER, "
            + " created TEXT, "
            + " memo TEXT DEFAULT '');";
    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    /**
     * Example: with oldVersion 20 and newVersion 50, step 24 adds distributionNum and price. Step
     * 28 then drops and recreates the table with all columns. Steps 29 and 45 are skipped because
     * oldVersion is 28 or less. With oldVersion 40, only step 45 runs, adding memo.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 2:
                    db.execSQL(create);
                    break;
                case 24:
                    /* 验货单表中增加数量、单价字段*/
                    if (oldVersion <= 2) break;
                    db.execSQL("alter table ExamineOrderDetail add distributionNum " +
                            "DOUBLE NOT NULL DEFAULT 0;");
                    db.execSQL("alter table ExamineOrderDetail add price " +
                            "DOUBLE NOT NULL DEFAULT 0;");
                    break;
                case 29:
                    /* 添加验货单详情字段（autoFlg）*/
                    if (oldVersion <= 28) break;
                    db.execSQL("alter table ExamineOrderDetail " +
                            "add autoFlg TINYINT NOT NULL DEFAULT 0;");
                    break;
                case 45:
                    /* 添加验货单详情字段（备注）*/
                    if (oldVersion <= 28) break;
                    db.execSQL("alter table ExamineOrderDetail " +
                            "add memo TEXT DEFAULT ''");
                    break;
                case 28:
                    /* 删除并重建验货单详情表 */
                    db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL DEFAULT 0, "
                            + " examineID INTEGER NOT NULL DEFAULT 0, "
                            + " categoryName TEXT, "
                            + " categoryCode TEXT, "
                            + " materialID INTEGER, "
                            + " materialCode TEXT, "
                            + " materialName TEXT, "
                            + " distributionNum DOUBLE NOT NULL DEFAULT 0, "
                            + " examineNum DOUBLE NOT NULL DEFAULT 0, "
                            + " price DOUBLE NOT NULL DEFAULT 0, "
                            + " autoFlg TINYINT NOT NULL DEFAULT 0, "
                            + " unit TEXT NOT NULL DEFAULT '', "
                            + " createdID INTEGER, "
                            + " created TEXT, "
                            + " memo TEXT DEFAULT '');");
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
