package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrolor.shopkeeper.fragment.MainRegisterFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppRun.pointAppAtServer();
    }

    /** A fresh install starts on the splash and goes on to the register screen. */
    @Test
    public void freshInstallShowsRegisterScreen() {
        MainActivity_ activity = AppRun.startApp().get();
        AppRun.waitUntil("register screen", 10000, () -> activity.currentFragment instanceof MainRegisterFragment);
        System.out.println(AppRun.screenText(activity));
    }

    /** A bound device logs in and reaches the home screen. */
    @Test
    public void boundDeviceLogsInToHome() {
        MainActivity_ activity = AppRun.loginToHome();
        System.out.println(AppRun.screenText(activity));
    }
}
