/*
 * Holds one snapshot of the SDK's public state: lifecycle state, Bluetooth state, the registered
 * and unregistered device lists, and the last error. It also holds four flags that record which
 * parts differ from a following snapshot. The reducer clones a model, applies an action to the
 * clone, and then isChanged compares the old and new snapshots to set those flags. The clone
 * shares the list objects and starts with no error, so errors never carry over from one snapshot
 * to the next.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;
import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;

import java.util.Objects;

class DialoqSdkModelImpl implements DialoqSdkModel {
    private State mState;
    private BluetoothState mBluetoothState;
    private DialoqManagerError mDialoqManagerError = null;
    private DialoqBleDeviceList<RegisteredDialoqBleDevice> mRegisteredDevices;
    private DialoqBleDeviceList<UnregisteredDialoqBleDevice> mUnregisteredDevices;
    /**
     * These four flags are written only by isChanged and describe how this instance differs from
     * the snapshot it was last compared with.
     */
    private boolean mStateChanged = false;
    private boolean mBluetoothStateChanged = false;
    private boolean mRegisteredDialoqDeviceListChanged = false;
    private boolean mUnregisteredDialoqDeviceListChanged = false;

    /**
     * A fresh model starts in INITIALIZING with two empty device lists and no error.
     */
    DialoqSdkModelImpl(BluetoothState bluetoothState) {
        this(State.INITIALIZING, bluetoothState, new DialoqBleDeviceList<RegisteredDialoqBleDevice>(),
                new DialoqBleDeviceList<UnregisteredDialoqBleDevice>());
    }

    /**
     * The lists are stored by reference, not copied.
     */
    DialoqSdkModelImpl(State state, BluetoothState bluetoothState,
                       DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDevices,
                       DialoqBleDeviceList<UnregisteredDialoqBleDevice> unregisteredDevices) {
        mState = state;
        mBluetoothState = bluetoothState;
        mRegisteredDevices = registeredDevices;
        mUnregisteredDevices = unregisteredDevices;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public BluetoothState getBluetoothState() {
        return mBluetoothState;
    }

    @Override
    public DialoqDeviceList<? extends RegisteredDialoqDevice> getRegisteredDialoqDeviceList() {
        return mRegisteredDevices;
    }

    @Override
    public DialoqDeviceList<? extends UnregisteredDialoqDevice> getUnregisteredDialoqDeviceList() {
        return mUnregisteredDevices;
    }

    @Override
    public DialoqManagerError getDialoqManagerError() {
        return mDialoqManagerError;
    }

    @Override
    public boolean isStateChanged() {
        return mStateChanged;
    }

    @Override
    public boolean isBluetoothStateChanged() {
        return mBluetoothStateChanged;
    }

    @Override
    public boolean isRegisteredDialoqDeviceListChanged() {
        return mRegisteredDialoqDeviceListChanged;
    }

    @Override
    public boolean isUnregisteredDialoqDeviceListChanged() {
        return mUnregisteredDialoqDeviceListChanged;
    }

    DialoqBleDeviceList<RegisteredDialoqBleDevice> getRegisteredDialoqBleDeviceList() {
        return mRegisteredDevices;
    }

    DialoqBleDeviceList<UnregisteredDialoqBleDevice> getUnregisteredDialoqBleDeviceList() {
        return mUnregisteredDevices;
    }

    DialoqSdkModelImpl setState(State state) {
        mState = state;
        return this;
    }

    public DialoqSdkModelImpl setDialoqManagerError(DialoqManagerError dialoqManagerError) {
        mDialoqManagerError = dialoqManagerError;
        return this;
    }

    public DialoqSdkModelImpl setBluetoothState(BluetoothState bluetoothState) {
        mBluetoothState = bluetoothState;
        return this;
    }

    DialoqSdkModelImpl setRegisteredDevices(DialoqBleDeviceList<RegisteredDialoqBleDevice> registeredDevices) {
        mRegisteredDevices = registeredDevices;
        return this;
    }

    DialoqSdkModelImpl setUnregisteredDevices(DialoqBleDeviceList<UnregisteredDialoqBleDevice> unregisteredDevices) {
        mUnregisteredDevices = unregisteredDevices;
        return this;
    }

    /**
     * A shallow copy: both snapshots share the same list objects, and the error is dropped because
     * the constructor does not take one. Changing a shared list in place would change both
     * snapshots, so isChanged would see no difference.
     */
    DialoqSdkModelImpl cloneObject() {
        return new DialoqSdkModelImpl(mState, mBluetoothState, mRegisteredDevices, mUnregisteredDevices);
    }

    /**
     * Returns whether the snapshots differ and sets the per-field flags on this instance. For
     * example, READY against SCANNER_BUSY with the same lists returns true, with only
     * mStateChanged set. A null futureState returns true and sets all four flags. A change in the
     * error alone returns true but leaves every flag false, because no flag tracks the error.
     */
    boolean isChanged(DialoqSdkModelImpl futureState) {
        boolean changed = !equals(futureState);
        if (futureState == null) {
            mStateChanged = true;
            mBluetoothStateChanged = true;
            mRegisteredDialoqDeviceListChanged = true;
            mUnregisteredDialoqDeviceListChanged = true;
        } else {
            mStateChanged = mState != futureState.mState;
            mBluetoothStateChanged = mBluetoothState != futureState.mBluetoothState;
            mRegisteredDialoqDeviceListChanged = !Objects.equals(mRegisteredDevices, futureState.mRegisteredDevices);
            mUnregisteredDialoqDeviceListChanged = !Objects.equals(mUnregisteredDevices, futureState.mUnregisteredDevices);
        }
        return changed;
    }

    /**
     * Enums are compared by identity and the lists and error by their own equals. The getClass
     * check makes a subclass instance unequal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DialoqSdkModelImpl that = (DialoqSdkModelImpl) o;
        return mState == that.mState &&
                mBluetoothState == that.mBluetoothState &&
                Objects.equals(mRegisteredDevices, that.mRegisteredDevices) &&
                Objects.equals(mUnregisteredDevices, that.mUnregisteredDevices) &&
                Objects.equals(mDialoqManagerError, that.mDialoqManagerError);
    }

    /**
     * Hashes the same five fields that equals compares, so equal models give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mState, mBluetoothState, mRegisteredDevices, mUnregisteredDevices,
                mDialoqManagerError);
    }
}
