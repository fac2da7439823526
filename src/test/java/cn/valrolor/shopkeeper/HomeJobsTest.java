package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import stubs.server.StubServer;

/** Home dashboard, exit, the home tiles that open web pages, links and toasts. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** A fresh seeded server of this test's own, so its data can be changed before the app starts. */
    static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("server", "127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("server");
        server.stop();
    }

    /** Shop 101 as the server holds it. */
    static JSONObject shop() {
        return server.data().optJSONArray("shops").optJSONObject(0);
    }

    /** Logs in, lets the unread bulletins open and drops that intent, so the home screen stays. */
    static MainActivity_ home() {
        MainActivity_ activity = AppRun.loginToHome();
        AppRun.waitUntil("badges", 10000, () -> text(activity, R.id.count_text_view).length() > 0
                && text(activity, R.id.bill_count_text_view).length() > 0
                && text(activity, R.id.month_report_count_text_view).length() > 0
                && text(activity, R.id.contracts_count_text_view).length() > 0);
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a view as the user does and returns the intent of the screen it started, if any. */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppRun.waitUntil("main looper", 1000, () -> true);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String opened(Activity activity, int id) {
        Intent next = click(activity, id);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The showing dialog with this message (framework or androidx AlertDialog). */
    static Dialog dialogSaying(String message) {
        AppRun.waitUntil("dialog " + message, 5000, () -> find(message) != null);
        return find(message);
    }

    private static Dialog find(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && shown != null && message.equals(shown.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** Clicks the dialog's positive button. */
    static void ok(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        AppRun.waitUntil("main looper", 1000, () -> true);
    }

    /** The top bar holds the shop, the badges the server's counts, and each tile opens its screen. */
    @Test
    public void homeShowsShopAndBadgesAndTilesOpenTheirScreens() {
        MainActivity_ activity = home();
        String shown = AppRun.screenText(activity);
        assertTrue(shown, shown.contains("如意便利店（人民路店）（S0101）\n结算方式：先款后货　订货周期：每日配送"));
        assertEquals("2", text(activity, R.id.count_text_view));
        assertEquals("3", text(activity, R.id.bill_count_text_view));
        assertEquals("1", text(activity, R.id.month_report_count_text_view));
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_contracts).getVisibility());
        assertEquals(MonthReportListActivity_.class.getName(), opened(activity, R.id.main_menu_month_report));
        assertEquals(BulletinActivity_.class.getName(), opened(activity, R.id.main_menu_bulletin));
        assertEquals(SettingActivity_.class.getName(), opened(activity, R.id.main_menu_setting));
        assertEquals(QuestionsAndNotificationsActivity_.class.getName(),
                opened(activity, R.id.main_menu_complaints_suggestions));
        assertEquals(SwitchAccountActivity_.class.getName(), opened(activity, R.id.switch_login_layout));
        assertNull(opened(activity, R.id.main_menu_stock));
        assertEquals("该功能即将上线，敬请期待", ShadowToast.getTextOfLatestToast());
        // Order needs the storage permission: without it a dialog asks first.
        assertNull(opened(activity, R.id.main_menu_order));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(OrderMenuActivity_.class.getName(), opened(activity, R.id.main_menu_order));
    }

    /**
     * The bill badge adds the old bills; with an e-sign url the contracts tile shows the
     * unsigned count; both web tiles load the shop's urls.
     */
    @Test
    public void badgesAndWebTilesFollowTheShop() throws Exception {
        shop().put("old_bill_count", 2).put("e_sign_url", "https://esign.example/sign?shop=S0101").put("shop_web_server", "https://mall.example/shop");
        // The tile is laid out from the shop info stored at binding, before this start.
        new InterfacePref_(RuntimeEnvironment.getApplication()).edit().eSignUrl().put("https://esign.example/sign?shop=S0101").apply();
        MainActivity_ activity = home();
        assertEquals("5", text(activity, R.id.bill_count_text_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_contracts).getVisibility());
        assertEquals("1", text(activity, R.id.contracts_count_text_view));
        ShopWebActivity_ contracts = Robolectric.buildActivity(ShopWebActivity_.class,
                click(activity, R.id.main_menu_contracts)).setup().get();
        assertTrue(AppRun.screenText(contracts).contains("电子合同"));
        assertEquals("https://esign.example/sign?shop=S0101&pin_code=PIN101DEMO",
                shadowOf(contracts.mProgressWebView).getLastLoadedUrl());
        ShopWebActivity_ shopWeb = Robolectric.buildActivity(ShopWebActivity_.class,
                click(activity, R.id.main_menu_shop_web)).setup().get();
        assertEquals("https://mall.example/shop?from=app", shadowOf(shopWeb.mProgressWebView).getLastLoadedUrl());
    }

    /** A shop without an address is asked for one, and OK opens the address form. */
    @Test
    public void emptyAddressPromptsForIt() throws Exception {
        shop().put("address", "");
        MainActivity_ activity = home();
        ok(dialogSaying("门店地址尚未填写，请先完善收货信息"));
        assertEquals(ChangeAddressActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back on the home screen asks first; OK quits and resets the login. */
    @Test
    public void backAsksThenQuits() {
        MainActivity_ activity = home();
        activity.onBackPressed();
        ok(dialogSaying("确定要退出掌柜订货吗？"));
        assertTrue(activity.isFinishing());
        assertEquals(0L, (long) new AppPref_(activity).loginTime().get());
    }

    /** The info link from the app settings opens its url outside the app. */
    @Test
    public void infoLinkOpensItsUrl() {
        MainActivity_ activity = home();
        assertEquals("订货热线", text(activity, R.id.main_menu_text_info_link));
        Intent view = click(activity, R.id.main_menu_info_link);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:4008001234", view.getDataString());
    }

    /** Discover loads the server's news page with the pin code, and the server serves it. */
    @Test
    public void discoverLoadsNewsPage() throws Exception {
        MainActivity_ activity = home();
        DiscoverActivity_ discover = Robolectric.buildActivity(DiscoverActivity_.class,
                click(activity, R.id.main_menu_discover)).setup().get();
        String url = shadowOf(discover.mProgressWebView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.port() + "/StaticNews/index?pinCode=PIN101DEMO", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }
}
