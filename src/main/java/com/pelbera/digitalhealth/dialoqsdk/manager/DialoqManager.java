/*
 * Coordinates Bluetooth scanning, device registration and local storage of Dialoq devices. Each
 * call or event becomes an action dispatched to the shared model store, whose reducer builds the
 * new state that subscribers receive. Construction does four things: it subscribes a consumer that
 * persists changed registered devices, seeds the Bluetooth state, starts loading stored devices on
 * a worker, and registers receivers for adapter and bond-state broadcasts. Public calls first look
 * the device up in the current model snapshot and throw UNKNOWN_DEVICE when it is absent. Store
 * writes run through Worker.run and report back by dispatching success or error actions.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DebugExecutor;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqScannerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.Manager;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScanner;
import com.pelbera.digitalhealth.dialoqsdk.thread.Worker;
import com.pelbera.digitalhealth.dialoqsdk.thread.WorkerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError.Code.FAILED_DELETING_ALL_LOCAL_STORAGE;
import static com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError.Code.FAILED_DELETING_DEVICE;
import static com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError.Code.SAVE_DEVICE_ERROR;
import static com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError.Code.UNKNOWN_DEVICE;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.LOADING_REGISTERED_DEVICES;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.SCANNING_FOR_UNREGISTERED_DEVICES;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createBluetoothChanged;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createDeleteRegisterDevice;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createDeleteRegisterDeviceSucceeded;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createDialoqManagerError;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createGenericDialoqManagerError;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createNewScannerState;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createOnNewKey;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createRegisterDevice;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createRegisterDeviceSucceeded;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createRegisteredDevicesLoaded;
import static com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAction.createSynchronizationModeChanged;

/**
 * <p>DialoqManager provides the API to the Dialoq SDK.</p><br/>
 * <p>State changes are dispatched to the model store and delivered to subscribers. Operations on
 * the local store run on a worker and report their success/error result through a
 * WorkerCallback, possibly on a different thread.
 * </p>
 *
 */
class DialoqManager implements Manager, DialoqScanner.DialoqSearchCallback {
    private static final String TAG = DialoqManager.class.getSimpleName();

    //Device name
    private static final String DIALOQ_DEVICE_NAME_PREFIX = "Dialoq";
    private static final String MINIMUM_SUPPORTED_FIRMWARE_VERSION = "18";

    /**
     * Taken from context.getApplicationContext() in the constructor, so the receivers and scanner
     * calls never hold on to the caller's possibly shorter-lived context.
     */
    private final Context mApplicationContext;
    /**
     * Persistent device store. Reads and writes go through Worker.run, except hasChanged, which
     * saveChangedDevices calls directly.
     */
    private final StoreManager<StoredDialoqDevice> mStoreManager;
    private final DialoqScanner mDialoqScanner;
    private final SynchronizationManager mSynchronizationManager;
    /**
     * Every state change made here goes through dispatch, which applies it later on the store's
     * thread. A getStateImpl call right after a dispatch may therefore still return the old state.
     */
    private final DialoqModelStore mDialoqModelStore;

    /**
     * Uses the process-wide model store and synchronization manager instances.
     */
    DialoqManager(DialoqScanner dialoqScanner, StoreManager<StoredDialoqDevice> storeManager, Context context) {
        this(dialoqScanner, storeManager, context, DialoqModelStore.getDialoqModelStore(), SynchronizationManager.getInstance());
    }

    /**
     * initialize() runs last and uses every field, so all assignments must come before it.
     */
    DialoqManager(DialoqScanner dialoqScanner,
                  StoreManager<StoredDialoqDevice> storeManager,
                  Context context,
                  DialoqModelStore dialoqModelStore,
                  SynchronizationManager synchronizationManager) {
        mStoreManager = storeManager;
        mDialoqScanner = dialoqScanner;
        mApplicationContext = context.getApplicationContext();
        mDialoqModelStore = dialoqModelStore;
        mSynchronizationManager = synchronizationManager;
        initialize();
    }

