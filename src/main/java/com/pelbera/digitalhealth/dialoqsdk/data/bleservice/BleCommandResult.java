package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Objects;

/**
 * A wrapper class for returning the result from an executed Ble command.
 */
public class BleCommandResult {

  /**
   * Null for descriptor and connection results, so callers of getCharacteristic must handle null.
   */
  private final BluetoothGattCharacteristic characteristic;

  private final BluetoothGattDescriptor gattDescriptor;

  private final Type type;

  /**
   * Ble command result type.
   */
  enum Type {
    ON_CONNECTED, ON_DISCONNECTED, ON_SERVICE_DISCOVERED, ON_CHARACTERISTICS_READ,
    ON_CHARACTERISTICS_WRITE, ON_CHARACTERISTIC_CHANGED, ON_DESCRIPTOR_WRITE, ON_MTU_CHANGED,
    ON_CHARACTERISTICS_WRITE_FAILED
  }

  /**
   * At most one of descriptor and characteristic is set. The factories below choose which one, and
   * connection results carry neither.
   */
  private BleCommandResult(BluetoothGattDescriptor gattDescriptor,
      BluetoothGattCharacteristic characteristic, Type type) {
    this.gattDescriptor = gattDescriptor;
    this.characteristic = characteristic;
    this.type = type;
  }

  /**
   * Creates a Ble command result containing characteristic information.
   *
   * @param characteristic A characteristic.
   * @return A BleCommandResult.
   */
  static BleCommandResult createCharacteristicResult(BluetoothGattCharacteristic characteristic,
      Type type) {
    return new BleCommandResult(null, characteristic, type);
  }

  /**
   * Creates a Ble command result containing descriptor information.
   *
   * @param gattDescriptor A characteristic descriptor.
   * @return A BleCommandResult.
   */
  static BleCommandResult createDescriptorResult(BluetoothGattDescriptor gattDescriptor, Type type) {
    return new BleCommandResult(gattDescriptor, null, type);
  }

  /**
   * Creates a typed Ble command result.
   *
   * @return A BleCommandResult.
   */
  static BleCommandResult createConnectionResult(Type type) {
    // Both payloads are null here, so only the type tells connection events apart.
    return new BleCommandResult(null, null, type);
  }

  /**
   * @return A BluetoothGattCharacteristic.
   */
  public BluetoothGattCharacteristic getCharacteristic() {
    return characteristic;
  }

  /**
   * @return BleCommandResult.Type
   */
  public Type getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BleCommandResult that = (BleCommandResult) o;
    // Equality also covers the descriptor, although no getter exposes it. Two results with the
    // same type but different descriptors are not equal.
    return Objects.equals(characteristic, that.characteristic) && Objects.equals(
        gattDescriptor, that.gattDescriptor) && type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(characteristic, gattDescriptor, type);
  }
}
