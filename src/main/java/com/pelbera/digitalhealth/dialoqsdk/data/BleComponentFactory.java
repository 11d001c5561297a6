/*
 * Builds the Bluetooth objects the SDK needs. Each peripheral and service getter returns a new
 * object wrapping its arguments on every call. getAdapter checks in turn that the device supports
 * Bluetooth LE, that the Bluetooth system service exists, and that an adapter exists and, when
 * required, is enabled, throwing BleError at the first check that fails.
 */
package com.pelbera.digitalhealth.dialoqsdk.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BlePeripheral;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DeviceInformationService;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;

public class BleComponentFactory implements ComponentFactory {

    @Override
    public BlePeripheral getBlePeripheral(BluetoothDevice device) { return new BlePeripheral(device); }

    @Override
    public DeviceInformationService getDeviceInformationService(BlePeripheral blePeripheral) { return new DeviceInformationService(blePeripheral); }

    @Override
    public DoseLogService getDoseLogService(BlePeripheral blePeripheral, int lastSynchronizedSequenceNumber, int appId) { return new DoseLogService(blePeripheral, lastSynchronizedSequenceNumber, appId); }

    @Override
    public BluetoothAdapter getAdapter(Context context) throws BleError {
        // The one-argument form always requires an enabled adapter.
        return getAdapter(context, true);
    }

    @Override
    public BluetoothAdapter getAdapter(Context context, boolean mandatory) throws BleError {
        // Checked first, so devices without LE get BLE_NOT_SUPPORTED rather than BLE_DISABLED.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            throw new BleError(BleError.Code.BLE_NOT_SUPPORTED, "Ble not supported on device");
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null){
            // A missing service and a missing or disabled adapter share the same code and message,
            // so callers cannot tell them apart.
            throw new BleError(BleError.Code.BLE_DISABLED, "Ble seems not to be enabled");
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // With mandatory false, an adapter that exists but is switched off is still returned, so
        // callers must check isEnabled themselves.
        if (adapter == null || (mandatory && !adapter.isEnabled())){
            throw new BleError(BleError.Code.BLE_DISABLED, "Ble seems not to be enabled");
        }
        return adapter;
    }
}
