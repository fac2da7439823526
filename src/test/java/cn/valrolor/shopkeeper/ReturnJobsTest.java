/*
 * Robolectric tests for return orders, returns made from a bill, and delivery inspection, plus
 * static helpers that the report tests also use. An action clicks a view, started() drains the
 * app's queue of started intents until one for the wanted activity class appears, and next()
 * builds that activity from the intent so the test carries on in it. Server-side checks read the
 * stub server's JSON under its lock; returnOrder copies a record while examine returns the live
 * one. Network failures are produced by stopping the server or pointing the app's saved server
 * address at a closed port.
 */
package cn.valrolor.shopkeeper;

import static cn.valrolor.shopkeeper.AppRun.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import stubs.server.StubServer;

/** Returns list, new return from a bill, view / edit / cancel a return. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ReturnJobsTest {

    /** Home (logged in) → order tile → order menu. */
    static OrderMenuActivity_ orderMenu() {
        // Grants storage and camera on the shadow application before the order tile is clicked, so
        // permission checks on screens opened from the menu find them granted.
        MainActivity_ home = AppRun.loginToHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        home.findViewById(R.id.main_menu_order).performClick();
        return next(OrderMenuActivity_.class);
    }


    /** Starts the screen of this type started next, passing over others (the home's own bulletin pop-up). */
    static <T extends Activity> T next(Class<T> type) {
        // Robolectric does not launch started activities itself; building one from the captured
        // intent and calling setup() runs it through create, start and resume with the same
        // extras.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The intent of the screen of this type started next. */
    static Intent started(Class<?> type) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] i = new Intent[1];
        AppRun.waitUntil(type.getSimpleName() + " started", 20000, () -> {
            // Each intent taken here is consumed: ones for other classes, or with no component,
            // are dropped and cannot be found by a later call.
            while ((i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i[0].getComponent() != null && i[0].getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        });
        return i[0];
    }

    /**
     * On timeout the error is rethrown with the screen's visible text appended, showing what was
     * there instead.
     */
    static void waitText(Activity a, String text) {
        try {
            AppRun.waitUntil("'" + text + "'", 20000, () -> AppRun.screenText(a).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + a.getClass().getSimpleName() + ":\n" + AppRun.screenText(a));
        }
    }

    /**
     * Depth-first; returns the first visible TextView (buttons and edit fields included) whose
     * text contains the given text as a substring, and does not descend into a view that is not
     * visible.
     */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps what shows the text as a user would: its clickable container, or its row of a list. */
    static void tap(View root, String text) {
        // Climbs from the matched text to the nearest ancestor with a click listener, or stops at
        // a direct child of an AdapterView; a listener is preferred, and a list row gets
        // performItemClick with its own position and id, as a user tap would.
        View v = find(root, text);
        assertTrue("no '" + text + "' shown", v != null);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        }
    }

    static Dialog dialog() {
        // Waits for the most recent dialog to be showing and returns it.
        AppRun.waitUntil("dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns a copy made through toString, so each call, including each poll inside waitUntil, is
     * a fresh snapshot; returns null when no return has the code.
     */
    static JSONObject returnOrder(String code) {
        StubServer server = server();
        synchronized (server) {
            for (int i = 0; i < server.data().optJSONArray("return_orders").length(); i++) {
                JSONObject ro = server.data().optJSONArray("return_orders").optJSONObject(i);
                if (ro.optString("order_code").equals(code)) {
                    try {
                        return new JSONObject(ro.toString());
                    } catch (org.json.JSONException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first return with status 1, which the list test expects to be shown with the pending
     * label; fails if none exists.
     */
    static String pendingReturnCode() {
        StubServer server = server();
        synchronized (server) {
            JSONArray all = server.data().optJSONArray("return_orders");
            for (int i = 0; i < all.length(); i++) {
                if (all.optJSONObject(i).optInt("status") == 1) {
                    return all.optJSONObject(i).optString("order_code");
                }
            }
        }
        throw new AssertionError("no pending return in the seed");
    }

    /** Fills the open return dialog and presses OK. */
    static void fill(Dialog d, String num, int reason, String memo) {
        ((TextView) d.findViewById(R.id.tv_refund_num)).setText(num);
        ((Spinner) d.findViewById(R.id.spinner_refund_reason)).setSelection(reason);
        ((TextView) d.findViewById(R.id.edittext_memo_text)).setText(memo);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued tasks, so the toast and any dismissal caused by OK are in
        // place before the caller checks them; reason is a spinner position, not a stored value.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the screen and starts the screen it opens. */
    static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // Clicks the view, then hands over to next() for the screen that click started.
        from.findViewById(id).performClick();
        return next(type);
    }

    /** The list row (child of the list) that shows the text. */
    static View row(Activity a, String text) {
        // Climbs to the direct child of the list, so callers can look up other views of the same
        // row by id; fails if the text is not visible.
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue("no '" + text + "' shown", v != null);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The list shows the shop's returns with their states; a refunded one opens its refund bill. */
    @Test
    public void returnsListShowsStatesAndRefundBill() {
        Activity list = open(orderMenu(), R.id.bill_refund, ReturnOrderListActivity_.class);
        String pending = pendingReturnCode();
        waitText(list, pending);
        String screen = AppRun.screenText(list);
        // Both the pending label and the refunded label must appear once the pending return is
        // listed.
        assertTrue(screen, screen.contains("（待审核）") && screen.contains("（退款成功 "));
        View refunded = row(list, "（退款成功 ");
        refunded.findViewById(R.id.bill_view_button).performClick();
        // The bill button starts the bill screen with a "BillCode" extra equal to the bill code
        // stored under this return's "bill".
        Intent bill = started(BillDetailActivity_.class);
        assertEquals(returnOrder(((TextView) refunded.findViewById(R.id.code)).getText().toString())
                .optJSONObject("bill").optString("bill_code"), bill.getStringExtra("BillCode"));

        // The refunded line's question, never synced to this device, opened with no network
        tap(list.getWindow().getDecorView(), ((TextView) refunded.findViewById(R.id.code)).getText().toString());
        Activity ret = next(ReturnOrderActivity_.class);
        waitText(ret, "可口可乐 330ml");
        // Stopped only after the return screen has loaded its lines, so only the question screen's
        // request meets the stopped server.
        server().stop();
        tap(ret.getWindow().getDecorView(), "可口可乐 330ml");
        Activity question = next(QuestionActivity_.class);
        // The question screen must finish and leave a toast whose text is the internet_error
        // string.
        AppRun.waitUntil("question closed", 20000, () -> question.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(question.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
    }

    /** A pending return opens from the list, is edited within its refundable amount, sent, then cancelled. */
    @Test
    public void pendingReturnIsEditedThenCancelled() {
        Activity list = open(orderMenu(), R.id.bill_refund, ReturnOrderListActivity_.class);
        String code = pendingReturnCode();
        waitText(list, code);
        tap(list.getWindow().getDecorView(), code);
        Activity ret = next(ReturnOrderActivity_.class);
        waitText(ret, "清风抽纸");
        ret.findViewById(R.id.modify_button).performClick();
        // Edit mode is visible once the submit layout appears.
        AppRun.waitUntil("edit mode", 20000, () -> ret.findViewById(R.id.submit_layout).getVisibility() == View.VISIBLE);
        row(ret, "清风抽纸").findViewById(R.id.tv_refund_num).performClick();
        Dialog d = dialog();
        // 4 delivered, this return holds 1: up to 4 may be asked for, 5 is refused
        fill(d, "5", 1, "还有一周过期");
        // An over-limit quantity gives a toast and leaves the dialog open for another try.
        assertEquals("申请退货量不能大于可退量！", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        fill(d, "4", 1, "还有一周过期");
        assertFalse(d.isShowing());
        AppRun.waitUntil("edited quantity", 20000,
                () -> "4".equals(((TextView) row(ret, "清风抽纸").findViewById(R.id.tv_refund_num)).getText().toString()));
        ret.findViewById(R.id.submit_button).performClick();
        // Submitting stores the quantity and memo on the server's first line, and the reloaded
        // screen shows the quantity with its unit.
        AppRun.waitUntil("return sent", 20000, () -> returnOrder(code).optJSONArray("lines").optJSONObject(0).optDouble("apply_num") == 4);
        assertEquals("还有一周过期", returnOrder(code).optJSONArray("lines").optJSONObject(0).optString("memo"));
        waitText(ret, "4提");
        // Waits for the reload to finish before the cancel click.
        AppRun.waitUntil("reloaded", 20000, () -> !((com.pridevel.component.BaseActivity) ret).isProcessing());

        // Cancel asks for confirmation; OK sets cancel_flg on the server, and the screen then
        // shows the cancelled state and hides its bottom bar.
        ret.findViewById(R.id.cancel_button).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("return cancelled", 20000, () -> returnOrder(code).optBoolean("cancel_flg"));
        AppRun.waitUntil("cancel shown", 20000, () -> ret.findViewById(R.id.order_cancel_status).getVisibility() == View.VISIBLE
                && ret.findViewById(R.id.bottom_layout).getVisibility() == View.GONE);
    }

    /** A small real PNG in the app's files, as a file picker would hand it over. */
    static File png() throws Exception {
        // An 8×8 RGB image with one coloured pixel, written by javax.imageio on the test JVM so
        // the app receives a decodable PNG file; a second call rewrites the same file.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pick.png");
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    /** From a delivered bill a return is made: over-amount refused, image required, then sent with its image. */
    @Test
    public void returnFromBillWithImage() throws Exception {
        Activity menu = orderMenu();
        String billCode;
        StubServer server = server();
        // Finds the order keyed "o1" and then the bill for its order code; in both loops the last
        // match wins.
        synchronized (server) {
            String orderCode = null;
            for (Object o : iterate(server.data().optJSONArray("orders"))) {
                if ("o1".equals(((JSONObject) o).optString("key"))) {
                    orderCode = ((JSONObject) o).optString("order_code");
                }
            }
            billCode = null;
            for (Object b : iterate(server.data().optJSONArray("bills"))) {
                if (((JSONObject) b).optString("order_code").equals(orderCode)) {
                    billCode = ((JSONObject) b).optString("bill_code");
                }
            }
        }
        Activity bills = open(menu, R.id.order_bills, BillListActivity_.class);
        waitText(bills, billCode);
        View item = find(bills.getWindow().getDecorView(), billCode);
        // Climbs to the BillListItem, which holds this bill's return button.
        while (!(item instanceof cn.valrolor.shopkeeper.view.BillListItem)) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.return_order_button).performClick();
        Activity ret = next(BillReturnActivity_.class);
        waitText(ret, "可口可乐 330ml");
        row(ret, "可口可乐 330ml").findViewById(R.id.tv_refund_num).performClick();
        Dialog d = dialog();
        // 24 delivered, 2 already returned: 22 refundable
        fill(d, "23", 0, "罐体凹陷");
        assertEquals("申请退货量不能大于可退量！", ShadowToast.getTextOfLatestToast());
        // A quantity within the refundable amount is still refused until an image is attached, and
        // the dialog stays open.
        fill(d, "3", 0, "罐体凹陷");
        assertEquals("请上传现场图片！", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        GridView grid = d.findViewById(R.id.gridview_images);
        grid.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(ret).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(ret).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // One image attached, shown against the count of 6.
        assertEquals("1/6", ((TextView) d.findViewById(R.id.textview_image_count)).getText().toString());
        fill(d, "3", 0, "罐体凹陷");
        assertFalse(d.isShowing());
        AppRun.waitUntil("entry kept", 20000,
                () -> "3".equals(((TextView) row(ret, "可口可乐 330ml").findViewById(R.id.tv_refund_num)).getText().toString()));
        // Sent with no network: the loading ends with the error and the entry stays to be sent again
        InterfacePref_ pref = new InterfacePref_(ret);
        String address = pref.serverUrl().get();
        // The saved address is kept and replaced with port 1 on the loopback address, so the
        // submit fails to connect.
        pref.edit().serverUrl().put("127.0.0.1:1").apply();
        ret.findViewById(R.id.submit_button).performClick();
        Dialog failed = StartJobsTest.dialogWith(ret.getString(R.string.internet_error));
        assertEquals(ret.getString(R.string.internet_error), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // After the failure the screen is no longer processing, and OK dismisses the error dialog.
        assertFalse(((com.pridevel.component.BaseActivity) ret).isProcessing());
        StartJobsTest.press(failed, DialogInterface.BUTTON_POSITIVE);
        // With the address restored, submitting creates the return and opens its screen with an
        // "orderCode" extra used to find the stored record.
        pref.edit().serverUrl().put(address).apply();
        ret.findViewById(R.id.submit_button).performClick();
        Activity shown = next(ReturnOrderActivity_.class);
        JSONObject made = returnOrder(shown.getIntent().getStringExtra("orderCode"));
        // The stored return points at the bill, and its line holds quantity 3 with spinner
        // position 0 saved as a reason text.
        assertEquals(billCode, made.optString("refund_bill_code"));
        JSONObject line = made.optJSONArray("lines").optJSONObject(0);
        assertEquals(3, line.optDouble("apply_num"), 0);
        assertEquals("商品破损", line.optString("refund_reason"));
        // The line's imgs must be the name of the server's newest upload, and that upload's size
        // must equal the PNG file's length.
        synchronized (server) {
            JSONArray uploads = server.data().optJSONArray("uploads");
            assertEquals(uploads.optJSONObject(uploads.length() - 1).optString("name"), line.optString("imgs"));
            assertEquals(png().length(), uploads.optJSONObject(uploads.length() - 1).optLong("size"));
        }
    }

    /** A delivery waits for inspection, its gift under its own header; one line is counted short, it is confirmed and moves to the inspected. */
    @Test
    public void deliveryInspectedAndConfirmed() throws Exception {
        Activity menu = orderMenu();
        JSONObject open = null;
        StubServer server = server();
        synchronized (server) {
            for (Object o : iterate(server.data().optJSONArray("examine_orders"))) {
                // The last uninspected inspection order of shop 101 wins; it is the live server
                // object, so changes to it reach the server.
                if (((JSONObject) o).optInt("shop_id") == 101 && ((JSONObject) o).optInt("is_examined") == 0) {
                    open = (JSONObject) o;
                }
            }
        }
        String code = open.optString("examine_code");
        double gifts = 0;
        synchronized (server) {
            // a gift of the first category (饮料) beside the seed's gift bag of the last one
            JSONArray details = open.optJSONArray("details");
            // iterate() copies the elements first, so adding a line to details inside this loop
            // does not extend the loop; the copy of the M003 line gets id 9001 and auto_flg 1.
            for (Object o : iterate(details)) {
                if ("M003".equals(((JSONObject) o).optString("material_code"))) {
                    details.put(new JSONObject(o.toString()).put("id", 9001).put("auto_flg", 1).put("material_name", "康师傅冰红茶 500ml（赠品）"));
                }
            }
            // Sums distribution_num over lines with auto_flg 1; as a double, gifts prints with a
            // decimal, for example 3.0, as in the expected header total.
            for (Object o : iterate(details)) {
                gifts += ((JSONObject) o).optInt("auto_flg") == 1 ? ((JSONObject) o).optDouble("distribution_num") : 0;
            }
        }
        Activity list = open(menu, R.id.examination_warehousing, ExamineOrderListActivity_.class);
        waitText(list, code);
        tap(list.getWindow().getDecorView(), code);
        Activity inspect = next(ExamineOrderActivity_.class);
        waitText(inspect, "奥利奥饼干 116g");
        // each header stands over its own lines, the gifts last under one header with their total
        ListView lines = inspect.findViewById(R.id.pinned_header_listview);
        StringBuilder shown = new StringBuilder();
        // Footer views are left out, and getView with no recycled view builds every row, including
        // off-screen ones; a header's texts are added only where it is visible in that row.
        for (int i = 0; i < lines.getCount() - lines.getFooterViewsCount(); i++) {
            View line = lines.getAdapter().getView(i, null, lines);
            View header = line.findViewById(R.id.group_title_layout);
            shown.append(header.getVisibility() == View.VISIBLE ? StartJobsTest.texts(header) : "")
                    .append(((TextView) line.findViewById(R.id.textview_name)).getText()).append('\n');
        }
        assertEquals("饮料\n12.0\n康师傅冰红茶 500ml\n休闲零食\n5.0\n奥利奥饼干 116g\n日用百货\n2.0\n清风抽纸 3包装\n（赠品）\n" + gifts
                + "\n康师傅冰红茶 500ml（赠品）\n环保购物袋（赠品）\n", shown.toString());
        // delivered 5 (ordered 6): counted quantities default to the delivered ones
        TextView num = (TextView) row(inspect, "奥利奥饼干 116g").findViewById(R.id.edittext_num);
        assertEquals("5.0", num.getText().toString());
        num.setText("4");
        inspect.findViewById(R.id.button_submit).performClick();
        AppRun.waitUntil("inspection confirmed", 20000, () -> examine(code).optInt("is_examined") == 1);
        // Every stored line's examine_num must equal its distribution_num, except M005, which must
        // hold 4.
        for (Object o : iterate(examine(code).optJSONArray("details"))) {
            JSONObject d = (JSONObject) o;
            assertEquals(d.optString("material_code"), "M005".equals(d.optString("material_code")) ? 4 : d.optDouble("distribution_num"),
                    d.optDouble("examine_num"), 0);
        }
        AppRun.waitUntil("inspection closed", 20000, inspect::isFinishing);
        // Robolectric does not return results by itself; handing RESULT_OK to the list is followed
        // by its empty view appearing.
        shadowOf(list).receiveResult(inspect.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitUntil("nothing left to inspect", 20000, () -> list.findViewById(R.id.no_examined_order_data).getVisibility() == View.VISIBLE);

        // The inspected-orders list opens the same order read-only: no submit button, and the
        // counted quantity shows 4.0.
        Activity done = open(menu, R.id.examination_query, ExamineOrderListActivity_.class);
        waitText(done, code);
        tap(done.getWindow().getDecorView(), code);
        Activity view = next(ExamineOrderActivity_.class);
        waitText(view, "奥利奥饼干 116g");
        assertEquals(View.GONE, view.findViewById(R.id.button_submit).getVisibility());
        assertEquals("4.0", ((TextView) row(view, "奥利奥饼干 116g").findViewById(R.id.textview_num_query_order)).getText().toString());
    }

    /**
     * Unlike returnOrder, this returns the live server object, not a copy, or null when no order
     * has the code.
     */
    static JSONObject examine(String code) {
        StubServer server = server();
        synchronized (server) {
            for (Object o : iterate(server.data().optJSONArray("examine_orders"))) {
                if (((JSONObject) o).optString("examine_code").equals(code)) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    static List<Object> iterate(JSONArray a) {
        // Copies the elements into a new list, so callers may add to the array while looping; the
        // elements themselves are not copied, so changes to them reach the array.
        List<Object> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.opt(i));
        }
        return out;
    }
}
