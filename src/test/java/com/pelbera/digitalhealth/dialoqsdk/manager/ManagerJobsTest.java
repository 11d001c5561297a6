/*
 * Exercises each Manager job through the SDK as the manifest application starts it. The jobs are
 * subscription, scanning with timeout, failure and id filter, registration, deletion, the stored
 * synchronization mode and key, manual synchronization and its state sequence, bond and Bluetooth
 * broadcasts, and the CSV export. Each test issues a request and then waits with runUntil on the
 * published model. The list `models` keeps every published model, so a test can check states that
 * passed by. Calls to restart() check what survives in the store, and device() reads the
 * registered pen by ADDRESS.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;
import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.R;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.ScannerConfiguration;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** One test a job of the Manager, through the SDK as the application starts it. */
public class ManagerJobsTest extends SdkHarness {

    @Test
    public void startCreatesTheSdkFromTheManifestAndLoadsTheStoredDevices() {
        // The running application is the SDK's own class, so it comes from the manifest rather
        // than from the test.
        assertTrue(app instanceof DialoqSdkApplication);
        assertEquals(DialoqSdkModel.State.READY, model.getState());
        assertEquals(DialoqDeviceList.State.DONE, model.getRegisteredDialoqDeviceList().getState());
        // The notification string formats the device name into its sentence.
        assertEquals("Reading doses from Dialoq AB1234.",
                app.getString(R.string.text_device_connected_notification, "Dialoq AB1234"));
    }

    @Test
    public void subscribersGetChangesUntilTheyUnsubscribe() {
        List<DialoqSdkModel> seen = new ArrayList<>();
        Consumer<DialoqSdkModel> subscriber = seen::add;
        manager.subscribe(subscriber);
        // A subscriber gets the current model right after subscribing, before anything changes.
        runUntil(() -> seen.size() == 1);
        StandInPen.turnBluetoothOn(app);
        runUntil(() -> seen.size() == 2);
        // The second model is flagged as caused by the Bluetooth change.
        assertTrue(seen.get(1).isBluetoothStateChanged());
        assertEquals(DialoqSdkModel.BluetoothState.ENABLED, seen.get(1).getBluetoothState());

        // `model` still changes after this, which the wait below shows, yet `seen` must stay at
        // two entries.
        manager.unsubscribe(subscriber);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        runUntil(() -> model.getBluetoothState() == DialoqSdkModel.BluetoothState.DISABLED);
        assertEquals(2, seen.size());
    }

    @Test
    public void startScanFindsDialoqPensAndEndsOnTimeoutOrStop() throws Exception {
        StandInPen pen = bluetoothOnWithPen(1);
        StandInPen other = new StandInPen(app, "CD5678", "66:77:88:99:AA:BB", KEY, doses(1));
        // The first argument acts as a scan timeout in seconds, as the two-second idle below
        // shows.
        ScannerConfiguration.setConfiguration(2, 30);
        manager.startScan();
        runUntil(() -> model.getState() == DialoqSdkModel.State.SCANNER_BUSY);
        pen.advertise();
        other.advertise();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice namedOnly = adapter.getRemoteDevice("10:20:30:40:50:60");
        shadowOf(namedOnly).setName("Dialoq EF9012");
        ScanResult withoutCompanyIdOrService =
                new ScanResult(namedOnly, ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -50, 0);
        // The result is handed directly to every registered scan callback, and the count of two
        // below shows that it is not listed.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()
                .forEach(callback -> callback.onScanResult(1, withoutCompanyIdOrService));
        // Only the two StandInPens are listed, and the device with just a name is left out.
        runUntil(() -> model.getUnregisteredDialoqDeviceList().getDialoqDevices().size() == 2);
        // The HRID is the serial given to the StandInPen.
        assertEquals("CD5678", model.getUnregisteredDialoqDeviceList().getDialoqDevice("66:77:88:99:AA:BB").getHRID());

        // Advancing the main looper by two seconds fires the scan timeout, which returns the model
        // to READY and the list to IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runUntil(() -> model.getState() == DialoqSdkModel.State.READY);
        assertEquals(DialoqDeviceList.State.IDLE, model.getUnregisteredDialoqDeviceList().getState());

        // A new scan clears the list found by the previous one.
        manager.startScan();
        // The scanner's state and the cleared list come in two models.
        runUntil(() -> model.getState() == DialoqSdkModel.State.SCANNER_BUSY
                && model.getUnregisteredDialoqDeviceList().getDialoqDevices().isEmpty());
        manager.stopScan();
        runUntil(() -> model.getState() == DialoqSdkModel.State.READY);
    }

