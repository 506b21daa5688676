/*
 * Runs data logging end to end over WiFi, with an ElmAdapter answering from the vehicle file. The
 * first test picks gauges through GaugeListActivity and its pickers, starts logging, checks the
 * on-screen values and the CSV file in the app's files directory, and checks that the logging
 * state survives recreation. The second test preloads two GPS gauge ids and feeds a simulated GPS
 * fix through the LocationManager shadow.
 */
package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import elm.ElmAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataLogTest extends AppTest {

    /**
     * Builds a fresh row view for position with no view to reuse, so each call shows the adapter's
     * current value rather than an older one.
     */
    String row(int position) {
        ListView list = main.findViewById(R.id.params);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.gauge_value)).getText().toString();
    }

    /**
     * The log file is named by whatever txtDataLog shows, and is read from the app's files
     * directory.
     */
    List<String> logLines() throws Exception {
        return Files.readAllLines(new File(main.getFilesDir(), text(R.id.txtDataLog)).toPath());
    }

    @Test
    public void loggedGaugesShowTheAdaptersValuesAndFillTheFile() throws Exception {
        connectWifi(new ElmAdapter(VEHICLE));
        shadowOf(main).clickMenuItem(R.id.menu_gauges);
        // Taking this intent off the queue lets the same intent later carry the editor's result
        // back to main, so the request codes match.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity gauges = Robolectric.buildActivity(GaugeListActivity.class, intent).setup().get();
        gauges.findViewById(R.id.addParam).performClick();
        // Throttle position is not in the vehicle's 0100 scan, so the picker leaves it out
        Intent picker = shadowOf(gauges).peekNextStartedActivityForResult().intent;
        ListView offered = Robolectric.buildActivity(ParamListActivity.class, picker).setup().get().findViewById(R.id.param_name);
        assertEquals(6, offered.getAdapter().getCount());
        GaugeEditorTest.pick(gauges, "Engine speed", 0);
        gauges.findViewById(R.id.addParam).performClick();
        GaugeEditorTest.pick(gauges, "Coolant temperature", 0);
        gauges.findViewById(R.id.addReg).performClick();
        GaugeEditorTest.pick(gauges, "Register 05", 0);
        gauges.findViewById(R.id.Save).performClick();
        // Pausing before the result and resuming after it follows the order in which a device
        // returns to an activity, so main rebuilds its gauge list on resume.
        controller.pause();
        shadowOf(main).receiveResult(intent, shadowOf(gauges).getResultCode(), shadowOf(gauges).getResultIntent());
        controller.resume();

        main.findViewById(R.id.butDatalog).performClick();
        assertEquals("Stop", text(R.id.butDatalog));
        // Rows follow the order of picking: 0 engine speed, 1 coolant temperature, 2 Register 05.
        // The register shows its raw value with an empty unit, and waiting on the last row waits
        // for a full round.
        waitFor(() -> row(2).equals("64 "));
        assertEquals("1726 rpm", row(0));
        assertEquals("50 C", row(1));
        // A header plus at least two data rows must be present; a read that throws, for example
        // before the file exists, counts as not yet.
        waitFor(() -> {
            try {
                return logLines().size() > 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The texts and the list come back after the screen is recreated
        controller.recreate();
        main = controller.get();
        assertEquals("Stop", text(R.id.butDatalog));
        assertEquals(3, ((ListView) main.findViewById(R.id.params)).getAdapter().getCount());
        main.findViewById(R.id.butDatalog).performClick();
        assertEquals("Start", text(R.id.butDatalog));
        List<String> lines = logLines();
        assertEquals("Time,Engine speed,Coolant temperature,Register 05", lines.get(0));
        // Column 0 of a data row is the time, and columns 1 to 3 hold the values as doubles in
        // gauge order, for example 1726 rpm written as 1726.0.
        assertEquals(Arrays.asList("1726.0", "50.0", "64.0"), Arrays.asList(lines.get(1).split(",")).subList(1, 4));
        // Closed: no round is added after Stop
        Thread.sleep(300);
        idle();
        assertEquals(lines.size(), logLines().size());
    }

    @Test
    public void gpsGaugesShowTheLocation() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Ids 300 and 301 are the two GPS gauges, as the header check below shows. gaugeCount is a
        // separate static, so it is set to match the list.
        MainActivity.gaugeIds.addAll(Arrays.asList(300, 301));
        MainActivity.gaugeCount = 2;
        connectWifi(new ElmAdapter(VEHICLE));
        main.findViewById(R.id.butDatalog).performClick();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(10);
        location.setAltitude(120);
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        // The speed is set in metres per second and shown in km/h: 10 × 3.6 = 36.
        assertEquals("36 km/h", row(0));
        assertEquals("120 m", row(1));
        main.findViewById(R.id.butDatalog).performClick();
        assertFalse(logLines().isEmpty());
        assertTrue(logLines().get(0).endsWith("GPS speed,GPS altitude"));
    }
}
