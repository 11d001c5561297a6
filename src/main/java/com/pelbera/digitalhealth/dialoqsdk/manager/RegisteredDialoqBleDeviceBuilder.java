/*
 * Produces a modified copy of a RegisteredDialoqBleDevice. The constructor seeds each overridable
 * field from an existing device, and the chained setters and adders then override single fields.
 * createRegisteredDialoqBleDevice assembles a new device from whatever values the fields hold at
 * that moment. Id, name, HRID and the request-synchronization flag have no setters and are always
 * read from the source device at build time, so they cannot be changed through the builder.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RegisteredDialoqBleDeviceBuilder {

    /**
     * Kept only so that the build step can read the identity fields and the
     * request-synchronization flag, which the constructor does not copy into fields.
     */
    private final RegisteredDialoqBleDevice registeredDialoqBleDevice;
    private RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation;
    private DialoqDevice.State dialoqDeviceState;
    private DialoqCipher dialoqCipher;
    private RegisteredDialoqBleDevice.BleDoseLog bleDoseLog;
    private RegisteredDialoqDevice.BondState bondState;
    /**
     * Not seeded from the source device, so a built device carries no error unless
     * setDialoqDeviceError is called.
     */
    private DialoqDeviceError dialoqDeviceError = null;
    private Set<DoseLogFile> doseLogFiles;
    private Set<DoseLogFile> pendingDoseLogFiles;
    private RegisteredDialoqDevice.SynchronizationMode synchronizationMode;
    private Date lastSynchronizationDate;

    /**
     * Seeding every field from the existing device means a caller only sets what changes and
     * everything else carries over unchanged.
     */
    public RegisteredDialoqBleDeviceBuilder(final RegisteredDialoqBleDevice registeredDialoqBleDevice) {
        this.registeredDialoqBleDevice = registeredDialoqBleDevice;
        this.registeredDialoqDeviceInformation = registeredDialoqBleDevice.getRegisteredDialoqDeviceInformation();
        this.dialoqDeviceState = registeredDialoqBleDevice.getDialoqDeviceState();
        this.dialoqCipher = registeredDialoqBleDevice.getDialoqCipher();
        this.bleDoseLog = registeredDialoqBleDevice.getBleDoseLog();
        this.bondState = registeredDialoqBleDevice.getBondState();
        this.doseLogFiles = registeredDialoqBleDevice.getDoseLogFiles();
        this.pendingDoseLogFiles = registeredDialoqBleDevice.getPendingDoseLogFiles();
        this.synchronizationMode = registeredDialoqBleDevice.getSynchronizationMode();
        this.lastSynchronizationDate = registeredDialoqBleDevice.getLastSynchronizationDate();
    }

    public RegisteredDialoqBleDeviceBuilder setRegisteredDialoqDeviceInformation(final RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation) {
        this.registeredDialoqDeviceInformation = registeredDialoqDeviceInformation;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setDialoqDeviceState(final DialoqDevice.State dialoqDeviceState) {
        this.dialoqDeviceState = dialoqDeviceState;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setDialoqCipher(final DialoqCipher dialoqCipher) {
        this.dialoqCipher = dialoqCipher;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setBleDoseLog(final RegisteredDialoqBleDevice.BleDoseLog bleDoseLog) {
        this.bleDoseLog = bleDoseLog;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setBondState(final RegisteredDialoqDevice.BondState bondState) {
        this.bondState = bondState;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setDialoqDeviceError(final DialoqDeviceError dialoqDeviceError) {
        this.dialoqDeviceError = dialoqDeviceError;
        return this;
    }

    /**
     * Wraps the single file in a one-element list and reuses the bulk path, so the lazy set
     * creation lives in one place.
     */
    public RegisteredDialoqBleDeviceBuilder addDoseLogFile(DoseLogFile doseLogFile) {
        return addDoseLogFiles(Collections.singletonList(doseLogFile));
    }

    /**
     * Creates an empty HashSet when the source had none, then merges into it. A file equal to one
     * already present is kept once, as decided by DoseLogFile's equals and hashCode. A null
     * collection makes addAll throw NullPointerException.
     */
    public RegisteredDialoqBleDeviceBuilder addDoseLogFiles(final Collection<DoseLogFile> newDoseLogFiles) {
        if (doseLogFiles == null) {
            doseLogFiles = new HashSet<>();
        }
        doseLogFiles.addAll(newDoseLogFiles);

        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setSynchronizationMode(final RegisteredDialoqDevice.SynchronizationMode synchronizationMode) {
        this.synchronizationMode = synchronizationMode;
        return this;
    }

    public RegisteredDialoqBleDeviceBuilder setLastSynchronizationDate(final Date lastSynchronizationDate) {
        this.lastSynchronizationDate = lastSynchronizationDate;
        return this;
    }

    /**
     * Same lazy creation as addDoseLogFiles, but for one pending file. A later
     * setPendingDoseLogFiles call replaces the set and drops any files added here.
     */
    public RegisteredDialoqBleDeviceBuilder addPendingDoseLogFile(final DoseLogFile doseLogFile) {
        if (pendingDoseLogFiles == null) {
            pendingDoseLogFiles = new HashSet<>();
        }
        pendingDoseLogFiles.add(doseLogFile);
        return this;
    }

    /**
     * Replaces the whole pending set, null included. A later addPendingDoseLogFile on a null set
     * starts a fresh set holding just that file.
     */
    public RegisteredDialoqBleDeviceBuilder setPendingDoseLogFiles(final Set<DoseLogFile> pendingDoseLogFiles) {
        this.pendingDoseLogFiles = pendingDoseLogFiles;
        return this;
    }

    /**
     * The RegisteredDialoqBleDevice constructor takes lastSynchronizationDate between the dose log
     * and the cipher, unlike the field order above, so check argument positions when adding a
     * parameter.
     */
    public RegisteredDialoqBleDevice createRegisteredDialoqBleDevice() {
        return new RegisteredDialoqBleDevice(registeredDialoqDeviceInformation,
            registeredDialoqBleDevice.getId(),
            registeredDialoqBleDevice.getName(),
            registeredDialoqBleDevice.getHRID(),
            dialoqDeviceState,
            bleDoseLog,
            lastSynchronizationDate,
            dialoqCipher,
            doseLogFiles,
            pendingDoseLogFiles,
            synchronizationMode,
            registeredDialoqBleDevice.isRequestSynchronization(),
            bondState,
            dialoqDeviceError
        );
    }
}
