/*
 * Builds single 11-byte little-endian dose records (id 7, 60 seconds before the sync time, a
 * half-float amount, a drug code and status flags 0x41) and checks how Dose.fromByteArray turns
 * them into amount, time, drug type and flags.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class DoseDecodingTest {

    private static final Date SYNC = new Date(1_000_000_000L);

    private static Dose decode(int halfFloat, int drugType) {
        ByteBuffer record = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 7).putInt(60).putShort((short) halfFloat).put((byte) drugType).putShort((short) 0x41);
        return Dose.fromByteArray(ByteArray.of(record.array()), SYNC);
    }

    @Test
    public void amountsAreHalfFloatsTruncatedAboveOneAndRescaledBelow() {
        // 0x4A40 is 1.5625 × 2^3 = 12.5 as a half float, and the amount is truncated to 12; the
        // time is SYNC minus the record's 60 seconds, and status 0x41 gives valid and
        // interruptedInjection.
        Dose dose = decode(0x4A40, 4);
        assertEquals(12, dose.getAmount());
        assertFalse(dose.isUnknownDoseAmount());
        assertEquals(7, dose.getId());
        assertEquals(SYNC.getTime() - 60_000, dose.getDoseTime().getTime());
        assertEquals(DrugType.tresibaU100, dose.getDrugType());
        assertArrayEquals(new StatusFlag[]{StatusFlag.valid, StatusFlag.interruptedInjection}, dose.getStatusFlags());

        // 0x3800 is 0.5, yet the amount is 20: an amount below one is scaled up, not truncated to
        // 0.
        assertEquals(20, decode(0x3800, 4).getAmount());
        assertEquals(0.5, HalfPrecisionFloatingPoint.convert(0x3800), 0);
        assertEquals(-2.0, HalfPrecisionFloatingPoint.convert(0xC000), 0);
        assertEquals(Math.pow(2, -24), HalfPrecisionFloatingPoint.convert(0x0001), 0);
    }

    @Test
    public void infiniteAndTooSmallAmountsAreUnknown() {
        Dose infinite = decode(0x7C00, 4);
        assertEquals(0, infinite.getAmount());
        assertTrue(infinite.isUnknownDoseAmount());
        // 0x211F is a half float just above 0.01, and it is still unknown, as is zero.
        assertTrue(decode(0x211F, 4).isUnknownDoseAmount());
        assertTrue(decode(0x0000, 4).isUnknownDoseAmount());
    }

    @Test
    public void anUnknownDrugCodeRejectsTheRecord() {
        DialoqDeviceError error = assertThrows(DialoqDeviceError.class, () -> decode(0x4A40, 9));
        assertEquals(DialoqDeviceError.Code.INVALID_DRUG_TYPE, error.getCode());
    }
}
