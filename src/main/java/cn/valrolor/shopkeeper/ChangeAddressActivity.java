/*
 * Form for editing the shop's address, contact name and phone number. afterView fills the fields
 * from InterfacePref. btnOk validates them and copies them into the *Str fields, then shows
 * progress and calls updateUserInfo. That method posts the values to "shop/update-shop-info"; on
 * an "OK" status it writes them back to the preferences, shows a toast and closes the screen. The
 * activity registers with mApp in afterInject and unregisters in onDestroy.
 */
package cn.valrolor.shopkeeper;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseActivity;

import java.util.regex.Pattern;

public class ChangeAddressActivity
    extends BaseActivity
{

    MainApplication mApp;
    InterfacePref_ mInterfacePref;
    WebClientHelper mWebClientHelper;
    EditText newAddress;
    EditText newCharge;
    EditText newTel;
    /**
     * Snapshot taken by getInfo before the request, so the post and the preference write use the
     * same three values.
     */
    private String newAddressStr;
    private String newChargeStr;
    private String newTelStr;

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void afterInject() {

        mApp.registerActivity(this);

    }

    protected void afterView() {
        // An empty stored address, or the literal text "null", is shown as an empty field.
        if (!TextUtils.isEmpty(mInterfacePref.shopAddress().get()) && !"null".equals(mInterfacePref.shopAddress().get())) {
            newAddress.setText(mInterfacePref.shopAddress().get());
        } else {
            newAddress.setText("");
        }
        newCharge.setText(mInterfacePref.userName().get());
        newTel.setText(mInterfacePref.shopTel().get());

        // When the package name contains ".ruyi", an address that was prefilled with a non-empty
        // value cannot be edited.
        if (mApp.getPackageName().contains(".ruyi")) {
            if (!TextUtils.isEmpty(newAddress.getText())) {
                newAddress.setEnabled(false);
            }
        }
    }

    protected void btnOk() {
        boolean cancel = false;
        View focusView = null;

        // Check all fields.
        if (TextUtils.isEmpty(newAddress.getText().toString())) {
            newAddress.setError(getString(R.string.change_address_error_address));
            focusView = newAddress;
            cancel = true;
        }
        if (TextUtils.isEmpty(newCharge.getText().toString())) {
            newCharge.setError(getString(R.string.change_address_error_charge));
            // The focus target keeps the first failing field in top-to-bottom order: address, then
            // charge, then tel.
            focusView = (focusView != null) ? focusView : newCharge;
            cancel = true;
        }
        if (TextUtils.isEmpty(newTel.getText().toString())) {
            newTel.setError(getString(R.string.change_address_error_tel_blank));
            focusView = (focusView != null) ? focusView : newTel;
            cancel = true;
        } else if (!isNumber(newTel.getText().toString())) {
            newTel.setError(getString(R.string.change_address_error_tel_number));
            focusView = (focusView != null) ? focusView : newTel;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // update the shop info.
            getInfo();
            showProgress(true, R.string.change_address_processing);
            updateUserInfo();
        }
    }

    private void getInfo()
    {
        newAddressStr = newAddress.getText().toString();
        newChargeStr = newCharge.getText().toString();
        newTelStr = newTel.getText().toString();
    }

    protected void updateUserInfo() {
        try {
            CommonResult result = mWebClientHelper.create("shop/update-shop-info")
                    .put("address", newAddressStr)
                    .put("user_name", newChargeStr)
                    .put("tel", newTelStr)
                    .doPost();
            // Only a status of exactly "OK" counts as success; any other value, including null,
            // takes the failure branch.
            if (TextUtils.equals(result.getStatus(), "OK")) {
                saveToInterfacePref();
                showProgress(false, null);
                finishUpdateUserInfo();
                ChangeAddressActivity.this.finish();
            } else {
                showProgress(false, getString(R.string.change_address_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showProgress(false, getString(R.string.change_address_failed));
        }
    }

    protected void finishUpdateUserInfo()
    {
        Toast.makeText(this, R.string.change_address_success, Toast.LENGTH_LONG).show();
    }

    private void saveToInterfacePref() {
        // All three values go through one editor and are saved together by apply.
        mInterfacePref
                .edit()
                .shopAddress().put(newAddressStr)
                .userName().put(newChargeStr)
                .shopTel().put(newTelStr)
                .apply();
    }

    private boolean isNumber(String string) {
        // "[0-9]*" also matches an empty string; btnOk only calls this after its own empty check.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(string).matches();
    }
}
