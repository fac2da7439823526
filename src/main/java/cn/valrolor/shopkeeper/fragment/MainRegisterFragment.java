/*
 * Drives device registration: it presets the account and enterprise IDs from manifest meta-data,
 * gets a validation code for a phone number, then registers the device and stores the returned pin
 * code in preferences. Before each server request it calls mApp.getAPIAddressProgress with the
 * account ID text and three callbacks; only the first one continues the flow, and the second also
 * flags the account ID as invalid. Network work runs in @Background methods and view updates in
 * @UiThread methods. mShopID carries the shop chosen or returned while getting a code into the
 * later register request, and the "countDown" background task is cancelled once registration
 * succeeds.
 */
package cn.valrolor.shopkeeper.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrolor.shopkeeper.DiscoverActivity_;
import cn.valrolor.shopkeeper.HelpActivity_;
import cn.valrolor.shopkeeper.MainActivity;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.DeviceInformation;
import cn.valrolor.shopkeeper.util.MetaDataUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseFragment;
import com.pridevel.util.PatternUtils;
import com.pridevel.view.ProgressWebView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * AndroidAnnotations generates the subclass MainRegisterFragment_, which injects the annotated
 * fields and binds the click, focus and text handlers, so that generated class is the one to
 * instantiate.
 */
@EFragment(R.layout.fragment_main_register)
public class MainRegisterFragment extends BaseFragment {

    @App
    MainApplication mApp;

    @Bean
    DeviceInformation mDeviceInformation;

    @Bean
    SQLiteHelper mSQLiteHelper;

    @Bean
    WebClientHelper mWebClientHelper;

    @Pref
    InterfacePref_ mInterfacePref;

    @Pref
    AppPref_ mAppPref;

    @ViewById(R.id.frame_acount_id)
    ViewGroup mAccountIDViewGroup;

    @ViewById(R.id.textview_acount_id_divider)
    View mAccountIDDividerView;

    @ViewById(R.id.edittext_acount_id)
    EditText mAccountIDView;

    @ViewById(R.id.edittext_tel)
    EditText mTelView;

    @ViewById(R.id.edittext_activation_code)
    EditText mActivationCodeView;

    @ViewById(R.id.btn_get_activation_code)
    Button mGetCodeView;

    @ViewById(R.id.btn_reg)
    Button mRegView;

    @ViewById(R.id.textview_contact_sales)
    TextView mContactSalesView;

    @ViewById(R.id.textview_discover)
    TextView mDiscoverView;

    @ViewById(R.id.textview_version_info)
    TextView mVersionInfo;

    @ViewById(R.id.checkbox_privacy_policy)
    CheckBox mCheckBoxPrivacyPolicy;

    @ViewById(R.id.textview_privacypolicy)
    TextView mPrivacyPolicy;

    /**
     * Set from the validation-code response or from the shop picked in the list dialog, and sent
     * as shop_id on registration; it stays null if no code was fetched in this fragment instance.
     */
    private String mShopID;

    @AfterViews
    protected void afterViews() {
        // the privacy policy checkbox is only shown when the package name contains ".ruyi"
        mCheckBoxPrivacyPolicy.setVisibility(mApp.getPackageName().contains(".ruyi") ? View.VISIBLE : View.GONE);
        mPrivacyPolicy.setVisibility(mApp.getPackageName().contains(".ruyi") ? View.VISIBLE : View.GONE);
        // The version label is filled with both the version name and the version code from
        // DeviceInformation.
        mVersionInfo.setText(getString(R.string.setting_about_us2, DeviceInformation.getAppVersionName(getContext()), DeviceInformation.getAppVersionCode(getContext())));

        // 为了实现便捷设置，可以在AndroidManifest.xml里设置一些meta-data
        String presetAccountID = MetaDataUtils.getAppMetaDataString(getActivity(), "account_id", "");
        // Both lookups default to "", so a missing meta-data key gives an empty string, which
        // later skips the preset block.
        String presetEnterpriseID = MetaDataUtils.getAppMetaDataString(getActivity(), "enterprise_id", "");

        // remove the first underscore if exist
        presetAccountID = presetAccountID.replaceFirst("_", "");
        // replaceFirst removes the first underscore wherever it is, not only at the start: "_123"
        // becomes "123", while "a_b_c" becomes "ab_c".
        presetEnterpriseID = presetEnterpriseID.replaceFirst("_", "");

        // Both values must be non-empty; if either is missing, the preferences are left as they
        // are and the account ID field stays visible and editable.
        if (!presetAccountID.isEmpty() && !presetEnterpriseID.isEmpty()) {
            mInterfacePref.edit().accountID().put(presetAccountID).enterpriseID().put(presetEnterpriseID).apply();
            mAccountIDView.setText(presetAccountID);
            // Disabling the field changes later behaviour: the click handlers skip the empty check
            // for the account ID, and getAPIAddress treats focus on the disabled field as a
            // trigger.
            mAccountIDView.setEnabled(false);

            mAccountIDViewGroup.setVisibility(View.GONE);
            mAccountIDDividerView.setVisibility(View.GONE);
        }

        if (MetaDataUtils.getAppMetaDataBoolean(getActivity(), "show_sales_tel", false)) {
            mContactSalesView.setVisibility(View.VISIBLE);
        } else {
            mContactSalesView.setVisibility(View.GONE);
        }

		if (MetaDataUtils.getAppMetaDataBoolean(getActivity(), "show_discover", false)) {
			mDiscoverView.setVisibility(View.VISIBLE);
		} else {
			mDiscoverView.setVisibility(View.GONE);
		}
        // 刚打开就获取api地址，成功后显示隐私政策
        mApp.getAPIAddressProgress(mAccountIDView.getText().toString(),
                () -> {
                    // Only this first callback shows the privacy dialog; on the other two outcomes
                    // progress is hidden and nothing else is shown.
                    showProgress(false, null);
                    showPrivatePolicy();
                },
                () -> {
                    showProgress(false, null);
                },
                () -> {
                    showProgress(false, null);
                }
        );
    }

