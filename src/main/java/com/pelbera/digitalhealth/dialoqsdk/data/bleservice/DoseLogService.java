/*
 * Runs a dose log synchronization as a chain of BLE callbacks that all finish one shared future.
 * It reads the device's last sequence number and stops with SYNC_NOT_NEEDED if nothing new exists.
 * Otherwise it writes the app identifier to the request-token characteristic and waits for the
 * device's random token. It then writes the first wanted sequence number and waits for the chunk
 * count. Next it requests, waits for and reads each file chunk in turn, and finally releases the
 * token and completes with SUCCESS. The token, lastOperationTime and the chunk reader are mutable
 * state shared by these callbacks.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFileBleDeviceBuilder;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.FILE_CHUNK_ID;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.LAST_SEQUENCE_NUMBER;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.NUMBER_OF_FILE_CHUNKS;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.RELEASE_TOKEN;
import static com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic.REQUEST_TOKEN;

/**
 * Collects data from the device dose log service.
 */
public class DoseLogService implements DialoqService<DoseLogService.Result> {
    private static final String TAG = DoseLogService.class.getSimpleName();

    private final DoseLogFileBleDeviceBuilder builder = new DoseLogFileBleDeviceBuilder();
    private final BlePeripheral peripheral;

    private final int appIdentifier;
    private final int lastSynchronizedSequenceNumber;
    private final int firstSynchronizationId;
    private final DateProvider dateProvider;
    /**
     * Created once per instance and returned by execute. Callbacks anywhere in the chain complete
     * it, and once it is completed, later complete calls have no effect.
     */
    private final CompletableFuture<Result> completableFuture;
    private FileChunksReader fileChunksReader = null;

    /**
     * Null until a random token is received; setAppIdentifier treats null as meaning the sync has
     * not started yet.
     */
    private Token token = null;

    public DoseLogService(BlePeripheral peripheral, int lastSynchronizedSequenceNumber, int appIdentifier) {
        this(peripheral, lastSynchronizedSequenceNumber, appIdentifier, Date::new);
    }

    public DoseLogService(BlePeripheral peripheral,
                          int lastSynchronizedSequenceNumber,
                          int appIdentifier,
                          DateProvider dateProvider) {
        this.completableFuture = new CompletableFuture<>();
        this.peripheral = peripheral;
        this.lastSynchronizedSequenceNumber = lastSynchronizedSequenceNumber;
        // One past the last synced number: with 41 already synced, the device is asked to start at
        // 42.
        this.firstSynchronizationId = lastSynchronizedSequenceNumber + 1;
        this.appIdentifier = appIdentifier;
        this.dateProvider = dateProvider;
    }

    private CompletionStage<BleCommandResult> waitForTokenRelease() {
        return waitForTokenRelease(false);
    }

    /**
     * Waits for the next REQUEST_TOKEN notification. It re-requests the token only when the value
     * is 0 or acceptAny is set; any other value recurses to wait for another notification.
     * acceptAny is passed after the token expired, so the very next notification triggers a new
     * request.
     */
    private CompletionStage<BleCommandResult> waitForTokenRelease(boolean acceptAny) {
        return peripheral.waitForCharacteristic(REQUEST_TOKEN.uuid)
                .thenCompose(bleCommandResult -> {
                    int randomToken = bleCommandResult.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                    if (acceptAny || randomToken == 0) {
                        token = null;

                        return setAppIdentifier();
                    }

                    return waitForTokenRelease(false);
                });
    }

    /**
     * Writes appIdentifier as a 16-bit value. A failed write falls back to waiting for a zero
     * notification; otherwise the next REQUEST_TOKEN notification carries the random token.
     */
    private CompletionStage<BleCommandResult> setAppIdentifier() {
        return peripheral.writeUINT16Characteristic(Service.DOSE_LOG_SERVICE.getId(),
                REQUEST_TOKEN.uuid, appIdentifier)
                .thenCompose(bleCommandResult -> {
                    if (BleCommandResult.Type.ON_CHARACTERISTICS_WRITE_FAILED == bleCommandResult.getType()) {
                        return waitForTokenRelease();
                    }

                    return peripheral.waitForCharacteristic(REQUEST_TOKEN.uuid);
                })
                .whenComplete((bleCommandResult, throwable) -> {
                    if (throwable != null) {
                        completableFuture.completeExceptionally(throwable);
                        return;
                    }

                    int randomToken = bleCommandResult.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                    // A failed write nests another setAppIdentifier inside this chain. That inner
                    // call starts the sync and sets token first, so this outer callback sees a
                    // non-null token and does not start a second sync.
                    if (token == null) {
                        syncDoseLogStart(randomToken);
                    }
                });
    }

