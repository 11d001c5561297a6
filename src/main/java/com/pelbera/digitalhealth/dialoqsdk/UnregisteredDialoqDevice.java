package com.pelbera.digitalhealth.dialoqsdk;

/**
 * Represent a device with a tracking ID that has been discovered in the SDK and
 * that has not been registered yet in the {@link Manager} but is located
 * nearby the parent Device.
 */
public interface UnregisteredDialoqDevice extends DialoqDevice {

    /**
     * Returns the state of an unregistered Device.
     *
     * @return state of the device {@link State}.
     */
    State getState();

}
