/*
 * Chainable builder that collects sequence range, receive time and raw file bytes for a
 * DoseLogFileBleDevice.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import java.util.Date;

public class DoseLogFileBleDeviceBuilder {
    private int firstSequenceNumber;
    private int lastSequenceNumber;
    private Date received;
    private byte[] file;

    public DoseLogFileBleDeviceBuilder setFirstSequenceNumber(int firstSequenceNumber) {
        this.firstSequenceNumber = firstSequenceNumber;
        return this;
    }

    public DoseLogFileBleDeviceBuilder setLastSequenceNumber(int lastSequenceNumber) {
        this.lastSequenceNumber = lastSequenceNumber;
        return this;
    }

    public DoseLogFileBleDeviceBuilder setReceived(Date received) {
        this.received = received;
        return this;
    }

    public DoseLogFileBleDeviceBuilder setFile(byte[] file) {
        this.file = file;
        return this;
    }

    /**
     * The byte array is passed on without validation. Unset numbers default to 0 and unset
     * references to null.
     */
    public DoseLogFileBleDevice createDoseLogFileBleDevice() {
        return new DoseLogFileBleDevice(firstSequenceNumber, lastSequenceNumber, received, file);
    }
}
