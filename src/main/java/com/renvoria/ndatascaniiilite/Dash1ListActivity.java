package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.connection.DashItem;
import app.connection.GaugeAdapter;
import app.connection.GaugeItem;

import java.util.ArrayList;

/**
 * Edits the dashboard gauge list. Each entry pairs a slot with a gauge type. Save merges the
 * edited list into MainActivity.dashGauges and keeps the position and size of gauges that were
 * already there.
 */
public class Dash1ListActivity extends Activity {
    private GaugeAdapter gaugeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gauge_list);
        // Result stays 0 (RESULT_CANCELED) unless Save sets -1 (RESULT_OK), so Cancel and Back
        // report no change.
        setResult(0);
        setupGaugeList();
        setupAddParamClick();
        setupAddRegClick();
        setupAddGpsClick();
        setupCancelClick();
        setupSaveClick();
        // Gauge slots: below 200 parameters, 200-299 registers, 300 and up GPS values
        for (int i = 0; i < MainActivity.dashCount; i++) {
            // The adapter must already exist, so setupGaugeList has to run before this loop.
            if (((DashItem) MainActivity.dashGauges.get(i)).getSlot() < 200) {
                ArrayAdapter arrayAdapter = this.gaugeAdapter;
                // For parameters the slot is the index into params itself.
                arrayAdapter.insert(new GaugeItem(MainActivity.params[((DashItem) MainActivity.dashGauges.get(i)).getSlot()].getName(), ((DashItem) MainActivity.dashGauges.get(i)).getSlot(), ((DashItem) MainActivity.dashGauges.get(i)).getType()), i);
            } else if (((DashItem) MainActivity.dashGauges.get(i)).getSlot() < 300) {
                ArrayAdapter arrayAdapter2 = this.gaugeAdapter;
                // Subtracting 200 gives the register index, e.g. slot 205 reads registers[5].
                arrayAdapter2.insert(new GaugeItem(MainActivity.registers[((DashItem) MainActivity.dashGauges.get(i)).getSlot() - 200].getName(), ((DashItem) MainActivity.dashGauges.get(i)).getSlot(), ((DashItem) MainActivity.dashGauges.get(i)).getType()), i);
            } else {
                ArrayAdapter arrayAdapter3 = this.gaugeAdapter;
                // Subtracting 300 gives the GPS index, e.g. slot 312 reads extendedGauges[12].
                arrayAdapter3.insert(new GaugeItem(MainActivity.extendedGauges[((DashItem) MainActivity.dashGauges.get(i)).getSlot() - 300].getName(), ((DashItem) MainActivity.dashGauges.get(i)).getSlot(), ((DashItem) MainActivity.dashGauges.get(i)).getType()), i);
            }
        }
    }

    public void removeGaugeOnClickHandler(View v) {
        // Relies on the tapped view's tag being the GaugeItem of its row.
        this.gaugeAdapter.remove((GaugeItem) v.getTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1, 2 and 3 match the pickers started in setupAddParamClick,
        // setupAddRegClick and setupAddGpsClick. A picker closed without a choice adds nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == -1) {
                    String str = data.getExtras().getString("ParamName");
                    Integer gaugeType = Integer.valueOf(data.getExtras().getInt("GaugeType"));
                    int i = 0;
                    // The search has no length bound, so the returned name must be one of the
                    // params names. The first match wins.
                    while (!MainActivity.params[i].getName().equals(str)) {
                        i++;
                    }
                    this.gaugeAdapter.add(new GaugeItem(str, i, gaugeType.intValue()));
                    return;
                }
                return;
            case 2:
                if (resultCode == -1) {
                    String str2 = data.getExtras().getString("RegName");
                    Integer gaugeType2 = Integer.valueOf(data.getExtras().getInt("GaugeType"));
                    int i2 = 0;
                    while (!MainActivity.registers[i2].getName().equals(str2)) {
                        i2++;
                    }
                    // Offset by 200 into the register range, e.g. index 5 becomes slot 205.
                    this.gaugeAdapter.add(new GaugeItem(str2, i2 + 200, gaugeType2.intValue()));
                    return;
                }
                return;
            case 3:
                if (resultCode == -1) {
                    String str3 = data.getExtras().getString("GPSName");
                    Integer gaugeType3 = Integer.valueOf(data.getExtras().getInt("GaugeType"));
                    int i3 = 0;
                    while (!MainActivity.extendedGauges[i3].getName().equals(str3)) {
                        i3++;
                    }
                    // Offset by 300 into the GPS range, e.g. index 12 becomes slot 312.
                    this.gaugeAdapter.add(new GaugeItem(str3, i3 + 300, gaugeType3.intValue()));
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
                boolean test;
                // Add each list item that has no dash gauge with the same slot and type. Items
                // that already match keep their existing DashItem.
                for (int j = 0; j < Dash1ListActivity.this.gaugeAdapter.getCount(); j++) {
                    boolean test2 = false;
                    int count = 0;
                    while (count < MainActivity.dashGauges.size()) {
                        if (((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getSlot() == ((DashItem) MainActivity.dashGauges.get(count)).getSlot() && ((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getType() == ((DashItem) MainActivity.dashGauges.get(count)).getType()) {
                            test2 = true;
                        }
                        count++;
                    }
                    if (!test2) {
                        // Default sizes come from screen width by integer division. At 1080 px the
                        // last two arguments are 360/180 for type 0, 1080/72 for type 1 and
                        // 270/270 otherwise.
                        int deviceWidth = Dash1ListActivity.this.getResources().getDisplayMetrics().widthPixels;
                        if (((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getType() == 0) {
                            MainActivity.dashGauges.add(new DashItem(((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getSlot(), ((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getType(), 0.0f, 0.0f, deviceWidth / 3, deviceWidth / 6));
                        } else if (((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getType() == 1) {
                            MainActivity.dashGauges.add(new DashItem(((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getSlot(), ((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getType(), 0.0f, 0.0f, deviceWidth, deviceWidth / 15));
                        } else {
                            // Any type other than 0 or 1 is stored as 2.
                            MainActivity.dashGauges.add(new DashItem(((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j)).getSlot(), 2, 0.0f, 0.0f, deviceWidth / 4, deviceWidth / 4));
                        }
                    }
                }
                // Drop dash gauges no longer in the list, rescanning from the start after each removal
                int i = 0;
                while (i < MainActivity.dashGauges.size()) {
                    int j2 = 0;
                    while (true) {
                        if (j2 >= Dash1ListActivity.this.gaugeAdapter.getCount()) {
                            test = false;
                            break;
                        } else if (((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j2)).getSlot() == ((DashItem) MainActivity.dashGauges.get(i)).getSlot() && ((GaugeItem) Dash1ListActivity.this.gaugeAdapter.getItem(j2)).getType() == ((DashItem) MainActivity.dashGauges.get(i)).getType()) {
                            test = true;
                            break;
                        } else {
                            j2++;
                        }
                    }
                    if (!test) {
                        MainActivity.dashGauges.remove(i);
                        // Because of the restart, the loop ends only when every remaining gauge
                        // has a slot and type match in the list.
                        i = 0;
                    } else {
                        i++;
                    }
                }
                // onCreate iterates up to dashCount, so it must be kept equal to
                // dashGauges.size().
                MainActivity.dashCount = MainActivity.dashGauges.size();
                Intent i2 = new Intent();
                // The result intent has no extras. The edits are already written into
                // MainActivity.dashGauges.
                Dash1ListActivity.this.setResult(-1, i2);
                Dash1ListActivity.this.finish();
            }
        });
    }

    private void setupGaugeList() {
        this.gaugeAdapter = new GaugeAdapter(this, R.layout.gauge_item, new ArrayList());
        ((ListView) findViewById(R.id.current_gaugeList)).setAdapter(this.gaugeAdapter);
    }
}
