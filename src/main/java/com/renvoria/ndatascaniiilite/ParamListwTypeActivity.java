package com.renvoria.ndatascaniiilite;

/**
 * Lists the parameters of the ECU's 0100 scan and returns the tapped name under "ParamName" and
 * the chosen gauge type under "GaugeType".
 */
public class ParamListwTypeActivity extends RegListwTypeActivity {
    public ParamListwTypeActivity() {
        super(MainActivity.params, "ParamName");
    }
}