    protected void showPrivatePolicy(){
        // The dialog appears on every launch until read_private_policy is true, and only the
        // positive button sets it, so backing out in any other way shows it again next time.
        if (!mAppPref.read_private_policy().get()){
            ProgressWebView webView = (ProgressWebView) LayoutInflater.from(getContext()).inflate(R.layout.fragment_progress_web_view, null);
            webView.getSettings();
            // The page address is https plus the serverUrl preference plus a fixed path, so the
            // dialog depends on serverUrl holding a host name when it is built.
            webView.loadUrl("https://" + mInterfacePref.serverUrl().get() + "/privacypolicy.html");
            // Not cancelable, so the back key cannot dismiss it; the user must accept or decline.
            new AlertDialog.Builder(getContext()).setView(webView).setCancelable(false)
                    .setPositiveButton(R.string.setting_privacy_policy_ok, (dialog, which) -> {
                        mAppPref.edit().read_private_policy().put(true).apply();
                    }).setNegativeButton(R.string.setting_privacy_policy_no, (dialog, which) -> {
                        // Declining quits the application and finishes the hosting activity.
                        mApp.quit();
                        getActivity().finish();
                    })
                    .show();
        }
    }

    @TextChange(R.id.edittext_activation_code)
    protected void setRegButtonState(Editable s) {
        // Register is enabled exactly when the activation code field has at least one character,
        // whether typed or filled by setActivationCode.
        mRegView.setEnabled(s.length() > 0);
    }

    @TextChange(R.id.edittext_tel)
    protected void setGetCodeButtonState(Editable s) {
        // The get-code button follows PatternUtils.isMobile on every edit of the phone field.
        mGetCodeView.setEnabled(PatternUtils.isMobile(s.toString()));
    }

    @FocusChange(value = {R.id.edittext_acount_id})
    protected void getAPIAddress(View v, boolean hasFocus) {
        // Only the account ID field is registered, so v is always that field: a lookup runs when
        // it loses focus, or when it gains focus while disabled by the meta-data preset.
        boolean shouldUpdate = false;
        int do_get_address = 0;
        // the account id field lost focus
        if (v.getId() == R.id.edittext_acount_id && !hasFocus) {
            shouldUpdate = true;
        } else if (mAccountIDView != null && !mAccountIDView.isEnabled() && hasFocus) {
            // a not editable account id field got focus
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            do_get_address = 1;
        }
        if (do_get_address == 0) {
            return;
        }
        // Get API address
        showProgress(true, R.string.main_getting_api_address);
        // Here the first callback only hides progress; the second also marks the account ID as
        // wrong and focuses it.
        mApp.getAPIAddressProgress(mAccountIDView.getText().toString(), () -> showProgress(false, null), () -> {
            wrongAccountID();
            showProgress(false, null);
        },  () -> {
            showProgress(false, null);
        });
    }

    @Click(R.id.textview_discover)
    protected void toDiscover() {
		DiscoverActivity_.intent(getActivity()).start();
    }

