/*
 * Shows one row for each attached USB device reported by DeviceManager. Each row is a type label
 * and the device description, separated by a newline. Tapping a device row returns its description
 * with RESULT_OK under the deviceAddressKey extra. With no devices, a single none_usb row is shown
 * instead. If DeviceManager throws ManagerException, the stack trace is printed, the list stays
 * empty and the result stays RESULT_CANCELED.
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

import app.usb.DeviceManager;

public class DeviceListActivityUSB extends Activity {
    /**
     * Extra key that callers use to read the picked value from the result Intent.
     */
    public static String deviceAddressKey = "device_address";
    private ArrayAdapter deviceAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2, long arg3) {
            String text = ((TextView) v).getText().toString();
            // Rows read "label\ndescription", and the text after the first newline is returned.
            // The none_usb row has no newline and is no device, so a tap on it picks nothing.
            if (text.indexOf("\n") < 0) return;
            String address = text.substring(text.indexOf("\n") + 1);
            Intent deviceInfo = new Intent();
            // The value stored is the description that onCreate appended after the newline.
            deviceInfo.putExtra(DeviceListActivityUSB.deviceAddressKey, address);
            DeviceListActivityUSB.this.setResult(RESULT_OK, deviceInfo);
            DeviceListActivityUSB.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        DeviceManager.DeviceInfo[] devList;
        super.onCreate(icicle);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list_usb);
        setResult(RESULT_CANCELED);
        this.deviceAdapter = new ArrayAdapter(this, R.layout.device_name);
        ListView deviceListView = (ListView) findViewById(R.id.usb_devices);
        deviceListView.setAdapter(this.deviceAdapter);
        deviceListView.setOnItemClickListener(this.itemClickListener);
        try {
            DeviceManager dm = DeviceManager.getInstance(this);
            int noDevCount = dm.getDeviceCount(this);
            if (noDevCount > 0) {
                // The array is sized to the reported count and filled in place by
                // getDeviceInfoList.
                DeviceManager.DeviceInfo[] devList2 = new DeviceManager.DeviceInfo[noDevCount];
                dm.getDeviceInfoList(noDevCount, devList2);
                // The device-list title is shown only when at least one device exists.
                findViewById(R.id.title_usb_devices).setVisibility(View.VISIBLE);
                devList = devList2;
            } else {
                devList = null;
            }
            if (devList != null) {
                for (int i = 0; i < devList.length; i++) {
                    // Any type code not matched below, such as 0 or 2, keeps this default label.
                    String type = "Device : FT232B";
                    switch (devList[i].type) {
                        case 1:
                            type = "Device : FT8U232AM";
                            break;
                        case 3:
                            type = "Device : Unknown";
                            break;
                        case 4:
                            type = "Device : FT2232";
                            break;
                        case 5:
                            type = "Device : FT232R";
                            break;
                        case 6:
                            type = "Device : FT2232H";
                            break;
                        case 7:
                            type = "Device : FT4232H";
                            break;
                        case 8:
                            type = "Device : FT232H";
                            break;
                        case 9:
                            type = "Device : FTDI X_SERIES";
                            break;
                    }
                    // For example, a type 5 device with description X becomes the row "Device :
                    // FT232R" followed by a newline and X.
                    this.deviceAdapter.add(type + "\n" + devList[i].description);
                }
                // Returning here skips the none_usb placeholder row below.
                return;
            }
            this.deviceAdapter.add(getResources().getText(R.string.none_usb).toString());
        } catch (DeviceManager.ManagerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
