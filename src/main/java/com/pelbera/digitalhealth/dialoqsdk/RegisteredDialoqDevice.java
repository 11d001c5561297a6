package com.pelbera.digitalhealth.dialoqsdk;

import java.util.Date;

/**
 * A device that has been registered on the SDK after synchronization with a
 * {@link UnregisteredDialoqDevice}.
 */
public interface RegisteredDialoqDevice extends DialoqDevice {

    /**
     * The state of the device synchronization.
     */
    enum SynchronizationMode {
        /**
         * With MANUAL a call to Manager.synchronize starts the synchronization. With AUTOMATIC the
         * manager starts it itself, as Manager.synchronize describes.
         */
        MANUAL,
        AUTOMATIC
    }

    /**
     * The state of a bonded device.
     */
    enum BondState {
        UNKNOWN,
        BONDED,
        NOT_BONDED
    }

    /**
     * Bond state of the Dialoq device.
     */
    BondState getBondState();

    /**
     * Shares DialoqDevice.State with UnregisteredDialoqDevice.getState(), so both device kinds
     * report progress with the same constants.
     */
    DialoqDevice.State getDialoqDeviceState();

    /**
     * Returns a RegisteredDeviceInformation with essential information about the device.
     * @return RegisteredDeviceInformation.
     */
    RegisteredDialoqDeviceInformation getRegisteredDialoqDeviceInformation();

    /**
     * Returns the list of the doses available in the Dialoq device.
     *
     * @return doseLog with the doses.
     */
    DoseLog getDoseLog();

    /**
     * Returns the last synchronization date.
     * @return Last synchronization date.
     */
    Date getLastSynchronizationDate();

    /**
     * Return the current Synchronization mode used.
     *
     * @return state of the SynchronizationMode.
     */
    SynchronizationMode getSynchronizationMode();

  /**
   * Return the possible errors retrieved from the device.
   *
   * @return the possible errors thrown in case of a device error.
   */
  DialoqDeviceError getDialoqDeviceError();

    /**
     * Returns the key that has been registered.
     * @return Key.
     */
    ByteArray getKey();
}
