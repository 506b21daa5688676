/*
 * Runs a serial link over a DeviceManager device, with the same thread layout as the Bluetooth
 * class. connect() opens the device by description in the ConnectThread constructor, on the
 * caller's thread. ConnectThread.run() then configures the device and calls connected(), which
 * starts a ConnectedThread that polls single bytes into the shared buffer. startReading() launches
 * a ReadThread that posts what has arrived once enough bytes are in or the timeout passes. The
 * other states used are 0 idle, 2 connecting and 5 lost.
 */
package app.connection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvoria.ndatascaniiilite.MainActivity;

import java.util.Arrays;

import app.usb.DeviceManager;

/**
 * Serial link over an FTDI device of DeviceManager. Handler messages match BluetoothConnection,
 * and message 3 also carries the written byte count. The connected state is 4.
 */
public class SerialConnection {
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private ReadThread readThread;

    /**
     * Next write index into buffer. The reader and ReadThread change it under the buffer's lock,
     * and each new ConnectedThread resets it to 0.
     */
    private int bufferLength = 0;
    private byte[] buffer = new byte[1024];
    private int state = 0;
    private final Handler handler;

    public SerialConnection(Handler handler) {
        this.handler = handler;
    }

    private void connectionFailed() {
        setState(0);

        //toast message
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Sets state 5 both before and after posting the toast, so the handler receives two
     * state-change messages around it.
     */
    private void connectionLost() {
        //connection lost
        setState(5);

        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(5);
    }

    /**
     * Maps the chip type from the device info to a display name. Every value, including unlisted
     * ones, yields a name: type 5 gives "FT232R" and type 0 falls to the default "FT232B".
     */
    private String getChipName(int type) {
        switch(type) {
            case 1 : return "FT8U232AM";
            case 2 : return "FT232B";
            case 3 : return "Unknown";
            case 4 : return "FT2232";
            case 5 : return "FT232R";
            case 6 : return "FT2232H";
            case 7 : return "FT4232H";
            case 8 : return "FT232H";
            case 9 : return "FTDI X_SERIES";
            default : return "FT232B";
        }
    }

    private synchronized void setState(int st) {
        state = st;
        //state changed
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * The ConnectThread constructor opens the device whose description matches port. That happens
     * here, on the caller's thread, while this lock is held.
     */
    public synchronized void connect(String port, Context context) {
        //cancel a pending connection attempt
        if(state == 2) {
            if(connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if(connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(port, context);
        connectThread.start();
        setState(2);
    }

    /**
     * Called by ConnectThread after configuration. The name sent with message 4 comes from
     * getChipName on the device's reported type, and state 4 is set last.
     */
    public synchronized void connected(DeviceManager.Device mSerialDevice) {
        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if(connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(mSerialDevice);
        connectedThread.start();

        //device name message
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", getChipName(mSerialDevice.getDeviceInfo().type));
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(4);
    }

    /**
     * Unlike connect(), this does not cancel an earlier ReadThread, so two can run at once and
     * each posts its own message 2.
     */
    public synchronized void startReading(int expected, int limit) {
        readThread = new ReadThread(expected, limit);
        readThread.setName("ReadingOBDII");
        readThread.start();
    }

    public synchronized void stop() {
        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if(connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(0);
    }

    /**
     * Nothing is sent unless the state is 4. State 4 is set only after connectedThread is
     * assigned, and each locked call that clears it also changes the state, so r is non-null here.
     */
    public void write(byte[] out) {
        ConnectedThread r;

        synchronized(this) {
            if(state != 4) return;
            r = connectedThread;
        }

        r.write(out);
    }

    private class ConnectThread extends Thread {
        private DeviceManager driver;
        private DeviceManager.Device device;

        public ConnectThread(String port, Context context) {
            try {
                driver = DeviceManager.getInstance(context);
                int n = driver.getDeviceCount(context);
                DeviceManager.DeviceInfo[] list = new DeviceManager.DeviceInfo[n];
                driver.getDeviceInfoList(n, list);
                // If any step throws, device stays null. run() then throws on isOpen(), and its
                // catch turns that into cancel() and connectionFailed().
                device = driver.openByDescription(context, port);
            } catch(Exception ignored) {}
        }

        public void cancel() {
            try {
                device.close();
            } catch(Exception ignored) {}
        }

        @Override
        public void run() {
            setName("ConnectThread");

            try {
                // A device that came back but is not open fails at once, without any
                // configuration.
                if(!device.isOpen()) {connectionFailed(); return;}
                device.setBitMode((byte) 0, (byte) 0);
                // Any configuration call that throws closes the device and reports failure. The
                // baud rate is read from MainActivity.baudRate when this runs, not when connect()
                // was called.
                device.setBaudRate(MainActivity.baudRate);
                device.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
                device.setFlowControl((short) 0, (byte) 11, (byte) 13);
            } catch(Exception exc) {cancel(); connectionFailed(); return;}

            // Cleared first under the shared lock so connected() does not cancel this thread and
            // close the device just configured.
            synchronized(SerialConnection.this) {connectThread = null;}
            connected(device);
        }
    }

    private class ConnectedThread extends Thread {
        private DeviceManager.Device device;
        /**
         * volatile so the read loop sees the flag that cancel() sets on another thread.
         */
        private volatile boolean running = true;

        public ConnectedThread(DeviceManager.Device device) {
            this.device = device;
            bufferLength = 0;
        }

        public void cancel() {
            // The read loop only sees this after its current read() call returns.
            running = false;

            // device is cleared after closing, so a second cancel() does nothing. A later read on
            // the null device throws and, with running false, ends the loop without reporting a
            // loss.
            if(device != null) {
                if(device.isOpen()) device.close();
                device = null;
            }
        }

        /**
         * Each successful call posts message 3. A throw, including one after cancel() has cleared
         * the device, posts nothing.
         */
        public void write(byte[] buffer) {
            try {
                // Message 3 carries the count returned by write, boxed as an Integer.
                int length = device.write(buffer, buffer.length, true);
                //bytes written
                handler.obtainMessage(3, -1, -1, length).sendToTarget();
            } catch(Exception ignored) {}
        }

        @Override
        public void run() {
            // Only buffer[0] of this local array is used. The local name hides the shared field,
            // which is why that field is reached through SerialConnection.this.
            byte[] buffer = new byte[10];
            int length;

            while(running) {
                try {
                    // Asks for one byte per call. A result of 0 or less stores nothing, and the
                    // loop simply tries again.
                    length = device.read(buffer, 1, 10);

                    if(length > 0) {
                        // Newline bytes (10) are dropped, as in the Bluetooth reader.
                        if((char) buffer[0] == 10) {}  //skip \n
                        else {
                            synchronized(SerialConnection.this.buffer) {
                                SerialConnection.this.buffer[bufferLength] = buffer[0];

                                //avoid buffer overflow
                                if(bufferLength < (SerialConnection.this.buffer.length - 1)) bufferLength++;
                                else bufferLength = 0;
                            }
                        }
                    }
                } catch(Exception exc) {
                    // Ends the thread, reporting a loss unless cancel() closed the device. Reading
                    // again needs a new ConnectedThread.
                    if(running) connectionLost();
                    break;
                }
            }
        }
    }

    /**
     * Same wait-and-hand-off as the Bluetooth ReadThread. Example: expected 3 and limit 500, with
     * nothing arriving, post an empty array after about 500 ms.
     */
    private class ReadThread extends Thread {
        int expectedLength;
        int timeout;

        public ReadThread(int expected, int limit) {
            expectedLength = expected;
            timeout = limit;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();

            while(System.currentTimeMillis() < (start+timeout)) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {}

                //received all bytes that we want
                if(bufferLength >= expectedLength) break;
            }

            //hand the received bytes to the handler
            byte[] temp;
            // Copy and reset share one hold of the lock, so the reader cannot store a byte between
            // them.
            synchronized(buffer) {
                temp = Arrays.copyOf(buffer, bufferLength);

                bufferLength = 0;
            }
            handler.obtainMessage(2, -1,-1, temp).sendToTarget();
        }
    }
}
