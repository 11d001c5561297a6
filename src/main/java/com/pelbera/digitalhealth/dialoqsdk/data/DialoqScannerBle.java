/*
 * Scans for and talks to Dialoq devices over Bluetooth LE on Android. A singleton bound to a
 * Handler runs four kinds of work: a timed search that reports advertising devices carrying the
 * expected manufacturer data and the dose-log service, a background scan delivered by
 * PendingIntent to DialoqAdvertisementReceiver, a targeted scan for one registered address, and a
 * connect-then-read synchronization with retries. Adapters, peripherals and GATT services come
 * from a ComponentFactory. mOnAbortRunnable is state shared across calls: it marks a running
 * search and is also that search's timeout, so stopScan and any new search end the previous search
 * first.
 */
package com.pelbera.digitalhealth.dialoqsdk.data;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DebugExecutor;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqScannerError;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.ScannerConfiguration;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BleException;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BlePeripheral;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DeviceInformationService;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;
import com.pelbera.digitalhealth.dialoqsdk.manager.DialoqAdvertisementReceiver;
import com.pelbera.digitalhealth.dialoqsdk.manager.DialoqSdkApplication;
import com.pelbera.digitalhealth.dialoqsdk.manager.UnregisteredDialoqBleDevice;
import com.pelbera.digitalhealth.dialoqsdk.model.SystemFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;

public class DialoqScannerBle implements DialoqScanner {

    /**
     * Manufacturer ID under which an advertisement must carry manufacturer-specific data for
     * scan() to consider it.
     */
    public static final int NOVO_COMPANY_ID = 0x04CB;
    /**
     * Match modes for scan(): FIRST reports one device and stops the search, while ALL reports
     * every matching device until the timeout.
     */
    private static final int MATCH_TYPE_FIRST = 0;
    private static final int MATCH_TYPE_ALL = 1;

    /**
     * Dose-log service UUID, wrapped so it can be compared with advertised service UUIDs and used
     * in the hardware scan filter in setupPendingIntent.
     */
    private static final ParcelUuid DOSE_LOG_PARCEL_UUID =
            new ParcelUuid(DialoqService.Service.DOSE_LOG_SERVICE.getId());

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile DialoqScannerBle instance;

