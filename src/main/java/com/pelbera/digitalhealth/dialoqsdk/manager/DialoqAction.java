/*
 * Message object that tags one event of the Dialoq manager with a Code and carries the data for
 * that event. The constructor is private, so every instance comes from the static factories, and
 * each factory sets the code and only the payload fields that code uses. No shown code changes an
 * action after that. Fields a factory does not set stay null, or Integer.MIN_VALUE for the two int
 * fields, so getCode() tells which getters return meaningful data. Per-device events share one
 * helper that fills registeredDialoqDevice before the factory adds its own extra field.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScanner;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;

import java.util.List;

public class DialoqAction {
    /**
     * Event kinds. The payload depends on the factory, not only on the code: for example
     * createDialoqManagerError can pair any code, such as FAILED_LOADING_REGISTERED_DEVICES, with
     * a manager error.
     */
    enum Code {
        ERROR,
        BLUETOOTH_CHANGED,
        LOADING_REGISTERED_DEVICES,
        FAILED_LOADING_REGISTERED_DEVICES,
        REGISTERED_DEVICES_LOADED,
        NEW_UNREGISTERED_DIALOQ_DEVICE,
        REGISTER_DEVICE,
        REGISTER_DEVICE_SUCCEEDED,
        DELETE_REGISTERED_DEVICE,
        DELETE_REGISTERED_DEVICE_SUCCEEDED,
        NEW_SCANNER_STATE,
        SCANNING_FOR_UNREGISTERED_DEVICES,
        ON_NEW_DEVICE_KEY,
        BOND_STATE_CHANGED,
        NEW_DEVICE_STATE,
        DEVICE_INFORMATION_RECEIVED,
        NEW_DOSE_LOG_SERVICE_RESULT,
        SYNCHRONIZATION_MODE_CHANGED,
        SYNCHRONIZATION_FAILED
    }

    /**
     * Shared instances for the two codes that need no payload; every field besides the code stays
     * at its default, so one instance serves all such events.
     */
    static final DialoqAction LOADING_REGISTERED_DEVICES = new DialoqAction(Code.LOADING_REGISTERED_DEVICES);
    static final DialoqAction SCANNING_FOR_UNREGISTERED_DEVICES = new DialoqAction(Code.SCANNING_FOR_UNREGISTERED_DEVICES);

    /**
     * Uses the generic ERROR code; the error is the only payload.
     */
    static DialoqAction createGenericDialoqManagerError(DialoqManagerError dialoqManagerError) {
        return createDialoqManagerError(Code.ERROR, dialoqManagerError);
    }

    static DialoqAction createDialoqManagerError(Code code, DialoqManagerError dialoqManagerError) {
        DialoqAction action = new DialoqAction(code);
        action.dialoqManagerError = dialoqManagerError;

        return action;
    }

    /**
     * The list reference is stored as given, so later changes to that list show through
     * getRegisteredDialoqBleDevices().
     */
    static DialoqAction createRegisteredDevicesLoaded(List<RegisteredDialoqBleDevice> registeredDialoqBleDevices) {
        DialoqAction action = new DialoqAction(Code.REGISTERED_DEVICES_LOADED);
        action.registeredDialoqBleDevices = registeredDialoqBleDevices;

        return action;
    }

    static DialoqAction createNewUnregisteredDialoqBleDevice(UnregisteredDialoqBleDevice unregisteredDialoqBleDevice) {
        DialoqAction action = new DialoqAction(Code.NEW_UNREGISTERED_DIALOQ_DEVICE);
        action.unregisteredDialoqBleDevice = unregisteredDialoqBleDevice;

        return action;
    }

    /**
     * Stores the int as passed; actions of other codes report Integer.MIN_VALUE here instead.
     */
    static DialoqAction createBluetoothChanged(int newBluetoothState) {
        DialoqAction action = new DialoqAction(Code.BLUETOOTH_CHANGED);
        action.bluetoothState = newBluetoothState;

        return action;
    }

    /**
     * The request carries an UnregisteredDialoqDevice, while the success action below carries a
     * RegisteredDialoqBleDevice in its own field, so getRegisteredDialoqDevice() returns null for
     * REGISTER_DEVICE_SUCCEEDED.
     */
    static DialoqAction createRegisterDevice(UnregisteredDialoqDevice unregisteredDialoqDevice) {
        DialoqAction action = new DialoqAction(Code.REGISTER_DEVICE);
        action.unregisteredDialoqDevice = unregisteredDialoqDevice;

        return action;
    }

    static DialoqAction createRegisterDeviceSucceeded(RegisteredDialoqBleDevice registeredDialoqBleDevice) {
        DialoqAction action = new DialoqAction(Code.REGISTER_DEVICE_SUCCEEDED);
        action.registeredDialoqBleDevice = registeredDialoqBleDevice;

        return action;
    }

    /**
     * The deletion request and its success both carry only the device, through the shared
     * per-device helper.
     */
    static DialoqAction createDeleteRegisterDevice(RegisteredDialoqDevice registeredDialoqDevice) {
        return createRegisteredDeviceAction(Code.DELETE_REGISTERED_DEVICE, registeredDialoqDevice);
    }

    static DialoqAction createDeleteRegisterDeviceSucceeded(RegisteredDialoqDevice registeredDialoqDevice) {
        return createRegisteredDeviceAction(Code.DELETE_REGISTERED_DEVICE_SUCCEEDED, registeredDialoqDevice);
    }

    /**
     * Builds the per-device base first, then adds the bond state; the other per-device factories
     * below follow the same two-step pattern.
     */
    static DialoqAction createOnBondStateChanged(RegisteredDialoqDevice registeredDialoqDevice, int newBondState) {
        DialoqAction dialoqAction = createRegisteredDeviceAction(Code.BOND_STATE_CHANGED, registeredDialoqDevice);
        dialoqAction.newBondState = newBondState;

        return dialoqAction;
    }

    static DialoqAction createOnNewKey(RegisteredDialoqDevice registeredDialoqDevice, DialoqCipher dialoqCipher) {
        DialoqAction action = createRegisteredDeviceAction(Code.ON_NEW_DEVICE_KEY, registeredDialoqDevice);
        // The action holds the same cipher reference that was passed in.
        action.dialoqCipher = dialoqCipher;

        return action;
    }

    static DialoqAction createNewDialoqDeviceState(RegisteredDialoqDevice registeredDialoqDevice, DialoqDevice.State dialoqDeviceState) {
        DialoqAction action = createRegisteredDeviceAction(Code.NEW_DEVICE_STATE, registeredDialoqDevice);
        action.dialoqDeviceState = dialoqDeviceState;

        return action;
    }

    static DialoqAction createDeviceInformationReceived(RegisteredDialoqDevice registeredDialoqDevice, RegisteredDialoqDeviceInformation deviceInformation) {
        DialoqAction action = createRegisteredDeviceAction(Code.DEVICE_INFORMATION_RECEIVED, registeredDialoqDevice);
        action.deviceInformation = deviceInformation;

        return action;
    }

    static DialoqAction createDoseLogServiceResult(RegisteredDialoqDevice registeredDialoqDevice, DoseLogService.Result doseLogServiceResult) {
        DialoqAction action = createRegisteredDeviceAction(Code.NEW_DOSE_LOG_SERVICE_RESULT, registeredDialoqDevice);
        action.doseLogServiceResult = doseLogServiceResult;

        return action;
    }

    static DialoqAction createSynchronizationModeChanged(RegisteredDialoqDevice registeredDialoqDevice, RegisteredDialoqDevice.SynchronizationMode synchronizationMode) {
        DialoqAction action = createRegisteredDeviceAction(Code.SYNCHRONIZATION_MODE_CHANGED, registeredDialoqDevice);
        action.synchronizationMode = synchronizationMode;

        return action;
    }

    /**
     * Pairs the device with the error that ended its synchronization.
     */
    static DialoqAction createSynchronizationFailed(RegisteredDialoqDevice registeredDialoqDevice, DialoqDeviceError dialoqDeviceError) {
        DialoqAction action = createRegisteredDeviceAction(Code.SYNCHRONIZATION_FAILED, registeredDialoqDevice);
        action.dialoqDeviceError = dialoqDeviceError;

        return action;
    }

    /**
     * Common base for every event about one registered device: sets the code and the device,
     * leaving every other payload field at its default.
     */
    private static DialoqAction createRegisteredDeviceAction(Code code, RegisteredDialoqDevice registeredDialoqDevice) {
        DialoqAction action = new DialoqAction(code);
        action.registeredDialoqDevice = registeredDialoqDevice;

        return action;
    }

    /**
     * Scanner state goes in its own field and carries no device.
     */
    static DialoqAction createNewScannerState(DialoqScanner.State state) {
        DialoqAction action = new DialoqAction(Code.NEW_SCANNER_STATE);
        action.dialoqScannerState = state;

        return action;
    }

    /**
     * Only final field; every other field is assigned at most once by a factory right after
     * construction.
     */
    private final Code code;
    private DialoqManagerError dialoqManagerError;
    private List<RegisteredDialoqBleDevice> registeredDialoqBleDevices;
    private UnregisteredDialoqDevice unregisteredDialoqDevice;
    private UnregisteredDialoqBleDevice unregisteredDialoqBleDevice;
    private RegisteredDialoqDevice registeredDialoqDevice;
    private RegisteredDialoqBleDevice registeredDialoqBleDevice;
    private DialoqScanner.State dialoqScannerState;
    /**
     * Sentinel for "not set", since an int cannot be null; only createBluetoothChanged overwrites
     * it.
     */
    private int bluetoothState = Integer.MIN_VALUE;
    private DialoqCipher dialoqCipher;
    /**
     * Same sentinel, overwritten only by createOnBondStateChanged.
     */
    private int newBondState = Integer.MIN_VALUE;
    private DialoqDevice.State dialoqDeviceState;
    private RegisteredDialoqDeviceInformation deviceInformation;
    private DoseLogService.Result doseLogServiceResult;
    private RegisteredDialoqDevice.SynchronizationMode synchronizationMode;
    private DialoqDeviceError dialoqDeviceError;

    /**
     * Private so that actions are made only through the factories above.
     */
    private DialoqAction(Code code) {
        this.code = code;
    }

    Code getCode() {
        return code;
    }

    /**
     * Getters return whatever the factory set, or the field's default when this action's code does
     * not use that field.
     */
    DialoqManagerError getDialoqManagerError() {
        return dialoqManagerError;
    }

    List<RegisteredDialoqBleDevice> getRegisteredDialoqBleDevices() {
        return registeredDialoqBleDevices;
    }

    UnregisteredDialoqDevice getUnregisteredDialoqDevice() {
        return unregisteredDialoqDevice;
    }

    UnregisteredDialoqBleDevice getUnregisteredDialoqBleDevice() {
        return unregisteredDialoqBleDevice;
    }

    RegisteredDialoqDevice getRegisteredDialoqDevice() {
        return registeredDialoqDevice;
    }

    RegisteredDialoqBleDevice getRegisteredDialoqBleDevice() {
        return registeredDialoqBleDevice;
    }

    DialoqScanner.State getDialoqScannerState() {
        return dialoqScannerState;
    }

    int getBluetoothState() {
        return bluetoothState;
    }

    DialoqCipher getDialoqCipher() {
        return dialoqCipher;
    }

    int getNewBondState() {
        return newBondState;
    }

    DialoqDevice.State getDialoqDeviceState() {
        return dialoqDeviceState;
    }

    RegisteredDialoqDeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    public DoseLogService.Result getDoseLogServiceResult() {
        return doseLogServiceResult;
    }

    RegisteredDialoqDevice.SynchronizationMode getSynchronizationMode() {
        return synchronizationMode;
    }

    DialoqDeviceError getDialoqDeviceError() {
        return dialoqDeviceError;
    }
}
