/*
 * Keeps devices keyed by their id together with a list State, and implements DialoqDeviceList. Its
 * package-private mutators return this, so calls can be chained. Lookups by id throw
 * NoDeviceException when the id is absent, and cloneObject gives a snapshot whose map is separate
 * from the original.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class DialoqBleDeviceList<T extends DialoqDevice> implements DialoqDeviceList<T> {
    private final Map<String, T> devices;
    private State state = State.IDLE;

    DialoqBleDeviceList() {
        this(new HashMap<>());
    }

    /**
     * Uses the given map directly, so changes made by the caller or by this list are seen by both.
     */
    DialoqBleDeviceList(Map<String, T> devices) {
        this.devices = devices;
    }

    private DialoqBleDeviceList(Map<String, T> devices, State state) {
        this.devices = devices;
        this.state = state;
    }

    @Override
    public List<T> getDialoqDevices() {
        // Copies the values into a new list, so changing it does not touch the map; its order is
        // the map's iteration order.
        return new ArrayList<>(devices.values());
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public T getDialoqDevice(String id) throws NoDeviceException {
        T dialoqDevice = devices.get(id);
        if (dialoqDevice == null) {
            throw new NoDeviceException();
        } else {
            return dialoqDevice;
        }
    }

    DialoqBleDeviceList<T> setState(State state) {
        if (state != this.state) {
            this.state = state;
        }

        return this;
    }

    DialoqBleDeviceList<T> addDialoqDevice(T dialoqDevice) {
        devices.put(dialoqDevice.getId(), dialoqDevice);

        return this;
    }

    /**
     * For duplicate ids in the input, the last one wins. The new map is filled first, then the
     * existing map instance is cleared and refilled, so a map shared through the constructor keeps
     * its identity.
     */
    DialoqBleDeviceList<T> replaceAll(Collection<? extends T> dialoqDevices) {
        Map<String, T> newMap = new HashMap<>();

        dialoqDevices.forEach(dialoqDevice -> newMap.put(dialoqDevice.getId(), dialoqDevice));

        devices.clear();
        devices.putAll(newMap);

        return this;
    }

    DialoqBleDeviceList<T> removeDialoqDevice(DialoqDevice dialoqDevice) {
        devices.remove(dialoqDevice.getId());

        return this;
    }

    T getDialoqDevice(DialoqDevice dialoqDevice) throws NoDeviceException {
        return getDialoqDevice(dialoqDevice.getId());
    }

    @Override
    public boolean contains(String id) {
        return devices.containsKey(id);
    }

    /**
     * Copies the map but not the devices, so both lists share the same device objects.
     */
    DialoqBleDeviceList<T> cloneObject() {
        return new DialoqBleDeviceList<>(new HashMap<>(devices), state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DialoqBleDeviceList<?> that = (DialoqBleDeviceList<?>) o;
        return Objects.equals(devices, that.devices) && state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(devices, state);
    }
}
