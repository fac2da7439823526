/*
 * Drives the form for one return-order line: it shows the shipped quantity, price and refundable
 * amount, then collects a refund quantity, a reason from a spinner, a memo and photos. One of the
 * two bind methods fills the form and sets the shared fields detail and billDetail, which
 * checkReturnDetail later reads to validate the input and build the result. setReasons should run
 * before the three-argument bind, since that method searches the reasons for the saved one. Photos
 * come from the camera or a file chooser started on the host Activity, which must pass each result
 * back to getCameraData or getUploadImagePath; uploadImages then turns the image list into a
 * ";"-joined list of server file names.
 */
package cn.valrolor.shopkeeper.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.ViewImageActivity_;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.ImageUtils;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.trinea.android.common.util.FileUtils;

import com.android.view.EnhencedEditText;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EViewGroup(R.layout.return_detail_view)
public class ReturnDetailDialogView extends RelativeLayout {

    @Pref
    AppPref_ mAppPref;
    @Pref
    InterfacePref_ mInterfacePref;

    @ViewById(R.id.title)
    TextView mTitleView;
    @ViewById(R.id.tv_out_num)
    TextView mOutNumView;
    @ViewById(R.id.tv_out_price)
    TextView mOutPriceView;
    @ViewById(R.id.tv_refund_num_text)
    View tv_refund_num_text;
    @ViewById(R.id.tv_refundable_num)
    TextView mRefundableNumView;
    @ViewById(R.id.tv_refund_num)
    EditText mRefundNumView;
    @ViewById(R.id.spinner_refund_reason_text)
    View spinner_refund_reason_text;
    @ViewById(R.id.spinner_refund_reason_layout)
    View spinner_refund_reason_layout;
    @ViewById(R.id.spinner_refund_reason)
    Spinner mRefundReasonSpinner;
    @ViewById(R.id.edittext_memo_text)
    EnhencedEditText mMemoTextView;
    @ViewById(R.id.textview_memo_text_count)
    TextView mMemoCountTextView;
    @ViewById(R.id.gridview_images)
    GridView mImagesGridView;
    @ViewById(R.id.textview_image_count)
    TextView mImageCount;
    @Bean
    ImagesAdapter mImagesAdapter;
    
    @App
    MainApplication mApp;
    @Bean
    WebClientHelper mWebClientHelper;
    
    /**
     * Holds the bill in the two-argument bind and the saved return line in the three-argument
     * bind; billDetail stays null in the first mode, and checkReturnDetail uses that null to pick
     * which refundable limit applies.
     */
    JSONObject detail = new JSONObject();
    JSONObject billDetail = new JSONObject();

    /**
     * Each entry is an object whose "title" fills the spinner and whose "need_img"
     * checkReturnDetail reads to decide whether a photo is required.
     */
    JSONArray reasons = new JSONArray();

