/*
 * Protocol constants for the BLE link: the service and characteristic UUID strings, the frame
 * start byte, and one-byte command codes. getBluData in BluetoothUtils writes START at index 0 and
 * a command code at index 1 of each frame. Most commands come in request and response pairs. The
 * upgrade codes sit in a separate range above 0x7F.
 */
package com.calnerel.bmu.utils;

/**
 * All members are static final values, so they are fixed at compile time and shared by every
 * caller.
 */
public class BleConstant {

    /**
     * The characteristic UUID differs from the service UUID only in its first group, so the two
     * are easy to swap by mistake.
     */
    public static final String UUID_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHARACTERISTIC_WRITE_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";

    // 起始位
    public static final byte START = 0x3C;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 心跳
    public static final byte REQUEST_HEART_BEAT = 0x00;     // 请求心跳
    /**
     * The response is the request code plus one, a pattern that the version pair (0x0F/0x10) and
     * the status pair (0x11/0x12) also follow.
     */
    public static final byte RESPONSE_HEART_BEAT = 0x01;    // 响应请求
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static final byte RESPONSE_OVERLOAD = 0x02;      // 响应过载
    /**
     * Codes 0x02 to 0x05 are response-only; no request constant maps to them.
     */
    public static final byte RESPONSE_TIME_OUT = 0x03;      // 响应超时

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static final byte RESPONSE_CRC_ERROR = 0x04;     // CRC校验错误
    /**
     * The CRC that RESPONSE_CRC_ERROR refers to is the two-byte value getBluData appends at the
     * end of each frame.
     */
    public static final byte RESPONSE_RIGHT = 0x05;         // 正确

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 转动
    public static final byte REQUEST_FORWARD = 0x06;        // 向前转动
    /**
     * Forward, back and the three rotation codes (0x06 to 0x0A) have no response constant of their
     * own.
     */
    public static final byte REQUEST_BACK = 0x07;           // 向后转动

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 旋转控制
    public static final byte REQUEST_ROTATE_LEFT = 0x08;    // 向左旋转
    public static final byte REQUEST_ROTATE_RIGHT = 0x09;   // 向右旋转
    public static final byte REQUEST_ROTATE_STOP = 0x0A;    // 停止旋转

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 自动旋转控制
    public static final byte REQUEST_AUTO_N = 0x0B;         // 自动旋转   UP
    /**
     * Codes 0x0B to 0x0E continue the same run, so 0x06 through 0x0E form one contiguous block of
     * requests.
     */
    public static final byte REQUEST_AUTO_Z = 0x0C;         // 自动旋转   DOWN

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 启动停止
    public static final byte REQUEST_START_STOP = 0x0D;     // 启动和停止

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 调平
    public static final byte REQUEST_ADJUSTING = 0x0E;      // 调平

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 获取版本信息
    public static final byte REQUEST_GET_VERSION_INFO = 0x0F;   // 获取版本信息
    public static final byte RESPONSE_VERSION_INFO = 0x10;      // 响应请求

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 状态查询 0x11 请求，0x12 响应
    public static final byte REQUEST_STATUS = 0x11;
    public static final byte RESPONSE_STATUS = 0x12;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 获取设置配置信息
    public static final byte REQUEST_GET_CONFIG_INFO = 0x13;    // 获取配置信息
    /**
     * The config pair breaks the plus-one pattern: the set request is 0x14 and the response is
     * 0x15, so declaration order is not numeric order here.
     */
    public static final byte RESPONSE_CONFIG_INFO = 0x15;       // 响应
    public static final byte REQUEST_SET_CONFIG_INFO = 0x14;    // 设置配置信息

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 下载
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 开始升级
    public static final byte REQUEST_UPGRADE_START = (byte) 0xC9;       // 启动升级
    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed. 0xC9 (201) is stored
     * as 201 - 256 = -55, which matters when comparing it with an int taken from a frame.
     */
    public static final byte RESPONSE_UPGRADE_START = (byte) 0xCA;      // 启动状态返回
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 下载数据
    public static final byte REQUEST_UPGRADE_DATA = (byte) 0xCD;        // 下载数据
    public static final byte RESPONSE_UPGRADE_DATA = (byte) 0xCE;       // 数据应答
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 下载完成
    public static final byte REQUEST_UPGRADE_COMPLETE = (byte) 0xCB;    // 下载完成
    /**
     * By number, the upgrade codes run reboot 0xC8, start 0xC9/0xCA, complete 0xCB/0xCC, data
     * 0xCD/0xCE and finish 0xCF/0xD0, which is not the order they are declared in.
     */
    public static final byte RESPONSE_UPGRADE_COMPLETE = (byte) 0xCC;   // 响应
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 烧写固件
    public static final byte REQUEST_UPGRADE_FINISH = (byte) 0xCF;      // 烧写固件
    /**
     * REQUEST_REBOOT below has no response constant.
     */
    public static final byte RESPONSE_UPGRADE_FINISH = (byte) 0xD0;     // 响应
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 重启
    public static final byte REQUEST_REBOOT = (byte) 0xC8;      // 重启
}
