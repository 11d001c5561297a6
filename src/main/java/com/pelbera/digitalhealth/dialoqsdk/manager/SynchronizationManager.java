package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceList;
import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqScannerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScanner;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScannerBle;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BlePeripheral;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * SynchronizationManager keeps track of numbers activities started and
 * decides when the application foreground scanning should be setup
 * and whether the synchronization of Bluetooth devices can be done manually or
 * must be postponed until the initialization of the SDK is done.
 * The class is only available internally in the SDK.
 */
class SynchronizationManager {

    /**
     * We keep the SynchronizationManager as a singleton instance
     */
    private static volatile SynchronizationManager instance = null;

    /**
     * Every application that uses the SDK must invoke this static method during the onCreate callback for the
     * application.
     * @param application       the application
     * @param notificationProvider provides the notification for the foreground service
     */
    static void createInstance(final Application application, final DialoqSdkApplication.NotificationProvider notificationProvider) {
        // The whole check-and-create runs under the class lock, so concurrent calls create and
        // bootstrap at most one instance, and any later call does nothing.
        synchronized (SynchronizationManager.class) {
            if (instance == null) {
                instance = new SynchronizationManager(application.getApplicationContext(), notificationProvider);
                instance.bootstrap(application);
            }
        }
    }

    /**
     * Throws until createInstance has run, so SDK code reached before Application.onCreate fails
     * instead of working on a missing manager.
     */
    static SynchronizationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SynchronizationManager has not been boot strapped during application creation.");
        }
        return instance;
    }

    /**
     * We keep track of numbers of activities created and started to know, when they are visible or not to the user
     * activity 1.onCreate -> created == 1
     * activity 2.onCreate -> created == 2
     * activity 2.onStart -> started == 1, visible = true
     * Go to Home
     * activity 2.onStop -> started == 0, visible = false
     * activity2.finish
     * activity2.onDestroy -> created == 1
     * <p>
     * For instance awaken from bluetooth discovery
     * activity3.onCreate -> created == 2
     * here started == 0
     * activity3.onStart -> started == 1, visible == true
     */
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Only this counter decides whether the scanner may be set up. Destroying an
                    // activity lowers it again.
                    mCountCreated++;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Starts and stops go through counters on the manager, so that only the
                    // transitions between zero and one change visibility.
                    SynchronizationManager.this.onActivityStarted();
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    SynchronizationManager.this.onActivityStopped();
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    mCountCreated--;
                }
            };

    /**
     * The receiver registers for any DialoqSdkModel changes with the DialoqSdkModelStore
     * When any model change is dispatched this callback is called to compare the list of
     * registered Bluetooth devices with the previous state of devices possible to background sync with.
     */
    final Consumer<DialoqSdkModel> mDialoqSdkModelConsumer = new Consumer<DialoqSdkModel>() {

        private boolean bluetoothChangedToEnabled(final DialoqSdkModel newState) {
            return newState.isBluetoothStateChanged()
                    && newState.getBluetoothState() == DialoqSdkModel.BluetoothState.ENABLED;
        }

        // Runs on every model change. Any device whose synchronize call was deferred during
        // initialization is handled here once the model reports another state.
        @Override
        public void accept(DialoqSdkModel dialoqSdkModel) {
            // In case the SDK isn't initialized getRegisteredDialoqDeviceList returns null
            final DialoqDeviceList<? extends RegisteredDialoqDevice> registeredDeviceList = dialoqSdkModel.getRegisteredDialoqDeviceList();
            // Without a registered list nothing changes. Pending devices stay queued and the
            // stored IDs are kept.
            if (registeredDeviceList != null) {
                // Get the sorted IDs of the registered Dialoq devices that support background sync
                final List<String> idsForBackgroundSync =
                        registeredDeviceList.getDialoqDevices()
                                .stream()
                                .map(o -> (RegisteredDialoqBleDevice) o)
                                .filter(RegisteredDialoqBleDevice::supportsBackground)
                                .map(RegisteredDialoqBleDevice::getId)
                                .sorted()
                                .collect(Collectors.toList());

                // The IDs are sorted first, so the same devices in another order do not cause a
                // new setup. Bluetooth turning on forces a setup even when the IDs are unchanged.
                if (!idsForBackgroundSync.equals(mIdsForBackgroundSync) || bluetoothChangedToEnabled(dialoqSdkModel)) {
                    mIdsForBackgroundSync = idsForBackgroundSync;
                    onNewIdsForBackgroundSync();
                }
                // Called for every model with a registered list, so the first model after
                // initialization flushes the pending devices.
                checkPendingBluetoothDevices();
            }
        }
    };

    private final Context mApplicationContext;
    /**
     * Jobs are keyed by the registered device ID when added and by the Bluetooth address when
     * removed.
     */
    private final Map<String, SynchronizationJob> mSynchronizationJobs;
    /**
     * Map of Bluetooth devices and SynchronizationStatusCallback's
     */
    private final Map<BluetoothDevice, SynchronizationStatusCallback> mPendingBluetoothDevices;
    private final DialoqScannerBle mDialoqScanner;
    /**
     * The mDialoqModelStore is used to get the latest DialoqSdkModel of any Bluetooth devices
     * that can be synchronized in background. Further to dispatch events related to device scanning
     * and synchronization
     */
    private final DialoqModelStore mDialoqModelStore;
    /**
     * List of Bluetooth device IDs we try to find and synchronize in background
     */
    private List<String> mIdsForBackgroundSync = new ArrayList<>();
    /**
     * The app may use their own foreground notification or the default one
     * provided
     */
    private final DialoqSdkApplication.NotificationProvider mNotificationProvider;
    /**
     * Counter of created activities
     */
    private int mCountCreated = 0;
    /**
     * Counter of started activities
     */
    private int mCountStarted = 0;
    /**
     * Flag to identify when the application is visible to the user
     */
    private boolean mApplicationVisible = false;

    private SynchronizationManager(final Context context, final DialoqSdkApplication.NotificationProvider notificationProvider) {
        this(context, notificationProvider, DialoqModelStore.getDialoqModelStore(), DialoqScannerBle.getInstance());
    }

    /**
     * Constructor with the store and scanner passed in, also used for the test instance.
     * @param context - Application context
     * @param notificationProvider - Class used to provide the notification for the foreground service
     * @param dialoqModelStore - the model store
     * @param dialoqScanner - the scanner
     */
    private SynchronizationManager(final Context context,
                                   final DialoqSdkApplication.NotificationProvider notificationProvider,
                                   final DialoqModelStore dialoqModelStore,
                                   final DialoqScannerBle dialoqScanner) {
        mApplicationContext = context.getApplicationContext();
        mSynchronizationJobs = new ConcurrentHashMap<>();
        mPendingBluetoothDevices = new HashMap<>();
        mNotificationProvider = notificationProvider;
        mDialoqScanner = dialoqScanner;
        mDialoqModelStore = dialoqModelStore;
    }

    /**
     * Use only to create an instance for unit tests.
     */
    static SynchronizationManager getUnitTestInstance(final Application application,
                                                      final DialoqSdkApplication.NotificationProvider notificationProvider,
                                                      final DialoqModelStore dialoqModelStore,
                                                      final DialoqScannerBle dialoqScanner) {
        final SynchronizationManager synchronizationManager
                = new SynchronizationManager(application, notificationProvider, dialoqModelStore, dialoqScanner);
        synchronizationManager.bootstrap(application);
        return synchronizationManager;
    }

    /**
     * Lifecycle callbacks are registered before the subscription, so activity counts are already
     * being kept when the first model arrives. The manager returned by the factory is not kept.
     */
    private void bootstrap(final Application application) {
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        DialoqManagerFactory.getDialoqManager(mApplicationContext);
        mDialoqModelStore.subscribe(mDialoqSdkModelConsumer);
    }

    /**
     * When the list of Bluetooth devices to background sync with or the visibility of the application has changed,
     * the scanner's pending intent is set up again, provided any activity has been created.
     * Errors from the scanner are ignored.
     */
    private void onNewIdsForBackgroundSync() {
        // Before any activity exists the scanner is left alone. The IDs are still stored and are
        // applied on the next start or stop.
        if (mCountCreated > 0) {
            try {
                // BleError is swallowed so that lifecycle and model callbacks never throw from
                // here.
                mDialoqScanner.setupPendingIntent(mApplicationContext, mIdsForBackgroundSync, mApplicationVisible);
            } catch (final BleError ignored) {
            }
        }
    }

    int getCountCreated() {
        return mCountCreated;
    }

    int getCountStarted() {
        return mCountStarted;
    }

    public boolean isApplicationVisible() {
        return mApplicationVisible;
    }

    /**
     * Only the step from zero to one started activities counts as becoming visible. When one
     * activity replaces another, the new start comes before the old stop, so the count never
     * reaches zero.
     */
    private void onActivityStarted() {
        final int previousCount = mCountStarted;
        mCountStarted++;
        if (previousCount == 0 && mCountStarted == 1) {
            mApplicationVisible = true;
            onNewIdsForBackgroundSync();
            // The foreground service is stopped whenever the app becomes visible. Nothing in this
            // class starts it again when the app is hidden.
            mApplicationContext.stopService(new Intent(mApplicationContext, DialoqForegroundService.class));
        }
    }

    private void onActivityStopped() {
        mCountStarted--;
        // Only the last stop hides the app. The scanner is then set up again with visible set to
        // false.
        if (mCountStarted == 0) {
            mApplicationVisible = false;
            onNewIdsForBackgroundSync();
        }
    }

    public DialoqSdkApplication.NotificationProvider getNotificationProvider() {
        return mNotificationProvider;
    }

    /**
     * Synchronize the Bluetooth device without being notified about the status.
     * The device is added to the pending devices, which are connected to once the SDK
     * has been initialized.
     * @param bluetoothDevice Bluetooth device, that we are going to perform synchronization with
     */
    void synchronize(final BluetoothDevice bluetoothDevice) {
        // Uses the shared no-op callback, so the caller gets no connected or done notice.
        synchronize(bluetoothDevice, EMPTY_CALLBACK);
    }

    /**
     * Either method may be skipped. connected is called only after a real connection. done is
     * called after the disconnect, or at once when the device is not registered.
     */
    interface SynchronizationStatusCallback {
        void connected();
        void done();
    }

    /**
     * Trigger the synchronization of Bluetooth device
     * If the SDK is initializing at the moment, the synchronization can't be performed, so we remember it in
     * mPendingBluetoothDevices for later.
     * @param bluetoothDevice Bluetooth device
     * @param synchronizationStatusCallback SynchronizationStatusCallback
     */
    void synchronize(final BluetoothDevice bluetoothDevice, final SynchronizationStatusCallback synchronizationStatusCallback) {
        // A second request for the same device replaces the first callback before it is processed.
        // The replaced callback is never called.
        synchronized (mPendingBluetoothDevices) {
            mPendingBluetoothDevices.put(bluetoothDevice, synchronizationStatusCallback);
        }
        // Tries right away. If the SDK is still initializing, the device waits for the next model
        // change.
        checkPendingBluetoothDevices();
    }

    /**
     * Stop Bluetooth Peripheral's synchronization job
     * @param deviceId the ID of the SynchronizationJob we want to stop
     */
    void stop(final String deviceId) {
        // Unknown IDs are ignored. The job is removed before its peripheral is closed.
        final SynchronizationJob synchronizationJob = mSynchronizationJobs.remove(deviceId);
        if (synchronizationJob != null) {
            synchronizationJob.blePeripheral.close();
        }
    }

    /**
     * When automatic bonding is triggered by a BLE connection we get this callback
     * @param bluetoothDevice - The BluetoothDevice
     * @param bondState - The new BondState
     */
    void onBondStateChanged(final BluetoothDevice bluetoothDevice, final int bondState) {
        // Bond changes for devices without a job, looked up by address, are dropped.
        SynchronizationJob synchronizationJob = mSynchronizationJobs.get(bluetoothDevice.getAddress());
        if (synchronizationJob != null) {
            synchronizationJob.blePeripheral.onBondStateChanged(bondState);
        }
    }

    /**
     * This might be called from the dialoqModelStore.subscribe callback or from the synchronize function.
     * Checks if there are any Bluetooth devices pending synchronization. The pending devices might have been
     * waiting until the SDK was initialized.
     * Uses the dialoqModelStore to get the RegisteredDialoqBleDevice (the saved device) and then starts
     * the synchronization job. Devices that are not registered are reported as done.
     * Once the SDK is initialized, all pending Bluetooth devices are removed from mPendingBluetoothDevices
     * at the end of the function.
     */
    private void checkPendingBluetoothDevices() {
        synchronized (mPendingBluetoothDevices) {

            // Only proceed if the SDK is initialized
            final DialoqSdkModelImpl dialoqSdkModel = mDialoqModelStore.getStateImpl();
            // With no model yet, or while initializing, the pending map is left untouched for a
            // later call.
            if (dialoqSdkModel != null && dialoqSdkModel.getState() != DialoqSdkModel.State.INITIALIZING) {
                for (final Map.Entry<BluetoothDevice, SynchronizationStatusCallback> bluetoothDeviceEntry : mPendingBluetoothDevices.entrySet()) {
                    final BluetoothDevice bluetoothDevice = bluetoothDeviceEntry.getKey();
                    final SynchronizationStatusCallback callback = bluetoothDeviceEntry.getValue();
                    final String deviceId = bluetoothDevice.getAddress();
                    try {

                        // This will throw an exception if the device is not registered
                        final RegisteredDialoqBleDevice registeredDialoqDevice =
                                mDialoqModelStore.getStateImpl().getRegisteredDialoqBleDeviceList().getDialoqDevice(deviceId);
                        // Starting a job first stops any job running for the same address.
                        final BlePeripheral blePeripheral = synchronize(bluetoothDevice, registeredDialoqDevice, callback);
                        mSynchronizationJobs.put(registeredDialoqDevice.getId(), new SynchronizationJob(blePeripheral));
                    } catch (NoDeviceException e) {
                        // An unregistered device gets done without connected and no job is
                        // created.
                        callback.done();
                    }
                }
                // Cleared only after the loop. Every pending device is then either started or
                // reported done, exactly once per pending request.
                mPendingBluetoothDevices.clear();
            }
        }
    }

    /**
     * Creates, sets up and starts a new synchronization job by the given BluetoothDevice and Registered device.
     * Also sets the new DialoqDevice.State.WAITING_FOR_CONNECTION for the RegisteredDialoqBleDevice.
     * @param bluetoothDevice - The Bluetooth device
     * @param registeredDialoqBleDevice - The registered device
     * @param synchronizationStatusCallback - Notified when connected and when done
     * @return The created BlePeripheral
     */
    private BlePeripheral synchronize(final BluetoothDevice bluetoothDevice,
                                      final RegisteredDialoqBleDevice registeredDialoqBleDevice,
                                      final SynchronizationStatusCallback synchronizationStatusCallback) {
        // Stop any existing job
        stop(bluetoothDevice.getAddress());

        // Perform the synchronization
        final BlePeripheral blePeripheral = mDialoqScanner.synchronizeDialoqDevice(mApplicationContext, bluetoothDevice, new DialoqScanner.DialoqSynchronizeCallback() {
            // The device state becomes CONNECTED before the caller's connected callback runs.
            @Override
            public void onConnected() {
                DialoqAdvertisementReceiver.removeDeviceId(bluetoothDevice.getAddress());
                mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.CONNECTED));
                synchronizationStatusCallback.connected();
            }

            // The dose log result is dispatched before SYNCHRONIZATION_DONE, so a subscriber that
            // sees the done state already has the result.
            @Override
            public void onSyncDone(final String id, final DoseLogService.Result result) {
                mDialoqModelStore.dispatch(DialoqAction.createDoseLogServiceResult(registeredDialoqBleDevice, result));
                mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.SYNCHRONIZATION_DONE));
            }

            // Device information is dispatched before the state moves to SYNCHRONIZING.
            @Override
            public void onPublicDeviceInformation(final String id, final RegisteredDialoqDeviceInformation publicDeviceInformation) {
                mDialoqModelStore.dispatch(DialoqAction.createDeviceInformationReceived(registeredDialoqBleDevice, publicDeviceInformation));
                mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.SYNCHRONIZING));
            }

            @Override
            public void onSyncFailed(final Throwable throwable) {
                // not sending state change as disconnect will come anyway
                mDialoqModelStore.dispatch(DialoqAction.createSynchronizationFailed(registeredDialoqBleDevice,
                        new DialoqDeviceError(DialoqDeviceError.Code.SYNCHRONIZATION_FAILED, "", throwable)));
            }

            @Override
            public void onNewScannerState(final DialoqScanner.State state) {
                mDialoqModelStore.dispatch(DialoqAction.createNewScannerState(state));
            }

            @Override
            public void onDialoqScannerError(DialoqScannerError error) {
                mDialoqModelStore.dispatch(DialoqAction.createDialoqManagerError(DialoqAction.Code.ERROR, new DialoqManagerError("Scanning failed", error)));
            }
        }, registeredDialoqBleDevice.getLastId(), false);
        // Set to connect at next advertisement.
        mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.WAITING_FOR_CONNECTION));
        // whenComplete runs on both normal and failed completion. Every disconnect therefore
        // resets the device to IDLE, drops the job by address and calls done.
        blePeripheral.waitForDisconnect().whenComplete((bleCommandResult, throwable) -> {
            mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.IDLE));
            mSynchronizationJobs.remove(bluetoothDevice.getAddress());
            synchronizationStatusCallback.done();
        });
        return blePeripheral;
    }

    /**
     * Start a manual scanning job if the device is registered as
     * synchronizationMode == MANUAL and synchronize with the device once discovered.
     *
     * @param registeredDialoqBleDevice - the registered device
     * @throws BleError if the discovery could not be started
     */
    void synchronizeDeviceManual(final RegisteredDialoqBleDevice registeredDialoqBleDevice) throws BleError {
        // Devices not in MANUAL mode return with no scan and no state change.
        if (registeredDialoqBleDevice.getSynchronizationMode() != RegisteredDialoqDevice.SynchronizationMode.MANUAL) {
            return;
        }

        mDialoqScanner.discoverDialoqDevice(mApplicationContext, registeredDialoqBleDevice, new DialoqScanner.RegisteredDeviceScannerCallback() {
            // Records whether discovered fired, so that onSearchDone only has to reset the state
            // when nothing was found.
            boolean discovered = false;

            @Override
            public void discovered(final BluetoothDevice bluetoothDevice) {
                discovered = true;
                addManual(bluetoothDevice, registeredDialoqBleDevice);
            }

            @Override
            public void onSearchDone() {
                // When the device was found, the synchronization job owns the state from here on.
                // Only an empty search returns the device to IDLE.
                if (!discovered) {
                    mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.IDLE));
                }
            }

            @Override
            public void onScannerError(DialoqScannerError error) {
                mDialoqModelStore.dispatch(DialoqAction.createDialoqManagerError(DialoqAction.Code.ERROR, new DialoqManagerError("Scanning failed", error)));
            }
        });
        // SEARCHING is dispatched only after discovery has started. If discoverDialoqDevice throws
        // BleError, the state is not changed.
        mDialoqModelStore.dispatch(DialoqAction.createNewDialoqDeviceState(registeredDialoqBleDevice, DialoqDevice.State.SEARCHING));
    }

    private void addManual(final BluetoothDevice bluetoothDevice, final RegisteredDialoqBleDevice registeredDialoqBleDevice) {
        // Replacing an earlier job and storing the new one happen together under the jobs map
        // lock.
        synchronized (mSynchronizationJobs) {
            final BlePeripheral blePeripheral = synchronize(bluetoothDevice, registeredDialoqBleDevice, EMPTY_CALLBACK);
            mSynchronizationJobs.put(registeredDialoqBleDevice.getId(), new SynchronizationJob(blePeripheral));
        }
    }

    /**
     * Shared no-op callback for callers that do not track status. It holds no state, so one
     * instance serves all calls.
     */
    private static final SynchronizationStatusCallback EMPTY_CALLBACK = new SynchronizationStatusCallback() {
        @Override
        public void connected() {
        }

        @Override
        public void done() {
        }
    };

    /**
     * Holds the peripheral so that stop can close the connection of a running job.
     */
    private static class SynchronizationJob {
        private final BlePeripheral blePeripheral;

        private SynchronizationJob(final BlePeripheral blePeripheral) {
            this.blePeripheral = blePeripheral;
        }
    }

}
