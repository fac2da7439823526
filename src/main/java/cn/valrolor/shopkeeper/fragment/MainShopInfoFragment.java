/*
 * Loads the shop's name, address and phone from the server, shows them in three text fields, and
 * on OK hands control back to MainActivity. afterViews shows a loading indicator and calls
 * loadShopInfo, which on success stores the response in InterfacePref_ and reads the three values
 * back to pass to loadedShopInfo, which hides the indicator. The subclass runs loadShopInfo in the
 * background, runs loadedShopInfo on the UI thread and fills the fields below.
 */
package cn.valrolor.shopkeeper.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import cn.valrolor.shopkeeper.MainActivity;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.DeviceInformation;
import cn.valrolor.shopkeeper.util.PrefUtils;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseFragment;

public class MainShopInfoFragment extends BaseFragment {

    MainApplication mApp;
    WebClientHelper mWebClientHelper;

    EditText mNameView;
    EditText mAddressView;
    EditText mTelView;

    AppPref_ mAppPref;
    InterfacePref_ mInterfacePref;
    DeviceInformation mDeviceInformation;

    protected void afterViews() {
        showProgress(true, R.string.loading);
        loadShopInfo();
    }

    protected void loadShopInfo() {
        try {
            CommonResult res = mWebClientHelper.create("shop/get-shop-info").doPost();
            // Only status OK counts as success; any other status, including null, falls through to
            // the error branches.
            if (TextUtils.equals(res.getStatus(), "OK")) {
                PrefUtils.saveShopInfo(mInterfacePref, res.getData());
                loadedShopInfo(mInterfacePref.shopName().get(), mInterfacePref.shopAddress().get(), mInterfacePref.shopTel().get());
            } else {
                // An unavailable shop gets a dialog whose click unbinds the shop and restarts the
                // app from this activity; other failures show their error message through
                // showProgress.
                if (WebClientHelper.isShopUnavailable(res)) {
                    showMessage(res.getErrorMsg(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApp.unBindShop();
                            mApp.restart(getActivity());
                        }
                    });
                    showProgress(false, null);
                } else {
                    showProgress(false, res.getErrorMsg());
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "loadShopInfo Exception", ex);
            showProgress(false, ex.getMessage());
        }
    }

    protected void loadedShopInfo(String name, String address, String tel) {
        // Text is set only when all three views are bound, so nothing is written after
        // onDestroyView, but the indicator is hidden either way.
        if (mNameView != null && mAddressView != null && mTelView != null) {
            mNameView.setText(name);
            mAddressView.setText(address);
            mTelView.setText(tel);
        }
        showProgress(false, null);
    }

    protected void shopInfoOK() {
        // Does nothing when the fragment is detached or hosted by another activity type.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            showProgress(true, R.string.loading);
            ((MainActivity) getActivity()).mainShopInfoFinished();
        }
    }
}
