/*
 * Immutable value object for the identity, revisions, end-of-life timestamps, drug type and system
 * flag reported by a registered device. It is built in one step through DeviceInformationBuilder,
 * because the constructor is package-private. After that it is only read through getters. Equality
 * and hashing cover all eleven fields, so two snapshots of the same device compare equal only if
 * every reported value matches.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;

import java.util.Objects;

public class DeviceInformation implements RegisteredDialoqDeviceInformation {

  private static final long serialVersionUID = 1L;

  /**
   * Timestamps and revisions are kept as the strings supplied, with no parsing or format check.
   */
  private final String bleProtocolRevision;
  private final DrugType drugType;
  private final String eolTimestamp;
  private final String eolWarningTimestamp;
  private final String modelName;
  private final String softwareRevision;
  private final String firmwareRevision;
  private final String hardwareRevision;
  private final String serialNumber;
  private final String systemId;
  private final SystemFlag systemFlag;

  /**
   * No validation is done, so any argument may be null and the getters then return null. Argument
   * order matters because most parameters share the String type: swapping two of them compiles
   * without error.
   */
  DeviceInformation(
      String bleProtocolRevision,
      DrugType drugType,
      String eolTimestamp,
      String eolWarningTimestamp,
      String modelName,
      String softwareRevision,
      String firmwareRevision,
      String hardwareRevision,
      String serialNumber,
      String systemId,
      SystemFlag systemFlag) {
    this.bleProtocolRevision = bleProtocolRevision;
    this.drugType = drugType;
    this.eolTimestamp = eolTimestamp;
    this.eolWarningTimestamp = eolWarningTimestamp;
    this.modelName = modelName;
    this.softwareRevision = softwareRevision;
    this.firmwareRevision = firmwareRevision;
    this.hardwareRevision = hardwareRevision;
    this.serialNumber = serialNumber;
    this.systemId = systemId;
    this.systemFlag = systemFlag;
  }

  @Override
  public String getBleProtocolRevision() {
    return bleProtocolRevision;
  }

  @Override
  public DrugType getDrugType() {
    return drugType;
  }

  @Override
  public String getEolTimestamp() {
    return eolTimestamp;
  }

  @Override
  public String getEolWarningTimestamp() {
    return eolWarningTimestamp;
  }

  @Override
  public String getModelName() {
    return modelName;
  }

  @Override
  public String getSoftwareRevision() {
    return softwareRevision;
  }

  @Override
  public String getFirmwareRevision() {
    return firmwareRevision;
  }

  @Override
  public String getHardwareRevision() {
    return hardwareRevision;
  }

  @Override
  public String getSerialNumber() {
    return serialNumber;
  }

  @Override
  public String getSystemId() {
    return systemId;
  }

  @Override
  public SystemFlag getSystemFlag() {
    return systemFlag;
  }

  /**
   * The getClass comparison means an instance of a subclass is never equal to a DeviceInformation.
   * drugType is compared by identity, which is exact for enum constants. The other fields go
   * through Objects.equals, so two nulls count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceInformation that = (DeviceInformation) o;
    return Objects.equals(bleProtocolRevision, that.bleProtocolRevision) &&
        drugType == that.drugType &&
        Objects.equals(eolTimestamp, that.eolTimestamp) &&
        Objects.equals(eolWarningTimestamp, that.eolWarningTimestamp) &&
        Objects.equals(modelName, that.modelName) &&
        Objects.equals(softwareRevision, that.softwareRevision) &&
        Objects.equals(firmwareRevision, that.firmwareRevision) &&
        Objects.equals(hardwareRevision, that.hardwareRevision) &&
        Objects.equals(serialNumber, that.serialNumber) &&
        Objects.equals(systemId, that.systemId) &&
        Objects.equals(systemFlag, that.systemFlag);
  }

  /**
   * Hashes the same eleven fields that equals compares, so equal objects always produce equal
   * hashes, null fields included.
   */
  @Override
  public int hashCode() {
    return Objects.hash(bleProtocolRevision, drugType, eolTimestamp, eolWarningTimestamp, modelName, softwareRevision, firmwareRevision, hardwareRevision, serialNumber, systemId, systemFlag);
  }

  /**
   * String fields are wrapped in single quotes, and a null field prints as 'null'. The system flag
   * appears under the label systemFlags.
   */
  @Override
  public String toString() {
    return "DeviceInformation{" +
        "bleProtocolRevision='" + bleProtocolRevision + '\'' +
        ", drugType=" + drugType +
        ", eolTimestamp='" + eolTimestamp + '\'' +
        ", eolWarningTimestamp='" + eolWarningTimestamp + '\'' +
        ", modelName='" + modelName + '\'' +
        ", softwareRevision='" + softwareRevision + '\'' +
        ", firmwareRevision='" + firmwareRevision + '\'' +
        ", hardwareRevision='" + hardwareRevision + '\'' +
        ", serialNumber='" + serialNumber + '\'' +
        ", systemId='" + systemId + '\'' +
        ", systemFlags=" + systemFlag +
        '}';
  }
}