    /**
     * Reads the outer reasons field on every call, so setReasons only has to swap the array and
     * notify for the spinner to update.
     */
    class SpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reasons.length();
        }

        @Override
        public String getItem(final int position) {
            return reasons.optJSONObject(position).optString("title");
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the id, which lets checkReturnDetail index reasons with
            // getSelectedItemId.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView tv = (TextView) convertView;
            tv.setText(getItem(position));
            return convertView;
        }
    }

    SpinnerAdapter spinnerAdapter = null;
    
    public ReturnDetailDialogView(Context context) {
        super (context);
    }
    
    public ReturnDetailDialogView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    @AfterViews
    protected void afterViews() {
        // Caps the memo at 255 characters.
        mMemoTextView.setMaxLength(255);
        spinnerAdapter = new SpinnerAdapter();
        mRefundReasonSpinner.setAdapter(spinnerAdapter);
        // Keeps the counter label as "count/max"; for example, 2 images with a maximum of 3 shows
        // "2/3".
        mImagesAdapter.setCallbacks(new ImagesAdapter.Callbacks() {
            public void onDataSetChanged() {
                mImageCount.setText(mImagesAdapter.getImageCount() + "/" + mImagesAdapter.getMaxImages());
            }
        });
        mImagesGridView.setAdapter(mImagesAdapter);
    }
    
    public void destroy() {
        mImagesAdapter.destroy();
    }

    @UiThread
    public void setReasons(JSONArray reasons) {
        // Null becomes an empty array, so the spinner shows nothing and the reason search in bind
        // finds no match.
        this.reasons = (reasons == null ? new JSONArray() : reasons);
        spinnerAdapter.notifyDataSetChanged();
    }
    
    @UiThread
    public void bind(JSONObject bill, JSONObject returnDetail) {
        detail = bill;
        billDetail = null;
        mTitleView.setText(bill.optString("content"));
        // The unit is appended after the formatted text; for example, num 5 with unit "kg" gives
        // the formatted string followed by "kg".
        mOutNumView.setText(getContext().getString(R.string.return_order_out_num, bill.optDouble("num"))
        		+ bill.optString("unit"));
        mOutPriceView.setText(getContext().getString(R.string.return_order_out_price, bill.optDouble("price")));
        mRefundableNumView.setText(getContext().getString(R.string.return_order_refundable_num, bill.optDouble("refundable_num"))
        		+ bill.optString("unit"));
        mRefundReasonSpinner.setSelection(0);
        // With no returnDetail the empty string clears the image grid.
        bindImages((returnDetail == null ? "" : returnDetail.optString("imgs")));
        if (bill.optDouble("refundable_num") > 0) {
        	mRefundNumView.setText(returnDetail == null ? "" : returnDetail.optString("apply_num"));
        	mRefundNumView.setSelection(mRefundNumView.getText().length());
        	mMemoTextView.setText(returnDetail == null ? "" : returnDetail.optString("memo"));
        	
        	tv_refund_num_text.setVisibility(View.VISIBLE);
        	mRefundNumView.setVisibility(View.VISIBLE);
        	spinner_refund_reason_text.setVisibility(View.VISIBLE);
        	spinner_refund_reason_layout.setVisibility(View.VISIBLE);
        	mMemoTextView.setVisibility(View.VISIBLE);
        	mMemoCountTextView.setVisibility(View.VISIBLE);
        	mImagesGridView.setVisibility(View.VISIBLE);
        	mImageCount.setVisibility(View.VISIBLE);
        } else {
        	tv_refund_num_text.setVisibility(View.GONE);
        	mRefundNumView.setVisibility(View.GONE);
        	spinner_refund_reason_text.setVisibility(View.GONE);
        	spinner_refund_reason_layout.setVisibility(View.GONE);
        	mMemoTextView.setVisibility(View.GONE);
        	mMemoCountTextView.setVisibility(View.GONE);
        	mImagesGridView.setVisibility(View.GONE);
        	mImageCount.setVisibility(View.GONE);
        }
    }

    @UiThread
    public void bind(JSONObject details, JSONObject bill, String apply_num) {
    	detail = details;
        billDetail = bill;
        mTitleView.setText(details.optString("material_name"));
        mOutNumView.setText(getContext().getString(R.string.return_order_out_num, bill.optDouble("num")));
        mOutPriceView.setText(getContext().getString(R.string.return_order_out_price, bill.optDouble("price")));
        mRefundableNumView.setText(getContext().getString(R.string.return_order_refundable_num,
        		bill.optDouble("refundable_num") + details.optDouble("apply_num")));

        mRefundNumView.setText(apply_num);
        mRefundNumView.setSelection(mRefundNumView.getText().length());
        int selectPosition = 0;
        // Matches the saved reason title against the current reasons. With no match, the spinner
        // falls back to position 0.
        for (int i = 0; i < reasons.length(); i++) {
        	if (details.optString("refund_reason").equals(reasons.optJSONObject(i).optString("title"))) {
        		selectPosition = i;
        		break;
        	}
        }
        mRefundReasonSpinner.setSelection(selectPosition);
        mMemoTextView.setText(details.optString("memo"));
        bindImages(details.optString("imgs"));
    }
    
    // imgs is a ";"-separated list of file names stored on the server
    private void bindImages(String imgs) {
        String[] items = (TextUtils.isEmpty(imgs) ? new String[0] : imgs.split(";"));
        // Clears what the adapter held from an earlier bind before the new items are added.
        mImagesAdapter.destroy();
        for (int i = 0; i < items.length; i++) {
        	String url = items[i];
        	Log.e("picture:", "url:" + url);
            // Blank entries and the literal text "null" are skipped.
            if (!TextUtils.isEmpty(url.trim()) && !url.equals("null")) {
                url = "http://" + mInterfacePref.serverUrl().get() + "/upload/images/" + mInterfacePref.enterpriseID().get()
                		+ "/" + mInterfacePref.accountID().get() + "/" + url;
                mImagesAdapter.addItem(i, url);
            }
        }
        mImagesAdapter.notifyDataSetChanged();
    }
    
    /**
     * Runs the checks in order (quantity parses, quantity present, limit, reason, memo, required
     * photo). On the first failure it shows a toast and returns null; if all pass, it returns a
     * new JSON object for the line.
     */
    public JSONObject checkReturnDetail() {
    	double refundNum = 0;
    	if (!TextUtils.isEmpty(mRefundNumView.getText())) {
    		// Text that does not parse as a number is rejected like an empty field.
    		try {
    			refundNum = Double.valueOf(mRefundNumView.getText().toString());
    		} catch (NumberFormatException e) {
    			ToastUtils.showToast(getContext(), "请输入申请退货量！");
    			return null;
    		}
    	}
    	if (TextUtils.isEmpty(mRefundNumView.getText())) {
    		ToastUtils.showToast(getContext(), "请输入申请退货量！");
    		return null;
    	} else if (billDetail == null && refundNum > detail.optDouble("refundable_num")) {
    		ToastUtils.showToast(getContext(), "申请退货量不能大于可退量！");
    		return null;
    	} else if (billDetail != null && refundNum > (billDetail.optDouble("refundable_num") + detail.optDouble("apply_num"))) {
    		ToastUtils.showToast(getContext(), "申请退货量不能大于可退量！");
    		return null;
    	}
    	try {
            // getSelectedItem gives the reason title from SpinnerAdapter.getItem; an empty title
            // counts as no reason.
            if (TextUtils.isEmpty((String) mRefundReasonSpinner.getSelectedItem())) {
        		ToastUtils.showToast(getContext(), "退货原因不能为空！");
        		return null;
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		ToastUtils.showToast(getContext(), "退货原因不能为空！");
    		return null;
    	}
    	try {
    		if (TextUtils.isEmpty(mMemoTextView.getText())) {
    			ToastUtils.showToast(getContext(), "请详细描述您的情况！");
    			return null;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
			ToastUtils.showToast(getContext(), "请详细描述您的情况！");
			return null;
		}
    	// Looks up the selected reason by position; a positive need_img requires at least one
    	// image in the adapter.
    	if (reasons.optJSONObject((int) mRefundReasonSpinner.getSelectedItemId()).optInt("need_img") > 0 && mImagesAdapter.getImageCount() == 0) {
    		ToastUtils.showToast(getContext(), "请上传现场图片！");
    		return null;
    	}
    	try {
    		// The local detail shadows the field, so the bound data is read through this.detail.
    		JSONObject detail = new JSONObject();
    		// In edit mode the material id comes from the bill object; otherwise it comes from the
    		// bound bill itself.
    		detail.put("material_id", (billDetail == null ? this.detail.optString("material_id") : billDetail.optString("material_id")));
    		detail.put("material_code", this.detail.optString("material_code"));
    		detail.put("idx", this.detail.optString("idx"));
    		detail.put("price", this.detail.optDouble("price"));
    		detail.put("apply_num", mRefundNumView.getText());
    		detail.put("refund_reason", mRefundReasonSpinner.getSelectedItem());
    		detail.put("memo", mMemoTextView.getText());
			return detail;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return null;
    }

    /**
     * Builds the ";"-joined image list for the server. Entries already on the server ("http"
     * prefix) are reduced to the file name after the last "/". Local files are posted as "image"
     * to "qacenter/post-image", and the returned img_path is used. An upload whose status is not
     * "OK" adds no name.
     */
    public String uploadImages() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mImagesAdapter.getImageCount(); i++) {
        	String path = mImagesAdapter.getItem(i);
        	if (path.startsWith("http")) {
        		if (i > 0) {
                    sb.append(";");
                }
        		sb.append(path.substring(path.lastIndexOf("/") + 1));
        	} else {
            	CommonResult result = mWebClientHelper.create("qacenter/post-image")
						.putFile("image", path)
						.doPost();
                if (TextUtils.equals(result.getStatus(), "OK")) {
                    if (i > 0) {
                        sb.append(";");
                    }
                    sb.append(result.getData().getString("img_path"));
                }
            }
        }
        return sb.toString() ;
    }

    /**
     * Request codes the host Activity must match in onActivityResult to route results to
     * getUploadImagePath (select) or getCameraData (camera).
     */
    public final static int UPLOAD_IMAGE_FILE_SELECT_CODE = 241;
    public final static int UPLOAD_IMAGE_FILE_CAMERA_CODE = 242;

    /**
     * The output file name comes from the temp-image template formatted with the current image
     * count. getCameraData rebuilds the same path from the count, so the count must not change
     * between the two calls.
     */
    protected void openCamera() {
        try {
            File tempImageDir = new File(FileDirUtils.getPrimaryExternalStorageDir(getContext().getApplicationContext()) + FileDirUtils.getTempDir(getContext()));
            tempImageDir.mkdirs();
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(FileDirUtils.getPrimaryExternalStorageDir(getContext().getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(getContext()), mImagesAdapter.getImageCount()));
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Size limit of 100 * 1024 = 102400 bytes.
            i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100 * 1024);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            } else {
                Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                getContext().grantUriPermission(mApp.getPackageName(), fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            }
            ((Activity) getContext()).startActivityForResult(i, UPLOAD_IMAGE_FILE_CAMERA_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.please_install_camara, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.please_install_camara, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses the captured photo in place toward 500 * 1024 = 512000 bytes. After an
     * OutOfMemoryError it releases the app's image cache and retries once. The image is added at
     * the end of the list only if the file exists.
     */
    public void getCameraData(int resultCode, Intent data) {
        String path = FileDirUtils.getPrimaryExternalStorageDir(getContext().getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(getContext()), mImagesAdapter.getImageCount());
        try {
            ImageUtils.compressImageFile(path, 500 * 1024, path);
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            ImageUtils.compressImageFile(path, 500 * 1024, path);
        }
        if (FileUtils.isFileExist(path)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), path);
        }
    }

    /**
     * Opens a chooser for any openable image content; the result arrives under
     * UPLOAD_IMAGE_FILE_SELECT_CODE.
     */
    protected void openFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, getContext().getString(R.string.text_images)), UPLOAD_IMAGE_FILE_SELECT_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.please_install_file_manager, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.please_install_file_manager, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the chosen Uri to a file path and compresses it into the next temp slot. If
     * compression reports success, the compressed copy is used; otherwise the original path is
     * kept.
     */
    public void getUploadImagePath(Intent data) {
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        Log.i("File Path", "uri:" + uri);
        String path = ImageUtils.getPath(getContext(), uri);
        Log.i("File Path", "path:" + path);
        String newPath = FileDirUtils.getPrimaryExternalStorageDir(getContext().getApplicationContext()) + String.format(FileDirUtils.getTempImagePath(getContext()), mImagesAdapter.getImageCount());
        try {
            if (ImageUtils.compressImageFile(path, 500 * 1024, newPath)) {
                path = newPath;
            }
        } catch (OutOfMemoryError e) {
            mApp.releaseImageCache();
            if (ImageUtils.compressImageFile(path, 500 * 1024, newPath)) {
                path = newPath;
            }
        }
        if (FileUtils.isFileExist(path)) {
            mImagesAdapter.addItem(mImagesAdapter.getImageCount(), path);
        }
    }

    /**
     * An item with an empty path is the slot for adding a photo and offers camera or file
     * selection. Other items open the viewer, using a URL for server images or a file path for
     * local ones.
     */
    @ItemClick(R.id.gridview_images)
    protected void onImageItemClicked(int position) {
        if (TextUtils.isEmpty(mImagesAdapter.getItem(position))) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(R.string.text_get_image_title)
                    .setItems(R.array.text_get_image_method, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the first entry of text_get_image_method (camera) and
                            // index 1 is the second (files).
                            switch (which) {
                                case 0:
                                    openCamera();
                                    break;
                                case 1:
                                    openFiles();
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
        	String path = mImagesAdapter.getItem(position);
        	if (path.startsWith("http")) {
        		ViewImageActivity_.intent(getContext()).extraImageUrl(path).start();
        	} else {
        		ViewImageActivity_.intent(getContext()).extraImagePath(path).start();
        	}
        }
    }

    /**
     * The adapter handles the delete confirmation for the pressed image.
     */
    @ItemLongClick(R.id.gridview_images)
    protected void onImageItemLongClicked(int position) {
        mImagesAdapter.alertBeforeDeleteImage(position);
    }
}
