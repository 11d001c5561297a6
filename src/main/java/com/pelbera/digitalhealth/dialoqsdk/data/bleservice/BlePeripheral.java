/*
 * Wraps one BLE device's Android GATT connection and runs one operation at a time. Every public
 * operation composes on the shared awaitingCommand future, swaps in a fresh future, and starts a
 * BleOperation. The matching gattCallback method completes that future through callbackHandler, so
 * connect() must run first and each later call queues behind the previous one. connect() chains
 * three stages: link, service discovery, then MTU request. A single handler timer bounds each
 * operation, and failures or timeouts close the gatt and fail both the pending command and any
 * notification waiters. Notifications that nobody is waiting for are buffered per characteristic
 * until waitForCharacteristic claims them.
 */
package com.pelbera.digitalhealth.dialoqsdk.data.bleservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DebugExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

// All ble interactions with a peripheral go through this class. Operations are run one at a time,
// each chained on the completion of the previous one.
public class BlePeripheral {


    private static final String TAG = BlePeripheral.class.getSimpleName();
    /**
     * Standard Client Characteristic Configuration descriptor; enableNotifications writes
     * ENABLE_NOTIFICATION_VALUE into it so the peripheral starts sending notifications.
     */
    static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice bluetoothDevice;
    private final Handler callbackHandler;
    /**
     * Futures returned by waitForCharacteristic, keyed by characteristic UUID, holding at most one
     * per UUID; onCharacteristicChanged removes and completes them. Guarded by the lock on
     * characteristicsChanged.
     */
    private final Map<UUID, CompletableFuture<BleCommandResult>> futuresWaitingForCharacteristicChanges = new HashMap<>();
    /**
     * Notifications that arrived with no waiter, one per UUID, kept until waitForCharacteristic or
     * clearCharacteristicsChanged removes them. Its monitor is also the lock for
     * futuresWaitingForCharacteristicChanges.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristicsChanged = new HashMap<>();
    private final int mOnConnectionTimeoutInSeconds;
    /**
     * Seeded from the device's bond state and updated by onBondStateChanged; chooses between the
     * short and long operation timeout.
     */
    private final AtomicBoolean bonded;
    /**
     * While true, completeExceptionallyCurrent ignores every failure, so bonding can proceed
     * without tearing the link down.
     */
    private final AtomicBoolean bonding = new AtomicBoolean(false);

    /**
     * The operation whose callback is expected; validateBleCallback drops callbacks of any other
     * type.
     */
    private BleOperation currentBleOperation = null;

    /**
     * Non-null only while connect()'s MTU stage waits; onMtuChanged acts only then and clears it
     * on success.
     */
    private CompletableFuture<BleCommandResult> futureWaitingForMtu = null;
    /**
     * Set only by onConnectionStateChange on STATE_CONNECTED and cleared by closeGatt;
     * hasConnection() tests it.
     */
    private BluetoothGatt connectedGatt;
    /**
     * The gatt of the latest connect, closed with connectedGatt even when it never connected.
     */
    private BluetoothGatt connectingGatt;
    /**
     * Tail of the operation chain. Each operation composes on it and then replaces it with the
     * future its callback will complete. It starts null, so any operation before connect() fails
     * on it.
     */
    private CompletableFuture<BleCommandResult> awaitingCommand;
    /**
     * Last posted success completion, kept so closeGatt can cancel one still pending, such as the
     * delayed MTU completion.
     */
    private Runnable bleCommandResultRunnable = null;

    private static final int DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS = 15;
    /**
     * Base per-operation timeout: 1500 ms when bonded, five times that (7500 ms) otherwise; see
     * getGenericBleOperationTimeout.
     */
    private static final long DEFAULT_BLE_OPERATION_TIMEOUT_IN_MILLIS = 1500;

    /**
     * Posted by setTimeout and fired when an operation's callback has not come in time. It forces
     * the failure even without connectedGatt, so a connect that never reaches STATE_CONNECTED
     * still fails. The extra closeGatt also closes the gatt when bonding made the failure a no-op.
     */
    final Runnable onTimeoutRunnable = () -> {

        DebugExecutor.execute(()->Log.d(TAG, "TIMEOUT"));

        completeExceptionallyCurrent(new BleException(BleException.Code.TIME_OUT, -1, "Ble operation timed out"), true);
        closeGatt();
    };

