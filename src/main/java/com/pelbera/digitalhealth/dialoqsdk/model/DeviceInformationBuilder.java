/*
 * Mutable, chainable builder that collects device information fields one at a time and then passes
 * them all to the package-private DeviceInformation constructor. Every setter returns the same
 * builder instance.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

public class DeviceInformationBuilder {

    private String bleProtocolRevision;
    private DrugType drugType;
    private String eolTimestamp;
    private String eolWarningTimestamp;
    private String modelName;
    private String softwareRevision;
    private String firmwareRevision;
    private String hardwareRevision;
    private String serialNumber;
    private String systemId;
    private SystemFlag systemFlag;

    /**
     * Each setter overwrites the previous value, so the last call for a field wins. A field that
     * is never set stays null in the built object.
     */
    public DeviceInformationBuilder setBleProtocolRevision(String bleProtocolRevision) {
        this.bleProtocolRevision = bleProtocolRevision;
        return this;
    }

    public DeviceInformationBuilder setDrugType(DrugType drugType) {
        this.drugType = drugType;
        return this;
    }

    public DeviceInformationBuilder setEolTimestamp(String eolTimestamp) {
        this.eolTimestamp = eolTimestamp;
        return this;
    }

    public DeviceInformationBuilder setEolWarningTimestamp(String eolWarningTimestamp) {
        this.eolWarningTimestamp = eolWarningTimestamp;
        return this;
    }

    public DeviceInformationBuilder setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public DeviceInformationBuilder setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
        return this;
    }

    public DeviceInformationBuilder setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
        return this;
    }

    public DeviceInformationBuilder setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
        return this;
    }

    public DeviceInformationBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public DeviceInformationBuilder setSystemId(String systemId) {
        this.systemId = systemId;
        return this;
    }

    /**
     * Despite the plural name, this stores a single SystemFlag, which becomes the object's
     * systemFlag.
     */
    public DeviceInformationBuilder setSystemFlags(SystemFlag systemFlags) {
        this.systemFlag = systemFlags;
        return this;
    }

    /**
     * Each call creates a new DeviceInformation from the current field values. The builder can be
     * reused, and later setter calls do not change objects already created.
     */
    public DeviceInformation createDeviceInformation() {
        return new DeviceInformation(bleProtocolRevision, drugType, eolTimestamp, eolWarningTimestamp, modelName, softwareRevision, firmwareRevision, hardwareRevision, serialNumber, systemId, systemFlag);
    }
}
