/*
 * Form for changing the login password. onChangePassword checks the old password against the local
 * SQLite login record for the stored user and shop ID. It also checks the new password and its
 * confirmation, and only when all pass does it show progress and call changePasswordProcess. That
 * method posts both passwords to "shop/update-user-info". An "OK" result leads to a success dialog
 * that restarts the app. A shop-unavailable result shows a message whose button unbinds the shop
 * and restarts. Any other result ends with a failure message.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseActivity;

public class ChangePasswordActivity
    extends BaseActivity
{

    EditText mOldPasswordView;
    EditText mNewPasswordView;
    SQLiteHelper mSQLiteHelper;
    AppPref_ mAppPref;
    InterfacePref_ mInterfacePref;
    EditText mAgainNewPasswordView;
    WebClientHelper mWebClientHelper;
    Topbar mTopbar;
    MainApplication mApp;

    protected void afterInject() {

        mApp.registerActivity(this);

    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    protected void onChangePassword() {
        // A non-null focusView doubles as the error flag and holds the first failing field, in the
        // order old, new, confirm.
        View focusView = null;

        if (TextUtils.isEmpty(mOldPasswordView.getText().toString())) {
            mOldPasswordView.setError(getString(R.string.change_password_old_password_empty));
            focusView = mOldPasswordView;
        } else if (mSQLiteHelper.checkLogin(mAppPref.loginUserName().get(), mOldPasswordView.getText().toString(), mInterfacePref.shopID().get()) <= 0) {
            mOldPasswordView.setError(getString(R.string.change_password_old_password_invalid));
            focusView = mOldPasswordView;
        }

        if (TextUtils.isEmpty(mNewPasswordView.getText())) {
            mNewPasswordView.setError(getString(R.string.change_password_new_password_empty));
            focusView = focusView != null ? focusView : mNewPasswordView;
        } else if (TextUtils.equals(mOldPasswordView.getText(), mNewPasswordView.getText())) {
            mNewPasswordView.setError(getString(R.string.change_password_new_password_invalid));
            focusView = focusView != null ? focusView : mNewPasswordView;
        } else if (mNewPasswordView.getText().length() < 6) {
            mNewPasswordView.setError(getString(R.string.change_password_new_password_too_short));
            focusView = focusView != null ? focusView : mNewPasswordView;
        }

        // The confirmation is checked even when the new password already failed, so several errors
        // can show at once.
        if (!TextUtils.equals(mNewPasswordView.getText(), mAgainNewPasswordView.getText())) {
            mAgainNewPasswordView.setError(getString(R.string.change_password_again_new_password_not_the_same));
            focusView = focusView != null ? focusView : mAgainNewPasswordView;
        }

        if (focusView != null) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // change the password.
            showProgress(true, R.string.change_password_processing);
            changePasswordProcess();
        }
    }

    protected void changePasswordProcess()
    {
        try {
            CommonResult result = mWebClientHelper.create("shop/update-user-info")
                    .put("password_old", mOldPasswordView.getText().toString())
                    .put("password_new", mNewPasswordView.getText().toString())
                    .doPost();
            if (TextUtils.equals(result.getStatus(), "OK")) {
                showSuccessMessage();
            } else if (WebClientHelper.isShopUnavailable(result)) {
                showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.unBindShop();
                        mApp.restart(ChangePasswordActivity.this);
                    }

                });
                // Progress is hidden without a message because the dialog already carries the
                // server's error text.
                showProgress(false, null);
            } else {
                showProgress(false, getString(R.string.change_password_failed));
            }
        } catch (Exception e) {
            // Failures are logged under the class's simple name and shown with the generic failure
            // text.
            Log.e(getClass().getSimpleName(), "changePasswordProcess Exception", e);
            showProgress(false, getString(R.string.change_password_failed));
        }
    }

    protected void showSuccessMessage()
    {
        // The dialog cannot be cancelled, so the user's only way out is the button that restarts
        // the app.
        showProgress(false, null);
        new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setMessage(R.string.change_password_success)
                .setPositiveButton(R.string.change_password_success_possitive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.restart(ChangePasswordActivity.this);
                    }
                }).show();
    }

}
