package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in for the FTDI D2xx driver, with only the members this app calls. It lists and opens
 * FTDI devices (vendor id 0x0403) through Android's UsbManager. Bytes go out with bulkTransfer
 * and come in through a UsbRequest on the bulk-in endpoint; line settings are kept, not sent to
 * the chip. Device is shared with the CH34x stand-in, Ch34xDriver.
 */
public class DeviceManager {
    private static final int FTDI_VENDOR_ID = 0x0403;
    private static final String USB_PERMISSION = "com.renvoria.ndatascaniiilite.USB_PERMISSION";
    private final UsbManager usbManager;
    private final ArrayList<UsbDevice> devices = new ArrayList<>();

    public static class ManagerException extends Exception {
        public ManagerException(String message) {
            super(message);
        }
    }

    /** type is the chip code (see DeviceListActivityUSB), description the USB product name. */
    public static class DeviceInfo {
        public int type;
        public String description;
    }

    private DeviceManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public static DeviceManager getInstance(Context context) throws ManagerException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) throw new ManagerException("No USB host");
        return new DeviceManager(usbManager);
    }

    /** Scans the attached FTDI devices and returns their count. */
    public int getDeviceCount(Context context) {
        devices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == FTDI_VENDOR_ID) devices.add(device);
        }
        return devices.size();
    }

    /** Fills list with the first count devices of the last scan and returns how many it filled. */
    public int getDeviceInfoList(int count, DeviceInfo[] list) {
        int n = Math.min(count, devices.size());
        for (int i = 0; i < n; i++) list[i] = infoOf(devices.get(i));
        return n;
    }

    /** Opens the scanned device with this description, or returns null. */
    public Device openByDescription(Context context, String description) {
        for (UsbDevice device : devices) {
            if (infoOf(device).description.equals(description)) {
                return Device.open(usbManager, device, infoOf(device), context, USB_PERMISSION);
            }
        }
        return null;
    }

    private static DeviceInfo infoOf(UsbDevice device) {
        DeviceInfo info = new DeviceInfo();
        switch (device.getProductId()) {
            case 0x6001: info.type = 5; break;
            case 0x6010: info.type = 4; break;
            case 0x6011: info.type = 7; break;
            case 0x6014: info.type = 8; break;
            case 0x6015: info.type = 9; break;
            default: info.type = 3;
        }
        info.description = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        return info;
    }

    /**
     * One open USB serial device: interface 0 claimed, with its bulk endpoints.
     */
    public static class Device {
        private final UsbDeviceConnection connection;
        private final UsbInterface usbInterface;
        private final DeviceInfo info;
        private final UsbRequest request = new UsbRequest();
        private UsbEndpoint bulkIn;
        private UsbEndpoint bulkOut;
        private volatile boolean open;
        private int baudRate;
        private byte dataBits, stopBits, parity;

        private Device(UsbDeviceConnection connection, UsbInterface usbInterface, DeviceInfo info) {
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.info = info;
        }

        /**
         * Opens device, or returns null. Without the user's permission it asks for it, for the
         * next try.
         */
        public static Device open(UsbManager manager, UsbDevice device, DeviceInfo info, Context context, String permissionAction) {
            if (!manager.hasPermission(device)) {
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
                return null;
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null || device.getInterfaceCount() == 0) return null;
            Device opened = new Device(connection, device.getInterface(0), info);
            for (int i = 0; i < opened.usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = opened.usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) opened.bulkIn = endpoint;
                else opened.bulkOut = endpoint;
            }
            if (opened.bulkIn == null || opened.bulkOut == null
                    || !connection.claimInterface(opened.usbInterface, true)
                    || !opened.request.initialize(connection, opened.bulkIn)) {
                connection.close();
                return null;
            }
            opened.open = true;
            return opened;
        }

        public boolean isOpen() {
            return open;
        }

        public void close() {
            if (!open) return;
            open = false;
            request.close();
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        public DeviceInfo getDeviceInfo() {
            return info;
        }

        public void setBitMode(byte mask, byte mode) {
        }

        public void setBaudRate(int baudRate) {
            this.baudRate = baudRate;
        }

        public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
            this.dataBits = dataBits;
            this.stopBits = stopBits;
            this.parity = parity;
        }

        public void setFlowControl(short flowControl, byte xon, byte xoff) {
        }

        public int write(byte[] data, int length, boolean wait) {
            return connection.bulkTransfer(bulkOut, data, length, 1000);
        }

        /**
         * Waits for up to length bytes from the bulk-in endpoint and returns their count; -1 once
         * the device is closed. timeout is not used: the read waits for data.
         */
        public int read(byte[] data, int length, long timeout) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
            if (!request.queue(buffer) || connection.requestWait() != request) {
                if (!open) return -1;
                throw new IOException("USB read failed");
            }
            return buffer.position();
        }
    }
}
