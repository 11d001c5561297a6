/*
 * Handles broadcasts that carry BLE scan results along with a list of device addresses, and starts
 * a synchronization for each listed address found in the results, at most once per 20-second
 * window. It returns early when Bluetooth is off or no addresses are given. With the visibility
 * flag set, the sync runs in this process through the SynchronizationManager singleton. Otherwise
 * DialoqForegroundService is started with the address and the scan result. The static map of last
 * start times is shared by all instances and guarded by its own monitor; removeDeviceId drops an
 * entry so the next matching scan starts a sync at once.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DialoqAdvertisementReceiver extends BroadcastReceiver {
    private static final String TAG = DialoqAdvertisementReceiver.class.getSimpleName();
    /**
     * Both windows are 20000 ms, and both paths read and write the same map, so a start on one
     * path also holds back the other for that address.
     */
    private static final int INVISIBLE_TIMEOUT = 20000, VISIBLE_TIMEOUT = 20000;
    /**
     * Maps each address to the time of its last sync start; it is static, so entries persist
     * across broadcasts for the life of the process.
     */
    private static final Map<String, Date> ids = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!isBluetoothEnabled(context)){
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String[] deviceIdsFromIntent = bundle.getStringArray(DialoqSdkApplication.INTENT_EXTRA_DEVICE_IDS);
            // A missing array becomes an empty list, so the single isEmpty check covers both
            // cases.
            List<String> deviceIds = Optional.ofNullable(deviceIdsFromIntent)
                    .map(Arrays::asList).orElse(new ArrayList<>());
            if(deviceIds.isEmpty()) {
                return;
            }

            // Defaults to false, which sends matches to the foreground service path.
            boolean isVisible = bundle.getBoolean(DialoqSdkApplication.INTENT_EXTRA_IS_VISIBLE, false);

            @SuppressWarnings("unchecked")
            List<ScanResult> scanResults = bundle.getParcelableArrayList(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    BluetoothDevice bluetoothDevice = scanResult.getDevice();
                    String id = bluetoothDevice.getAddress();
                    // The lock covers both the window check and the put, so two broadcasts handled
                    // at once cannot both start a sync for one address.
                    synchronized (ids) {
                        if (deviceIds.contains(id)) {
                            Date lastSync = ids.get(id);
                            Date now = new Date();

                            if (isVisible) {
                                // Example: lastSync 100000 and now 115000 gives 100000 > 95000, so
                                // it is skipped. Only this scan result is skipped; later ones are
                                // still looked at.
                                if (lastSync != null && lastSync.getTime() > now.getTime() - VISIBLE_TIMEOUT) {
                                    continue;
                                } else {
                                    ids.put(id, now);
                                }

                                getSynchronizationManager().synchronize(bluetoothDevice);
                            } else {
                                if (lastSync != null && lastSync.getTime() > now.getTime() - INVISIBLE_TIMEOUT) {
                                    continue;
                                } else {
                                    ids.put(id, now);
                                }

                                // Runs with the lock still held; the service then hands the device
                                // to SynchronizationManager itself.
                                startSyncService(context, id, scanResult);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isBluetoothEnabled(Context context){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    static void removeDeviceId(String deviceId) {
        synchronized (ids) {
            ids.remove(deviceId);
        }
    }

    /**
     * Starting with startForegroundService obliges the service to call startForeground soon, which
     * DialoqForegroundService requests at the start of onStartCommand.
     */
    private void startSyncService(Context context, String deviceId, ScanResult scanResult) {
        Intent i = new Intent(context.getApplicationContext(), DialoqForegroundService.class);
        i.putExtra(DialoqForegroundService.INTENT_EXTRA_DEVICE_ID, deviceId);
        i.putExtra(DialoqForegroundService.INTENT_EXTRA_SCAN_RESULT, scanResult);
        context.startForegroundService(i);
    }

    protected SynchronizationManager getSynchronizationManager() {
        return SynchronizationManager.getInstance();
    }
}