    public static DialoqScannerBle getInstance() {
        if (instance == null) {
            synchronized (DialoqScannerBle.class) {
                if (instance == null) {
                    instance = getNewInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Builds an instance on the main looper with a fresh factory without touching the singleton
     * field; getInstance calls it only once.
     */
    static DialoqScannerBle getNewInstance() {
        return new DialoqScannerBle(new Handler(Looper.getMainLooper()));
    }

    /**
     * Carries all search timeouts and synchronization retries; with getInstance it is the main
     * looper, so those runnables run on the main thread.
     */
    final Handler mScannerHandler;
    final ComponentFactory mComponentFactory;
    /**
     * Non-null only while a search started by scan() is active. It is both the posted timeout and
     * the stop action, and it is cleared when it runs, by stopScan and on scan failure.
     */
    private Runnable mOnAbortRunnable = null;

    private DialoqScannerBle(Handler handler) {
        this(handler, new BleComponentFactory());
    }

    /**
     * Lets a caller supply its own Handler and ComponentFactory in place of the main looper and
     * BleComponentFactory.
     */
    DialoqScannerBle(Handler handler, ComponentFactory componentFactory) {
        mScannerHandler = handler;
        mComponentFactory = componentFactory;
    }

    /**
     * Returns the current search runnable, or null when no scan() search is active.
     */
    Runnable getOnAbortRunnable() {
        return mOnAbortRunnable;
    }

    @Override
    public RegisteredDialoqDevice.BondState getBondState(Context context, String bluetoothDeviceAddress) {
        RegisteredDialoqDevice.BondState bondState;
        // Any BleError from getting the adapter gives UNKNOWN; otherwise only BOND_BONDED maps to
        // BONDED, so bonding in progress counts as NOT_BONDED.
        try {
            BluetoothDevice device = mComponentFactory.getAdapter(context, false)
                    .getRemoteDevice(bluetoothDeviceAddress);
            bondState = (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    ? RegisteredDialoqDevice.BondState.BONDED
                    : RegisteredDialoqDevice.BondState.NOT_BONDED;
        } catch (BleError e) {
            bondState = RegisteredDialoqDevice.BondState.UNKNOWN;
        }
        return bondState;
    }

    @Override
    public int getBluetoothState(Context context) {
        int bluetoothState;
        // When no adapter can be obtained, the state is reported as STATE_OFF instead of throwing.
        try {
            bluetoothState = mComponentFactory.getAdapter(context, false).getState();
        } catch (BleError e) {
            bluetoothState = BluetoothAdapter.STATE_OFF;
        }
        return bluetoothState;
    }

    @Override
    public boolean scanForDialoqDevice(Context context,
                                       String deviceNameRegex,
                                       DialoqSearchCallback dialoqSearchCallback) throws BleError {

        return scan(context, deviceNameRegex, MATCH_TYPE_FIRST, dialoqSearchCallback);
    }


    @Override
    public boolean scanForDialoqDevices(Context context,
                                        String deviceNameRegex,
                                        DialoqSearchCallback dialoqSearchCallback) throws BleError {

        return scan(context, deviceNameRegex, MATCH_TYPE_ALL, dialoqSearchCallback);
    }

    private boolean scan(Context context,
                         String deviceNameRegex,
                         int matchType,
                         DialoqSearchCallback dialoqSearchCallback) throws BleError {

        // Ends any earlier search first, which fires that search's onSearchDone and IDLE before
        // this one starts, so only one search runnable is tracked at a time.
        stopScan(context);

        final BluetoothAdapter bluetoothAdapter = mComponentFactory.getAdapter(context);
        final ScannerConfiguration configuration = ScannerConfiguration.getCurrentConfiguration();
        // The scan starts with no filters, so every advertisement is checked here in order: skip
        // addresses already reported, then require a scan record, manufacturer data under
        // NOVO_COMPANY_ID, the dose-log service UUID and a trimmed name matching the regex.
        final ScanCallback scanCallback = new ScanCallback() {
            // Holds the addresses reported by this search only; each search gets a fresh set, so a
            // device can be reported again by a later search.
            final Set<String> deviceIds = new HashSet<>();

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                String deviceName = result.getDevice().getName();
                String address = result.getDevice().getAddress();
                if (deviceIds.contains(address)) {
                    return;
                }
                final ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    // No data in the record?
                    // Let's continue scanning
                    return;
                }
                byte[] manufacturerData =
                        scanRecord.getManufacturerSpecificData(NOVO_COMPANY_ID);
                if (manufacturerData == null) {
                    // Not advertised with the Novo company id,
                    // so don't consider it at all and keep scanning
                    return;
                }
                final List<ParcelUuid> serviceIds = scanRecord.getServiceUuids();
                if (serviceIds == null || !serviceIds.contains(DOSE_LOG_PARCEL_UUID)) {
                    // No services with dose id, lets keep scanning
                    return;
                }
                // In FIRST mode, results that arrive before the stop takes effect are dropped once
                // one device has been reported.
                if (deviceIds.size() > 0 && matchType == MATCH_TYPE_FIRST) {
                    // Already found one
                    return;
                }
                // The regex must match the whole trimmed name, as String.matches does. Devices
                // without a name are skipped but not remembered, so a later result that has a name
                // can still match.
                if (deviceName != null && deviceName.trim().matches(deviceNameRegex)) {
                    // Its a new one
                    deviceIds.add(address);
                    // Removes the first "Dialoq " to get the HRID, e.g. "Dialoq AB12" gives
                    // "AB12"; a name without that prefix is used unchanged.
                    String hrid = deviceName.replaceFirst("Dialoq ", "");
                    dialoqSearchCallback.onDialoqCandidateFound(new UnregisteredDialoqBleDevice(address,
                            deviceName, hrid));
                    // stopScan runs the abort runnable, so the caller receives onSearchDone and
                    // IDLE straight after the candidate.
                    if (matchType == MATCH_TYPE_FIRST) {
                        // We are done, stop scanning.
                        stopScan(context);
                    }
                }
            }

            // Batch results are ignored; with no report delay set, results arrive one at a time
            // through onScanResult.
            public void onBatchScanResults(List<ScanResult> results) {
            }

            public void onScanFailed(int errorCode) {
                dialoqSearchCallback.onDialoqScannerError(
                        new DialoqScannerError(DialoqScannerError.Code.BLE_SCANNING_FAILED,
                                "Failed scanning for dialoq devices. "
                                        + "ErrorCode: " + errorCode));
                // Its timeout is removed and the runnable cleared, so stopScan no longer treats this
                // scan as running and a later scan keeps its own.
                mScannerHandler.removeCallbacks(mOnAbortRunnable);
                mOnAbortRunnable = null;
                dialoqSearchCallback.onNewScannerState(State.IDLE);
            }
        };
        // Timeout action, also run by stopScan. It clears the field first, stops the radio scan if
        // the adapter still has a scanner (there is none when Bluetooth is off), then reports
        // onSearchDone and IDLE.
        mOnAbortRunnable = () -> {
            mOnAbortRunnable = null;
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            dialoqSearchCallback.onSearchDone();
            dialoqSearchCallback.onNewScannerState(State.IDLE);
        };

        // Timeout in milliseconds, e.g. a 20 second configuration posts the stop 20000 ms later.
        // It is posted before startScan so a started scan always has a pending stop.
        mScannerHandler.postDelayed(
                mOnAbortRunnable,
                configuration.getScanTimeoutInSeconds() * 1000);
        ScanSettings settingsLowLatency = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // With null filters, every advertisement reaches onScanResult. SCANNING is reported once
        // startScan returns; a later failure comes through onScanFailed.
        bluetoothAdapter.getBluetoothLeScanner()
                .startScan(null, settingsLowLatency, scanCallback);
        dialoqSearchCallback.onNewScannerState(State.SCANNING);
        return true;
    }

    @Override
    public void stopScan(Context context) {
        // Removing the posted timeout first keeps it from running a second time; running the
        // runnable directly delivers onSearchDone and IDLE synchronously.
        if (mOnAbortRunnable != null) {
            mScannerHandler.removeCallbacks(mOnAbortRunnable);
            mOnAbortRunnable.run();
            mOnAbortRunnable = null;
        }
    }


    /**
     * Uses the same component and request code on every call, so each PendingIntent equals earlier
     * ones (extras are not part of that equality), and FLAG_UPDATE_CURRENT swaps in the new
     * visibility flag and ID list.
     */
    private PendingIntent createPendingIntent(Context context,
                                              List<String> ids,
                                              boolean visible) {
        Intent i = new Intent(context.getApplicationContext(),
                DialoqAdvertisementReceiver.class);
        i.putExtra(DialoqSdkApplication.INTENT_EXTRA_IS_VISIBLE, visible);
        // When ids is null, the device ID extra is left out entirely.
        if (ids != null) {
            i.putExtra(DialoqSdkApplication.INTENT_EXTRA_DEVICE_IDS,
                    ids.toArray(new String[0]));
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(),
                12, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public void setupPendingIntent(Context context, List<String> ids, boolean visible)
            throws BleError {
        Context applicationContext = context.getApplicationContext();

        BluetoothAdapter bluetoothAdapter = mComponentFactory.getAdapter(applicationContext);
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        PendingIntent pendingIntent = createPendingIntent(applicationContext, ids, visible);
        // Because the PendingIntent matches any earlier one, this cancels a background scan
        // registered by a previous call, so repeated calls replace scans instead of stacking them.
        bluetoothLeScanner.stopScan(pendingIntent);

        // An empty ID list only stops the background scan; ids must be non-null at this point.
        boolean start = !ids.isEmpty();
        if (start) {
            // visible selects low latency, otherwise low power, trading battery use against how
            // soon advertisements arrive.
            ScanSettings settingsLowPower = new ScanSettings.Builder()
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setScanMode(visible ? ScanSettings.SCAN_MODE_LOW_LATENCY
                            : ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            // The dose-log UUID filter is added only when the controller can filter in hardware;
            // otherwise null filters send every advertisement to the receiver.
            List<ScanFilter> filters = null;
            if (bluetoothAdapter.isOffloadedFilteringSupported()) {
                filters = new ArrayList<>();
                filters.add(new ScanFilter.Builder().setServiceUuid(DOSE_LOG_PARCEL_UUID).build());
            }

            bluetoothLeScanner.startScan(filters, settingsLowPower, pendingIntent);
        }
    }

    /**
     * Counts attempts in the current synchronization; synchronizeDialoqDevice resets it, and each
     * attempt increments it at its start.
     */
    private int retries = 0;

    public BlePeripheral synchronizeDialoqDevice(Context context,
                                            BluetoothDevice bluetoothDevice,
                                            DialoqSynchronizeCallback dialoqScannerCallback,
                                            int lastDoseId,
                                            boolean autoConnect) {

        // The peripheral is returned at once while the connection proceeds asynchronously, so the
        // caller holds it before any callback arrives; every retry reuses it.
        final BlePeripheral dialoqPeripheral = mComponentFactory.getBlePeripheral(bluetoothDevice);
        retries = 0;

        synchronizePeripheral(context, bluetoothDevice, dialoqScannerCallback, lastDoseId,
                autoConnect, dialoqPeripheral );

        return dialoqPeripheral;
    }

    private void synchronizePeripheral(Context context, BluetoothDevice bluetoothDevice,
                                       DialoqSynchronizeCallback dialoqScannerCallback,
                                       int lastDoseId, boolean autoConnect,
                                       BlePeripheral dialoqPeripheral) {
        // Counts this attempt before it runs, so shouldRetrySynchronization sees 1 after the first
        // failure.
        retries++;
        long timeoutInMillis = 10000L;
        // App identifier passed to the dose log service: the CRC-16 of the package name's bytes in
        // the platform default charset, the same for every attempt from one package.
        int appId = ByteArray.of(
                context.getApplicationInfo().packageName.getBytes()).crc16();

        // Fresh service objects are created for each attempt, all bound to the same peripheral.
        final DeviceInformationService deviceInformationService =
                mComponentFactory.getDeviceInformationService(dialoqPeripheral);
        final DoseLogService doseLogService =
                mComponentFactory.getDoseLogService(dialoqPeripheral, lastDoseId, appId);

        // Each stage runs only if the previous one succeeded; a failure or a thrown exception
        // skips straight to whenComplete.
        dialoqPeripheral.connect(context, autoConnect, timeoutInMillis).thenCompose(
            bleCommandResult -> {
                DebugExecutor.execute(() -> Log.d("SCANNER_","GETTING DEVICE_INFORMATION"));

                // onConnected fires on every attempt, so each retry reports it again.
                dialoqScannerCallback.onConnected();
                return deviceInformationService.execute();
            }
        ).thenCompose(
            deviceInfo -> {
                DebugExecutor.execute(() -> Log.d("SCANNER_","GETTING DOSE LOG"));

                dialoqScannerCallback.onPublicDeviceInformation(
                        bluetoothDevice.getAddress(),
                        deviceInfo);
                SystemFlag systemFlag = deviceInfo.getSystemFlag();
                // Device checks run in this order: system flag CRC, then fatal error, then end of
                // life. Any of them aborts before the dose log is read and is never retried.
                if (!systemFlag.isCrcValid()) {
                    throw  new DialoqDeviceError(
                            DialoqDeviceError.Code.SYSTEM_FLAG_CRC_ERROR,
                            "CRC invalid"
                    );
                }
                List<SystemFlag.Flag> hardErrors =  Arrays.asList(systemFlag.getFlags());
                if (hardErrors.contains(SystemFlag.Flag.error)) {
                    throw  new DialoqDeviceError(
                            DialoqDeviceError.Code.FATAL_ERROR,
                            "Fatal error in device"
                    );
                }

                if (hardErrors.contains(SystemFlag.Flag.endOfLife)) {
                    throw  new DialoqDeviceError(
                            DialoqDeviceError.Code.DEVICE_EOL,
                            "Device end of life"
                    );
                }
                return doseLogService.execute();
            }
        ).whenComplete(
            (doseLogFileResult, throwable) -> {
                // Exceptions thrown inside the stages arrive wrapped in CompletionException, so
                // the cause holds the DialoqDeviceError or BleException that decides the retry.
                if (throwable != null) {
                    Throwable cause = throwable.getCause();
                    // A retry is posted to the Handler rather than run inline and starts a fresh
                    // connect on the same peripheral; close is skipped so the peripheral stays
                    // usable.
                    if (shouldRetrySynchronization(cause)) {
                        // Ok, lets run this again by posting an execute
                        mScannerHandler.post(() ->
                                synchronizePeripheral(context, bluetoothDevice,
                                        dialoqScannerCallback,
                                        lastDoseId, autoConnect, dialoqPeripheral
                                )
                        );
                        return;
                    }
                    // Reports the underlying error where one is wrapped, so callbacks can match on
                    // DialoqDeviceError or BleException.
                    if (throwable instanceof CompletionException && cause != null) {
                        // We need to unwind this.
                        dialoqScannerCallback.onSyncFailed(cause);
                    } else {
                        dialoqScannerCallback.onSyncFailed(throwable);
                    }
                } else {
                    dialoqScannerCallback.onSyncDone(
                            bluetoothDevice.getAddress(),
                            doseLogFileResult
                    );
                }
                // Closed only once the outcome is final: after success, or after a failure that
                // will not be retried.
                dialoqPeripheral.close();
            });
    }

    /**
     * Trace: attempt 1 fails with retries at 1 and is retried, attempt 2 fails at 2 and is
     * retried, attempt 3 fails at 3 and 3 < 3 is false, so the failure is reported. A null cause,
     * or any other error code, falls through to this count check.
     */
    private boolean shouldRetrySynchronization(Throwable cause) {
        // Up to three attempts are made, except for fatal device errors
        // (fatal error, invalid system flag CRC, end of life) and cancelled bonding.

        if (cause instanceof DialoqDeviceError) {
            DialoqDeviceError dialoqDeviceError = (DialoqDeviceError) cause;
            switch (dialoqDeviceError.code) {
                case FATAL_ERROR:
                case SYSTEM_FLAG_CRC_ERROR:
                case DEVICE_EOL:
                    return false;
            }
        } else if (cause instanceof BleException) {
            BleException bleException = (BleException) cause;
            if (bleException.getCode() == BleException.Code.BONDING_CANCELLED) {
                return false;
            }
        }
        return retries < 3;
    }


    public synchronized void discoverDialoqDevice(Context context, DialoqDevice device,
                                RegisteredDeviceScannerCallback registeredDeviceScannerCallback)
                                    throws BleError {
        final BluetoothAdapter bluetoothAdapter = mComponentFactory.getAdapter(context);
        final ScannerConfiguration configuration = ScannerConfiguration.getCurrentConfiguration();

        // Lets the callback ignore repeat advertisements from the matched address that arrive
        // after the stop.
        Set<String> deviceIds = new HashSet<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress();
                if (deviceIds.contains(address)) {
                    return;
                }
                // Matches the Bluetooth address against device.getId(), and stops this scan before
                // reporting, so discovered runs after the radio scan has ended.
                if (address.equals(device.getId())) {
                    deviceIds.add(address);
                    bluetoothAdapter
                            .getBluetoothLeScanner()
                            .stopScan(this);
                    registeredDeviceScannerCallback
                            .discovered(result.getDevice());
                }
            }

            public void onBatchScanResults(List<ScanResult> results) {
            }

            public void onScanFailed(int errorCode) {
                stopScan(context);
                registeredDeviceScannerCallback.onScannerError(
                        new DialoqScannerError(DialoqScannerError.Code.BLE_SCANNING_FAILED,
                                "Failed scanning for dialoq device: " + device.getHRID()));
            }
        };
        // Local timeout that is not stored in mOnAbortRunnable, so stopScan does not cancel it; it
        // stays posted after a match, so onSearchDone still follows at the timeout.
        Runnable onAbortRunnable = () -> {
            registeredDeviceScannerCallback.onSearchDone();
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        };

        // Uses the synchronization timeout, e.g. 60 seconds gives 60000 ms.
        mScannerHandler.postDelayed(onAbortRunnable, configuration.getSynchronizationTimeoutInSeconds()
                * 1000);
        ScanSettings settingsLowLatency = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Unfiltered low-latency scan; every advertisement is checked against the target address
        // in onScanResult.
        bluetoothAdapter.getBluetoothLeScanner()
                .startScan(null, settingsLowLatency, scanCallback);

    }
}
