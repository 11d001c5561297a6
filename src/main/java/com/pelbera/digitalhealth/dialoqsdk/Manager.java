package com.pelbera.digitalhealth.dialoqsdk;

import com.pelbera.digitalhealth.dialoqsdk.thread.WorkerCallback;

import java.util.function.Consumer;

/**
 * This interface is responsible for Discovering the close Devices, Registering them and Synchronizing the data.
 */
public interface Manager {

    /**
     * Start Scan for Dialoq devices.
     *
     * @throws BleError in case of an error while on the BLE
     */
    void startScan() throws BleError;

    /**
     * Start Scan for Dialoq devices.
     *
     * @param serialNumber if this parameter is not null the device that is being searched
     *
     * @throws BleError in case of an error while on the BLE
     */
    void startScan(String serialNumber) throws BleError;

    /**
     * Stop scan from scanning devices.
     *
     * @throws BleError in case of an error while on the BLE
     */
    void stopScan() throws BleError;

    /**
     * Register a {@link UnregisteredDialoqDevice} to the device manager.
     *
     * @param dialoqDevice  dialoqDevice Instance of the Unregistered Device.
     * @param workerCallback a wrapper to set up a listener for background thread work.
     */
    void register(UnregisteredDialoqDevice dialoqDevice, WorkerCallback<Void> workerCallback) throws DialoqManagerError;

    /**
     * Unregister a {@link RegisteredDialoqDevice} from a device that is registered.
     *
     * @param dialoqDevice Device that will be unregistered.
     */
    void deleteRegisteredDevice(RegisteredDialoqDevice dialoqDevice) throws DialoqManagerError;

    /**
     * Once a {@link RegisteredDialoqDevice} has been detected it can do Synchronization for available DoseLog items using the provided key during the registration.
     * In the case of automatic synchronization, a setup is sent to the Manager to make the synchronization automatically else
     * a command has to be sent to start the synchronization.
     *
     * @param registeredDeviceForSynchronization Registered device instance that will Synchronize.
     *
     * @throws BleError in case of an error while on the BLE
     */
    void synchronize(RegisteredDialoqDevice registeredDeviceForSynchronization) throws BleError, DialoqManagerError;

    /**
     * Sets the synchronization method of a RegisteredDevice.
     * This can be manual or automatic synchronization.
     *
     * @param dialoqDevice the device.
     * @param mode         the new synchronization method.
     *
     * @throws BleError in case of an error while on the BLE
     */
    void setSynchronizationMode(RegisteredDialoqDevice dialoqDevice, RegisteredDialoqDevice.SynchronizationMode mode) throws BleError, DialoqManagerError;

    /**
     * Method used to listen for a change to the {@link DialoqSdkModel} state of the manager.
     *
     * @param listener Consumer for the interface that is being updated once a change is detected.
     */
    void subscribe(Consumer<DialoqSdkModel> listener);

    /**
     * Unsubscribe previously subscribed listener class from checking the state of the manager.
     *
     * @param listener The listener function that will be unsubscribed.
     */
    void unsubscribe(Consumer<DialoqSdkModel> listener);

    /**
     * Set a decryption key to a device that was not properly registered.
     *
     * @param dialoqDevice Dialoq device that has been registered.
     * @param key          The new key assigned to the device.
     */
    void setDecryptionKey(RegisteredDialoqDevice dialoqDevice, byte[] key) throws DialoqManagerError;

    /**
     * Loads the registered devices from an internal store.
     */
    void loadRegisteredDevices();

    /**
     * Delete all the devices from internal storage.
     */
    void deleteAll();

    /**
     * Returns the minimum supported firmware version.
     * <p>
     * The firmware version should be only marketing version relevant. e.g. 1.2.3 not 1.2.3-a1b2c3d.
     *
     * @return The minimum supported firmware version
     */
    String getMinimumSupportedFirmwareVersion();
    
}
