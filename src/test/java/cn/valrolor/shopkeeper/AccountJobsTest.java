/*
 * Robolectric tests that drive login, bulletin sync, account switching and logout through the
 * app's real views against the StubServer set up before each test. Each step types into views or
 * clicks them, then waits until the main activity shows a given fragment with no processing under
 * way. The checks then read the app's preferences, its local Bulletin table and the server's JSON
 * data. Activities that the app starts are taken from the shadow's queue and built by hand, so
 * each screen in a flow is its own instance. Server data is read and changed only inside blocks
 * synchronized on the server object.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.fragment.MainFragment;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment;
import cn.valrolor.shopkeeper.fragment.MainRegisterFragment;
import cn.valrolor.shopkeeper.fragment.MainShopInfoFragment;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import stubs.server.StubServer;

/** Login, bulletin sync, switch/add/unbind accounts, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // Every test works against this server; home() keeps to it instead of AppRun.loginToHome.
        server = AppRun.pointAppAtServer();
        app = RuntimeEnvironment.getApplication();
    }

    private static void waitFor(MainActivity_ a, Class<?> type) {
        // A fragment counts as reached only once it is current and the activity reports no
        // processing, so later checks do not run ahead of a pending request; 20000 is the limit
        // passed to waitUntil.
        AppRun.waitUntil(type.getSimpleName(), 20000, () -> type.isInstance(a.currentFragment) && !a.isProcessing());
    }

    private static MainActivity_ start(Intent intent) {
        // A null intent starts the app as it normally starts; otherwise the activity is built from
        // an intent an earlier screen started. Both ways must reach the login fragment.
        MainActivity_ a = intent == null ? AppRun.startApp().get()
                : Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        waitFor(a, MainLoginFragment.class);
        return a;
    }

    private static void typeLogin(MainActivity_ a, String user, String password) {
        ((EditText) a.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) a.findViewById(R.id.edittext_password)).setText(password);
        // The click only starts the login; callers wait for the outcome themselves.
        a.findViewById(R.id.button_ok).performClick();
    }

    private int bulletinCount(String where) {
        // The where text follows the table name directly, so it must begin with a space, as in "
        // where read<>1"; passing "" counts all rows.
        android.database.Cursor c = SQLiteHelper_.getInstance_(app).getReadableDatabase()
                .rawQuery("select count(*) from Bulletin" + where, null);
        // count(*) always yields one row, so moveToFirst is not checked.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** As AppRun.loginToHome, but on this test's server (loginToHome starts another one). */
    private static MainActivity_ home() {
        // The device is bound to shop 101 before start; the login below then reaches the main
        // fragment as user 501.
        StartJobsTest.boundTo101(true);
        MainActivity_ a = start(null);
        typeLogin(a, "13800138000", "123456");
        waitFor(a, MainFragment.class);
        return a;
    }

    private static void drain(android.app.Activity a) {
        // Empties the queue of started activities, such as the bulletin screen opened at login, so
        // the next getNextStartedActivity is the one from the click under test.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // intents started before the step under test
        }
    }

    // ---------- login ----------

    /** A wrong password is refused; the right one logs in, is logged on the server and is remembered. */
    @Test
    public void loginRefusesWrongPasswordAndRemembersIt() throws Exception {
        StartJobsTest.boundTo101(true);
        MainActivity_ a = start(null);
        typeLogin(a, "13800138000", "654321");
        // The wrong password raises an error dialog; after pressing OK the login screen stays
        // current and the stored login time stays 0.
        StartJobsTest.press(StartJobsTest.dialogWith("用户名或密码错误"), Dialog.BUTTON_POSITIVE);
        assertTrue(a.currentFragment instanceof MainLoginFragment);
        assertEquals(0L, (long) new AppPref_(app).loginTime().get());

        ((CheckBox) a.findViewById(R.id.checkbox_remember_password)).setChecked(true);
        typeLogin(a, "13800138000", "123456");
        waitFor(a, MainFragment.class);
        assertEquals(501, (int) new AppPref_(app).loginUserID().get());
        // The first login record on the server belongs to user 501.
        synchronized (server) {
            JSONObject log = server.data().getJSONArray("login_logs").getJSONObject(0);
            assertEquals(501, log.getInt("user_id"));
        }
        MainActivity_ again = start(null);
        assertEquals("123456", ((EditText) again.findViewById(R.id.edittext_password)).getText().toString());
    }

    /** When the server refuses the login record, the login still goes on to the home screen. */
    @Test
    public void refusedLoginRecordStillReachesHome() throws Exception {
        StartJobsTest.boundTo101(true);
        MainActivity_ a = start(null);
        synchronized (server) {
            // With the user's login_user_id changed on the server, no login record is stored, yet
            // the app must still reach the main fragment.
            server.data().getJSONArray("users").getJSONObject(0).put("login_user_id", "13800138009");
        }
        typeLogin(a, "13800138000", "123456");
        waitFor(a, MainFragment.class);
        synchronized (server) {
            // A missing login_logs array counts as zero records.
            assertEquals(0, server.data().optJSONArray("login_logs") == null ? 0 : server.data().getJSONArray("login_logs").length());
        }
    }

    // ---------- bulletin sync ----------

    /** Login syncs the bulletins, opens the unread ones, and a later login adds new ones and takes read marks. */
    @Test
    public void loginSyncsBulletins() throws Exception {
        MainActivity_ home = home();
        // The first login brings three bulletins, two of them unread.
        assertEquals(3, bulletinCount(""));
        assertEquals(2, bulletinCount(" where read<>1"));
        // The first activity started after login is the bulletin screen set to unread only and
        // without the list.
        Intent unread = shadowOf(home).getNextStartedActivity();
        assertEquals(BulletinActivity_.class.getName(), unread.getComponent().getClassName());
        assertTrue(unread.getBooleanExtra("extraOnlyUnread", false));
        assertFalse(unread.getBooleanExtra("extraShowList", true));

        synchronized (server) {
            JSONArray bulletins = server.data().getJSONArray("bulletins");
            // Marks bulletin 1 as read by shop 101 on the server and adds a fourth bulletin
            // published now; the next login must pick up both.
            bulletins.getJSONObject(0).getJSONArray("read_shops").put(101);
            bulletins.put(new JSONObject().put("id", 4).put("title", "国庆放假通知").put("content", "<p>放假</p>")
                    .put("published", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()))
                    .put("read_shops", new JSONArray()));
        }
        MainActivity_ a = start(null);
        typeLogin(a, "13800138000", "123456");
        waitFor(a, MainFragment.class);
        assertEquals(4, bulletinCount(""));
        // After the second login, bulletins 1 and 3 must both be marked read, so the server's mark
        // on bulletin 1 was taken over.
        assertEquals("bulletin 1 now read too", 2, bulletinCount(" where read=1 and id in (1, 3)"));
    }

    // ---------- accounts ----------

    private static ListView accountList(SwitchAccountActivity_ s) {
        ListView list = s.findViewById(R.id.switch_account_list);
        // populateItems lays out the adapter's rows so that getChildCount and getChildAt see them.
        shadowOf(list).populateItems();
        return list;
    }

    /** Add a second shop through binding, switch back to the first, and unbind the other one. */
    @Test
    public void addSwitchAndUnbindAccounts() throws Exception {
        MainActivity_ home = home();
        drain(home);
        home.findViewById(R.id.switch_login_layout).performClick();
        SwitchAccountActivity_ s = Robolectric.buildActivity(SwitchAccountActivity_.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = accountList(s);
        // With one shop bound there are two rows; clicking the second starts binding another shop,
        // as the extraRegister extra shows.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();

        Intent add = shadowOf(s).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("extraRegister", false));
        MainActivity_ reg = Robolectric.buildActivity(MainActivity_.class, add).setup().get();
        waitFor(reg, MainRegisterFragment.class);
        ((EditText) reg.findViewById(R.id.edittext_acount_id)).setText("1001");
        ((CheckBox) reg.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        ((EditText) reg.findViewById(R.id.edittext_tel)).setText("13800138000");
        reg.findViewById(R.id.button_get_validation_code).performClick();
        // Picks the second shop in the picker. The activation code is filled in later, so the test
        // waits until it has six characters.
        StartJobsTest.shopPicker().clickOnItem(1);
        EditText code = reg.findViewById(R.id.edittext_activation_code);
        AppRun.waitUntil("code", 10000, () -> code.getText().length() == 6);
        reg.findViewById(R.id.button_ok).performClick();
        // Binding passes through the shop info screen and back to login, and the login then lands
        // on shop 102.
        waitFor(reg, MainShopInfoFragment.class);
        reg.findViewById(R.id.button_ok).performClick();
        waitFor(reg, MainLoginFragment.class);
        typeLogin(reg, "13800138000", "123456");
        waitFor(reg, MainFragment.class);
        // Kept so the server's unbind record can be matched to shop 102 later.
        String pin102 = new InterfacePref_(app).pinCode().get();
        assertEquals(102, (int) new InterfacePref_(app).shopID().get());

        s = Robolectric.buildActivity(SwitchAccountActivity_.class).setup().get();
        list = accountList(s);
        // Three rows now, and row 1 shows shop 101's name.
        assertEquals(3, list.getChildCount());
        assertTrue(StartJobsTest.texts(list.getChildAt(1)).contains("如意便利店（人民路店）"));
        // Drained first so the activity started by the click is the next one in the queue.
        drain(s);
        list.getChildAt(1).performClick();
        // Clicking shop 101 restores its pin, shop id and user and restarts the main activity.
        assertEquals("PIN101DEMO", new InterfacePref_(app).pinCode().get());
        assertEquals(101, (int) new InterfacePref_(app).shopID().get());
        assertEquals(501, (int) new AppPref_(app).loginUserID().get());
        assertEquals(MainActivity_.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s = Robolectric.buildActivity(SwitchAccountActivity_.class).setup().get();
        list = accountList(s);
        // Row 0 here is shop 102. Its unbind reaches the server asynchronously, so the test polls
        // until the first unbound device has shop 102's pin.
        list.getChildAt(0).findViewById(R.id.account_unbind).performClick();
        AppRun.waitUntil("server unbound 102", 10000, () -> {
            synchronized (server) {
                JSONArray gone = server.data().optJSONArray("unbound_devices");
                return gone != null && gone.length() > 0 && pin102.equals(gone.optJSONObject(0).optString("pin_code"));
            }
        });
        // One row fewer after the unbind.
        assertEquals(2, accountList(s).getChildCount());
    }

    // ---------- logout ----------

    /** Logs in to shop 101, logs out from the settings and returns the settings screen, closed by the logout. */
    private static SettingActivity_ logOutFromHome() {
        MainActivity_ home = home();
        drain(home);
        home.findViewById(R.id.main_menu_setting).performClick();
        SettingActivity_ settings = Robolectric.buildActivity(SettingActivity_.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.textview_setting_logout).performClick();
        // Logout asks for confirmation first; the settings activity finishes once the logout is
        // done.
        StartJobsTest.press(StartJobsTest.dialogWith("退出登录后"), Dialog.BUTTON_POSITIVE);
        AppRun.waitUntil("logged out", 10000, () -> settings.isFinishing());
        return settings;
    }

    /** Logout from the settings unbinds the device on the server and here, and restarts to binding. */
    @Test
    public void logoutUnbindsAndRestarts() throws Exception {
        SettingActivity_ settings = logOutFromHome();
        synchronized (server) {
            // The first device unbound on the server is shop 101's.
            assertEquals("PIN101DEMO", server.data().getJSONArray("unbound_devices").getJSONObject(0).getString("pin_code"));
        }
        // The local pin is cleared as well.
        assertEquals("", new InterfacePref_(app).pinCode().get());
        MainActivity_ next = Robolectric.buildActivity(MainActivity_.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // With no binding left, the restarted main activity opens registration.
        waitFor(next, MainRegisterFragment.class);
    }

    /** With two shops bound, logout hands over to the other one, on the same distributor's server. */
    @Test
    public void logoutHandsOverToTheOtherShop() throws Exception {
        synchronized (server) {
            // Shop 102's device is added on the server, and the app is started once bound to it
            // before logOutFromHome binds shop 101 and logs in there.
            server.data().getJSONArray("devices").put(new JSONObject().put("pin_code", "PIN102DEMO").put("shop_id", 102)
                    .put("phone", "13800138000").put("device_platform", 1));
        }
        String address = new InterfacePref_(app).serverUrl().get();
        new InterfacePref_(app).edit().pinCode().put("PIN102DEMO").shopID().put(102).shopName().put("如意便利店（南京路店）")
                .accountID().put("1001").enterpriseID().put("2001").apply();
        start(null);
        SettingActivity_ settings = logOutFromHome();
        InterfacePref_ pref = new InterfacePref_(app);
        // After logout the binding is shop 102's, with the server address read before and its
        // account and enterprise ids.
        assertEquals("PIN102DEMO", pref.pinCode().get());
        assertEquals(address, pref.serverUrl().get());
        assertEquals("1001", pref.accountID().get());
        assertEquals("2001", pref.enterpriseID().get());
        MainActivity_ next = Robolectric.buildActivity(MainActivity_.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // A remaining binding leads to the login screen rather than registration, and logging in
        // there reaches the main fragment.
        waitFor(next, MainLoginFragment.class);
        typeLogin(next, "13800138000", "123456");
        waitFor(next, MainFragment.class);
    }
}
