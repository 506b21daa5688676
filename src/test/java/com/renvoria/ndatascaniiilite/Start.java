package com.renvoria.ndatascaniiilite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would: the launcher intent, the whole lifecycle, and prints the texts
 * that its screen shows. With -Dadapter=host:port it sets the WiFi link to that adapter, presses
 * Connect and prints the Info screen again. Not part of the test suite: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
        MainActivity main = controller.get();
        print(main.getWindow().getDecorView());
        String adapter = System.getProperty("adapter");
        if (adapter == null) return;
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("link", "3")
                .putString("ip_address", adapter.substring(0, adapter.lastIndexOf(':')))
                .putString("ip_port", adapter.substring(adapter.lastIndexOf(':') + 1)).commit();
        controller.pause().resume();
        main.findViewById(R.id.butConnect).performClick();
        // Wait for the conversation to end, or the link to fail
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (((TextView) main.findViewById(R.id.textECUID)).length() == 0
                && !"Not connected".contentEquals(((TextView) main.findViewById(R.id.textStatus)).getText()));
        System.out.println("--- after Connect to " + adapter);
        print(main.getWindow().getDecorView());
    }

    /** Prints the text of each shown TextView (buttons too) under view. */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
