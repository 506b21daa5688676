/*
 * Lets the user edit the plain gauge list, which has no gauge types, held as ids in
 * MainActivity.gaugeIds. On create, ids whose parameter, register or GPS source is no longer
 * available are removed from the shared list, and gaugeCount is kept in step. The remaining ids
 * are then shown by name. The add buttons open untyped pickers with request codes 1 to 3, and each
 * returned name is matched to an index and offset into its id band. Save does not write the shared
 * list. It returns the ids in list order as the "newGaugeList" extra with RESULT_OK.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.connection.GaugeAdapter;
import app.connection.GaugeItem;

import java.util.ArrayList;

public class GaugeListActivity extends Activity {
    /**
     * Working list of GaugeItems (name and id) shown in the ListView. It is created by
     * setupGaugeList before onCreate fills it.
     */
    private GaugeAdapter gaugeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gauge_list);
        setResult(RESULT_CANCELED);
        setupGaugeList();
        setupAddParamClick();
        setupAddRegClick();
        setupAddGpsClick();
        setupCancelClick();
        setupSaveClick();
        // Gauge ids: below 200 parameters, 200-299 registers, 300 and up GPS values
        for (int i = 0; i < MainActivity.gaugeCount; i++) {
            // The id range picks the array and offset. For example, id 305 checks
            // extendedGauges[5] and id 12 checks params[12].
            if (MainActivity.gaugeIds.get(i) < 200
                    ? !MainActivity.params[MainActivity.gaugeIds.get(i)].isAvailable()
                    : MainActivity.gaugeIds.get(i) < 300
                    ? !MainActivity.registers[MainActivity.gaugeIds.get(i) - 200].isAvailable()
                    : !MainActivity.extendedGauges[MainActivity.gaugeIds.get(i) - 300].isAvailable()) {
                // i is an int, so this removes by position, not by the Integer value.
                MainActivity.gaugeIds.remove(i);
                // gaugeCount is kept equal to the list size, because both loops here use it as
                // their bound.
                MainActivity.gaugeCount--;
                // Restart the scan at index 0 after the loop increment
                i = -1;
            }
        }
        // After pruning, every remaining id refers to an available entry.
        for (int i = 0; i < MainActivity.gaugeCount; i++) {
            if (MainActivity.gaugeIds.get(i) < 200) {
                // The two-argument GaugeItem carries no gauge type, unlike the dash list.
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.params[MainActivity.gaugeIds.get(i)].getName(), MainActivity.gaugeIds.get(i)), i);
            } else if (MainActivity.gaugeIds.get(i) < 300) {
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.registers[MainActivity.gaugeIds.get(i) - 200].getName(), MainActivity.gaugeIds.get(i)), i);
            } else {
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.extendedGauges[MainActivity.gaugeIds.get(i) - 300].getName(), MainActivity.gaugeIds.get(i)), i);
            }
        }
    }

    public void removeGaugeOnClickHandler(View v) {
        this.gaugeAdapter.remove((GaugeItem) v.getTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("ParamName");
                    int i = 0;
                    // The first parameter with an equal name gives the index, and that index is
                    // used directly as the id.
                    while (!MainActivity.params[i].getName().equals(name)) {
                        i++;
                    }
                    this.gaugeAdapter.add(new GaugeItem(name, i));
                    return;
                }
                return;
            case 2:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("RegName");
                    int i = 0;
                    while (!MainActivity.registers[i].getName().equals(name)) {
                        i++;
                    }
                    // Index 5 gives slot 205.
                    this.gaugeAdapter.add(new GaugeItem(name, i + 200));
                    return;
                }
                return;
            case 3:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("GPSName");
                    int i = 0;
                    while (!MainActivity.extendedGauges[i].getName().equals(name)) {
                        i++;
                    }
                    // GPS index 2 becomes id 302, in the band that onCreate decodes as
                    // extendedGauges.
                    this.gaugeAdapter.add(new GaugeItem(name, i + 300));
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void setupAddParamClick() {
        findViewById(R.id.addParam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                // Opens the untyped parameter picker, which returns only ParamName under request
                // code 1.
                Intent i = new Intent(GaugeListActivity.this.getBaseContext(), ParamListActivity.class);
                GaugeListActivity.this.startActivityForResult(i, 1);
            }
        });
    }

    private void setupAddRegClick() {
        findViewById(R.id.addReg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                Intent i = new Intent(GaugeListActivity.this.getBaseContext(), RegListActivity.class);
                GaugeListActivity.this.startActivityForResult(i, 2);
            }
        });
    }

    private void setupAddGpsClick() {
        findViewById(R.id.addGPS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                Intent i = new Intent(GaugeListActivity.this.getBaseContext(), GPSListActivity.class);
                GaugeListActivity.this.startActivityForResult(i, 3);
            }
        });
    }

    private void setupCancelClick() {
        findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaugeListActivity.this.finish();
            }
        });
    }

    private void setupSaveClick() {
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are collected in the adapter's current order, including adds and removals
                // made on this screen.
                ArrayList<Integer> rv = new ArrayList<>();
                for (int j = 0; j < GaugeListActivity.this.gaugeAdapter.getCount(); j++) {
                    rv.add(GaugeListActivity.this.gaugeAdapter.getItem(j).getSlot());
                }
                Intent i = new Intent();
                // The caller must apply this list itself. Apart from the pruning in onCreate,
                // gaugeIds and gaugeCount are not changed here.
                i.putIntegerArrayListExtra("newGaugeList", rv);
                GaugeListActivity.this.setResult(RESULT_OK, i);
                GaugeListActivity.this.finish();
            }
        });
    }

    private void setupGaugeList() {
        // Starts from an empty list, which onCreate then fills from gaugeIds.
        this.gaugeAdapter = new GaugeAdapter(this, R.layout.gauge_item, new ArrayList<>());
        ((ListView) findViewById(R.id.current_gaugeList)).setAdapter(this.gaugeAdapter);
    }
}
