/*
 * Connects through each link that the Settings "link" value selects: 0 Bluetooth, 1 a USB list for
 * FTDI cables, 2 CH340 USB and 3 WiFi. On each link an ElmAdapter answers from the vehicle file on
 * streams taken from Robolectric shadows. The successful paths check the info screen's texts. The
 * other tests cover missing permissions, Bluetooth switched off, no cable, nothing listening and a
 * peer that hangs up. For USB, OpenedUsbManager records the connection the app opens, and
 * serveOpenedUsb then bridges that connection's data streams to the adapter.
 */
package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;

import elm.ElmAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Registers the shadow below so the app's openDevice calls go through it.
 */
@Config(shadows = LinkTest.OpenedUsbManager.class)
public class LinkTest extends AppTest {
    static final String MAC = "00:1D:A5:68:98:8B";

    /** Keeps the connection that the app opens, so that the adapter stand-in can sit on it. */
    @Implements(UsbManager.class)
    public static class OpenedUsbManager extends ShadowUsbManager {
        /**
         * Written on the thread that opens the device and polled by the test; attach resets it so
         * that waiting sees only a new opening.
         */
        static UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    void useLink(int link) {
        // Pausing and resuming makes MainActivity read the link setting again, as
        // settingsLandInTheStatics shows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("link", String.valueOf(link)).commit();
        controller.pause().resume();
    }

    /** Runs the Activity that Connect started for a result, taps its first row and returns the result. */
    void pickFirstRow(int list) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(GaugeEditorTest.classOf(intent), intent).setup().get();
        ListView rows = picker.findViewById(list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * The texts come from the adapter's replies. Parameter 3 is in the vehicle file's 0100 answer
     * and parameter 6 is not, so both directions of the scan are checked.
     */
    void assertConversation(String device) throws Exception {
        waitFor(() -> !text(R.id.textECUID).isEmpty());
        assertEquals("Connected", text(R.id.textStatus));
        assertEquals(device, text(R.id.textBluetooth));
        assertEquals("ELM327 v1.5", text(R.id.textELMversion));
        assertEquals("BEK52-1A000", text(R.id.textECUID));
        // The 0100 scan marks the vehicle file's PIDs, and no others
        assertTrue(MainActivity.params[3].isAvailable());
        assertTrue(!MainActivity.params[6].isAvailable());
    }

    /**
     * One vendor-class (255) interface with two 64-byte bulk endpoints, 0x81 going in to the host
     * and 0x02 going out, inside configuration 1. The serial reader returns "1" for any package.
     */
    static UsbDevice usbDevice(int vendorId, int productId, String product) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 0, 0);
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", product, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Attaches device and has the adapter stand-in answer on the connection that the app opens. */
    void attach(UsbDevice device) {
        // The true argument also grants the app permission for the device, so no permission dialog
        // is involved.
        shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        OpenedUsbManager.opened = null;
    }

