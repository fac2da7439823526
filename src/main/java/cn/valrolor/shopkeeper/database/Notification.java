/*
 * Defines the SQLite table for notifications about questions and answers. Each row holds the
 * linked question and answer, the author, text, timestamps and a read flag. The upgrade path
 * creates the table at step 13 and drops it at step 23, while onCreate always creates it.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public class Notification implements ITable{
    public static final String TABLENAME = "Notification";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "//ID
            + " questionID INTEGER NOT NULL DEFAULT 0, "//对应的提问ID
            + " question TEXT, "//对应的提问
            + " answerID INTEGER NOT NULL DEFAULT 0, "//对应的回答ID
            + " answer TEXT, "//对应的回答
            + " userID INTEGER NOT NULL DEFAULT 0, "//发布者、回复者ID
            + " userName TEXT NOT NULL, "//发布者、回复者名称
            + " text TEXT NOT NULL, "//内容
            + " created TEXT NOT NULL, "//创建时间
            + " modified TEXT NOT NULL, "//最后修改时间
            + " read INT NOT NULL DEFAULT 0"//是否已读
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    public static final String clear = "DELETE FROM " + TABLENAME + ";"
            + "UPDATE sqlite_sequence SET seq=0 WHERE name='"
            + TABLENAME + "';";

    /**
     * Example: with oldVersion 10 and newVersion 30, step 13 creates the table and step 23 then
     * drops it, so the upgraded database ends without this table. Starting from 14 to 23, only the
     * drop runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 13://新增通知
                    db.execSQL(create);
                    break;
                case 23:
                    db.execSQL(drop);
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
