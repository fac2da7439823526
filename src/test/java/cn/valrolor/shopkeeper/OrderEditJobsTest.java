/*
 * Robolectric tests that drive the ordering screens against the shared stub server. They cover the
 * menu's badges, the refusal of a second daily order, catalogue sync with its offline fallback,
 * line editing with count and total, search and scan, the detail screen and favourites. Each
 * screen is reached by clicking in its parent, waiting for the start request and building it in
 * start. start records every controller in started, so closeScreens can tear them down. Server
 * data changes under the server's monitor, and dialogs are answered through message.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.AppRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.capture.CaptureActivity;
import cn.valrolor.shopkeeper.fragment.EditOrderFragment;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.view.NewOrderListItem;
import stubs.server.StubServer;

/** Ordering, part 1: the order menu, opening an order, the catalogue, the editor, search, detail and favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OrderEditJobsTest {
    /**
     * Controllers of every screen built through start, in build order; index 0 is the order menu
     * when openMenu ran first.
     */
    private final java.util.List<ActivityController<? extends Activity>> started = new java.util.ArrayList<>();

    /** Closes the screens this test opened, so no list of theirs lays out (and binds) during the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : started) {
            // Pause, stop and destroy run in that order, taking each activity through its
            // lifecycle as the framework would.
            screen.pause().stop().destroy();
        }
    }

    /** The menu shows the entries the shop's settings allow and the server's badges, refreshed on resume. */
    @Test
    public void orderMenuShowsEntriesAndBadges() {
        OrderMenuActivity_ menu = openMenu(AppRun.loginToHome());
        assertEquals("3", text(menu, R.id.bill_count_text_view));
        assertEquals("1", text(menu, R.id.bill_refund_reply_count_text_view));
        // With the seeded shop settings these entries are shown; the next loop lists the ones
        // those settings hide.
        for (int shown : new int[] {R.id.add_order_create, R.id.order_now, R.id.order_bills, R.id.order_balance,
                R.id.bill_refund, R.id.examination_layout}) {
            assertTrue(menu.findViewById(shown).isShown());
        }
        for (int hidden : new int[] {R.id.order_change, R.id.order_bail, R.id.old_order_bills}) {
            assertFalse(menu.findViewById(hidden).isShown());
        }
        // The old-bills entry follows show_old_bills, and its badge follows old_bill_count; both
        // are set on the server's first shop.
        synchronized (server()) {
            JSONObject shop = server().data().optJSONArray("shops").optJSONObject(0);
            put(shop, "show_old_bills", 1);
            put(shop, "old_bill_count", 2);
        }
        // Pausing and resuming the menu makes it fetch its data again, so the changed shop
        // settings take effect.
        started.get(0).pause().resume(); // the menu
        AppRun.waitUntil("old bills badge", 10000, () -> menu.findViewById(R.id.old_order_bills).isShown());
        assertEquals("2", text(menu, R.id.old_bill_count_text_view));
    }

    /** A new order opens the editor; the server refuses a second order and an add-order without a regular one. */
    @Test
    public void secondOrderOfTheDayIsRefused() {
        OrderMenuActivity_ menu = openMenu(AppRun.loginToHome());
        // With no regular order today, the add-order entry is refused with a message, which is
        // answered with OK.
        menu.findViewById(R.id.add_order_create).performClick();
        assertEquals(menu.getString(R.string.order_menu_alert_no_today_order), message());
        // Flag 0 adds a regular order created today, so the server now refuses another regular
        // one.
        addTodayOrder(0);
        menu.findViewById(R.id.order_create).performClick();
        assertEquals(menu.getString(R.string.order_menu_alert_already_has_today_order), message());
        // Neither refusal started a screen.
        assertNull(shadowOf(menu).getNextStartedActivity());
        // The add-order opens, with only the categories the shop may add to
        OrderActivity_ add = openEditor(menu, R.id.add_order_create);
        String screen = AppRun.screenText(add);
        assertTrue(screen, screen.contains("饮料") && screen.contains("休闲零食") && !screen.contains("日用百货"));
        // Flag 1 adds today's add-order, after which a second add-order is refused as well.
        addTodayOrder(1);
        menu.findViewById(R.id.add_order_create).performClick();
        assertEquals(menu.getString(R.string.order_menu_alert_already_has_today_add_order), message());
    }

    /** The catalogue comes from the server; offline, an earlier sync is used, never synced closes the screen. */
    @Test
    public void catalogueSyncsAndFallsBackOffline() {
        OrderMenuActivity_ menu = openMenu(AppRun.loginToHome());
        synchronized (server()) {
            // Renames this material on the server before the editor opens, so seeing the new name
            // proves the list came from this sync.
            put(server().data().optJSONArray("materials").optJSONObject(2), "material_name", "冰红茶（新包装）");
        }
        OrderActivity_ order = openEditor(menu, R.id.order_create);
        assertTrue(row(order.findViewById(R.id.material_list), "冰红茶（新包装）") != null);
        // Closing the editor leaves the synced catalogue stored for the offline open that follows.
        order.finish();
        menu.findViewById(R.id.order_create).performClick();
        // awaitStart only waits for the request; the screen is built after the server stops, so
        // its sync fails.
        awaitStart(menu, OrderActivity_.class);
        server().stop();
        // Button 0 means the click already happened; the editor must still show the renamed
        // material from the earlier sync.
        order = openEditor(menu, 0);
        assertTrue(row(order.findViewById(R.id.material_list), "冰红茶（新包装）") != null);
    }

    @Test
    public void neverSyncedOfflineClosesTheEditor() {
        OrderMenuActivity_ menu = openMenu(AppRun.loginToHome());
        menu.findViewById(R.id.order_create).performClick();
        awaitStart(menu, OrderActivity_.class);
        // Here the editor opens for the first time with the server down, so there is no earlier
        // sync to fall back on.
        server().stop();
        Activity order = start(menu, OrderActivity_.class);
        // The editor reports the network error and finishes once the message is answered.
        assertEquals(order.getString(R.string.internet_error), message());
        assertTrue(order.isFinishing());
    }

    /** With the draft: a kept line whose material was withdrawn is listed and removed; B-group materials are grey. */
    @Test
    public void withdrawnMaterialIsRemovedFromTheDraft() {
        OrderMenuActivity_ menu = openMenu(AppRun.loginToHome());
        OrderActivity_ order = openEditor(menu, R.id.order_create);
        ListView categories = order.findViewById(R.id.material_category_list);
        // Selects the second category, whose rows include the two snacks used below.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        View materials = order.findViewById(R.id.material_list);
        AppRun.waitUntil("snacks", 5000, () -> row(materials, "乐事薯片 70g") != null);
        // The name of a B-group material must use the framework's darker_gray as its text colour.
        assertEquals(order.getResources().getColor(android.R.color.darker_gray),
                ((TextView) row(materials, "奥利奥饼干 116g").findViewById(R.id.name)).getCurrentTextColor());
        row(materials, "乐事薯片 70g").findViewById(R.id.add).performClick();
        row(materials, "奥利奥饼干 116g").findViewById(R.id.add).performClick();
        // Back with unsaved lines asks first; button2 is pressed and the editor finishes, yet the
        // lines stay as a draft, as the reopened editor shows.
        order.onBackPressed();
        assertEquals(order.getString(R.string.new_order_need_to_save), message(android.R.id.button2));
        assertTrue(order.isFinishing());
        synchronized (server()) {
            // public_flg 2 on the fourth material withdraws it, so the next open reports it and
            // drops it from the draft.
            put(server().data().optJSONArray("materials").optJSONObject(3), "public_flg", 2);
        }
        menu.findViewById(R.id.order_create).performClick();
        order = start(menu, OrderActivity_.class);
        // The message lists the dropped line with its kept quantity; after OK, one line remains,
        // worth 6.80.
        assertEquals(order.getString(R.string.daily_order_material_removed, "\n乐事薯片 70g(1.0袋),"), message(android.R.id.button1));
        OrderActivity_ reopened = order;
        // A null name matches any shown line, so this waits until the list has lines.
        AppRun.waitUntil("editor", 10000, () -> row(reopened.findViewById(R.id.material_list), null) != null);
        assertEquals("1", text(reopened, R.id.num_view));
        assertEquals("¥6.80", text(reopened, R.id.amount_view));
    }

    /** Images over https; +/- and the keyboard change the line, campaign tiers price it, count and total follow; memo. */
    @Test
    public void editingLinesUpdatesCountAndTotal() {
        OrderActivity_ order = openEditor(openMenu(AppRun.loginToHome()), R.id.order_create);
        View materials = order.findViewById(R.id.material_list);
        ImageView image = row(materials, "可口可乐 330ml").findViewById(R.id.imageview);
        // The image is fetched over https; a bitmap of width 160 shows the server's image was
        // actually decoded.
        AppRun.waitUntil("image over https", 10000, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160); // the server's M001.png
        NewOrderListItem tea = row(materials, "康师傅冰红茶 500ml");
        tea.findViewById(R.id.add).performClick();
        tea.findViewById(R.id.add).performClick();
        // Two presses of add give the tea 2.00, yet the order counts one line; 5.60 over 2 makes
        // each tea 2.80.
        assertEquals("2.00", text(tea, R.id.material_num));
        assertEquals("1", text(order, R.id.num_view));
        assertEquals("¥5.60", text(order, R.id.amount_view));
        NewOrderListItem cola = row(materials, "可口可乐 330ml");
        // Typing 24 on the app's keyboard sets the cola line directly, making it the order's
        // second line.
        type(order, cola, "24");
        assertEquals("2", text(order, R.id.num_view));
        assertEquals("¥62.60", text(order, R.id.amount_view)); // 24 x 2.50 x 0.95 + 5.60
        // Minus takes away one step of 6, so 24 becomes 18. The total is then 18 x 2.50 + 5.60 =
        // 50.60, so the 0.95 tier no longer applies.
        cola.findViewById(R.id.less).performClick();
        assertEquals("18.00", text(cola, R.id.material_num));
        assertEquals("¥50.60", text(order, R.id.amount_view));
        type(order, cola, "7");
        // 7 is not a multiple of 6, so a toast warns, yet the line keeps 7.00, as checked after
        // the category switch.
        assertEquals("可口可乐 330ml 的订货数量必须是 6.0 的倍数", ShadowToast.getTextOfLatestToast());
        // Counts toasts so far, to prove that rebinding the rows after the category switch does
        // not warn again.
        int toasts = ShadowToast.shownToastCount();
        ListView categories = order.findViewById(R.id.material_category_list);
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        // Going to another category and back rebuilds the rows from the stored lines.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        AppRun.waitUntil("rows again", 5000, () -> row(materials, "可口可乐 330ml") != null);
        assertEquals("7.00", text(row(materials, "可口可乐 330ml"), R.id.material_num));
        assertEquals(toasts, ShadowToast.shownToastCount());
        row(materials, "康师傅冰红茶 500ml").findViewById(R.id.memo).performClick();
        // The memo dialog is the latest AlertDialog; its positive button stores the typed text on
        // the tea's line.
        AlertDialog memo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) memo.findViewById(R.id.text)).setText("放冷柜");
        memo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The memo is read back from the new-order index by code M003, the tea's line.
        AppRun.waitUntil("memo kept", 5000, () -> "放冷柜".equals(NewOrderIndex_.getInstance_(order).getOrderDetailByCode("M003").getMemo()));
    }

    /** Search by pinyin or barcode; a scanned code comes back from CaptureActivity as the search text. */
    @Test
    public void searchAndScanFindMaterials() {
        OrderActivity_ order = openEditor(openMenu(AppRun.loginToHome()), R.id.order_create);
        // The search icon opens the search panel, which has its own input and result list.
        order.findViewById(R.id.ic_search_image).performClick();
        EditText input = order.findViewById(R.id.search_et_input);
        View results = order.findViewById(R.id.search_list);
        input.setText("nfsq");
        AppRun.waitUntil("search rows", 5000, () -> row(results, "农夫山泉 550ml") != null);
        // One press of add on the water gives 12.00, so its step from zero is 12.
        row(results, "农夫山泉 550ml").findViewById(R.id.add).performClick();
        assertEquals("12.00", text(row(results, "农夫山泉 550ml"), R.id.material_num));
        // The camera permission is granted first, so the scan icon starts CaptureActivity for a
        // result instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Empties the input first; the assertion below expects the whole text to be the scanned
        // code.
        input.setText("");
        order.findViewById(R.id.search_iv_qrcode).performClick();
        Intent scan = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Delivers the result the capture screen would return, with the code in the text extra.
        shadowOf(order).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("text", "6901234560059"));
        AppRun.waitUntil("scanned row", 5000, () -> row(results, "奥利奥饼干 116g") != null);
        assertEquals("6901234560059", input.getText().toString());
        // Back closes the search panel; the water added there is the order's one line.
        order.onBackPressed();
        assertEquals("1", text(order, R.id.num_view));
    }

    /** The detail shows the material, changes its quantity and favourite; the editor refreshes on return. */
    @Test
    public void materialDetailChangesTheLine() {
        OrderActivity_ order = openEditor(openMenu(AppRun.loginToHome()), R.id.order_create);
        View materials = order.findViewById(R.id.material_list);
        // Clicking the name opens the detail screen for a result.
        row(materials, "农夫山泉 550ml").findViewById(R.id.name).performClick();
        // peek leaves the intent queued, so start can still build the detail from it; the intent
        // is kept to deliver the result later.
        Intent intent = shadowOf(order).peekNextStartedActivityForResult().intent;
        MaterialDetailActivity_ detail = start(order, MaterialDetailActivity_.class);
        assertEquals("农夫山泉 550ml", text(detail, R.id.material_detail_name));
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.material_detail_comment))
                .getLastLoadDataWithBaseURL().data.contains("天然饮用水"));
        detail.findViewById(R.id.material_detail_add).performClick();
        // A lone point, as the keypad types it before the digits, is no amount yet: neither the
        // text change nor minus may crash on it.
        EditText amount = detail.findViewById(R.id.material_detail_edit_text_num);
        amount.setText(".");
        detail.findViewById(R.id.material_detail_less).performClick();
        amount.setText("1.0");
        // Ticking the checkbox makes the material a favourite, stored as M002 in the collect
        // preference.
        detail.findViewById(R.id.material_detail_checkbox).performClick();
        detail.finish();
        // The editor gets a cancelled result for the same request and still refreshes its rows
        // from the stored lines.
        shadowOf(order).receiveResult(intent, Activity.RESULT_CANCELED, null);
        AppRun.waitUntil("refreshed row", 5000, () -> "1.00".equals(text(row(materials, "农夫山泉 550ml"), R.id.material_num)));
        assertEquals("1", text(order, R.id.num_view));
        assertEquals("[\"M002\"]", new HelpPref_(order).collect().get());
    }

    /** A ticked material is listed under favourites and leaves it when unticked there. */
    @Test
    public void favouritesTabListsTickedMaterials() {
        OrderActivity_ order = openEditor(openMenu(AppRun.loginToHome()), R.id.order_create);
        // Ticking the row's box adds M001 to the favourites preference, kept as a JSON array.
        row(order.findViewById(R.id.material_list), "可口可乐 330ml").findViewById(R.id.check_box).performClick();
        assertEquals("[\"M001\"]", new HelpPref_(order).collect().get());
        // Clicking this view shows the favourites list.
        order.findViewById(R.id.pending_submission_text).performClick();
        View favourites = order.findViewById(R.id.collect_material_list);
        AppRun.waitUntil("favourite row", 5000, () -> row(favourites, "可口可乐 330ml") != null);
        row(favourites, "可口可乐 330ml").findViewById(R.id.check_box).performClick();
        // Unticking there removes the row and leaves an empty array.
        AppRun.waitUntil("favourite gone", 5000, () -> row(favourites, "可口可乐 330ml") == null);
        assertEquals("[]", new HelpPref_(order).collect().get());
    }

    // ---------- helpers ----------


    private static void put(JSONObject o, String key, Object value) {
        // JSONObject.put throws a checked JSONException; it is turned into an AssertionError so
        // callers need no handling.
        try {
            o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** An order of shop 101 created today on the server (a regular one or an add-order). */
    private static void addTodayOrder(int addOrderFlg) {
        // Appends to the server's orders while holding its monitor, so the order cannot be added
        // midway through another read of that data.
        synchronized (server()) {
            JSONObject o = new JSONObject();
            put(o, "order_code", "T" + addOrderFlg);
            put(o, "shop_id", 101);
            put(o, "status", 1);
            put(o, "cancel_flg", 0);
            put(o, "add_order_flg", addOrderFlg);
            // Digits and colons are not pattern letters, so only the date is formatted; the time
            // is always 08:00:00 of today.
            put(o, "created", new java.text.SimpleDateFormat("yyyy-MM-dd 08:00:00").format(new java.util.Date()));
            server().data().optJSONArray("orders").put(o);
        }
    }

    private OrderMenuActivity_ openMenu(MainActivity_ home) {
        // Without the storage permission, the order tile asks for it in a dialog instead of
        // opening the menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.main_menu_order).performClick();
        OrderMenuActivity_ menu = start(home, OrderMenuActivity_.class);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the home started before (bulletins)
        }
        // Both badges show once the menu's counts have arrived from the server.
        AppRun.waitUntil("menu badges", 10000, () -> menu.findViewById(R.id.bill_refund_reply_count_text_view).isShown()
                && menu.findViewById(R.id.bill_count_text_view).isShown());
        return menu;
    }

    /** Clicks the button (0: already clicked) and waits for the editor's lines. */
    private OrderActivity_ openEditor(Activity menu, int button) {
        // 0 is not a valid view id, so it marks that the caller has already clicked.
        if (button != 0) {
            menu.findViewById(button).performClick();
        }
        OrderActivity_ order = start(menu, OrderActivity_.class);
        // The editor is ready once its container holds the edit fragment and its list shows a
        // line; 20 seconds allows time for the catalogue sync.
        AppRun.waitUntil("editor", 20000, () -> order.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof EditOrderFragment && row(order.findViewById(R.id.material_list), null) != null);
        return order;
    }

    /** Starts the screen of the given class that the activity asked for (skipping others, e.g. bulletins). */
    private <T extends Activity> T start(Activity from, Class<T> type) {
        awaitStart(from, type);
        // getNextStartedActivity takes the intent that awaitStart found at the head of the queue;
        // setup runs create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        // Recorded so that closeScreens destroys it after the test.
        started.add(controller);
        return controller.get();
    }

    /** Waits until the activity asked for a screen of the given class (dropping others asked for before). */
    private static void awaitStart(Activity from, Class<? extends Activity> type) {
        // Each poll drops at most one intent of another class from the head of the queue, so
        // earlier requests are skipped over successive polls until one matches.
        AppRun.waitUntil(type.getSimpleName(), 20000, () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
            }
            return next != null && next.getComponent().getClassName().equals(type.getName());
        });
    }

    /** The text of the message box showing now, or null. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is hidden, or when it is a progress dialog, which
        // is not the message box waited for.
        return dialog == null || !dialog.isShowing() || dialog instanceof android.app.ProgressDialog ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a message box, presses its OK button and returns its text. */
    private static String message() {
        return message(android.R.id.button1);
    }

    /** Waits for a message box, presses the given button and returns its text. */
    private static String message(int button) {
        AppRun.waitUntil("message", 10000, () -> shownMessage() != null);
        String text = shownMessage();
        // The latest dialog is the one whose text was just read; the given button is clicked on
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Waiting for it to close keeps the next message call from reading this same dialog.
        AppRun.waitUntil("message closed", 5000, () -> !dialog.isShowing());
        return text;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the line's number, types on the app's keyboard and presses OK. */
    private static void type(Activity order, NewOrderListItem line, String digits) {
        View num = line.findViewById(R.id.material_num);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP event, at point (1,1) of the view, is sent to tap the number.
        num.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(order.findViewById(R.id.softkeyboard).isShown());
        int[] keys = {R.id.softkeybord_zero, R.id.softkeybord_1, R.id.softkeybord_2, R.id.softkeybord_3, R.id.softkeybord_4,
                R.id.softkeybord_5, R.id.softkeybord_6, R.id.softkeybord_7, R.id.softkeybord_8, R.id.softkeybord_9};
        for (char c : digits.toCharArray()) {
            // c - '0' maps each digit character to its key, so only the digits 0 to 9 are
            // accepted.
            order.findViewById(keys[c - '0']).performClick();
        }
        order.findViewById(R.id.softkeyboard_ok).performClick();
        AppRun.waitUntil("keyboard closed", 5000, () -> !order.findViewById(R.id.softkeyboard).isShown());
    }

    /** The shown list line for the material name under root (any line when name is null). */
    private static NewOrderListItem row(View root, String name) {
        // Runs pending main-looper work first, so lists have laid out and bound their rows before
        // the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Depth-first search for a line item; isShown skips lines in hidden lists or tabs.
        if (root instanceof NewOrderListItem && root.isShown()
                && (name == null || name.equals(text(root, R.id.name)))) {
            return (NewOrderListItem) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                NewOrderListItem found = row(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
