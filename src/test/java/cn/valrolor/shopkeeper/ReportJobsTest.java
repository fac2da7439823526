/*
 * Robolectric tests drive the month-report and over-rule screens against a stub server, reading
 * and changing its JSON data while holding the server's lock. A shadow WebView records each URL
 * and form body the app posts instead of loading it. page() then sends the newest recorded post
 * for a path to the server again, so the test can check the HTML the WebView would have shown.
 * Months are built from the current clock, so every lookup is relative to the month the test runs
 * in. The recorded posts are static and are cleared before each test.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.ReturnJobsTest.next;
import static cn.valrolor.shopkeeper.ReturnJobsTest.open;
import static cn.valrolor.shopkeeper.AppRun.server;
import static cn.valrolor.shopkeeper.ReturnJobsTest.tap;
import static cn.valrolor.shopkeeper.ReturnJobsTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

/** Month reports and over-rules: month lists and the pages the WebViews post for. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp", shadows = ReportJobsTest.PostingWebView.class)
public class ReportJobsTest {

    /** Robolectric's WebView records no POST; this one keeps what the app posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so posts from every WebView instance land here in the order they were made; each
         * entry is {url, body}, and page() relies on that order to find the newest post.
         */
        static final List<String[]> POSTS = new ArrayList<>();

        /**
         * Replaces WebView.postUrl while this shadow is active, so nothing is loaded; the body is
         * only recorded, decoded as UTF-8 form text.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            POSTS.add(new String[] {url, new String(postData, StandardCharsets.UTF_8)});
        }
    }

    @Before
    public void clearPosts() {
        // Without this, posts left over from an earlier test in the same JVM could satisfy the
        // "both pages posted" wait or a page() lookup.
        PostingWebView.POSTS.clear();
    }

    /** The page the WebView's last POST to this path gets from the server, asked the same way. */
    static String page(String path) throws Exception {
        // Walks every post and keeps the last match, so after a previous/next month click the
        // newest request for the path wins; the leading slash stops a path from matching the tail
        // of a longer path segment.
        String[] post = null;
        for (String[] p : PostingWebView.POSTS) {
            if (p[0].endsWith("/" + path)) {
                post = p;
            }
        }
        assertTrue("nothing posted to " + path, post != null);
        // setDoOutput turns the request into a POST with the same form body; reading the input
        // stream throws on an HTTP error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(post[0]).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(post[1].getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Returns shop 101's report for a month string such as month(1), taken straight from the
     * server's array rather than copied, so repeated calls inside waitUntil see the server's later
     * changes; throws AssertionError when no report matches.
     */
    static JSONObject monthReport(String month) {
        StubServer server = server();
        // Holds the server's monitor while walking its data, so the walk does not interleave with
        // other code that locks the same object.
        synchronized (server) {
            for (Object o : ReturnJobsTest.iterate(server.data().optJSONArray("month_reports"))) {
                JSONObject m = (JSONObject) o;
                if (m.optInt("shop_id") == 101 && m.optString("month").equals(month)) {
                    return m;
                }
            }
        }
        throw new AssertionError("no report " + month);
    }

    static String month(int back) {
        // YearMonth prints as year-month, so month(0) is the current month and month(3) is three
        // months back.
        return java.time.YearMonth.now().minusMonths(back).toString();
    }

    /** The tile lists months; a month's two pages, previous/next, confirm; a question is sent with its text. */
    @Test
    public void monthReportsConfirmAndQuestion() throws Exception {
        MainActivity_ home = AppRun.loginToHome();
        Activity list = open(home, R.id.main_menu_month_report, MonthReportListActivity_.class);
        // Waits for month(3), the oldest month this test uses, so the list is loaded before
        // month(1) is tapped.
        waitText(list, month(3));
        tap(list.getWindow().getDecorView(), month(1));
        MonthReportDetailActivity_ detail = next(MonthReportDetailActivity_.class);
        // The detail screen posts one page per tab; both must be recorded before page() can find
        // them.
        AppRun.waitUntil("both pages posted", 10000, () -> PostingWebView.POSTS.size() >= 2);
        assertTrue(page("erp-ruyi/get-shop-erp-day-list-html").contains(month(1)));
        assertTrue(page("erp-ruyi/get-shop-erp-bill-html").contains("状态：待确认"));
        TabLayout tabs = detail.findViewById(R.id.table_layout);
        assertEquals(2, tabs.getTabCount());
        // The button bar stays hidden on the first tab and appears only once the second (bill) tab
        // is selected; the next-month button is hidden because month(1) is the latest month
        // reached.
        assertEquals(View.GONE, detail.findViewById(R.id.month_report_btn_layout).getVisibility());
        tabs.getTabAt(1).select();
        AppRun.waitUntil("bill page", 5000, () -> detail.findViewById(R.id.month_report_btn_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.month_report_next_month).getVisibility());

        // Stepping back shows month(2), whose bill is already confirmed, so the confirm button
        // must be gone; stepping forward returns to month(1).
        detail.findViewById(R.id.month_report_pre_month).performClick();
        assertTrue(page("erp-ruyi/get-shop-erp-bill-html").contains(month(2) + "　状态：已确认"));
        assertEquals(View.GONE, detail.findViewById(R.id.month_report_button_confirm).getVisibility());
        detail.findViewById(R.id.month_report_next_month).performClick();
        assertTrue(page("erp-ruyi/get-shop-erp-bill-html").contains(month(1)));
        detail.findViewById(R.id.month_report_button_confirm).performClick();
        // Confirming sets the report's qa_flg to 3 on the server and closes the detail screen.
        AppRun.waitUntil("month confirmed", 10000, () -> monthReport(month(1)).optInt("qa_flg") == 3);
        AppRun.waitUntil("detail closed", 10000, detail::isFinishing);

        tap(list.getWindow().getDecorView(), month(3));
        MonthReportDetailActivity_ asked = next(MonthReportDetailActivity_.class);
        // The dialog offers a preset text; sending it emptied makes the app show the dialog
        // checked by shows(), and a second send with text stores it and sets qa_flg to 2.
        assertEquals("运费计算有误，请核对。", ask(asked, ""));
        shows("请填写疑问内容");
        ask(asked, "第二周的运费重复计算");
        AppRun.waitUntil("question sent", 10000, () -> "第二周的运费重复计算".equals(monthReport(month(3)).optString("question_text")));
        assertEquals(2, monthReport(month(3)).optInt("qa_flg"));
    }

    /** Asks a question on the month shown; returns the text the dialog offered first. */
    static String ask(Activity detail, String question) {
        // The click opens the question dialog, so the latest dialog afterwards is that one.
        detail.findViewById(R.id.month_report_button_question).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.text);
        // Read before setText, because the return value is the text the app put in the field.
        String offered = text.getText().toString();
        text.setText(question);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offered;
    }

    /** The current over-rules from the order menu, then the list of months and one month's page. */
    @Test
    public void overRulesCurrentAndByMonth() throws Exception {
        Activity menu = ReturnJobsTest.orderMenu();
        open(menu, R.id.current_over_rule, OverRuleDetailActivity_.class);
        // The current over-rule page is requested as soon as the detail screen starts.
        String now = page("erp-ruyi/over-rule");
        assertTrue(now, now.contains("（本期）") && now.contains("单日订货量超过上限"));

        Activity list = open(menu, R.id.over_rules, OverRuleListActivity_.class);
        waitText(list, month(1));
        tap(list.getWindow().getDecorView(), month(1));
        next(OverRuleDetailActivity_.class);
        String past = page("erp-ruyi/over-rule");
        // A past month's page is checked for the month closing a paragraph, a line item name and
        // its amount.
        assertTrue(past, past.contains(month(1) + "</p>") && past.contains("清风抽纸 3包装") && past.contains("25.00"));

        StubServer server = server();
        // Under the lock, removes every rule for the month in which the date two days from now
        // falls, so the next click on the current over-rule has nothing to show.
        synchronized (server) {
            org.json.JSONArray rules = server.data().optJSONArray("over_rules");
            // Walks backward because JSONArray.remove shifts later items down, which a forward
            // loop would skip.
            for (int i = rules.length() - 1; i >= 0; i--) {
                if (rules.optJSONObject(i).optString("month").equals(java.time.YearMonth.from(java.time.LocalDate.now().plusDays(2)).toString())) {
                    rules.remove(i);
                }
            }
        }
        menu.findViewById(R.id.current_over_rule).performClick();
        shows("本月暂无违规记录");
    }

    /** Waits until the latest dialog shows the text. */
    static void shows(String text) {
        // Polls until a dialog exists and a visible TextView in it contains the text; find skips
        // hidden views, so text in a hidden part does not count.
        AppRun.waitUntil("dialog saying " + text, 10000, () -> ShadowDialog.getLatestDialog() != null
                && ReturnJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }
}
