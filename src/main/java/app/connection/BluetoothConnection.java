/*
 * Runs a Bluetooth RFCOMM link on background threads and reports everything to the UI through the
 * Handler given at construction. connect() starts a ConnectThread, which on success calls
 * connected() to start a ConnectedThread that copies incoming bytes into the shared buffer.
 * startReading() then starts a ReadThread that waits for enough bytes or a timeout and posts a
 * copy. Handler messages are 1 for a state change (state in arg1), 2 for received bytes (byte[] in
 * obj), 4 for the device name and 5 for a toast. The states used are 0 idle, 2 connecting, 3
 * connected and 5 lost.
 */
package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothConnection {
    /**
     * UUID passed to createRfcommSocketToServiceRecord on the first connection attempt.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private ReadThread readThread;

    /**
     * Next write index into buffer, shared by the reader thread and ReadThread under the buffer's
     * lock. It goes back to 0 on each new connection and after every hand-off.
     */
    private int bufferLength = 0;
    /**
     * Holds received bytes except newlines. When all 1024 slots are written, writing wraps to
     * index 0 and overwrites older data.
     */
    private byte[] buffer = new byte[1024];

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Written only through setState, so each change is also posted to the handler as message 1.
     */
    private int state = 0;
    private final Handler handler;

    public BluetoothConnection(Handler handler) {
        this.handler = handler;
    }

    /**
     * Called from ConnectThread once both socket attempts have failed. It returns to state 0 and
     * posts the toast text under the key "toast".
     */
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
     * The toast is posted before setState(5), so the handler's queue receives the message first
     * and the state change second.
     */
    private void connectionLost() {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);

        //connection lost
        setState(5);
    }

    private synchronized void setState(int st) {
        state = st;
        //state changed
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * A pending attempt is stopped only while connecting (state 2), and an existing link is always
     * dropped, so a new call restarts from scratch.
     */
    public synchronized void connect(BluetoothDevice dv) {
        //cancel a pending connection attempt
        if(state == 2) {
            if(connectThread != null) {connectThread.cancel(); connectThread = null;}
        }

        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectThread = new ConnectThread(dv);
        connectThread.start();
        setState(2);
    }

    /**
     * Called from ConnectThread once its socket is open. Both old threads are cancelled, then the
     * new reader starts, the name goes out as message 4 under "device_name", and state 3 is set
     * last.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if(connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        //device name message
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(3);
    }

    /**
     * expected is a byte count and limit a timeout in milliseconds, both checked by
     * ReadThread.run().
     */
    public synchronized void startReading(int expected, int limit) {
        if(readThread != null) {
            readThread.cancel();
            readThread = null;
        }
        readThread = new ReadThread(expected, limit);
        readThread.setName("ReadingOBDII");
        readThread.start();
    }

    /**
     * Closes whatever is open and reports state 0. A running ReadThread is not touched and still
     * posts what it collected.
     */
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
     * The bytes are dropped silently unless the state is 3. The thread is fetched under the lock
     * but written to outside it, so a slow socket write does not hold up connect(), stop() or
     * connected().
     */
    public void write(byte[] out) {
        ConnectedThread r;

        synchronized(this) {
            // State 3 implies connectedThread is set. It is assigned before setState(3), and
            // connect(), connected() and stop() change the state in the same locked call that
            // clears it.
            if(state != 3) return;
            r = connectedThread;
        }

        r.write(out);
    }

    /**
     * Opens the socket off the caller's thread, trying a second way if the first throws, and on
     * success hands the socket to connected().
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        public ConnectThread(BluetoothDevice dv) {
            device = dv;
        }

        public void cancel() {
            try {
                socket.close();
            } catch (Exception ignored) {}
        }

        @Override
        public void run() {
            setName("ConnectThread");
            // Discovery is stopped first because Android connects slowly or fails while a scan is
            // running.
            adapter.cancelDiscovery();

            try {
                // Waits one second before opening the socket. An interrupt only shortens the wait.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {}

            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();

                // Clearing connectThread under the same lock that connected() takes keeps
                // connected() from cancelling this thread and closing the socket that just
                // connected.
                synchronized(BluetoothConnection.this) {connectThread = null;}
                connected(socket, device);
            } catch (Exception exception) {
                //fall back to the hidden createRfcommSocket method on channel 1
                try {
                    // Reset so that if reflection itself throws, the close() below hits null and
                    // is swallowed instead of closing the first failed socket again.
                    socket = null;
                    socket = (BluetoothSocket) device.getClass()
                            .getMethod("createRfcommSocket", int.class)
                            .invoke(device, 1);
                    socket.connect();
                    synchronized (BluetoothConnection.this) {connectThread = null;}
                    connected(socket, device);
                } catch (Exception exc) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {}

                    connectionFailed();
                }
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket s) {
            socket = s;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            bufferLength = 0;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) {}

            // If getting either stream threw, that stream stays null here.
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void cancel() {
            try {
                socket.close();
            } catch(IOException ignored) {}
        }

        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch(IOException ignored) {}
        }

        @Override
        public void run() {
            int v;

            try {
                while(true) {
                    // Blocking read of a single byte. Bytes are stored one at a time, so
                    // ReadThread can count progress.
                    v = inputStream.read();

                    // End of stream means the adapter closed its end of the socket.
                    if(v == -1) throw new IOException("end of stream");
                    if((char) v == 10) {}  //skip \n
                    else {
                        synchronized(buffer) {
                            // Example: with bufferLength at 1023 the byte fills the last slot and
                            // the index returns to 0. The next byte then overwrites index 0, and
                            // ReadThread sees a count that restarted.
                            buffer[bufferLength] = (byte) v;

                            //avoid buffer overflow
                            if(bufferLength < (buffer.length - 1)) bufferLength++;
                            else bufferLength = 0;
                        }
                    }
                }
            } catch(IOException e) {
                // A socket that cancel() closed is a deliberate stop, not a lost connection.
                if(socket.isConnected()) connectionLost();
            }
        }
    }

    /**
     * Waits in its own thread so the caller never blocks. Each run posts exactly one message 2,
     * which is short or empty if the timeout is reached first.
     */
    private class ReadThread extends Thread {
        int expectedLength;
        int timeout;

        public ReadThread(int expected, int limit) {
            expectedLength = expected;
            timeout = limit;
        }

        public void cancel() {

        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();

            // Polls every 10 ms until expectedLength bytes are stored or timeout ms pass. Example:
            // expected 5 and limit 1000, with five bytes arriving after 300 ms, end the wait at
            // about 300 ms and post those five bytes.
            while(System.currentTimeMillis() < (start+timeout)) {
                try {
                    Thread.sleep(10);
                } catch (Exception ignored) {}

                //received all bytes that we want
                if(bufferLength >= expectedLength) break;
            }

            //hand the received bytes to the handler
            byte[] temp;
            synchronized(buffer) {
                // Copy and reset happen in one hold of the buffer lock, so the reader cannot store
                // a byte between them that would be lost or counted twice.
                temp = Arrays.copyOf(buffer, bufferLength);

                bufferLength = 0;
            }
            handler.obtainMessage(2, -1,-1, temp).sendToTarget();
        }
    }
}
