package cn.valrolor.shopkeeper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.pridevel.component.BaseActivity;

/**
 * Shows one image full screen: a remote image at extraImageUrl through the application's full-size
 * image cache, or a local file at extraImagePath. A tap on the image goes back.
 */
public class ViewImageActivity extends BaseActivity {

    MainApplication mApp;

    String extraImageUrl;

    String extraImagePath;

    ImageView mImageView;

    /**
     * Registration here is paired with unregisterActivity in onDestroy. The full-size cache
     * callback reaches this activity as the top registered one.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
    }

    protected void afterViews() {
        if (!TextUtils.isEmpty(extraImageUrl)) {
            // The cache callback hides the progress once the bitmap is shown, or finishes this
            // activity when no bitmap comes back.
            showProgress(true, R.string.loading);
            mApp.getFullImageCache().get(extraImageUrl, mImageView);
        } else if (!TextUtils.isEmpty(extraImagePath)) {
            Bitmap bitmap = decodeImageFile(extraImagePath);
            if (bitmap == null) {
                finish();
            } else {
                mImageView.setImageBitmap(bitmap);
            }
        } else {
            finish();
        }
    }

    /**
     * Decodes the file scaled down by a power of two until it fits the screen. Returns null when
     * the file is missing or not an image.
     */
    private Bitmap decodeImageFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int scale = 1;
        while (opts.outWidth / scale > dm.widthPixels || opts.outHeight / scale > dm.heightPixels) {
            scale *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Bound to the image's click listener by ViewImageActivity_.
     */
    protected void close() {
        finish();
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        // The bitmap is detached before the full-size cache is swapped back to the thumbnail one.
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
        }
        mApp.releaseFullImageCache();
        super.onDestroy();
    }
}
