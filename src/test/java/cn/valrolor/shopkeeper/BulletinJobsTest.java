/*
 * Robolectric tests of the bulletin screens against the stub server that AppRun provides. One test
 * logs in and steps through the unread bulletins, pressing read on each, then checks the server's
 * read record, the web view's base URL and the local unread count. The other opens the full list
 * from the home tile, opens one row and goes back to the list. Both reach the bulletin screen
 * through QuestionJobsTest's next and start helpers. readBy101 inspects the server's JSON while
 * holding the server object's monitor.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.AppRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.fragment.BulletinListFragment;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BulletinJobsTest {


    /**
     * Finds the bulletin with this id in the server's bulletins array and reports whether its
     * read_shops array, as JSON text, contains 101. Returns false when no bulletin has the id.
     */
    static boolean readBy101(StubServer server, int id) {
        // Holds the server's monitor while reading, so the read does not interleave with other
        // code that synchronizes on the same server.
        synchronized (server) {
            org.json.JSONArray all = server.data().optJSONArray("bulletins");
            for (int i = 0; i < all.length(); i++) {
                if (all.optJSONObject(i).optInt("id") == id) {
                    return all.optJSONObject(i).optJSONArray("read_shops").toString().contains("101");
                }
            }
        }
        return false;
    }

    /** After login the unread bulletins show one after another; "read" tells the server and marks them. */
    @Test
    public void unreadBulletinsFollowOneAnotherAndAreMarkedRead() {
        MainActivity_ home = AppRun.loginToHome();
        StubServer server = server();
        // No tile is clicked here: after login, home itself asks for the bulletin screen. next
        // waits for that request and start builds the screen.
        BulletinActivity_ bulletins = QuestionJobsTest.start(QuestionJobsTest.next(home, BulletinActivity_.class));
        AppRun.waitUntil("first unread", 5000, () -> AppRun.screenText(bulletins).contains("新品上架"));
        // Reading the first shown bulletin, which is id 2 as the assertion below shows, makes the
        // screen show the next unread one.
        bulletins.findViewById(R.id.button_read).performClick();
        AppRun.waitUntil("second unread", 10000, () -> AppRun.screenText(bulletins).contains("近期配送时间调整"));
        assertTrue(readBy101(server, 2));
        WebView web = bulletins.findViewById(R.id.webview);
        // The HTML is loaded with the stub server's address as its base URL, so the image path
        // checked below resolves against the server.
        assertEquals("http://127.0.0.1:" + server.port(), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/upload/images/2001/1001/bulletin1.png"));
        bulletins.findViewById(R.id.button_read).performClick();
        // The screen finishes itself once no unread bulletin is left.
        AppRun.waitUntil("end of the unread", 10000, bulletins::isFinishing);
        assertTrue(readBy101(server, 1));
        // The local database's unread count must also drop to zero, not only the server's records.
        assertEquals(0, SQLiteHelper_.getInstance_(RuntimeEnvironment.getApplication()).getUnreadBulletinCount());
    }

    /** From the home tile: all bulletins listed; a read one opens without "read", back returns to the list. */
    @Test
    public void bulletinTileListsAllAndOpensOne() {
        MainActivity_ home = AppRun.loginToHome();
        home.findViewById(R.id.main_menu_bulletin).performClick();
        // The tile opens the same activity, which here shows the full list instead of the unread
        // sequence.
        BulletinActivity_ bulletins = QuestionJobsTest.start(QuestionJobsTest.next(home, BulletinActivity_.class));
        String list = AppRun.screenText(bulletins);
        assertTrue(list, list.contains("近期配送时间调整") && list.contains("新品上架") && list.contains("系统升级通知"));
        ListView rows = bulletins.findViewById(R.id.listview);
        // Row 0 is a bulletin the shop has already read, so it opens without the read button.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // The back button exists only once the detail view is in place, so its presence marks the
        // detail as shown.
        AppRun.waitUntil("the read bulletin", 5000, () -> bulletins.findViewById(R.id.button_back) != null);
        assertEquals(View.INVISIBLE, bulletins.findViewById(R.id.button_read).getVisibility());
        assertTrue(AppRun.screenText(bulletins).contains("系统升级通知"));
        bulletins.findViewById(R.id.button_back).performClick();
        // Back replaces the detail with the list fragment inside the same activity rather than
        // finishing it.
        AppRun.waitUntil("the list again", 5000, () -> bulletins.getSupportFragmentManager().getFragments().get(0)
                instanceof BulletinListFragment);
        assertFalse(bulletins.isFinishing());
    }
}
