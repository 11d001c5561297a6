package com.pelbera.digitalhealth.dialoqsdk;

/**
 * The main interface that is holding the information about the registered devices, 
 * the unregistered devices and information about possible errors.
 * 
 * This interface offer several fields that can be used by the parent implementation of the SDK 
 * to get information about the registered and unregistered devices, the state of the SDK, the state of the Bluetooth connection, errors that correspond to the DialoqManager.
 * This interface also provides a list of registered devices as well as a list of unregistered devices. 
 * In case that an error occurs, this model contains also the information about the possible error.
 * 
 * Once the classes of the SDK are initialized correctly and the method {@link Manager#subscribe} is called, the DialoqSdkModel is able to be read; 
 * in order for the action related to it, to be executed several methods can be used to check the status of the model.
 * 
 * In order to keep track about the changes on the Manager a subscription using the {@link Manager#subscribe} can be used.
 * {@link Manager#loadRegisteredDevices}, {@link Manager#startScan}, also {@link Manager#startScan(String)} if the serial number is known,
 * {@link Manager#register} or {@link Manager#deleteRegisteredDevice} change the state of the model and if a subscriber is waiting for the model changes it will return this one.
 */
public interface DialoqSdkModel {

    /**
     * State of the manager as a whole. It is separate from each device's DialoqDevice.State and
     * from the list's DialoqDeviceList.State.
     */
    enum State {
        INITIALIZING,
        READY,
        SCANNER_BUSY
    }

    enum BluetoothState {
        ENABLED,
        DISABLED
    }

    /**
     * The state of the Manager.
     *
     * @return the state of the Manager
     */
    State getState();

    /**
     * The state of the Bluetooth connection.
     *
     * @return the state of the Bluetooth connection
     */
    BluetoothState getBluetoothState();

    /**
     * Return an immutable {@code DialoqDeviceList} of {@code RegisteredDialoqDevice.class}.
     *
     * @return an immutable list of the registered devices.
     */
    DialoqDeviceList<? extends RegisteredDialoqDevice> getRegisteredDialoqDeviceList();

    /**
     * Return an immutable {@code DialoqDeviceList} of {@code UnregisteredDialoqDevice.class}.
     *
     * @return an immutable list of the unregistered devices.
     */
    DialoqDeviceList<? extends UnregisteredDialoqDevice> getUnregisteredDialoqDeviceList();

    /**
     * Return the possible errors retrieved from the Manager.
     *
     * @return the possible errors thrown in case of a Manager error.
     */
    DialoqManagerError getDialoqManagerError();

    /**
     * Each flag is paired with the getter of the same part: getState, getBluetoothState and the
     * two device lists. A subscriber can read only the parts whose flag is set instead of
     * rereading the whole model.
     */
    boolean isStateChanged();

    boolean isBluetoothStateChanged();

    boolean isRegisteredDialoqDeviceListChanged();

    boolean isUnregisteredDialoqDeviceListChanged();

}