    @Override
    public CompletionStage<Result> execute() {
        peripheral.readCharacteristic(Service.DOSE_LOG_SERVICE.getId(), LAST_SEQUENCE_NUMBER.uuid)
                .whenComplete((bleCommandResult, throwable) -> {
                    if (throwable != null) {
                        completableFuture.completeExceptionally(throwable);
                        return;
                    }

                    int lastSequenceNumberFromDevice = bleCommandResult.getCharacteristic()
                            .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    builder.setLastSequenceNumber(lastSequenceNumberFromDevice);
                    builder.setFirstSequenceNumber(firstSynchronizationId);

                    // Example: with 41 synced, a device reporting 41 gives SYNC_NOT_NEEDED with no
                    // file, while a device reporting 45 goes on to request the token.
                    if (lastSequenceNumberFromDevice <= lastSynchronizedSequenceNumber) {
                        completableFuture.complete(new Result(null, Result.Code.SYNC_NOT_NEEDED));
                        return;
                    }

                    // Enabled before the request write, because both the granted token and the
                    // zero value are awaited as changes of REQUEST_TOKEN.
                    peripheral.enableNotifications(Service.DOSE_LOG_SERVICE.getId(), REQUEST_TOKEN.uuid)
                            .whenComplete((notificationResult, notificationThrowable) -> {
                                if (notificationThrowable != null) {
                                    completableFuture.completeExceptionally(notificationThrowable);
                                    return;
                                }

                                setAppIdentifier();
                            });
                });

        return completableFuture;
    }

    /**
     * Throws the shared TOKEN_DEAD if more than 490 ms passed since lastOperationTime; otherwise
     * returns the current time, which restarts the window. A step 300 ms after the last one
     * passes, while one at 500 ms aborts.
     */
    private long tokenStillAlive(long lastOperationTime){
        if (System.currentTimeMillis() - lastOperationTime > 490) {
            throw TOKEN_DEAD;
        }

        return System.currentTimeMillis();
    }

    private void syncDoseLogStart(int randomToken) {
        // Stored first: it blocks duplicate starts, and every later write embeds it.
        token = new Token(appIdentifier, randomToken);
        peripheral.clearCharacteristicsChanged(NUMBER_OF_FILE_CHUNKS.uuid);
        lastOperationTime = System.currentTimeMillis();

        peripheral.enableNotifications(Service.DOSE_LOG_SERVICE.getId(), NUMBER_OF_FILE_CHUNKS.uuid)
                .thenCompose(bleCommandResult -> {
                    lastOperationTime = tokenStillAlive(lastOperationTime);

                    // Token plus the first wanted sequence number; for 42, the parameter bytes are
                    // 0x2A then 0x00.
                    ByteArray valueToWrite = token.withParameter(firstSynchronizationId);
                    return peripheral.writeBytesCharacteristic(Service.DOSE_LOG_SERVICE.getId(), DialoqService.Characteristic.FIRST_SEQUENCE_NUMBER.uuid, valueToWrite);
                })
                .thenCompose(bleCommandResult -> {
                    lastOperationTime = tokenStillAlive(lastOperationTime);

                    return peripheral.waitForCharacteristic(NUMBER_OF_FILE_CHUNKS.uuid);
                })
                .thenCompose(bleCommandResult -> {
                    // The chunk count arrives as an unsigned 16-bit notification value and sizes
                    // the reader created below.
                    int numberOfFileChunks = bleCommandResult.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    lastOperationTime = tokenStillAlive(lastOperationTime);

                    fileChunksReader = new FileChunksReader(numberOfFileChunks);
                    return peripheral.enableNotifications(Service.DOSE_LOG_SERVICE.getId(), FILE_CHUNK_ID.uuid);
                })
                .whenComplete((bleCommandResult, throwable) -> {
                    if (throwable != null) {
                        // An exception thrown in a thenCompose step arrives here wrapped in a
                        // CompletionException, so the identity check uses getCause. A dead token
                        // is not treated as a failure: the token is dropped and a new one is
                        // requested on the next notification.
                        if (throwable.getCause() == TOKEN_DEAD) {
                            token = null;
                            waitForTokenRelease(true);
                        } else {
                            completableFuture.completeExceptionally(throwable);
                        }
                    }else {
                        fileChunksReader.start();
                    }
                });
    }

