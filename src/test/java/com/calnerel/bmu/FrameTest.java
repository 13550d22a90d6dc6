/*
 * Pins the frame layout, the CRC and the firmware-splitting helpers with fixed bytes.
 */
package com.calnerel.bmu;

import com.calnerel.bmu.utils.BluetoothUtils;
import com.calnerel.bmu.utils.MAVLinkCRC;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FrameTest extends Bench {

    @Test
    public void frameHoldsStartCodeLengthPayloadAndCrcHighThenLow() {
        assertEquals(0x6F91, MAVLinkCRC.crc_calculate_hl("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Start 0x3C, command 0x01, length 2, payload AB CD, then the CRC 0x6CD4 high byte first.
        assertArrayEquals(new byte[]{0x3C, 0x01, 0x02, (byte) 0xAB, (byte) 0xCD, 0x6C, (byte) 0xD4},
                BluetoothUtils.getBluData((byte) 0x01, new byte[]{(byte) 0xAB, (byte) 0xCD}));
        // A null payload gives length 0 and no payload bytes before the CRC.
        assertArrayEquals(new byte[]{0x3C, (byte) 0xC8, 0x00, 0x1E, 0x54}, BluetoothUtils.getBluData((byte) 0xC8, null));
    }

    @Test
    public void romIsSplitInPartsWithTheRestLastAndIndexedLowByteFirst() {
        byte[][] parts = MAVLinkCRC.arrayToTDArray(new byte[]{1, 2, 3, 4, 5, 6, 7}, 3);
        assertEquals(3, parts.length);
        assertArrayEquals(new byte[]{4, 5, 6}, parts[1]);
        assertArrayEquals(new byte[]{7}, parts[2]);
        // 64 bytes in parts of 32 give exactly 2 parts, with no empty part at the end.
        assertEquals(2, MAVLinkCRC.arrayToTDArray(new byte[64], 32).length);

        assertArrayEquals(new byte[]{0x04, 0x03, 0x02, 0x01}, MAVLinkCRC.tolh(0x01020304));
    }
}
