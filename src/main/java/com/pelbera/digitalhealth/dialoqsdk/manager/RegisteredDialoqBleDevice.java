/*
 * Holds one registered device as a value whose fields are all final. The reducers change a device
 * by seeding RegisteredDialoqBleDeviceBuilder with it and putting the new instance into a cloned
 * list. Doses live in BleDoseLog, decoded from the stored dose files with the cipher; files
 * received while no cipher is known sit in the pending set. getStoredDialoqDevice gives the
 * persisted subset. The restoring constructor starts with an empty log and no cipher, so doses
 * reappear only after a key arrives and ReducerRegisteredDeviceList re-decodes the files.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DoseLog;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.model.Dose;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

class RegisteredDialoqBleDevice implements RegisteredDialoqDevice {

    private final RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation;
    private final String id;
    private final String name;
    private final String HRID;

    private final DialoqDevice.State dialoqDeviceState;
    private final BleDoseLog doseLog;
    private final Date lastSynchronizationDate;
    private final DialoqCipher dialoqCipher;
    private final Set<DoseLogFile> doseLogFiles;
    /**
     * Files received while no cipher was set; onKeySet in ReducerRegisteredDeviceList decodes them
     * and moves them into doseLogFiles.
     */
    private final Set<DoseLogFile> pendingDoseLogFiles;
    private final BondState bondState;
    private final DialoqDeviceError error;
    private final SynchronizationMode synchronizationMode;
    /**
     * Set only through the full constructor; both convenience constructors pass false.
     */
    private final boolean requestSynchronization;

    RegisteredDialoqBleDevice(RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation, String id, String name, String HRID, DialoqDevice.State dialoqDeviceState, BleDoseLog doseLog, Date lastSynchronizationDate, DialoqCipher dialoqCipher, Set<DoseLogFile> doseLogFiles, Set<DoseLogFile> pendingDoseLogFiles, SynchronizationMode synchronizationMode, boolean requestSynchronization, BondState bondState, DialoqDeviceError error) {
        this.registeredDialoqDeviceInformation = registeredDialoqDeviceInformation;
        this.id = id;
        this.name = name;
        this.HRID = HRID;
        this.dialoqDeviceState = dialoqDeviceState;
        this.doseLog = doseLog;
        this.lastSynchronizationDate = lastSynchronizationDate;
        this.dialoqCipher = dialoqCipher;
        this.doseLogFiles = doseLogFiles;
        this.pendingDoseLogFiles = pendingDoseLogFiles;
        this.synchronizationMode = synchronizationMode;
        this.requestSynchronization = requestSynchronization;
        this.bondState = bondState;
        this.error = error;
    }

    /**
     * Creates the first registered form of a scanned device: state DISCOVERED, empty log and file
     * sets, no cipher or device information, and AUTOMATIC synchronization.
     */
    RegisteredDialoqBleDevice(UnregisteredDialoqDevice unregisteredDialoqDevice, BondState bondState) {
        this(null, unregisteredDialoqDevice.getId(), unregisteredDialoqDevice.getName(), unregisteredDialoqDevice.getHRID(), DialoqDevice.State.DISCOVERED, new BleDoseLog(), null, null, new HashSet<>(), new HashSet<>(), SynchronizationMode.AUTOMATIC, false, bondState, null);
    }

    /**
     * Restores a device from stored data with state IDLE, bond UNKNOWN, no cipher and an empty
     * dose log even when files are given; both collections are copied into new sets.
     */
    RegisteredDialoqBleDevice(RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation, String id, String name, String HRID, Date lastSynchronizationDate, Collection<DoseLogFile> doseLogFiles, Collection<DoseLogFile> pendingDoseLogFiles, SynchronizationMode synchronizationMode) {
        this(registeredDialoqDeviceInformation, id, name, HRID, DialoqDevice.State.IDLE, new BleDoseLog(), lastSynchronizationDate, null, new HashSet<>(doseLogFiles), new HashSet<>(pendingDoseLogFiles), synchronizationMode, false, BondState.UNKNOWN, null);
    }

    DialoqCipher getDialoqCipher() {
        return dialoqCipher;
    }

    Set<DoseLogFile> getDoseLogFiles() {
        return doseLogFiles;
    }

    BleDoseLog getBleDoseLog() {
        return doseLog;
    }

    StoredDialoqDevice getStoredDialoqDevice() {
        // Keeps identity, information, copies of both file sets, the last date and the mode; the
        // cipher, decoded log, state, bond and error are not part of the stored form.
        return new StoredDialoqDevice(registeredDialoqDeviceInformation, id, name, HRID, new HashSet<>(doseLogFiles), new HashSet<>(pendingDoseLogFiles), lastSynchronizationDate, synchronizationMode);
    }

    @Override
    public DialoqDevice.State getDialoqDeviceState() {
        return dialoqDeviceState;
    }

    @Override
    public RegisteredDialoqDeviceInformation getRegisteredDialoqDeviceInformation() {
        return registeredDialoqDeviceInformation;
    }

    boolean isRequestSynchronization() {
        return requestSynchronization;
    }

    @Override
    public DoseLog getDoseLog() {
        return doseLog;
    }

    @Override
    public Date getLastSynchronizationDate() {
        return lastSynchronizationDate;
    }

    @Override
    public DialoqDeviceError getDialoqDeviceError() {
        return error;
    }

    @Override
    public ByteArray getKey() {
        // Null until a cipher is set, which neither convenience constructor does.
        if (dialoqCipher == null) {
            return null;
        } else {
            return ByteArray.of(dialoqCipher.getKey());
        }
    }

    @Override
    public BondState getBondState() {
        return bondState;
    }

    @Override
    public SynchronizationMode getSynchronizationMode() {
        return this.synchronizationMode;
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

    /**
     * Returns the highest last sequence number over stored and pending files together, or 0 when
     * there are none or all are non-positive; for example, files ending at 12 and 30 give 30.
     */
    int getLastId() {
        int lastId = 0;
        Set<DoseLogFile> combinedDoseLogFiles = new HashSet<>(doseLogFiles);
        combinedDoseLogFiles.addAll(pendingDoseLogFiles);
        for (DoseLogFile doseLogFile : combinedDoseLogFiles) {
            if (doseLogFile.getLastSequenceNumber() > lastId) {
                lastId = doseLogFile.getLastSequenceNumber();
            }
        }
        return lastId;
    }

    Set<DoseLogFile> getPendingDoseLogFiles() {
        return pendingDoseLogFiles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegisteredDialoqBleDevice bleDevice = (RegisteredDialoqBleDevice) o;
        return requestSynchronization == bleDevice.requestSynchronization &&
                Objects.equals(error, bleDevice.error) &&
                Objects.equals(registeredDialoqDeviceInformation, bleDevice.registeredDialoqDeviceInformation) &&
                Objects.equals(id, bleDevice.id) &&
                Objects.equals(name, bleDevice.name) &&
                Objects.equals(HRID, bleDevice.HRID) &&
                dialoqDeviceState == bleDevice.dialoqDeviceState &&
                Objects.equals(doseLog, bleDevice.doseLog) &&
                Objects.equals(lastSynchronizationDate, bleDevice.lastSynchronizationDate) &&
                Objects.equals(dialoqCipher, bleDevice.dialoqCipher) &&
                Objects.equals(doseLogFiles, bleDevice.doseLogFiles) &&
                synchronizationMode == bleDevice.synchronizationMode &&
                bondState == bleDevice.bondState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(error, registeredDialoqDeviceInformation, id, name, HRID, dialoqDeviceState, doseLog, lastSynchronizationDate, dialoqCipher, doseLogFiles, synchronizationMode, requestSynchronization, bondState);
    }

    boolean supportsBackground() {
        // True only for AUTOMATIC mode.
        return getSynchronizationMode() == SynchronizationMode.AUTOMATIC;
    }

    /**
     * Keeps doses keyed by dose id in a TreeMap with reversed order, so asList returns the highest
     * id first. Adding a dose with an existing id replaces the earlier one; for example, adding
     * ids 3, 7 and 5 lists as 7, 5, 3.
     */
    static final class BleDoseLog implements DoseLog {

        private final TreeMap<Integer, Dose> doseMap = new TreeMap<>(Comparator.reverseOrder());

        BleDoseLog() {
        }

        /**
         * Copies the entries of another log into a new map; the Dose objects themselves are shared
         * between both logs.
         */
        BleDoseLog(BleDoseLog bleDoseLog) {
            addDoses(bleDoseLog.asList());
        }

        void addDose(Dose dose) {
            doseMap.put(dose.getId(), dose);
        }

        void addDoses(Collection<Dose> doses) {
            doses.forEach(this::addDose);
        }

        @Override
        public Dose getDose(int id) {
            // Null when no dose with that id is present.
            return doseMap.get(id);
        }

        @Override
        public int size() {
            return doseMap.size();
        }

        @Override
        public List<Dose> asList() {
            return new ArrayList<>(doseMap.values());
        }

        @Override
        public String toCsv() {
            // Produces a header line followed by one line per dose in descending id order; an
            // empty log yields the header and a trailing newline.
            return Dose.csvHeader() + "\n" + asList().stream()
                    .map(Dose::toCsv)
                    .collect(Collectors.joining("\n"));
        }
    }
}
