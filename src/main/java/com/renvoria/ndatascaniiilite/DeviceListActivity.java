package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired Bluetooth devices and those a discovery scan finds, as "name\nMAC" rows, and
 * returns the MAC of the tapped row under deviceAddressKey.
 */
public class DeviceListActivity extends Activity {
    public static String deviceAddressKey = "device_address";
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            String text = ((TextView) v).getText().toString();
            Intent deviceInfo = new Intent();
            deviceInfo.putExtra(DeviceListActivity.deviceAddressKey, text.substring(text.indexOf("\n") + 1));
            DeviceListActivity.this.setResult(RESULT_OK, deviceInfo);
            DeviceListActivity.this.finish();
        }
    };
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        setResult(RESULT_CANCELED);
        this.deviceAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        ListView deviceListView = (ListView) findViewById(R.id.devices);
        deviceListView.setAdapter(this.deviceAdapter);
        deviceListView.setOnItemClickListener(this.itemClickListener);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : this.bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(this.foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        this.bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        String row = device.getName() + "\n" + device.getAddress();
        // A paired device that the scan finds again keeps its single row.
        if (this.deviceAdapter.getPosition(row) < 0) {
            this.deviceAdapter.add(row);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(this.foundReceiver);
    }
}
