/*
 * Lets the user pick an available GPS value and a gauge style. Tapping a name returns "GPSName"
 * and "GaugeType" with RESULT_OK, and leaving any other way gives RESULT_CANCELED. GaugeType is
 * the spinner position. Dash1ListActivity opens this screen with request code 3. It maps the name
 * to an extendedGauges index and uses the type to size the new dash gauge.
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

public class GPSListwTypeActivity extends Activity {
    private ArrayAdapter paramAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            String gaugeName = ((TextView) v).getText().toString();
            // The spinner is read at tap time, so the style must be chosen before the name is
            // tapped.
            Spinner spinner = (Spinner) GPSListwTypeActivity.this.findViewById(R.id.gauge_type);
            Intent rv = new Intent();
            rv.putExtra("GPSName", gaugeName);
            // Position 0 is Digital, 1 is Linear and 2 is Round. Dash1ListActivity sizes types 0
            // and 1 separately and stores anything else as type 2.
            rv.putExtra("GaugeType", spinner.getSelectedItemPosition());
            GPSListwTypeActivity.this.setResult(RESULT_OK, rv);
            GPSListwTypeActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.param_list_w_type);
        Spinner spinner = (Spinner) findViewById(R.id.gauge_type);
        // The order of this array fixes the type numbers returned, so reordering it changes the
        // meaning of stored gauge types.
        String[] gaugeStyle = {"Digital", "Linear", "Round"};
        ArrayAdapter typeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, gaugeStyle);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(typeAdapter);
        this.paramAdapter = new ArrayAdapter(this, R.layout.device_name);
        ListView paramView = (ListView) findViewById(R.id.param_name);
        paramView.setAdapter(this.paramAdapter);
        paramView.setOnItemClickListener(this.itemClickListener);
        // Only available entries are listed, so list positions need not match extendedGauges
        // indexes.
        for (int i = 0; i < MainActivity.extendedGauges.length; i++) {
            if (MainActivity.extendedGauges[i].isAvailable()) {
                this.paramAdapter.add(MainActivity.extendedGauges[i].getName());
            }
        }
    }
}
