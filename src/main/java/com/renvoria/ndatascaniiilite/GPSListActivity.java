/*
 * Lists the names of every extendedGauges entry whose isAvailable() is true. Tapping a name
 * returns it under "GPSName" with RESULT_OK, and leaving any other way gives RESULT_CANCELED.
 * GaugeListActivity opens this screen with request code 3 and maps the name back to an array
 * index.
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

public class GPSListActivity extends Activity {
    private ArrayAdapter paramAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            // Only the name is returned. The caller finds the index by the first equal name, so
            // the list position is never used.
            String gaugeName = ((TextView) v).getText().toString();
            Intent rv = new Intent();
            rv.putExtra("GPSName", gaugeName);
            GPSListActivity.this.setResult(RESULT_OK, rv);
            GPSListActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.param_list);
        this.paramAdapter = new ArrayAdapter(this, R.layout.device_name);
        ListView paramView = (ListView) findViewById(R.id.param_name);
        paramView.setAdapter(this.paramAdapter);
        paramView.setOnItemClickListener(this.itemClickListener);
        // Unavailable entries are skipped, so list positions need not match array indexes. This is
        // why the name, not the position, is returned.
        for (int i = 0; i < MainActivity.extendedGauges.length; i++) {
            if (MainActivity.extendedGauges[i].isAvailable()) {
                this.paramAdapter.add(MainActivity.extendedGauges[i].getName());
            }
        }
    }
}
