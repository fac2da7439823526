/*
 * Login screen for a shop terminal: it checks credentials against the local staff table, then runs
 * a chain of network steps before handing control back to the host activity. When the views are
 * ready it restores the saved username and, within a five-day window, the saved password; if
 * online it pulls the shop's staff list into SQLite and then caches three help pages. A successful
 * login stores the session in preferences and, when online, runs sendLoginLog, then syncBulletin,
 * then syncBulletinFinished on the UI thread. A progress indicator is shown before each chain and
 * hidden when it ends or stops on an error.
 */
package cn.valrolor.shopkeeper.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrolor.shopkeeper.HelpActivity_;
import cn.valrolor.shopkeeper.MainActivity;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.PushPref_;
import cn.valrolor.shopkeeper.util.DeviceInformation;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.NetConnectHelper;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.communication.WebClient;
import com.pridevel.component.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;

@EFragment(resName = "fragment_main_login")
public class MainLoginFragment extends BaseFragment{
    @App
    MainApplication mApp;
    @Pref
    InterfacePref_ mInterfacePref;
    @Pref
    AppPref_ mAppPref;
    @Pref
    HelpPref_ mHelpPref;
    @Pref
    PushPref_ mPushPref;
    @Bean
    SQLiteHelper mSQLiteHelper;
    @Bean
    DeviceInformation mDeviceInformation;
    @Bean
    WebClientHelper mWebClientHelper;
    @ViewById(resName = "edittext_username")
    EditText mUsernameView;
    @ViewById(resName = "edittext_password")
    EditText mPasswordView;
    @ViewById(resName = "checkbox_remember_password")
    CheckBox mRemenberPasswordView;
    @ViewById(resName = "privacy_policy")
    TextView mPrivacyPolicy;
    @ViewById(resName = "version_info")
    TextView mVersionInfo;

    @AfterViews
    protected void afterViews(){
        // When the app_store metadata is absent, the empty-string default matches nothing, so the
        // link stays GONE and takes no space.
        mPrivacyPolicy.setVisibility(mApp.getPackageName().contains(".ruyi")&&MetaDataUtils.getAppMetaDataString
                (getContext(),"app_store","").contains("huawei")?View.VISIBLE:View.GONE); // 仅如意包且华为应用市场渠道显示隐私政策
        mVersionInfo.setText(getString(R.string.setting_about_us2,DeviceInformation.getAppVersionName(getContext()),
                DeviceInformation.getAppVersionCode(getContext())));

        mUsernameView.setText(mAppPref.username().get());
        // A zero timestamp means the box was unchecked at the last login, because the unchecked
        // branch of onLogin writes 0.
        if(mAppPref.rememberPasswordTime().get()>0){
            mRemenberPasswordView.setChecked(true);
            // 432000000 ms is 5 × 24 × 3600 × 1000, so five days; after that the box stays ticked
            // but the password field is left empty.
            if(System.currentTimeMillis()-mAppPref.rememberPasswordTime().get()<=432000000) // 记住密码时间小于5天
                mPasswordView.setText(mAppPref.password().get());
        }

        // The progress shown here is hidden by syncUsers on failure or by cacheHelp when it ends;
        // offline, nothing is shown and no sync runs.
        if(NetConnectHelper.isNetworkAvailable(getActivity())){ // 有网络连接
            showProgress(true,R.string.loading);
            syncUsers();
        }
    }

