/*
 * Adapts a BluetoothCommunication link to the PrintFun printer interface. Open checks that the
 * link is usable, SendData forwards bytes through sendToPrinter, and Close leaves the link as it
 * is.
 */
package com.taltetro.printer;

import android.content.Context;

public class BluetoothPrinter extends PrintFun
{
    private BluetoothCommunication blueComm = null;


    BluetoothPrinter(Context context, BluetoothCommunication bt)
    {
        blueComm = bt;
        InitPrinter();
    }

    @Override
    public boolean Open() throws Exception
    {
        if (blueComm == null)
        {
            throw new Exception("未指定蓝牙数据处理对象!");
        }
        else
        {
            // Any state other than STATE_NONE passes, including STATE_LISTEN and STATE_CONNECTING.
            if (blueComm.getState() == BluetoothCommunication.STATE_NONE)
            {
                throw new Exception("蓝牙打印机已断开连接，请重新连接!");
            }
            return true;
        }
    }

    @Override
    public void Close()
    {
        //  close connection for BluetoothPrinter is not necessary
    }

    @Override
    public void SendData(byte[] sendBytes)
    {
        if (blueComm != null)
        {
            blueComm.sendToPrinter(sendBytes);
        }
    }

    /**
     * Reports STATE_NONE when no link object was given.
     */
    public int getState()
    {
        if (blueComm != null)
        {
            return blueComm.getState();
        }
        return BluetoothCommunication.STATE_NONE;
    }
}
