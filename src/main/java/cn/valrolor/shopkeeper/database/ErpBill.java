/*
 * Holds the SQLite schema for the ErpBill table as an ITable. Amounts are stored as TEXT with '0'
 * defaults, and the list columns default to the text '[]'. onCreate and every upgrade step build
 * the table from the same create string, and onClear runs the clear string.
 */
package cn.valrolor.shopkeeper.database;

import android.database.sqlite.SQLiteDatabase;

public final class ErpBill implements ITable {
    public static final String TABLENAME = "ErpBill";
    public static final String create =
                "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
                + "_id INTEGER NOT NULL PRIMARY KEY, "
                + " billID TEXT NOT NULL, "
                + " dayFrom TEXT NOT NULL, "
                + " dayTo TEXT NOT NULL, "
                + " fixFee TEXT DEFAULT '0', "
                + " productFee TEXT DEFAULT '0', "
                + " materialFee TEXT DEFAULT '0', "
                + " sellFee TEXT DEFAULT '0', "
                + " retFee TEXT DEFAULT '0', "
                + " saveFee TEXT DEFAULT '0', "
                + " diffFee TEXT DEFAULT '0', "
                + " rewardFeeTotal TEXT DEFAULT '0', "
                + " otherFee TEXT DEFAULT '0', "
                + " chkRewardFee TEXT DEFAULT '0', "
                + " moreFeeAdd TEXT DEFAULT '0', "
                + " specialFee TEXT DEFAULT '0', "
                + " qsc TEXT DEFAULT '0', "
                + " qscPoint TEXT DEFAULT '0', "
                + " debt TEXT DEFAULT '0', "
                + " qualify TEXT DEFAULT '0', "
                + " totalPoint TEXT DEFAULT '0', "
                + " erpAccount TEXT DEFAULT '0', "
                + " erpAccountCode TEXT DEFAULT '0', "
                + " status INTEGER, "
                + " otherList TEXT, "
                + " detailList TEXT DEFAULT '[]', "
                + " refundDetailList TEXT DEFAULT '[]' "
                + ");";

    public static final String drop = "DROP TABLE IF EXISTS " + TABLENAME + ";";
    public static final String clear = "DELETE FROM " + TABLENAME + ";"
                                     + "UPDATE sqlite_sequence SET seq=0 WHERE name='" + TABLENAME + "';";

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        // A step labelled v runs when fromVersion <= v < toVersion. Upgrading 16→20 runs 17
        // (create), then 18 and 19 (drop and create each), leaving an empty table with the current
        // columns. 19→25 drops and rebuilds once, and 10→15 does nothing.
        int i = fromVersion;
        while(i < toVersion)
            switch(i++) {
            case 17:
                // CREATE IF NOT EXISTS means this step leaves an existing table and its rows in
                // place.
                db.execSQL(create);
                break;
            case 18:
                // The drop comes first because the IF NOT EXISTS in create would otherwise keep
                // the old column set; stored bills are lost here.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                db.execSQL(create);
                break;
            case 19:
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME + ";");
                db.execSQL(create);
                break;
            default:;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(create); }

    @Override
    public void onClear(SQLiteDatabase db) { db.execSQL(clear); }
}
