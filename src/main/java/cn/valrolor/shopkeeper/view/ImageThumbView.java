/*
 * Thumbnail tile with a remove button. bindRemote shows an image from a URL through the
 * application's image cache. bind decodes a local file, scaled for a 120×120 target, or shows the
 * add_image drawable when the path is empty. Both return early when asked for the same source
 * again, and otherwise call destroy() first, which clears the image, recycles the bitmap decoded
 * here and forgets both sources. The remove button is visible only when there is a source and a
 * non-null listener.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.util.ImageUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import java.io.FileInputStream;
import java.io.IOException;

@EViewGroup(R.layout.web_image_thumb)
public class ImageThumbView extends RelativeLayout {
    public ImageThumbView(Context context) {
        super(context);
    }

    public ImageThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @App
    MainApplication mApp;

    @ViewById(R.id.imageview)
    ImageView mImageView;

    @ViewById(R.id.remove_image)
    ImageView removeImage;

    /**
     * Last bound URL; bindRemote compares against it to skip a repeat bind.
     */
    private String mUrl;
    /**
     * Last bound local file path; bind compares against it to skip a repeat decode.
     */
    private String mLocalPath;
    /**
     * Holds only bitmaps decoded from local files, which is what destroy() recycles; cache-loaded
     * images are not kept here.
     */
    private Bitmap bitmap;


    public ImageThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void destroy() {
        mImageView.setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        mLocalPath = null;
        mUrl = null;
    }

    public ImageThumbView bindRemote(String url, OnClickListener removeListener) {
        // TextUtils.equals treats two nulls as equal, so binding null twice returns at once.
        if (TextUtils.equals(url,this.mUrl)){
            return this;
        }
        destroy();
        mUrl = url;
        removeImage.setVisibility(!TextUtils.isEmpty(mUrl) && removeListener !=null? View.VISIBLE : View.GONE);
        removeImage.setOnClickListener(removeListener);
        mApp.getImageCache().get(mUrl,mImageView);
        return this;
    }
    public ImageThumbView bind(String localPath, OnClickListener removeListener) {
        // The early return also needs a decoded bitmap, so an empty path, which leaves bitmap
        // null, redraws the placeholder on every call.
        if (bitmap != null && TextUtils.equals(localPath,this.mLocalPath)){
            return this;
        }
        destroy();
        mLocalPath = localPath;
        removeImage.setVisibility(!TextUtils.isEmpty(mLocalPath) && removeListener !=null? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(mLocalPath)) {
            mImageView.setImageResource(R.drawable.add_image);
            removeImage.setOnClickListener(null);
        } else {
            FileInputStream fs;
            try {
                fs = new FileInputStream(mLocalPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image bounds into options; the stream is then
                // closed and reopened for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fs, null,options);
                fs.close();// 释放资源
                fs = new FileInputStream(mLocalPath);
                // The sample size comes from the measured bounds and the 120×120 target;
                // inJustDecodeBounds is then cleared so the second pass returns pixels.
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, 120, 120);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(fs, null, options);
                fs.close();// 释放资源
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If opening or decoding the file threw, bitmap is still null here, so the image view
            // is left empty.
            mImageView.setImageBitmap(bitmap);
            removeImage.setOnClickListener(removeListener);
        }
        return this;
    }

}
