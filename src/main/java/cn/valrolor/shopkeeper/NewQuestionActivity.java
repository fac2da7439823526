/*
 * Lets the user write a question with a short title, a body of up to 255 characters and a set of
 * images, then posts it to the server. Images come from the camera or a document picker through
 * startActivityForResult. Each image is compressed into a temp path numbered by the adapter's
 * current image count, then added to the ImagesAdapter that backs the grid. Sending checks the
 * text on the UI thread, then sendQuestion uploads each image, collects the returned paths and
 * posts the question with them. The activity registers with the application after injection and
 * unregisters on destroy.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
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
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_new_question)
public class NewQuestionActivity extends BaseActivity {
    @App
    MainApplication mApp;
    @Bean
    ImagesAdapter mImagesAdapter;
    @Bean
    WebClientHelper mWebClientHelper;
    @Bean
    SQLiteHelper mSQLiteHelper;

    @ViewById(R.id.topbar)
    Topbar mTopbar;
    @ViewById(R.id.edittext_object_text)
    EditText mObjectTextView;
    @ViewById(R.id.edittext_subject_text)
    EnhencedEditText mSubjectTextView;
    @ViewById(R.id.textview_subject_text_count)
    TextView mSubjectTextCount;
    @ViewById(R.id.gridview)
    GridView mGridView;
    @ViewById(R.id.textview_image_count)
    TextView mImageCount;

    /**
     * Request codes for the picker and the camera; onActivityResult in NewQuestionActivity_
     * switches on the same literal values, 241 and 242, so a change here must be made there too.
     */
    private static final int UPLOAD_IMAGE_FILE_SELECT_CODE = 241;
    private static final int UPLOAD_IMAGE_FILE_CAMERA_CODE = 242;

    @AfterInject
    protected void afterInject() {
        mApp.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The adapter is destroyed before the activity unregisters from the application and before
        // the base class tears down.
        mImagesAdapter.destroy();
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    @AfterViews
    protected void afterViews() {
        mSubjectTextView.setMaxLength(255);
        // Keeps the image counter label in step with the grid: with 2 images and getMaxImages
        // returning 6, the label reads "2/6".
        mImagesAdapter.setCallbacks(new ImagesAdapter.Callbacks() {
            @Override
            public void onDataSetChanged() {
                mImageCount.setText(mImagesAdapter.getImageCount() + "/" + mImagesAdapter.getMaxImages());
            }
        });
        mGridView.setAdapter(mImagesAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, even when nothing was sent, so the caller gets the same
        // result code for a cancel and a successful send.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @TextChange(R.id.edittext_subject_text)
    protected void subjectTextCountChanged() {
        // Counts the characters currently in the body; the literal "255" has to stay equal to the
        // limit passed to setMaxLength in afterViews.
        mSubjectTextCount.setText(mSubjectTextView.length() + "/" + "255");
    }

    @Click(R.id.button_question_new_send)
    protected void onSendQuestionClicked(View view) {
        // Checks run in order and the first one that fails shows its message and stops; a title
        // must have 1 to 20 characters, so a 21-character title gets the too-long alert.
        if (TextUtils.isEmpty(mObjectTextView.getText().toString())) {
            showMessage(getString(R.string.question_object_text_alert_empty));
        } else if (mObjectTextView.getText().toString().length() > 20) {
            showMessage(getString(R.string.question_object_text_alert_too_long));
        } else if (TextUtils.isEmpty(mSubjectTextView.getText().toString())) {
            showMessage(getString(R.string.question_subject_text_alert_empty));
        } else {
            // The progress view is shown on the UI thread before the work moves to sendQuestion on
            // a background thread.
            showProgress(true, R.string.loading_upload_image, view);
            sendQuestion(view);
        }
    }

    @Background
    protected void sendQuestion(View view) {
        // Any exception from the uploads or the final post ends in the internet_error progress
        // state; nothing is retried.
        try {
            List<String> imagePathList = new ArrayList<String>();
            // 上传图片集
            for(int i=0; i<mImagesAdapter.getImageCount(); i++) {
                CommonResult rst = mWebClientHelper.create("qacenter/post-image")
                        .putFile("image", mImagesAdapter.getItem(i))
                        .doPost();
                // An image whose upload is not "OK" is skipped without a message; the question is
                // still posted with the paths that did succeed.
                if(TextUtils.equals(rst.getStatus(), "OK")) {
                    imagePathList.add(rst.getData().getString("img_path"));
                }
            }
            // The label changes from the image upload text to the send text once every image has
            // been tried.
            showProgress(true, getString(R.string.loading_send), view);
            // 上传提问文本
            CommonResult rst = mWebClientHelper.create("qacenter/new-question")
                    .put("title", mObjectTextView.getText().toString())
                    .put("text", mSubjectTextView.getText().toString())
                    .put("img_path", TextUtils.join(";", imagePathList))
                    .doPost();
            // "OK" closes the screen with RESULT_OK. A shop-unavailable error shows the server
            // message in a dialog, and confirming it unbinds the shop and restarts the app. Any
            // other error shows the server's message in the progress state.
            if(TextUtils.equals(rst.getStatus(), "OK")) {
                showProgress(false, null, view);
                setResult(RESULT_OK);
                finish();
            } else if (WebClientHelper.isShopUnavailable(rst)) {
                showMessage(rst.getErrorMsg(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 重新绑定店号
                        mApp.unBindShop();
                        mApp.restart(NewQuestionActivity.this);
                    }
                });
                showProgress(false, null, view);
            } else {
                showProgress(false, rst.getErrorMsg(), view);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "sendQuestion Exception", e);
            showProgress(false, R.string.internet_error, view);
        }
    }

    @ItemClick(R.id.gridview)
    protected void onImageItemClicked(int position) {
        // An empty item is the add slot, so a tap offers camera or file; a filled item opens the
        // image full screen.
        if(TextUtils.isEmpty(mImagesAdapter.getItem(position))) {
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.text_get_image_title)
                    .setItems(R.array.text_get_image_method, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The indexes follow the order of the entries in
                            // text_get_image_method: 0 is the camera and 1 is the file picker. Any
                            // other index does nothing.
                            switch (which){
                                case 0://相机
                                    openCamera();
                                    break;
                                case 1://文件
                                    openFiles();
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ViewImageActivity_.intent(this)
                    .extraImagePath(mImagesAdapter.getItem(position))
                    .start();
        }
    }

    @ItemLongClick(R.id.gridview)
    protected void onImageItemLongClicked(int position) {
        // The adapter handles both the delete confirmation and the removal.
        mImagesAdapter.alertBeforeDeleteImage(position);
    }

    protected void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The temp name is formatted with the current image count, so with 2 images the format
            // receives 2. getCameraData rebuilds this same path later, so the count must not
            // change while the camera is open.
            File out = new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext())
                    + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount()));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Asks the camera app to keep the output under 100 * 1024 = 102400 bytes; camera apps
            // may ignore this extra.
            intent.putExtra("android.intent.extra.sizeLimit", 100 * 1024);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
            } else {
                Uri uriForFile = FileProvider.getUriForFile(this, getPackageName()+".provider", out);
                grantUriPermission(mApp.getPackageName(), uriForFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            }
            startActivityForResult(intent, UPLOAD_IMAGE_FILE_CAMERA_CODE);
        } catch (SecurityException | ActivityNotFoundException e) {
            // A SecurityException or a device with no camera app only shows a toast.
            Toast.makeText(this, R.string.please_install_camara , Toast.LENGTH_SHORT).show();
        }
    }

    protected void getCameraData(int resultCode, Intent data) {
        // A cancelled or failed capture adds nothing to the grid.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        // Recomputes the path given to the camera, which matches only if the image count is
        // unchanged since openCamera.
        String fileSrc = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext())
                + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount());
        try {
            // Compresses in place with 512000L as the limit argument. On OutOfMemoryError the
            // app's image cache is released and compression runs once more; a second
            // OutOfMemoryError propagates.
            ImageUtils.compressImageFile(fileSrc, 512000L, fileSrc);
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            ImageUtils.compressImageFile(fileSrc, 512000L, fileSrc);
        }
        // 显示缩略图
        if(FileUtils.isFileExist(fileSrc)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), fileSrc);
        }
    }

    protected void openFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type, limited to content that can be opened as a stream.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.text_images)), UPLOAD_IMAGE_FILE_SELECT_CODE);
        } catch (SecurityException | ActivityNotFoundException e) {
            Toast.makeText(this, R.string.please_install_file_manager , Toast.LENGTH_SHORT).show();
        }
    }

    protected void getUploadImagePath(Intent data) {
        if(data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        Log.i("File Path", "uri:" + uri);
        // Turns the returned Uri into a file path; the same temp-slot naming as the camera path is
        // used for the compressed copy.
        String path = ImageUtils.getPath(this, uri);
        Log.i("File Path", "path:" + path);
        String fileSrc = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext())
                + String.format(FileDirUtils.getTempImagePath(this), mImagesAdapter.getImageCount());
        // 压缩图片
        try {
            // When compression succeeds, the compressed temp copy replaces the picked file. When
            // it returns false, the original path is kept, and that file is what gets uploaded.
            if (ImageUtils.compressImageFile(path, 512000L, fileSrc)) {
                path = fileSrc;
            }
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            if (ImageUtils.compressImageFile(path, 512000L, fileSrc)) {
                path = fileSrc;
            }
        }
        // 显示缩略图
        if(FileUtils.isFileExist(path)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), path);
        }
    }
}
