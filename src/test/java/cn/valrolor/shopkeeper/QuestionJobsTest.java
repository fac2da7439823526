/*
 * Exercises the shop's question-and-answer screens under Robolectric against the stub server:
 * listing, deleting, paging, reading threads, replying, asking new questions and failed image
 * uploads. Screens are reached by clicking; next then picks the started intent of the wanted class
 * out of the activity's queue, and start builds that activity from it. Server data is read through
 * question and upload, both of which scan JSON arrays while holding the server's monitor. Images
 * come from png or from files written into the app's directories and are returned as activity
 * results, and results between screens are handed back explicitly with receiveResult.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.valrolor.shopkeeper.database.bean.QuestionInfo;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

    /** Home → Q&A tile; returns the list once its rows are in. */
    static QuestionsAndNotificationsActivity_ questions() {
        MainActivity_ home = AppRun.loginToHome();
        TextView badge = home.findViewById(R.id.count_text_view);
        // The list is opened only once the home badge reads 2 and is shown.
        AppRun.waitUntil("unread answers badge (seed: 1 + 1)", 10000, () -> "2".contentEquals(badge.getText()) && badge.isShown());
        home.findViewById(R.id.main_menu_complaints_suggestions).performClick();
        QuestionsAndNotificationsActivity_ list = start(next(home, QuestionsAndNotificationsActivity_.class));
        AppRun.waitUntil("question rows", 10000, () -> rows(list) > 0 && !list.isProcessing());
        return list;
    }

    /**
     * Adapter count minus 2 leaves only the question rows, without the pull header above them and
     * the footer below.
     */
    static int rows(QuestionsAndNotificationsActivity_ list) {
        return ((ListView) list.findViewById(R.id.drop_down_list)).getAdapter().getCount() - 2;
    }

    /** The next intent of that type the activity started. */
    static Intent next(Activity from, Class<?> type) {
        // Intents of other classes met while searching are discarded, as are intents without a
        // component, so later calls cannot see them.
        Intent[] next = new Intent[1];
        AppRun.waitUntil(type.getSimpleName(), 20000, () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The class comes from the intent's component name; setup runs the activity through
            // create, start and resume.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares as strings, so an int id 2 matches the field "2"; returns null when nothing
     * matches.
     */
    static JSONObject question(StubServer server, String key, Object value) {
        synchronized (server) {
            JSONArray all = server.data().optJSONArray("questions");
            for (int i = 0; i < all.length(); i++) {
                if (String.valueOf(value).equals(all.optJSONObject(i).optString(key))) {
                    return all.optJSONObject(i);
                }
            }
        }
        return null;
    }

    static JSONObject lastAnswer(JSONObject q) {
        JSONArray answers = q.optJSONArray("answers");
        // The newest answer is the array's last; with no answers the index is -1 and optJSONObject
        // returns null.
        return answers.optJSONObject(answers.length() - 1);
    }

    /** The upload the server keeps under that name. */
    static JSONObject upload(StubServer server, String name) {
        synchronized (server) {
            JSONArray all = server.data().optJSONArray("uploads");
            for (int i = 0; i < all.length(); i++) {
                if (name.equals(all.optJSONObject(i).optString("name"))) {
                    return all.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** A real 40x30 PNG. */
    static byte[] png() throws Exception {
        // java.awt and ImageIO are usable because the tests run on the JVM; the byte length is
        // later compared with the size the server stores for the upload.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xE4393C);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String lastMessage() {
        // The latest dialog must contain a view with android.R.id.message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return String.valueOf(message.getText());
    }

    /** Taps the grid's empty cell and chooses the image source (0 camera, 1 gallery); returns the intent it sent. */
    static Intent pickImage(Activity screen, GridView grid, int source) {
        // The grid's last cell is the empty add cell; the dialog item at source then starts an
        // activity for result, whose intent is returned.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** List from the server; a tap opens the thread; long press deletes a closed question only. */
    @Test
    public void questionListOpensOneAndDeletesOnlyClosed() {
        QuestionsAndNotificationsActivity_ list = questions();
        StubServer server = AppRun.server();
        String shown = AppRun.screenText(list);
        assertTrue(shown, shown.contains("退货：可口可乐") && shown.contains("配送时间咨询") && shown.contains("发票开具")
                && shown.contains("已解决") && shown.contains("已回复"));
        ListView lv = list.findViewById(R.id.drop_down_list);
        // under the pull header, newest first: 1 退货 (replied), 2 配送时间 (replied), 3 发票开具 (closed)
        lv.getChildAt(1).performLongClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("不能删除"));
        lv.getChildAt(3).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("deleted on the server", 10000, () -> question(server, "id", 2).optInt("app_delete") == 1);
        assertEquals(2, rows(list));
        assertFalse(AppRun.screenText(list).contains("发票开具"));
        assertEquals(0, question(server, "id", 3).optInt("app_delete"));

        // Position 2 is the 配送时间咨询 row, so the thread is opened for question id 1.
        lv.performItemClick(null, 2, 0);
        Intent open = next(list, QuestionActivity_.class);
        assertEquals(1L, open.getLongExtra(QuestionActivity_.EXTRA_QUESTION_ID_EXTRA, 0));
    }

    /** The shown view with that text. */
    static View find(View v, String text) {
        // A hidden view ends the search in its whole subtree, so only visible text is found; the
        // first match in pre-order wins.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void drag(View v, float fromY, float toY) {
        // One ACTION_DOWN at fromY, a move every 40 px, then ACTION_UP at toY; from 10 to 400 that
        // is ten moves, at 10, 50, up to 370.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (float y = fromY; y <= toY; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /** Pulling down reloads the newest 30; "more" at the bottom loads the older ones. */
    @Test
    public void pullReloadsAndMoreLoadsOlderPages() throws Exception {
        MainActivity_ home = AppRun.loginToHome();
        StubServer server = AppRun.server();
        synchronized (server) {
            // 31 old closed questions, created 2020-01-01 10:00:00 to 10:00:30, join the 3 seeded
            // ones, 34 in total, so a first page of 30 leaves 4 for "more".
            for (int i = 0; i < 31; i++) {
                server.data().optJSONArray("questions").put(new JSONObject().put("id", 100 + i).put("shop_id", 101)
                        .put("title", "旧问题" + i).put("short_title", "旧问题" + i).put("status", 2).put("app_delete", 0)
                        .put("created", String.format("2020-01-01 10:00:%02d", i)));
            }
        }
        home.findViewById(R.id.main_menu_complaints_suggestions).performClick();
        QuestionsAndNotificationsActivity_ list = start(next(home, QuestionsAndNotificationsActivity_.class));
        AppRun.waitUntil("first page", 10000, () -> rows(list) == 30 && !list.isProcessing());
        synchronized (server) {
            // Question 3 is renamed on the server after the first load, so only a reload can show
            // the new title.
            question(server, "id", 3).put("title", "退货已处理").put("short_title", "退货已处理");
        }
        ListView lv = list.findViewById(R.id.drop_down_list);
        drag(lv, 10, 400);
        AppRun.waitUntil("reloaded", 10000, () -> AppRun.screenText(list).contains("退货已处理") && !list.isProcessing());
        assertEquals(30, rows(list));
        // Selecting near the end brings the footer into layout, so its "更多" text can be found.
        lv.setSelection(lv.getCount() - 2);
        AppRun.waitUntil("scrolled to the bottom", 5000, () -> find(lv, "更多") != null);
        find(lv, "更多").performClick();
        AppRun.waitUntil("older page", 10000, () -> rows(list) == 34 && !list.isProcessing());
        // Newest first puts 旧问题0, the oldest, last, at adapter position 34, with the pull header
        // at 0.
        assertEquals("旧问题0", ((QuestionInfo) lv.getItemAtPosition(34)).getTitle());
    }

    /** The thread shows; an empty reply is refused; a reply with a gallery image is uploaded and posted. */
    @Test
    public void replyWithGalleryImageIsUploadedAndPosted() throws Exception {
        QuestionsAndNotificationsActivity_ list = questions();
        StubServer server = AppRun.server();
        ((ListView) list.findViewById(R.id.drop_down_list)).performItemClick(null, 2, 0);
        QuestionActivity_ thread = start(next(list, QuestionActivity_.class));
        AppRun.waitUntil("thread", 10000, () -> AppRun.screenText(thread).contains("您好，明天上午10点前送达。"));
        assertTrue(AppRun.screenText(thread).contains("标题：配送时间咨询"));
        assertEquals(0, question(server, "id", 1).optInt("unread_cnt"));

        // Sending with an empty reply box is refused with a message dialog.
        thread.findViewById(R.id.imageview_send_now).performClick();
        AppRun.waitUntil("refusal", 5000, () -> ShadowDialog.getLatestDialog() != null && lastMessage().equals("请输入回复内容"));

        // The picked file is written into the app's files dir and returned as the gallery's data
        // uri.
        File picked = new File(thread.getFilesDir(), "picked.png");
        byte[] bytes = png();
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(bytes);
        }
        thread.findViewById(R.id.imageview_picture).performClick();
        GridView grid = thread.findViewById(R.id.gridview_images);
        Intent chooser = pickImage(thread, grid, 1);
        shadowOf(thread).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("1/6", ((TextView) thread.findViewById(R.id.text_image_count)).getText().toString());
        // Tapping the filled cell opens the viewer with the file path, and the viewer shows it as
        // a drawable.
        grid.performItemClick(null, 0, 0);
        Intent view = next(thread, ViewImageActivity_.class);
        assertEquals(picked.getPath(), view.getStringExtra("extraImagePath"));
        assertNotNull(((ImageView) start(view).findViewById(R.id.view_image)).getDrawable());

        ((TextView) thread.findViewById(R.id.edittext_answer)).setText("能否提前到九点？");
        // A sent reply restarts the thread: a new QuestionActivity for id 1 starts and this one
        // finishes, and the server's newest answer has the text and an upload whose size equals
        // the PNG's length.
        thread.findViewById(R.id.imageview_send_now).performClick();
        assertEquals(1L, next(thread, QuestionActivity_.class).getLongExtra(QuestionActivity_.EXTRA_QUESTION_ID_EXTRA, 0));
        AppRun.waitUntil("thread restarted", 5000, thread::isFinishing);
        JSONObject answer = lastAnswer(question(server, "id", 1));
        assertEquals("能否提前到九点？", answer.optString("text"));
        JSONObject upload = upload(server, answer.optString("img_path"));
        assertNotNull(answer.toString(), upload);
        assertEquals(bytes.length, upload.optInt("size"));
    }

    /** Answer images open the viewer from the server; back marks the row read; a closed question has no reply box. */
    @Test
    public void answerImageOpensViewerAndClosedQuestionHasNoReplyBox() {
        QuestionsAndNotificationsActivity_ list = questions();
        StubServer server = AppRun.server();
        ListView lv = list.findViewById(R.id.drop_down_list);
        // Position 1 holds the unread marker before the thread is opened.
        assertTrue(lv.getChildAt(1).findViewById(R.id.question_unread).isShown());
        lv.performItemClick(null, 1, 0);
        Intent open = next(list, QuestionActivity_.class);
        QuestionActivity_ thread = start(open);
        AppRun.waitUntil("thread", 10000, () -> AppRun.screenText(thread).contains("外包装破损两罐。"));
        ListView answers = thread.findViewById(R.id.answers);
        AppRun.waitUntil("answer rows", 5000, () -> answers.getChildCount() > 0);
        ViewGroup images = answers.getChildAt(0).findViewById(R.id.linearlayout_images);
        images.getChildAt(0).performClick();
        Intent view = next(thread, ViewImageActivity_.class);
        // The answer image's address points at the stub server's port and its upload path, and the
        // viewer loads it.
        assertEquals("http://127.0.0.1:" + server.port() + "/upload/images/2001/1001/r_demo.png",
                view.getStringExtra("extraImageUrl"));
        ViewImageActivity_ viewer = start(view);
        ImageView image = viewer.findViewById(R.id.view_image);
        AppRun.waitUntil("image shown", 10000, () -> image.getDrawable() != null);
        // Back sets a result code; handing it to the list makes row 1 redraw as read.
        thread.onBackPressed();
        shadowOf(list).receiveResult(open, shadowOf(thread).getResultCode(), null);
        AppRun.waitUntil("row redrawn as read", 5000, () -> !lv.getChildAt(1).findViewById(R.id.question_unread).isShown());

        // Position 3 is the closed question, whose thread hides the reply bar.
        lv.performItemClick(null, 3, 0);
        QuestionActivity_ closed = start(next(list, QuestionActivity_.class));
        AppRun.waitUntil("closed thread", 10000, () -> AppRun.screenText(closed).contains("已开具并随货送达。"));
        assertEquals(View.GONE, closed.findViewById(R.id.linearlayout_bottom).getVisibility());
    }

    /** An empty or too long title or an empty text is refused; title, text and a photo are sent, the server holds them and the list shows it. */
    @Test
    public void newQuestionWithPhotoIsSentAndListed() throws Exception {
        QuestionsAndNotificationsActivity_ list = questions();
        StubServer server = AppRun.server();
        list.findViewById(R.id.textview_question_new).performClick();
        Intent ask = next(list, NewQuestionActivity_.class);
        NewQuestionActivity_ form = start(ask);
        // An empty title, then a title over 20 characters, then a missing text are each refused in
        // that order.
        form.findViewById(R.id.button_question_new_send).performClick();
        AppRun.waitUntil("refusal", 5000, () -> ShadowDialog.getLatestDialog() != null && lastMessage().equals("请输入问题标题"));
        ((TextView) form.findViewById(R.id.edittext_object_text)).setText("冰柜维修：门店后仓的两台冷柜从昨天晚上起都不制冷了");
        form.findViewById(R.id.button_question_new_send).performClick();
        AppRun.waitUntil("too long", 5000, () -> lastMessage().equals("问题标题不能超过20个字"));
        ((TextView) form.findViewById(R.id.edittext_object_text)).setText("冰柜维修");
        form.findViewById(R.id.button_question_new_send).performClick();
        AppRun.waitUntil("no text", 5000, () -> lastMessage().equals("请输入问题内容"));

        Intent camera = pickImage(form, form.findViewById(R.id.gridview), 0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = png();
        // the camera writes where the FileProvider's "files" root (the external files dir) maps the uri
        assertEquals(form.getPackageName() + ".provider", output.getAuthority());
        // Drops the "/files/" prefix of the uri path to get the file's place under the external
        // files dir and writes the PNG there.
        File photo = new File(form.getExternalFilesDir(null), output.getPath().substring("/files/".length()));
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        // The answer carries no data, because the camera's photo is read from the output file.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("1/6", ((TextView) form.findViewById(R.id.textview_image_count)).getText().toString());

        ((TextView) form.findViewById(R.id.edittext_subject_text)).setText("店里冰柜不制冷，请派人检修。");
        form.findViewById(R.id.button_question_new_send).performClick();
        AppRun.waitUntil("sent", 10000, form::isFinishing);
        // The form returns RESULT_OK; the server holds the question by title, the text as its
        // latest answer, and an upload of the photo's length.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject q = question(server, "title", "冰柜维修");
        assertEquals("店里冰柜不制冷，请派人检修。", lastAnswer(q).optString("text"));
        assertEquals(bytes.length, upload(server, lastAnswer(q).optString("img_path")).optInt("size"));

        // Handing the form's result to the list reloads it to 4 rows, including the new title.
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, null);
        AppRun.waitUntil("listed", 10000, () -> rows(list) == 4 && !list.isProcessing());
        assertTrue(AppRun.screenText(list).contains("冰柜维修"));
    }

    /** Error path: a failed image upload stops a reply, but a new question is sent without it. */
    @Test
    public void failedUploadStopsReplyButNotNewQuestion() throws Exception {
        QuestionsAndNotificationsActivity_ list = questions();
        StubServer server = AppRun.server();
        // A zero-byte file is picked as the image in both flows below.
        File empty = new File(list.getFilesDir(), "empty.png");
        empty.createNewFile();
        ((ListView) list.findViewById(R.id.drop_down_list)).performItemClick(null, 2, 0);
        QuestionActivity_ thread = start(next(list, QuestionActivity_.class));
        AppRun.waitUntil("thread", 10000, () -> !thread.isProcessing() && AppRun.screenText(thread).contains("配送时间咨询"));
        thread.findViewById(R.id.imageview_picture).performClick();
        shadowOf(thread).receiveResult(pickImage(thread, thread.findViewById(R.id.gridview_images), 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(empty)));
        ((TextView) thread.findViewById(R.id.edittext_answer)).setText("补充说明");
        thread.findViewById(R.id.imageview_send_now).performClick();
        // The reply is stopped by the refused upload: the question keeps its 2 answers and the
        // thread stays open.
        AppRun.waitUntil("upload refused", 10000, () -> ShadowDialog.getLatestDialog() != null && lastMessage().equals("没有收到图片"));
        assertEquals(2, question(server, "id", 1).optJSONArray("answers").length());
        assertFalse(thread.isFinishing());

        // A new question with the same empty image is still sent, and its answer's img_path is
        // empty.
        list.findViewById(R.id.textview_question_new).performClick();
        NewQuestionActivity_ form = start(next(list, NewQuestionActivity_.class));
        shadowOf(form).receiveResult(pickImage(form, form.findViewById(R.id.gridview), 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(empty)));
        ((TextView) form.findViewById(R.id.edittext_object_text)).setText("发票抬头");
        ((TextView) form.findViewById(R.id.edittext_subject_text)).setText("请更改发票抬头。");
        form.findViewById(R.id.button_question_new_send).performClick();
        AppRun.waitUntil("sent", 10000, form::isFinishing);
        assertEquals("", lastAnswer(question(server, "title", "发票抬头")).optString("img_path"));
    }
}
