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

    /** Starts the stub server once per test JVM and points the app's settings at it. */
    public static StubServer pointAppAtServer() {
        if (server == null) {
            String given = System.getProperty("server");
            if (given == null) {
                try {
                    server = StubServer.start(0);
                } catch (Exception e) {
                    throw new IllegalStateException("stub server did not start", e);
                }
            }
        }
        String address = server != null ? "127.0.0.1:" + server.port() : System.getProperty("server");
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = info.applicationInfo.metaData;
        metaData.putString("base_server_url", address);
        metaData.putString("defaul_server_url", address);
        new InterfacePref_(app).edit().serverUrl().put(address).apply();
        return server;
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
