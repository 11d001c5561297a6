/*
 * Wraps a BLE task in a Runnable that records the moment it starts, so a caller can compare
 * elapsed time against the operation's own timeout. Instances come only from the static factories,
 * which fix the Type. The read, write and notification factories also keep the characteristic,
 * while the MTU and service-discovery ones leave it null. The characteristic is used only by
 * toString.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A wrapper class for Ble runnables.
 */
class BleOperation implements Runnable {

  private final Type type;

  private final BluetoothGattCharacteristic characteristic;

  private final Runnable task;

  private final long timeout;

  /**
   * Stays 0 until run is called, so a zero value means the task has not started yet.
   */
  private long startTime = 0;

  enum Type {
    READ_CHARACTERISTIC, WRITE_CHARACTERISTIC,
    REQUEST_MTU, DISCOVER_SERVICES, ENABLE_NOTIFICATIONS
  }

  private BleOperation(Type type, Runnable task, long timeout) {
    this(type, task, timeout, null);
  }

  private BleOperation(Type type, Runnable task, long timeout, BluetoothGattCharacteristic characteristic) {
    this.type = type;
    this.characteristic = characteristic;
    this.task = task;
    this.timeout = timeout;
  }

  @Override
  public void run() {
    // Stamped before the task runs, so time spent inside the task counts toward the timeout.
    startTime = System.currentTimeMillis();
    task.run();
  }

  long getStartTime() {
    return startTime;
  }

  Type getType() {
    return type;
  }

  long getTimeout() {
    return timeout;
  }

  static BleOperation requestMtu(Runnable task, long timeout) {
    return new BleOperation(Type.REQUEST_MTU, task, timeout);
  }

  static BleOperation discoverServices(Runnable task, long timeout) {
    return new BleOperation(Type.DISCOVER_SERVICES, task, timeout);
  }

  static BleOperation readOperation(BluetoothGattCharacteristic characteristic, Runnable task,
      long timeout) {
    return new BleOperation(Type.READ_CHARACTERISTIC, task, timeout, characteristic);
  }

  static BleOperation writeOperation(BluetoothGattCharacteristic characteristic, Runnable task,
      long timeout) {
    return new BleOperation(Type.WRITE_CHARACTERISTIC, task, timeout, characteristic);
  }

  static BleOperation enableNotificationsOperation(BluetoothGattCharacteristic characteristic,
      Runnable task, long timeout) {
    return new BleOperation(Type.ENABLE_NOTIFICATIONS, task, timeout, characteristic);
  }

  @Override
  public String toString() {
    return "BleOperation{" +
        "type=" + type +
        ",timeout=" + timeout +
        ", characteristic=" + (characteristic != null ? characteristic.getUuid() : null) +
        '}';
  }
}
