package com.renvoria.ndatascaniiilite;

/**
 * Picker that returns the name of a tapped register under "RegName". GaugeListActivity turns that
 * name back into a slot by searching registers.
 */
public class RegListActivity extends ParamListActivity {
    public RegListActivity() {
        super(MainActivity.registers, "RegName");
    }
}
