/*
 * Drives the shop's ordering screens end to end under Robolectric against the stub server, then
 * checks both what the screens show and what the server stored. Each test starts from orderMenu,
 * opens screens with open or newOrder, edits quantities through rows and setNum, and acts with
 * tap, which clicks and then waits until the activity stops processing. Dialog contents are read
 * back through dialogText, and view trees are searched with views, a recursive walk most helpers
 * share. Server data is seeded and read inside blocks synchronized on the server object, and a
 * submitted order is located by its creation date through todaysOrder.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.AppRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import cn.valrolor.shopkeeper.view.WheelView;
import stubs.server.StubServer;

/** Ordering, part 2: draft, checks, preview, submit, campaigns, current order, history and detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderSubmitJobsTest {

    /** Home → order tile → order menu; returns the menu. */
    static OrderMenuActivity_ orderMenu() {
        MainActivity_ home = AppRun.loginToHome();
        // Grants WRITE_EXTERNAL_STORAGE on the application's shadow, so permission checks in the
        // order screens report it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.main_menu_order).performClick();
        // The home's next started intent is the one the tile click produced; setup runs the new
        // activity through create, start and resume.
        return Robolectric.buildActivity(OrderMenuActivity_.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }


    /** Clicks a menu entry and starts the activity it opens. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // Drains every intent already queued on this activity's shadow, so the wait below returns
        // the one this click starts and not an older one.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // screens started before this click
        }
        // An id of 0 means "click the list's adapter entry at position 1" instead of clicking a
        // view by id.
        if (id == 0) {
            ListView list = from.findViewById(R.id.listview);
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        } else {
            from.findViewById(id).performClick();
        }
        Intent[] next = new Intent[1];
        // Polls for up to 20 seconds; the one-element array carries the intent out of the lambda,
        // which can only write through a captured reference.
        AppRun.waitUntil("next screen", 20000, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Opens the create entry and waits until the editor shows at least one product row, so callers
     * can set quantities at once.
     */
    static OrderActivity_ newOrder(OrderMenuActivity_ menu) {
        OrderActivity_ order = open(menu, R.id.order_create, OrderActivity_.class);
        AppRun.waitUntil("editor with rows", 20000, () -> !rows(order).isEmpty());
        return order;
    }

    /** Every view under root, the root first. */
    static List<View> views(View root) {
        // Depth-first and pre-order: each parent comes before all its descendants, and a whole
        // subtree comes before the next sibling; hidden views are included, so callers filter with
        // isShown.
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Only shown rows count, so rows of categories not on screen are left out; showCategory must
     * run before a product of another category can be found.
     */
    static List<NewOrderListItem> rows(Activity a) {
        return views(a.getWindow().getDecorView()).stream().filter(v -> v instanceof NewOrderListItem && v.isShown())
                .map(v -> (NewOrderListItem) v).collect(Collectors.toList());
    }

    /**
     * Matches by name prefix, so "可口可乐" finds "可口可乐 330ml"; the first shown match wins, and no
     * match fails with the whole screen's text in the message.
     */
    static NewOrderListItem row(Activity a, String name) {
        for (NewOrderListItem r : rows(a)) {
            if (((TextView) r.findViewById(R.id.name)).getText().toString().startsWith(name)) {
                return r;
            }
        }
        throw new AssertionError("no row " + name + " in " + AppRun.screenText(a));
    }

    /**
     * Writes the quantity field of the row directly; an empty string clears that line.
     */
    static void setNum(Activity a, String name, String num) {
        ((TextView) row(a, name).findViewById(R.id.material_num)).setText(num);
    }

    /** The texts of the dialog shown last. */
    static String dialogText() {
        // Joins the text of each shown TextView of the latest dialog in tree order, each followed
        // by a newline; assertions use that newline with startsWith to match a whole first line.
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextView && v.isShown()).map(v -> ((TextView) v).getText() + "\n").collect(Collectors.joining());
    }

    /**
     * Clicks, then waits until the activity is no longer processing; the activity must be a
     * BaseFragmentActivity, or the cast in the wait throws.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRun.waitUntil("work done", 20000, () -> !((com.pridevel.component.BaseFragmentActivity) a).isProcessing());
    }

    /**
     * Waits until the view exists and its text equals the value exactly, so an older amount keeps
     * the wait going.
     */
    static void waitText(Activity a, int id, String text) {
        AppRun.waitUntil(text, 20000, () -> a.findViewById(id) != null
                && ((TextView) a.findViewById(id)).getText().toString().equals(text));
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Takes the first match in the pre-order walk; with no match Optional.get throws
        // NoSuchElementException.
        return type.cast(views(root).stream().filter(type::isInstance).findFirst().get());
    }

    static void idle() {
        // Advances the main looper by 500 ms, so posted work and dialog display run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The server's first order whose field starts with the value, or null. */
    static JSONObject serverOrder(String field, String value) {
        // Holds the server's monitor while scanning, the same lock the tests take when they edit
        // server data; the "orders" array must exist.
        synchronized (server()) {
            JSONArray orders = server().data().optJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                if (orders.optJSONObject(i).optString(field).startsWith(value)) {
                    return orders.optJSONObject(i);
                }
            }
        }
        return null;
    }

    static JSONObject todaysOrder() {
        // LocalDate.toString gives yyyy-MM-dd, so this returns the first order whose created
        // timestamp begins with today's date.
        return serverOrder("created", LocalDate.now().toString());
    }

    /** A JPEG picked from the gallery, as the file chooser answers. */
    static void pickImage(Activity a) throws Exception {
        // The first grid cell opens a chooser dialog; its entry at index 1 starts an activity for
        // result, which is then answered with a freshly written 40x30 JPEG.
        GridView grid = a.findViewById(R.id.gridview_images);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        AlertDialog how = (AlertDialog) ShadowDialog.getLatestDialog();
        how.getListView().performItemClick(how.getListView().getChildAt(1), 1, 1);
        File jpg = File.createTempFile("shelf", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Answers the pending result-starting intent with RESULT_OK and the file uri as its data,
        // the way a gallery pick returns.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpg)));
        idle();
    }

    /** Empty and multiple checks, preview with memo, split, invoice wheel and image, submit, view. */
    @Test
    public void newOrderIsCheckedPreviewedSubmittedAndShown() throws Exception {
        OrderMenuActivity_ menu = orderMenu();
        OrderActivity_ order = newOrder(menu);
        // The first submit, with no quantities set, is refused by the dialog.
        tap(order, R.id.selected_button);
        assertTrue(dialogText().startsWith("还没有选择任何商品\n"));
        // 5 is not a multiple of the 6.0 step the refusal names; 24, four times six, passes the
        // check and reaches the preview.
        setNum(order, "可口可乐", "5");
        tap(order, R.id.selected_button);
        assertTrue(dialogText().contains("可口可乐 330ml 的订货数量必须是 6.0 的倍数"));
        setNum(order, "可口可乐", "24");
        tap(order, R.id.selected_button);
        // The preview's total must read ¥67.12, and the screen must also show the campaign line,
        // the two amounts 60.00 and 57.12 together, and 10.00.
        waitText(order, R.id.receivables, "¥67.12");
        String shown = AppRun.screenText(order);
        assertTrue(shown, shown.contains("可乐多买多折;\n") && shown.contains("¥60.00\n¥57.12") && shown.contains("¥10.00"));

        order.findViewById(R.id.memo).performClick();
        idle();
        AlertDialog memo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the memo into the first EditText of the memo dialog and confirms it.
        find(memo.getWindow().getDecorView(), EditText.class).setText("放后门");
        memo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        order.findViewById(R.id.ll_num_split).performClick();
        idle();
        AlertDialog split = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup slots = split.findViewById(R.id.listview);
        // Two rounds of "less" on the first slot and "add" on the second move quantity into the
        // second delivery; the editor then shows 2 splits, and the server's second split holds 12.
        for (int k = 0; k < 2; k++) {
            slots.getChildAt(0).findViewById(R.id.less).performClick();
            slots.getChildAt(1).findViewById(R.id.add).performClick();
        }
        split.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2", ((TextView) order.findViewById(R.id.item_num_split)).getText().toString());

        order.findViewById(R.id.invoice).performClick();
        idle();
        WheelView wheel = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WheelView.class);
        // Scrolls two-sevenths of the wheel's height, then sends ACTION_UP so the wheel settles on
        // an entry; the invoice label must then read the type asserted below.
        wheel.scrollTo(0, wheel.getHeight() * 2 / 7);
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertEquals("普通发票", ((TextView) order.findViewById(R.id.invoice)).getText().toString());

        pickImage(order);
        // One picked image moves the counter to "1/6", one of six places.
        assertEquals("1/6", ((TextView) order.findViewById(R.id.text_image_count)).getText().toString());

        // Clicking the same button again from the preview submits; the wait ends once the order
        // code text appears.
        order.findViewById(R.id.selected_button).performClick();
        AppRun.waitUntil("result", 20000, () -> ((TextView) order.findViewById(R.id.submit_order_code)).getText().length() > 0);
        JSONObject stored = todaysOrder();
        assertEquals("订单提交成功，请尽快付款", ((TextView) order.findViewById(R.id.submit_prompt)).getText().toString());
        assertEquals("订单号：" + stored.optString("order_code"), ((TextView) order.findViewById(R.id.submit_order_code)).getText().toString());
        assertTrue(order.findViewById(R.id.submit_success_to_pay).isShown());
        // The stored order holds the previewed total and the memo, and its order image is the name
        // of the server's only upload.
        assertEquals(67.12, stored.optDouble("fee"), 0.001);
        assertEquals("放后门", stored.optString("memo"));
        assertEquals(1, server().data().optJSONArray("uploads").length());
        assertEquals(server().data().optJSONArray("uploads").optJSONObject(0).optString("name"), stored.optString("order_img"));
        JSONObject line = stored.optJSONArray("details").optJSONObject(0);
        assertEquals(2, line.optInt("num_split"));
        assertEquals(12, line.optJSONArray("order_splits").optJSONObject(1).optDouble("fix_num"), 0.001);
        // After a successful submit, no draft lines remain in the local cache.
        assertTrue(SQLiteHelper_.getInstance_(order).getCachedOrderDetails().isEmpty());

        // Leaving the result screen finishes the editor; the menu's current-order entry then shows
        // the same code and memo and one image.
        order.findViewById(R.id.submit_success).performClick();
        assertTrue(order.isFinishing());
        OrderDetailActivity_ detail = open(menu, R.id.order_now, OrderDetailActivity_.class);
        shown = AppRun.screenText(detail);
        assertTrue(shown, shown.contains("订单号：" + stored.optString("order_code")) && shown.contains("放后门"));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.linearlayout_images)).getChildCount());
    }

    static void showCategory(Activity a, int index) {
        // Clicks the category at that position and lets the looper run, so that category's product
        // rows become the shown ones.
        ListView cats = a.findViewById(R.id.material_category_list);
        cats.performItemClick(cats.getChildAt(index), index, index);
        idle();
    }

    /** A line the server refuses sends the shop back to the editor, the expected date is picked; a total far below the last asks first. */
    @Test
    public void refusedLineAndPriceAlert() {
        OrderMenuActivity_ menu = orderMenu();
        // Sets the order method preference to 2 before the editor opens.
        new SettingPref_(menu).edit().orderMethod().put(2).apply();
        OrderActivity_ order = newOrder(menu);
        showCategory(order, 1);
        setNum(order, "乐事薯片", "25");
        // 25 of 乐事薯片 reaches the server and is refused; the result shows the refusal headline and
        // ends with the line's name and code.
        tap(order, R.id.selected_button);
        AppRun.waitUntil("refusal", 20000, () -> order.findViewById(R.id.submit_success) != null
                && order.findViewById(R.id.submit_success).isShown());
        assertEquals("订单校验未通过", ((TextView) order.findViewById(R.id.submit_prompt)).getText().toString());
        assertTrue(((TextView) order.findViewById(R.id.submit_order_code)).getText().toString().endsWith("请减少数量\n\n乐事薯片 70g  M004\n"));
        // The result's button returns to the same editor with its lines, not to the menu.
        order.findViewById(R.id.submit_success).performClick();
        AppRun.waitUntil("editor again", 20000, () -> !rows(order).isEmpty() && !order.isProcessing());
        // Adding 6 cans and clearing 乐事薯片 gives a preview total of ¥25.00.
        setNum(order, "可口可乐", "6");
        showCategory(order, 1);
        setNum(order, "乐事薯片", "");
        tap(order, R.id.selected_button);
        waitText(order, R.id.receivables, "¥25.00");
        order.findViewById(R.id.expect_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Two days ahead; DatePickerDialog months count from 0, so one is subtracted from
        // getMonthValue.
        LocalDate day = LocalDate.now().plusDays(2);
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();

        View submit = order.findViewById(R.id.selected_button);
        // This total is far below the last order's, so a confirmation is asked before anything is
        // sent.
        submit.performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("本次订单金额远低于上次订单金额，确定要提交吗？"));
        // Cancelling leaves the button enabled and sends nothing, so no order dated today exists
        // on the server.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(submit.isEnabled());
        assertEquals(null, todaysOrder());
        // The second try is confirmed; the stored order has fee 25 and the picked day, in ISO
        // form, as its expected date.
        submit.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("stored", 20000, () -> todaysOrder() != null);
        assertEquals(25, todaysOrder().optDouble("fee"), 0.001);
        assertEquals(day.toString(), todaysOrder().optString("expect_date"));
    }

    /** Back from a new order with lines asks; the answer decides what the next new order starts with. */
    static OrderActivity_ leaveAndReopen(OrderMenuActivity_ menu, OrderActivity_ order, int button) {
        // Back with selected lines asks whether to keep them; as draftIsKeptForTheDay shows, the
        // negative button keeps the draft and the positive one drops it, and a fresh editor is
        // then opened from the menu.
        order.onBackPressed();
        idle();
        assertTrue(dialogText().contains("订单还没有提交，是否暂存已选的商品？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        assertTrue(order.isFinishing());
        return newOrder(menu);
    }

    /** A temp-saved draft comes back the same day only; "don't save" drops it. */
    @Test
    public void draftIsKeptForTheDay() {
        OrderMenuActivity_ menu = orderMenu();
        OrderActivity_ order = newOrder(menu);
        setNum(order, "可口可乐", "24");
        // Kept: the row returns as 24.00 and the selected-line count reads 1.
        order = leaveAndReopen(menu, order, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("24.00", ((TextView) row(order, "可口可乐").findViewById(R.id.material_num)).getText().toString());
        assertEquals("1", ((TextView) order.findViewById(R.id.num_view)).getText().toString());
        // Dropped: the next editor starts with 0 selected lines.
        order = leaveAndReopen(menu, order, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", ((TextView) order.findViewById(R.id.num_view)).getText().toString());

        setNum(order, "可口可乐", "24");
        order.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Moves the saved draft's time back 86,400,000 ms, one day, so the draft kept just before
        // no longer counts as today's and the next editor starts empty.
        new AppPref_(order).edit().cachedOrderDetailTime().put(System.currentTimeMillis() - 86400000L).apply();
        order = newOrder(menu);
        assertEquals("0", ((TextView) order.findViewById(R.id.num_view)).getText().toString());
    }

    /** An add-order keeps order rules 1 (a minimum total) and 2 (A not above B); rule 5 adds the gift. */
    @Test
    public void addOrderKeepsOrderRules() throws Exception {
        OrderMenuActivity_ menu = orderMenu();
        // Opens the new-order editor and leaves it without lines before the add-order flow starts.
        newOrder(menu).onBackPressed();
        synchronized (server()) {
            // Redates seed order o3 to today at 08:00, under the server lock, before the add-order
            // editor loads.
            serverOrder("key", "o3").put("created", LocalDate.now() + " 08:00:00");
        }
        OrderActivity_ add = open(menu, R.id.add_order_create, OrderActivity_.class);
        AppRun.waitUntil("add-order editor", 20000, () -> !rows(add).isEmpty());
        // 6 cans alone breaks rule 1: 可口可乐 and 农夫山泉 together must reach 12.0.
        setNum(add, "可口可乐", "6");
        tap(add, R.id.selected_button);
        assertTrue(dialogText().contains("以下商品的订货数量合计不能少于 12.0：\n可口可乐 330ml,\n农夫山泉 550ml"));
        setNum(add, "可口可乐", "12");
        showCategory(add, 1);
        // 3 of 乐事薯片 against 2 of 奥利奥饼干 breaks rule 2; raising 奥利奥饼干 to 5 lets the preview open.
        setNum(add, "乐事薯片", "3");
        setNum(add, "奥利奥饼干", "2");
        tap(add, R.id.selected_button);
        assertTrue(dialogText().contains("以下第一组商品的订货数量不能超过第二组：\n乐事薯片 70g\n——\n奥利奥饼干 116g"));
        setNum(add, "奥利奥饼干", "5");
        tap(add, R.id.selected_button);
        // The preview totals ¥95.50 with ¥5.00 as the add-order amount, and the order index holds
        // gift M009 with an applied quantity of 2.
        waitText(add, R.id.receivables, "¥95.50");
        assertEquals("¥5.00", ((TextView) add.findViewById(R.id.add_order_price_view)).getText().toString());
        assertEquals(2, NewOrderIndex_.getInstance_(add).getGiftOrderDetailByCode("M009").getApplyNum(), 0.001);
    }

    /** The detail shows lines with their amounts, activities and images; an unconfirmed order of today can be changed, memo kept. */
    @Test
    public void orderDetailShowsActivitiesAndChanges() throws Exception {
        OrderMenuActivity_ menu = orderMenu();
        // The same o3 object is read again after the change is submitted, so those assertions see
        // what the server wrote into it.
        JSONObject o3 = serverOrder("key", "o3");
        synchronized (server()) {
            // Status 1, an image and a memo, dated today, make o3 the current order the detail
            // screen shows.
            o3.put("created", LocalDate.now() + " 08:00:00").put("status", 1).put("order_img", "logo.png").put("memo", "放后门");
        }
        OrderDetailActivity_ detail = open(menu, R.id.order_now, OrderDetailActivity_.class);
        AppRun.waitUntil("activities", 20000, () -> ((TextView) detail.findViewById(R.id.now_order_activities_brief)).length() > 0);
        String shown = AppRun.screenText(detail);
        assertTrue(shown, shown.contains("订单号：" + o3.optString("order_code")) && shown.contains("可口可乐 330ml")
                && shown.contains("门店提交订单，金额 58 元"));
        // Each line shows its own amount, ¥30.00 and ¥18.00, and the one stored image gives one
        // child in the image strip.
        assertTrue("each line's amount", shown.contains("¥30.00") && shown.contains("¥18.00"));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.linearlayout_images)).getChildCount());
        detail.findViewById(R.id.now_order_view_activities).performClick();
        idle();
        assertTrue(dialogText().contains("操作人"));

        // The change button finishes the detail and opens the editor prefilled with the order's
        // 12.00 cans.
        OrderActivity_ change = open(detail, R.id.order_change_button, OrderActivity_.class);
        assertTrue(detail.isFinishing());
        AppRun.waitUntil("editor", 20000, () -> !rows(change).isEmpty());
        assertEquals("12.00", ((TextView) row(change, "可口可乐").findViewById(R.id.material_num)).getText().toString());
        setNum(change, "可口可乐", "24");
        tap(change, R.id.selected_button);
        // 24 cans now preview at ¥85.12, and the memo field shows the stored memo.
        waitText(change, R.id.receivables, "¥85.12");
        assertEquals("放后门", ((TextView) change.findViewById(R.id.memo)).getText().toString());
        change.findViewById(R.id.selected_button).performClick();
        AppRun.waitUntil("result", 20000, () -> ((TextView) change.findViewById(R.id.submit_order_code)).getText().length() > 0);
        // After the change the server's o3 has fee 85.12, an activity entry with the new amount,
        // the memo kept, and the new upload's name as its image.
        assertEquals(85.12, o3.optDouble("fee"), 0.001);
        assertTrue(o3.optJSONArray("activities").toString().contains("门店修改订单，金额 85.12 元"));
        assertEquals("the memo shown is kept", "放后门", o3.optString("memo"));
        assertEquals(server().data().optJSONArray("uploads").optJSONObject(0).optString("name"), o3.optString("order_img"));
    }

    /** History: 30 a page and "more", the filter, a row opens its detail. */
    @Test
    public void historyPagesFiltersAndOpens() throws Exception {
        OrderMenuActivity_ menu = orderMenu();
        // o4 is read first so its code can be compared with the detail opened from the filtered
        // list.
        JSONObject cancelled = serverOrder("key", "o4");
        synchronized (server()) {
            JSONArray orders = server().data().optJSONArray("orders");
            // Adds 30 copies of the first order with codes A20200101 to A202001030, created
            // 2020-01-01 to 2020-01-30 at 09:00, with an empty key.
            for (int i = 1; i <= 30; i++) {
                orders.put(new JSONObject(orders.optJSONObject(0).toString()).put("order_code", "A2020010" + i)
                        .put("created", String.format("2020-01-%02d 09:00:00", i)).put("key", ""));
            }
        }
        OrderListActivity_ history = open(menu, R.id.order_query, OrderListActivity_.class);
        ListView list = history.findViewById(R.id.listview);
        // The first page gives 32 adapter entries; the last, at position 31, is the footer whose
        // first child loads more, after which there are 39.
        AppRun.waitUntil("first page", 20000, () -> list.getAdapter().getCount() == 32);
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(31, null, list);
        footer.getChildAt(0).performClick();
        AppRun.waitUntil("second page", 20000, () -> list.getAdapter().getCount() == 39);

        history.findViewById(R.id.textview_list_filter).performClick();
        idle();
        ListView filters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The filter entry at index 2 narrows the list to 3 entries, and the label names the
        // filter.
        filters.performItemClick(filters.getChildAt(2), 2, 2);
        AppRun.waitUntil("cancelled only", 20000, () -> list.getAdapter().getCount() == 3);
        assertEquals("筛选：已作废", ((TextView) history.findViewById(R.id.textview_list_filter)).getText().toString());
        // With id 0, open clicks position 1, and the detail opened there is o4's.
        OrderDetailActivity_ detail = open(history, 0, OrderDetailActivity_.class);
        assertTrue(AppRun.screenText(detail).contains("订单号：" + cancelled.optString("order_code")));
    }

    /** The editor's campaign bar lists the catalogue's campaigns, the preview the ones applied; a row with a page opens it. */
    @Test
    public void campaignListsOpenTheirPages() throws Exception {
        OrderMenuActivity_ menu = orderMenu();
        synchronized (server()) {
            // Gives the first seeded campaign a page address so its row can open it.
            server().data().optJSONArray("campaigns").optJSONObject(0).put("url", "http://127.0.0.1/cola.html");
        }
        OrderActivity_ order = newOrder(menu);
        CampaignActivity_ all = open(order, R.id.rl_campaigns, CampaignActivity_.class);
        // Opened from the editor, the campaign screen lists the catalogue's campaign with its
        // terms.
        assertEquals("促销活动\n可乐多买多折\n活动内容：可口可乐 330ml 满24罐95折，满48罐9折\n", AppRun.screenText(all));
        ListView rows = all.findViewById(R.id.lv);
        rows.getChildAt(0).performClick();
        // Clicking a row with a page starts an activity carrying the address as extraUrl.
        assertEquals("http://127.0.0.1/cola.html", shadowOf(all).getNextStartedActivity().getStringExtra("extraUrl"));

        // 48 cans preview at ¥118.00; the campaign screen opened from the preview then starts with
        // the applied campaign.
        setNum(order, "可口可乐", "48");
        tap(order, R.id.selected_button);
        waitText(order, R.id.receivables, "¥118.00");
        CampaignActivity_ applied = open(order, R.id.rl_campaigns, CampaignActivity_.class);
        assertTrue(AppRun.screenText(applied).startsWith("促销活动\n可乐多买多折\n"));
    }
}
