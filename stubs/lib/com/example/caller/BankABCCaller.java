// Stand-in for the Agricultural Bank of China app caller (BankABCCaller, name and spelling as the
// app uses them): a plain stand-in for the host's bank app, written from this app's callers; not
// the bank's SDK.
package com.example.caller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Hands a payment over to the bank app, which returns to the named activity of the calling app
 * when the user is done there.
 */
public class BankABCCaller {

    /** The bank app's package. */
    public static final String BANK_ABC_PACKAGE = "com.android.bankabc";

    /** Extras given to the bank app. */
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_TOKEN = "tokenID";
    public static final String EXTRA_CALLBACK_PACKAGE = "callbackPackage";
    public static final String EXTRA_CALLBACK_ACTIVITY = "callbackActivity";

    private BankABCCaller() {
    }

    /**
     * True when the bank app is installed.
     */
    public static boolean isBankABCAvaiable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(BANK_ABC_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the bank app with the payment token, the method (e.g. "pay") and where to return:
     * appPackage and its activity returnActivityClassName.
     */
    public static void startBankABC(Context context, String appPackage, String returnActivityClassName,
                                    String method, String token) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(BANK_ABC_PACKAGE);
        if (intent == null) {
            Toast.makeText(context, "未安装中国农业银行客户端", Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(EXTRA_METHOD, method);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_CALLBACK_PACKAGE, appPackage);
        intent.putExtra(EXTRA_CALLBACK_ACTIVITY, returnActivityClassName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装中国农业银行客户端", Toast.LENGTH_LONG).show();
        }
    }
}
