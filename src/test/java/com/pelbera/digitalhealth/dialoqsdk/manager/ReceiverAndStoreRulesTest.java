/*
 * Checks, on a registered pen, that the advertisement receiver starts the foreground
 * synchronization service at most once per pen in twenty seconds, that a file store's first write
 * merges with the devices already in its file, and that an unreadable store file fails loading.
 * Service starts are read and consumed from the shadow application's queue, and the receiver's
 * per-address start times are backdated through reflection instead of waiting for them to expire.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReceiverAndStoreRulesTest extends SdkHarness {

    @Test
    public void theReceiverStartsOneSynchronizationPerPenInTwentySeconds() throws Exception {
        StandInPen pen = registeredPen(1);
        // Takes a plain activity up to resumed and back down to stopped, as when the user leaves
        // the app; from here each accepted advertisement shows up as a started service.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        pen.advertise();
        pen.advertise();
        runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(app).getNextStartedService();
        // Idling lets a start from the second advertisement surface if the receiver had allowed
        // one, so the null below proves it was refused.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The receiver's static map of last start times by address: 19 s ago still blocks a start
        // and 21 s ago allows one, so the limit lies between the two.
        Map<String, Date> lastStarts = ReflectionHelpers.getStaticField(DialoqAdvertisementReceiver.class, "ids");
        lastStarts.put(ADDRESS, new Date(new Date().getTime() - 19_000));
        pen.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        lastStarts.put(ADDRESS, new Date(new Date().getTime() - 21_000));
        pen.advertise();
        runUntil(() -> shadowOf(app).getNextStartedService() != null);

        BluetoothDevice other = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // A batch built by hand with both addresses and a scan result for each; the pen started a
        // service just above, so only the other address may start one.
        app.sendBroadcast(new Intent(app, DialoqAdvertisementReceiver.class)
                .putExtra(DialoqSdkApplication.INTENT_EXTRA_DEVICE_IDS, new String[]{ADDRESS, other.getAddress()})
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(
                        new ScanResult(pen.getDevice(), null, -60, 0), new ScanResult(other, null, -60, 0)))));
        runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(other.getAddress(),
                shadowOf(app).getNextStartedService().getStringExtra(DialoqForegroundService.INTENT_EXTRA_DEVICE_ID));
    }

    @Test
    public void aStoreChangedBeforeItsFirstReadKeepsTheStoredDevices() throws Exception {
        registeredPen(1);
        File file = new File(app.getDir(StoreManagerFactory.DIR_NAME, Context.MODE_PRIVATE), StoreManagerFactory.FILE_NAME);
        StoredDialoqDevice other = new RegisteredDialoqBleDevice(new UnregisteredDialoqBleDevice("66:77:88:99:AA:BB",
                "Dialoq CD5678", "CD5678"), RegisteredDialoqDevice.BondState.NOT_BONDED).getStoredDialoqDevice();
        // A fresh store's first action is this write, and a second fresh store then reads 2
        // devices, so the write was added to the stored pen rather than replacing the file.
        new StoreManagerFile<StoredDialoqDevice>(file).updateRegisteredDevice(other);
        assertEquals(2, new StoreManagerFile<StoredDialoqDevice>(file).getRegisteredDevices().size());

        // Deleting through a store that has not read yet removes only the other device, both in
        // this store's list and in the file.
        StoreManagerFile<StoredDialoqDevice> store = new StoreManagerFile<>(file);
        store.deleteRegisteredDevice(other.getId());
        assertEquals(ADDRESS, store.getRegisteredDevices().get(0).getId());
        assertEquals(1, new StoreManagerFile<StoredDialoqDevice>(file).getRegisteredDevices().size());

        StoreManagerFile<StoredDialoqDevice> withoutFile = new StoreManagerFile<>(new File(app.getFilesDir(), "none"));
        assertNull(withoutFile.getRegisteredDeviceById(ADDRESS));
        assertFalse(withoutFile.hasChanged(ADDRESS, other));
    }

    @Test
    public void aCorruptStoreFileFailsLoadingTheRegisteredDevices() throws Exception {
        File store = new File(app.getDir(StoreManagerFactory.DIR_NAME, Context.MODE_PRIVATE), StoreManagerFactory.FILE_NAME);
        Files.write(store.toPath(), new byte[]{1, 2, 3});
        // subscribe waited for READY before the test began; the failed load sets the error and
        // leaves the model in INITIALIZING.
        manager.loadRegisteredDevices();
        runUntil(() -> model.getDialoqManagerError() != null);
        assertEquals(DialoqManagerError.Code.FAILED_LOADING_REGISTERED_DEVICES, model.getDialoqManagerError().getCode());
        assertEquals(DialoqSdkModel.State.INITIALIZING, model.getState());
    }
}
