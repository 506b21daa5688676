/*
 * Runs a USB serial link through Ch34xDriver, with the same thread layout as the other connection
 * classes. The ConnectThread constructor opens and initialises the driver on the thread that calls
 * connect(), showing toasts for problems. ConnectThread.run() then checks the link, applies the
 * line settings and calls connected(), which starts a ConnectedThread polling single bytes into
 * the shared buffer. startReading() adds a ReadThread that waits either for a byte count or, with
 * all set, only for what has already arrived.
 */
package app.connection;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.renvoria.ndatascaniiilite.MainActivity;

import java.util.Arrays;

import app.usb.Ch34xDriver;

/**
 * USB serial link through Ch34xDriver, with a fixed reported device name. The connected state is
 * 7. Other states and handler messages follow SerialConnection.
 */
public class UsbSerialConnection {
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

    public UsbSerialConnection(Handler handler) {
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

    private synchronized void setState(int st) {
        state = st;
        //state changed
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * The ConnectThread constructor does the opening, so that work and its toasts run on the
     * caller's thread while this lock is held. Toast needs a thread with a Looper, such as the
     * main thread.
     */
    public synchronized void connect(Context context) {
        //cancel a pending connection attempt
        if(state == 2) {
            if(connectThread != null) {connectThread.cancel(); connectThread = null;}
        }

        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectThread = new ConnectThread(context);
        connectThread.start();
        setState(2);
    }

    /**
     * Called by ConnectThread. The reported name is always "CH340" whatever was opened, and state
     * 7 is set last.
     */
    public synchronized void connected(Ch34xDriver mSerialDevice) {
        if(connectThread != null) {connectThread.cancel(); connectThread = null;}

        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectedThread = new ConnectedThread(mSerialDevice);
        connectedThread.start();

        //device name message
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", "CH340");
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(7);
    }

    /**
     * all chooses between waiting for expected bytes and taking whatever has already arrived. An
     * earlier ReadThread is not cancelled.
     */
    public synchronized void startReading(int expected, int limit, boolean all) {
        readThread = new ReadThread(expected, limit, all);
        readThread.setName("Reading");
        readThread.start();
    }

    public synchronized void stop() {
        if(connectThread != null) {connectThread.cancel(); connectThread = null;}
        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}
        setState(0);
    }

    public void write(byte[] out) {
        ConnectedThread r;

        synchronized(this) {
            // State 7 is set only after connectedThread is assigned, and each locked call that
            // clears it also changes the state, so r is non-null here.
            if(state != 7) return;
            r = connectedThread;
        }

        r.write(out);
    }

    private class ConnectThread extends Thread {
        private Ch34xDriver driver;

        public ConnectThread(Context context) {
            this.driver =  new Ch34xDriver((UsbManager) context.getSystemService(Context.USB_SERVICE),
                    context, "cn.wch.wchusbdriver.USB_PERMISSION");

            try {
                // -1 closes the driver and shows a toast. 0 initialises the UART when
                // driver.device is set. Any other value gets no handling here and is left to
                // run().
                int retval = driver.openDevice();

                // Failures here only show a toast. run() still starts and reports
                // connectionFailed() if isConnected() returns false.
                if(retval==-1) {
                    Toast.makeText(context, "Device not found",  Toast.LENGTH_SHORT).show();
                    driver.closeDevice();
                } else if(retval==0){
                    if(driver.device != null) {
                        if(!driver.initUart()) {
                            Toast.makeText(context, "Initialization failed!",  Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Toast.makeText(context, "Open failed!",  Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ignored) {}
        }

        public void cancel() {
            try {
                driver.closeDevice();
            } catch(Exception ignored) {}
        }

        @Override
        public void run() {
            setName("ConnectThread");

            try {
                // This check decides success, because the constructor never stops the thread from
                // being started.
                if(!driver.isConnected()) {connectionFailed(); return;}
                // The baud rate is read from MainActivity.baudRate when this runs.
                driver.setConfig(MainActivity.baudRate, (byte) 8, (byte) 1, (byte) 0,(byte) 0);
            } catch(Exception exc) {cancel(); connectionFailed(); return;}

            // Cleared under the shared lock so connected() does not cancel this thread and close
            // the driver just configured.
            synchronized(UsbSerialConnection.this) {connectThread = null;}
            connected(driver);
        }
    }

    private class ConnectedThread extends Thread {
        private Ch34xDriver driver;
        private volatile boolean running = true;

        public ConnectedThread(Ch34xDriver device) {
            this.driver = device;
            bufferLength = 0;
        }

        public void cancel() {
            // The read loop stops only after its current readData() call returns.
            running = false;

            try {
                // The driver is closed only if still connected and is then dropped, so a second
                // cancel() does nothing. A later readData() on null throws and, with running
                // false, ends the loop quietly.
                if(driver != null) {
                    if(driver.isConnected()) driver.closeDevice();
                    driver = null;
                }
            } catch(Exception ignored) {}
        }

        public void write(byte[] buffer) {
            try {
                // Message 3 carries the value returned by writeData, boxed as an Integer.
                int retval = driver.writeData(buffer, buffer.length);
                //bytes written
                handler.obtainMessage(3, -1, -1, retval).sendToTarget();
            } catch(Exception ignored) {}
        }

        @Override
        public void run() {
            // Only buffer[0] is used. This local array hides the shared field, which is why that
            // field is qualified below.
            byte[] buffer = new byte[10];
            int length;

            while(running) {
                try {
                    // One byte per call. Unlike the other readers, newline bytes are stored too.
                    length = driver.readData(buffer, 1);

                    if(length > 0) {
                        synchronized(UsbSerialConnection.this.buffer) {
                            UsbSerialConnection.this.buffer[bufferLength] = buffer[0];

                            //avoid buffer overflow
                            if(bufferLength < (UsbSerialConnection.this.buffer.length - 1)) bufferLength++;
                            else bufferLength = 0;
                        }
                    }
                } catch(Exception exc) {
                    // cancel() closing the driver is a deliberate stop, not a lost connection.
                    if(running) connectionLost();
                    break;
                }
            }
        }
    }

    /**
     * Each run posts exactly one message 2, which may be empty.
     */
    private class ReadThread extends Thread {
        int expectedLength;
        int timeout;
        boolean fillBuffer;

        public ReadThread(int expected, int limit, boolean all) {
            expectedLength = expected;
            timeout = limit;
            fillBuffer = all;
        }

        @Override
        public void run() {
            // With fillBuffer the target becomes the count already stored, so the loop ends at the
            // first check, after about 10 ms. Example: 6 stored bytes make expectedLength 6, and
            // those bytes plus any newer ones are posted. With 0 stored, only bytes that arrive in
            // those 10 ms are posted, or an empty array.
            if(fillBuffer) expectedLength = bufferLength;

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
            // Copy and reset share one hold of the lock, so no byte falls between them.
            synchronized(buffer) {
                temp = Arrays.copyOf(buffer, bufferLength);
                bufferLength = 0;
            }
            handler.obtainMessage(2, -1,-1, temp).sendToTarget();
        }
    }
}