    /**
     * Timer and completions run on the main looper; connects default to 15 s.
     */
    public BlePeripheral(BluetoothDevice bluetoothDevice)  {
        this(bluetoothDevice, new Handler(Looper.getMainLooper()), DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS);
    }

    /**
     * MTU attempts in the current connect. It is reset before the first request and retried while
     * below 3, giving three requests in all: 1 fails, 2 fails, 3 fails, then MTU_CHANGE_FAILED.
     */
    private int mtuRequestCount = 0;



    /**
     * Lets the handler and the connect timeout be supplied instead of the main looper and 15 s.
     */
    BlePeripheral(BluetoothDevice bluetoothDevice, Handler callbackHandler, int connectionTimeOutInSeconds) {
        this.bluetoothDevice = bluetoothDevice;
        this.callbackHandler = callbackHandler;
        this.mOnConnectionTimeoutInSeconds = connectionTimeOutInSeconds;
        this.bonded = new AtomicBoolean(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    // Validates that the callback from the ble server is the current expected operation.
    private boolean validateBleCallback(BleOperation.Type expectedType) {
        final long now = System.currentTimeMillis();
        // Valid only while an operation runs and its type equals the callback's kind.
        boolean valid = currentBleOperation != null && currentBleOperation.getType() == expectedType;

        // -1 when no operation is set; used only for the log line.
        final long executionTime = Optional.ofNullable(currentBleOperation).map(bleOperation -> now - bleOperation.getStartTime()).orElse(-1L);
        DebugExecutor.execute(() -> Log.d(TAG,
                String.format("validateBleCallback. executionTime: %s, Valid: %s,  currentBleOperation: %s, expectedType: %s",
                        executionTime, valid, expectedType, currentBleOperation)));



        return valid;
    }

    /**
     * Counts the attempt and asks for a 247-byte MTU with a 5500 ms timeout. The answer arrives in
     * onMtuChanged. Callers check hasConnection() first because connectedGatt is dereferenced.
     */
    private void requestMtu() {
        mtuRequestCount++;
        doBleOperation(BleOperation.requestMtu(() ->
            connectedGatt.requestMtu(247), 5500));// Request desired Mtu
    }

    /**
     * Receives bond state changes for this device. Bonding pauses the timer and mutes failures.
     * Bonded restarts the current operation's full timeout, not what was left of it. BOND_NONE
     * fails the current command.
     */
    public void onBondStateChanged(int bondState) {

        DebugExecutor.execute(() -> Log.d(TAG, "onBondStateChanged: " + bondState));

        switch (bondState) {
            case BluetoothDevice.BOND_BONDING:
                DebugExecutor.execute(()-> Log.d(TAG, "onBondStateChanged: BOND_BONDING"));

                bonding.set(true);
                bonded.set(false);

                // Stops the running operation's timer so the time spent bonding is not counted
                // against it.
                clearTimeout();
                break;
            case BluetoothDevice.BOND_BONDED:
                DebugExecutor.execute(()->Log.d(TAG, "onBondStateChanged: BOND_BONDED"));

                bonded.set(true);
                bonding.set(false);
                if (currentBleOperation != null) {
                    setTimeout(currentBleOperation.getTimeout());
                }
                break;
            case BluetoothDevice.BOND_NONE:
                DebugExecutor.execute(()-> Log.d(TAG, "onBondStateChanged: BOND_NONE"));

                // Both flags are cleared before failing; otherwise the bonding check would swallow
                // the BONDING_CANCELLED error. The error still applies only while connected.
                bonding.set(false);
                bonded.set(false);
                completeExceptionallyCurrent(
                        new BleException(BleException.Code.BONDING_CANCELLED, 0,
                                "Bonding did not succeed"));
                break;
        }
    }

    boolean isBonded() {
        return bonded.get();
    }

    boolean isBonding() {
        return bonding.get();
    }

    public CompletionStage<BleCommandResult> connect(Context context) {
        // Seconds to milliseconds: the default 15 becomes 15000.
        return connect(context, mOnConnectionTimeoutInSeconds * 1000L);
    }

    public CompletionStage<BleCommandResult> connect(Context context, long connectionTimeOutInMillis) {
        return connect(context, false, connectionTimeOutInMillis);
    }

    /**
     * One budget covers both linking and discovery. Discovery gets what is left: with 15000 ms and
     * a link after 4000 ms, it runs with 11000 ms. If the elapsed time reaches the budget, the
     * value is zero or less and setTimeout arms no timer. The MTU stage has its own 5500 ms
     * timeout.
     */
    public CompletionStage<BleCommandResult> connect(Context context, boolean autoConnect, long connectionTimeOutInMillis) {
        // Completed by onConnectionStateChange via completeCurrent once the link is up.
        awaitingCommand = new CompletableFuture<>();

        // Close gatt before connecting again.
        if (connectedGatt != null) {
            DebugExecutor.execute(()->Log.d(TAG, "Closing gatt before reconnect"));

            closeGatt();
        }
        DebugExecutor.execute(()->Log.d(TAG, "connect isBonded: " + bonded.get()));

        // Armed before connectGatt so a connect with no callback at all is failed by
        // onTimeoutRunnable.
        setTimeout(connectionTimeOutInMillis);

        final long timeStart = System.currentTimeMillis();

        // TRANSPORT_LE forces a low-energy link.
        connectingGatt = bluetoothDevice.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);

        return awaitingCommand.thenCompose(bleCommandResult -> {
            // Each stage swaps in a new future before starting its operation, so its callback
            // completes that one and later calls chain after it.
            awaitingCommand = new CompletableFuture<>();

            final long elapsed = System.currentTimeMillis() - timeStart;
            doBleOperation(BleOperation.discoverServices(() ->
                    connectedGatt.discoverServices(), connectionTimeOutInMillis - elapsed));
            return awaitingCommand;

        }).thenCompose(bleCommandResult -> {
            awaitingCommand = new CompletableFuture<>();
            // Marks this future as the MTU stage so onMtuChanged will act on it.
            futureWaitingForMtu = awaitingCommand;

            // If the link dropped after discovery, the fresh future is returned without starting a
            // request.
            if (!hasConnection()) {
                return awaitingCommand;
            }
            // Resets the retry budget so each connect gets three MTU attempts.
            mtuRequestCount = 0;
            requestMtu();
            return awaitingCommand;
        });
    }


    /**
     * Runs only after the previous command succeeds; an earlier failure passes straight through
     * thenCompose. A failed lookup fails only this command and leaves the gatt open, unlike
     * callback failures. The value arrives in onCharacteristicRead.
     */
    public CompletionStage<BleCommandResult> readCharacteristic(UUID serviceId, UUID characteristicId) {
        return awaitingCommand.thenCompose(bleCommandResult -> {
            awaitingCommand = new CompletableFuture<>();
            try {
                final BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(serviceId, characteristicId);
                if (hasConnection()) {
                    doBleOperation(BleOperation.readOperation(bluetoothGattCharacteristic, () ->
                            connectedGatt.readCharacteristic(bluetoothGattCharacteristic), getGenericBleOperationTimeout()));
                }
            } catch (BleException e) {
                awaitingCommand.completeExceptionally(e);
            }
            return awaitingCommand;
        });
    }

    public CompletionStage<BleCommandResult> writeUINT16Characteristic(UUID serviceId, UUID characteristicId, int value) {
        // Android packs UINT16 little-endian at offset 0, so 0x1234 goes out as 0x34 0x12.
        return writeUIntCharacteristic(serviceId, characteristicId, value, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    private CompletionStage<BleCommandResult> writeUIntCharacteristic(UUID serviceId, UUID characteristicId, int value, int format) {
        return awaitingCommand.thenCompose(bleCommandResult -> {
            awaitingCommand = new CompletableFuture<>();
            try {
                final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
                characteristic.setWriteType(getWriteTypeForCharacteristic(characteristic));
                // Fills the characteristic's value at offset 0, in the given integer format,
                // before the write is queued.
                characteristic.setValue(value, format, 0);
                if (hasConnection()) {
                    doBleOperation(BleOperation.writeOperation(characteristic, () ->
                            connectedGatt.writeCharacteristic(characteristic), getGenericBleOperationTimeout()));
                }
            } catch (BleException e) {
                awaitingCommand.completeExceptionally(e);
            }
            return awaitingCommand;
        });
    }

    /**
     * Same chain as writeUIntCharacteristic, but the bytes are sent as given; completion comes
     * from onCharacteristicWrite.
     */
    public CompletionStage<BleCommandResult> writeBytesCharacteristic(UUID serviceId, UUID characteristicId, ByteArray value) {
        return awaitingCommand.thenCompose(bleCommandResult -> {
            awaitingCommand = new CompletableFuture<>();
            try {
                final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId, characteristicId);
                characteristic.setWriteType(getWriteTypeForCharacteristic(characteristic));
                characteristic.setValue(value.getBytes());
                if (hasConnection()) {
                    doBleOperation(BleOperation.writeOperation(characteristic, () ->
                            connectedGatt.writeCharacteristic(characteristic), getGenericBleOperationTimeout()));
                }
            } catch (BleException e) {
                awaitingCommand.completeExceptionally(e);
            }
            return awaitingCommand;
        });
    }

    /**
     * A characteristic that advertises PROPERTY_WRITE_NO_RESPONSE is written without response even
     * if it also supports acknowledged writes.
     */
    private int getWriteTypeForCharacteristic(BluetoothGattCharacteristic characteristic) {
        final int permissions = characteristic.getProperties();
        // Characteristics that support write without response are written so; all others use the
        // default write type.
        if ((permissions & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else {
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
    }

    /**
     * Two steps: the local setCharacteristicNotification, then a write of the CCC descriptor on
     * the peripheral, finished by onDescriptorWrite. A refused local step fails this command with
     * NOTIFICATION_NOT_ALLOWED without closing the gatt.
     */
    public CompletionStage<BleCommandResult> enableNotifications(UUID serviceId,UUID characteristicId) {
        return awaitingCommand.thenCompose(bleCommandResult -> {
            awaitingCommand = new CompletableFuture<>();
            try {
                final BluetoothGattCharacteristic characteristic = getCharacteristic(serviceId,characteristicId);

                final BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
                if (hasConnection()) {
                    final boolean enableNotification = connectedGatt.setCharacteristicNotification(characteristic, true);
                    if (!enableNotification) {
                        awaitingCommand.completeExceptionally(new BleException(BleException.Code.NOTIFICATION_NOT_ALLOWED,
                                1,
                                "Error creating notification", serviceId, characteristicId
                                ));
                    } else {
                        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        doBleOperation(BleOperation.enableNotificationsOperation(characteristic,
                            () -> connectedGatt.writeDescriptor(bluetoothGattDescriptor), getGenericBleOperationTimeout()));
                    }
                }
            } catch (BleException e) {
                awaitingCommand.completeExceptionally(e);
            }
            return awaitingCommand;
        });
    }

    private long getGenericBleOperationTimeout() {
        // Bonded links get 1500 ms per read, write or descriptor write; unbonded ones get 7500 ms.
        return bonded.get() ? DEFAULT_BLE_OPERATION_TIMEOUT_IN_MILLIS : 5 * DEFAULT_BLE_OPERATION_TIMEOUT_IN_MILLIS;
    }

    private CompletableFuture<BleCommandResult> waitForDisconnectFuture = null;

    /**
     * Replaces any earlier waiter. Only close() completes it; a link loss seen in gattCallback
     * does not.
     */
    public CompletableFuture<BleCommandResult> waitForDisconnect(){
        waitForDisconnectFuture = new CompletableFuture<>();
        return waitForDisconnectFuture;
    }

    // Stops ongoing timeout.
    private void clearTimeout() {
        callbackHandler.removeCallbacks(onTimeoutRunnable);
    }

    // Sets or resets the operation timeout.
    private void setTimeout(long time) {
        DebugExecutor.execute(()-> Log.d(TAG, "Setting timeout: " + time));
        clearTimeout();

        if (time > 0) {
            callbackHandler.postDelayed(onTimeoutRunnable, time);
        }
    }

    /**
     * The timer is armed and currentBleOperation set before run(), so even a callback that arrives
     * at once is matched and timed.
     */
    private void doBleOperation(final BleOperation bleOperation) {
        DebugExecutor.execute(()-> Log.d(TAG, "doBleOperation: " + bleOperation));

        setTimeout(bleOperation.getTimeout());
        currentBleOperation = bleOperation;
        bleOperation.run();
    }

    private void completeCurrent(BleCommandResult bleCommandResult) {
        completeCurrentWithDelay(bleCommandResult, 0);
    }

    /**
     * Completion is posted to callbackHandler, so stages chained on awaitingCommand run on its
     * thread. Without a connection nothing completes and the timer is left running, so
     * onTimeoutRunnable ends the command instead.
     */
    private void completeCurrentWithDelay(BleCommandResult bleCommandResult, long delay) {
        if (hasConnection()) {
            bleCommandResultRunnable = () -> {
               awaitingCommand.complete(bleCommandResult);
            };
            // Stops the timer now, before the posted completion runs, so a delay such as the 50 ms
            // after MTU cannot trip it.
            clearTimeout();
            if (delay > 0) {
                callbackHandler.postDelayed(bleCommandResultRunnable, delay);
            } else {
                callbackHandler.post(bleCommandResultRunnable);
            }
        }
    }

    private void completeExceptionallyCurrent(final BleException bleException) {

        DebugExecutor.execute(()-> Log.d(TAG, "BleException: " + bleException.getCode() + " status: " + bleException.getBleStatus()));
        completeExceptionallyCurrent(bleException, false);
    }

    /**
     * Muted entirely while bonding. Unforced failures act only while connected, and closeGatt
     * clears the connection, so only the first unforced failure per link is reported. Timeouts
     * pass force and always act.
     */
    private void completeExceptionallyCurrent(final BleException bleException, boolean force) {
        if (bonding.get()) {
            DebugExecutor.execute(()->Log.d(TAG, "is bonding, exception ignored"));
            return;
        }

        if (hasConnection() || force) {

            // Closing first also cancels the timer and any pending success runnable, so the
            // command cannot be completed both ways.
            closeGatt();
            callbackHandler.post(() -> {
                awaitingCommand.completeExceptionally(bleException);
            });
            // The waits for notifications are not awaitingCommand; without the link they would
            // never end.
            synchronized (characteristicsChanged) {
                // Buffered values in characteristicsChanged are kept; only the waiters are failed
                // and dropped.
                futuresWaitingForCharacteristicChanges.values().forEach(future ->
                        callbackHandler.post(() -> future.completeExceptionally(bleException)));
                futuresWaitingForCharacteristicChanges.clear();
            }
        }
    }

    /**
     * Needs service discovery to have finished. Throws DISCONNECTED without a link, and
     * UNKNOWN_SERVICE_ID or UNKNOWN_CHARACTERISTIC_ID when the lookup misses.
     */
    private BluetoothGattCharacteristic getCharacteristic(final UUID serviceId, final UUID characteristicId) throws BleException {
        if (hasConnection()) {
            final BluetoothGattService service = connectedGatt.getService(serviceId);
            if (service == null) {
                throw new BleException(BleException.Code.UNKNOWN_SERVICE_ID, 0, "", serviceId, characteristicId);
            }
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
            if (characteristic == null) {
                throw new BleException(BleException.Code.UNKNOWN_CHARACTERISTIC_ID, 0, "", serviceId, characteristicId);
            }
            return characteristic;
        }
        throw new BleException(BleException.Code.DISCONNECTED, 0, "", serviceId, characteristicId);
    }




    /**
     * Public teardown: closes both gatts and reports ON_DISCONNECTED to a disconnect waiter.
     * awaitingCommand is left as it is.
     */
    public void close() {
        closeGatt();

        if (waitForDisconnectFuture != null){
            waitForDisconnectFuture.complete(BleCommandResult.createConnectionResult(BleCommandResult.Type.ON_DISCONNECTED));
            waitForDisconnectFuture = null;
        }
    }

    /**
     * Can be called repeatedly, since both fields end null. The pending completion and timer go
     * first so neither fires against a closed gatt. connectingGatt is closed only when it is a
     * different object, so one gatt is never closed twice.
     */
    private void closeGatt() {
        if (bleCommandResultRunnable != null) {
            callbackHandler.removeCallbacks(bleCommandResultRunnable);
        }

        clearTimeout();
        if (connectingGatt != null && connectingGatt != connectedGatt) {
            connectingGatt.close();
        }
        connectingGatt = null;
        if (connectedGatt != null) {
            connectedGatt.close();
            connectedGatt = null;
        }
    }

    public boolean hasConnection() {
        // Stays true after a disconnect callback until closeGatt runs, which bonding can delay.
        return connectedGatt != null;
    }

    // Characteristic changes received outside of requests are stored until they are asked for.
    public CompletionStage<BleCommandResult> waitForCharacteristic(UUID characteristicId){


        // The same lock as onCharacteristicChanged, which can run on another thread, so a
        // notification cannot slip between the check and the registration.
        synchronized (characteristicsChanged) {
            // Removing it means each buffered notification is handed out once.
            BluetoothGattCharacteristic characteristic = characteristicsChanged.remove(characteristicId);

            // check if data has been received previously
            if (characteristic != null) {
                BleCommandResult result = BleCommandResult.createCharacteristicResult(characteristic, BleCommandResult.Type.ON_CHARACTERISTIC_CHANGED);
                return CompletableFuture.completedFuture(result);
            }

            // check if command has finished
            if (awaitingCommand.isDone()) {

                // if command is done, then we setup a new future for the characteristic.
                CompletableFuture<BleCommandResult> result = new CompletableFuture<>();
                // This waiter is not awaitingCommand, so later operations do not queue behind the
                // notification.
                futuresWaitingForCharacteristicChanges.put(characteristicId, result);

                return result;
            } else {

                // if command isn't done, then we wait for it to be done before continuing
                return awaitingCommand.thenCompose(bleCommandResult -> {
                    // Here the wait itself becomes awaitingCommand, so operations issued
                    // afterwards run only once the notification arrives or a failure ends it.
                    awaitingCommand = new CompletableFuture<>();

                    synchronized (characteristicsChanged) {
                        // we check again if the characteristicChanged has been added in the meantime
                        BluetoothGattCharacteristic characteristicValue = characteristicsChanged.remove(characteristicId);
                        if (characteristicValue != null) {
                            BleCommandResult result = BleCommandResult.createCharacteristicResult(characteristicValue, BleCommandResult.Type.ON_CHARACTERISTIC_CHANGED);
                            awaitingCommand.complete(result);
                        } else {

                            // no stored characteristic change received, so we register the waiting future.
                            futuresWaitingForCharacteristicChanges.put(characteristicId, awaitingCommand);
                        }
                    }
                    return awaitingCommand;
                });
            }
        }
    }

    /**
     * Drops an unclaimed notification so the next wait sees only values that arrive later.
     */
    public void clearCharacteristicsChanged(UUID characteristicsId) {
        synchronized (characteristicsChanged) {
            characteristicsChanged.remove(characteristicsId);
        }
    }



    /**
     * Handed to connectGatt. Every callback except connection state and characteristic change is
     * first checked against currentBleOperation.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugExecutor.execute(() -> Log.d(TAG, String.format("onConnectionStateChange: status: %s, newState: %s", status, newState)));

            // Any non-success status fails the command as CONNECTION_STATE_CHANGE_ERROR, whatever
            // newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Set before completeCurrent, because completeCurrent completes nothing
                    // without a connection.
                    connectedGatt = gatt;
                    completeCurrent(BleCommandResult.createConnectionResult(BleCommandResult.Type.ON_CONNECTED));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect fails the command only while still connected and not
                    // bonding.
                    completeExceptionallyCurrent(
                            new BleException(BleException.Code.DISCONNECTED, status, "onConnectionStateChange")
                    );
                }
            } else {
                completeExceptionallyCurrent(new BleException(
                        BleException.Code.CONNECTION_STATE_CHANGE_ERROR, status, "onConnectionStateChange")
                );
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Completes connect()'s discovery stage, after which the MTU stage starts.
            if (!validateBleCallback(BleOperation.Type.DISCOVER_SERVICES)) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                completeCurrent(BleCommandResult.createConnectionResult(BleCommandResult.Type.ON_SERVICE_DISCOVERED));
            } else {
                completeExceptionallyCurrent(
                        new BleException(BleException.Code.SERVICE_DISCOVER_FAIL, status, "onServicesDiscovered")
                );
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (!validateBleCallback(BleOperation.Type.REQUEST_MTU)) {
                return;
            }

            DebugExecutor.execute(()->Log.d(TAG, "onMtuChanged mtu: " + mtu + " status: " + status));


            // Acts only for connect()'s MTU stage; with no stage waiting, the result is ignored.
            if (futureWaitingForMtu != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Cleared on success so any later MTU callback is ignored.
                    futureWaitingForMtu = null;
                    // Completes after a short delay following the Mtu negotiation.

                    completeCurrentWithDelay(BleCommandResult.createConnectionResult(BleCommandResult.Type.ON_MTU_CHANGED), 50);
                } else {

                    // Retries only while connected and under three attempts; each retry restarts
                    // the 5500 ms timer through doBleOperation.
                    if (connectedGatt != null && mtuRequestCount < 3) {
                        DebugExecutor.execute(()-> Log.d(TAG,"requestMtu Failed. Lets try again mtuRequestCount: " + mtuRequestCount) );
                        requestMtu();
                    } else {
                        completeExceptionallyCurrent(
                                new BleException(BleException.Code.MTU_CHANGE_FAILED, status, "onMtuChanged")
                        );
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!validateBleCallback(BleOperation.Type.READ_CHARACTERISTIC)) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                completeCurrent(BleCommandResult.createCharacteristicResult(characteristic, BleCommandResult.Type.ON_CHARACTERISTICS_READ));
            } else {
                completeExceptionallyCurrent(
                        new BleException(BleException.Code.READ_CHARACTERISTIC_FAIL, status, null)
                );
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!validateBleCallback(BleOperation.Type.WRITE_CHARACTERISTIC)) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                completeCurrent(BleCommandResult.createCharacteristicResult(characteristic, BleCommandResult.Type.ON_CHARACTERISTICS_WRITE));
            } else {
                // Looks up the failing characteristic by UUID to pick the outcome and name it in
                // the error.
                final DialoqService.Characteristic dialoqCharacteristic = DialoqService.Characteristic.getByUUID(characteristic.getUuid());
                if (DialoqService.Characteristic.REQUEST_TOKEN == dialoqCharacteristic) {
                    // A failed REQUEST_TOKEN write is reported as a result instead of an error.
                    completeCurrent(BleCommandResult.createCharacteristicResult(characteristic, BleCommandResult.Type.ON_CHARACTERISTICS_WRITE_FAILED));
                } else {
                    completeExceptionallyCurrent(
                            new BleException(BleException.Code.WRITE_CHARACTERISTIC_FAILS, status, "dialoqCharacteristic: " + dialoqCharacteristic)
                    );
                }
            }
        }

        // It is possible that a characteristic value is received before we ask for it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized (characteristicsChanged) {
                // Not checked against currentBleOperation, since notifications come at any time. A
                // waiter gets the value; otherwise it is buffered, replacing an unclaimed earlier
                // value for the same UUID.
                CompletableFuture<BleCommandResult> waitingFuture = futuresWaitingForCharacteristicChanges.remove(characteristic.getUuid());
                if (waitingFuture != null) {
                    callbackHandler.post(() -> {
                        // Posted like other completions, so the waiter's stages run on
                        // callbackHandler's thread.
                        waitingFuture.complete(BleCommandResult.createCharacteristicResult(characteristic, BleCommandResult.Type.ON_CHARACTERISTIC_CHANGED));
                    });
                } else {
                    characteristicsChanged.put(characteristic.getUuid(), characteristic);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Finishes enableNotifications; a failed descriptor write closes the gatt like other
            // callback failures.
            if (!validateBleCallback(BleOperation.Type.ENABLE_NOTIFICATIONS)) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                completeCurrent(BleCommandResult.createDescriptorResult(descriptor, BleCommandResult.Type.ON_DESCRIPTOR_WRITE));
            } else {
                completeExceptionallyCurrent(
                        new BleException(BleException.Code.WRITE_DESCRIPTOR_FAILED, status, null)
                );
            }
        }
    };



}
