/*
 * Lets the user edit the gauges on the dash. The working copy is a list adapter, and
 * MainActivity.dashGauges is changed only on Save. On create, the adapter is filled from the first
 * MainActivity.dashCount dash entries. Each slot number is turned into a display name from params,
 * registers or extendedGauges. The add buttons open picker screens with request codes 1 to 3.
 * Their results are matched back to an array index by name and appended as slot plus offset,
 * together with the chosen gauge type. Save merges the adapter into dashGauges, updates dashCount
 * and returns RESULT_OK. Cancel leaves the shared static state untouched.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.connection.DashItem;
import app.connection.GaugeAdapter;
import app.connection.GaugeItem;

import java.util.ArrayList;

public class Dash1ListActivity extends Activity {
    /**
     * Working list shown in the ListView. It is created by setupGaugeList and holds GaugeItems
     * (name, slot, type) until Save copies them into MainActivity.dashGauges.
     */
    private GaugeAdapter gaugeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gauge_list);
        // Canceled by default, so leaving through Back or Cancel reports no change to the caller.
        setResult(RESULT_CANCELED);
        // Must run before the loop below, which inserts into the adapter this call creates.
        setupGaugeList();
        setupAddParamClick();
        setupAddRegClick();
        setupAddGpsClick();
        setupCancelClick();
        setupSaveClick();
        // Gauge slots: below 200 parameters, 200-299 registers, 300 and up GPS values
        for (int i = 0; i < MainActivity.dashCount; i++) {
            if (MainActivity.dashGauges.get(i).getSlot() < 200) {
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.params[MainActivity.dashGauges.get(i).getSlot()].getName(), MainActivity.dashGauges.get(i).getSlot(), MainActivity.dashGauges.get(i).getType()), i);
            } else if (MainActivity.dashGauges.get(i).getSlot() < 300) {
                // The register index is the slot minus 200, so slot 205 reads registers[5].
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.registers[MainActivity.dashGauges.get(i).getSlot() - 200].getName(), MainActivity.dashGauges.get(i).getSlot(), MainActivity.dashGauges.get(i).getType()), i);
            } else {
                // The GPS index is the slot minus 300, so slot 302 reads extendedGauges[2].
                this.gaugeAdapter.insert(new GaugeItem(MainActivity.extendedGauges[MainActivity.dashGauges.get(i).getSlot() - 300].getName(), MainActivity.dashGauges.get(i).getSlot(), MainActivity.dashGauges.get(i).getType()), i);
            }
        }
    }

    /**
     * Removes the GaugeItem held in the tapped view's tag. Only the working list changes, and
     * dashGauges is trimmed later by Save.
     */
    public void removeGaugeOnClickHandler(View v) {
        this.gaugeAdapter.remove((GaugeItem) v.getTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match the add buttons: 1 for parameters, 2 for registers, 3 for GPS
        // values.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("ParamName");
                    int gaugeType = data.getExtras().getInt("GaugeType");
                    int i = 0;
                    // The first parameter whose name equals the returned one gives the index. That
                    // index is the slot itself, with no offset.
                    while (!MainActivity.params[i].getName().equals(name)) {
                        i++;
                    }
                    this.gaugeAdapter.add(new GaugeItem(name, i, gaugeType));
                    return;
                }
                return;
            case 2:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("RegName");
                    int gaugeType = data.getExtras().getInt("GaugeType");
                    int i = 0;
                    while (!MainActivity.registers[i].getName().equals(name)) {
                        i++;
                    }
                    // Register index 5 is stored as slot 205, which keeps it in the 200-299 band
                    // that onCreate decodes.
                    this.gaugeAdapter.add(new GaugeItem(name, i + 200, gaugeType));
                    return;
                }
                return;
            case 3:
                if (resultCode == RESULT_OK) {
                    String name = data.getExtras().getString("GPSName");
                    int gaugeType = data.getExtras().getInt("GaugeType");
                    int i = 0;
                    while (!MainActivity.extendedGauges[i].getName().equals(name)) {
                        i++;
                    }
                    // GPS index 3 is stored as slot 303.
                    this.gaugeAdapter.add(new GaugeItem(name, i + 300, gaugeType));
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void setupAddParamClick() {
        // Opens the typed parameter picker, which returns ParamName and GaugeType under request
        // code 1.
        findViewById(R.id.addParam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                Intent i = new Intent(Dash1ListActivity.this.getBaseContext(), ParamListwTypeActivity.class);
                Dash1ListActivity.this.startActivityForResult(i, 1);
            }
        });
    }

    private void setupAddRegClick() {
        findViewById(R.id.addReg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                Intent i = new Intent(Dash1ListActivity.this.getBaseContext(), RegListwTypeActivity.class);
                Dash1ListActivity.this.startActivityForResult(i, 2);
            }
        });
    }

    private void setupAddGpsClick() {
        findViewById(R.id.addGPS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View position) {
                Intent i = new Intent(Dash1ListActivity.this.getBaseContext(), GPSListwTypeActivity.class);
                Dash1ListActivity.this.startActivityForResult(i, 3);
            }
        });
    }

    private void setupCancelClick() {
        findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dash1ListActivity.this.finish();
            }
        });
    }

    private void setupSaveClick() {
        findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inList;
                // First pass: each list item whose slot and type pair is not yet on the dash gets
                // a new DashItem. Existing dash entries keep their stored position and size.
                for (int j = 0; j < Dash1ListActivity.this.gaugeAdapter.getCount(); j++) {
                    boolean onDash = false;
                    int count = 0;
                    while (count < MainActivity.dashGauges.size()) {
                        // A match needs both slot and type, so the same value chosen with a
                        // different gauge type counts as a new gauge.
                        if (Dash1ListActivity.this.gaugeAdapter.getItem(j).getSlot() == MainActivity.dashGauges.get(count).getSlot() && Dash1ListActivity.this.gaugeAdapter.getItem(j).getType() == MainActivity.dashGauges.get(count).getType()) {
                            onDash = true;
                        }
                        count++;
                    }
                    if (!onDash) {
                        // Sizes come from screen width with integer division. On a 1080-pixel-wide
                        // screen, type 0 passes 360 and 180, type 1 passes 1080 and 72, and any
                        // other type passes 270 and 270. Every new gauge starts at 0.0, 0.0.
                        int deviceWidth = Dash1ListActivity.this.getResources().getDisplayMetrics().widthPixels;
                        if (Dash1ListActivity.this.gaugeAdapter.getItem(j).getType() == 0) {
                            MainActivity.dashGauges.add(new DashItem(Dash1ListActivity.this.gaugeAdapter.getItem(j).getSlot(), Dash1ListActivity.this.gaugeAdapter.getItem(j).getType(), 0.0f, 0.0f, deviceWidth / 3, deviceWidth / 6));
                        } else if (Dash1ListActivity.this.gaugeAdapter.getItem(j).getType() == 1) {
                            MainActivity.dashGauges.add(new DashItem(Dash1ListActivity.this.gaugeAdapter.getItem(j).getSlot(), Dash1ListActivity.this.gaugeAdapter.getItem(j).getType(), 0.0f, 0.0f, deviceWidth, deviceWidth / 15));
                        } else {
                            // Any type other than 0 or 1 is stored as 2.
                            MainActivity.dashGauges.add(new DashItem(Dash1ListActivity.this.gaugeAdapter.getItem(j).getSlot(), 2, 0.0f, 0.0f, deviceWidth / 4, deviceWidth / 4));
                        }
                    }
                }
                // Drop dash gauges no longer in the list, rescanning from the start after each removal
                int i = 0;
                while (i < MainActivity.dashGauges.size()) {
                    int j2 = 0;
                    while (true) {
                        if (j2 >= Dash1ListActivity.this.gaugeAdapter.getCount()) {
                            inList = false;
                            break;
                        } else if (Dash1ListActivity.this.gaugeAdapter.getItem(j2).getSlot() == MainActivity.dashGauges.get(i).getSlot() && Dash1ListActivity.this.gaugeAdapter.getItem(j2).getType() == MainActivity.dashGauges.get(i).getType()) {
                            inList = true;
                            break;
                        } else {
                            j2++;
                        }
                    }
                    // Removing shifts later entries down one index, so the scan restarts at 0
                    // rather than skipping the entry that moved into position i.
                    if (!inList) {
                        MainActivity.dashGauges.remove(i);
                        i = 0;
                    } else {
                        i++;
                    }
                }
                // Keeps dashCount equal to the list size, because onCreate reads exactly dashCount
                // entries on the next open.
                MainActivity.dashCount = MainActivity.dashGauges.size();
                Intent result = new Intent();
                // The result Intent carries no extras. The caller sees the change through the
                // shared static dashGauges.
                Dash1ListActivity.this.setResult(RESULT_OK, result);
                Dash1ListActivity.this.finish();
            }
        });
    }

    private void setupGaugeList() {
        // Starts from an empty list, which onCreate then fills from the dash.
        this.gaugeAdapter = new GaugeAdapter(this, R.layout.gauge_item, new ArrayList<>());
        ((ListView) findViewById(R.id.current_gaugeList)).setAdapter(this.gaugeAdapter);
    }
}
