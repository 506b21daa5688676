/*
 * Runs a TCP link to an address and port read from MainActivity, reporting to the Handler like the
 * other connection classes. connect() starts a ConnectThread that opens the socket and calls
 * connected(), which starts a ConnectedThread and sets state 8. That thread copies incoming bytes,
 * except newlines and spaces, into the shared buffer. write() queues each command on its own
 * WriteThread, which waits for the one before it and appends a carriage return. startReading()
 * starts a ReadThread that posts the buffered bytes once a count is reached or a timeout passes.
 */
package app.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvoria.ndatascaniiilite.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class WifiConnection {
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private ReadThread readThread;
    /**
     * The most recently started WriteThread. Each new one records it as the thread to wait for.
     */
    private WriteThread writeThread;

    /**
     * Next write index into buffer. The reader and ReadThread change it under the buffer's lock,
     * and each new ConnectedThread resets it to 0.
     */
    private int bufferLength = 0;
    private byte[] buffer = new byte[1024];
    private int state = 0;
    private final Handler handler;

    public WifiConnection(Handler handler) {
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
     * Sets state 5 before and after the toast, so the handler receives two state-change messages
     * around it.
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

    private synchronized void setState(int st) {
        state = st;
        //state changed
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Takes no target. ConnectThread reads MainActivity.ipAddress and ipPort when it runs.
     */
    public synchronized void connect() {
        //cancel a pending connection attempt
        if(state == 2) {
            if(connectThread != null) {connectThread.cancel(); connectThread = null;}
        }

        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectThread = new ConnectThread();
        connectThread.start();
        setState(2);
    }

    /**
     * The device name is always "WiFi", and state 8 is set last, after the reader has started.
     */
    public synchronized void connected(Socket socket) {
        if(connectThread != null) {connectThread.cancel(); connectThread = null;}
        if(connectedThread != null) {connectedThread.cancel(); connectedThread = null;}

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        //device name message
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", "WiFi");
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(8);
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

    /**
     * Returns at once. The bytes go out later on a new WriteThread, after the write before it, and
     * only if the state is 8 when that thread runs.
     */
    public void write(byte[] out) {
        // Example: write(a) then write(b) start threads A and B with B.previous set to A, so b
        // goes out only after A has sent a and its '\r'.
        writeThread = new WriteThread(out, writeThread);
        writeThread.setName("WritingOBDII");
        writeThread.start();
    }

    private class ConnectThread extends Thread {
        private Socket socket;
        InetAddress serverAddr = null;
        int serverPort = 0;

        public ConnectThread() {}

        public void cancel() {
            try {
                socket.close();
            } catch (Exception ignored) {}
        }

        @Override
        public void run() {
            setName("ConnectThread");

            try {
                // Name lookup and connect run here, off the caller's thread. Android forbids
                // network calls on the main thread.
                serverAddr = InetAddress.getByName(MainActivity.ipAddress);
                serverPort = MainActivity.ipPort;

                //connect with a 5 second timeout
                socket = new Socket();
                // Throws if no connection is made within 5000 ms, and the catch then reports
                // failure.
                socket.connect(new InetSocketAddress(serverAddr, serverPort), 5000);
                if(!socket.isConnected()) {connectionFailed(); return;}
            } catch(Exception exc) {connectionFailed(); return;}

            // Cleared under the shared lock so connected() does not cancel this thread and close
            // the socket just opened.
            synchronized(WifiConnection.this) {connectThread = null;}
            connected(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final Socket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(Socket s) {
            socket = s;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            bufferLength = 0;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) {}

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void cancel() {
            try {
                socket.close();
            } catch(IOException ignored) {}
        }

        /**
         * Errors are swallowed, so WriteThread gets no failure signal.
         */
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
                    v = inputStream.read();

                    // End of stream means the adapter closed the connection. Because spaces are
                    // dropped, stored replies have no separators.
                    if(v == -1) throw new IOException("end of stream");
                    if((char) v == '\n' || (char) v == ' ') {}  //skip \n and spaces
                    else {
                        synchronized(buffer) {
                            buffer[bufferLength] = (byte) v;

                            //avoid buffer overflow
                            if(bufferLength < (buffer.length - 1)) bufferLength++;
                            else bufferLength = 0;
                        }
                    }
                }
            } catch(IOException e) {
                // A socket that cancel() closed is a deliberate stop, not a lost connection.
                if(!socket.isClosed()) connectionLost();
            }
        }
    }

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
            // With fillBuffer the target becomes the count already stored, so the wait ends at the
            // first check, after about 10 ms.
            if(fillBuffer) expectedLength = bufferLength;

            long start = System.currentTimeMillis();

            // Example: expected 4 and limit 2000, with four bytes arriving after 120 ms, end the
            // wait at about 120 ms and post those four bytes.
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
                // Copy and reset share one hold of the lock, so no byte falls between them.
                temp = Arrays.copyOf(buffer, bufferLength);

                bufferLength = 0;
            }
            handler.obtainMessage(2, -1,-1, temp).sendToTarget();
        }
    }

    private class WriteThread extends Thread {
        byte[] bytes;
        WriteThread previous;

        public WriteThread(byte[] sendBytes, WriteThread before) {
            bytes = sendBytes;
            previous = before;
        }

        public void cancel() {

        }

        @Override
        public void run() {
            ConnectedThread r;

            // Writes go out whole and in the order write() was called.
            try {
                // Waiting on the previous thread keeps commands in call order. An interrupt skips
                // the wait.
                if(previous != null) previous.join();
            } catch(InterruptedException ignored) {}
            // Dropping the reference after the join lets each finished WriteThread be freed,
            // instead of holding a chain of every past write.
            previous = null;

            synchronized(WifiConnection.this) {
                // State 8 implies connectedThread is set, since it is assigned before setState(8)
                // and each locked call that clears it also changes the state. If the link is down
                // when this thread runs, the command is dropped.
                if(state != 8) return;
                r = connectedThread;
            }

            //terminate the command with a carriage return
            r.write(bytes);
            // The '\r' goes out as a separate write, after the command bytes.
            r.write(new byte[]{'\r'});
        }
    }
}
