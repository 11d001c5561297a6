package com.pelbera.digitalhealth.dialoqsdk;

import com.pelbera.digitalhealth.dialoqsdk.model.DrugType;
import com.pelbera.digitalhealth.dialoqsdk.model.SystemFlag;

import java.io.Serializable;

/**
 * The «RegisteredDeviceInformation» provides read-only information about the essentials metadata belonging to a specific Dialoq device.
 * The metadata is retrieved and stored on the first registration of the specific {@link RegisteredDialoqDevice} to the
 * {@link Manager} using the method {@link Manager#register} and can be accessed by using the method {@link RegisteredDialoqDevice#getRegisteredDialoqDeviceInformation()}.
 */
public interface RegisteredDialoqDeviceInformation extends Serializable {

    /**
     * Returns the name of the model of the Dialoq device that the item belongs too.
     *
     * @return Name of the model
     */
    String getModelName();

    /**
     * Returns the type of insulin that is saved on the device.
     *
     * @return Value of the type of the insulin.
     */
    DrugType getDrugType();

    /**
     * Returns the serial number of the specific device.
     *
     * @return The serial number
     */
    String getSerialNumber();

    /**
     * Returns the system ID of a device so that it can be easily identified by other devices when advertising
     *
     * @return The system ID
     */
    String getSystemId();

    /**
     * Returns the version of the Bluetooth protocol revision of a device. The format is <major>.<minor>.<revision>.
     *
     * @return The Bluetooth protocol revision "<major>.<minor>.<revision>."
     */
    String getBleProtocolRevision();

    /**
     * Returns the version of the hardware revision of the device. The format is <major>.<minor>.<revision>.
     *
     * @return The hardware version "<major>.<minor>.<revision>."
     */
    String getHardwareRevision();

    /**
     * Returns the version of the firmware revision of the device. The format is <major>.<minor>.<revision>.
     *
     * @return The firmware version "<major>.<minor>.<revision>."
     */
    String getFirmwareRevision();

    /**
     * Returns the version of the software revision of a device. The format is <major>.<minor>.<revision>.
     *
     * @return The software version "<major>.<minor>.<revision>."
     */
    String getSoftwareRevision();

    /**
     * Returns the timestamp that indicates the EWD timestamp.
     *
     * @return The EWD timestamp
     */
    String getEolWarningTimestamp();

    /**
     * Returns the timestamp that indicates the EOL timestamp.
     *
     * @return The EOL timestamp
     */
    String getEolTimestamp();

    /**
     * Special device state flag (EOL, EWD).
     *
     * @return state of the SystemFlag.
     */
    SystemFlag getSystemFlag();

}
