/*
 * Defines the SQLite table for user questions. For each question it keeps the title, category,
 * status, soft-delete mark, last reply and counts of pending and unread replies. Steps 13 and 25
 * create the table and return at once, because the create string already holds the columns that
 * later steps would add.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public class Question implements ITable{
    public static final String TABLENAME = "Question";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "//ID
            + " questionCode TEXT, "//问题编码
            + " title TEXT NOT NULL, "//标题
            + " shortTitle TEXT NOT NULL, "//自定义短标题
            + " qacenterCategory TEXT, "//分类名称
            + " categoryCode TEXT, "//分类编码
            + " userID INTEGER NOT NULL DEFAULT 0, "//用户ID
            + " status INTEGER NOT NULL DEFAULT 0, "//状态
            + " appDelete INTEGER NOT NULL DEFAULT 0, "//软删除标记
            + " created TEXT NOT NULL, "//创建日期
            + " lastAnswerContent TEXT , "//最后一次回复
            + " unhandledCount INTEGER NOT NULL DEFAULT 0, "//待处理的回复数量
            + " unreadCount INTEGER NOT NULL DEFAULT 0"//未读的回复数量
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";"
            + "UPDATE sqlite_sequence SET seq=0 WHERE name='"
            + TABLENAME + "';";

    /**
     * Example: with oldVersion 20 and newVersion 31, step 23 adds unreadCount. Step 25 then drops
     * the table, losing its rows, recreates it and returns, so step 30 is skipped. From oldVersion
     * 26 only step 30 runs, adding lastAnswerContent.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 13://新增提问
                    db.execSQL(create);
                    return;
                case 23: //增加未读回复数量字段
                    // A NOT NULL column can be added to existing rows only because it has a
                    // DEFAULT.
                    db.execSQL("alter table Question add unreadCount INTEGER NOT NULL DEFAULT 0;");
                    break;
                case 25:
                    db.execSQL(drop);
                    db.execSQL(create);
                    return;
                case 30:
                    db.execSQL("alter table Question add lastAnswerContent TEXT ;");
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
