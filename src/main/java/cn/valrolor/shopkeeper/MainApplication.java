/*
 * Application object that holds the app-wide state: the activities that registered themselves, the
 * login session in shared preferences, and one image cache that serves either thumbnails or
 * full-screen pictures. On start it sets the background executor, seeds the server URL, clears any
 * login and starts an endless loop that restarts or closes the app once a login is older than the
 * configured timeout. Account methods rewrite the preferences and finish every registered activity
 * before opening the main activity again. Views load images through getImageCache.
 * getFullImageCache swaps in a screen-sized cache and releaseFullImageCache swaps back, and each
 * swap saves the cache data first.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.multidex.MultiDexApplication;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.InitBeans;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.service.impl.ImageMemoryCache;
import cn.trinea.android.common.util.CacheManager;
import cn.trinea.android.common.util.FileUtils;

import com.pridevel.component.BaseActivity;
import com.pridevel.util.ContextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EApplication
public class MainApplication extends MultiDexApplication {

    @Pref
    AppPref_ mAppPref;

    @Pref
    InterfacePref_ mInterfacePref;

    @Bean
    SQLiteHelper mSQLiteHelper;

    @Bean
    WebClientHelper mWebClientHelper;

    /**
     * Activities in the order they registered. Index 0 is the oldest, and the last entry is
     * treated as the top screen by the full-image callbacks. The session check posts to the main
     * looper before it touches this list.
     */
    private ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Null until first use and after each release; otherwise it holds whichever cache setup was
     * built last.
     */
    private ImageCache mImageCache = null;

    @Override
    public void onLowMemory() {
        // Dropping the cache (after saving its data) frees bitmap memory before the framework
        // handles the low-memory call.
        releaseImageCache();
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything is scheduled. A cached pool adds threads on demand, so the
        // never-ending session loop does not hold up other background work.
        BackgroundExecutor.setExecutor(Executors.newCachedThreadPool());
        InitBeans.init();
        // The server URL is seeded from manifest metadata only when none is stored, so a value
        // saved by getAPIAddressProgress survives restarts.
        if (TextUtils.isEmpty(new InterfacePref_(this).serverUrl().get())) {
            new InterfacePref_(this).edit().serverUrl().put(MetaDataUtils.getAppMetaDataString(this, "defaul_server_url", "api.vendor.example")).apply();
        }
        // Every process start begins logged out. With loginTime at 0, the session loop ignores the
        // user until a login writes a time.
        resetLoginState();
        startCheckSessionTimeout();
    }

    // Checks every five minutes whether the login session has expired
    @Background
    protected void startCheckSessionTimeout() {
        // The metadata value is multiplied by 1000 and compared with a millisecond difference, so
        // it is in seconds: the default 1440 gives 1,440,000 ms.
        long sessionTimeout = MetaDataUtils.getAppMetaDataInt(this, "login_session_timeout", 1440) * 1000;
        // The loop exits at once for a timeout of zero or less; otherwise it never ends.
        while (sessionTimeout > 0) {
            try {
                Thread.sleep(300 * 1000);
            } catch (Exception ignored) {
            }
            AppPref_ appPref = new AppPref_(this);
            // A loginTime of 0 means nobody is logged in, so there is nothing to expire.
            if (appPref.loginTime().get() > 0) {
                if (System.currentTimeMillis() - appPref.loginTime().get() > sessionTimeout) {
                    // The activity work is posted to the main thread because this loop runs on a
                    // background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // In the foreground the oldest registered activity is used to start
                            // the main screen again. Otherwise everything is just closed. Both
                            // paths reset loginTime to 0, which stops further triggers.
                            if (!ContextUtil.isBackground(MainApplication.this) && activities.size() > 0) {
                                restart(activities.get(0));
                            } else {
                                quit();
                            }
                        }
                    });
                }
            }
        }
    }

    public void registerActivity(Activity activity) {
        // Registering the same activity twice has no effect.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void closeAllQAActivities() {
        try {
            releaseImageCache();
        } catch (Exception ignored) {
        }
        // The loop runs over a copy, so removals from activities while screens finish cannot
        // disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            if ((activity instanceof QuestionsAndNotificationsActivity) || (activity instanceof QuestionActivity)) {
                activity.finish();
            }
        }
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    public void quit() {
        try {
            releaseImageCache();
        } catch (Exception ignored) {
        }
        // Clearing the login here keeps the session loop from firing again after a quit.
        resetLoginState();
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        System.gc();
    }

    public void restart(Context context) {
        quit();
        // quit runs first, so the main activity starts with no cache, no login and no other
        // registered screens.
        MainActivity_.intent(context).start();
    }

    public void switchAccount(Context context, ShopUserInfo shopUserInfo) {
        InterfacePref_.InterfacePrefEditor_ interfacePrefEditor = mInterfacePref.edit();
        interfacePrefEditor.shopID().put(shopUserInfo.getShopID());
        interfacePrefEditor.shopName().put(shopUserInfo.getShopName());
        interfacePrefEditor.pinCode().put(shopUserInfo.getPinCode());
        interfacePrefEditor.apply();
        // Writing the current time starts a new session window. The password is stored only while
        // rememberPasswordTime is above 0; otherwise an empty string replaces it.
        mAppPref.edit()
                .loginTime().put(new Date().getTime())
                .loginUserID().put(shopUserInfo.getId())
                .loginUserName().put(shopUserInfo.getLoginUserID())
                .username().put(shopUserInfo.getLoginUserID())
                .password().put(mAppPref.rememberPasswordTime().get() > 0 ? shopUserInfo.getPassword() : "")
                .apply();
        // Bulletins belong to the previous account, so they are dropped before the new one opens.
        mSQLiteHelper.clearBulletin();
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        MainActivity_.intent(context).start();
    }

    public void addNewAccount(Context context) {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // extraRegister(true) asks the main activity to open in its register mode instead of the
        // normal login.
        MainActivity_.intent(context).extraRegister(true).start();
    }

    @Background
    public void getAPIAddressProgress(String accountID, Runnable runIsSucceed, Runnable runIfFailed, Runnable runIfException) {
        // Base server from manifest metadata, with a default host that also enables the fallback
        // below.
        String baseServerUrl = MetaDataUtils.getAppMetaDataString(MainApplication.this, "base_server_url", "base.vendor.example");
        try {
            CommonResult valueSet = mWebClientHelper.create(baseServerUrl, "api/get-account-info")
                    .put("account_id", accountID.trim())
                    .doPost();
            // A non-empty trick_api_address overrides the api_address returned by the server in
            // both success branches.
            String trickApiAddress = MetaDataUtils.getAppMetaDataString(MainApplication.this, "trick_api_address", "");
            // On OK, the base URL, API address, account and enterprise IDs are saved together
            // before runIsSucceed runs. All three callbacks run on this background thread.
            if (TextUtils.equals(valueSet.getStatus(), "OK")) {
                new InterfacePref_(MainApplication.this).edit()
                        .baseServerUrl().put(baseServerUrl)
                        .serverUrl().put(TextUtils.isEmpty(trickApiAddress) ? valueSet.getData().optString("api_address") : trickApiAddress)
                        .accountID().put(valueSet.getData().optString("account_id"))
                        .enterpriseID().put(valueSet.getData().optString("enterprise_id"))
                        .apply();
                runIsSucceed.run();
            } else {
                // The default base server falls back to the secondary one
                if ("base.vendor.example".equals(baseServerUrl)) {
                    // Only one retry is made, and only after a non-OK reply. An exception on the
                    // first request goes straight to runIfException without trying the backup.
                    baseServerUrl = "base.vendor-backup.example";
                    valueSet = mWebClientHelper.create(baseServerUrl, "api/get-account-info")
                            .put("account_id", accountID.trim())
                            .doPost();
                    if (TextUtils.equals(valueSet.getStatus(), "OK")) {
                        new InterfacePref_(MainApplication.this).edit()
                                .baseServerUrl().put(baseServerUrl)
                                .serverUrl().put(TextUtils.isEmpty(trickApiAddress) ? valueSet.getData().optString("api_address") : trickApiAddress)
                                .accountID().put(valueSet.getData().optString("account_id"))
                                .enterpriseID().put(valueSet.getData().optString("enterprise_id"))
                                .apply();
                        runIsSucceed.run();
                    } else {
                        runIfFailed.run();
                    }
                } else {
                    runIfFailed.run();
                }
            }
        } catch (Exception e) {
            // Network or parsing failures from either request end here.
            Log.e(getClass().getSimpleName(), "getAPIAddressProgress Exception", e);
            runIfException.run();
        }
    }

    public void unBindShop() {
        new InterfacePref_(this).clear();
        // The remember-password setting is read before the clear and written back afterwards,
        // together with the privacy-policy flag. Every other app preference, including the login,
        // is wiped.
        Long rememberPasswordTime = new AppPref_(this).rememberPasswordTime().get();
        new AppPref_(this).clear();
        new AppPref_(this).edit()
                .read_private_policy().put(true)
                .rememberPasswordTime().put(rememberPasswordTime)
                .apply();
        new HelpPref_(this).clear();
        // Both stored data and bulletins are removed, along with all three preference sets.
        mSQLiteHelper.clearData();
        mSQLiteHelper.clearBulletin();
    }

    private void resetLoginState() {
        new AppPref_(this).edit()
                .loginTime().put(0L)
                .loginUserID().put(0)
                .loginUserName().put("")
                .apply();
    }

    @UiThread
    protected void retryImage(String imageUrl, View view) {
        // The request goes to whichever cache is current, so a retry started under the full cache
        // after a swap goes to the thumbnail cache.
        getImageCache().get(imageUrl, view);
    }

    @SuppressWarnings("WeakerAccess")
    public ImageCache getImageCache() {
        // Creates the thumbnail setup lazily. If the full cache is active, it is returned as is.
        if (mImageCache == null) {
            initImageCache();
        }
        return mImageCache;
    }

    public void releaseImageCache() {
        if (mImageCache != null) {
            // Cache data is saved under the package name before release, and initData reloads it
            // on the next init.
            mImageCache.saveDataToDb(this, getPackageName());
            mImageCache.release();
            mImageCache = null;
            System.gc();
        }
    }

    public void initImageCache() {
        // Any existing cache, thumbnail or full, blocks re-initialisation; call releaseImageCache
        // first to switch.
        if (mImageCache != null) {
            return;
        }
        // The thumbnail cache and the full-screen cache share mImageCache, so only one of them
        // exists at a time.
        mImageCache = CacheManager.getImageCache();
        mImageCache.initData(this, getPackageName());
        mImageCache.setContext(getApplicationContext());
        mImageCache.setValidTime(-1);
        mImageCache.setCacheFolder(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()));

        mImageCache.setCompressListener(new ImageCache.CompressListener() {
            @Override
            public int getCompressSize(String path) {
                if (FileUtils.isFileExist(path)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Only the image dimensions are read, so no pixel memory is allocated to pick
                    // the sample size.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    int scale = 1;
                    // The scale doubles until both sides fall below 360. For 1920x1080: 1920 needs
                    // 2 (960), 4 (480), then 8 (240), and 1080/8=135, so the result is 8.
                    while (opts.outWidth / scale >= 360 || opts.outHeight / scale >= 360) {
                        scale *= 2;
                        Log.i("scale", "" + scale);
                    }
                    return scale;
                }
                // A missing file gets the strong subsample of 8.
                return 8;
            }
        });

        mImageCache.setOnImageCallbackListener(new ImageMemoryCache.OnImageCallbackListener() {
            @Override
            public void onPreGet(String imageUrl, View view) {
                System.out.println("onPreGet");
            }

            @Override
            public void onGetSuccess(String imageUrl, Bitmap bitmap, View view, boolean isInMemory) {
                System.out.println("onGetSuccess");
                // The placeholder background is cleared so it does not show around the loaded
                // bitmap.
                if (view != null && bitmap != null && view instanceof ImageView) {
                    System.out.println("setImageBitmap: " + bitmap.getByteCount());
                    ((ImageView) view).setBackgroundResource(android.R.color.transparent);
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onGetFailed(String imageUrl, Bitmap bitmap, View view, FailedReason failedReason) {
                System.out.println("onGetFailed");
                ((ImageView) view).setBackgroundResource(R.drawable.no_material_image);
                ((ImageView) view).setImageResource(R.drawable.no_material_image);
                // The placeholder stays visible while the same URL is requested again through the
                // UI thread.
                retryImage(imageUrl, view);
            }

            @Override
            public void onGetNotInCache(String imageUrl, View view) {
                System.out.println("onGetNotInCache");
            }
        });
    }

    public ImageCache getFullImageCache() {
        // The thumbnail cache is saved and dropped first. Without that, initFullImageCache would
        // return early and the thumbnail setup would be reused.
        releaseImageCache();
        initFullImageCache();
        return getImageCache();
    }

    public void releaseFullImageCache() {
        releaseImageCache();
        // Call this when leaving the full-screen view, so later loads use the 360-pixel thumbnail
        // sampling again.
        initImageCache();
    }

    public void initFullImageCache() {
        if (mImageCache != null) {
            return;
        }
        mImageCache = CacheManager.getImageCache();
        mImageCache.initData(this, getPackageName());
        mImageCache.setContext(getApplicationContext());
        mImageCache.setValidTime(-1);
        mImageCache.setCacheFolder(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()));

        // Screen size is read once at init; a later rotation is not reflected until the cache is
        // rebuilt.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mImageCache.setCompressListener(new ImageCache.CompressListener() {
            @Override
            public int getCompressSize(String path) {
                if (FileUtils.isFileExist(path)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    int scale = 1;
                    // The scale doubles until the image fits inside the screen. For a 1080x1920
                    // screen and a 4000x3000 image: 4000 gives 2000, then 1000 < 1080, and
                    // 3000/4=750 < 1920, so the result is 4.
                    while (opts.outWidth / scale >= dm.widthPixels || opts.outHeight / scale >= dm.heightPixels) {
                        scale *= 2;
                        Log.i("scale", "" + scale);
                    }
                    return scale;
                }
                // A missing file is loaded unscaled here, unlike the thumbnail setup.
                return 1;
            }
        });

        mImageCache.setOnImageCallbackListener(new ImageMemoryCache.OnImageCallbackListener() {
            @Override
            public void onPreGet(String imageUrl, View view) {
                System.out.println("onPreGet");
            }

            @Override
            public void onGetSuccess(String imageUrl, Bitmap bitmap, View view, boolean isInMemory) {
                System.out.println("onGetSuccess");
                if (view != null && bitmap != null && view instanceof ImageView) {
                    System.out.println("setImageBitmap: " + bitmap.getByteCount());
                    // The top activity's progress indicator is hidden once the picture arrives;
                    // the code casts it to BaseActivity.
                    if (activities.size() > 0) {
                        ((BaseActivity) activities.get(activities.size() - 1)).showProgress(false, null);
                    }
                    ((ImageView) view).setBackgroundResource(android.R.color.transparent);
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    // Without a view or bitmap there is nothing to show, so a ViewImageActivity on
                    // top is closed.
                    if (activities.size() > 0 && activities.get(activities.size() - 1) instanceof ViewImageActivity) {
                        activities.get(activities.size() - 1).finish();
                    }
                }
            }

            @Override
            public void onGetFailed(String imageUrl, Bitmap bitmap, View view, FailedReason failedReason) {
                System.out.println("onGetFailed");
                // No placeholder here; the progress stays up while the URL is requested again.
                retryImage(imageUrl, view);
            }

            @Override
            public void onGetNotInCache(String imageUrl, View view) {
                System.out.println("onGetNotInCache");
            }
        });
    }
}