    @Click(R.id.btn_get_activation_code)
    protected void onGetValidationCodeClicked(View v) {

        // if checkbox is visible and not check, return
        if (mCheckBoxPrivacyPolicy.getVisibility() == View.VISIBLE && !mCheckBoxPrivacyPolicy.isChecked()) {
            mPrivacyPolicy.setError(getSupportString(R.string.setting_privacy_policy_need_check_alert));
            showMessage(getSupportString(R.string.setting_privacy_policy_need_check_alert));
            return;
        }
        // A preset, disabled account ID is not checked for emptiness.
        if (mAccountIDView.isEnabled())
            filterEmptyInput(mAccountIDView, getSupportString(R.string.main_register_account_id_empty));
        filterEmptyInput(mTelView, getSupportString(R.string.main_register_tel_empty));
        // The anonymous filter returns true for text that PatternUtils.isMobile rejects, and it is
        // paired with the wrong-number message.
        filterInput(mTelView, getSupportString(R.string.main_register_tel_wrong), new InputFilter() {
            @Override
            public boolean filter(EditText target) {
                return !PatternUtils.isMobile(target.getText().toString());
            }
        });
        // A non-null focusView marks the field to return to. The request is sent only when it is
        // null; it is cleared once focused, so the next press checks the fields again.
        if (focusView != null) {
            focusView.requestFocus();
            focusView = null;
        } else {
            showProgress(true, R.string.main_getting_validation_code, v);
            mApp.getAPIAddressProgress(mAccountIDView.getText().toString(),
                    () -> getValidationCodeProgress(mGetCodeView,null),
                    () -> {
                        wrongAccountID();
                        showProgress(false, null, v);
                    }, () -> {
                        showProgress(false, null, v);
                    }
            );
        }
    }

    @Click(R.id.btn_reg)
    protected void onOKButtonClicked(View v) {

        // if checkbox is visible and not check, return
        if (mCheckBoxPrivacyPolicy.getVisibility() == View.VISIBLE && !mCheckBoxPrivacyPolicy.isChecked()) {
            mPrivacyPolicy.setError(getSupportString(R.string.setting_privacy_policy_need_check_alert));
            showMessage(getSupportString(R.string.setting_privacy_policy_need_check_alert));
            return;
        }
        // Unlike the get-code path, the phone number format is not checked here, and the
        // activation code relies on setRegButtonState for the button to be enabled.
        if (mAccountIDView.isEnabled())
            filterEmptyInput(mAccountIDView, getSupportString(R.string.main_register_account_id_empty));
        filterEmptyInput(mTelView, getSupportString(R.string.main_register_tel_empty));
        if (focusView != null) {
            focusView.requestFocus();
            focusView = null;
        } else {
            showProgress(true, R.string.main_registering, v);

            mApp.getAPIAddressProgress(mAccountIDView.getText().toString(),
                    () -> registerShopProgress(mRegView),
                    () -> {
                        wrongAccountID();
                        showProgress(false, null, v);
                    }, () -> {
                        showProgress(false, null, v);
                    }
            );
        }
    }

    /**
     * Used by the failure callbacks: the error text shows on the account ID field and focus moves
     * there so the user can correct it.
     */
    protected void wrongAccountID() {
        mAccountIDView.setError(getText(R.string.main_register_account_id_invalid));
        mAccountIDView.requestFocus();
    }

    @Background
    protected void getValidationCodeProgress(View v, String shopID) {
        try {
            CommonResult result = mWebClientHelper.create("shop/get-validation-code")
                    .put("enterprise_id", mInterfacePref.enterpriseID().get())
                    .put("account_id", mInterfacePref.accountID().get())
                    .put("login_user_id", mTelView.getText().toString())
                    .put("shop_id", shopID)
                    .doPost();
            // On "OK" the data is either an array of shops to choose from or an object holding the
            // code.
            if (TextUtils.equals(result.getStatus(), "OK")) {
                if (result.isDataAJsonArray()) {
                    // Picking a shop calls this method again with that shop's ID, so the request
                    // repeats until the server returns an object.
                    showShopList(v, result.getDataArray());
                } else {
                    showProgress(false, R.string.main_got_validation_code);
                    // Runs under the background id "countDown", which lets registerShopProgress
                    // cancel it.
                    countDown();

                    // org.json's optString returns "" for a missing key, so mShopID becomes empty
                    // rather than null in that case.
                    mShopID = result.getData().optString("shop_id");
                    // If the server includes the code, it is filled in, which also enables the
                    // register button.
                    setActivationCode(result.getData().optString("validation_code"));
                }
            } else {
                showProgress(false, result.getErrorMsg(), v);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "getValidationCodeProgress Exception", e);
            showProgress(false, e.getMessage(), v);
        }
    }

