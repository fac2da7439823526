/*
 * Holds the SQLite schema for the Answer table and the ITable hooks that build it, empty it and
 * upgrade it. onCreate runs the full create statement at once, while onUpgrade runs only the
 * version steps between the old and new numbers.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public class Answer implements ITable {

    public static final String TABLENAME = "Answer";

    public static final String create = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
            + "_id INTEGER NOT NULL PRIMARY KEY, "
            + " id INTEGER NOT NULL, "
            + " questionID INTEGER NOT NULL, "
            + " text TEXT NOT NULL, "
            + " imagePath TEXT, "
            + " userID INTEGER NOT NULL DEFAULT 0, "
            + " userName TEXT NOT NULL, "
            + " created TEXT, "
            + " modified TEXT"
            + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";

    /**
     * Two statements in one string: the first deletes every row, and the second resets this
     * table's row in sqlite_sequence.
     */
    public static final String clear = "DELETE FROM " + TABLENAME + ";" +
            "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Step v means moving from version v to v+1, so case k runs only when from <= k < to. For
        // example, an upgrade from 12 to 14 runs case 13 once.
        int v = from;
        while (v < to) {
            switch (v) {
                case 13:
                    // The table first appears at step 13 with the same columns as create, so no
                    // later step adds anything to it.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                            + "_id INTEGER NOT NULL PRIMARY KEY, "
                            + " id INTEGER NOT NULL, "
                            + " questionID INTEGER NOT NULL, "
                            + " text TEXT NOT NULL, "
                            + " imagePath TEXT, "
                            + " userID INTEGER NOT NULL DEFAULT 0, "
                            + " userName TEXT NOT NULL, "
                            + " created TEXT, "
                            + " modified TEXT"
                            + ");");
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
        db.execSQL(clear);
    }
}
