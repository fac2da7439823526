/*
 * Starts the app under Robolectric against a stub server from AppRun and checks each start-up path
 * in turn. These are binding a new device with an SMS code, confirming shop info, offering and
 * installing updates, dropping an unknown pin, session timeout, and the order-line table upgrade.
 * Each test first sets its starting state: application meta-data through meta(), a bound shop
 * through boundTo101(), or version data on the server. It then starts MainActivity_ and steps
 * through fragments and dialogs, waiting through AppRun.waitUntil for the app's background work.
 * This class reads and changes the server's JSON only while holding the server's lock.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.valrolor.shopkeeper.database.DailyOrderDetail;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment;
import cn.valrolor.shopkeeper.fragment.MainRegisterFragment;
import cn.valrolor.shopkeeper.fragment.MainShopInfoFragment;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import stubs.server.StubServer;

/** Process start, splash, API host, session timeout, update check, binding, shop info, settings. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Stub server set up by AppRun for this test; its data is what the app binds to and logs in
     * with.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so pointAppAtServer comes before every meta() call and every
        // start.
        server = AppRun.pointAppAtServer();
        app = RuntimeEnvironment.getApplication();
    }

    // ---------- helpers ----------

    static void meta(String key, String value) {
        // Writes into the app's package meta-data inside Robolectric's package manager. Tests call
        // it before startApp, so the start sees the value.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** The texts of a view tree, one line each. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Only visible TextViews add a line, and that includes buttons and edit texts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in order, depth first, so the lines follow the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Waits for a showing dialog whose text contains the given words and returns the newest such.
     * Not only the latest dialog is looked at: an earlier test's activity, still finishing its
     * background work, may show one of its own after it.
     */
    static Dialog dialogWith(String words) {
        // A one-element array carries the match out of the lambda, whose captured locals must be
        // effectively final.
        Dialog[] found = new Dialog[1];
        AppRun.waitUntil("dialog " + words, 15000, () -> {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the end of the shown list and returns at the first showing match.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(words)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the shop picker: a dialog with a list of items (the progress dialog has none). */
    static ShadowAlertDialog shopPicker() {
        // Each try looks only at the latest dialog, so the picker must be the newest one when it
        // is found.
        AppRun.waitUntil("shop picker", 15000, () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return Shadow.extract(ShadowDialog.getLatestDialog());
    }

    static void press(Dialog d, int which) {
        // Platform and AndroidX alert dialogs have separate getButton methods; any other dialog
        // type fails the cast.
        View button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        button.performClick();
        // Runs what the click posted to the main thread, so the next step sees its effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A device bound to shop 101, as AppRun.loginToHome binds it, before it starts. */
    static void boundTo101(boolean withShopName) {
        InterfacePref_.InterfacePrefEditor_ e = new InterfacePref_(RuntimeEnvironment.getApplication()).edit();
        // Pin, shop, account and enterprise ids are what the app holds once it is bound to shop
        // 101.
        e.pinCode().put("PIN101DEMO").shopID().put(101).accountID().put("1001").enterpriseID().put("2001");
        // Without a shop name the start stops at the shop info screen, which the shop info test
        // relies on; with one it goes on.
        if (withShopName) {
            e.shopName().put("如意便利店（人民路店）");
        }
        e.apply();
    }

    private void newVersionOnServer() {
        // Holds the server's lock while changing its data, as every access to that data in this
        // class does.
        synchronized (server) {
            JSONObject v = server.data().optJSONObject("app_version");
            try {
                // A code one above the build's version code makes the server's version newer than
                // the installed one.
                v.put("code", BuildConfig.VERSION_CODE + 1).put("name", "9.9.9");
            } catch (Exception e) {
                // put declares JSONException, so it is rethrown unchecked and callers need no
                // throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void waitForFragment(MainActivity_ a, Class<?> type) {
        // Waits for both the given fragment and an idle activity, so the next click doesn't land
        // while work is still running.
        AppRun.waitUntil(type.getSimpleName(), 20000, () -> type.isInstance(a.currentFragment) && !a.isProcessing());
    }

    // ---------- binding ----------

    /** A fresh install resolves the account, refuses bad input and then takes good, binds with the SMS code and shows the shop. */
    @Test
    public void freshInstallBindsDeviceWithSmsCode() throws Exception {
        MainActivity_ a = AppRun.startApp().get();
        waitForFragment(a, MainRegisterFragment.class);

        EditText account = a.findViewById(R.id.edittext_acount_id);
        EditText tel = a.findViewById(R.id.edittext_tel);
        EditText code = a.findViewById(R.id.edittext_activation_code);
        // Moving focus from the account field to the phone field makes the app look the account
        // up. 9999 is unknown, so the field gets an error and nothing is stored.
        account.setText("9999");
        account.requestFocus();
        tel.requestFocus();
        AppRun.waitUntil("unknown account refused", 10000, () -> account.getError() != null);
        assertEquals("", new InterfacePref_(app).accountID().get());

        account.setText("1001");
        account.requestFocus();
        tel.requestFocus();
        // A known account stores its id, the enterprise id and the server address, which here is
        // the stub server's.
        AppRun.waitUntil("account resolved", 10000, () -> "1001".equals(new InterfacePref_(app).accountID().get()));
        assertEquals("2001", new InterfacePref_(app).enterpriseID().get());
        assertEquals("127.0.0.1:" + server.port(), new InterfacePref_(app).serverUrl().get());

        // Ten digits is not a valid phone, so the code button stays disabled.
        tel.setText("1390013900");
        assertFalse("an invalid phone gets no code", a.findViewById(R.id.button_get_validation_code).isEnabled());
        tel.setText("13900139000");
        a.findViewById(R.id.button_get_validation_code).performClick();
        // With the privacy box unticked, asking for a code brings a dialog, whose positive button
        // is pressed to go on.
        press(dialogWith("请先阅读并同意隐私政策"), Dialog.BUTTON_POSITIVE);
        ((CheckBox) a.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        // With the box ticked, OK is tried first with an empty account id, then with an empty
        // phone; each attempt stops at a field error.
        account.setText("");
        a.findViewById(R.id.button_ok).performClick();
        assertEquals("no account id, no binding", a.getString(R.string.main_register_account_id_empty), String.valueOf(account.getError()));
        account.setText("1001");
        tel.setText("");
        code.setText("1");
        a.findViewById(R.id.button_ok).performClick();
        assertNotNull("no phone, no binding", tel.getError());
        tel.setText("13900139000");
        // Asking again now sends a code, which the app fills into the code field. Its six
        // characters are read back as the sent code.
        a.findViewById(R.id.button_get_validation_code).performClick();
        AppRun.waitUntil("code filled in after the refusal", 10000, () -> code.getText().length() == 6);
        String sent = code.getText().toString();

        // A leading x makes the code wrong: an error dialog shows and still no pin is stored.
        code.setText("x" + sent);
        a.findViewById(R.id.button_ok).performClick();
        press(dialogWith("验证码错误"), Dialog.BUTTON_POSITIVE);
        assertEquals("", new InterfacePref_(app).pinCode().get());

        // The right code binds the device: the pin the app stored is the one on the server's
        // newest device, which belongs to shop 103.
        code.setText(sent);
        a.findViewById(R.id.button_ok).performClick();
        waitForFragment(a, MainShopInfoFragment.class);
        String pin = new InterfacePref_(app).pinCode().get();
        synchronized (server) {
            JSONArray devices = server.data().getJSONArray("devices");
            assertEquals(pin, devices.getJSONObject(devices.length() - 1).getString("pin_code"));
            assertEquals(103, devices.getJSONObject(devices.length() - 1).getInt("shop_id"));
        }
        // The phone becomes the saved user name, and the shop info screen shows the phone, the
        // shop name and the address.
        assertEquals("13900139000", new AppPref_(app).username().get());
        AppRun.waitUntil("shop info shown", 10000, () -> AppRun.screenText(a).contains("13900139000"));
        String screen = AppRun.screenText(a);
        assertTrue(screen, screen.contains("如意超市（淮海路店）") && screen.contains("上海市徐汇区淮海中路 300 号"));
    }

    /** Preset account ids hide the field, the privacy policy shows until accepted, and a phone of two shops picks one. */
    @Test
    public void presetAccountShowsPolicyAndShopPicker() throws Exception {
        // Account and enterprise ids preset in the meta-data hide the account field.
        meta("account_id", "_1001");
        meta("enterprise_id", "_2001");
        MainActivity_ a = AppRun.startApp().get();
        waitForFragment(a, MainRegisterFragment.class);
        assertEquals(View.GONE, a.findViewById(R.id.viewgroup_account_id).getVisibility());
        // The privacy policy opens by itself, loading the server's page over https in a WebView
        // inside the dialog.
        AppRun.waitUntil("privacy policy", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals("https://127.0.0.1:" + server.port() + "/privacypolicy.html",
                shadowOf((android.webkit.WebView) ((ShadowAlertDialog) Shadow.extract(policy)).getView())
                        .getLastLoadedUrl());
        // Accepting it records the acceptance in the prefs.
        press(policy, Dialog.BUTTON_POSITIVE);
        assertTrue(new AppPref_(app).read_private_policy().get());

        ((CheckBox) a.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        ((EditText) a.findViewById(R.id.edittext_tel)).setText("13800138000");
        // This phone belongs to two shops, so asking for a code first brings a picker; item 1
        // binds the device to shop 102.
        a.findViewById(R.id.button_get_validation_code).performClick();
        ShadowAlertDialog picker = shopPicker();
        assertEquals("如意便利店（南京路店）", picker.getItems()[1].toString());
        picker.clickOnItem(1);
        EditText code = a.findViewById(R.id.edittext_activation_code);
        AppRun.waitUntil("code filled in", 10000, () -> code.getText().length() == 6);
        a.findViewById(R.id.button_ok).performClick();
        waitForFragment(a, MainShopInfoFragment.class);
        synchronized (server) {
            JSONArray devices = server.data().getJSONArray("devices");
            assertEquals(102, devices.getJSONObject(devices.length() - 1).getInt("shop_id"));
        }
    }

    // ---------- shop info ----------

    /** A bound shop's info is shown with its contact phone; OK saves the settings and fetches the images. */
    @Test
    public void shopInfoConfirmedLoadsSettingsAndImages() throws Exception {
        // Bound without a shop name, the start shows the shop info screen with the contact phone
        // filled in.
        boundTo101(false);
        MainActivity_ a = AppRun.startApp().get();
        waitForFragment(a, MainShopInfoFragment.class);
        AppRun.waitUntil("shop info shown", 10000, () -> AppRun.screenText(a).contains("人民路 100 号"));
        assertEquals("13800138000", ((EditText) a.findViewById(R.id.edittext_tel)).getText().toString());

        // OK leads to login after storing the server's settings: the order start, price display,
        // and an info link kept as a JSON string.
        a.findViewById(R.id.button_ok).performClick();
        waitForFragment(a, MainLoginFragment.class);
        SettingPref_ setting = new SettingPref_(app);
        assertEquals("06:00", setting.orderStart().get());
        assertTrue(setting.showPrice().get());
        assertEquals("tel:4008001234", new JSONObject(setting.info_link().get()).getString("url"));
        // Images land in this directory under external files. The logo's first byte is that of the
        // PNG signature.
        File dir = new File(app.getExternalFilesDir(null), "RudianShopKeeper");
        byte[] logo = Files.readAllBytes(new File(dir, "logo.png").toPath());
        assertEquals((byte) 0x89, logo[0]);
        assertTrue(new File(dir, "loading.png").length() > 0);

        // A second start finds the downloaded loading image and shows it on the splash screen.
        MainActivity_ again = AppRun.startApp().get();
        assertNotNull("the splash shows the downloaded loading image", ((ImageView) again.findViewById(R.id.image)).getDrawable());
    }

    // ---------- update check ----------

    /** A newer version on the server offers the update once the storage permission is granted; "later" goes on. */
    @Test
    public void newerVersionOffersUpdateAfterPermission() {
        boundTo101(true);
        newVersionOnServer();
        MainActivity_ a = AppRun.startApp().get();
        // The app explains the storage permission first; its positive button asks the system for
        // write access.
        press(dialogWith("需要存储权限"), Dialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is recorded
        // and the result is delivered by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(999, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The negative button on the update offer lets the start go on to login.
        press(dialogWith("发现新版本 9.9.9"), Dialog.BUTTON_NEGATIVE);
        waitForFragment(a, MainLoginFragment.class);
    }

    /** A refused storage permission, in the app's dialog or the system's, still brings the offer; strict mode holds. */
    @Test
    public void refusedPermissionStillOffersStrictUpdate() throws Exception {
        boundTo101(true);
        newVersionOnServer();
        // strict_mode 1 on the server turns the later button into quitting, as the assertion after
        // it shows.
        synchronized (server) {
            server.data().getJSONObject("app_version").put("strict_mode", 1);
        }
        MainActivity_ a = AppRun.startApp().get();
        // Refusing in the app's own dialog still brings the offer, and the later button then
        // finishes the activity.
        press(dialogWith("需要存储权限"), Dialog.BUTTON_NEGATIVE);
        press(dialogWith("发现新版本 9.9.9"), Dialog.BUTTON_NEGATIVE);
        assertTrue("strict mode: later quits", a.isFinishing());

        // A second start refuses at the system step instead, then takes the update: the apk is
        // downloaded and the activity finishes.
        MainActivity_ b = AppRun.startApp().get();
        press(dialogWith("需要存储权限"), Dialog.BUTTON_POSITIVE);
        b.onRequestPermissionsResult(999, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        press(dialogWith("发现新版本 9.9.9"), Dialog.BUTTON_POSITIVE);
        AppRun.waitUntil("installer started", 15000, () -> b.isFinishing());
        assertTrue(new File(app.getExternalFilesDir(null), "latest.apk").length() > 0);
    }

    /** "update now" downloads the server's apk and hands it to the installer. */
    @Test
    public void updateNowDownloadsAndInstalls() throws Exception {
        boundTo101(true);
        newVersionOnServer();
        // Granted before the start, so no permission dialog comes first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity_ a = AppRun.startApp().get();
        press(dialogWith("发现新版本 9.9.9"), Dialog.BUTTON_POSITIVE);
        AppRun.waitUntil("installer started", 15000, () -> a.isFinishing());
        // The installer is asked to view the apk by its package-archive MIME type, and the
        // downloaded file sits in external files.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getExternalFilesDir(null), "latest.apk");
        assertTrue(apk.length() > 0);
    }

    /** With the Huawei store channel, the stand-in's store error lets the start go on to login. */
    @Test
    public void huaweiStoreErrorLetsStartGoOn() {
        // With app_store set to huawei, the app shows no update dialog of its own despite the
        // newer version, and login follows.
        meta("app_store", "huawei");
        boundTo101(true);
        newVersionOnServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity_ a = AppRun.startApp().get();
        waitForFragment(a, MainLoginFragment.class);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("no own update dialog", texts(d.getWindow().getDecorView()).contains("版本更新"));
        }
    }

    // ---------- unknown shop ----------

    /** A pin the server no longer knows (ERR666) is unbound after the message, and the start goes to binding. */
    @Test
    public void unknownShopUnbindsAndGoesToRegister() {
        boundTo101(true);
        // Sets a pin the server doesn't know, plus a remember-password time of 42 that unbinding
        // must leave alone.
        new InterfacePref_(app).edit().pinCode().put("PIN-GONE").apply();
        new AppPref_(app).edit().rememberPasswordTime().put(42L).apply();
        MainActivity_ a = AppRun.startApp().get();
        press(dialogWith("本设备未绑定门店"), Dialog.BUTTON_POSITIVE);
        waitForFragment(a, MainRegisterFragment.class);
        // After the message, the pin and the shop name are both cleared.
        assertEquals("", new InterfacePref_(app).pinCode().get());
        assertEquals("", new InterfacePref_(app).shopName().get());
        assertEquals(42L, (long) new AppPref_(app).rememberPasswordTime().get());
    }

    // ---------- session timeout ----------

    /** The process start's session loop thread (the newest one), woken as if its 300 s had passed. */
    private static Thread wakeSessionLoop() {
        // Thread ids grow with creation, so the highest id among threads sitting in
        // startCheckSessionTimeout picks the latest loop; earlier tests' loops may still be
        // running.
        Thread loop = null;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getMethodName().equals("startCheckSessionTimeout") && (loop == null || e.getKey().getId() > loop.getId())) {
                    loop = e.getKey();
                }
            }
        }
        assertNotNull("the start runs the session loop", loop);
        // The interrupt ends the loop's sleep early, so it checks the session at once.
        loop.interrupt();
        Thread woken = loop;
        // Being back in sleep with the interrupt flag cleared means the check after waking has
        // run.
        AppRun.waitUntil("loop asleep again", 10000, () -> !woken.isInterrupted()
                && woken.getStackTrace().length > 0 && woken.getStackTrace()[0].getMethodName().startsWith("sleep"));
        return loop;
    }

    /** A login older than the limit restarts the app in the foreground and quits it in the background. */
    @Test
    public void expiredSessionRestartsOrQuits() {
        MainActivity_ home = AppRun.loginToHome();
        AppPref_ pref = new AppPref_(app);
        // 1440 × 1000 ms is 1,440,000 ms, or 24 minutes: the limit these login times are set
        // against.
        long limit = 1440 * 1000L;
        // A login 60 s short of the limit, at now − 1,380,000 ms, keeps the session live.
        pref.edit().loginTime().put(System.currentTimeMillis() - limit + 60000).apply();
        wakeSessionLoop();
        assertFalse("a live session stays", home.isFinishing());

        // One second past the limit expires the session.
        pref.edit().loginTime().put(System.currentTimeMillis() - limit - 1000).apply();
        // Empties Robolectric's queue of started activities, so the restart check reads the right
        // one.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the bulletins the login opened
        }
        wakeSessionLoop();
        AppRun.waitUntil("restart", 5000, () -> home.isFinishing());
        // A foreground expiry clears the login time and starts MainActivity_ again.
        assertEquals(0L, (long) pref.loginTime().get());
        assertEquals(MainActivity_.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        MainActivity_ second = AppRun.startApp().get();
        // Reports this app's process as cached, which the test treats as the app being in the
        // background; expiry then only finishes the activity.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app.getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        pref.edit().loginTime().put(System.currentTimeMillis() - limit - 1000).apply();
        wakeSessionLoop();
        AppRun.waitUntil("quit", 5000, () -> second.isFinishing());
        assertNull("quit starts nothing", shadowOf(second).getNextStartedActivity());
    }

    /** An install of version 57 opens after the update: each later column of its order lines is added once. */
    @Test
    public void orderLinesOfVersion57UpgradeToTheCurrentColumns() {
        // Creates an in-memory database (null path) with the current order-line table and records
        // its columns. It then drops the four later columns to match version 57.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(DailyOrderDetail.create);
        Set<String> current = columns(db, DailyOrderDetail.TABLENAME);
        for (String later : new String[] {"categorySort", "max_num_split", "num_split", "order_splits"}) {
            db.execSQL("ALTER TABLE DailyOrderDetail DROP COLUMN " + later);
        }
        // Upgrading from 57 to the current version must add each dropped column back once, giving
        // the same set.
        new DailyOrderDetail().onUpgrade(db, 57, SQLiteHelper.VERSION);
        assertEquals(current, columns(db, DailyOrderDetail.TABLENAME));
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        // A sorted set, so column order in the table doesn't affect the comparison.
        Set<String> names = new TreeSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }
}
