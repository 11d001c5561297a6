/*
 * Applies actions to the list of registered devices and returns the resulting list. reduce
 * dispatches on the action code. Each branch either changes list-level state, or looks up one
 * device, rebuilds it through RegisteredDialoqBleDeviceBuilder with one field changed, and adds it
 * to a clone of the list. Mutators are called only on the result of cloneObject, never on the
 * incoming list. Dose data arrives through onNewDoseLog, which decodes a file with the device's
 * cipher or parks it as pending. onKeySet re-decodes all files once a new cipher arrives.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.bluetooth.BluetoothDevice;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReducerRegisteredDeviceList {

    private static final String TAG = ReducerRegisteredDeviceList.class.getSimpleName();

    /**
     * An action whose code has no case, or whose device lookup throws NoDeviceException, gets back
     * the same list object that was passed in.
     */
    public DialoqBleDeviceList<RegisteredDialoqBleDevice> reduce(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) {
        try {
            switch (dialoqAction.getCode()) {
                case BOND_STATE_CHANGED:
                    return onBondStateChanged(dialoqAction, registeredDialoqBleDeviceList);
                case NEW_DEVICE_STATE:
                    return onNewDeviceState(dialoqAction, registeredDialoqBleDeviceList);
                case DEVICE_INFORMATION_RECEIVED:
                    return onDeviceInformation(dialoqAction, registeredDialoqBleDeviceList);
                case NEW_DOSE_LOG_SERVICE_RESULT:
                    return onNewDoseLog(dialoqAction, registeredDialoqBleDeviceList);
                case ON_NEW_DEVICE_KEY:
                    return onNewDeviceKey(dialoqAction, registeredDialoqBleDeviceList);
                case LOADING_REGISTERED_DEVICES:
                    // Only the list state changes here; the devices already listed are kept until
                    // REGISTERED_DEVICES_LOADED replaces them.
                    return registeredDialoqBleDeviceList.cloneObject()
                            .setState(DialoqDeviceList.State.LOADING);
                case REGISTERED_DEVICES_LOADED: {
                    List<RegisteredDialoqBleDevice> newDevices = dialoqAction.getRegisteredDialoqBleDevices();
                    // Swaps the whole device set for the loaded one and marks loading as DONE in
                    // the same step.
                    return registeredDialoqBleDeviceList.cloneObject()
                            .setState(DialoqDeviceList.State.DONE)
                            .replaceAll(newDevices);
                }
                case REGISTER_DEVICE_SUCCEEDED:
                    // The same action code removes the device from the unregistered list in
                    // ReducerUnregisteredDeviceList, so together the two reducers move the device
                    // from one list to the other.
                    return registeredDialoqBleDeviceList.cloneObject()
                            .addDialoqDevice(dialoqAction.getRegisteredDialoqBleDevice());
                case DELETE_REGISTERED_DEVICE: {
                    DialoqBleDeviceList<RegisteredDialoqBleDevice> clone = registeredDialoqBleDeviceList.cloneObject();
                    // Deletion has two phases: here the device stays listed but is marked
                    // DELETING, and it is only removed on DELETE_REGISTERED_DEVICE_SUCCEEDED.
                    return clone.addDialoqDevice(new RegisteredDialoqBleDeviceBuilder(clone.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice()))
                            .setDialoqDeviceState(DialoqDevice.State.DELETING)
                            .createRegisteredDialoqBleDevice());
                }
                case DELETE_REGISTERED_DEVICE_SUCCEEDED:
                    return registeredDialoqBleDeviceList.cloneObject()
                            .removeDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
                case SYNCHRONIZATION_MODE_CHANGED: {
                    // The device is read from the incoming list; if the lookup throws, control
                    // lands in the catch below and the list is returned unchanged.
                    RegisteredDialoqBleDevice deviceToChange = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
                    return registeredDialoqBleDeviceList.cloneObject()
                            .addDialoqDevice(new RegisteredDialoqBleDeviceBuilder(deviceToChange)
                                    .setSynchronizationMode(dialoqAction.getSynchronizationMode())
                                    .createRegisteredDialoqBleDevice());
                }
                case SYNCHRONIZATION_FAILED:
                    // Only the error from the action is set on a builder seeded from the current
                    // device.
                    return registeredDialoqBleDeviceList.cloneObject()
                            .addDialoqDevice(new RegisteredDialoqBleDeviceBuilder(registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice()))
                                    .setDialoqDeviceError(dialoqAction.getDialoqDeviceError())
                                    .createRegisteredDialoqBleDevice());
            }
        } catch (NoDeviceException e) {
            // Device is not in the list; keep the list unchanged
        }
        return registeredDialoqBleDeviceList;
    }

    /**
     * Sets only the device information from the action on a builder seeded from the current
     * device, then puts the rebuilt device into a clone.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onDeviceInformation(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) throws NoDeviceException {
        RegisteredDialoqBleDevice bleDevice = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
        return registeredDialoqBleDeviceList.cloneObject().
                addDialoqDevice(new RegisteredDialoqBleDeviceBuilder(bleDevice)
                        .setRegisteredDialoqDeviceInformation(dialoqAction.getDeviceInformation())
                        .createRegisteredDialoqBleDevice());
    }

    /**
     * Sets only the DialoqDevice.State carried by the action on a builder seeded from the current
     * device.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onNewDeviceState(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) throws NoDeviceException {
        RegisteredDialoqBleDevice bleDevice = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
        return registeredDialoqBleDeviceList.cloneObject().
                addDialoqDevice(new RegisteredDialoqBleDeviceBuilder(bleDevice)
                        .setDialoqDeviceState(dialoqAction.getDialoqDeviceState())
                        .createRegisteredDialoqBleDevice());
    }

    /**
     * Maps the Android bond state to the two-valued BondState: BOND_BONDED gives BONDED, and every
     * other value, including BOND_BONDING, gives NOT_BONDED.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onBondStateChanged(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) throws NoDeviceException {
        RegisteredDialoqBleDevice bleDevice = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
        // A null lookup result returns the input list unchanged, the same outcome as the
        // NoDeviceException path in reduce.
        if (bleDevice != null) {
            DialoqBleDeviceList<RegisteredDialoqBleDevice> regList = registeredDialoqBleDeviceList.cloneObject();
            RegisteredDialoqBleDeviceBuilder regDev = new RegisteredDialoqBleDeviceBuilder(bleDevice);
            if (dialoqAction.getNewBondState() == BluetoothDevice.BOND_BONDED) {
                regDev.setBondState(RegisteredDialoqDevice.BondState.BONDED);
            } else {
                regDev.setBondState(RegisteredDialoqDevice.BondState.NOT_BONDED);
            }
            return regList.addDialoqDevice(regDev.createRegisteredDialoqBleDevice());
        } else {
            return registeredDialoqBleDeviceList;
        }
    }

    /**
     * Re-decodes only when the key actually changes; an action whose cipher equals the stored one
     * returns the input list, so repeated key announcements cause no work.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onNewDeviceKey(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) throws NoDeviceException {
        RegisteredDialoqBleDevice bleDevice = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());

        if (bleDevice != null && !dialoqAction.getDialoqCipher().equals(bleDevice.getDialoqCipher())) {
            DialoqBleDeviceList<RegisteredDialoqBleDevice> regList = registeredDialoqBleDeviceList.cloneObject();
            return onKeySet(regList, dialoqAction.getDialoqCipher(), bleDevice);
        } else {
            return registeredDialoqBleDeviceList;
        }
    }

    /**
     * Rebuilds the dose log under a new cipher in two passes. First every stored file is decoded
     * again into a copy of the current log, where doses with the same id overwrite. Then the
     * pending files, which arrived while no cipher was known, are decoded in sorted order and
     * moved into the stored files.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onKeySet(DialoqBleDeviceList<RegisteredDialoqBleDevice> regList, DialoqCipher newDialoqCipher, RegisteredDialoqBleDevice registeredDialoqDevice) {
        RegisteredDialoqBleDeviceBuilder regDev = new RegisteredDialoqBleDeviceBuilder(registeredDialoqDevice);
        RegisteredDialoqBleDevice.BleDoseLog bleDoseLog = new RegisteredDialoqBleDevice.BleDoseLog(registeredDialoqDevice.getBleDoseLog());
        Set<DoseLogFile> doseLogFiles = registeredDialoqDevice.getDoseLogFiles();
        for (DoseLogFile doseLogFile : doseLogFiles) {
            try {
                bleDoseLog.addDoses(doseLogFile.getDoses(newDialoqCipher));
            } catch (DialoqDeviceError dialoqDeviceError) {
                // A stored file that fails to decode returns before the cipher, log or pending set
                // are touched, so the device keeps its old cipher and only gains the error.
                regDev.setDialoqDeviceError(dialoqDeviceError);
                return regList.addDialoqDevice(regDev.createRegisteredDialoqBleDevice());
            }
        }
        // Copied into a list so it can be sorted; files are decoded in DoseLogFile's natural
        // order, so the last successful one sets the synchronization date.
        List<DoseLogFile> pendingDoseLogFiles = new ArrayList<>(registeredDialoqDevice.getPendingDoseLogFiles());
        Collections.sort(pendingDoseLogFiles);
        // The pending set is emptied and the new cipher and log are installed before the loop, so
        // each file decoded below is moved from pending to stored.
        regDev.setPendingDoseLogFiles(new HashSet<>())
                .setDialoqCipher(newDialoqCipher)
                .setBleDoseLog(bleDoseLog);
        for (DoseLogFile doseLogFile : pendingDoseLogFiles) {
            try {
                bleDoseLog.addDoses(doseLogFile.getDoses(newDialoqCipher));
                regDev.addDoseLogFile(doseLogFile);
                // The date comes from the received time of the file just decoded, not from the
                // current time.
                regDev.setLastSynchronizationDate(doseLogFile.getReceived());
                regDev.setBleDoseLog(bleDoseLog);
            } catch (DialoqDeviceError dialoqDeviceError) {
                // Wraps the cause in PENDING_FILES_NOT_VALID; the new cipher and the doses decoded
                // so far stay set on the builder.
                regDev.setDialoqDeviceError(new DialoqDeviceError(DialoqDeviceError.Code.PENDING_FILES_NOT_VALID, "Passing pending files failed, see more in reason", dialoqDeviceError));
                return regList.addDialoqDevice(regDev.createRegisteredDialoqBleDevice());
            }
        }
        return regList.addDialoqDevice(regDev.createRegisteredDialoqBleDevice());
    }

    /**
     * Handles one result from the dose log service. SYNC_NOT_NEEDED only stamps the current time
     * as the last synchronization. A file is decoded with the device's cipher and recorded with
     * that same time; without a cipher it is stored as pending until onKeySet runs. A null device,
     * a null result or a result without a file returns the input list.
     */
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> onNewDoseLog(DialoqAction dialoqAction, DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDialoqBleDeviceList) throws NoDeviceException {
        RegisteredDialoqBleDevice bleDevice = registeredDialoqBleDeviceList.getDialoqDevice(dialoqAction.getRegisteredDialoqDevice());
        DoseLogService.Result result = dialoqAction.getDoseLogServiceResult();
        if (bleDevice != null && result != null) {
            // Wall-clock time at which the result is handled, not a time carried by the file.
            Date lastSynchronization = new Date();
            DialoqBleDeviceList<RegisteredDialoqBleDevice> regList = registeredDialoqBleDeviceList.cloneObject();
            RegisteredDialoqBleDeviceBuilder regDev = new RegisteredDialoqBleDeviceBuilder(bleDevice);
            if (result.getCode() == DoseLogService.Result.Code.SYNC_NOT_NEEDED) {
                return regList.addDialoqDevice(regDev.setLastSynchronizationDate(lastSynchronization)
                        .createRegisteredDialoqBleDevice());
            }
            DoseLogFile doseLogFile = result.getDoseLogFile();
            if (doseLogFile != null) {
                // Works on a copy so that the log of the previous device snapshot is not changed.
                RegisteredDialoqBleDevice.BleDoseLog bleDoseLog = new RegisteredDialoqBleDevice.BleDoseLog(bleDevice.getBleDoseLog());
                try {
                    if (bleDevice.getDialoqCipher() != null) {
                        bleDoseLog.addDoses(doseLogFile.getDoses(bleDevice.getDialoqCipher()));
                        regDev.setBleDoseLog(bleDoseLog)
                                .addDoseLogFile(doseLogFile)
                                .setLastSynchronizationDate(lastSynchronization);
                    } else {
                        regDev.addPendingDoseLogFile(doseLogFile);
                    }
                } catch (DialoqDeviceError dialoqDeviceError) {
                    // getDoses throws before the builder chain runs, so on failure the file is
                    // neither stored nor pending and the date is kept; only the error is set.
                    regDev.setDialoqDeviceError(dialoqDeviceError);
                }
                return regList.addDialoqDevice(regDev.createRegisteredDialoqBleDevice());
            } else {
                return registeredDialoqBleDeviceList;
            }
        } else {
            return registeredDialoqBleDeviceList;
        }
    }

}
