/*
 * Drives the loading screen. afterViews shows a downloaded image when the loading-page setting
 * names an existing file, then chooses how startup continues. With no pin code or no network it
 * waits through splash and reports loading finished. Otherwise it asks the application to resolve
 * the API address for the stored account, passing three callbacks: the first requests the server
 * version check and the other two report loading finished. Both reports reach the host only when
 * it is a MainActivity.
 */
package cn.valrolor.shopkeeper.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cn.valrolor.shopkeeper.MainActivity;
import cn.valrolor.shopkeeper.MainApplication;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.NetConnectHelper;
import cn.valrolor.shopkeeper.util.WebClientHelper;

import com.pridevel.component.BaseFragment;

import java.io.File;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainLoadingFragment extends BaseFragment {
    /**
     * These fields are filled by MainLoadingFragment_.init_ before afterViews can run.
     */
    InterfacePref_ mInterfacePref;

    SettingPref_ mSettingPref;

    MainApplication mApp;

    WebClientHelper mWebClientHelper;

    SQLiteHelper mSQLiteHelper;

    protected ImageView mImageView;

    /**
     * Bitmap decoded here and owned by this fragment, kept so onDestroy can detach and recycle it.
     */
    private Bitmap mImageBitmap;

    @Override
    public void onDestroy() {
        if (mImageBitmap != null) {
            // the view may already have been released in onDestroyView
            if (mImageView != null) {
                mImageView.setImageBitmap(null);
            }
            // Recycled only after it is detached from the view, so the image view is not left
            // drawing a recycled bitmap.
            mImageBitmap.recycle();
        }
        super.onDestroy();
    }

    protected void afterViews() {
        // show the configured loading page image, if it has been downloaded
        if (!TextUtils.isEmpty(mSettingPref.loadingPage().get())) {
            // The path is storage root, base dir and stored name joined by plain concatenation, so
            // any separators must already be part of those strings.
            String loadingPagePath = FileDirUtils.getPrimaryExternalStorageDir(getActivity().getApplicationContext()) + FileDirUtils.getBaseDir(getContext()) + mSettingPref.loadingPage().get();
            File loadingPageFile = new File(loadingPagePath);
            if (loadingPageFile.exists()) {
                // decodeFile yields null for an undecodable file; the view is then just cleared
                // and onDestroy skips recycling.
                mImageBitmap = BitmapFactory.decodeFile(loadingPageFile.getAbsolutePath());
                mImageView.setImageBitmap(mImageBitmap);
            }
        }

        // No pin code stored: skip the server round-trip and show the splash for one second.
        if(TextUtils.isEmpty(mInterfacePref.pinCode().get())) {
            splash(1);
        } else {
            if (NetConnectHelper.isNetworkAvailable(getActivity())) {
                mApp.getAPIAddressProgress(mInterfacePref.accountID().get(), new Runnable() {

                    @Override
                    public void run() {
                        callCheckServerVersion();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        callMainLoadingFinished();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        callMainLoadingFinished();
                    }
                });
            }
            else {
                // Offline: same one-second splash as the case with no pin code.
                splash(1);
            }
        }

    }

    /**
     * Asks for external storage write access, first explaining why in a non-cancelable dialog; the
     * system request under code 999 is made only if the user confirms, and nothing happens when
     * the permission is already held.
     */
    protected void requestPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        try {
            if (!EasyPermissions.hasPermissions(getContext(),
                    perms.toArray(new String[0]))) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.need_write_extenal_storage)
                        .setPositiveButton(R.string.setting_privacy_policy_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                EasyPermissions.requestPermissions(
                                        new PermissionRequest.Builder(getActivity(),
                                                999, perms)
                                                .setRationale(R.string.need_write_extenal_storage)
                                                .setPositiveButtonText(R.string.setting_privacy_policy_ok)
                                                .setNegativeButtonText(R.string.setting_privacy_policy_no)
                                                .build());
                            }
                        })
                        .setNegativeButton(R.string.setting_privacy_policy_no, null)
                        .setCancelable(false)
                        .show();
            }
        } catch (Exception e)
        {
            System.out.println("------"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for the given seconds (1 gives 1000 ms) and then reports loading
     * finished; an interrupt only shortens the wait.
     */
    protected void splash(int splashWaitSecond) {
        try {
            Thread.sleep(splashWaitSecond * 1000);
        } catch (InterruptedException e) {
        }

        callMainLoadingFinished();
    }

    /**
     * Does nothing when detached or hosted by an activity other than MainActivity.
     */
    protected void callCheckServerVersion() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).checkServerVersion();
        }
    }


    protected void callMainLoadingFinished() {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).mainLoadingFinished();
        }
    }
}
