/*
 * Drives the app's bill screens end to end under Robolectric against a stub HTTP server that each
 * test starts on a free port. The server's address is published through the "server" system
 * property, which AppRun reads instead of starting its own stub, so the app and the helpers here
 * share one server and its JSON data. Tests change that data under the server's lock, log in and
 * open the order menu, then move between screens by starting each intent an activity fired, as the
 * host would. Assertions compare screen text, list rows and the server's records, which are found
 * through seed order keys such as "o2".
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Bills, merged bills, the web cashier, pay results, old bills, balance and deposit. */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {
    /**
     * Owned by this class for the whole test; AppRun's own server field stays null while the
     * property is set.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Must be set before any login, because AppRun.pointAppAtServer reads it on every call.
        System.setProperty("server", "127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        // Cleared before stopping so a later test that does not set it gets its own stub from
        // AppRun.
        System.clearProperty("server");
        server.stop();
    }

    // ---------- bill list ----------

    /** The list shows every bill with its state, "more" fetches page 2; the filter asks for paid ones, then for none. */
    @Test
    public void billListFiltersAndPages() throws Exception {
        // Adds 30 copies of o3's bill with new ids and codes, so the list needs a second page;
        // each copy keeps the unpaid state it was copied from.
        change(d -> {
            JSONObject unpaid = find(d, "bills", "order_code", order(d, "o3").optString("order_code"));
            for (int i = 0; i < 30; i++) {
                JSONObject copy = new JSONObject(unpaid.toString());
                copy.put("id", 5000 + i).put("bill_code", "B2020010100" + (1000 + i)).put("order_date", "2020-01-01");
                d.getJSONArray("bills").put(copy);
            }
        });
        Activity list = click(menu(), R.id.order_bills).get();
        // A first page of 30 rows shows the page size the list asks for.
        AppRun.waitUntil("first page", 10000, () -> rows(list).split("\n").length == 30);
        assertTrue(rows(list).contains(billCode("o2") + " 未支付"));
        footer(list).performClick();
        AppRun.waitUntil("second page", 10000, () -> rows(list).split("\n").length > 30);
        // 38 rows are the 30 copies plus the bills the seed already holds for the shop.
        assertEquals(38, rows(list).split("\n").length);

        list.findViewById(R.id.textview_list_filter).performClick();
        // Item 3 of the filter dialog is the one labelled paid, as the filter text checked below
        // confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        AppRun.waitUntil("paid bills only", 10000, () -> !rows(list).contains("未支付"));
        assertEquals("筛选：已支付", ((TextView) list.findViewById(R.id.textview_list_filter)).getText().toString());
        String paid = rows(list);
        // Paid rows must include o7, o5 and o1 and hold neither an unpaid nor a partly paid state.
        assertTrue(paid, paid.contains(billCode("o7") + " 已支付") && paid.contains(billCode("o5") + " 已支付")
                && paid.contains(billCode("o1") + " 已支付") && !paid.contains("未") && !paid.contains("部分"));

        list.findViewById(R.id.textview_list_filter).performClick();
        // Item 2 asks for partly paid bills, of which the seed has none.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        AppRun.waitUntil("no partly paid bills", 10000, () -> list.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        // With no bills the adapter has no row carrying a code view, so rows() yields an empty
        // string.
        assertEquals("", rows(list));
    }

    // ---------- merged bills ----------

    /** One selected bill is refused, two are merged on the server and go to the cashier; the row cancels it. */
    @Test
    public void mergeTwoBillsPayAndCancelFromRow() throws Exception {
        ActivityController<Activity> listCtl = click(menu(), R.id.order_bills);
        Activity list = listCtl.get();
        Activity pay = merge(list);
        // merge() creates exactly one parent bill, so the first entry is the one just made.
        JSONObject parent = server.data().getJSONArray("parent_bills").getJSONObject(0);
        String code = parent.getString("parent_bill_code");
        // The server records the bill codes in the order they were selected: o2, then o3.
        assertEquals(new JSONArray().put(billCode("o2")).put(billCode("o3")).toString(), parent.getJSONArray("bills_code").toString());
        assertEquals(code, pay.getIntent().getStringExtra("parentBillCode"));
        // The bank flag is false because no bank app is installed in this test.
        assertTrue(shadowOf((WebView) pay.findViewById(R.id.webview)).getLastLoadedUrl()
                .endsWith("&parent_bill_code=" + code + "&isBankABCAvaiable=false"));

        // Pausing and resuming the list makes it reload, which brings in the merged row.
        listCtl.pause().resume();
        AppRun.waitUntil("merged row", 10000, () -> rows(list).startsWith(code + " 未支付"));
        // While merged, o2's own pay button reads "已合并" instead of offering payment.
        assertEquals("已合并", ((TextView) row(list, billCode("o2")).findViewById(R.id.pay_button)).getText().toString());
        row(list, code).findViewById(R.id.parent_bill_cancel_button).performClick();
        AppRun.waitUntil("merge cancelled", 10000, () -> !rows(list).contains("PB"));
        assertEquals(1, parent.getInt("cancelled"));
        // disable_pay back at 0 shows the server released o2 for payment on its own.
        assertEquals(0, bill("o2").getInt("disable_pay"));
    }

    /** A paid merged bill is not cancelled, from its row or its detail; the refusal shows and frees the screen. */
    @Test
    public void paidMergeRefusesCancel() throws Exception {
        ActivityController<Activity> listCtl = click(menu(), R.id.order_bills);
        Activity list = listCtl.get();
        // Paying online marks the merged bill paid before any cancel is tried.
        payInCashier(merge(list), "online");
        JSONObject parent = server.data().getJSONArray("parent_bills").getJSONObject(0);
        String code = parent.getString("parent_bill_code");
        listCtl.pause().resume();
        AppRun.waitUntil("merged row paid", 10000, () -> rows(list).startsWith(code + " 已支付"));
        row(list, code).findViewById(R.id.parent_bill_cancel_button).performClick();
        // The refusal comes as a dialog; pressing its positive button dismisses it.
        StartJobsTest.press(StartJobsTest.dialogWith("合并账单已支付，不能取消"), AlertDialog.BUTTON_POSITIVE);
        // The list must leave its processing state after the refusal, or it would stay blocked.
        AppRun.waitUntil("list free", 10000, () -> !((BillListActivity) list).isProcessing());

        Activity detail = click(list, row(list, code)).get();
        AppRun.waitUntil("detail", 10000, () -> AppRun.screenText(detail).contains(billCode("o3")));
        detail.findViewById(R.id.textview_merge_bills_cancel).performClick();
        // The detail screen shows the same refusal text as the row did.
        StartJobsTest.dialogWith("合并账单已支付，不能取消");
        AppRun.waitUntil("detail free", 10000, () -> !((ParentBillDetailActivity) detail).isProcessing());
        // Neither refusal changed the server's record.
        assertEquals(0, parent.getInt("cancelled"));
    }

    /** The merged bill's detail shows its bills and cancels the merge, back to the list. */
    @Test
    public void mergedBillDetailCancelsMerge() throws Exception {
        ActivityController<Activity> listCtl = click(menu(), R.id.order_bills);
        Activity list = listCtl.get();
        merge(list);
        String code = server.data().getJSONArray("parent_bills").getJSONObject(0).getString("parent_bill_code");
        listCtl.pause().resume();
        AppRun.waitUntil("merged row", 10000, () -> rows(list).startsWith(code));
        Activity detail = click(list, row(list, code)).get();
        AppRun.waitUntil("detail", 10000, () -> AppRun.screenText(detail).contains(billCode("o3")));
        // The merged amount is the sum of the two merged bills' fees.
        double total = bill("o2").getDouble("fee") + bill("o3").getDouble("fee");
        // The detail shows the two labels run together ahead of the merged code, exactly as
        // matched here.
        assertTrue(AppRun.screenText(detail), AppRun.screenText(detail).contains("账单号：订单号：" + code));
        // money() formats the sum as the screen does, e.g. 12.50 becomes "12.5".
        assertTrue(AppRun.screenText(detail).contains("账单金额：¥" + money(total)));
        assertTrue(AppRun.screenText(detail), AppRun.screenText(detail).contains(billCode("o2")));

        // Cancelling from the detail starts the bill list again; that activity is built here so
        // its type can be checked.
        Activity again = click(detail, detail.findViewById(R.id.textview_merge_bills_cancel)).get();
        assertTrue(again.toString(), again instanceof BillListActivity_);
        assertEquals(1, server.data().getJSONArray("parent_bills").getJSONObject(0).getInt("cancelled"));
        // The detail closes itself once the merge is cancelled.
        assertTrue(detail.isFinishing());
    }

    // ---------- received bills and bill detail ----------

    /** A delivered bill is confirmed received; the row then offers a return instead. */
    @Test
    public void confirmGoodsReceived() throws Exception {
        Activity list = click(menu(), R.id.order_bills).get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o2")));
        // The seed's o2 is delivered but not yet confirmed, so the confirm button shows.
        View confirm = row(list, billCode("o2")).findViewById(R.id.bill_shop_confirm_button);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the list reloads and o2's row offers a return instead.
        AppRun.waitUntil("confirmed and reloaded", 10000,
                () -> row(list, billCode("o2")).findViewById(R.id.return_order_button).getVisibility() == View.VISIBLE);
        // shop_confirm 1 is the server's record of the receipt.
        assertEquals(1, bill("o2").getInt("shop_confirm"));
        assertEquals(View.GONE, row(list, billCode("o2")).findViewById(R.id.bill_shop_confirm_button).getVisibility());
    }

    /** The bill detail shows money, lines and the delivery difference. */
    @Test
    public void billDetailShowsLinesAndDifferences() throws Exception {
        Activity list = click(menu(), R.id.order_bills).get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o2")));
        // The row's view button opens the bill detail.
        Activity detail = click(list, row(list, billCode("o2")).findViewById(R.id.bill_view_button)).get();
        AppRun.waitUntil("detail", 10000, () -> AppRun.screenText(detail).contains("账单号："));
        String text = AppRun.screenText(detail);
        assertTrue(text, text.contains("账单号：" + billCode("o2")));
        assertTrue(text, text.contains("订单号：" + order(server.data(), "o2").getString("order_code")));
        assertTrue(text, text.contains("待付金额：¥" + money(bill("o2").getDouble("fee"))));
        // One box of the 6 ordered was not delivered, so the difference is one box at ¥6.80, shown
        // as ¥-6.80.
        assertTrue(text, text.contains("配送差异\n商品名称\n订货数量\n配送数量\n差异金额\n奥利奥饼干 116g\n6盒\n5盒\n¥-6.80\n收货明细"));
    }

    // ---------- cashier ----------

    /** A bill paid in the cashier shows the result page; the list then shows it paid. */
    @Test
    public void payBillInCashierShowsPaidInList() throws Exception {
        ActivityController<Activity> listCtl = click(menu(), R.id.order_bills);
        Activity list = listCtl.get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o3")));
        Activity pay = click(list, row(list, billCode("o3")).findViewById(R.id.pay_button)).get();
        // payInCashier returns the pay-result activity the cashier started.
        Activity result = payInCashier(pay, "online");
        // pay_flg 3 is the value the server stores for a fully paid bill in this flow.
        assertEquals(3, bill("o3").getInt("pay_flg"));
        String text = AppRun.screenText(result);
        // The online trade number is only checked up to its leading V.
        assertTrue(text, text.contains("支付成功\n订单号:" + bill("o3").getString("order_code") + "\n在线支付交易号:V"));

        // The result page's OK button starts a screen for the paid order, named by its order code.
        Activity again = click(result, result.findViewById(R.id.btnOK)).get();
        assertEquals(bill("o3").getString("order_code"), again.getIntent().getStringExtra("OrderCode"));
        // Resuming the list reloads it so the new state shows.
        listCtl.pause().resume();
        AppRun.waitUntil("paid in list", 10000, () -> rows(list).contains(billCode("o3") + " 已支付"));
    }

    /** A balance payment the balance cannot cover ends on the failure page, which offers another try; the bill stays unpaid. */
    @Test
    public void payByShortBalanceShowsFailure() throws Exception {
        // A balance of 1 cannot cover any seeded bill, so the balance payment fails.
        change(d -> find(d, "shops", "id", 101).put("balance", 1));
        Activity list = click(menu(), R.id.order_bills).get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o3")));
        Activity result = payInCashier(click(list, row(list, billCode("o3")).findViewById(R.id.pay_button)).get(), "balance");
        assertTrue(AppRun.screenText(result).contains("支付失败\n失败信息:余额不足，当前余额 1 元"));
        // pay_flg stays 1, the unpaid value, after the failed payment.
        assertEquals(1, bill("o3").getInt("pay_flg"));
        View retry = result.findViewById(R.id.btnReTry);
        assertEquals("a failed payment can be tried again", View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Retry starts a new cashier for the same bill, passed by its bill code.
        assertEquals(billCode("o3"), shadowOf(result).getNextStartedActivity().getStringExtra("billCode"));
    }

    /** Back on a merged bill's first cashier page offers to cancel the merge, and cancels it. */
    @Test
    public void backFromMergedCashierCancelsMerge() throws Exception {
        Activity pay = merge(click(menu(), R.id.order_bills).get());
        // Back on the first page of a merged cashier asks before leaving instead of closing at
        // once.
        pay.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("这张合并账单还没有付款，是否取消合并？", shadowOf(dialog).getMessage().toString());
        // The negative button is the one that cancels the merge in this dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The cashier closes once the server has cancelled the merge.
        AppRun.waitUntil("merge cancelled", 10000, () -> pay.isFinishing());
        assertEquals(1, server.data().getJSONArray("parent_bills").getJSONObject(0).getInt("cancelled"));
    }

    /** The share button copies the pay link with the shop's message and closes the cashier. */
    @Test
    public void sharePayLink() throws Exception {
        Activity list = click(menu(), R.id.order_bills).get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o3")));
        Activity pay = click(list, row(list, billCode("o3")).findViewById(R.id.pay_button)).get();
        // The share text is built from the URL the cashier loaded, so it is captured before
        // sharing.
        String url = shadowOf((WebView) pay.findViewById(R.id.webview)).getLastLoadedUrl();
        pay.findViewById(R.id.textview_pay_share).performClick();
        ClipboardManager cm = (ClipboardManager) pay.getSystemService(Context.CLIPBOARD_SERVICE);
        // The fee enters the text through double-to-string, e.g. 12.5 appears as "12.5", unlike
        // money().
        assertEquals(url + "&payment_link_type=2 【如意便利店（人民路店）】订单 " + billCode("o3") + " 待支付 "
                + bill("o3").getDouble("fee") + " 元，请点击链接付款：", cm.getPrimaryClip().getItemAt(0).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("cashier closed", 2000, pay::isFinishing);
    }

    /** With the bank app installed: a bank token page hands over to it, naming an activity of this app to return to. */
    @Test
    public void cashierHandsTokenToBankApp() throws Exception {
        // With disable_bank_app at 0 the server lets the shop use the bank app.
        change(d -> find(d, "shops", "id", 101).put("disable_bank_app", 0));
        // The app only checks the bank app when the package manager knows it.
        installBankApp();
        Activity list = click(menu(), R.id.order_bills).get();
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o3")));
        Activity pay = click(list, row(list, billCode("o3")).findViewById(R.id.pay_button)).get();
        WebView web = pay.findViewById(R.id.webview);
        // The cashier URL tells the page that the bank app is available.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&isBankABCAvaiable=true"));
        // True means the client handled the bank link itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://mobile.abchina.com/pay?TOKEN=T42"));
        assertBankReturnsToThisApp(shadowOf(pay).getNextStartedActivity(), "T42");
    }

    // ---------- old bills ----------

    /** The old-bills entry opens the shop web page; after the bank app the page reloads. */
    @Test
    public void oldBillsPageAndBankReturn() throws Exception {
        // Turns on the old-bills entry, with a count of 2 and the shop page's address.
        change(d -> find(d, "shops", "id", 101).put("show_old_bills", 1).put("old_bill_count", 2)
                .put("shop_web_server", "https://shopweb.example.com/bills"));
        installBankApp();
        Activity menu = menu();
        AppRun.waitUntil("old bills entry", 10000, () -> menu.findViewById(R.id.old_order_bills).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) menu.findViewById(R.id.old_bill_count_text_view)).getText().toString());
        ActivityController<Activity> webCtl = click(menu, R.id.old_order_bills);
        Activity web = webCtl.get();
        WebView view = web.findViewById(R.id.webview);
        // The page address gets from=app and the pin code stored at login appended.
        assertEquals("https://shopweb.example.com/bills?from=app&new_pin_code=PIN101DEMO", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The token link also carries app_pay_id here; the token is still handed over.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://mobile.abchina.com/pay?TOKEN=T7&app_pay_id=P1"));
        assertBankReturnsToThisApp(shadowOf(web).getNextStartedActivity(), "T7");
        // Coming back from the bank app resumes the page, which then finishes and starts itself
        // again.
        webCtl.pause().resume();
        AppRun.waitUntil("page restarted", 10000, () -> web.isFinishing() && shadowOf(web).peekNextStartedActivity() != null);
        // The restarted activity is the same old-bills web page.
        assertEquals(OldBillsShopWebActivity_.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------- balance and deposit ----------

    /** Balance and its history; "more" adds the next page; a row with a bill opens the bill. */
    @Test
    public void balanceAndMorePages() throws Exception {
        // Adds 35 history rows for shop 101; the day cycles over 28 values, e.g. i=0 gives the
        // 31st, i=27 the 4th and i=28 the 31st again.
        change(d -> {
            for (int i = 0; i < 35; i++) {
                d.getJSONArray("balance_histories").put(new JSONObject().put("id", 9000 + i).put("shop_id", 101)
                        .put("operation_type_name", "调整" + i).put("io_type", 1).put("price", 1).put("balance", 1)
                        .put("created", String.format("2020-01-%02d 10:00:00", 31 - i % 28)));
            }
        });
        Activity balance = click(menu(), R.id.order_balance).get();
        BalanceListActivity.BalanceListAdapter rows = ((BalanceListActivity) balance).mBalanceListAdapter;
        // The first page holds 30 rows, the list's page size.
        AppRun.waitUntil("first page", 10000, () -> rows.getCount() == 30);
        // The balance shown is the shop's server balance with two decimals.
        assertEquals(String.format("余额：¥%.2f", find(server.data(), "shops", "id", 101).getDouble("balance")),
                ((TextView) balance.findViewById(R.id.shop_balance)).getText().toString());
        footer(balance).performClick();
        AppRun.waitUntil("second page", 10000, () -> rows.getCount() > 30);
        JSONArray all = server.data().getJSONArray("balance_histories");
        // Counts every history row of shop 101, seeded and added, which the two pages together
        // must show.
        int shops = 0;
        for (int i = 0; i < all.length(); i++) {
            shops += all.getJSONObject(i).getInt("shop_id") == 101 ? 1 : 0;
        }
        assertEquals(shops, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).has("bill")) {
                ListView lv = balance.findViewById(R.id.listview);
                // The click position is one more than the adapter index, as the list's own
                // positions run one ahead of the adapter behind it.
                lv.performItemClick(lv, i + 1, rows.getItemId(i));
                Intent intent = next(balance).get().getIntent();
                assertEquals(rows.getItem(i).getJSONObject("bill").getString("bill_code"), intent.getStringExtra("BillCode"));
                // Mode 2 is the value the balance screen passes when it opens a bill.
                assertEquals(2, intent.getIntExtra("mode", 0));
                return;
            }
        }
        // Reached only if no shown history row carries a bill.
        throw new AssertionError("no row with a bill");
    }

    /** The deposit page shows the bail, what is owed and what remains. */
    @Test
    public void bailShowsRemainder() throws Exception {
        // Pay setting 3 makes the menu show the deposit entry.
        change(d -> find(d, "shops", "id", 101).put("shop_pay_setting", 3));
        Activity menu = menu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.order_bail).getVisibility());
        Activity bail = click(menu, R.id.order_bail).get();
        AppRun.waitUntil("bail", 10000, () -> ((TextView) bail.findViewById(R.id.shop_bail)).getText().length() > 0);
        // The amount owed is the fees of the seed's three unpaid bills, o2, o3 and o6.
        double unpaid = bill("o2").getDouble("fee") + bill("o3").getDouble("fee") + bill("o6").getDouble("fee");
        assertEquals("¥1000.00", ((TextView) bail.findViewById(R.id.shop_bail)).getText().toString());
        assertEquals(String.format("¥%.2f", unpaid), ((TextView) bail.findViewById(R.id.shop_bail_unpay_bill)).getText().toString());
        // The remainder is the 1000 deposit minus that sum, e.g. 300 owed leaves ¥700.00.
        assertEquals(String.format("¥%.2f", 1000 - unpaid), ((TextView) bail.findViewById(R.id.shop_bail_left)).getText().toString());
    }

    // ---------- helpers ----------

    private interface Change {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * Runs a change to the server's data while holding the server's monitor, the same lock bill()
     * takes for reading.
     */
    private void change(Change change) throws Exception {
        synchronized (server) {
            change.apply(server.data());
        }
    }

    /** Logs in and opens the order menu from the home screen. */
    private Activity menu() {
        // Each call logs in anew, which also restarts the app state through AppRun.
        MainActivity_ home = AppRun.loginToHome();
        // Granted before the menu opens, since the order screens ask for storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity menu = click(home, home.findViewById(R.id.main_menu_order)).get();
        // An empty count means the menu has not loaded yet; waiting keeps the next clicks off a
        // half-built screen.
        AppRun.waitUntil("bill count", 10000, () -> ((TextView) menu.findViewById(R.id.bill_count_text_view)).getText().length() > 0);
        return menu;
    }

    private static ActivityController<Activity> click(Activity from, int id) {
        return click(from, from.findViewById(id));
    }

    /** Clicks the view and starts the activity the click started, as the host would. */
    private static ActivityController<Activity> click(Activity from, View view) {
        // A click only records the intent; next() builds the started activity.
        view.performClick();
        return next(from);
    }

    /**
     * Starts the next activity that the given one started, as the host would (the home screen's
     * bulletin pop-up, which comes on its own after login, is passed over).
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> next(Activity from) {
        // Polls until an intent is queued, dropping any bulletin pop-up so it is not mistaken for
        // the wanted screen.
        AppRun.waitUntil("an activity started from " + from, 10000, () -> {
            Intent started = shadowOf(from).peekNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(BulletinActivity_.class.getName())) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return started != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The activity is built with the recorded intent, so its extras reach it, and is taken
            // through setup like a real start.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects one bill (refused), then a second, and merges: returns the cashier for the merged bill. */
    private Activity merge(Activity list) throws Exception {
        // Waits until both o2 and o3 are listed; o3 is the later of the two on the list.
        AppRun.waitUntil("bills", 10000, () -> rows(list).contains(billCode("o3")));
        View button = list.findViewById(R.id.button_merge_bills);
        // The first press turns on selection; the rows clicked afterwards become selected.
        button.performClick();
        row(list, billCode("o2")).performClick();
        button.performClick();
        // With one bill selected the merge is refused by a toast and nothing reaches the server.
        assertEquals("请至少选择两张账单", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.data().getJSONArray("parent_bills").length());
        row(list, billCode("o3")).performClick();
        button.performClick();
        // The second merge press creates the parent bill and starts its cashier.
        return next(list).get();
    }

    /** Drives the cashier page as the WebView would: its form posts to do-pay, which ends on pay-result. */
    private Activity payInCashier(Activity pay, String method) throws Exception {
        WebView web = pay.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The cashier must point at the stub with pay-bill or pay-parent-bill and the login's
        // account id 1001.
        assertTrue(url, url.matches("https://127\\.0\\.0\\.1:" + server.port() + "/payment/pay-(parent-)?bill\\?account_id=1001&user_id=.*"));
        String base = "https://127.0.0.1:" + server.port();
        // The stub's cashier page carries the pay id in a form field named app_pay_id, which is
        // read from the fetched HTML.
        Matcher m = Pattern.compile("name=\"app_pay_id\" value=\"([^\"]+)\"").matcher(get(url, null));
        assertTrue(m.find());
        String doPay = base + "/payment/do-pay?app_pay_id=" + m.group(1) + "&method=" + method;
        String[] location = new String[1];
        get(doPay, location);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is fed the same sequence a WebView would report: the form target, the
        // redirect, then the page start and finish, which is what makes the app open its result
        // screen.
        client.shouldOverrideUrlLoading(web, doPay);
        client.shouldOverrideUrlLoading(web, base + location[0]);
        client.onPageStarted(web, base + location[0], null);
        client.onPageFinished(web, base + location[0]);
        // The result page itself must be served and mention payment.
        assertTrue(get(base + location[0], null).contains("支付"));
        return next(pay).get();
    }

    /** A plain HTTP GET of a page the WebView would load from the stub (which speaks HTTP); keeps a redirect. */
    private static String get(String url, String[] location) throws Exception {
        // The stub speaks plain HTTP, so https addresses are rewritten; redirects are not followed
        // so the Location header can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace("https://", "http://")).openConnection();
        c.setInstanceFollowRedirects(false);
        if (location != null) {
            // Reading a header sends the request, so the page is fetched even when only the
            // redirect is wanted.
            location[0] = c.getHeaderField("Location");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Registers a package with a launcher activity, so a launch intent for the bank app resolves.
     */
    private static void installBankApp() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.android.bankabc";
        shadowOf(pm).installPackage(bank);
        ComponentName main = new ComponentName("com.android.bankabc", "com.android.bankabc.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** The bank app got the token and the name of an activity of this app that it can return to. */
    private static void assertBankReturnsToThisApp(Intent toBank, String token) {
        assertEquals("com.android.bankabc", toBank.getComponent().getPackageName());
        assertEquals(token, toBank.getStringExtra("tokenID"));
        // The callback names come from the intent's extras; a missing one gives a null name here.
        Intent back = new Intent().setClassName(toBank.getStringExtra("callbackPackage"), toBank.getStringExtra("callbackActivity"));
        // The callback activity must resolve through this app's package manager, or the bank app
        // would have nowhere to return.
        assertNotNull(toBank.getStringExtra("callbackActivity"),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0));
    }

    /** The list's footer "more" button. */
    /** Money as the app shows it: at most two decimals. */
    private static String money(double value) {
        // Rounds half up to two places and drops trailing zeros, e.g. 7.00 becomes "7" and 12.345
        // becomes "12.35"; the double's exact binary value is what gets rounded.
        return new java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns the first child of the list's last row, which is the footer's "more" button.
     */
    private static View footer(Activity activity) {
        ListView lv = activity.findViewById(R.id.listview);
        // The footer is the last item the list's adapter reports, so its count minus one selects
        // it.
        return ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
    }

    /** Each bill row of the list as "code status", one a line. */
    private static String rows(Activity list) {
        // Only rows that carry a code view count, so footers and empty views are skipped.
        ListView lv = list.findViewById(R.id.listview);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.findViewById(R.id.code) != null) {
                text.append(text.length() > 0 ? "\n" : "").append(((TextView) row.findViewById(R.id.code)).getText())
                        .append(' ').append(((TextView) row.findViewById(R.id.bill_status)).getText());
            }
        }
        return text.toString();
    }

    /** The list's row for a bill code, as the list would show it. */
    private static View row(Activity list, String code) {
        ListView lv = list.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView text = row.findViewById(R.id.code);
            // Matches by prefix, so the first row whose code starts with the given one is
            // returned.
            if (text != null && text.getText().toString().startsWith(code)) {
                return row;
            }
        }
        throw new AssertionError("no row " + code + " in\n" + rows(list));
    }

    /**
     * Looks up the seed order by key, then the bill carrying that order's code, under the same
     * lock change() uses.
     */
    private JSONObject bill(String key) throws Exception {
        synchronized (server) {
            return find(server.data(), "bills", "order_code", order(server.data(), key).getString("order_code"));
        }
    }

    /**
     * Turns lookup failures into assertion errors so the code can be used inside lambdas and
     * string building.
     */
    private String billCode(String key) {
        try {
            return bill(key).getString("bill_code");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject order(JSONObject data, String key) throws Exception {
        return find(data, "orders", "key", key);
    }

    private static JSONObject find(JSONObject data, String array, String field, Object value) throws Exception {
        JSONArray items = data.getJSONArray(array);
        for (int i = 0; i < items.length(); i++) {
            // Both sides are compared as strings, so an int such as 101 matches a stored 101 or
            // "101".
            if (String.valueOf(value).equals(items.getJSONObject(i).optString(field))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + array + " with " + field + "=" + value);
    }
}