    /**
     * The subclass moves this onto a background thread, so it must only post UI work through
     * showMessage/showProgress.
     */
    @Background
    protected void syncUsers(){
        CommonResult result;
        try {
            result = mWebClientHelper.create("shop/get-shop-user").doPost();
            // Only an OK status replaces staff rows; a null or empty array skips the sync and
            // keeps the existing local list.
            if(TextUtils.equals(result.getStatus(),"OK")){
                JSONArray jArray = result.getDataArray();
                if(jArray!=null&&jArray.length()>0){
                    ArrayList<ShopUserInfo> shopUsers = new ArrayList<ShopUserInfo>();
                    ShopUserInfo shopUser;
                    for(int i=0;i<jArray.length();i++){
                        try {
                            // A malformed entry is logged and skipped, so one bad record does not
                            // drop the rest.
                            shopUser = new ShopUserInfo().parseJSON(jArray.getJSONObject(i)); // 转换为JSONObject再Parse
                            // The server records carry no shop identity, so each one is stamped
                            // with the currently bound shop from preferences.
                            shopUser.setShopID(mInterfacePref.shopID().get());
                            shopUser.setShopName(mInterfacePref.shopName().get());
                            shopUser.setPinCode(mInterfacePref.pinCode().get());
                            shopUser.setIdentificationNum("");
                            shopUsers.add(shopUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // 同步员工列表
                    mSQLiteHelper.syncShopUser(shopUsers);
                }

                // cacheHelp is what hides the progress indicator on this path.
                cacheHelp();
            }else{
                // For an unusable shop, confirming the dialog unbinds and restarts the app; help
                // pages are not cached and the progress is hidden at once.
                if(WebClientHelper.isShopUnavailable(result)){
                    showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mApp.unBindShop();
                            mApp.restart(getActivity());
                        }
                    }); // 店铺无效则解除绑定重启
                    showProgress(false,null);
                }else{
                    // Any other server error still refreshes the help cache, which also ends the
                    // progress.
                    cacheHelp();
                }
            }
        } catch (Exception e) {
            // An exception skips the help cache, so the progress must be hidden here.
            Log.e(getClass().getSimpleName(),"syncUsers Exception",e);
            showProgress(false,null);
        }
    }

