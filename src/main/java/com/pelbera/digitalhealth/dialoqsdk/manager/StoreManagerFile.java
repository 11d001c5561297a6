/*
 * Persists devices as one Java-serialized ArrayList in a single file and, once that file is read,
 * keeps them in a map keyed by device id. getRegisteredDevices loads the map lazily, and once the
 * map is non-null the file is never read again. Every mutating call first loads, then changes the
 * map, then rewrites the whole list.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StoreManagerFile<T extends StoredDialoqDevice> implements StoreManager<T> {
    /**
     * Stays null until a file has been read, which is why callers check it or call ensureMap.
     */
    private Map<String, T> devices = null;
    private final File file;

    StoreManagerFile(File file) {
        this.file = file;
    }

    private void ensureMap() {
        if (devices == null) {
            devices = new HashMap<>();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> getRegisteredDevices() throws StoreException {
        if (devices != null) {
            return new ArrayList<>(devices.values());
        }

        // A missing file means no devices yet. The map is left null, so the next call checks for
        // the file again.
        if (file != null && !file.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            final List<T> deviceList = (ArrayList<T>) ois.readObject();
            ensureMap();
            for (T dialoqDevice : deviceList) {
                devices.put(dialoqDevice.getId(), dialoqDevice);
            }
        } catch (Exception exception) {
            throw new StoreException("Error reading file with stored devices", exception);
        }
        return new ArrayList<>(devices.values());
    }

    /**
     * Overwrites the file with the full current map contents, so the map must be non-null.
     */
    private void save() throws StoreException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(new ArrayList<>(devices.values()));
        } catch (Exception ex) {
            throw new StoreException("Saving stored devices failed", ex);
        }
    }

    @Override
    public void updateRegisteredDevice(T device) throws StoreException {
        getRegisteredDevices(); // Loads the stored devices first, so that saving keeps them
        ensureMap();
        devices.put(device.getId(), device);
        save();
    }

    @Override
    public void deleteRegisteredDevice(T device) throws StoreException {
        getRegisteredDevices(); // Loads the stored devices first, so that one can be removed
        ensureMap();
        if (device != null) {
            deleteRegisteredDevice(device.getId());
        }
    }

    @Override
    public void deleteRegisteredDevice(String id) throws StoreException {
        getRegisteredDevices(); // Loads the stored devices first, so that one can be removed
        ensureMap();
        // Saving only when something was removed leaves the file untouched for unknown ids.
        T device = devices.remove(id);
        if (device != null) {
            save();
        }
    }

    @Override
    public T getRegisteredDeviceById(String id) throws StoreException {
        getRegisteredDevices(); // Populates the map, unless there is no file yet
        return devices == null ? null : devices.get(id);
    }

    @Override
    public boolean hasChanged(String id, T device) {
        // Reads only the in-memory map without loading the file, so it returns false until another
        // call has loaded the devices. device must be non-null whenever a stored entry exists.
        T fetchedDevice = devices == null ? null : devices.get(id);
        return fetchedDevice != null && !device.equals(fetchedDevice);
    }

    @Override
    public void deleteAll() {
        // The delete result is ignored. The map is left empty rather than null, so later reads
        // return nothing without rereading the file.
        file.delete();
        ensureMap();
        devices.clear();
    }
}
