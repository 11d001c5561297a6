package com.pelbera.digitalhealth.dialoqsdk;

/**
 * A DialoqDevice is a device that supports the NNDUP.
 */
public interface DialoqDevice {

    String getId();

    String getName();

    String getHRID();

    /**
     * State of a Dialoq device.
     */
    enum State{
        /**
         * Declaration order fixes ordinal(); reordering constants changes ordinal and compareTo
         * results for every caller.
         */
        SEARCHING,
        SYNCHRONIZING,
        SYNCHRONIZATION_DONE,
        IDLE,
        WAITING_FOR_CONNECTION,
        CONNECTING,
        CONNECTED,
        DISCOVERED,
        REGISTERING, 
        DELETED,
        DELETING,
    }
}
