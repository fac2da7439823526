/*
 * Shows one question thread with its answers and lets the user post a reply with up to the
 * adapter's limit of attached images. After the views are bound, readQuestion posts the question
 * id to the server and then hands off to syncQuestion, which combines the local SQLite copy with
 * the server detail and passes the result to showQuestion on the UI thread. Sending uploads each
 * attached image in turn, joins the returned paths and posts the answer text, then reopens this
 * screen for the same question. Camera and picker images are compressed into a temp file indexed
 * by the current image count and added to ImagesAdapter.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.valrolor.shopkeeper.adapter.AnswerListAdapter;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.QuestionInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.ImageUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.util.FileUtils;

import com.android.view.EnhencedEditText;
import com.pridevel.component.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_question)
public class QuestionActivity extends BaseActivity {

    private final static int UPLOAD_IMAGE_FILE_SELECT_CODE = 241;
    private final static int UPLOAD_IMAGE_FILE_CAMERA_CODE = 242;

    @ViewById
    Topbar mTopbarView;
    @ViewById
    TextView mTitleView;
    @ViewById
    TextView mTimeView;
    @ViewById
    TextView mStateView;
    @ViewById
    ListView mAnswerListView;
    @ViewById
    LinearLayout mBottomViewGroup;
    @ViewById
    EnhencedEditText mAnswerView;
    @ViewById
    LinearLayout mImageButtonViewGroup;
    @ViewById
    TextView mImageCountView;

    @ViewById GridView mImagesGridView;
    @ViewById TextView mImageCount;

    @Bean
    ImagesAdapter mImagesAdapter;

    @Bean
    SQLiteHelper mSQLiteHelper;

    @Bean
    WebClientHelper mWebClientHelper;

    @App
    MainApplication mApp;

    /**
     * The question id used in every server request, every local lookup and the restart intent in
     * sendQuestion; if the caller sets nothing it stays 0.
     */
    @Extra
    long extraQuestionID = 0;

    /**
     * When true, afterViews swaps the top bar title and shrinks the state view to 1 pixel wide.
     */
    @Extra
    boolean returnOrderFlg = false;

    /**
     * Stays null until the first showQuestion call and is replaced on each later call, which is
     * why onDestroy checks it for null.
     */
    AnswerListAdapter mAnswerListAdapter;

    /**
     * The image cache set up here is released in onDestroy, so the two calls pair up over the
     * activity's life.
     */
    @AfterInject
    protected void afterInject() {
        mApp.registerActivity(this);
        mApp.initImageCache();
    }

    @Override
    protected void onDestroy() {
        // The adapter is still null if loading failed before showQuestion ever ran.
        if (mAnswerListAdapter != null) {
            mAnswerListAdapter.destroy();
        }
        mImagesAdapter.destroy();
        mApp.unregisterActivity(this);
        mApp.releaseImageCache();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller always receives
        // RESULT_OK when back is pressed.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @AfterViews
    protected void afterViews() {

        if (returnOrderFlg) {
            mTopbarView.setTitle(R.string.main_menu_return_order_qa);
            mStateView.setWidth(1);
        }

        mAnswerView.setMaxLength(255);
        // Keeps the counter text in step with the adapter; for example, two images with a maximum
        // of four shows "2/4".
        mImagesAdapter.setCallbacks(new ImagesAdapter.Callbacks() {

            @Override
            public void onDataSetChanged() {
                mImageCount.setText(mImagesAdapter.getImageCount() + "/" + mImagesAdapter.getMaxImages());
            }
        });
        mImagesGridView.setAdapter(mImagesAdapter);
        // This progress indicator is hidden either by the error branches of readQuestion or at the
        // end of syncQuestion.
        showProgress(true, R.string.loading);
        readQuestion();
    }


    @Background
    protected void readQuestion() {
        try {
            // Unlike the later requests, this call passes 10000 to doPost.
            CommonResult ret = mWebClientHelper.create("qacenter/read-question")
                    .put("question_id", extraQuestionID)
                    .doPost(10000);
            if (TextUtils.equals(ret.getStatus(), "OK")) {
                // syncQuestion is itself @Background, so this call goes through the
                // annotation-generated subclass rather than running inline, and syncQuestion hides
                // the progress when it ends.
                syncQuestion();
            } else {
                if (WebClientHelper.isShopUnavailable(ret)) {
                    showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApp.unBindShop();
                            mApp.restart(QuestionActivity.this);
                        }
                    });
                    showProgress(false, null);
                } else {
                    showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    showProgress(false, null);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "readQuestion Exception", e);
            // A thrown exception still falls through to syncQuestion, so a locally stored question
            // can be shown even when this request fails.
            syncQuestion();
        }
    }

    @Background
    protected void syncQuestion() {
        // Two branches follow: one refreshes an existing local copy, the other builds the question
        // only from the server reply.
        QuestionInfo q = mSQLiteHelper.getQuestion(extraQuestionID);
        if (q != null) {
            // The zero unread count is written to the store only if the reply carries a "question"
            // object and saveQuestion runs.
            q.setUnreadCount(0);
            //网络同步
            try {
                CommonResult ret = mWebClientHelper.create("qacenter/get-question-detail")
                        .put("question_id", extraQuestionID)
                        .put("after_time", mSQLiteHelper.getLastAnswerTime(extraQuestionID))
                        .doPost();
                if (TextUtils.equals(ret.getStatus(), "OK")) {
                    JSONObject obj = ret.getData().optJSONObject("question");
                    if (obj != null) {
                        q.parseJSON(obj);
                        mSQLiteHelper.saveQuestion(q);
                    }
                    // This runs even when "question" is missing; optJSONArray yields null if the
                    // reply has no "answers" array.
                    mSQLiteHelper.syncAnswers(q.getId(), ret.getData().optJSONArray("answers"));
                    showQuestion(q);
                } else {
                    if (WebClientHelper.isShopUnavailable(ret)) {
                        showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mApp.unBindShop();
                                mApp.restart(QuestionActivity.this);
                            }
                        });
                    } else {
                        showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            } catch(Exception e) {
                Log.e(getClass().getSimpleName(), "syncQuestion Exception", e);
                // On an exception the cached local copy is still displayed, which keeps the screen
                // usable without the network.
                showQuestion(q);
            }
        } else {
            //网络同步
            try {
                // With no local copy, a successful reply is the only source of the question; if it
                // lacks a "question" object, nothing is shown apart from hiding the progress.
                CommonResult ret = mWebClientHelper.create("qacenter/get-question-detail")
                        .put("question_id", extraQuestionID)
                        .put("after_time", mSQLiteHelper.getLastAnswerTime(extraQuestionID))
                        .doPost();
                if (TextUtils.equals(ret.getStatus(), "OK")) {
                    JSONObject obj = ret.getData().optJSONObject("question");
                    if (obj != null) {
                        // The question is built from JSON and never passed to saveQuestion; only
                        // its answers are stored. optInt gives 0 if "question_id" is absent.
                        q = new QuestionInfo().parseJSON(obj);
                        q.setId(obj.optInt("question_id"));
                        mSQLiteHelper.syncAnswers(q.getId(), ret.getData().optJSONArray("answers"));
                        showQuestion(q);
                    }
                } else {
                    if (WebClientHelper.isShopUnavailable(ret)) {
                        showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mApp.unBindShop();
                                mApp.restart(QuestionActivity.this);
                            }
                        });
                    } else {
                        showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "syncQuestion Exception", e);
                // The toast must be posted to the UI thread because this method runs in the
                // background; finish is then called directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QuestionActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
        }
        // Reached after every branch above that does not throw, so the progress shown in
        // afterViews is hidden in each case.
        showProgress(false, null);
    }

    @UiThread
    protected void showQuestion(QuestionInfo q) {
        mTitleView.setText(getString(R.string.question_object_text) + q.getTitle());
        mTimeView.setText(q.getCreated());
        // Status 0 also hides the reply bar, so no answer can be posted; status 1 and any other
        // value leave the bar's visibility as it is.
        switch(q.getStatus()) {
            case 0:
                mStateView.setText(R.string.question_status_0);
                mStateView.setBackgroundResource(R.drawable.bg_order_state_finished_circle);
                mStateView.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
                mBottomViewGroup.setVisibility(View.GONE);
                break;
            case 1:
                mStateView.setText(R.string.question_status_1);
                mStateView.setBackgroundResource(R.drawable.bg_order_state_no_comfirm_circle);
                mStateView.setTextColor(getResources().getColor(R.color.red));
                break;
            default:
                mStateView.setText(R.string.question_status_2);
                mStateView.setBackgroundResource(R.drawable.bg_order_state_no_delivery_circle);
                mStateView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                break;
        }
        //answers
        if (mAnswerListAdapter != null) {
            // The list is detached before the old cursor is closed, so it never reads from a
            // closed cursor.
            mAnswerListView.setAdapter(null);
            mAnswerListAdapter.getCursor().close();
        }
        mAnswerListAdapter = new AnswerListAdapter(this, extraQuestionID);
        mAnswerListView.setAdapter(mAnswerListAdapter);
        // Scrolls to the last row; for example, with five answers it selects position 4.
        mAnswerListView.setSelection(mAnswerListView.getCount() - 1);
    }

    @Click
    protected void onSendQuestionClicked(View view) {
        // Only the text is checked, so attached images alone do not allow sending.
        if (TextUtils.isEmpty(mAnswerView.getText().toString())) {
            showMessage(getString(R.string.question_answer_text_alert_empty));
        } else {
            showProgress(true, R.string.loading_upload_image, view);
            sendQuestion(view);
        }
    }

    @Background
    protected void sendQuestion(View view) {
        try {
            List<String> img_path_list = new ArrayList<String>();
            // Images are uploaded one at a time; the first failure stops the loop and shows its
            // error message, and no answer is posted.
            for (int i = 0; i < mImagesAdapter.getImageCount(); i++) {
                CommonResult ret = mWebClientHelper.create("qacenter/post-image")
                        .putFile("image", mImagesAdapter.getItem(i)).doPost();
                if (TextUtils.equals(ret.getStatus(), "OK")) {
                    img_path_list.add(ret.getData().getString("img_path"));
                } else {
                    showProgress(false, ret.getErrorMsg(), view);
                    return;
                }
            }
            // Switches the progress text from uploading images to sending, once every image has
            // been uploaded.
            showProgress(true, R.string.loading_send, view);
            CommonResult ret = mWebClientHelper.create("qacenter/new-answer")
                    .put("question_id", extraQuestionID)
                    .put("text", mAnswerView.getText().toString())
                    .put("img_path", TextUtils.join(";", img_path_list))
                    .doPost();
            if (TextUtils.equals(ret.getStatus(), "OK")) {
                // A fresh instance for the same question is started before this one finishes, so
                // the new answer is loaded from scratch; returnOrderFlg is not passed, so it takes
                // its default of false.
                QuestionActivity_.intent(this)
                        .extraQuestionID(extraQuestionID).start();
                showProgress(false, null, view);
                finish();
            } else {
                if (WebClientHelper.isShopUnavailable(ret)) {
                    showMessage(ret.getErrorMsg(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApp.unBindShop();
                            mApp.restart(QuestionActivity.this);
                        }
                    });
                    showProgress(false, null, view);
                } else {
                    showProgress(false, ret.getErrorMsg(), view);
                }
            }
        } catch (Exception e) {
            // Any exception, including a reply with no "img_path", is reported as an internet
            // error.
            Log.e(getClass().getSimpleName(), "sendQuestion Exception", e);
            showProgress(false, R.string.internet_error, view);
        }
    }

    @Click(R.id.mImageCountView)
    protected void showImages() {
        // The button group and the grid are always shown or hidden together.
        if (mImageButtonViewGroup.getVisibility() == View.VISIBLE) {
            mImageButtonViewGroup.setVisibility(View.GONE);
            mImagesGridView.setVisibility(View.GONE);
        } else {
            mImageButtonViewGroup.setVisibility(View.VISIBLE);
            mImagesGridView.setVisibility(View.VISIBLE);
        }
    }

    // 通过摄像头拍照片
    @Click(R.id.mUploadImageByOpenCameraView)
    protected void openCamera() {
        try {
            // 通过摄像头获得图像的intent
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

            // The temp file name is formatted with the current image count; getCameraData builds
            // the same path, so the count must not change between the two calls.
            File imagefile = new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount()));

            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// 视频质量、
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 100);// 限制摄像大小，该限制单位为byte
            // Below Android N a raw file Uri is passed; from N on a FileProvider content Uri with
            // authority packageName + ".provider" is used, along with read and write grant flags
            // for the camera app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagefile));} else {
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imagefile);

                grantUriPermission(mApp.getPackageName(), contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            }
            startActivityForResult(intent, UPLOAD_IMAGE_FILE_CAMERA_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.please_install_camara, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.please_install_camara, Toast.LENGTH_SHORT).show();
        }
    }

    @OnActivityResult(UPLOAD_IMAGE_FILE_CAMERA_CODE)
    protected void getCameraData(int resultCode, Intent data) {
        // A cancelled or failed capture leaves the adapter unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        // This rebuilds the exact path given to the camera in openCamera, using the same storage
        // directory, format and image count.
        String imagepath = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount());
        try {
            // The file is compressed in place with a size argument of 500 * 1024 = 512000. On
            // OutOfMemoryError the image cache is released and the call is retried once; a second
            // error is not caught.
            ImageUtils.compressImageFile(imagepath, 500 * 1024, imagepath);
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            ImageUtils.compressImageFile(imagepath, 500 * 1024, imagepath);
        }
        // The image is added only if a file exists at the path, so a capture that wrote nothing is
        // ignored.
        if (FileUtils.isFileExist(imagepath)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), imagepath);
        }
    }

    // 打开文件系统
    @Click(R.id.mUploadImageByOpenFilesView)
    protected void openFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.text_images)), UPLOAD_IMAGE_FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.please_install_file_manager, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.please_install_file_manager, Toast.LENGTH_SHORT).show();
        }
    }

    @OnActivityResult(UPLOAD_IMAGE_FILE_SELECT_CODE)
    protected void getUploadImagePath(Intent data) {
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        Log.i("File Path", "uri:" + uri);
        // Converts the picked content Uri into a file path through ImageUtils.
        String path = ImageUtils.getPath(this, uri);
        Log.i("File Path", "path:" + path);
        String imagepath = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount());
        try {
            // The temp copy replaces the picked path only when compression reports success;
            // otherwise the original file path is added.
            if (ImageUtils.compressImageFile(path, 500 * 1024, imagepath)) {
                path = imagepath;
            }
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            if (ImageUtils.compressImageFile(path, 500 * 1024, imagepath)) {
                path = imagepath;
            }
        }
        if (FileUtils.isFileExist(path)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), path);
        }
    }

    @ItemClick(R.id.mImagesGridView)
    protected void onImageItemClicked(int position) {
        // An empty item marks the slot for adding an image, and tapping it offers the camera
        // (index 0) or the file picker (index 1); any other index does nothing.
        if (TextUtils.isEmpty(mImagesAdapter.getItem(position))) {
            new AlertDialog.Builder(this).setCancelable(true)
            .setTitle(R.string.text_get_image_title)
            .setItems(R.array.text_get_image_method, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case 0:
                            openCamera();
                            break;
                        case 1:
                            openFiles();
                            break;
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            // A filled slot opens the image viewer with that file path.
            ViewImageActivity_.intent(this)
            .extraImagePath(mImagesAdapter.getItem(position)).start();
        }
    }

    @ItemLongClick(R.id.mImagesGridView)
    protected void onImageItemLongClicked(int position) {
        // Deletion and its confirmation are left to the adapter, which also fires the counter
        // callback when its data changes.
        mImagesAdapter.alertBeforeDeleteImage(position);
    }
}