    @Test
    public void aFailedScanLeavesNoTimeoutBehindToEndTheNextScan() throws Exception {
        bluetoothOnWithPen(1);
        ScannerConfiguration.setConfiguration(2, 30);
        manager.startScan();
        runUntil(() -> model.getState() == DialoqSdkModel.State.SCANNER_BUSY);
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        List<ScanCallback> failed = new ArrayList<>(scanner.getScanCallbacks());
        failed.forEach(callback -> callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
        runUntil(() -> model.getState() == DialoqSdkModel.State.READY);
        // From here, 1 s plus the later 1.5 s passes the two-second mark of the failed scan while
        // the new scan is only 1.5 s old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        manager.startScan();
        runUntil(() -> model.getState() == DialoqSdkModel.State.SCANNER_BUSY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        manager.stopScan();
        // After stopScan, every callback still registered belongs to the failed scan, so the
        // second scan's callback is gone.
        assertTrue(failed.containsAll(scanner.getScanCallbacks()));
    }

    @Test
    public void startScanWithAnIdFindsOnlyThatPen() throws Exception {
        StandInPen pen = bluetoothOnWithPen(1);
        StandInPen wanted = new StandInPen(app, "CD5678", "66:77:88:99:AA:BB", KEY, doses(1));
        // Scanning with an id keeps only the pen whose HRID matches, and the wait shows that the
        // scan is back to READY once that pen is listed.
        manager.startScan("CD5678");
        pen.advertise();
        wanted.advertise();
        runUntil(() -> model.getState() == DialoqSdkModel.State.READY
                && model.getUnregisteredDialoqDeviceList().contains("66:77:88:99:AA:BB"));
        assertEquals(1, model.getUnregisteredDialoqDeviceList().getDialoqDevices().size());
    }

    @Test
    public void registerStoresAFoundPenInAutomaticModeAndRefusesAnUnknownOne() throws Exception {
        UnregisteredDialoqDevice found = scanFor(bluetoothOnWithPen(1));
        RegisteredDialoqDevice device = register(found);
        // Some published model showed the pen as REGISTERING in the unregistered list, so it
        // passes through that state before leaving the list.
        assertTrue(models.stream().anyMatch(m -> m.getUnregisteredDialoqDeviceList().getDialoqDevices().stream()
                .anyMatch(d -> d.getState() == DialoqDevice.State.REGISTERING)));
        assertEquals(RegisteredDialoqDevice.SynchronizationMode.AUTOMATIC, device.getSynchronizationMode());
        assertFalse(model.getUnregisteredDialoqDeviceList().contains(ADDRESS));
        // The pen is stored under its address as its id.
        assertEquals(ADDRESS, StoreManagerFactory.INSTANCE(app).getRegisteredDeviceById(ADDRESS).getId());

        try {
            // A device that no scan found is refused at once with UNKNOWN_DEVICE, so the null
            // callback is never used.
            manager.register(new UnregisteredDialoqBleDevice("66:77:88:99:AA:BB", "Dialoq CD5678", "CD5678"), null);
            fail();
        } catch (DialoqManagerError error) {
            assertEquals(DialoqManagerError.Code.UNKNOWN_DEVICE, error.getCode());
        }
    }

    @Test
    public void loadRegisteredDevicesAfterARestartBringsBackTheStoredPen() throws Exception {
        StandInPen pen = registeredPen(3);
        manager.setDecryptionKey(device(), KEY);
        RegisteredDialoqDevice synced = synchronizeManually(pen);

        restart();
        RegisteredDialoqDevice restored = device();
        assertEquals("Dialoq AB1234", restored.getName());
        // The date and device information come back from the store unchanged.
        assertEquals(synced.getLastSynchronizationDate(), restored.getLastSynchronizationDate());
        assertEquals(synced.getRegisteredDialoqDeviceInformation(), restored.getRegisteredDialoqDeviceInformation());
        assertEquals(DialoqDevice.State.IDLE, restored.getDialoqDeviceState());
        // The key is not restored after a restart, so it has to be set again.
        assertNull(restored.getKey());
    }

    @Test
    public void deleteRegisteredDeviceAndDeleteAllEmptyListAndStore() throws Exception {
        StandInPen pen = bluetoothOnWithPen(1);
        manager.deleteRegisteredDevice(register(scanFor(pen)));
        runUntil(() -> device() == null);
        // The pen passes through DELETING in some published model before it is removed.
        assertTrue(models.stream().anyMatch(m -> m.getRegisteredDialoqDeviceList().getDialoqDevices().stream()
                .anyMatch(d -> d.getDialoqDeviceState() == DialoqDevice.State.DELETING)));
        assertTrue(StoreManagerFactory.INSTANCE(app).getRegisteredDevices().isEmpty());

        register(scanFor(pen));
        manager.deleteAll();
        runUntil(() -> device() == null);
        // The restart shows that deleteAll also emptied the store.
        restart();
        assertTrue(model.getRegisteredDialoqDeviceList().getDialoqDevices().isEmpty());
    }

    @Test
    public void setSynchronizationModeIsStored() throws Exception {
        registeredPen(1);
        manager.setSynchronizationMode(device(), RegisteredDialoqDevice.SynchronizationMode.MANUAL);
        runUntil(() -> device().getSynchronizationMode() == RegisteredDialoqDevice.SynchronizationMode.MANUAL);
        // The store is written asynchronously, so it is polled. The checked StoreException becomes
        // an AssertionError so it can be thrown from the lambda.
        runUntil(() -> {
            try {
                return StoreManagerFactory.INSTANCE(app).getRegisteredDeviceById(ADDRESS).getSynchronizationMode()
                        == RegisteredDialoqDevice.SynchronizationMode.MANUAL;
            } catch (StoreException e) {
                throw new AssertionError(e);
            }
        });
        restart();
        assertEquals(RegisteredDialoqDevice.SynchronizationMode.MANUAL, device().getSynchronizationMode());
    }

    @Test
    public void synchronizeInManualModeReadsTheDeviceInformationAndDecodesTheDoses() throws Exception {
        StandInPen pen = registeredPen(3);
        manager.setDecryptionKey(device(), KEY);
        RegisteredDialoqDevice device = synchronizeManually(pen);

        List<DialoqDevice.State> states = new ArrayList<>();
        // Reduces every published model to the first device's state and drops a state equal to the
        // previous one, which leaves the sequence of transitions.
        models.forEach(m -> {
            RegisteredDialoqDevice d = m.getRegisteredDialoqDeviceList().getDialoqDevices().stream().findFirst().orElse(null);
            if (d != null && (states.isEmpty() || states.get(states.size() - 1) != d.getDialoqDeviceState())) {
                states.add(d.getDialoqDeviceState());
            }
        });
        assertEquals(List.of(DialoqDevice.State.DISCOVERED, DialoqDevice.State.SEARCHING,
                DialoqDevice.State.WAITING_FOR_CONNECTION, DialoqDevice.State.CONNECTED,
                DialoqDevice.State.SYNCHRONIZING, DialoqDevice.State.SYNCHRONIZATION_DONE,
                DialoqDevice.State.IDLE), states);
        assertEquals(List.of(), deviceErrors());
        assertEquals("AB1234", device.getRegisteredDialoqDeviceInformation().getSerialNumber());
        assertEquals("18.0.0", device.getRegisteredDialoqDeviceInformation().getFirmwareRevision());
        assertEquals(3, device.getDoseLog().size());
        assertEquals(12, device.getDoseLog().getDose(3).getAmount());
        // The dose time is the last synchronization time minus one hour, within five seconds.
        assertEquals(device.getLastSynchronizationDate().getTime() - 3600_000L,
                device.getDoseLog().getDose(3).getDoseTime().getTime(), 5_000);
    }

    @Test
    public void setDecryptionKeyDecryptsStoredAndPendingFilesAndAWrongKeyFails() throws Exception {
        StandInPen pen = registeredPen(2);
        byte[] wrongKey = KEY.clone();
        wrongKey[0] = 42;
        manager.setDecryptionKey(device(), wrongKey);
        synchronizeManually(pen);
        // A wrong key gives exactly one DECRYPTION_ERROR and decodes no doses.
        assertEquals(List.of(new DialoqDeviceError(DialoqDeviceError.Code.DECRYPTION_ERROR)), deviceErrors());
        assertEquals(0, device().getDoseLog().size());

        manager.setDecryptionKey(device(), KEY);
        synchronizeManually(pen);
        restart();
        // After the restart the log is empty because the key was not restored.
        assertEquals(0, device().getDoseLog().size());
        StandInPen morePen = new StandInPen(app, "AB1234", ADDRESS, KEY, doses(5));
        synchronizeManually(morePen);
        // Without a key, a new synchronization stores the pen's file but adds no doses.
        assertEquals(0, device().getDoseLog().size());

        manager.setDecryptionKey(device(), KEY);
        // Setting the key decodes the pending file, which yields the five doses of the new pen.
        runUntil(() -> device().getDoseLog().size() == 5);
        assertEquals(List.of(), deviceErrors());
    }

    @Test
    public void aFileSynchronizedBeforeTheFirstKeyIsDecryptedWithIt() throws Exception {
        StandInPen pen = registeredPen(2);
        synchronizeManually(pen);
        assertEquals(0, device().getDoseLog().size());
        manager.setDecryptionKey(device(), KEY);
        // The first key ever set decodes the file synchronized before it into both doses.
        runUntil(() -> device().getDoseLog().size() == 2);
    }

    @Test
    public void bondAndBluetoothStateBroadcastsChangeTheModel() throws Exception {
        StandInPen pen = registeredPen(1);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pen.getDevice())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // The broadcast's BOND_BONDED maps to BondState.BONDED on the matching registered device.
        runUntil(() -> device().getBondState() == RegisteredDialoqDevice.BondState.BONDED);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        runUntil(() -> model.getBluetoothState() == DialoqSdkModel.BluetoothState.DISABLED);
    }

    @Test
    public void doseLogCsvAndMinimumFirmwareVersion() throws Exception {
        StandInPen pen = registeredPen(2);
        manager.setDecryptionKey(device(), KEY);
        String[] lines = synchronizeManually(pen).getDoseLog().toCsv().split("\n");
        // The CSV has a header line and one line per dose, so two doses give three lines.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("Id,SecondsSinceInjection,Amount"));
        assertTrue(lines[1], lines[1].startsWith("2,3600,11,4,tresibaU100,1,valid,false,"));
        // The minimum supported version is the major number alone, while the pen reports 18.0.0.
        assertEquals("18", manager.getMinimumSupportedFirmwareVersion());
    }

    @Test(expected = BleError.class)
    public void startScanWithBluetoothOffIsABleError() throws Exception {
        // With Bluetooth left off, startScan throws BleError at once instead of reporting the
        // error through the model.
        manager.startScan();
    }
}
