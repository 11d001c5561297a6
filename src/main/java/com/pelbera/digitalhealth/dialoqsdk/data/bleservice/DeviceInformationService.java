/*
 * Reads nine characteristics of the device information service one after another through the
 * peripheral, starting each read only after the previous one completes. Each value is copied into
 * one builder that becomes the returned DeviceInformation. Seven values are taken as strings, the
 * drug type from a single unsigned byte and the system flags from the raw bytes. If any read
 * fails, the remaining steps are skipped and the returned stage completes exceptionally, so no
 * partial result is produced.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.model.DeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.model.DeviceInformationBuilder;
import com.pelbera.digitalhealth.dialoqsdk.model.DrugType;
import com.pelbera.digitalhealth.dialoqsdk.model.SystemFlag;

import java.util.concurrent.CompletionStage;

import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.BLE_PROTOCOL_REVISION;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.BLE_SOFTWARE_VERSION;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.DRUG_TYPE;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.FIRMWARE_REVISION;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.HARDWARE_REVISION;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.MODEL_NAME;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.SERIAL_NUMBER;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.SYSTEM_FLAGS;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.SYSTEM_ID;
import static java.util.concurrent.CompletableFuture.completedFuture;

/**
 * Collects all data from device information service.
 */
public class DeviceInformationService implements DialoqService<DeviceInformation> {
    private static final String TAG = DeviceInformationService.class.getSimpleName();

    /**
     * Performs every read; this service keeps no other state between calls.
     */
    private final BlePeripheral peripheral;

    public DeviceInformationService(BlePeripheral peripheral) {
        this.peripheral = peripheral;
    }

    @Override
    public CompletionStage<DeviceInformation> execute() {
        DeviceInformationBuilder deviceInformationBuilder = new DeviceInformationBuilder();

        // Reads in a fixed order: model name, serial number, hardware, firmware, software,
        // protocol revision, system ID, drug type, then system flags. Each lambda stores the
        // previous read and returns the next read as its stage.
        return peripheral.readCharacteristic(
                Service.DEVICE_INFORMATION_SERVICE.getId(), MODEL_NAME.uuid)
                .thenCompose(bleCommandResult -> {
                    // getStringValue(0) decodes the whole characteristic value from offset 0 as a
                    // string.
                    deviceInformationBuilder.setModelName(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), SERIAL_NUMBER.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setSerialNumber(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), HARDWARE_REVISION.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setHardwareRevision(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), FIRMWARE_REVISION.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setFirmwareRevision(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), BLE_SOFTWARE_VERSION.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setSoftwareRevision(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), BLE_PROTOCOL_REVISION.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setBleProtocolRevision(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), SYSTEM_ID.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    deviceInformationBuilder.setSystemId(bleCommandResult.getCharacteristic().getStringValue(0));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), DRUG_TYPE.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    // Only the first byte is read, as an unsigned value from 0 to 255, and mapped
                    // through DrugType.fromCode.
                    deviceInformationBuilder.setDrugType(DrugType.fromCode(bleCommandResult.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
                    return peripheral.readCharacteristic(
                            Service.DEVICE_INFORMATION_SERVICE.getId(), SYSTEM_FLAGS.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    // The full raw value is wrapped and handed to SystemFlag.fromBytes, so its
                    // length is whatever the device sent.
                    deviceInformationBuilder.setSystemFlags(SystemFlag.fromBytes(ByteArray.of(bleCommandResult.getCharacteristic().getValue())));

                    // Every field is set by now, so the built object is wrapped in an already
                    // completed future to end the chain.
                    return completedFuture(deviceInformationBuilder.createDeviceInformation());
                });
    }
}
