package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import elm.ElmAdapter;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the launcher would and gives the tests the ELM327 adapter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String VEHICLE = "stubs/elm/vehicle.properties";
    ActivityController<MainActivity> controller;
    MainActivity main;
    ServerSocket server;

    @Before
    public void launch() {
        // Statics outlive an activity, and so they outlive a test
        MainActivity.gaugeIds.clear();
        MainActivity.gaugeCount = 0;
        MainActivity.dashGauges.clear();
        MainActivity.dashCount = 0;
        for (app.connection.Param param : MainActivity.params) param.setAvailable(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void disconnect() throws Exception {
        if (MainActivity.linkState != 0) {
            main.onConnectClicked();
            idle();
        }
        if (server != null) server.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until condition holds, for up to twenty seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the adapter stand-in on a pair of streams, in a thread of its own. */
    static void serve(ElmAdapter adapter, java.io.InputStream in, java.io.OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                adapter.serve(in, out);
            } catch (java.io.IOException ignored) {}
        });
        thread.setDaemon(true);
        thread.start();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Points Settings at the adapter stand-in, served on this machine, and connects over WiFi. */
    void connectWifi(ElmAdapter adapter) throws Exception {
        server = adapter.listen(0);
        useWifi(server.getLocalPort());
        waitFor(() -> !text(R.id.textECUID).isEmpty());
    }

    /** Sets the WiFi link to port on this machine in Settings and presses Connect. */
    void useWifi(int port) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("link", "3")
                .putString("ip_address", "127.0.0.1").putString("ip_port", String.valueOf(port)).commit();
        controller.pause().resume();
        main.findViewById(R.id.butConnect).performClick();
    }
}