    @UiThread
    protected void showShopList(View v, JSONArray shops) {
        showProgress(false, null, v);
        // Names keep the array order, so the dialog's which index maps straight back to shops.
        final String[] shop_names = new String[shops.length()];
        for (int i=0; i<shops.length(); i++) {
            JSONObject item = shops.optJSONObject(i);
            shop_names[i] = item.optString("shop_name");
        }
        new AlertDialog.Builder(getActivity()).setCancelable(false).setItems(shop_names, (dialog, which) -> {
            showProgress(true, R.string.main_getting_validation_code, v);
            JSONObject item = shops.optJSONObject(which);
            // The chosen ID is stored here as well as sent, so registration uses the same shop.
            mShopID = item.optString("shop_id");
            getValidationCodeProgress(v, mShopID);
        }).show();
    }

    @UiThread
    protected void setActivationCode(String validation_code) {
        // A null or empty code leaves the field untouched, so a response without validation_code
        // does not clear what the user typed.
        if (null == validation_code || TextUtils.isEmpty(validation_code)) {
            return;
        }
        mActivationCodeView.setText(validation_code);
    }

    @Background
    protected void registerShopProgress(View v) {
        // The activation code is saved before the request, so it stays in preferences even when
        // registration fails.
        mInterfacePref.edit().activationCode().put(mActivationCodeView.getText().toString()).apply();
        try {
            CommonResult result = mWebClientHelper.create("shop/register-device")
                    .put("enterprise_id", mInterfacePref.enterpriseID().get())
                    .put("account_id", mInterfacePref.accountID().get())
                    .put("login_user_id", mTelView.getText().toString())
                    .put("validation_code", mActivationCodeView.getText().toString())
                    .put("device_platform", 1)
                    .put("shop_id", mShopID)
                    .put("device_model", Build.MODEL)
                    .put("app_info", mDeviceInformation.getAppInfo())
                    .doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                // On success the pin code from the response is stored, the phone number becomes
                // the username and the password is cleared.
                mInterfacePref.edit().pinCode().put(result.getData().optString("pin_code")).apply();

                mAppPref.edit().username().put(mTelView.getText().toString()).password().put("").apply();


                // Passing true interrupts the sleeping countdown thread; its InterruptedException
                // handler then leaves the loop.
                BackgroundExecutor.cancelAll("countDown", true);
                showProgress(false, null);

                // The server version check runs only when the fragment is hosted by MainActivity.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).checkServerVersion();
            } else {
                showProgress(false, result.getErrorMsg(), v);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "registerShopProgress Exception", e);
            showProgress(false, e.getMessage(), v);
        }
    }

    @Background(id = "countDown")
    protected void countDown() {
        int sec = 60;
        // With post-decrement the body runs 60 times with sec from 59 down to 0, one second apart,
        // so the last call passes 0 and resets the button.
        while (sec-- > 0) {
            setGetCodeCountDownText(sec);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @UiThread
    protected void setGetCodeCountDownText(int sec) {
        try {
            mGetCodeView.setText(getString(R.string.validate_phone_count_down, sec));
            // At zero the countdown label is replaced by the normal button text and the button is
            // re-enabled.
            if (sec == 0) {
                mGetCodeView.setText(R.string.main_get_validation_code_button);
                mGetCodeView.setEnabled(true);
            }
        } catch (RuntimeException e) {
        }
    }

    @Click({R.id.textview_privacypolicy})
    protected void privacyPolicy() {
        // Opens the help screen with the privacy policy title passed as an extra.
        HelpActivity_.intent(getContext()).extraTitleResID(R.string.setting_privacy_policy).start();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE only when it is not already granted: first its own
     * non-cancelable dialog, then, on OK, the EasyPermissions request.
     */
    protected void requestPermissions() {
        ArrayList<String> list = new ArrayList<>();
        list.add("android.permission.WRITE_EXTERNAL_STORAGE");
        final String[] perms = list.toArray(new String[0]);
        // check if alread allowed
        try {
            // hasPermissions returns true only if every permission in perms is granted, so the
            // dialog shows when any one of them is missing.
            if (!EasyPermissions.hasPermissions(getContext(), perms)) {
                new androidx.appcompat.app.AlertDialog.Builder(getContext()).setMessage(R.string.need_write_extenal_storage)
                        .setPositiveButton(R.string.setting_privacy_policy_ok, (dialog, which) ->
                                EasyPermissions.requestPermissions(
                                        new PermissionRequest.Builder(getActivity(),
                                                999,
                                                perms)
                                                .setRationale(R.string.need_write_extenal_storage)
                                                .setPositiveButtonText(R.string.setting_privacy_policy_ok)
                                                .setNegativeButtonText(R.string.setting_privacy_policy_no)
                                                .build()
                                )).setNegativeButton(R.string.setting_privacy_policy_no, null).setCancelable(false)
                        .show();
            }
        } catch (Exception e) {
            // Failures are only printed; the fragment continues without the permission.
            System.out.println("------" + e.getMessage());
            e.printStackTrace();
        }
    }
}
