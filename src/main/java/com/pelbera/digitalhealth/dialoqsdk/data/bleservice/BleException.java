/*
 * Carries a failed BLE step as a checked exception: a Code category, an integer status, a message,
 * and optionally the service and characteristic UUIDs involved. The public constructor leaves both
 * UUIDs null, while the package-private one fills them in. Equality and hash use the code, status
 * and both UUIDs but not the message, so two exceptions with different text can compare equal.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import java.util.Objects;
import java.util.UUID;

/**
 * Ble exception information.
 */
public class BleException extends Exception {

  /**
   * Custom error codes.
   */
  public enum Code {
    DISCONNECTED, CONNECTION_STATE_CHANGE_ERROR, SERVICE_DISCOVER_FAIL, MTU_CHANGE_FAILED,
    READ_CHARACTERISTIC_FAIL, UNKNOWN_SERVICE_ID, UNKNOWN_CHARACTERISTIC_ID,
    NOTIFICATION_NOT_ALLOWED, WRITE_DESCRIPTOR_FAILED, WRITE_CHARACTERISTIC_FAILS,
    CHARACTERISTIC_NOT_WRITEABLE, TIME_OUT, BONDING_CANCELLED;
  }

  private final Code code;

  private final int bleStatus;

  private final UUID characteristicId;

  private final UUID serviceId;

  public BleException(Code code, int bleStatus, String message) {
    this(code, bleStatus, message, null, null);
  }

  /**
   * Package-private, so only code in this package can attach UUIDs; note that serviceId comes
   * before characteristicId here, the reverse of the field order.
   */
  BleException(Code code, int bleStatus, String message, UUID serviceId,
      UUID characteristicId) {
    super(message);
    this.code = code;
    this.bleStatus = bleStatus;
    this.characteristicId = characteristicId;
    this.serviceId = serviceId;
  }

  public Code getCode() {
    return code;
  }

  public int getBleStatus() {
    return bleStatus;
  }

  public UUID getServiceId() {
    return serviceId;
  }

  public UUID getCharacteristicId() {
    return characteristicId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BleException that = (BleException) o;
    return bleStatus == that.bleStatus && code == that.code && Objects.equals(
        serviceId, that.serviceId) && Objects.equals(
        characteristicId, that.characteristicId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, bleStatus, serviceId, characteristicId);
  }
}
