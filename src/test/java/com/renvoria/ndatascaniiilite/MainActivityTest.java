/*
 * Checks what MainActivity does without a vehicle. The menu switches among four fragments tagged
 * "0" to "3", with exactly one visible at a time. Settings values reach MainActivity's statics
 * when it resumes, and a value that can't be used leaves the earlier one in place. Buttons pressed
 * before connecting only show a "Not connected" toast and start nothing.
 */
package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnInfoAndTheMenuSwitchesScreens() {
        // Tag "0" holds the info screen, and it is the one shown at launch.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("0") instanceof InfoFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("0").isVisible());
        assertEquals("Not connected", text(R.id.textStatus));
        int[] items = {R.id.menu_data, R.id.menu_self_diag, R.id.menu_work_sup, R.id.menu_info};
        Class<?>[] screens = {DataDispFragment.class, SelfDiagFragment.class, WorkSupFragment.class, InfoFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            idle();
            // After each menu item, exactly one of the four tagged fragments may be visible, and
            // it must be the expected class.
            int shown = 0;
            for (int tag = 0; tag < 4; tag++) {
                if (main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tag)).isVisible()) {
                    shown++;
                    assertEquals(screens[i], main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tag)).getClass());
                }
            }
            assertEquals(1, shown);
        }
    }

    @Test
    public void settingsLandInTheStatics() {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("link")).setValue("2");
        ((EditTextPreference) settings.findPreference("ip_address")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("ip_port")).setText("35001");
        ((EditTextPreference) settings.findPreference("baud_rate")).setText("115200");
        // MainActivity reads the preferences on resume; the link value "2" becomes the index 2.
        controller.pause().resume();
        assertEquals(2, MainActivity.selectedIndex);
        assertEquals("127.0.0.1", MainActivity.ipAddress);
        assertEquals(35001, MainActivity.ipPort);
        assertEquals(115200, MainActivity.baudRate);
        ((EditTextPreference) settings.findPreference("ip_port")).setText("");
        ((EditTextPreference) settings.findPreference("baud_rate")).setText("fast");
        controller.pause().resume();
        // An empty port and a non-numeric baud rate both leave the values read on the previous
        // resume.
        assertEquals(35001, MainActivity.ipPort);
        assertEquals(115200, MainActivity.baudRate);
    }

    @Test
    public void buttonsWithoutALinkOnlyToast() {
        main.findViewById(R.id.btnRetrieveFaults).performClick();
        main.findViewById(R.id.btnMTneuPos).performClick();
        main.findViewById(R.id.butDatalog).performClick();
        idle();
        // The last press leaves the toast; the asserts below show that none of the three buttons
        // did more.
        assertEquals("Not connected", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.textFaultCodes));
        // No work-support dialog was opened, since its fragment tag is absent.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("mtnpl") != null);
        assertEquals("Start", text(R.id.butDatalog));
        // Logging did not start, so no log file was created in the files directory.
        assertEquals(0, main.getFilesDir().list().length);
    }
}
