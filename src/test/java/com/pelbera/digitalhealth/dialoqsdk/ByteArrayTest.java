/*
 * Checks the three ByteArray CRCs against their check values for the ASCII digits 1 to 9, the
 * byte-order and unsigned conversions, and xor's equal-length rule.
 */
package com.pelbera.digitalhealth.dialoqsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ByteArrayTest {

    /**
     * The nine ASCII digits are the common CRC check input.
     */
    private static final ByteArray CHECK = ByteArray.of("123456789".getBytes(StandardCharsets.US_ASCII));

    @Test
    public void crcsGiveTheirCheckValues() {
        assertEquals(0xBB3D, CHECK.crc16());
        assertEquals(0x29B1, CHECK.crc16CCITT());
        assertEquals(0x0376E6E7, CHECK.crc32mpeg2());
    }

    @Test
    public void byteOrderAndUnsignedValues() {
        ByteArray bytes = ByteArray.of(new int[]{0x01, 0x02, 0x83, 0xF4});
        // Little-endian reads the last byte as the highest, giving F4 83 02 01. A result above
        // 0x7FFFFFFF comes back as a negative int, just as the hex literal does.
        assertEquals(0xF4830201, bytes.asLittleEndian());
        assertEquals(0x010283F4, bytes.asBigEndian());
        // Bytes 1 and 2 are 02 and 83, and read low byte first they give 0x8302.
        assertEquals(0x8302, bytes.copyOfRange(1, 3).asLittleEndian());
        assertEquals(0xF4, bytes.asUnsignedInt(3));
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteArray.uInt16LittleEndian(0x1234).getBytes());
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, ByteArray.uInt32LittleEndian(0x12345678).getBytes());
        // Block 1 of size 2 covers bytes 2 and 3.
        assertEquals(ByteArray.of(new int[]{0x83, 0xF4}), bytes.extractBlock(1, 2));
    }

    @Test
    public void xorNeedsEqualLengths() {
        assertEquals(ByteArray.of(new int[]{0xFF, 0x00}),
                ByteArray.of(new int[]{0x0F, 0xAA}).xor(ByteArray.of(new int[]{0xF0, 0xAA})));
        // The lengths are 9 and 8, so xor must throw.
        assertThrows(IllegalArgumentException.class, () -> CHECK.xor(CHECK.copyOfRange(1)));
    }
}
