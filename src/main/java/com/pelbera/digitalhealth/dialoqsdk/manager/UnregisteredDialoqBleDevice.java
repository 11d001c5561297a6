package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;

import java.util.Objects;

/**
 * A Dialoq Bluetooth device that is not yet registered in the SDK.
 * It holds the hardware information of the device and its DialoqDevice.State,
 * which is DISCOVERED unless given otherwise.
 */
public class UnregisteredDialoqBleDevice implements UnregisteredDialoqDevice {
    private final String id;
    private final String name;
    private final String HRID;
    /**
     * Not final, since setState changes it in place. Because equals and hashCode include it, a
     * device changes its hash when its state changes.
     */
    private DialoqDevice.State state;

    /**
     * Copies only id, name and HRID. The new object always starts in DISCOVERED, whatever state
     * the source was in.
     */
    UnregisteredDialoqBleDevice(final DialoqDevice dialoqDevice) {
        this(dialoqDevice.getId(), dialoqDevice.getName(), dialoqDevice.getHRID());
    }

    /**
     * Constructor using default DialoqDevice state
     * for registering a DialoqDevice in the SDK
     *
     * @param id   Bluetooth device address
     * @param name The device name
     * @param hrid The hrid of the advertisement
     */
    public UnregisteredDialoqBleDevice(final String id, final String name, final String hrid) {
        this(id, name, hrid, DialoqDevice.State.DISCOVERED);
    }

    /**
     * Constructor with an explicit DialoqDevice state
     *
     * @param id    Bluetooth device address
     * @param name  The device name
     * @param HRID  The hrid of the advertisement
     * @param state The state of the device
     */
    public UnregisteredDialoqBleDevice(final String id, final String name, final String HRID, final DialoqDevice.State state) {
        this.id = id;
        this.name = name;
        this.HRID = HRID;
        this.state = state;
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

    @Override
    public DialoqDevice.State getState() {
        return state;
    }

    /**
     * Changes this object and returns it for chaining. Use cloneObject first to keep the original
     * unchanged.
     */
    UnregisteredDialoqBleDevice setState(final DialoqDevice.State state) {
        this.state = state;
        return this;
    }

    /**
     * Copies all four fields, including the current state, so setState on the copy leaves the
     * original untouched.
     */
    UnregisteredDialoqBleDevice cloneObject() {
        return new UnregisteredDialoqBleDevice(this.id, this.name, this.HRID, this.state);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance is never equal to this class even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        UnregisteredDialoqBleDevice that = (UnregisteredDialoqBleDevice) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(HRID, that.HRID) &&
                state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, HRID, state);
    }
}
