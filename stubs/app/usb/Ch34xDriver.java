package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the WCH CH34x USB serial driver, under the name that UsbSerialConnection uses and
 * with only the members it calls. It finds a WCH device (vendor id 0x1A86) through Android's
 * UsbManager and moves bytes through DeviceManager.Device; line settings are kept, not sent to
 * the chip.
 */
public class Ch34xDriver {
    private static final int WCH_VENDOR_ID = 0x1A86;
    private final UsbManager manager;
    private final Context context;
    private final String permissionAction;
    /** The open device, null until openDevice() opens one. */
    public DeviceManager.Device device;

    public Ch34xDriver(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /**
     * Opens the first WCH device: -1 when none is attached, else 0 (device is null if it did not
     * open).
     */
    public int openDevice() {
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == WCH_VENDOR_ID) {
                device = DeviceManager.Device.open(manager, usbDevice, new DeviceManager.DeviceInfo(), context, permissionAction);
                return 0;
            }
        }
        return -1;
    }

    /** Initialises the UART; the stand-in has nothing to send. */
    public boolean initUart() {
        return device != null;
    }

    public void closeDevice() {
        if (device != null) device.close();
    }

    public boolean isConnected() {
        return device != null && device.isOpen();
    }

    /** Sets the line: baud rate, data bits, stop bits, parity and flow control. */
    public boolean setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        device.setBaudRate(baudRate);
        device.setDataCharacteristics(dataBits, stopBits, parity);
        return true;
    }

    public int writeData(byte[] data, int length) {
        return device.write(data, length, true);
    }

    public int readData(byte[] data, int length) throws java.io.IOException {
        return device.read(data, length, 0);
    }
}
