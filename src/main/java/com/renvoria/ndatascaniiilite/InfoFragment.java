package com.renvoria.ndatascaniiilite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Connection screen: it shows status and ECU details, and its connect button starts the flow
 * chosen by MainActivity.selectedIndex.
 */
public class InfoFragment extends Fragment {
    View rootView; //Used for saving and restoring of state
    InfoFragment.InfoFragmentListener listener; //Used for passing button click event to container activity

    //Interface for passing button click event to container activity
    public interface InfoFragmentListener{
        void onConnectClicked();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        //Check that the container activity implements the interface
        try{
            // The host must implement InfoFragmentListener, or attaching throws
            // ClassCastException.
            listener = (InfoFragment.InfoFragmentListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement OnInfoFrag");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.info_frag, container, false);
        // On first creation the diesel radio mirrors MainActivity.dieselEcu; after recreation it
        // uses the "Diesel" value that onSaveInstanceState saved.
        boolean dieselEcu = false;  //Used for populating radio button status
        RadioButton rbtnDiesel; //Used for populating radio button status
        //If a saved instance state exists
        if (savedInstanceState != null){
            //Retrieve and set text view text and radio button status from savedInstanceState
            ((TextView)rootView.findViewById(R.id.textStatus)).setText(savedInstanceState.getCharSequence("Status"));
            ((TextView)rootView.findViewById(R.id.textBluetooth)).setText(savedInstanceState.getCharSequence("Bluetooth"));
            ((TextView)rootView.findViewById(R.id.textECUID)).setText(savedInstanceState.getCharSequence("ECUID"));
            ((TextView)rootView.findViewById(R.id.textELMversion)).setText((savedInstanceState.getCharSequence("ELMver")));
            rbtnDiesel = (RadioButton)rootView.findViewById(R.id.rbtnDiesel);
            dieselEcu = savedInstanceState.getBoolean("Diesel", false);
        }
        else{
            rbtnDiesel = (RadioButton)rootView.findViewById(R.id.rbtnDiesel);
            dieselEcu = MainActivity.dieselEcu;
        }
        rbtnDiesel.setChecked(dieselEcu);
        // Send button click event to container activity
        Button butConnect = (Button)rootView.findViewById(R.id.butConnect);
        butConnect.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Send message to implementing activity that the connect button has been clicked
                listener.onConnectClicked();
                // 0 goes through Bluetooth, 1 opens the USB device list, 2 calls connectUsbSerial,
                // and any other value calls connectWifi.
                if (MainActivity.selectedIndex == 0){
                    BluetoothAdapter bluetoothAdapter;
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // A null default adapter means the device has no Bluetooth; a toast is shown
                    // and nothing is launched.
                    if (bluetoothAdapter != null){
                        // The Bluetooth steps run at once only when both CONNECT and SCAN are
                        // granted.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
                            if (!bluetoothAdapter.isEnabled()){
                                // Bluetooth is not enabled so request that it be enabled. The result of the request (yes or no) comes to onActivityResult()
                                Intent enableBluetoothRequest = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                // Request codes are 2 for the Bluetooth device list, 3 for the USB
                                // list and 4 for the enable request; onActivityResult switches on
                                // them.
                                startActivityForResult(enableBluetoothRequest, 4);
                            }
                            else{
                                // Launch the DeviceListActivity to see devices and do scan. The result of this comes to onActivityResult()
                                Intent discoveredBluetoothDevices = new Intent(getActivity(), DeviceListActivity.class);
                                startActivityForResult(discoveredBluetoothDevices, 2);
                            }
                        }
                        else{
                            // From Android 12 on these are runtime permissions, so they are
                            // requested and this click goes no further.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                requestBluetoothPermissions();
                            }
                            else{
                                // Before Android 12 these permissions are never granted at
                                // runtime, so the check always fails there and the flow goes on
                                // without them.
                                if (!bluetoothAdapter.isEnabled()){
                                    Intent enableBluetoothRequest = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBluetoothRequest, 4);
                                }
                                else{
                                    Intent discoveredBluetoothDevices = new Intent(getActivity(), DeviceListActivity.class);
                                    startActivityForResult(discoveredBluetoothDevices, 2);
                                }
                            }
                        }
                    }
                    else{
                        Toast.makeText(getActivity(), R.string.bt_not_avail, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (MainActivity.selectedIndex == 1){
                    // Launch the usb device list to select a device and to do a scan
                    Intent findUsbDevices = new Intent(getActivity(), DeviceListActivityUSB.class);
                    startActivityForResult(findUsbDevices, 3);
                }
                else if (MainActivity.selectedIndex == 2){
                    MainActivity.connectUsbSerial(getActivity());
                }
                else{
                    MainActivity.connectWifi(getActivity());
                }

            }

        });

        return rootView;
    }

    /**
     * The answer goes to the activity's permission callback, not onActivityResult, so reusing code
     * 4 does not clash with the enable request.
     */
    private void requestBluetoothPermissions(){
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 4);

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        //Put text view text into savedInstanceState
        outState.putCharSequence("Status", ((TextView)rootView.findViewById(R.id.textStatus)).getText());
        outState.putCharSequence("Bluetooth", ((TextView)rootView.findViewById(R.id.textBluetooth)).getText());
        outState.putCharSequence("ECUID", ((TextView)rootView.findViewById(R.id.textECUID)).getText());
        outState.putCharSequence("ELMver", ((TextView)rootView.findViewById(R.id.textELMversion)).getText());
        outState.putBoolean("Diesel", ((RadioButton)rootView.findViewById(R.id.rbtnDiesel)).isChecked());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A result that is not OK for codes 2 and 3 is dropped without a message, and other codes
        // are ignored.
        switch (requestCode){
            case 2:
                if (resultCode == Activity.RESULT_OK){
                    handleBluetoothDevice(data);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK){
                    handleUsbDevice(data);
                }
                break;
            case 4: //Bluetooth enable request
                // Once Bluetooth is on, the device list opens directly, so the user does not have
                // to tap connect again.
                if (resultCode == Activity.RESULT_OK) {
                    // Launch the DeviceListActivity to see devices and do scan. The result of this comes to onActivityResult()

                    Intent discoveredBluetoothDevices = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(discoveredBluetoothDevices, 2);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * An OK result must carry extras holding deviceAddressKey; the extras are used without a null
     * check.
     */
    private void handleBluetoothDevice(Intent data){
        // Get the selected device MAC address
        String macAddress = data.getExtras().getString(DeviceListActivity.deviceAddressKey);
        // Connect to the selected device
        MainActivity.connectDevice(macAddress);
    }

    /**
     * The USB list returns the address under its own key, and it is passed to connectElm together
     * with the activity.
     */
    private void handleUsbDevice(Intent data){

        // Get the selected device address
        String macAddress = data.getExtras().getString(DeviceListActivityUSB.deviceAddressKey);

        // Connect to the selected device
        MainActivity.connectElm(macAddress, getActivity());

    }
}
