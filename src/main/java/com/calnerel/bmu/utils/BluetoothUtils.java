/*
 * Keeps the last connected BleDevice as Gson JSON in the private preferences file Device_v1, under
 * the key ConnectedDevice, and reads it back. It also builds outgoing frames. setConnectedDevice
 * and getConnectedDevice must share that file name and key, and isConnected combines the saved
 * device with the BleManager's live state.
 */
package com.calnerel.bmu.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;

public class BluetoothUtils {

    private static final String SHAREDPREFERENCES_NAME = "Device_v1";

    public static boolean setConnectedDevice(Context mContext, BleDevice device) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String str = gson.toJson(device);
        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return editor.putString("ConnectedDevice", str).commit();
    }

    /**
     * 获取连接的蓝牙设备
     */
    public static BleDevice getConnectedDevice(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        String str = preferences.getString("ConnectedDevice", "");
        LogUtils.d(str);
        try {
            Gson gson = new Gson();
            // Any parse exception yields null, so callers treat unreadable data the same as no
            // saved device.
            return gson.fromJson(str, BleDevice.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 查询蓝牙连接状态
     */
    public static boolean isConnected(Context mContext) {
        BleDevice connectedDevice = getConnectedDevice(mContext);
        return connectedDevice != null && BleManager.getInstance().isConnected(connectedDevice);
    }

    /**
     * 打包需要蓝牙发送的数据
     */
    public static byte[] getBluData(byte requestCode, byte[] data) {
        if (data == null || data.length <= 0) {
            data = new byte[] {};
        }
        // The frame is START, code, length, payload, CRC high, CRC low. A 2-byte payload gives 2 +
        // 5 = 7 bytes, and null or empty data gives a 5-byte frame.
        byte[] sendData = new byte[data.length + 5];
        sendData[0] = BleConstant.START;
        sendData[1] = requestCode;
        // Only the low 8 bits of the length fit, so a 300-byte payload is recorded as 44.
        sendData[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            sendData[3 + i] = data[i];
        }

        int sendDataCrcLength = data.length + 3;
        byte[] sendDataCrc = new byte[sendDataCrcLength];
        for (int i = 0; i < sendDataCrc.length; i++) {
            sendDataCrc[i] = sendData[i];
        }
        // The CRC covers the header and payload but not its own two bytes; only the low 16 bits
        // are written, high byte first.
        int crc16 = MAVLinkCRC.crc_calculate_hl(sendDataCrc);
        LogUtils.i("crc16 is: " + crc16);
        String hexString = Integer.toString(crc16, 16);
        LogUtils.i("crc16 hex is: " + hexString);
        sendData[sendData.length - 2] = (byte) ((crc16 >> 8) & 0xFF);
        sendData[sendData.length - 1] = (byte) (crc16 & 0xFF);
        return sendData;
    }
}
