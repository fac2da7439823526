/*
 * Shows the image at the passed URL center-cropped through Glide, closes when tapped or when no
 * URL was given, and is tracked by the application while alive.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageActivity extends Activity {

    MainApplication mApp;
    String url = "";

    ImageView iv;

    protected void afterViews() {
        mApp.registerActivity(this);

        if ("".equalsIgnoreCase(url)) {
            finish();
        } else {
            Glide.with(this).load(url).centerCrop().into(iv);
        }
    }

    protected void iv() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }


}