    /**
     * Order matters. The subscriber is added before any dispatch so it sees every later change to
     * the registered list, and subscribe also hands it the current state at once. The real
     * Bluetooth state is dispatched before loading starts, and the receivers are registered last.
     */
    private void initialize() {
        // Writes happen only when the reducer flags the registered list as changed, so unrelated
        // state updates cause no store access.
        Consumer<DialoqSdkModel> dialoqSdkModelConsumer = dialoqSdkModel -> {
            if (dialoqSdkModel.isRegisteredDialoqDeviceListChanged())
                saveChangedDevices();
        };

        mDialoqModelStore.subscribe(dialoqSdkModelConsumer);
        // The store's starting Bluetooth value may not match the adapter, so the scanner's reading
        // is dispatched first.
        mDialoqModelStore.dispatch(createBluetoothChanged(mDialoqScanner.getBluetoothState(mApplicationContext)));

        loadRegisteredDevices();
        mApplicationContext.registerReceiver(mBluetoothStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mApplicationContext.registerReceiver(mBondStateChangedReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Every bond change of a registered device reaches the synchronization manager, including
     * BONDING and ERROR values, which the receiver does not dispatch to the store.
     */
    private void onBondStateChanged(BluetoothDevice bluetoothDevice, int bondState) {
        DebugExecutor.execute(() -> Log.d(TAG, "onBondStateChanged: " + bondState));
        mSynchronizationManager.onBondStateChanged(bluetoothDevice, bondState);
    }

    /**
     * Scans for Dialoq devices in range when the SDK is ready.
     *
     * @throws BleError in case unrecoverable problems occur.
     */
    @Override
    public void startScan() throws BleError {
        // Any state other than READY makes the call a silent no-op; callers get no error.
        if (mDialoqModelStore.getState().getState() != DialoqSdkModel.State.READY)
            return;


        // The pattern accepts any name starting with the prefix. The searching action is
        // dispatched only when scanForDialoqDevices returns true.
        if (mDialoqScanner.scanForDialoqDevices(mApplicationContext, "^" + DIALOQ_DEVICE_NAME_PREFIX + ".*", this))
            mDialoqModelStore.dispatch(SCANNING_FOR_UNREGISTERED_DEVICES);
    }

    /**
     * Scans for the Dialoq device whose name ends with the given id when the SDK is ready.
     *
     * @param hrid id of the Dialoq device
     * @throws BleError in case unrecoverable problems occur.
     */
    @Override
    public void startScan(String hrid) throws BleError {
        if (mDialoqModelStore.getState().getState() != DialoqSdkModel.State.READY)
            return;

        // For hrid "A1" the pattern is ^Dialoq.*A1$, so only names ending in the id match. hrid is
        // inserted without quoting, so any regex characters in it act as pattern syntax.
        if (mDialoqScanner.scanForDialoqDevice(mApplicationContext, "^" + DIALOQ_DEVICE_NAME_PREFIX + ".*" + hrid + "$", this))
            mDialoqModelStore.dispatch(SCANNING_FOR_UNREGISTERED_DEVICES);
    }

    /**
     *
     * @return Lowest supported firmware version.
     */
    @Override
    public String getMinimumSupportedFirmwareVersion() {
        return MINIMUM_SUPPORTED_FIRMWARE_VERSION;
    }

    /**
     * The public device's id is used as the lookup key, the same key the receiver passes as a
     * Bluetooth address.
     */
    private RegisteredDialoqBleDevice getRegisteredDialoqBleDevice(RegisteredDialoqDevice dialoqDevice) throws DialoqManagerError {
        return getRegisteredDialoqBleDevice(dialoqDevice.getId());
    }

    /**
     * Reads the current snapshot and turns NoDeviceException into DialoqManagerError
     * UNKNOWN_DEVICE, the error every public method here reports for an unregistered device.
     */
    private RegisteredDialoqBleDevice getRegisteredDialoqBleDevice(String address) throws DialoqManagerError {
        DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();
        try {
            return dialoqSdkModel.getRegisteredDialoqBleDeviceList().getDialoqDevice(address);
        } catch (NoDeviceException e) {
            throw new DialoqManagerError(UNKNOWN_DEVICE);
        }
    }

    /**
     * Sets the decryption key for the specified registered Dialoq device.
     *
     * @param dialoqDevice device for which the new key will be created
     * @param key  the key bytes
     * @throws DialoqManagerError when a device is used which is not registered to the Dialoq SDK
     */
    @Override
    public void setDecryptionKey(RegisteredDialoqDevice dialoqDevice, byte[] key) throws DialoqManagerError {
        // The lookup comes first, so an unknown device throws before any cipher is built.
        RegisteredDialoqBleDevice registeredDialoqDevice = getRegisteredDialoqBleDevice(dialoqDevice);
        // The cipher is attached to the device by the reducer when the action is processed, not
        // here.
        DialoqCipher newDialoqCipher = new DialoqCipher(ByteArray.of(key));
        mDialoqModelStore.dispatch(createOnNewKey(registeredDialoqDevice, newDialoqCipher));
    }

    /**
     * Stops any Bluetooth scans.
     * @throws BleError in case there is Bluetooth problems
     */
    @Override
    public void stopScan() throws BleError {
        mDialoqScanner.stopScan(mApplicationContext);
    }

    /**
     * Starts a manual synchronization of the given registered device.
     * The request is ignored while the SDK is initializing.
     *
     * @param dialoqDevice device to synchronize
     * @throws BleError in case there is Bluetooth problems
     * @throws DialoqManagerError when a device is used which is not registered to the Dialoq SDK
     */
    @Override
    public void synchronize(RegisteredDialoqDevice dialoqDevice) throws BleError, DialoqManagerError {
        // Unlike startScan, only INITIALIZING blocks this call; every other state lets it through.
        DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();
        if (dialoqSdkModel.getState() == DialoqSdkModel.State.INITIALIZING)
            return;

        RegisteredDialoqBleDevice registeredDialoqDevice = getRegisteredDialoqBleDevice(dialoqDevice);
        // Manual synchronization goes straight to the synchronization manager, bypassing the model
        // store.
        mSynchronizationManager.synchronizeDeviceManual(registeredDialoqDevice);
    }

    /**
     * Changes the synchronization mode of the given registered device.
     *
     * @param dialoqDevice       Dialoq device subject to be changed.
     * @param synchronizationMode New mode type.
     * @throws DialoqManagerError when a device is used which is not registered to the Dialoq SDK
     */
    @Override
    public void setSynchronizationMode(RegisteredDialoqDevice dialoqDevice,
                                       RegisteredDialoqDevice.SynchronizationMode synchronizationMode) throws DialoqManagerError {
        RegisteredDialoqBleDevice registeredDialoqDevice = getRegisteredDialoqBleDevice(dialoqDevice);
        mDialoqModelStore.dispatch(createSynchronizationModeChanged(registeredDialoqDevice, synchronizationMode));
    }

    /**
     * Subscribes to the asynchronous model changes that the SDK can trigger.
     *
     * @param consumer consumer
     */
    @Override
    public void subscribe(Consumer<DialoqSdkModel> consumer) {
        // The consumer receives the current state immediately and then each later change, all on
        // the main thread.
        mDialoqModelStore.subscribe(consumer);
    }

    @Override
    public void unsubscribe(Consumer<DialoqSdkModel> consumer) {
        mDialoqModelStore.unsubscribe(consumer);
    }

    /**
     * The device must be in the current unregistered list. The register action is dispatched at
     * once and the device is persisted on a worker. Only after the write succeeds is the success
     * action dispatched and the caller's callback run. A write error goes to the callback only and
     * is not dispatched to the store.
     */
    @Override
    public void register(UnregisteredDialoqDevice unregisteredDialoqDevice, WorkerCallback<Void> callback)
            throws DialoqManagerError {
        DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();
        UnregisteredDialoqDevice actual;
        try {
            // The snapshot's instance, not the caller's argument, supplies the address and data
            // for the stored record.
            actual = dialoqSdkModel.getUnregisteredDialoqDeviceList().getDialoqDevice(unregisteredDialoqDevice.getId());
        } catch (NoDeviceException e) {
            throw new DialoqManagerError(UNKNOWN_DEVICE);
        }

        // This dispatches the caller's object, while the record below is built from the looked-up
        // one.
        mDialoqModelStore.dispatch(createRegisterDevice(unregisteredDialoqDevice));

        // Bond state is read from the scanner now, so the stored record reflects bonding at the
        // moment of registration.
        RegisteredDialoqBleDevice registeredDevice = new RegisteredDialoqBleDevice(actual,
                                                                                   mDialoqScanner.getBondState(mApplicationContext, actual.getId()));

        // The write runs off the calling thread, and the callback may arrive on another thread.
        Worker.run(voids -> {
            mStoreManager.updateRegisteredDevice(registeredDevice.getStoredDialoqDevice());
            return null;
        }, new WorkerCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                mDialoqModelStore.dispatch(createRegisterDeviceSucceeded(registeredDevice));
                callback.onSuccess(aVoid);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * The delete action is dispatched before the store is touched, so the model shows the removal
     * while the write is still running. A failed write is reported only as a
     * FAILED_DELETING_DEVICE store error; the model is not restored.
     */
    @Override
    public void deleteRegisteredDevice(RegisteredDialoqDevice device) throws DialoqManagerError {
        DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();
        RegisteredDialoqDevice registeredDialoqDevice;
        try {
            registeredDialoqDevice = dialoqSdkModel.getRegisteredDialoqDeviceList().getDialoqDevice(device.getId());
        } catch (NoDeviceException e) {
            throw new DialoqManagerError(UNKNOWN_DEVICE);
        }

        mDialoqModelStore.dispatch(createDeleteRegisterDevice(registeredDialoqDevice));

        Worker.run(voids -> {
                       mStoreManager.deleteRegisteredDevice(registeredDialoqDevice.getId());
                       return null;
                   },
                   new WorkerCallback<Void>() {
                       @Override
                       public void onSuccess(Void aVoid) {
                           mDialoqModelStore.dispatch(createDeleteRegisterDeviceSucceeded(registeredDialoqDevice));
                       }

                       @Override
                       public void onError(Throwable throwable) {
                           mDialoqModelStore.dispatch(createGenericDialoqManagerError(
                                   new DialoqManagerError(
                                           FAILED_DELETING_DEVICE, "Error deleting device", throwable)));
                       }
                   });
    }

    /**
     * Only STATE_ON and STATE_OFF are dispatched; transitional states such as STATE_TURNING_ON
     * return early. On STATE_ON the bond refresh is dispatched before the Bluetooth change, and
     * the store's single thread keeps that order.
     */
    final BroadcastReceiver mBluetoothStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF, so it is handled as Bluetooth off.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        updateBondState();
                        break;
                    default:
                        return;
                }

                mDialoqModelStore.dispatch(DialoqAction.createBluetoothChanged(state));
            }
        }
    };

    /**
     * Handles bond changes for registered devices only. An unknown address makes the lookup throw,
     * and the catch drops the broadcast.
     */
    final BroadcastReceiver mBondStateChangedReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            DebugExecutor.execute(() -> Log.d("BOND", "mBondStateChangedReceiver"));

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The default ERROR matches neither bonded nor none, so it is only forwarded to
                // the synchronization manager.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                if (bluetoothDevice == null) {
                    return;
                }
                try {
                    RegisteredDialoqBleDevice registeredDialoqBleDevice = getRegisteredDialoqBleDevice(bluetoothDevice.getAddress());
                    // Only the final BONDED and NONE states update the model; BONDING is skipped
                    // here but still forwarded below.
                    if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE) {
                        mDialoqModelStore.dispatch(DialoqAction.createOnBondStateChanged(registeredDialoqBleDevice, bondState));
                    }
                    onBondStateChanged(bluetoothDevice, bondState);
                } catch (DialoqManagerError ignored) {
                }

            }
        }
    };

    /**
     * Rebuilds each registered device with the scanner's current bond state and dispatches the
     * whole list as a loaded action, the same action loadRegisteredDevices uses. It reads the
     * snapshot at call time, so a dispatch still queued is not reflected.
     */
    private void updateBondState() {

        List<RegisteredDialoqBleDevice> bleDevices = new ArrayList<>();
        mDialoqModelStore.getStateImpl().getRegisteredDialoqBleDeviceList().getDialoqDevices()
                .forEach(registeredDialoqBleDevice ->
                                 bleDevices.add(new RegisteredDialoqBleDeviceBuilder(registeredDialoqBleDevice)
                                                        .setBondState(mDialoqScanner.getBondState(mApplicationContext, registeredDialoqBleDevice.getId()))
                                                        .createRegisteredDialoqBleDevice())
                );
        mDialoqModelStore.dispatch(createRegisteredDevicesLoaded(bleDevices));
    }

    /**
     * Marks the model as loading, reads stored devices on a worker, attaches each device's current
     * bond state and dispatches the list. An empty store yields an empty-list dispatch. A read
     * failure dispatches an action coded FAILED_LOADING_REGISTERED_DEVICES.
     */
    @Override
    public void loadRegisteredDevices() {
        mDialoqModelStore.dispatch(LOADING_REGISTERED_DEVICES);
        Worker.run(voids -> mStoreManager.getRegisteredDevices(),
                   new WorkerCallback<List<StoredDialoqDevice>>() {
                       @Override
                       public void onSuccess(List<StoredDialoqDevice> storedDialoqDevices) {
                           List<RegisteredDialoqBleDevice> bleDevices = new ArrayList<>();
                           storedDialoqDevices.forEach(storedDialoqDevice -> {
                               RegisteredDialoqBleDevice registeredDialoqBleDevice = storedDialoqDevice.getRegisteredDialoqBleDevice();
                               bleDevices.add(
                                       new RegisteredDialoqBleDeviceBuilder(registeredDialoqBleDevice)
                                               .setBondState(mDialoqScanner.getBondState(mApplicationContext, registeredDialoqBleDevice.getId()))
                                               .createRegisteredDialoqBleDevice()
                               );
                           });
                           mDialoqModelStore.dispatch(createRegisteredDevicesLoaded(bleDevices));
                       }

                       @Override
                       public void onError(Throwable throwable) {
                           mDialoqModelStore.dispatch(createDialoqManagerError(
                                   DialoqAction.Code.FAILED_LOADING_REGISTERED_DEVICES,
                                   new DialoqManagerError(DialoqManagerError.Code.FAILED_LOADING_REGISTERED_DEVICES, "ERROR loading registered devices", throwable)));
                       }
                   });
    }

    /**
     * DialoqScanner calls this method when ever it detects a new Dialoq candidate
     *
     * @param dialoqDevice the new Dialoq device
     */
    @Override
    public void onDialoqCandidateFound(DialoqDevice dialoqDevice) {
        DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();

        // Devices that are already registered are dropped, so scans only add unregistered entries.
        // Repeated sightings of the same unregistered device are dispatched each time.
        if (!dialoqSdkModel.getRegisteredDialoqDeviceList().contains(dialoqDevice.getId()))
            mDialoqModelStore.dispatch(
                    DialoqAction.createNewUnregisteredDialoqBleDevice(
                            new UnregisteredDialoqBleDevice(dialoqDevice)));
    }

    /**
     * DialoqScanner calls this method when ever the scan has finished.
     */
    @Override
    public void onSearchDone() {
    }

    /**
     * DialoqScanner calls this method when ever the scanner fail
     */
    @Override
    public void onDialoqScannerError(DialoqScannerError error) {
        // The scanner error is attached to a generic manager error with a fixed message.
        mDialoqModelStore.dispatch(createGenericDialoqManagerError(
                new DialoqManagerError("Scanning failed", error)));
    }

    /**
     * DialoqScanner calls this method when the state is changed
     *
     * @param state new scanner state
     */
    @Override
    public void onNewScannerState(DialoqScanner.State state) {
        mDialoqModelStore.dispatch(createNewScannerState(state));
    }

    /**
     * Delete all devices in the local store and reload the registered devices
     */
    @Override
    public void deleteAll() {
        // On success the manager reloads from the emptied store rather than dispatching a clear
        // action, so the model passes through the loading state before the empty list arrives.
        Worker.run(voids -> {
                       mStoreManager.deleteAll();
                       return null;
                   },
                   new WorkerCallback<Void>() {
                       @Override
                       public void onSuccess(Void aVoid) {
                           loadRegisteredDevices();
                       }

                       @Override
                       public void onError(Throwable throwable) {
                           // The message is empty; the code and the throwable carry the detail.
                           mDialoqModelStore.dispatch(createGenericDialoqManagerError(
                                   new DialoqManagerError(FAILED_DELETING_ALL_LOCAL_STORAGE, "", throwable)));
                       }
                   });
    }

    /**
     * Called from the store subscriber, which the store runs on the main thread, so hasChanged
     * runs there too. Only devices that hasChanged reports as different are written, each in its
     * own worker job.
     */
    private void saveChangedDevices() {
        mDialoqModelStore.getStateImpl().getRegisteredDialoqBleDeviceList().getDialoqDevices()
                .forEach(registeredDialoqBleDevice -> {
                    if (mStoreManager.hasChanged(registeredDialoqBleDevice.getId(), registeredDialoqBleDevice.getStoredDialoqDevice()))
                        onStoredValuesChanged(registeredDialoqBleDevice);
                });
    }

    /**
     * Writes one device. Success is silent, and failure dispatches a SAVE_DEVICE_ERROR error.
     */
    void onStoredValuesChanged(RegisteredDialoqBleDevice device) {

        Worker.run(voids -> {
                       mStoreManager.updateRegisteredDevice(device.getStoredDialoqDevice());
                       return null;
                   },
                   new WorkerCallback<Void>() {
                       @Override
                       public void onSuccess(Void aVoid) {
                       }

                       @Override
                       public void onError(Throwable throwable) {
                           mDialoqModelStore.dispatch(createGenericDialoqManagerError(
                                   new DialoqManagerError(SAVE_DEVICE_ERROR, "", throwable)));
                       }
                   });
    }

}
