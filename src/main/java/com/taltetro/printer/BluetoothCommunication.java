/*
 * Manages one Bluetooth RFCOMM link to a paired device over a fixed service UUID, made either by
 * connecting out (ConnectThread) or by accepting a peer (AcceptThread). Once a socket exists,
 * startCommunicate hands it to a CommunicateThread, which reads lines and sends raw bytes. mState
 * changes only through the synchronized setState, and each change is posted to the Handler.
 * Callers pick a device with setmDevice and then call startConnect, or call connect with a device
 * directly. sendToPrinter needs a running CommunicateThread. stop cancels all threads and returns
 * to STATE_NONE.
 */
package com.taltetro.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothCommunication
{
    private static final String TAG = "BluetoothCommunication";
    /**
     * Gates only the guarded debug logs. The error logs and the CommunicateThread logs are written
     * regardless of this flag.
     */
    private static final boolean DebugMode = true;
    public static final String TOAST = "toast";
    /**
     * Message.what values posted to mHandler. MESSAGE_STATE_CHANGE carries the new state in arg1,
     * MESSAGE_READ carries a received line in obj, and MESSAGE_TOAST carries user text in obj.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;

    public static final int MESSAGE_TOAST = 3;
    /**
     * These are the values of mState. STATE_FAIL is never stored there; it is only used as the
     * what of the message from connectionFailed.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAIL = 4;

    private int mState;
    private final BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private CommunicateThread mCommunicateThread;
    /**
     * A snapshot of the bonded devices, taken once in the constructor. Its order defines the
     * indices used by getMatchBluetooths and setmDevice(int). It stays empty when there is no
     * adapter.
     */
    private ArrayList<BluetoothDevice> mDevices;
    /**
     * The device used by startConnect. It stays null until one of the setmDevice overloads is
     * called.
     */
    private BluetoothDevice mDevice;

    private Handler mHandler;
    private static final String NAME = "BluetoothSecure";
    /**
     * The listening socket and the outgoing sockets both use this UUID, so both ends must use the
     * same service UUID to find each other.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothCommunication(Context context, Handler handle) {

        // Null on hardware without Bluetooth, in which case the device list stays empty.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;

        mHandler = handle;

        mDevices = new ArrayList<BluetoothDevice>();
        if (mAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mAdapter
                    .getBondedDevices(); // 获得已经配对的蓝牙设备
            if (pairedDevices != null)
            {

                for (Iterator<BluetoothDevice> iter = pairedDevices.iterator(); iter
                        .hasNext();)
                {
                    BluetoothDevice element = iter.next();
                    mDevices.add(element);
                }
            }
        }
    }

    /**
     * Posts MESSAGE_STATE_CHANGE with arg1 set to the new state and arg2 set to -1. For example,
     * connect() posts arg1 = 2.
     */
    private synchronized void setState(int state) {
        if (DebugMode) Log.d(TAG, "setState() " + mState + " -> " + state);

        mState = state;

        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState()
    {
        return mState;
    }

    /**
     * Starts an outgoing connection to mDevice. Any pending connect and any live link are
     * cancelled first, but a running AcceptThread is left alone. mDevice must be set beforehand,
     * because the ConnectThread constructor calls a method on it.
     */
    public synchronized void startConnect() {
        if (DebugMode) Log.d(TAG, "start");

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mCommunicateThread != null)
        {
            mCommunicateThread.cancel();
            mCommunicateThread = null;
        }

        setState(STATE_CONNECTING);

        // Start the thread to connect to the selected device
        if (mConnectThread == null)
        {
            mConnectThread = new ConnectThread(mDevice);
            mConnectThread.start();
        }
    }

    /**
     * Switches to waiting for an incoming peer. Any existing AcceptThread is replaced and any live
     * link is dropped before the new listener starts.
     */
    public synchronized void startListen()
    {
        if (DebugMode) Log.d(TAG, "start");

        // Cancel any thread waiting for an incoming connection
        if (mAcceptThread != null)
        {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        // Cancel any thread currently running a connection
        if (mCommunicateThread != null)
        {
            mCommunicateThread.cancel();
            mCommunicateThread = null;
        }

        setState(STATE_LISTEN);

        // Start the thread to listen for incoming connections
        if (mAcceptThread == null)
        {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Cancels all three threads. The final setState posts STATE_NONE even if nothing was running.
     */
    public synchronized void stop()
    {
        if (DebugMode) Log.d(TAG, "stop");

        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mCommunicateThread != null)
        {
            mCommunicateThread.cancel();
            mCommunicateThread = null;
        }

        if (mAcceptThread != null)
        {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        setState(STATE_NONE);
    }

    /**
     * Unlike startConnect, this takes the device as an argument and leaves mDevice unchanged. A
     * pending ConnectThread is cancelled only while the state is STATE_CONNECTING.
     */
    public synchronized void connect(BluetoothDevice device)
    {
        if (DebugMode) Log.d(TAG, "connect to: " + device);

        if (mState == STATE_CONNECTING)
        {
            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        if (mCommunicateThread != null)
        {
            mCommunicateThread.cancel();
            mCommunicateThread = null;
        }

        // The thread is started and the state is set while this lock is held. The thread's
        // startCommunicate needs the same lock, so STATE_CONNECTED can never be posted before
        // STATE_CONNECTING.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Reads the current link under the lock, then writes outside it so a slow write does not hold
     * up state changes. A failed write posts STATE_NONE through connectionLost.
     */
    public void sendToPrinter(byte[] buffer)
    {
        CommunicateThread r;
        synchronized (this)
        {
            r = mCommunicateThread;
        }
        r.write(buffer);
    }

    /**
     * Called by AcceptThread and ConnectThread once they hold a connected socket. It closes the
     * other pending threads and starts a CommunicateThread only when none exists; otherwise the
     * passed socket is not used. It then reports STATE_CONNECTED.
     */
    public synchronized void startCommunicate(BluetoothSocket socket,
                                            BluetoothDevice device) {

        if (DebugMode) Log.d(TAG, "connected is called");

        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // When AcceptThread is the caller, this closes its own server socket. That only stops
        // further accepts; the accepted socket stays open.
        if (mAcceptThread != null)
        {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        if (mCommunicateThread == null)
        {
            mCommunicateThread = new CommunicateThread(socket);
            mCommunicateThread.start();
        }

        setState(STATE_CONNECTED);
    }

    /**
     * Waits on a server socket for one incoming connection and hands it to startCommunicate.
     * cancel closes the server socket, which ends a blocked accept.
     */
    private class AcceptThread extends Thread
    {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread()
        {
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            try
            {
                // If this fails, mmServerSocket stays null.
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME,
                        MY_UUID);
            } catch (IOException e)
            {
                e.printStackTrace();
                if (DebugMode)
                    Log.v(TAG, "Socket listen() failed");
            }
            mmServerSocket = tmp;
        }

        public void run()
        {
            if (DebugMode) Log.d(TAG, "Socket Begin mAcceptThread");

            // Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED)
            {
                BluetoothSocket socket;
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                    if (socket == null)
                    {
                        break;
                    }
                } catch (IOException e)
                {
                    // stop() or startListen() closed the server socket, which fails every later
                    // accept too, so listening ends here.
                    break;
                }

                // A connection was accepted
                synchronized (BluetoothCommunication.this)
                {
                    // The state is checked again under the lock. A socket accepted after stop()
                    // (STATE_NONE), or while another link is already up, is not used.
                    switch (mState)
                    {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            startCommunicate(socket,
                                    socket.getRemoteDevice());
                            break;
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            break;
                    }
                }
                // The loop body always ends in a break, so each AcceptThread accepts at most one
                // connection. startListen must be called again to accept another.
                break;
            }
            if (DebugMode) Log.i(TAG, "END mAcceptThread");
        }

        public void cancel()
        {
            if (DebugMode) Log.d(TAG, "Socket cancel " + this);
            try
            {
                mmServerSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, "Socket close() of server failed", e);
            }
        }
    }

    /**
     * Opens an outgoing socket to one device. On success it passes the socket to startCommunicate;
     * otherwise it notifies the handler.
     */
    private class ConnectThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device)
        {
            mmDevice = device;
            BluetoothSocket tmp = null;

            try {
                // If the socket cannot be created, a toast is posted and mmSocket stays null. run
                // then reports failure without attempting to connect.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e)
            {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_TOAST,"蓝牙连接失败,请确认设备是否开启"));
                e.printStackTrace();
            }
            mmSocket = tmp;
        }

        public void run()
        {
            if (DebugMode) Log.i(TAG, "BEGIN mConnectThread");

            // A discovery in progress slows connection attempts, so it is stopped before
            // connecting.
            mAdapter.cancelDiscovery();

            long startTime = System.currentTimeMillis();
            long workTime = 5;
            // Each failed connect() is retried until workTime has passed since startTime. Both are
            // in milliseconds, because they come from currentTimeMillis. A successful connect()
            // leaves the loop.
            while (mmSocket != null && (System.currentTimeMillis() - startTime) < workTime)
            {
                try {
                    mmSocket.connect();
                }catch (IOException e){
                    e.printStackTrace();
                    continue;
                }
                break;
            }

            synchronized (BluetoothCommunication.this)
            {
                // Cleared before startCommunicate runs, so that call finds no ConnectThread and
                // does not close the socket being handed over.
                mConnectThread = null;
            }
            // Success is judged by isConnected(), not by whether connect() threw; with no socket
            // it fails.
            if(mmSocket == null || !mmSocket.isConnected()){
                // Closes the socket that failed to connect, then posts the failure message. mState
                // is left at STATE_CONNECTING.
                if (mmSocket != null) cancel();
                connectionFailed();
            }else{
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_TOAST,"蓝牙连接成功"));
                // startCommunicate is synchronized, so this call waits for any running connect()
                // or stop() to finish first.
                startCommunicate(mmSocket, mmDevice);
            }
        }

        public void cancel()
        {
            try {
                mmSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                if (DebugMode)
                    Log.v(TAG, "close of connect socket failed");
            }
        }
    }

    /**
     * Posts each newline-ended line as MESSAGE_READ with the String in obj; write() sends raw
     * bytes. Any IOException, including one from cancel() closing the socket, and the end of the
     * stream end reading and post STATE_NONE.
     */
    private class CommunicateThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * The output stream is fetched first. If either call fails, the stream that failed and any
         * stream after it stay null.
         */
        public CommunicateThread(BluetoothSocket socket)
        {
            mmSocket = socket;
            OutputStream tmpOut = null;
            InputStream tmpIn = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpOut = mmSocket.getOutputStream();
                tmpIn = mmSocket.getInputStream();
            } catch (IOException e)
            {
                Log.e(TAG, "sockets not created", e);
            }

            mmOutStream = tmpOut;
            mmInStream = tmpIn;
        }

        /**
         * This thread runs during a connection with a remote device. It handles
         * all incoming transmissions.
         */
        public void run()
        {
            Log.i(TAG, "Begin CommunicateThread");

            // Keep listening to the InputStream while connected
            try {
                // readLine splits on \n, \r or \r\n and drops the terminator. The bytes are
                // decoded with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(mmInStream));
                while (true)
                {
                    String line = reader.readLine();
                    if (line == null)
                    {
                        // The remote side closed its stream: the link is lost.
                        connectionLost();
                        break;
                    }
                    Log.v("扫描码",line);
                    // 发送消息到handler
                    mHandler.obtainMessage(MESSAGE_READ, 0, 0,line).sendToTarget();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.v(TAG, "recv socket disconnected");
                connectionLost();
            }
        }

        /**
         * 发送数据到打印机
         *
         * @param buffer
         *            要打印的数据
         */
        public void write(byte[] buffer)
        {
            try {
                // Writes the whole buffer straight to the socket stream. The call can block while
                // the link is busy.
                mmOutStream.write(buffer);
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, "send2printer failed", e);
                connectionLost();
            }
        }

        /**
         * Closing the socket makes a blocked readLine throw an IOException, which ends run.
         */
        public void cancel()
        {
            try {
                mmSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Posted with what = STATE_FAIL (4) and the text in obj, not as MESSAGE_STATE_CHANGE, so the
     * handler has to test for this what value separately.
     */
    private void connectionFailed()
    {
        mHandler.sendMessage(mHandler.obtainMessage(STATE_FAIL,"未能连接上蓝牙设备，请确认相应的蓝牙设备是否已经开启"));
    }

    /**
     * Reached when the input stream ends, when a read fails or when a write fails. Each of these
     * posts STATE_NONE.
     */
    private void connectionLost()
    {
        setState(STATE_NONE);
    }

    /**
     * Returns the bonded device names in mDevices order, so a chosen name's index is the argument
     * for setmDevice(int). An entry is null when getName returns null.
     */
    public String[] getMatchBluetooths()
    {
        String[] listItems = new String[mDevices.size()];
        for (int i = 0; i < mDevices.size(); i++)
        {
            listItems[i] = mDevices.get(i).getName();
        }
        return listItems;
    }

    public BluetoothDevice getmDevice()
    {
        return mDevice;
    }

    public void setmDevice(BluetoothDevice device)
    {
        this.mDevice = device;
    }

    public void setmDevice(int which)
    {
        // An index outside the list throws IndexOutOfBoundsException. With an empty list, every
        // index throws.
        this.mDevice = mDevices.get(which);
    }

    /**
     * The threads read mHandler each time they post, so later messages go to the new handler.
     */
    public void setmHandler(Handler handler)
    {
        this.mHandler = handler;
    }
}
