/*
 * Shows a material's picture from a URL through the application's image cache, or the
 * no_material_image drawable when the URL is empty or null. bind() returns early when the URL
 * equals the one already bound. Otherwise destroy() first resets the image to that drawable and
 * clears the stored URL and bitmap.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.material_image)
public class MaterialImageView extends RelativeLayout {
    public MaterialImageView(Context context) {
        super(context);
    }

    public MaterialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @App
    MainApplication mApp;

    @ViewById(R.id.imageview)
    ImageView mImageView;

    /**
     * Last bound URL; a matching bind() is skipped.
     */
    private String mUrl;
    /**
     * Not assigned anywhere in this class; destroy() recycles it only when it is set and not
     * already recycled.
     */
    private Bitmap bitmap;


    public MaterialImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void destroy() {
        mImageView.setImageResource(R.drawable.no_material_image);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        mUrl = null;
    }

    public MaterialImageView bind(String url) {
        if (TextUtils.equals(url,this.mUrl)){
            return this;
        }
        destroy();
        mUrl = url;
        // An empty URL shows the placeholder drawable directly, without going through the image
        // cache.
        if (TextUtils.isEmpty(mUrl)) {
            mImageView.setImageResource(R.drawable.no_material_image);
        } else {
            mApp.getImageCache().get(mUrl,mImageView);
        }
        return this;
    }

}
