/*
 * Turns a model plus a DialoqAction into the next model without changing the input. Each action
 * first clears the error on a clone. The action then passes through the registered-list and
 * unregistered-list sub-reducers, and a switch on the action code updates state, error or
 * Bluetooth state. The two sub-reducers are fixed at construction and can be supplied to the
 * second constructor.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.bluetooth.BluetoothAdapter;

import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScanner;

class ReducerDialoqModel {
    final ReducerRegisteredDeviceList mReducerRegisteredDeviceList;
    final ReducerUnregisteredDeviceList mReducerUnregisteredDeviceList;

    ReducerDialoqModel() {
        this(new ReducerRegisteredDeviceList(), new ReducerUnregisteredDeviceList());
    }

    ReducerDialoqModel(ReducerRegisteredDeviceList reducerRegisteredDeviceList,
                       ReducerUnregisteredDeviceList reducerUnregisteredDeviceList) {
        mReducerRegisteredDeviceList = reducerRegisteredDeviceList;
        mReducerUnregisteredDeviceList = reducerUnregisteredDeviceList;
    }

    /**
     * For example, REGISTERED_DEVICES_LOADED moves INITIALIZING to READY but leaves SCANNER_BUSY
     * as it is. Codes not listed in the switch change only the device lists.
     */
    public DialoqSdkModelImpl reduce(DialoqAction action, DialoqSdkModelImpl model) {
        DialoqSdkModelImpl nextSdkModel = model.cloneObject();
        // Clearing the error here means it lasts for exactly one reduction unless ERROR or
        // FAILED_LOADING_REGISTERED_DEVICES sets it again.
        nextSdkModel.setDialoqManagerError(null);

        // The device lists are reduced for every action code, before the switch.
        nextSdkModel.setRegisteredDevices(mReducerRegisteredDeviceList
                .reduce(action, nextSdkModel.getRegisteredDialoqBleDeviceList()));
        nextSdkModel.setUnregisteredDevices(mReducerUnregisteredDeviceList
                .reduce(action, nextSdkModel.getUnregisteredDialoqBleDeviceList()));

        switch (action.getCode()) {
            case ERROR:
                nextSdkModel.setDialoqManagerError(action.getDialoqManagerError());
                break;
            case FAILED_LOADING_REGISTERED_DEVICES:
                // A failed load sends the model back to INITIALIZING and records the error, so a
                // later successful load can still move it to READY.
                nextSdkModel.setState(DialoqSdkModel.State.INITIALIZING)
                        .setDialoqManagerError(action.getDialoqManagerError());
                break;
            case REGISTERED_DEVICES_LOADED:
                if (nextSdkModel.getState() == DialoqSdkModel.State.INITIALIZING) {
                    nextSdkModel.setState(DialoqSdkModel.State.READY);
                }
                break;
            case NEW_SCANNER_STATE:
                // IDLE maps to READY, and any other scanner state maps to SCANNER_BUSY.
                if (action.getDialoqScannerState() == DialoqScanner.State.IDLE) {
                    nextSdkModel.setState(DialoqSdkModel.State.READY);
                } else {
                    nextSdkModel.setState(DialoqSdkModel.State.SCANNER_BUSY);
                }
                break;
            case BLUETOOTH_CHANGED:
                nextSdkModel = handleBluetoothChanged(action, nextSdkModel);
                break;
        }
        return nextSdkModel;
    }

    /**
     * Only fully on or fully off changes the Bluetooth state. Other adapter values, such as the
     * turning-on and turning-off states, keep the previous value.
     */
    private DialoqSdkModelImpl handleBluetoothChanged(DialoqAction action, DialoqSdkModelImpl nextSdkModel) {
        switch (action.getBluetoothState()) {
            case BluetoothAdapter.STATE_OFF:
                nextSdkModel.setBluetoothState(DialoqSdkModel.BluetoothState.DISABLED);
                break;
            case BluetoothAdapter.STATE_ON:
                nextSdkModel.setBluetoothState(DialoqSdkModel.BluetoothState.ENABLED);
        }
        return nextSdkModel;
    }
}
