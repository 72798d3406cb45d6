/*
 * Connects to the paired Bluetooth printer whose name matches the saved printer setting, then
 * passes a ready BluetoothPrinter or an error text to the caller's CompleteBlock. One static
 * BluetoothCommunication is kept across calls, and each call installs a fresh Handler on it.
 * Connection results arrive later as messages on that Handler, and the Handler turns them into
 * callbacks. When the link is already up, the callback runs at once on the calling thread.
 */
package com.taltetro.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltetro.acquiringmoney.SystemSettingUtils;

public class BluetoothPrinterUtils {

    /**
     * Shared by every call and kept while connected, so later calls reuse the open link.
     */
    private static BluetoothCommunication blueComm = null;
    private static Handler bluetoothPrinterHandler;

    /**
     * Synchronized on the class so that two calls cannot replace blueComm at the same time.
     * Handler() binds to the calling thread's Looper, so this method must run on a thread that has
     * one, and message callbacks run on that thread.
     */
    @SuppressLint("HandlerLeak")
    public static synchronized void initBluetoothPrinter(Context context, CompleteBlock completeBlock){
        bluetoothPrinterHandler = new Handler(){
            public void handleMessage(Message msg){
                switch (msg.what)
                {
                    case BluetoothCommunication.MESSAGE_STATE_CHANGE:
                        // Only STATE_CONNECTED produces a result; other state values pass without
                        // a callback.
                        switch (msg.arg1) {
                            case BluetoothCommunication.STATE_CONNECTED://表示已连接
                                BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(context, blueComm);
                                bluetoothPrinter.bytesOfLine = 32;
                                completeBlock.didComplete(true, bluetoothPrinter, null);
                                break;
                        }
                        break;

                    case BluetoothCommunication.MESSAGE_TOAST:

                        String strMsg = msg.getData().getString(BluetoothCommunication.TOAST);
                        // Missing or empty texts are dropped, so only real messages end as
                        // failures.
                        if(strMsg != null && !(strMsg.equalsIgnoreCase("")))
                        {
                            completeBlock.didComplete(false, null, strMsg);
                        }
                        break;

                    // For this message the failure reason travels in msg.obj rather than in the
                    // Bundle.
                    case BluetoothCommunication.STATE_FAIL:
                        String strError = (String)msg.obj;
                        completeBlock.didComplete(false, null, strError);
                        break;
                    default:
                        completeBlock.didComplete(false, null, "未知错误");
                        break;
                }
            }
        };

        // An earlier connection that is no longer connected is stopped before it is replaced, so
        // only one instance is ever kept; a connected one is reused below with the new handler.
        if(blueComm != null && blueComm.getState() != BluetoothCommunication.STATE_CONNECTED){
            blueComm.stop();
            blueComm = null;
        }

        if(blueComm == null){
            blueComm = new BluetoothCommunication(context, bluetoothPrinterHandler);
        }else{
            blueComm.setmHandler(bluetoothPrinterHandler);
        }

        String[] strBluetooths = blueComm.getMatchBluetooths();
        // 无匹配设备
        if (strBluetooths.length == 0) {
            completeBlock.didComplete(false, null, "未发现已配对的设备");
            blueComm = null;
            return;
        }

        String str = SystemSettingUtils.getBluetouchPrinterName();
        // The name match ignores case. If no paired name matches, that is reported below.
        for (int i = 0; i < strBluetooths.length; i++) {
            if(strBluetooths[i].equalsIgnoreCase(str))
            {
                // Stays -1 if getState throws, which sends the flow into a fresh connect.
                int connState = -1;
                try{
                    connState =  blueComm.getState();
                }
                catch(Exception ex)
                {
                       ex.printStackTrace();
                }

                if(connState == BluetoothCommunication.STATE_CONNECTED)
                {
                    BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(context, blueComm);
                    bluetoothPrinter.bytesOfLine = 32;
                    completeBlock.didComplete(true, bluetoothPrinter, null);
                }
                else{
                    // i indexes the paired list just read, so the chosen device is the one whose
                    // name matched; the outcome arrives later through the handler.
                    blueComm.setmDevice(i);
                    blueComm.startConnect();
                }
                return;
            }
        }
        completeBlock.didComplete(false, null, "未发现名为" + str + "的已配对设备");
    }

    /**
     * Every failure passes a null printer together with the message text, and success passes a
     * printer with a null error.
     */
    public interface CompleteBlock {
        void didComplete(boolean isSuccess, BluetoothPrinter printer, String error);
    }
}
