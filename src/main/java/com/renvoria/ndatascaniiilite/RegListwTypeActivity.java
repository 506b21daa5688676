/*
 * Fills a gauge-type spinner with three fixed entries and fills a list with the names of the
 * choices whose isAvailable() is true. A tap on a name finishes the activity and returns that name
 * under nameKey, plus the spinner position under "GaugeType". The choices array and the key come
 * through the protected constructor, so a subclass can reuse the same screen for a different set.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.connection.Param;

/**
 * Lists the available registers and returns the tapped name and the chosen gauge type to the
 * activity that started it. ParamListwTypeActivity does the same for params.
 */
public class RegListwTypeActivity extends Activity {
    private final Param[] choices;
    private final String nameKey;
    private ArrayAdapter regNameAdapter;

    /**
     * The system creates the activity through this constructor, so it uses whatever array
     * MainActivity.registers holds at that moment.
     */
    public RegListwTypeActivity() {
        this(MainActivity.registers, "RegName");
    }

    protected RegListwTypeActivity(Param[] choices, String nameKey) {
        this.choices = choices;
        this.nameKey = nameKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the default result: if the user leaves without tapping a name, the caller gets
        // RESULT_CANCELED and no extras.
        setResult(Activity.RESULT_CANCELED);

        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.param_list_w_type);
        //Spinners
        Spinner gaugeType = (Spinner) findViewById(R.id.gauge_type);
        // The returned "GaugeType" is this array's index, so 0 means Digital, 1 Linear and 2
        // Round; reordering the array changes what callers receive.
        String[] gaugeTypes = {"Digital", "Linear", "Round"};
        ArrayAdapter<String> gaugeTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gaugeTypes);
        gaugeTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gaugeType.setAdapter( gaugeTypesAdapter );

        // initialize array adapter
        regNameAdapter = new ArrayAdapter( this, R.layout.device_name);

        // init register name list view
        ListView listView = (ListView) findViewById(R.id.param_name);
        listView.setAdapter(regNameAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // Unavailable entries are skipped, so list positions can drift from array indexes: if
        // choices[0] is unavailable, choices[1] shows at position 0.
        for ( int i = 0; i < choices.length; i++){
            if (choices[i].isAvailable())
                regNameAdapter.add(choices[i].getName());
        }

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            // Because of that drift, the name is read from the tapped row's text rather than from
            // its position; the cast assumes the device_name row is a TextView.
            String regName = ((TextView) v).getText().toString();
            Spinner gaugeTypeSpinner = (Spinner) findViewById(R.id.gauge_type);
            Intent intent = new Intent();
            intent.putExtra(nameKey,regName);
            intent.putExtra("GaugeType", gaugeTypeSpinner.getSelectedItemPosition());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
}
