package com.renvoria.ndatascaniiilite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the link, the WiFi adapter's address and port, and the serial baud rate. MainActivity
 * reads them when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
