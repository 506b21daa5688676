package k1;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.usb.DeviceManager;

/**
 * Stand-in for the WCH CH34x USB serial driver, under the name that UsbSerialConnection uses and
 * with only the members it calls. It finds a WCH device (vendor id 0x1A86) through Android's
 * UsbManager and moves bytes through app.usb.DeviceManager.Device; line settings are kept, not
 * sent to the chip.
 */
public class a_2 {
    private static final int WCH_VENDOR_ID = 0x1A86;
    private final UsbManager manager;
    private final Context context;
    private final String permissionAction;
    /** The open device, null until c() opens one. */
    public DeviceManager.Device g;

    public a_2(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /** Opens the first WCH device: -1 when none is attached, else 0 (g is null if it did not open). */
    public int c() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == WCH_VENDOR_ID) {
                g = DeviceManager.Device.open(manager, device, new DeviceManager.DeviceInfo(), context, permissionAction);
                return 0;
            }
        }
        return -1;
    }

    /** Initialises the UART; the stand-in has nothing to send. */
    public boolean e() {
        return g != null;
    }

    public void a() {
        if (g != null) g.close();
    }

    public boolean z() {
        return g != null && g.isOpen();
    }

    /** Sets the line: baud rate, data bits, stop bits, parity and flow control. */
    public boolean d(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        g.setBaudRate(baudRate);
        g.setDataCharacteristics(dataBits, stopBits, parity);
        return true;
    }

    public int f(byte[] data, int length) {
        return g.write(data, length, true);
    }

    public int b(byte[] data, int length) throws java.io.IOException {
        return g.read(data, length, 0);
    }
}
