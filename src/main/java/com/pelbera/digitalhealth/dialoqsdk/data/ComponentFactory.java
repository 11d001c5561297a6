/*
 * Creates Bluetooth peripherals, their services and the system adapter, so code that uses them can
 * be given a different implementation.
 */
package com.pelbera.digitalhealth.dialoqsdk.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BlePeripheral;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DeviceInformationService;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;

public interface ComponentFactory {

    BlePeripheral getBlePeripheral(BluetoothDevice device);

    DeviceInformationService getDeviceInformationService(BlePeripheral blePeripheral);

    DoseLogService getDoseLogService(BlePeripheral blePeripheral, int lastSynchronizedSequenceNumber, int appId);

    /**
     * Implementations throw BleError when no usable adapter exists; BleComponentFactory treats the
     * one-argument form as mandatory true.
     */
    BluetoothAdapter getAdapter(Context context, boolean mandatory) throws BleError;

    BluetoothAdapter getAdapter(Context context) throws BleError;

}
