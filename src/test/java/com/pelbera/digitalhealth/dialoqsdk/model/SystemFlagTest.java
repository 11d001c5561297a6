/*
 * read builds the four bytes the pen sends: a little-endian bitmap, then its little-endian
 * CRC-16/CCITT, spoiled whenever crcXor is not zero.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;

import org.junit.Test;

public class SystemFlagTest {

    private static SystemFlag read(int bitmap, int crcXor) {
        ByteArray bits = ByteArray.uInt16LittleEndian(bitmap);
        return SystemFlag.fromBytes(bits.concat(ByteArray.uInt16LittleEndian(bits.crc16CCITT() ^ crcXor)));
    }

    @Test
    public void modeBitsAndFlagBits() {
        // The mode comes from bits 0x18: neither, 0x8, 0x10 or both give production, user,
        // userService and userProduction.
        assertEquals(SystemFlag.Mode.production, read(0x0, 0).getMode());
        assertEquals(SystemFlag.Mode.user, read(0x8, 0).getMode());
        assertEquals(SystemFlag.Mode.userService, read(0x10, 0).getMode());
        assertEquals(SystemFlag.Mode.userProduction, read(0x1F, 0).getMode());
        // 0x1F also sets the low bits 0x1, 0x2 and 0x4, listed in that order; 0xA is user mode
        // plus 0x2.
        assertArrayEquals(new SystemFlag.Flag[]{SystemFlag.Flag.warningEndOfLife, SystemFlag.Flag.endOfLife,
                SystemFlag.Flag.error}, read(0x1F, 0).getFlags());
        assertArrayEquals(new SystemFlag.Flag[]{SystemFlag.Flag.endOfLife}, read(0xA, 0).getFlags());
    }

    @Test
    public void theCrcIsCheckedNotThrownAndTheLengthIsFour() {
        assertTrue(read(0xA, 0).isCrcValid());
        // A bad CRC is reported through isCrcValid, while the bitmap is still parsed.
        SystemFlag damaged = read(0xA, 0x100);
        assertFalse(damaged.isCrcValid());
        assertEquals(0xA, damaged.getFlagsBitMapValue());
        assertThrows(IllegalArgumentException.class, () -> SystemFlag.fromBytes(ByteArray.of(new byte[3])));
    }
}
