/*
 * Shows the names of the available entries of a Param array as a list and returns the tapped name
 * in a result Intent under a key chosen by the constructor. The public constructor uses
 * MainActivity.params with "ParamName", and subclasses pass another array and key. onCreate sets
 * the result to cancelled before anything else, so leaving with Back returns RESULT_CANCELED and
 * no data. The click listener replaces that with RESULT_OK and finishes the activity.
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
import android.widget.TextView;

import app.connection.Param;

/**
 * Picker that returns the name of a tapped, available parameter under "ParamName".
 * GaugeListActivity turns that name back into a slot by searching params.
 */
public class ParamListActivity extends Activity {
    private final Param[] choices;
    private final String nameKey;
    private ArrayAdapter paramAdapter;
    /**
     * Returns the row's display text, so the caller has to find the entry again by name. The cast
     * assumes that each row of R.layout.device_name is a bare TextView.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            String paramName = ((TextView) v).getText().toString();
            Intent rv = new Intent();
            rv.putExtra(nameKey, paramName);
            ParamListActivity.this.setResult(RESULT_OK, rv);
            ParamListActivity.this.finish();
        }
    };

    public ParamListActivity() {
        this(MainActivity.params, "ParamName");
    }

    protected ParamListActivity(Param[] choices, String nameKey) {
        this.choices = choices;
        this.nameKey = nameKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a picker closed with Back would leave no explicit result for the caller to
        // tell apart from a pick.
        setResult(RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.param_list);
        this.paramAdapter = new ArrayAdapter(this, R.layout.device_name);
        ListView paramView = (ListView) findViewById(R.id.param_name);
        paramView.setAdapter(this.paramAdapter);
        paramView.setOnItemClickListener(this.itemClickListener);
        // Rows keep the array's order and skip unavailable entries, so before any scan marks
        // entries the list is empty; in DataLogTest six parameters pass.
        for (int i = 0; i < choices.length; i++) {
            // Parameters are offered once the ECU's 0100 scan has marked them available.
            if (choices[i].isAvailable()) {
                this.paramAdapter.add(choices[i].getName());
            }
        }
    }
}
