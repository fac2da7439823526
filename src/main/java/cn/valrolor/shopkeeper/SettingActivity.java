/*
 * Settings screen for a shop account. It shows the app version, a recommend-number toggle and the
 * cache size, opens help and account screens, and logs the shop out. Logout starts in the confirm
 * dialog, which deletes the current shop user locally and checks whether any others remain.
 * processLogout then unbinds the device on the server and either switches to the next stored shop
 * user through toNextUser or restarts the app. The static helpers walk directories recursively to
 * total and delete cache files, and format byte counts as KB, MB, GB or TB.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.DeviceInformation;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.NetConnectHelper;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;

import java.io.File;
import java.math.BigDecimal;

public class SettingActivity extends BaseActivity {

    MainApplication mApp;
    WebClientHelper mWebClientHelper;
    Topbar mTopbar;
    ViewGroup mSettingBankInfo;
    TextView mAboutUS, mSettingRecommendNum, mDataSize, mPrivacyPolicy;
    AppPref_ mAppPref;
    InterfacePref_ mInterfacePref;

    SQLiteHelper mSQLiteHelper;

    /**
     * Read from app meta-data in afterViews; when false, the about-us label uses its alternate
     * text and showAboutUs does nothing.
     */
    private boolean isShowAboutMe = true;
    protected void afterInject() {
        mApp.registerActivity(this);
    }

    protected void afterViews() {
        isShowAboutMe = MetaDataUtils.getAppMetaDataBoolean(this, "show_about_me", true);//是否显示关于我们
        // The privacy policy entry is shown only for package names containing the substring tested
        // here.
        mPrivacyPolicy.setVisibility(mApp.getPackageName().contains(".ruyi") ? View.VISIBLE : View.GONE);
        // Both format strings receive the version name and the version code as arguments.
        mAboutUS.setText(getString(isShowAboutMe ? R.string.setting_about_us : R.string.setting_about_us2,
                DeviceInformation.getAppVersionName(this), DeviceInformation.getAppVersionCode(this)));
        // The label names the action a tap will take: hide while the number is shown, show while
        // it is hidden.
        mSettingRecommendNum.setText(mAppPref.show_recommend_num().get() ? R.string.setting_hide_recommend_num : R.string.setting_show_recommend_num);
        refreshCacheSize();

    }
    protected void refreshCacheSize() {
        try {
            // Totals the app's cache folders plus the base folder and the "/Trinea" folder on
            // primary external storage. Any failure leaves the previous text in place.
            mDataSize.setText("( "+getTotalCacheSize(this, new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + FileDirUtils.getBaseDir(this)) ,new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + "/Trinea")) +" )");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void changeAddress() {
        ChangeAddressActivity_.intent(this).start();
    }

    protected void openBankInfo() {
        // Each help entry opens the same help screen, told apart only by the title resource it
        // passes.
        HelpActivity_.intent(this).extraTitleResID(R.string.setting_bank_info).start();
    }

    protected void openInstruction() {
        HelpActivity_.intent(this).extraTitleResID(R.string.setting_instruction).start();
    }
    protected void openOrderRules() {
        HelpActivity_.intent(this).extraTitleResID(R.string.setting_order_rules).start();
    }

    protected void openContact() {
        HelpActivity_.intent(this).extraTitleResID(R.string.setting_contact).start();
    }

    protected void openChangePassword() {
        // Changing the password needs the network; without it, only a message is shown.
        if (NetConnectHelper.isNetworkAvailable(this)) {
            ChangePasswordActivity_.intent(this).start();
        } else {
            showMessage(R.string.internet_error);
        }
    }

    protected void toggleRecommendNum() {
        // Flips the stored flag with apply and reads it back for the label; apply updates the
        // in-memory preferences at once, so the read sees the new value.
        mAppPref.edit().show_recommend_num().put(!mAppPref.show_recommend_num().get()).apply();
        mSettingRecommendNum.setText(mAppPref.show_recommend_num().get() ? R.string.setting_hide_recommend_num : R.string.setting_show_recommend_num);
    }

    protected void clearCache() {
        // Clears the in-memory images, the local database data and the two external folders. The
        // app cache folders that refreshCacheSize also counts are not deleted here.
        mApp.releaseImageCache();
        mSQLiteHelper.clearData();
        deleteDir(new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + FileDirUtils.getBaseDir(this)));
        deleteDir(new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + "/Trinea"));
        refreshCacheSize();
        showMessage(R.string.setting_cleared_cache);
    }

    protected void switchLogin() {
        SwitchAccountActivity_.intent(this).exitToRegister(false).start();
    }

    protected void logout() {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setMessage(R.string.logout)
                .setPositiveButton(R.string.continue_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true, R.string.processing);
                        // Removes the current shop's stored user first, so the cursor below sees
                        // only the other shops.
                        mSQLiteHelper.deleteShopUser(mInterfacePref.shopID().get());
                        Cursor cursor = mSQLiteHelper.getShopUsersCursor();
                        // A fresh cursor is after the last row only when it is empty, so hasNext
                        // is true only while another shop user remains. For example, two bound
                        // shops leave one row and lead to a switch.
                        boolean hasNext = !cursor.isAfterLast();
                        cursor.close();
                        processLogout(hasNext);
                    }
                })
                .setNegativeButton(R.string.back, null)
                .show();
    }

    protected void processLogout(boolean toNext) {
        // All bound shops share one distributor, so the hand-over to the next shop keeps its
        // addresses after the unbind has cleared them.
        InterfacePref_.InterfacePrefEditor_ distributor = mInterfacePref.edit()
                .serverUrl().put(mInterfacePref.serverUrl().get())
                .baseServerUrl().put(mInterfacePref.baseServerUrl().get())
                .accountID().put(mInterfacePref.accountID().get())
                .enterpriseID().put(mInterfacePref.enterpriseID().get());
        try {
            // Unbinds this device from the shop on the server; the outcome decides between
            // switching, restarting and showing a failure.
            CommonResult result = mWebClientHelper.create("shop/unbind-device").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                mApp.unBindShop();
                showProgress(false, null);
                if (toNext) {
                    // The distributor addresses are written back only when moving on to another
                    // shop; the restart path leaves them unapplied.
                    distributor.apply();
                    toNextUser();
                } else {
                    mApp.restart(this);
                }
            } else if (WebClientHelper.isShopUnavailable(result)) {
                mApp.unBindShop();
                showProgress(false, null);
                if (toNext) {
                    distributor.apply();
                    toNextUser();
                } else {
                    mApp.restart(this);
                }
            } else if ("ERR130".equals(result.getErrorCode())){
                mApp.unBindShop();
                showProgress(false, null);
                if (toNext) {
                    distributor.apply();
                    toNextUser();
                } else {
                    mApp.restart(this);
                }
            }else {
                // Any other status leaves the shop bound locally and shows the failure text.
                showProgress(false, getString(R.string.setting_logout_failed));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "processLogout Exception", e);
            showProgress(false, getString(R.string.setting_logout_failed));
        }
    }

    protected void toNextUser() {
        Cursor cursor = mSQLiteHelper.getShopUsersCursor();
        // An empty table leads to an app restart.
        if (cursor.isAfterLast()) {
            cursor.close();
            mApp.restart(this);
        }
        // The first stored row becomes the next account, and this screen finishes before the
        // switch.
        cursor.moveToFirst();
        ShopUserInfo user = new ShopUserInfo();
        user.parseCursor(cursor);
        cursor.close();
        finish();
        mApp.switchAccount(this, user);
    }

    protected void showAboutUs() {
        if (isShowAboutMe) {
            View view = View.inflate(this, R.layout.dialog_text, null);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            TextView text_address = (TextView) view.findViewById(R.id.text_address);
            TextView text_tel = (TextView) view.findViewById(R.id.text_tel);
            text_name.setText(R.string.setting_about_us_name);
            text_address.setText(R.string.setting_about_us_address);
            text_tel.setText(R.string.setting_about_us_tel);
            new AlertDialog.Builder(this).
                    setIcon(R.mipmap.ic_launcher).
                    setTitle(R.string.app_name).
                    setView(view).
                    setPositiveButton(android.R.string.ok, null).
                    show();
        }
    }

    /**
     * Sums the internal cache folder, the external one only while external storage is mounted, and
     * each extra folder, then formats the total. For example, 1,048,576 + 524,288 bytes gives
     * "1.50MB".
     */
    public static String getTotalCacheSize(Context context , File... files) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        for ( File dir:files ) {
            cacheSize += getFolderSize(dir);
        }

        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        // Removes the cache folders themselves along with their contents, and ignores whether that
        // succeeded.
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Works depth-first, removing children before their folder. The first child that cannot be
     * deleted stops the walk, returns false and leaves the rest in place. A plain file is deleted
     * directly.
     */
    private static boolean deleteDir(File dir) {

        if (dir!= null&&dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }


    public static long getFolderSize(File file) throws Exception {
        long size = 0;
        try {
            // listFiles gives null for a plain file or an unreadable folder, which then adds
            // nothing.
            File[] fileList = file.listFiles();
            if(fileList !=null){
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        size = size + getFolderSize(fileList[i]);
                    } else {
                        size = size + fileList[i].length();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed, and the total counted so far is returned.
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Divides by 1024 per unit and rounds half-up to two decimals at the first unit whose value is
     * below 1024. For example, 1536 bytes gives "1.50KB", and anything under 1024 bytes gives
     * "0KB".
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;

        if (kiloByte < 1) {
            return "0KB";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString rounds the printed decimal, such as 1.5, rather than
            // the exact binary value of the double.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // Sizes past the gigabyte range are all shown in TB, with no larger unit.
        return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }


    protected void privacyPolicy() {
        HelpActivity_.intent(this).extraTitleResID(R.string.setting_privacy_policy).start();
    }
}
