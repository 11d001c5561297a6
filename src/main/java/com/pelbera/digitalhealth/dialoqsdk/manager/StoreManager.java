package com.pelbera.digitalhealth.dialoqsdk.manager;

import java.io.Serializable;
import java.util.List;

/**
 * Persistence contract for registered devices keyed by id. T must be Serializable so
 * implementations can store devices with Java object serialization. hasChanged and deleteAll
 * declare no StoreException, so failures inside them cannot be reported through it.
 */
interface StoreManager<T extends Serializable> {

    /**
     * Get all registered devices.
     *
     * @return List of all the registered devices
     * @throws StoreException Store exception thrown if list of all registered devices could not be retrieved
     */
    List<T> getRegisteredDevices() throws StoreException;

    /**
     * Update RegisteredDialoqBleDevice or add it to the list if it does not exists any longer.
     *
     * @param registeredDialoqBleDevice Registered device to update or add
     * @throws StoreException Store exception thrown if device could not be updated
     */
    void updateRegisteredDevice(T registeredDialoqBleDevice) throws StoreException;

    /**
     * Delete RegisteredDialoqBleDevice.
     *
     * @param registeredDialoqBleDevice Registered device to delete
     * @throws StoreException Store exception thrown if device could not be deleted
     */
    void deleteRegisteredDevice(T registeredDialoqBleDevice) throws StoreException;

    /**
     * Delete the registered dialoq device given its id
     *
     * @param deviceId - Device id
     * @throws StoreException Store exception thrown if device could not be deleted
     */
    void deleteRegisteredDevice(String deviceId) throws StoreException;

    /**
     * Get RegisteredDialoqBleDevice by id.
     *
     * @param deviceId Device id
     * @return Registered device with the given id
     * @throws StoreException Store exception thrown if device could not be retrieved
     */
    T getRegisteredDeviceById(String deviceId) throws StoreException;

    /**
     * Check if the stored dialoq device with the given id differs from the given device
     *
     * @param id Device id
     * @param device Device to compare with the stored one
     * @return true if a device with the id is stored and it is not equal to the given device
     */
    boolean hasChanged(String id, T device);

    /**
     * Delete all devices from the list
     */
    void deleteAll();
}
