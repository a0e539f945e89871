/*
 * Static helpers around the default Bluetooth adapter and one shared RFCOMM socket with its output
 * stream. btConnect creates and connects the socket, print encodes text and writes it through the
 * socket, and breakConnect or the private closeSocket release it, while isConnect reads the
 * socket's state. Because both fields are static, every caller shares one connection, and
 * btConnect must succeed before print can send anything.
 */
package com.ellarex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙工具类
 */
public class BluetoothUtils {
    /**
     * The one shared connection; null means no socket was made yet or the last one was closed, and
     * btConnect only creates a new socket while this is null.
     */
    private static BluetoothSocket mSocket = null;

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when btConnect builds the
     * socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Stream taken from mSocket by print and kept here so breakConnect can flush and close it.
     */
    private static OutputStream myOutStream = null;

    /**
     * 是否支持蓝牙
     */
    public static boolean isSupport() {
        // The default adapter is null on hardware without Bluetooth, which is the only thing this
        // check looks at.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取蓝牙是否开启
     */
    public static boolean isOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 打开蓝牙
     */
    public static boolean openBT() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        if (!bluetoothAdapter.isEnabled()) {
            // The result of enable() is passed back as is; an adapter that is already on returns
            // true without calling it.
            return bluetoothAdapter.enable();
        }
        return true;
    }

    /**
     * 关闭蓝牙
     */
    public static boolean closeBT() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        if (bluetoothAdapter.isEnabled()) {
            // Mirrors openBT: the result of disable() is returned, and an adapter already off
            // counts as success.
            return bluetoothAdapter.disable();
        }
        return true;
    }

    /**
     * 连接蓝牙
     */
    public static boolean btConnect(String btAddress) {
        if (TextUtils.isEmpty(btAddress)) return false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        // getRemoteDevice sits outside the try, so a malformed address throws to the caller
        // instead of returning false.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btAddress);
        if (device == null) return false;
        // With a socket already held, this returns true at once without looking at its address, so
        // switching devices needs breakConnect first.
        if (mSocket == null) {
            try {
                mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // 耗时操作
                if (!mSocket.isConnected()) {
                    // Blocks until the link is up or throws, which the catch below turns into
                    // false.
                    mSocket.connect();
                }
            } catch (Exception e) {
                Log.e("connect device:", e.toString());
                // Closing and clearing the socket lets the next btConnect create a new one instead
                // of reusing the failed socket.
                closeSocket();
                return false;
            }
        }
        return true;
    }

    /**
     * 断开连接
     */
    public static boolean breakConnect() {
        try {
            // The stream is flushed and closed before the socket so buffered bytes are sent while
            // the link still exists.
            if (myOutStream != null) {
                myOutStream.flush();
                myOutStream.close();
                myOutStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            return true;
        } catch (Exception e) {
            // A broken link makes flush throw; the socket is still closed and dropped so that the
            // next btConnect makes a new one.
            closeSocket();
            return false;
        }
    }

    /**
     * Resets both fields even when close throws, so the state always ends as not connected.
     */
    private static void closeSocket() {
        myOutStream = null;
        try {
            if (mSocket != null) mSocket.close();
        } catch (Exception ignored) {
        }
        mSocket = null;
    }

    /**
     * 打印
     */
    public static String print(String data, String charset) {
        if (mSocket == null) return "尚未连接设备";
        try {
            // The stream is fetched again on every call and replaces the stored one.
            myOutStream = mSocket.getOutputStream();
            byte[] msgBuffer = data.getBytes(charset);
            int printLen = msgBuffer.length;
            myOutStream.write(msgBuffer, 0, printLen);
            // 按数据长度短暂休眠，给设备留出处理时间（至少1毫秒）
            int sleepTime = printLen / 5;
            // Integer division: 1000 bytes give 200 ms, while 4 bytes give 0, raised here to 1 ms.
            if (sleepTime == 0) sleepTime = 1;
            Thread.sleep(sleepTime);
            // The caller tells success from failure by searching this text for "指令已发送", so keep
            // that phrase if the message changes.
            return "指令已发送,设备如未执行，请检查打印命令";
        } catch (Exception e) {
            // A null content, an unsupported charset or a failed write lands here. Closing the
            // socket makes isConnect false and forces a new btConnect.
            closeSocket();
            return "打印异常";
        }
    }

    public static boolean isConnect() {
        // A socket that exists but whose connect never finished still reports false.
        if (mSocket != null && mSocket.isConnected()) {
            return true;
        }
        return false;
    }

}
