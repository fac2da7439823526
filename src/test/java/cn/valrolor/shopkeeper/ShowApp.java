/*
 * Walks a fresh install through start-up as a new user would. It registers with an account and a
 * phone, waits for the server's SMS code, confirms the shop info, then logs in, printing each
 * screen's text along the way. Each step clicks a view and then waits up to 20 s for the next
 * fragment, with the activity no longer busy.
 */
package cn.valrolor.shopkeeper;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrolor.shopkeeper.fragment.MainFragment;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment;
import cn.valrolor.shopkeeper.fragment.MainRegisterFragment;
import cn.valrolor.shopkeeper.fragment.MainShopInfoFragment;

/**
 * The README's start command (not part of `mvn test`): a fresh install of the app, started as the
 * host starts it, against the stub server named by -Dserver=host:port, goes through binding and
 * login as a new user would, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowApp {

    @Test
    public void startAsNewUser() {
        // Points the app at the stub server before the app is started.
        AppRun.pointAppAtServer();
        MainActivity_ activity = AppRun.startApp().get();
        AppRun.waitUntil("register screen", 20000, () -> activity.currentFragment instanceof MainRegisterFragment
                && !activity.isProcessing());
        show("register screen", activity);

        type(activity, R.id.edittext_acount_id, "1001");
        type(activity, R.id.edittext_tel, "13900139000");
        // The privacy box must be ticked before a code is requested.
        activity.findViewById(R.id.checkbox_privacy_policy).performClick();
        activity.findViewById(R.id.button_get_validation_code).performClick();
        // The code the server sends is filled into this field, so a non-empty field means it
        // arrived.
        AppRun.waitUntil("validation code", 20000, () -> !activity.isProcessing()
                && ((TextView) activity.findViewById(R.id.edittext_activation_code)).length() > 0);
        show("register screen with the code the server sent", activity);

        activity.findViewById(R.id.button_ok).performClick();
        AppRun.waitUntil("shop info screen", 20000, () -> activity.currentFragment instanceof MainShopInfoFragment
                && !activity.isProcessing());
        show("shop info screen", activity);

        // OK on the shop info screen leads on to login.
        activity.findViewById(R.id.button_ok).performClick();
        AppRun.waitUntil("login screen", 20000, () -> activity.currentFragment instanceof MainLoginFragment
                && !activity.isProcessing());
        show("login screen", activity);

        type(activity, R.id.edittext_username, "13900139000");
        // A password the stub server accepts for this phone, as the wait for the home screen
        // shows.
        type(activity, R.id.edittext_password, "888888");
        activity.findViewById(R.id.button_ok).performClick();
        AppRun.waitUntil("home screen", 20000, () -> activity.currentFragment instanceof MainFragment
                && !activity.isProcessing());
        show("home screen", activity);
    }

    private static void type(MainActivity_ activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Prints a heading line, then the screen's text, to standard output.
     */
    private static void show(String title, MainActivity_ activity) {
        System.out.println("==== " + title + " ====");
        System.out.println(AppRun.screenText(activity));
    }
}
