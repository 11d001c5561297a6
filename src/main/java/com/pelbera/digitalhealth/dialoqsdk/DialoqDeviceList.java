/*
 * Typed list of devices with a loading state, plus lookup of one device by id and a check for
 * whether an id is present.
 */
package com.pelbera.digitalhealth.dialoqsdk;

import com.pelbera.digitalhealth.dialoqsdk.manager.NoDeviceException;

import java.util.List;

/**
 * A list of {@link com.pelbera.digitalhealth.dialoqsdk.DialoqDevice}
 */
public interface DialoqDeviceList<T extends DialoqDevice> {

    List<T> getDialoqDevices();

    State getState();

    enum State {
        IDLE,
        LOADING,
        SCANNING,
        DONE
    }
    
    T getDialoqDevice(String id) throws NoDeviceException;

    boolean contains(String id);
}
