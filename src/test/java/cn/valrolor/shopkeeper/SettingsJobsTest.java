/*
 * Drives the settings screen and the pages it opens against the stub server that HomeJobsTest
 * starts before each test and stops after it: the contact form, the password change and the help
 * WebViews. Robolectric builds each screen from the intent that a click on a row of the previous
 * screen produces, so each test walks from home() through settings() to its form. Assertions read
 * both sides: the app's views and prefs, and the server's JSON through shop() and user501(). The
 * help tests swap in PostingWebView to see posted requests, and a single-thread BackgroundExecutor
 * to wait for refreshes.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.HomeJobsTest.click;
import static cn.valrolor.shopkeeper.HomeJobsTest.dialogSaying;
import static cn.valrolor.shopkeeper.HomeJobsTest.home;
import static cn.valrolor.shopkeeper.HomeJobsTest.ok;
import static cn.valrolor.shopkeeper.HomeJobsTest.shop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.fragment.MainFragment;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;

/** Settings, address and contact, password, help pages, help cache, local actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Records what a WebView is given by postUrl, which Robolectric's WebView leaves out. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Last URL and body given to postUrl; both stay null until something is posted.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl in tests configured with this shadow, so nothing is sent and
         * the bank test can read the request back.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Before
    public void startServer() throws Exception {
        // HomeJobsTest keeps its stub server in a static field, read below as HomeJobsTest.server,
        // so a throwaway instance starts and stops the server this class uses.
        new HomeJobsTest().startServer();
    }

    @After
    public void stopServer() {
        new HomeJobsTest().stopServer();
    }

    /**
     * Builds the settings activity from the intent started by the home screen's settings menu row;
     * click hands back that intent.
     */
    static SettingActivity_ settings() {
        return Robolectric.buildActivity(SettingActivity_.class, click(home(), R.id.main_menu_setting)).setup().get();
    }

    /**
     * The same walk for any screen: click the row on the given activity, then build the given
     * activity type from the resulting intent.
     */
    static <T extends Activity> T open(Class<T> type, Activity from, int row) {
        return Robolectric.buildActivity(type, click(from, row)).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the field's error text, or null when none is set, so it compares directly with an
     * expected message.
     */
    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The first user in the stub server's data; the password test reads the stored password from
     * it.
     */
    static JSONObject user501() {
        return HomeJobsTest.server.data().optJSONArray("users").optJSONObject(0);
    }

    /**
     * Returns the body as UTF-8. A non-null post turns the request into a POST that carries it.
     * Any status other than 200 fails the test, with the URL as the message.
     */
    static String get(String url, String post) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(url, 200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Version, cache size and the recommend label shown; toggle, about and clear cache act. */
    @Test
    public void settingsShowStateAndLocalActionsWork() {
        SettingActivity_ settings = settings();
        String shown = AppRun.screenText(settings);
        assertTrue(shown, shown.contains("关于我们（版本 " + BuildConfig.VERSION_NAME + "，" + BuildConfig.VERSION_CODE + "）"));
        assertTrue(shown, shown.contains("隐藏建议订量"));
        // The app's base directory on primary external storage. Login has put the logo there, and
        // clearing the cache must remove the whole directory.
        File baseDir = new File(FileDirUtils.getPrimaryExternalStorageDir(settings) + FileDirUtils.getBaseDir(settings));
        assertTrue(new File(baseDir, "logo.png").exists());
        // The recommend row starts shown, so one click hides it: the pref turns false and the
        // label switches to the show text.
        click(settings, R.id.textview_setting_show_recommend_num);
        assertFalse(new AppPref_(settings).show_recommend_num().get());
        assertEquals("显示建议订量", ((TextView) settings.findViewById(R.id.setting_recommend_num)).getText().toString());
        click(settings, R.id.about_us);
        assertEquals("名称：掌柜订货", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_name)).getText().toString());
        click(settings, R.id.textview_setting_clear_image_cache);
        dialogSaying("缓存已清除");
        assertFalse(baseDir.exists());
        // Clearing the image cache leaves the stored user in the database.
        assertEquals(1, SQLiteHelper_.getInstance_(settings).getUserCount());
    }

    /** The form shows the shop's contact; new contact and phone reach the server and the prefs. */
    @Test
    public void changeAddressSavesContactOnServer() {
        ChangeAddressActivity_ form = open(ChangeAddressActivity_.class, settings(), R.id.textview_setting_home);
        assertEquals("上海市黄浦区人民路 100 号", form.newAddress.getText().toString());
        // The shop already has an address, so the address field is shown but disabled.
        assertFalse(form.newAddress.isEnabled());
        assertEquals("张三", form.newCharge.getText().toString());
        assertEquals("13800138000", form.newTel.getText().toString());
        type(form, R.id.edittext_new_charge, "李店长");
        type(form, R.id.edittext_new_tel, "02161234567");
        click(form, R.id.button_ok);
        AppRun.waitUntil("saved", 5000, form::isFinishing);
        assertEquals("收货信息已保存", ShadowToast.getTextOfLatestToast());
        // The server's contact object now reads as exactly this JSON, holding the two new values.
        assertEquals("{\"name\":\"李店长\",\"tel\":\"02161234567\"}", shop().optJSONObject("contact").toString());
        InterfacePref_ pref = new InterfacePref_(form);
        assertEquals("李店长|02161234567", pref.userName().get() + "|" + pref.shopTel().get());
    }

    /** Contact errors: a phone with other signs is refused on the form, one the server refuses saves nothing. */
    @Test
    public void changeAddressRefusesBadPhone() throws Exception {
        // Emptying the server's address lets this test supply one and then check whether it was
        // saved.
        shop().put("address", "");
        ChangeAddressActivity_ form = open(ChangeAddressActivity_.class, settings(), R.id.textview_setting_home);
        type(form, R.id.edittext_new_address, "上海市黄浦区人民路 102 号");
        // A dash fails the digits-only check, and the phone field shows the error.
        type(form, R.id.edittext_new_tel, "021-6123");
        click(form, R.id.button_ok);
        assertEquals("联系电话只能包含数字", error(form, R.id.edittext_new_tel));
        // An all-digit number passes the form, but the server refuses it. A failure dialog shows,
        // and neither the server's address nor the address pref changes.
        type(form, R.id.edittext_new_tel, "123");
        click(form, R.id.button_ok);
        dialogSaying("收货信息保存失败");
        assertEquals("", shop().optString("address"));
        assertEquals("", new InterfacePref_(form).shopAddress().get());
        // With a valid number the same form saves and closes, and the typed address reaches the
        // server.
        type(form, R.id.edittext_new_tel, "02161234567");
        click(form, R.id.button_ok);
        AppRun.waitUntil("saved", 5000, form::isFinishing);
        assertEquals("上海市黄浦区人民路 102 号", shop().optString("address"));
    }

    /** A wrong old password is refused; the right one changes it on the server, and after the restart it logs in. */
    @Test
    public void changePasswordRefusesWrongOldAndChangesIt() {
        ChangePasswordActivity_ form = open(ChangePasswordActivity_.class, settings(), R.id.textview_setting_change_password);
        // The new password is typed twice, so only the wrong old password is at fault, and the
        // error lands on its field.
        type(form, R.id.edittext_old_password, "000000");
        type(form, R.id.edittext_new_password, "654321");
        type(form, R.id.edittext_again_new_password, "654321");
        click(form, R.id.button_ok);
        assertEquals("原密码不正确", error(form, R.id.edittext_old_password));
        type(form, R.id.edittext_old_password, "123456");
        click(form, R.id.button_ok);
        // ok() confirms the success dialog; by then the server holds the new password.
        ok(dialogSaying("密码修改成功，请使用新密码重新登录"));
        assertEquals("654321", user501().optString("password"));
        // The activity the form starts next is built as a fresh main activity, standing for the
        // restart.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // Typing waits for the login fragment with the activity idle; the new password then has to
        // reach the home fragment.
        AppRun.waitUntil("login screen", 20000, () -> main.currentFragment instanceof MainLoginFragment && !main.isProcessing());
        type(main, R.id.edittext_username, "13800138000");
        type(main, R.id.edittext_password, "654321");
        main.findViewById(R.id.button_ok).performClick();
        AppRun.waitUntil("home screen", 20000, () -> main.currentFragment instanceof MainFragment);
    }

    /** Help rows give the WebView the server's help and privacy pages, bank info is posted; the server serves them. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void helpPagesLoadServerPages() throws Exception {
        SettingActivity_ settings = settings();
        String server = "127.0.0.1:" + HomeJobsTest.server.port();
        // Each row holds the settings row id as text, the page path, and a text that page must
        // contain.
        String[][] rows = {{"" + R.id.textview_setting_instruction, "/help/get-help-html?account_id=1001&page_name=user_guide", "使用说明"},
                {"" + R.id.textview_setting_order_rules, "/help/get-help-html?account_id=1001&page_name=order_rule", "订货规则"},
                {"" + R.id.textview_setting_contact, "/help/get-help-html?account_id=1001&page_name=contact", "400-800-1234"},
                {"" + R.id.privacy_policy, "/privacypolicy.html", "隐私政策"}};
        for (String[] row : rows) {
            HelpActivity_ help = open(HelpActivity_.class, settings, Integer.parseInt(row[0]));
            // The WebView loaded the path over https from the configured server. The same path
            // fetched over plain http from the stub server must carry the expected text.
            assertEquals("https://" + server + row[1], ((PostingWebView) Shadow.extract(help.mWebView)).getLastLoadedUrl());
            assertTrue(get("http://" + server + row[1], null).contains(row[2]));
        }
        // Bank info is posted rather than loaded, so the PostingWebView records its URL and body.
        HelpActivity_ bank = open(HelpActivity_.class, settings, R.id.textview_setting_bank_info);
        PostingWebView web = Shadow.extract(bank.mWebView);
        assertEquals("https://" + server + "/shop/bank-account-info", web.postedUrl);
        String body = new String(web.postedData, StandardCharsets.UTF_8);
        // The body is a single form field, data, holding the device's pin code and user id as
        // JSON.
        assertEquals("data={\"pin_code\":\"PIN101DEMO\",\"user_id\":501}", body);
        // Posting that same body to the stub server returns the bank page with the account number.
        assertTrue(get("http://" + server + "/shop/bank-account-info", body).contains("0339 0000 1234 5678"));
    }

    /** A help page refreshes its own copy over HTTPS; the privacy page keeps none, online or off. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void helpPagesRefreshOnlyTheirOwnCopy() throws Exception {
        SettingActivity_ settings = settings();
        HelpPref_ help = new HelpPref_(settings);
        // Seeds a stale guide so that a refresh shows up as a changed value.
        help.edit().instruction().put("old guide").apply();
        // one background thread: a task queued after the page's refresh runs once that is done
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Tasks the app queues through AndroidAnnotations' BackgroundExecutor run on this executor
        // until the finally block restores the default.
        BackgroundExecutor.setExecutor(background);
        try {
            open(HelpActivity_.class, settings, R.id.textview_setting_instruction);
            // get() blocks the test until this no-op has run, and with it everything queued before
            // it.
            background.submit(() -> { }).get();
            assertTrue(help.instruction().get().contains("首次使用请输入企业账号"));
            String guide = help.instruction().get();
            open(HelpActivity_.class, settings, R.id.privacy_policy);
            background.submit(() -> { }).get();
            // Opening the privacy page left the guide copy as it was.
            assertEquals(guide, help.instruction().get());

            // Points the app at port 1 on localhost, where the test runs no server, for the
            // offline case.
            new InterfacePref_(settings).edit().serverUrl().put("127.0.0.1:1").apply();
            HelpActivity_ offline = open(HelpActivity_.class, settings, R.id.privacy_policy);
            background.submit(() -> { }).get();
            // Runs what the background work posted to the main thread before the WebView is
            // checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The privacy page got no stored copy through loadDataWithBaseURL.
            assertNull(((PostingWebView) Shadow.extract(offline.mWebView)).getLastLoadDataWithBaseURL());
        } finally {
            // Restoring the default executor keeps later tests off this single thread, which is
            // then shut down.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
            background.shutdown();
        }
    }

    /** Logging in caches the three help pages. */
    @Test
    public void loginCachesHelpPages() {
        // home() goes through login, after which the three help pages are in the help prefs.
        HelpPref_ help = new HelpPref_(home());
        assertTrue(help.instruction().get().contains("首次使用请输入企业账号"));
        assertTrue(help.contact().get().contains("400-800-1234"));
        assertTrue(help.orderRule().get().contains("订货规则"));
    }
}
