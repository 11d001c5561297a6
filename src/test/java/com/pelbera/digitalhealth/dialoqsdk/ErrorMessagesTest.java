/*
 * Pins the getExtendedMessage format: a "Code: X, message: M" line, then "Caused by" and the cause
 * when there is one.
 */
package com.pelbera.digitalhealth.dialoqsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

public class ErrorMessagesTest {

    @Test
    public void extendedMessagesListTheCauseChain() {
        DialoqManagerError scanning = new DialoqManagerError("Scanning failed",
                new DialoqScannerError(DialoqScannerError.Code.BLE_SCANNING_FAILED, "ErrorCode: 2"));
        // The manager error built from a message alone carries code SCANNING_ERROR, and an SDK
        // error given as its cause is printed in the same format.
        assertEquals("Code: SCANNING_ERROR, message: Scanning failed\nCaused by\n"
                + "Code: BLE_SCANNING_FAILED, message: ErrorCode: 2\n", scanning.getExtendedMessage());

        DialoqDeviceError device = new DialoqDeviceError(DialoqDeviceError.Code.SYNCHRONIZATION_FAILED, "",
                new IOException("gone", new IllegalStateException("deeper")));
        // A plain exception cause prints only its simple class name and message, with no trailing
        // newline and without its own cause.
        assertEquals("Code: SYNCHRONIZATION_FAILED, message: \nCaused by\nIOException: gone", device.getExtendedMessage());
        // With no cause, the message is a single line that ends in a newline.
        assertEquals("Code: BLE_DISABLED, message: off\n", new BleError(BleError.Code.BLE_DISABLED, "off").getExtendedMessage());
    }
}
