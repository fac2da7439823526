/*
 * Drives the app's startup screens and its self-update inside one activity that shows a single
 * fragment at a time in R.id.container. The fragments call back the public *Finished methods, and
 * each step swaps in the next screen: loading, then register, then shop info, which fetches and
 * stores the app settings, then login, then the main screen. currentFragment is the shared state:
 * every transition assigns it, onResume re-attaches it, and onCheckServerVersionFinished branches
 * on its type. The version check asks the server for the latest build, requests storage
 * permission, offers the update, downloads the APK with a progress dialog and hands it to the
 * package installer.
 */
package cn.valrolor.shopkeeper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.fragment.MainFragment_;
import cn.valrolor.shopkeeper.fragment.MainLoadingFragment_;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment_;
import cn.valrolor.shopkeeper.fragment.MainRegisterFragment_;
import cn.valrolor.shopkeeper.fragment.MainShopInfoFragment_;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.NetConnectHelper;
import cn.valrolor.shopkeeper.util.ToastUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.trinea.android.common.util.FileUtils;

import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.pridevel.component.BaseFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

@SuppressLint({"Registered","InflateParams"})
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements EasyPermissions.PermissionCallbacks  {
	@App MainApplication mApp;
	
	@Pref InterfacePref_ mInterfacePref;
	@Pref SettingPref_ mSettingPref;

    @Bean WebClientHelper mWebClientHelper;

    @Bean SQLiteHelper mSQLiteHelper;
    
    // Read only in mainLoadingFinished, where true forces the register screen even when a pinCode
    // is stored.
    Boolean extraRegister = false;
    
    // Starts as the loading fragment so the first onResume shows it. Each later transition assigns
    // the new fragment inside the replace call, so a resume re-shows the latest screen.
    Fragment currentFragment = new MainLoadingFragment_();
    
    private ProgressDialog mProgressDialog;
    // Kept beside the dialog's max so setDialogProgress can spot completion by comparing each
    // running byte total with it.
    private int mProgressMax;
    
    private Dialog mUpdateAvailableDialog;
    private Dialog mUpdateFailedDialog;
    // Set only when the permission is missing; run either by the explanation dialog's negative
    // button or by onPermissionsDenied.
    private Runnable mUpdateWithoutPermission; // the update offer, after a refused storage permission
    
    // Paired with unregisterActivity in onDestroy so the application's record of this activity
    // ends when it is destroyed.
    @AfterInject protected void afterInject() { 
    	mApp.registerActivity(this);
    }

    @Override protected void onDestroy() {
        mApp.unregisterActivity(this);
    	super.onDestroy(); 
    }
    
    @Override protected void onResume() {
        super.onResume();
        try {
        	// Replacing on every resume restores the current screen after the activity returns; a
        	// failed commit is logged and the whole app is restarted.
        	if(currentFragment != null)
        		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "onResume Exception", e);
            mApp.restart(this);
        }
    }

    // Routes after loading. With an empty pinCode or extraRegister set, the register screen
    // appears. With a pinCode but an empty shopName, it goes to the shop info screen. With both
    // set, it skips straight to fetching settings.
    public void mainLoadingFinished() {
   		if(extraRegister || TextUtils.isEmpty(mInterfacePref.pinCode().get())) {
   			try { 
   				getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, currentFragment = new MainRegisterFragment_()).commit();
   			} catch(IllegalStateException ise) { ise.printStackTrace(); }
   		} else if(TextUtils.isEmpty(mInterfacePref.shopName().get())) {
   			mainRegisterFinished();
   		} else mainShopInfoFinished();
    }
    
    public void mainRegisterFinished() {
    	try {
            // The stored bulletins are cleared before the shop info screen appears, so unread
            // counts start fresh for the shop.
            mSQLiteHelper.clearBulletin();
    		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, currentFragment = new MainShopInfoFragment_()).commit();
    	} catch(IllegalStateException ise) { ise.printStackTrace(); }
    }

    // Posts synchronously for the app settings and, on status OK, copies them into SettingPref in
    // one apply. Missing ints read as 0, so every flag becomes false, and missing strings read as
    // empty. app_price_setting must be present: without it the chained call throws, nothing is
    // applied, and the outer catch routes to onGetAppSettingFailed.
    public void mainShopInfoFinished() {
    	try {
    		CommonResult targetResult = mWebClientHelper.create("shop/get-app-setting").doPost();
    		if(TextUtils.equals(targetResult.getStatus(), "OK")){
    			JSONObject data = targetResult.getData();
                mSettingPref.edit()
                        .shopCustomName().put(data.optString("shop_custom_name"))
                        .agentCustomName().put(data.optString("agent_custom_name"))
                        .orderMethod().put(data.optInt("order_method"))
                        .orderStart().put(data.optString("order_start"))
                        .orderEnd().put(data.optString("order_end"))
                        .showMaterialImage().put(data.optInt("material_image") == 1)
                        .showPrice().put(data.optJSONObject("app_price_setting").optInt("show_price")==1)
                        .showTotal().put(data.optJSONObject("app_price_setting").optInt("show_total")==1)
                        .priceAlertMin().put(data.optInt("app_price_alert_min"))
                        .priceAlertMax().put(data.optInt("app_price_alert_max"))
                        .loadingPage().put(data.optString("app_loading_page"))
                        .titleLogo().put(data.optString("app_title_logo"))
                        .wechatAppId().put(data.optString("wechat_app_id"))
                        .wechatAppSecret().put(data.optString("wechat_app_secret"))
                        .wechatMchId().put(data.optString("wechat_mch_id"))
                        .wechatAppKey().put(data.optString("wechat_app_key"))
    					.testShops().put(data.optString("test_shops"))
                        .app_pay().put(data.optString("app_pay"))
    					.show_price_to_shop().put(1==data.optInt("show_price_to_shop"))
                        .order_detail_memo().put(1==data.optInt("order_detail_memo"))
                        .return_order_enable().put(1==data.optInt("return_order_enable"))
                        .enable_num_split().put(1==data.optInt("enable_num_split"))
                        .hide_campaign_alert().put(1==data.optInt("hide_campaign_alert"))
                        .info_link().put(data.optString("info_link"))
                        .apply();

                // The remote image folder is the server URL pref, then /upload/images/, then the
                // enterprise ID and the account ID, each followed by a slash; the image names from
                // the settings are appended to it.
                String file_directory = "http://" + mInterfacePref.serverUrl().get()+ "/upload/images/" +
                        mInterfacePref.enterpriseID().get() + "/" + mInterfacePref.accountID().get() + "/";

                // An empty loading page name skips the download. The same name is appended to both
                // the remote folder and the local base folder, so the file keeps its server name.
                if (!TextUtils.isEmpty(mSettingPref.loadingPage().get())) {
                    try {
                        String localDir = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) +
                                FileDirUtils.getBaseDir(MainActivity.this);
                        String localPath = localDir + mSettingPref.loadingPage().get();
                        // Guards against names that climb out of the local folder. With local
                        // folder /a/b/ and name ../c.png, the canonical path /a/c.png does not
                        // start with /a/b/, so nothing is downloaded.
                        if (isInsideDir(localDir, localPath)) {
                            HttpURLConnection connection = (HttpURLConnection) new URL(file_directory + mSettingPref.loadingPage().get()).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            InputStream in = connection.getInputStream();
                            // Any failure here is caught for this image alone, so the title logo
                            // and the login screen still follow.
                            FileUtils.writeFile(localPath, in);
                            in.close();
                            connection.disconnect();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }

                // Same download steps for the title logo, with the same folder guard and its own
                // catch.
                if (!TextUtils.isEmpty(mSettingPref.titleLogo().get())) {
                    try {
                        String localDir = FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) +
                                FileDirUtils.getBaseDir(MainActivity.this);
                        String localPath = localDir + mSettingPref.titleLogo().get();
                        if (isInsideDir(localDir, localPath)) {
                            HttpURLConnection connection = (HttpURLConnection) new URL(file_directory + mSettingPref.titleLogo().get()).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            InputStream in = connection.getInputStream();
                            FileUtils.writeFile(localPath, in);
                            in.close();
                            connection.disconnect();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }

                // Login follows once the settings are stored, whether or not either image arrived.
                toLogin();
    		} else onGetAppSettingFailed();
    	} catch(Exception e) { 
    		Log.e(getClass().getSimpleName(), "mainShopInfoFinished Exception", e);
    		onGetAppSettingFailed();
    	}
		// The progress indicator is hidden after the success path, the non-OK path and the catch,
		// since all three fall through to here.
		showProgress(false, null);
    }
    
    // Overridable hook for a failed settings fetch. By default it still goes to login, and
    // SettingPref keeps whatever was stored before, because nothing was applied.
    protected void onGetAppSettingFailed() {
        toLogin();
    }

    // Canonical paths resolve ., .. and symlinks before comparing. Adding the trailing separator
    // stops /a/b from accepting /a/bc/x. The IOException reaches the caller's catch.
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    protected void toLogin() {
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, currentFragment = new MainLoginFragment_()).commit();
        } catch(IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    // Shows the main screen and then, if the database holds unread bulletins, opens
    // BulletinActivity limited to unread ones and without the list.
    public void mainLoginFinished() {
    	try {
    		getSupportFragmentManager().beginTransaction()
    			.replace(R.id.container, currentFragment = new MainFragment_()).commit();
    	} catch(IllegalStateException ise) { ise.printStackTrace(); }
        // have unread bulletin?
        if(mSQLiteHelper.getUnreadBulletinCount() > 0) {
            Log.e("bulletin", "有未读公告");
            BulletinActivity_.intent(MainActivity.this).extraOnlyUnread(true).extraShowList(false).start();
        }
    }
    
    // Back never pops screens here: it asks for confirmation, and OK quits the whole app through
    // the application, while cancel just closes the dialog.
    @Override public void onBackPressed() {
    	new AlertDialog.Builder(this).setTitle(R.string.comfirm_back_title)
        	.setMessage(R.string.comfirm_back_message)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		@Override public void onClick(DialogInterface dialog, int which) { 
        			mApp.quit(); 
        		} 
        	}).setNegativeButton(android.R.string.cancel, null).show();
    }
    
    // Sends the platform and package name, then compares the returned code with the installed
    // versionCode. With server code 12 and local 11, it goes on to the permission step. With 11,
    // or a missing code read as 0, startup simply continues. For a non-OK reply that marks the
    // shop unavailable, the message is shown and the shop is unbound before continuing. Any
    // exception also continues, so a failed check does not block startup.
    public void checkServerVersion() {
        try {
            CommonResult targetResult = mWebClientHelper.create("app-version/get-last-app-version").put("platform", "Android").put("package_name", mApp.getPackageName()).doPost();
            if(TextUtils.equals("OK", targetResult.getStatus())) {
                PackageInfo localVersion = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
                if(targetResult.getData().optInt("code") > localVersion.versionCode) {
                    checkPermission(targetResult, localVersion);
                } else onCheckServerVersionFinished();
            } else {
                if(WebClientHelper.isShopUnavailable(targetResult)) {
                    showMessage(targetResult.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            mApp.unBindShop();
                            onCheckServerVersionFinished();
                        }
                    });
                } else onCheckServerVersionFinished();
            }
        } catch(PackageManager.NameNotFoundException nnfe) {
            Log.e(getClass().getSimpleName(), "checkServerVersion NameNotFoundException", nnfe);
            onCheckServerVersionFinished();
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "checkServerVersion Exception", e);
            onCheckServerVersionFinished();
        }
    }

    //动态获取权限
    public void checkPermission(final CommonResult targetResult, final PackageInfo localVersion) {
        // Only write-external-storage is asked for. If it is already held, the update offer
        // appears at once; otherwise an explanation dialog comes first and cannot be cancelled by
        // tapping outside.
        final List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final String[] perms = permList.toArray(new String[0]);
        try {
            if (!EasyPermissions.hasPermissions(this, perms)){
                // a refusal goes on to the same offer: the update downloads into the app's own files folder
                mUpdateWithoutPermission = () -> updateDialog(targetResult, localVersion);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.need_write_extenal_storage)
                        .setPositiveButton(R.string.setting_privacy_policy_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 999; the outcome arrives through
                                // onRequestPermissionsResult and EasyPermissions.
                                EasyPermissions.requestPermissions(new PermissionRequest.Builder(MainActivity.this, 999, perms)
                                        .setRationale(R.string.need_write_extenal_storage)
                                        .setPositiveButtonText(R.string.setting_privacy_policy_ok)
                                        .setNegativeButtonText(R.string.setting_privacy_policy_no)
                                        .build());
                            }
                        }).setNegativeButton(R.string.setting_privacy_policy_no, (dialog, which) -> mUpdateWithoutPermission.run())
                        .setCancelable(false).show();
            } else {
                updateDialog(targetResult, localVersion);
            }
        } catch (Exception e) {
            System.out.println("------" + e.getMessage());
            e.printStackTrace();
        }
    }

    // Reads the app_store manifest meta-data (empty by default). When it matches the store named
    // on this line, the check is handed to the JosApps update client; otherwise the server's
    // version data drives the app's own dialog.
    protected void updateDialog(final CommonResult targetResult,final PackageInfo localVersion) {
        if("huawei".equals(MetaDataUtils.getAppMetaDataString(this, "app_store", ""))) {
            JosApps.getAppUpdateClient(this).checkAppUpdate(this, new CheckUpdateCallBack() {
                // Store errors do not stop startup; the flow resumes as after any finished check.
                @Override public void onMarketStoreError(int rtnCode) {
                        onCheckServerVersionFinished();
                }
                @Override public void onUpdateStoreError(int rtnCode) {
                        onCheckServerVersionFinished();
                }
                @Override public void onMarketInstallInfo(Intent intent) {

                }
                @Override
                public void onUpdateInfo(Intent intent) {
                    if (intent != null) {
                        int status = intent.getIntExtra("status", -99); //check update status
                        Log.i(getClass().getSimpleName(), "check update status is:" + status);
                        int rtnCode = intent.getIntExtra("failcause", -99);
                        String rtnMessage = intent.getStringExtra("failreason");
                        boolean isExit = intent.getBooleanExtra("compulsoryUpdateCancel",false);
                        Log.i(getClass().getSimpleName(), "rtnCode = " + rtnCode + "rtnMessage = " + rtnMessage);
                        Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                        if (info instanceof ApkUpgradeInfo) {
                            MainActivity activity = MainActivity.this;
                            if (activity != null) {
                                JosApps.getAppUpdateClient((Context) activity).showUpdateDialog(activity, (ApkUpgradeInfo) info, false);
                            }
                            Log.i(getClass().getSimpleName(), "check update success and there is a new update");
                        }
                        Log.i(getClass().getSimpleName(), "check update isExit=" + isExit);
                        if (isExit) {
                            finish();
                        }
                    }
                }
            });
        } else {
            showUpdateAvailabDialog(targetResult.getData(), localVersion);
        }
    }

    // Resumes startup after the version check: from the register screen it moves on to shop info;
    // otherwise it reruns the loading routing in mainLoadingFinished.
    protected void onCheckServerVersionFinished() {
        if(currentFragment instanceof MainRegisterFragment_) {
            mainRegisterFinished();
        } else mainLoadingFinished();
    }

    // The dialog is built once and reused, so its text and the JSON captured by its buttons come
    // from the first call. The message switches to a mobile-network variant and is filled with the
    // server version's name, the local versionName and the description.
    public void showUpdateAvailabDialog(final JSONObject jsonServerVersion, final PackageInfo localVersion) {
        Log.d(getClass().getSimpleName(), "showUpdateAvailableDialog");
        if(mUpdateAvailableDialog == null) {
            mUpdateAvailableDialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.update_title).setCancelable(false)
                    .setMessage(getString(NetConnectHelper.isUnderMobileNetwork(MainActivity.this) ?
                                    R.string.update_available_mobile_network_alert : R.string.update_available, jsonServerVersion.optString("name"),
                            localVersion.versionName, jsonServerVersion.optString("description")))
                    .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            mProgressDialog = new ProgressDialog(MainActivity.this);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.setTitle(R.string.update_download_title);
                            mProgressDialog.setMessage(MainActivity.this.getString(R.string.update_downloading));
                            // 100 is only a starting scale; downloadFile replaces it with the
                            // response's Content-Length through setMax.
                            mProgressDialog.setMax(100);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.show();
                            // The download runs right inside the click handler. The file name must
                            // match the one installApk opens, and strict_mode equal to 1 makes a
                            // failure or refusal close the activity.
                            downloadFile(jsonServerVersion.optString("apk_url"), "latest.apk", 1 == jsonServerVersion.optInt("strict_mode"));
                        }
                    })
                    .setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // In strict mode, declining the update finishes the activity instead
                            // of continuing startup.
                            if (1 == jsonServerVersion.optInt("strict_mode"))
                                finish();
                            else onCheckServerVersionFinished();
                        }
                    })
                    .create();
        }
        mUpdateAvailableDialog.show();
    }

    // Both stores are updated together so completion detection and the bar's scale agree.
    protected void setMax(int max) {
        mProgressMax = max;
        mProgressDialog.setMax(max);
    }

    // Completion is exact equality. With a Content-Length of 2048, two full 1024-byte reads reach
    // 2048, which dismisses the dialog and starts the install.
    protected void setDialogProgress(int progress) {
        try {
            mProgressDialog.setProgress(progress);
            if (mProgressMax == progress) {
                mProgressDialog.dismiss();
                installApk();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // From Android N on, a plain file URI can't be passed to another app, so a FileProvider
    // content URI under the package name plus .provider is used, with a read grant. Earlier
    // versions get a file URI. The app then quits so the installer can replace it.
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        File apk = new File(getExternalFilesDir(null).getAbsolutePath(), "latest.apk");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(apk);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = getApplicationContext().getPackageName() + ".provider";
            uri = FileProvider.getUriForFile(this, authority, apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        mApp.quit();
    }
    
    // Identity encoding keeps the server from compressing the body, so Content-Length counts the
    // same bytes the loop reads. Only a 200 response downloads; any other code, or an IOException,
    // shows the failure dialog.
    public void downloadFile(final String pathName, final String fileName, final boolean strict_mode) {
        Log.d(getClass().getSimpleName(), "downloadFile: " + pathName);
        try {
            InputStream in = null;
            FileOutputStream out = null;
            HttpURLConnection connection = (HttpURLConnection) new URL(pathName).openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
            if(connection.getResponseCode() == 200) {
                setMax(connection.getContentLength());
                in = connection.getInputStream();
                if(in != null) {
                    File target = new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()), fileName);
                    target.createNewFile();
                    out = new FileOutputStream(target);
                    // Progress is reported after every chunk of up to 1024 bytes.
                    int totalBytes = 0, count;
                    byte buffer[] = new byte[1024];
                    while((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        totalBytes += count;
                        setDialogProgress(totalBytes);
                    }
                    // An unknown length reads as -1, which no running total can equal. So after
                    // the loop, the max is set to the final total and reported again, which
                    // triggers the install.
                    if (connection.getContentLength() < 0) {
                        setMax(totalBytes);
                        setDialogProgress(totalBytes);
                    }
                }
                out.flush();
                if(out != null) out.close();
            } else {
            	showUpdateFailedDialog(strict_mode);
            }
            } finally {
                // Streams are closed and the connection released on every path, and close errors
                // are ignored.
                if (in != null) try { in.close(); } catch (IOException ignored) { }
                if (out != null) try { out.close(); } catch (IOException ignored) { }
                connection.disconnect();
            }
        } catch(IOException e) {
            e.printStackTrace();
            showUpdateFailedDialog(strict_mode);
        }
    }

    // Built once, so the strict_mode seen by its button is the one from the first call. It also
    // dismisses the download progress dialog.
    protected void showUpdateFailedDialog(final boolean strict_mode) {
        if(mUpdateFailedDialog == null) {
            mUpdateFailedDialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.update_title).setMessage(R.string.update_download_failed).setCancelable(false)
                .setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (strict_mode)
                            finish();
                        else onCheckServerVersionFinished();
                    }
                }).create();
        }
        mUpdateFailedDialog.show();
        mProgressDialog.dismiss();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions maps the result onto onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
        ToastUtils.showToast(this, getString(R.string.perms_success));
        // the version check asked for it: go on with that check (the home screen asks with the same code)
        if (!(currentFragment instanceof MainFragment_)) checkServerVersion();
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms) {
        ToastUtils.showToast(this, getString(R.string.perms_failed));
        // A refusal still offers the update, except on the main screen or when no offer was
        // stored.
        if (!(currentFragment instanceof MainFragment_) && mUpdateWithoutPermission != null) mUpdateWithoutPermission.run();
        // After a "don't ask again" refusal, the system prompt can't reappear, so the app settings
        // dialog is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setPositiveButton(R.string.setting_privacy_policy_ok)
                    .setNegativeButton(R.string.setting_privacy_policy_no)
                    .build().show();
        }
    }
}
