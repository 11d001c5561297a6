/*
 * Applies scan and registration actions to the list of discovered, not yet registered devices.
 * Handled codes return a changed clone. Unhandled codes, and a REGISTER_DEVICE whose device is not
 * in the list, return the input list itself.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScanner;

import java.util.ArrayList;

public class ReducerUnregisteredDeviceList {


    public DialoqBleDeviceList<UnregisteredDialoqBleDevice> reduce(DialoqAction dialoqAction, DialoqBleDeviceList<UnregisteredDialoqBleDevice> unregisteredDialoqBleDeviceList) {
        switch (dialoqAction.getCode()) {
            case NEW_UNREGISTERED_DIALOQ_DEVICE:
                return unregisteredDialoqBleDeviceList.cloneObject().addDialoqDevice(dialoqAction.getUnregisteredDialoqBleDevice());
            case REGISTER_DEVICE:
                try {
                    DialoqBleDeviceList<UnregisteredDialoqBleDevice> clone = unregisteredDialoqBleDeviceList.cloneObject();
                    // Marks the device REGISTERING but keeps it listed. It leaves this list only
                    // on REGISTER_DEVICE_SUCCEEDED, when ReducerRegisteredDeviceList adds it to
                    // the registered list.
                    return clone.addDialoqDevice(clone.getDialoqDevice(dialoqAction.getUnregisteredDialoqDevice())
                            .cloneObject()
                            .setState(DialoqDevice.State.REGISTERING));
                } catch (NoDeviceException ignored) {
                }
                return unregisteredDialoqBleDeviceList;
            case REGISTER_DEVICE_SUCCEEDED:
                return unregisteredDialoqBleDeviceList.cloneObject().removeDialoqDevice(dialoqAction.getRegisteredDialoqBleDevice());
            case NEW_SCANNER_STATE:
                // Every scanner state other than IDLE is shown as SCANNING.
                if (dialoqAction.getDialoqScannerState() == DialoqScanner.State.IDLE) {
                    return unregisteredDialoqBleDeviceList.cloneObject().setState(DialoqDeviceList.State.IDLE);
                } else {
                    return unregisteredDialoqBleDeviceList.cloneObject().setState(DialoqDeviceList.State.SCANNING);
                }
            case SCANNING_FOR_UNREGISTERED_DEVICES:
                // Clear previously found devices
                return unregisteredDialoqBleDeviceList.cloneObject().replaceAll(new ArrayList<>());
        }
        return unregisteredDialoqBleDeviceList;
    }

}
