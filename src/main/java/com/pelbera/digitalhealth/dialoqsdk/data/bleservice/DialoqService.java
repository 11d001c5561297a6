/*
 * Maps the service and characteristic UUIDs used by the BLE services in this package to enums, and
 * defines execute as the single asynchronous operation each service runs.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.stream.Stream;

public interface DialoqService<T> {

    /**
     * Both implementations here return a stage that completes with their result, or exceptionally
     * when a BLE step fails.
     */
    CompletionStage<T> execute();

    enum Service {
        /**
         * Fallback returned by getByUUID when no constant matches, so lookups never yield null.
         */
        UNKNOWN(UUID.fromString("00000000-0000-0000-0000-000000000000")),
        DOSE_LOG_SERVICE(UUID.fromString("00000007-0000-1000-8000-00805f9b0000")),
        DEVICE_INFORMATION_SERVICE(UUID.fromString("00000006-0000-1000-8000-00805F9B0000"));

        private final UUID id;

        Service(final UUID id) {
            this.id = id;
        }

        public UUID getId() {
            return id;
        }

        /**
         * Linear search over values() in declaration order. An unmatched UUID yields UNKNOWN, and
         * so does null, because UUID.equals returns false for null.
         */
        public static Service getByUUID(UUID uuid) {
            return Stream.of(Service.values())
                    .filter(service -> service.id.equals(uuid))
                    .findFirst()
                    .orElse(UNKNOWN);
        }
    }

    enum Characteristic {
        UNKNOWN(UUID.fromString("00000000-0000-0000-0000-000000000000")),
        MODEL_NAME(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")),
        SERIAL_NUMBER(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")),
        HARDWARE_REVISION(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")),
        FIRMWARE_REVISION(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")),
        BLE_SOFTWARE_VERSION(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")),
        BLE_PROTOCOL_REVISION(UUID.fromString("0001000c-0000-1000-8000-00805f9b0000")),
        SYSTEM_ID(UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb")),
        DRUG_TYPE(UUID.fromString("00010017-0000-1000-8000-00805f9b0000")),
        SYSTEM_FLAGS(UUID.fromString("0001000e-0000-1000-8000-00805f9b0000")),
        ENABLE_LOGS(UUID.fromString("00010011-0000-1000-8000-00805f9b0000")),
        LAST_SEQUENCE_NUMBER(UUID.fromString("00010012-0000-1000-8000-00805f9b0000")),
        FIRST_SEQUENCE_NUMBER(UUID.fromString("00010013-0000-1000-8000-00805f9b0000")),
        NUMBER_OF_FILE_CHUNKS(UUID.fromString("00010014-0000-1000-8000-00805f9b0000")),
        FILE_CHUNK_ID(UUID.fromString("00010015-0000-1000-8000-00805f9b0000")),
        FILE_CHUNK(UUID.fromString("00010016-0000-1000-8000-00805f9b0000")),
        /**
         * The uppercase F does not matter: UUID.fromString parses hex digits case-insensitively,
         * and UUID equality compares numeric values.
         */
        REQUEST_TOKEN(UUID.fromString("00010018-0000-1000-8000-00805F9b0000")),
        RELEASE_TOKEN(UUID.fromString("00010019-0000-1000-8000-00805f9b0000"));

        public final UUID uuid;

        Characteristic(final UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * Same lookup as Service.getByUUID: the first constant with an equal UUID, else UNKNOWN.
         */
        public static Characteristic getByUUID(UUID uuid) {
            return Stream.of(Characteristic.values())
                    .filter(characteristic -> characteristic.uuid.equals(uuid))
                    .findFirst()
                    .orElse(UNKNOWN);
        }
    }
}
