/*
 * Holds the byte-level helpers for device frames: a 16-bit checksum computed byte by byte, hex
 * formatting for display and checks, splitting into fixed-size parts, and little-endian encoding
 * of an int.
 */
package com.calnerel.bmu.utils;

import java.util.Arrays;

public class MAVLinkCRC {

    /**
     * MAVLink's CRC-16 (X.25): start 0xFFFF, no final XOR.
     */
    public static int crc_calculate_hl(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking keeps tmp to one byte, even for negative bytes. Example for '1' (0x31)
            // starting from 0xFFFF: tmp is 0xCE, then 0x2E after the shift step, and crc becomes
            // 0x2F8D. Empty data returns 0xFFFF.
            int tmp = (b ^ crc) & 0xFF;
            tmp ^= (tmp << 4) & 0xFF;
            crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
        }
        return crc;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF turns a negative byte such as -85 into 171, which prints as "AB"; the
            // output is uppercase with no separators.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * The data in consecutive parts of the given size; the last part holds the rest.
     */
    public static byte[][] arrayToTDArray(byte[] data, int size) {
        // Rounds up: 7 bytes in parts of 3 give (7 + 2) / 3 = 3 parts. Size must be positive, and
        // empty data gives no parts.
        byte[][] parts = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
        }
        return parts;
    }

    /**
     * The int's 4 bytes, low byte first.
     */
    public static byte[] tolh(int n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }
}
