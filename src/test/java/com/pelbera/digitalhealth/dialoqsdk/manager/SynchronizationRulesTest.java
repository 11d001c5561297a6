/*
 * Runs manual synchronizations of a registered pen against failures set on the StandInPen and
 * counts GATT connections on the device shadow, whose count keeps growing across synchronizations
 * within one test. Each failure must appear as exactly one SYNCHRONIZATION_FAILED error, with the
 * specific reason as its cause.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BleException;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** When a synchronization gives up at once and when it tries again. */
public class SynchronizationRulesTest extends SdkHarness {

    @Test
    public void crcFatalAndEndOfLifeFlagsAbortWithoutRetry() throws Exception {
        StandInPen pen = registeredPen(2);
        manager.setDecryptionKey(device(), KEY);
        pen.corruptSystemFlagsCrc = true;
        // connections is a running total: 1, 2 and 3 show that each abort used one connection and
        // was not retried.
        assertAbortedOnce(pen, DialoqDeviceError.Code.SYSTEM_FLAG_CRC_ERROR, 1);
        pen.corruptSystemFlagsCrc = false;
        pen.systemFlags = 0x8 | 0x4;
        assertAbortedOnce(pen, DialoqDeviceError.Code.FATAL_ERROR, 2);
        pen.systemFlags = 0x8 | 0x2;
        assertAbortedOnce(pen, DialoqDeviceError.Code.DEVICE_EOL, 3);
        // 0x1 alone, the warning bit, does not stop a synchronization, and both doses are read.
        pen.systemFlags = 0x8 | 0x1;
        synchronizeManually(pen);
        assertEquals(2, device().getDoseLog().size());
    }

    private void assertAbortedOnce(StandInPen pen, DialoqDeviceError.Code reason, int connections) throws Exception {
        synchronizeManually(pen);
        DialoqDeviceError error = lastSynchronizationError();
        assertEquals(reason, ((DialoqDeviceError) error.getCause()).getCode());
        assertEquals(connections, shadowOf(pen.getDevice()).getBluetoothGatts().size());
        assertEquals(0, device().getDoseLog().size());
    }

    @Test
    public void otherFailuresAreTriedThreeTimes() throws Exception {
        StandInPen pen = registeredPen(2);
        pen.inRange = false;
        startManualSynchronization(pen);
        // With the pen out of reach each attempt's connection is never answered; 11 s of
        // main-looper time lets it time out so that the next attempt starts. connections copies
        // attempt because a lambda captures only effectively final locals.
        for (int attempt = 1; attempt <= 3; attempt++) {
            int connections = attempt;
            runUntil(() -> shadowOf(pen.getDevice()).getBluetoothGatts().size() == connections);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
        runUntil(() -> device().getDialoqDeviceState() == DialoqDevice.State.IDLE);
        // After the third timeout the SDK stops, and every GATT it opened has been closed.
        assertEquals(3, shadowOf(pen.getDevice()).getBluetoothGatts().size());
        assertEquals(BleException.Code.TIME_OUT, ((BleException) lastSynchronizationError().getCause()).getCode());
        assertTrue(shadowOf(pen.getDevice()).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
    }

    @Test
    public void aPenLostWhileItsTokenIsAwaitedIsTriedThreeTimes() throws Exception {
        StandInPen pen = registeredPen(2);
        pen.leavesBeforeTheToken = true;
        synchronizeManually(pen);
        assertEquals(3, shadowOf(pen.getDevice()).getBluetoothGatts().size());
        assertEquals(BleException.Code.DISCONNECTED, ((BleException) lastSynchronizationError().getCause()).getCode());
    }

    @Test
    public void aPenThatTakesWritesWithoutResponseIsWrittenSo() throws Exception {
        StandInPen pen = registeredPen(2);
        manager.setDecryptionKey(device(), KEY);
        // The StandInPen refuses default write requests to these characteristics, so reading both
        // doses shows the SDK wrote without response.
        pen.writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        synchronizeManually(pen);
        assertEquals(2, device().getDoseLog().size());
    }

    /**
     * deviceErrors clears the collected models, so each call sees only the errors since the
     * previous one.
     */
    private DialoqDeviceError lastSynchronizationError() {
        List<DialoqDeviceError> errors = deviceErrors();
        assertEquals(List.of(new DialoqDeviceError(DialoqDeviceError.Code.SYNCHRONIZATION_FAILED)), errors);
        return errors.get(0);
    }
}
