/*
 * Home screen for a shop account: afterViews pads the top bar and menu grid around the status bar
 * and fills the user name, the contract entry and the count of stored accounts. Each onResume
 * re-queries the server for shop info and four badge counts, then warns when no shop address is
 * stored. Each load method posts to one endpoint through mWebClientHelper, checks for status "OK",
 * and passes the number to a setup method that shows its badge only when the count is positive.
 * loadShopInfo saves shop data into mInterfacePref before setupTopbar renders from those
 * preferences. The remaining methods open other screens; the order menu is reached only after a
 * storage-permission check.
 */
package cn.valrolor.shopkeeper.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valrolor.shopkeeper.BulletinActivity_;
import cn.valrolor.shopkeeper.ChangeAddressActivity_;
import cn.valrolor.shopkeeper.DiscoverActivity_;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.MonthReportListActivity_;
import cn.valrolor.shopkeeper.OrderMenuActivity_;
import cn.valrolor.shopkeeper.QuestionsAndNotificationsActivity_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.SettingActivity_;
import cn.valrolor.shopkeeper.ShopWebActivity_;
import cn.valrolor.shopkeeper.SwitchAccountActivity_;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.PrefUtils;
import cn.valrolor.shopkeeper.util.ScreenUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainFragment extends BaseFragment {

    /**
     * Decoded title logo, kept so onDestroy can detach and recycle it; it stays null when no logo
     * file was found.
     */
    private Bitmap mImageBitmap;

    SQLiteHelper mSQLiteHelper;

    SettingPref_ mSettingPref;

    AppPref_ mAppPref;

    InterfacePref_ mInterfacePref;

    TextView mCountTextView;

    TextView mBillCountTextView;

    TextView mContractCountTextView;

    TextView mMonthReportCountTextView;

    View mTopBarView;

    protected ImageView mTitleImage;

    TextView mShopInfoView;

    TextView mShopNameView;

    ViewGroup mInfoLinkView;

    TextView mInfoLinkTextView;

    WebClientHelper mWebClientHelper;

    protected void afterViews() {
        // Offsets the top bar's content by the status bar height and gives the menu grid the same
        // amount of bottom padding.
        mTopBarView.setPadding(0, ScreenUtils.getStatusBarHeight(getContext()), 0, 0);
        mMenuGridView.setPadding(0, 0, 0, ScreenUtils.getStatusBarHeight(getContext()));
        mShopUser.setText(mAppPref.username().get());
        // The contract entry is hidden whenever the stored e-sign URL is empty.
        mContractView.setVisibility(TextUtils.isEmpty(mInterfacePref.eSignUrl().get()) ? View.GONE : View.VISIBLE);
        // The badge shows the number of rows in the shop-user cursor; the cursor is closed right
        // after counting.
        Cursor cursor = mSQLiteHelper.getShopUsersCursor();
        mSwitchLoginCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
    }

    @Override
    public void onDestroy() {
        // The bitmap is detached from the ImageView before it is recycled, so the view is never
        // left drawing a recycled bitmap.
        if (mImageBitmap != null) {
            mTitleImage.setImageBitmap(null);
            mImageBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public String getSupportString(int resId, Object... formatArgs) {
        return super.getSupportString(resId, formatArgs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These calls run in order on the calling thread; each catches its own exceptions, so one
        // failed request does not stop the ones after it.
        loadShopInfo();
        loadQACount();
        loadBillCount();
        loadContractCount();
        loadMonthReportConfirmedCount();
        // An empty value and the literal text "null" both count as no address; either case shows a
        // dialog whose OK button opens ChangeAddressActivity_.
        if (TextUtils.isEmpty(mInterfacePref.shopAddress().get())
                || "null".equals(mInterfacePref.shopAddress().get())) {
            new AlertDialog.Builder(getContext()).setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.change_address_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChangeAddressActivity_.intent(getContext()).start();
                        }
                    }).show();
        }
    }

    protected void loadShopInfo() {
        try {
            // Shop data is saved only when the status is "OK"; otherwise the preferences keep
            // their earlier values, which setupTopbar still renders.
            CommonResult result = mWebClientHelper.create("shop/get-shop-info").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                PrefUtils.saveShopInfo(mInterfacePref, result.getData());
                if (mApp.getPackageName().contains(".ruyi.ys")) { // 演示版校验
                    // testShops holds a JSON array of allowed shop codes; malformed JSON throws,
                    // is logged below, and setupTopbar still runs.
                    JSONArray array = new JSONArray(mSettingPref.testShops().get());
                    boolean isTestShop = false;
                    // Example: with testShops ["A1","B2"] and shopCode "B2", the second element
                    // matches, isTestShop becomes true and the loop stops; with no match, the
                    // dialog's confirm unbinds the shop and restarts the app.
                    for (int i = 0; i < array.length(); i++) {
                        if (mInterfacePref.shopCode().get().equals(array.optString(i))) {
                            isTestShop = true;
                            break;
                        }
                    }
                    if (!isTestShop) {
                        showMessage("演示版仅用于测试门店！点击确认将自动注销。", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mApp.unBindShop();
                                mApp.restart(getActivity()); // 注销
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loadShopInfo Exception", e);
        }
        // Placed after the try block so the top bar is drawn even when the request fails or
        // throws.
        setupTopbar();
    }

    protected void loadBillCount() {
        try {
            CommonResult result = mWebClientHelper.create("bill/get-unpay-bill-count").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // The badge shows the sum of count and old_count; optInt yields 0 for a missing
                // key, so {count:2} gives 2 and {count:2, old_count:3} gives 5.
                setupBillCount(result.getData().optInt("count") + result.getData().optInt("old_count"));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loadBillCount Exception", e);
        }
    }

    protected void setupBillCount(int bill_count) {
        // Returns early while the badge view is null, for example before views are bound, so a
        // count arriving then is dropped.
        if (mBillCountTextView == null) {
            return;
        }
        mBillCountTextView.setText(String.valueOf(bill_count));
        // A count of zero or less hides the badge instead of showing "0".
        mBillCountTextView.setVisibility(bill_count > 0 ? View.VISIBLE : View.GONE);
    }

    protected void loadQACount() {
        try {
            CommonResult result = mWebClientHelper.create("qacenter/get-question-unread-count").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // unread_cnt defaults to 0 when absent, which hides the badge.
                setupQACount(result.getData().optInt("unread_cnt"));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loadQACount Exception", e);
        }
    }

    protected void setupQACount(int unread_cnt) {
        if (mCountTextView == null) {
            return;
        }
        mCountTextView.setText(String.valueOf(unread_cnt));
        mCountTextView.setVisibility(unread_cnt > 0 ? View.VISIBLE : View.GONE);
    }

    protected void loadContractCount() {
        try {
            CommonResult result = mWebClientHelper.create("sign/get-unsign-count").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // unsign_cnt defaults to 0 when absent, which hides the badge.
                setupContractCount(result.getData().optInt("unsign_cnt"));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loadContractCount Exception", e);
        }
    }

    protected void setupContractCount(int unsign_cnt) {
        if (mContractCountTextView == null) {
            return;
        }
        mContractCountTextView.setText(String.valueOf(unsign_cnt));
        mContractCountTextView.setVisibility(unsign_cnt > 0 ? View.VISIBLE : View.GONE);
    }

    protected void loadMonthReportConfirmedCount() {
        try {
            CommonResult result = mWebClientHelper.create("erp-ruyi/get-confirmed-count").doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // confirmed_cnt defaults to 0 when absent, which hides the badge.
                setupMonthReportConfirmedCount(result.getData().optInt("confirmed_cnt"));
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "loadMonthReportConfirmedCount Exception", e);
        }
    }

    protected void setupMonthReportConfirmedCount(int confirmed_cnt) {
        if (mMonthReportCountTextView == null) {
            return;
        }
        mMonthReportCountTextView.setText(String.valueOf(confirmed_cnt));
        mMonthReportCountTextView.setVisibility(confirmed_cnt > 0 ? View.VISIBLE : View.GONE);
    }

    protected void setupTopbar() {
        try {
            // A positive title_image_height_weight resource selects the logo layout with image and
            // shop name; zero or less selects the text summary with the info link.
            if (getResources().getInteger(R.integer.title_image_height_weight) > 0) {
                if (!TextUtils.isEmpty(mSettingPref.titleLogo().get())) {
                    // The path joins the storage dir, base dir and logo file name by plain string
                    // concatenation, so any separators must already be part of those values.
                    File image = new File(FileDirUtils.getPrimaryExternalStorageDir(getActivity().getApplicationContext())
                            + FileDirUtils.getBaseDir(getContext()) + mSettingPref.titleLogo().get());

                    // When the file is missing, the title image is left unchanged and mImageBitmap
                    // keeps its earlier value.
                    if (image.exists()) {
                        mImageBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                        mTitleImage.setImageBitmap(mImageBitmap);
                    }
                }
                mShopNameView.setText(mInterfacePref.shopName().get());
            } else {
                int reimbursePaySetting = mInterfacePref.shopPaySetting().get();
                String payPlan;
                // Pay settings 1, 2 and 3 map to their own strings; any other value, 0 included,
                // uses the fourth string.
                switch (reimbursePaySetting) {
                    case 1:
                        payPlan = getSupportString(R.string.main_menu_shop_pay_setting_one);
                        break;
                    case 2:
                        payPlan = getSupportString(R.string.main_menu_shop_pay_setting_two);
                        break;
                    case 3:
                        payPlan = getSupportString(R.string.main_menu_shop_pay_setting_three);
                        break;
                    default:
                        payPlan = getSupportString(R.string.main_menu_shop_pay_setting_four);
                        break;
                }
                // Format arguments are passed in this order: shop name, shop code, pay plan text,
                // order cycle.
                mShopInfoView.setText(getSupportString(R.string.main_menu_shop_info,
                        mInterfacePref.shopName().get(),
                        mInterfacePref.shopCode().get(),
                        payPlan, mInterfacePref.orderCycle().get()));
                if (!TextUtils.isEmpty(mSettingPref.info_link().get())) {
                    // info_link is a JSON object with "text" and "url"; optString gives "" for a
                    // missing key, and malformed JSON throws before the link's visibility is
                    // changed.
                    final JSONObject infoLink = new JSONObject(mSettingPref.info_link().get());
                    mInfoLinkTextView.setText(infoLink.optString("text"));
                    mInfoLinkView.setOnClickListener((view) -> {
                        // The click opens the stored URL with ACTION_VIEW, leaving the choice of
                        // handling app to the system.
                        Intent action = new Intent(Intent.ACTION_VIEW);
                        action.setData(Uri.parse(infoLink.optString("url")));
                        startActivity(action);
                    });
                    mInfoLinkView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void switchAccount() {
        SwitchAccountActivity_.intent(this).start();
    }

    protected void toOrderMenu() {
        // The order menu opens only through the permission check below.
        checkPermission();
    }

    protected void checkPermission() {
        // Only the external-storage write permission is checked.
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] perms = list.toArray(new String[]{});
        try {
            boolean hasPermissions = EasyPermissions.hasPermissions(getActivity(), perms);
            // Without the permission, a non-cancelable dialog explains the need; OK starts an
            // EasyPermissions request with code 999, No only closes it, and the order menu is not
            // opened in either case.
            if (!hasPermissions) {
                new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setMessage(R.string.need_write_extenal_storage)
                        .setPositiveButton(R.string.setting_privacy_policy_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EasyPermissions.requestPermissions(new PermissionRequest.Builder(getActivity(), 999, perms)
                                        .setRationale(R.string.need_write_extenal_storage)
                                        .setPositiveButtonText(R.string.setting_privacy_policy_ok)
                                        .setNegativeButtonText(R.string.setting_privacy_policy_no)
                                        .build());
                            }
                        })
                        .setNegativeButton(R.string.setting_privacy_policy_no, null)
                        .setCancelable(false)
                        .show();
            } else {
                // Reached only when the permission is already held.
                OrderMenuActivity_.intent(this).start();
            }
        } catch (Exception ex) {
            // Failures are printed to standard output and the stack trace; the user is not
            // notified.
            System.out.println("------" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void toMonthReportMenu() {
        MonthReportListActivity_.intent(this).start();
    }

    protected void toBulletin() {
        BulletinActivity_.intent(this).start();
    }

    protected void toSetting() {
        SettingActivity_.intent(getActivity()).start();
    }

    protected void toQuestions() {
        QuestionsAndNotificationsActivity_.intent(getActivity()).start();
    }

    protected void toContracts() {
        ShopWebActivity_.intent(getActivity()).extraTitleRes(R.string.main_menu_contracts).start();
    }

    protected void toStock() {
        Toast.makeText(getActivity(), R.string.main_menu_to_be_complete, Toast.LENGTH_SHORT).show();
    }

    protected void toShopWeb() {
        ShopWebActivity_.intent(getActivity()).start();
    }

    protected void toDiscover() {
        DiscoverActivity_.intent(getActivity()).start();
    }

    /**
     * Used by loadShopInfo for the package-name check and, on a failed test-shop check, to unbind
     * the shop and restart the app.
     */
    MainApplication mApp;
    protected TextView mShopUser;
    protected TextView mSwitchLoginCount;
    View mMenuGridView;
    View mContractView;

}
