/*
 * doses builds a dose log file from the pen's encrypted output and the sequence range it would
 * report, then decrypts and checks it with a cipher on the same key; failure returns the code of
 * the DialoqDeviceError that is thrown.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** The checks a decrypted dose log file must pass, on files made as the stand-in pen makes them. */
public class DoseLogFileTest {

    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private static List<StandInPen.Record> records(int count) {
        List<StandInPen.Record> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add(new StandInPen.Record(i, 5, 1, 1));
        }
        return records;
    }

    private static Collection<Dose> doses(ByteArray file, int first, int last) {
        return new DoseLogFileBleDeviceBuilder().setFirstSequenceNumber(first).setLastSequenceNumber(last)
                .setReceived(new Date()).setFile(file.getBytes()).createDoseLogFileBleDevice()
                .getDoses(new DialoqCipher(ByteArray.of(KEY)));
    }

    private static DialoqDeviceError.Code failure(ByteArray file, int first, int last) {
        return assertThrows(DialoqDeviceError.class, () -> doses(file, first, last)).getCode();
    }

    @Test
    public void atMost1200OfTheNewestRecordsAreRead() {
        // Writing from id 105 leaves 1304 - 105 + 1 = 1200 records in the file; the wider range
        // 5..1304 is still accepted, and the first dose is id 105.
        Collection<Dose> doses = doses(StandInPen.encryptedDoseLogFile(KEY, records(1304), 105), 5, 1304);
        assertEquals(1200, doses.size());
        assertEquals(105, doses.iterator().next().getId());
    }

    @Test
    public void crcMismatchTooFewRecordsAndWrongIdsAreRejected() {
        ByteArray file = StandInPen.encryptedDoseLogFile(KEY, records(3), 1);
        byte[] damaged = file.getBytes();
        // Byte 20 lies past the 16-byte IV, so in CTR mode flipping it flips one bit of plaintext
        // byte 4 and the CRC no longer matches.
        damaged[20] ^= 1;
        assertEquals(DialoqDeviceError.Code.DECRYPTION_ERROR, failure(ByteArray.of(damaged), 1, 3));
        assertEquals(DialoqDeviceError.Code.ILLEGAL_DOSE_FILE, failure(StandInPen.encryptedDoseLogFile(KEY, records(2), 1), 1, 5));
        // 3..5 asks for three records and the file holds three, so the count passes but the ids
        // 1..3 do not match.
        assertEquals(DialoqDeviceError.Code.ILLEGAL_DOSE_ID_ERROR, failure(file, 3, 5));
    }
}
