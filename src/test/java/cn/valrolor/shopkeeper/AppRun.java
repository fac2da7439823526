package cn.valrolor.shopkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.valrolor.shopkeeper.fragment.MainFragment;
import cn.valrolor.shopkeeper.fragment.MainLoginFragment;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import stubs.server.StubServer;

/**
 * Test support: the stub server on a free port, the app's settings pointed at it, the launcher
 * started as the host starts it, and waits that run the main looper while background work goes on.
 */
public final class AppRun {
    private static StubServer server;

    private AppRun() {
    }

    /**
     * Starts a fresh stub server (seed data only) on a free port, or uses the one named by the
     * system property "server", and points the app's settings at it.
     */
    public static StubServer pointAppAtServer() {
        freshProcess();
        if (server != null) {
            server.stop();
            server = null;
        }
        String address = System.getProperty("server");
        if (address == null) {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            address = "127.0.0.1:" + server.port();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData;
        metaData.putString("base_server_url", address);
        metaData.putString("defaul_server_url", address);
        new InterfacePref_(app).edit().serverUrl().put(address).apply();
        return server;
    }

    /** The stub server of the running test (null when -Dserver names an outside one). */
    public static StubServer server() {
        return server;
    }

    /**
     * A device already bound to shop 101 (the seed's pin code), started as the host starts it,
     * logged in through the login screen as user 13800138000; returns on the home screen.
     */
    public static MainActivity_ loginToHome() {
        pointAppAtServer();
        android.app.Application app = RuntimeEnvironment.getApplication();
        new InterfacePref_(app).edit().pinCode().put("PIN101DEMO").shopID().put(101)
                .shopName().put("如意便利店（人民路店）").accountID().put("1001").enterpriseID().put("2001").apply();
        MainActivity_ activity = startApp().get();
        waitUntil("login screen with users synced", 20000, () -> activity.currentFragment instanceof MainLoginFragment
                && !activity.isProcessing());
        ((TextView) activity.findViewById(R.id.edittext_username)).setText("13800138000");
        ((TextView) activity.findViewById(R.id.edittext_password)).setText("123456");
        activity.findViewById(R.id.button_ok).performClick();
        waitUntil("home screen", 20000, () -> activity.currentFragment instanceof MainFragment && !activity.isProcessing());
        return activity;
    }

    /**
     * Each test is a new process for the app: the singletons that an earlier test's application
     * made (beans holding its context, preferences and database) are dropped.
     */
    private static void freshProcess() {
        // the framework's clock starts in 1970 under Robolectric; the app compares it with real dates
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Class<?>[] singletons = {cn.valrolor.shopkeeper.util.WebClientHelper_.class,
                cn.valrolor.shopkeeper.util.DeviceInformation_.class, cn.valrolor.shopkeeper.util.LimitTimeUtils_.class,
                cn.valrolor.shopkeeper.database.SQLiteHelper_.class, cn.valrolor.shopkeeper.cache.NewOrderIndex_.class};
        try {
            for (Class<?> singleton : singletons) {
                java.lang.reflect.Field instance = singleton.getDeclaredField("instance_");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // the file provider keeps the folders of the process that first used it
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity as the host does. */
    public static ActivityController<MainActivity_> startApp() {
        return Robolectric.buildActivity(MainActivity_.class).setup();
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a person sees on the activity's window, one line each. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            } else if (hint != null && hint.length() > 0) {
                text.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