    /**
     * Whatever the app writes on the USB connection becomes the adapter's input. Each reply from
     * the adapter is pushed into the connection's incoming data, where the app reads it.
     */
    void serveOpenedUsb() throws Exception {
        waitFor(() -> OpenedUsbManager.opened != null);
        UsbDeviceConnection connection = OpenedUsbManager.opened;
        InputStream fromApp = shadowOf(connection).getOutgoingDataStream();
        // Robolectric's USB pipes do not wake a waiting reader, which then sleeps up to a second
        serve(new ElmAdapter(VEHICLE), new InputStream() {
            @Override
            public int read() throws IOException {
                // Polls every 5 ms instead of blocking; an interrupt ends the stream with -1.
                while (fromApp.available() == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                return fromApp.read();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array overload, so every write reaches the
                // connection the same way.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                shadowOf(connection).writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
    }

    @Test
    public void bluetoothAdapterPickedFromTheListConnects() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(MAC);
        shadowOf(device).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        // A diesel car, whose flag must also survive the screen's recreation
        File diesel = File.createTempFile("vehicle", ".properties");
        Files.write(diesel.toPath(), new String(Files.readAllBytes(Paths.get(VEHICLE))).replace("diesel=false", "diesel=true").getBytes());
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // The adapter reads what the app writes from the socket's output sink and answers through
        // its input feeder.
        serve(new ElmAdapter(diesel.getPath()), shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        useLink(0);

        main.findViewById(R.id.butConnect).performClick();
        // The only bonded device, named "OBDII", is the first row.
        pickFirstRow(R.id.devices);
        assertConversation("OBDII");
        assertTrue(((RadioButton) main.findViewById(R.id.rbtnDiesel)).isChecked());
        controller.recreate();
        main = controller.get();
        assertTrue(((RadioButton) main.findViewById(R.id.rbtnDiesel)).isChecked());
        assertEquals("BEK52-1A000", text(R.id.textECUID));
        // The adapter hangs up: its end of the socket closes
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> text(R.id.textStatus).equals("Connection lost"));
    }

    @Test
    public void bluetoothWithoutPermissionsAsksForThem() {
        useLink(0);
        main.findViewById(R.id.butConnect).performClick();
        // No permissions were granted in this test, so pressing Connect asks for them instead of
        // opening the list.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void bluetoothOffIsEnabledFirstThenTheListOpens() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        useLink(0);
        main.findViewById(R.id.butConnect).performClick();
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing to enable Bluetooth only shows a toast; the device list is not opened.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.butConnect).performClick();
        // A second press asks again, and this time the request is accepted, which opens the device
        // list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void ftdiCableListedAndPickedConnects() throws Exception {
        // The info screen names this cable "FT232R", as assertConversation checks below.
        attach(usbDevice(0x0403, 0x6001, "FT232R USB UART"));
        useLink(1);
        main.findViewById(R.id.butConnect).performClick();
        pickFirstRow(R.id.usb_devices);
        serveOpenedUsb();
        assertConversation("FT232R");
    }

    @Test
    public void ftdiListWithoutCableShowsNone() {
        useLink(1);
        main.findViewById(R.id.butConnect).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // With no cable attached, the list shows a single placeholder row instead of being empty.
        ListView rows = Robolectric.buildActivity(DeviceListActivityUSB.class, intent).setup().get().findViewById(R.id.usb_devices);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("No USB devices found", rows.getAdapter().getItem(0));
    }

    @Test
    public void ch340CableConnects() throws Exception {
        attach(usbDevice(0x1A86, 0x7523, "USB2.0-Serial"));
        useLink(2);
        // The CH340 link has no picker: Connect opens the attached cable directly, and the adapter
        // is then bridged to it.
        main.findViewById(R.id.butConnect).performClick();
        serveOpenedUsb();
        assertConversation("CH340");
    }

    @Test
    public void ch340WithoutCableIsNotFound() throws Exception {
        useLink(2);
        main.findViewById(R.id.butConnect).performClick();
        waitFor(() -> ShadowToast.showedToast("Unable to connect device"));
        assertTrue(ShadowToast.showedToast("Device not found"));
        assertEquals("Not connected", text(R.id.textStatus));
    }

    @Test
    public void wifiAdapterFromSettingsConnects() throws Exception {
        connectWifi(new ElmAdapter(VEHICLE));
        assertEquals("Connected", text(R.id.textStatus));
        assertEquals("WiFi", text(R.id.textBluetooth));
        // The WiFi link drops the spaces of what it reads
        assertEquals("ELM327v1.5", text(R.id.textELMversion));
        assertEquals("BEK52-1A000", text(R.id.textECUID));
    }

    @Test
    public void wifiWithNothingListeningFails() throws Exception {
        // Binding and closing a socket yields a port that is very likely free, so the connection
        // is refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        useWifi(free.getLocalPort());
        waitFor(() -> ShadowToast.showedToast("Unable to connect device"));
        assertEquals("Not connected", text(R.id.textStatus));
    }

    @Test
    public void wifiAdapterThatHangsUpIsLost() throws Exception {
        // A backlog of one on the loopback address is enough for the app's single connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread hangUp = new Thread(() -> {
            try {
                // Accepts the app's connection and closes it at once, so the app's first read ends
                // the stream.
                server.accept().close();
            } catch (IOException ignored) {}
        });
        hangUp.setDaemon(true);
        hangUp.start();
        useWifi(server.getLocalPort());
        waitFor(() -> text(R.id.textStatus).equals("Connection lost"));
        assertTrue(ShadowToast.showedToast("Device connection was lost"));
    }
}
