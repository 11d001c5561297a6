/*
 * Serializable snapshot of a registered device that holds only identity, device information, the
 * two dose log file sets, the last synchronization date and the synchronization mode; this is the
 * form the file store persists. getRegisteredDialoqBleDevice turns a snapshot back into a
 * RegisteredDialoqBleDevice. equals and hashCode cover all eight fields, which lets the store tell
 * whether a stored copy differs from a given one.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;

class StoredDialoqDevice implements DialoqDevice, Serializable {
    /**
     * Deserialization rejects data written under a different value, which the file store reports
     * as StoreException. Changing this value therefore makes existing saved device files
     * unreadable.
     */
    private static final long serialVersionUID = 4L;

    private final RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation;
    private final String id;
    private final String name;
    private final String HRID;
    /**
     * Either set may be null in a snapshot. Null is replaced by an empty set only when converting
     * back to a device.
     */
    private final HashSet<DoseLogFile> doseLogFiles;
    private final HashSet<DoseLogFile> pendingDoseLogFiles;
    private final Date lastSynchronizationDate;
    private final RegisteredDialoqDevice.SynchronizationMode synchronizationMode;

    StoredDialoqDevice(RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation,
                       String id,
                       String name,
                       String HRID,
                       HashSet<DoseLogFile> doseLogFiles,
                       HashSet<DoseLogFile> pendingDoseLogFiles,
                       Date lastSynchronizationDate,
                       RegisteredDialoqDevice.SynchronizationMode synchronizationMode) {
        this.registeredDialoqDeviceInformation = registeredDialoqDeviceInformation;
        this.id = id;
        this.name = name;
        this.HRID = HRID;
        this.doseLogFiles = doseLogFiles;
        this.pendingDoseLogFiles = pendingDoseLogFiles;
        this.lastSynchronizationDate = lastSynchronizationDate;
        this.synchronizationMode = synchronizationMode;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHRID() {
        return HRID;
    }

    public RegisteredDialoqDevice.SynchronizationMode getSynchronizationMode() {
        return synchronizationMode;
    }

    /**
     * Builds a device carrying only the persisted fields, passing an empty set instead of null for
     * either set. This constructor takes lastSynchronizationDate before the sets, unlike the field
     * order here.
     */
    RegisteredDialoqBleDevice getRegisteredDialoqBleDevice() {
        HashSet<DoseLogFile> nullSafeDoseLogFiles = Optional.ofNullable(doseLogFiles).orElse(new HashSet<>());
        HashSet<DoseLogFile> nullSafePendingDoseLogFiles = Optional.ofNullable(pendingDoseLogFiles).orElse(new HashSet<>());
        return new RegisteredDialoqBleDevice(
                registeredDialoqDeviceInformation,
                id,
                name,
                HRID,
                lastSynchronizationDate,
                nullSafeDoseLogFiles,
        nullSafePendingDoseLogFiles,
                synchronizationMode
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoredDialoqDevice that = (StoredDialoqDevice) o;
        // Sets compare by content, while synchronizationMode is compared by reference.
        // StoreManagerFile.hasChanged relies on this method to detect a differing stored copy.
        return Objects.equals(registeredDialoqDeviceInformation, that.registeredDialoqDeviceInformation) && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(HRID, that.HRID) && Objects.equals(doseLogFiles, that.doseLogFiles) && Objects.equals(pendingDoseLogFiles, that.pendingDoseLogFiles) && Objects.equals(lastSynchronizationDate, that.lastSynchronizationDate) && synchronizationMode == that.synchronizationMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(registeredDialoqDeviceInformation, id, name, HRID, doseLogFiles, pendingDoseLogFiles, lastSynchronizationDate, synchronizationMode);
    }
}