    /**
     * Each page that comes back non-empty overwrites its stored copy; an empty reply keeps the
     * previous copy. An exception aborts the remaining fetches, but the progress is still hidden
     * at the end.
     */
    @Background
    protected void cacheHelp() {
        try {
            String serverUrl="http://" + mInterfacePref.serverUrl().get() + FileDirUtils.getRemoteHelpDir(getActivity());
            String value;
            value = new WebClient(3000).doGet(serverUrl + "user_guide.html");
            if(!TextUtils.isEmpty(value))
                mHelpPref.edit().instruction().put(value).apply();
            value = new WebClient(3000).doGet(serverUrl + "contact.html");
            if(!TextUtils.isEmpty(value))
                mHelpPref.edit().contact().put(value).apply();
            value = new WebClient(3000).doGet(serverUrl + "order_rule.html");
            if(!TextUtils.isEmpty(value))
                mHelpPref.edit().orderRule().put(value).apply();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),"cacheHelp Exception",e);
        }
        showProgress(false,null);
    }

    @Click(resName = "button_ok")
    protected void onLogin(final View btn){
        // The button stays disabled on success while the network chain runs and is re-enabled only
        // on the failure branches, which blocks repeated taps.
        btn.setEnabled(false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btn.getWindowToken(),0);
        // The count has three meanings: positive means staff exist, negative means the database is
        // not ready, zero means no staff list is synced for this shop.
        int userCount = mSQLiteHelper.getUserCount();
        if(userCount>0){
            // A positive return is the matched user's id, checked only within the bound shop.
            int userID = mSQLiteHelper.checkLogin(mUsernameView.getText().toString(),
                    mPasswordView.getText().toString(), mInterfacePref.shopID().get());
            if(userID>0){ // 用户验证成功
                mAppPref.edit().loginTime().put(new Date().getTime()).loginUserID().put(userID).loginUserName()
                        .put(mUsernameView.getText().toString()).apply();
                if(mRemenberPasswordView.isChecked()){ // 记住密码
                    mAppPref.edit().username().put(mUsernameView.getText().toString()).password().
                            put(mPasswordView.getText().toString()).apply();
                    // The stamp is reset only when it is older than five days or still 0, so the
                    // window counts from the first remembered login. Example: remembered on day 0,
                    // a login on day 3 keeps the day-0 stamp and the prefill expires on day 5; a
                    // login on day 6 stamps day 6.
                    if(System.currentTimeMillis()-mAppPref.rememberPasswordTime().get()>432000000){ // 记住密码时间大于5天
                        mAppPref.edit().rememberPasswordTime().put(System.currentTimeMillis()).apply();
                    }
                }else{
                    // Clearing the password and zeroing the stamp makes afterViews leave the box
                    // unticked next time.
                    mAppPref.edit().username().put(mUsernameView.getText().toString()).password().put("").
                            rememberPasswordTime().put(0L).apply();
                }

                if(NetConnectHelper.isNetworkAvailable(getActivity())){ // 有网络连接
                    showProgress(true,R.string.loading);
                    sendLoginLog();
                }else{
                    // Offline, the log and bulletin sync are skipped and the login completes at
                    // once.
                    syncBulletinFinished();
                }
            }else{ // 用户验证失败
                btn.setEnabled(true);
                showMessage(R.string.main_login_failed);
            }
        }else if(userCount<0){ //  数据库未就绪
            btn.setEnabled(true);
            showMessage(R.string.main_login_db_not_prepared);
        }else{ // 该店铺未同步员工列表
            btn.setEnabled(true);
            showMessage(R.string.main_login_no_shop_user);
        }
    }

    @Background
    protected void sendLoginLog(){
        CommonResult result;
        try {
            result = mWebClientHelper.create("shop/termina_log").
                    put("login_user_id", mUsernameView.getText().toString()).
                    put("soft_version", mDeviceInformation.getAppInfo()).doPost();
            if(TextUtils.equals(result.getStatus(),"OK")){
                // An OK reply that carries an error code shows the server message, and the
                // bulletin sync waits until the dialog is dismissed. All other outcomes, including
                // exceptions, go straight to syncBulletin, so the login log never blocks login.
                if(!TextUtils.isEmpty(result.getErrorCode())){
                    showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            syncBulletin();
                        }
                    });
                }else{
                    syncBulletin();
                }
            }else{
                syncBulletin();
            }
        }catch (Exception e1){
            Log.e(getClass().getSimpleName(),"sendLoginLog Exception",e1);
            syncBulletin();
        }
    }

    @Background
    protected void syncBulletin(){
        CommonResult result;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // With no stored bulletins, the request asks for announcements after this point, 60
            // days before now.
            cal.add(Calendar.DAY_OF_MONTH, -60); // 默认同步60天前数据
            String afterTime = Formatter.dateTime.format(cal.getTime());
            ArrayList<BulletinInfo> bulletins = mSQLiteHelper.getBulletinInfo(false);
            // When bulletins exist, the first stored one's publish time replaces the 60-day
            // default as after_time.
            if (bulletins.size() > 0) // 如果有记录，则取第一条的发布时间
                afterTime = bulletins.get(0).getPublished();

            result = mWebClientHelper.create("announcement/get-announcement-info").
                    put("after_time", afterTime).doPost();
            if(TextUtils.equals(result.getStatus(),"OK")) {
                mSQLiteHelper.syncBulletin(result.getDataArray());
                syncBulletinFinished();
            }else if(WebClientHelper.isShopUnavailable(result)){
                showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mApp.unBindShop();
                        mApp.restart(getActivity());
                    }
                });
                showProgress(false,null);
            } else {
                // Any other failure prefixes the server message, and dismissing it still completes
                // the login.
                showMessage(getSupportString(R.string.main_login_get_bulletin_failed) + result.getErrorMsg
                        (), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        syncBulletinFinished();
                    }
                });
            }

        }catch (Exception e){
            Log.e(getClass().getSimpleName(),"syncBulletin Exception",e);
            // An exception also lets the login complete once its message is dismissed.
            showMessage(e.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    syncBulletinFinished();
                }
            });
        }
    }

    @UiThread
    protected void syncBulletinFinished(){
        showProgress(false,null);
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).mainLoginFinished();
        }
    }

    @Click(resName = "privacy_policy")
    protected void privacyPolicy(){
        // Opens the help screen with the privacy-policy title resource as an extra.
        HelpActivity_.intent(getContext()).extraTitleResID(R.string.setting_privacy_policy).start();
    }
}
