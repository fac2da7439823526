/*
 * Checks that an order-rule bean read from backend JSON survives a trip through its SQLite table:
 * the JSON is parsed into the bean, turned into content values, inserted into a table the table
 * class creates, read back through a cursor and parsed again, and then the name, the type and the
 * nested conditions and result objects are compared.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrolor.shopkeeper.database.OrderRule;
import cn.valrolor.shopkeeper.database.bean.OrderRuleInfo;

@RunWith(RobolectricTestRunner.class)
public class BeanTest {

    /** A bean read from the backend's JSON goes into its table and comes back whole. */
    @Test
    public void jsonAndCursorRoundTrip() throws Exception {
        JSONObject fromServer = new JSONObject("{\"name\":\"满50起订\",\"type\":1,"
                + "\"conditions\":{\"min\":50},\"result\":{\"msg\":\"不足\"}}");
        OrderRuleInfo rule = new OrderRuleInfo().parseJSON(fromServer);

        // A null path gives an in-memory database, so each run starts with an empty table and
        // leaves nothing on disk.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new OrderRule().onCreate(db);
        db.insert(OrderRule.TABLENAME, null, rule.asContentValues());
        Cursor cursor = db.query(OrderRule.TABLENAME, null, null, null, null, null, null);
        // Only one row was inserted, so the first row is the one just written.
        cursor.moveToFirst();
        OrderRuleInfo stored = new OrderRuleInfo().parseCursor(cursor);
        cursor.close();

        assertEquals("满50起订", stored.getName());
        assertEquals(1, stored.getType());
        // The conditions come back as a JSON object holding min 50, so the nested objects are
        // stored in a form the cursor parser turns back into JSON.
        assertEquals(50, stored.getConditions().getInt("min"));
        assertEquals("不足", stored.getResult().getString("msg"));
    }
}