    /**
     * One shared instance, so the getCause identity check can recognise it.
     */
    private static final TokenDeadException TOKEN_DEAD = new TokenDeadException();
    private static class TokenDeadException extends IllegalStateException {
    }

    /**
     * Time of the last completed step under the current token, read and renewed by
     * tokenStillAlive.
     */
    long lastOperationTime = System.currentTimeMillis();

    private class FileChunksReader {
        private final int numberOfFileChunks;
        /**
         * Chunks are numbered from 1 up to numberOfFileChunks. With a count of 0, chunk 1 is still
         * requested once, because the stop test runs only after a read.
         */
        private int next = 1;
        private ByteArray byteArray = ByteArray.of(new byte[0]);

        private FileChunksReader(int numberOfFileChunks) {
            this.numberOfFileChunks = numberOfFileChunks;
        }

        void start() {
            // The received time is taken when chunk reading starts, not when the file is complete.
            builder.setReceived(dateProvider.getNewDate());

            peripheral.clearCharacteristicsChanged(FILE_CHUNK_ID.uuid);

            requestNext();
        }

        private void requestNext() {
            // Writes the token and chunk number, waits for the FILE_CHUNK_ID notification, and
            // only then reads FILE_CHUNK.
            ByteArray value = token.withParameter(next);

            peripheral.writeBytesCharacteristic(
                    Service.DOSE_LOG_SERVICE.getId(), DialoqService.Characteristic.FILE_CHUNK_ID.uuid, value)
                    .thenCompose(bleCommandResult -> peripheral.waitForCharacteristic(FILE_CHUNK_ID.uuid))
                    .thenCompose(bleCommandResult -> peripheral.readCharacteristic(Service.DOSE_LOG_SERVICE.getId(), DialoqService.Characteristic.FILE_CHUNK.uuid))
                    .whenComplete((bleCommandResult, throwable) -> {
                        if (throwable != null) {
                            completableFuture.completeExceptionally(throwable);
                        } else {
                            // Chunks are appended in request order; with a count of 3, chunks 1, 2
                            // and 3 are joined before finalizing. Any failure completes the future
                            // exceptionally and ends the loop.
                            byteArray = byteArray.concat(ByteArray.of(bleCommandResult.getCharacteristic().getValue()));

                            if (next < numberOfFileChunks) {
                                next++;
                                requestNext();
                            } else {
                                finalizeSynchronization();
                            }
                        }
                    });
        }

        private void finalizeSynchronization() {
            // Releases the XORed token. The file is built and SUCCESS is reported whatever this
            // write returns, since the throwable is not checked.
            peripheral.writeUINT16Characteristic(Service.DOSE_LOG_SERVICE.getId(), RELEASE_TOKEN.uuid, token.getToken())
                    .whenComplete((bleCommandResult, throwable) -> {

                        builder.setFile(byteArray.getBytes());
                        completableFuture.complete(new Result(builder.createDoseLogFileBleDevice(), Result.Code.SUCCESS));
                    });
        }
    }

    /**
     * SYNC_NOT_NEEDED carries a null file; SUCCESS carries the assembled file.
     */
    public static class Result {
        private final DoseLogFile doseLogFile;
        private final Code code;

        public Result(DoseLogFile doseLogFile, Code code) {
            this.doseLogFile = doseLogFile;
            this.code = code;
        }

        public enum Code {
            SYNC_NOT_NEEDED, SUCCESS
        }

        public DoseLogFile getDoseLogFile() {
            return doseLogFile;
        }

        public Code getCode() {
            return code;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Result result = (Result) o;
            return Objects.equals(doseLogFile, result.doseLogFile) &&
                    code == result.code;
        }

        @Override
        public int hashCode() {
            return Objects.hash(doseLogFile, code);
        }
    }

    /**
     * Supplies the timestamp recorded as the file's received time.
     */
    interface DateProvider {
        Date getNewDate();
    }
}
