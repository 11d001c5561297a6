package com.pelbera.digitalhealth.dialoqsdk.manager;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.Manager;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.ScannerConfiguration;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScannerBle;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;
import com.pelbera.digitalhealth.dialoqsdk.thread.WorkerCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Runs the whole SDK as the host starts it: Robolectric creates DialoqSdkApplication from the
 * manifest before each test. The SDK's singletons outlive a test in the sandbox, so they are
 * dropped after each one, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    static final byte[] KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static final String ADDRESS = "00:11:22:33:44:55";

    protected Application app;
    protected Manager manager;
    protected volatile DialoqSdkModel model;
    protected final List<DialoqSdkModel> models = new ArrayList<>();

    @Before
    public void subscribe() {
        app = RuntimeEnvironment.getApplication();
        manager = DialoqManagerFactory.BLE_INSTANCE(app);
        manager.subscribe(changed -> {
            model = changed;
            models.add(changed);
        });
        runUntil(() -> model != null && model.getState() == DialoqSdkModel.State.READY);
    }

    @After
    public void dropSingletons() {
        ReflectionHelpers.<ExecutorService>getField(DialoqModelStore.getDialoqModelStore(), "mExecutorService").shutdown();
        ReflectionHelpers.setStaticField(SynchronizationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DialoqModelStore.class, "instance", null);
        ReflectionHelpers.setStaticField(DialoqScannerBle.class, "instance", null);
        ReflectionHelpers.setStaticField(StoreManagerFactory.class, "bleInstance", null);
        DialoqManagerFactory.setMockTestInstance(null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(DialoqAdvertisementReceiver.class, "ids").clear();
        ScannerConfiguration.getDefault();
    }

    /** A new process on the same storage: the singletons are gone and the application starts again. */
    protected void restart() {
        dropSingletons();
        model = null;
        models.clear();
        app.onCreate();
        subscribe();
    }

    protected static void runUntil(BooleanSupplier condition) {
        StandInPen.runUntil(condition, Duration.ofSeconds(30));
    }

    /** Dose records with ids 1..count: an hour apart, 10 units and more, drug code 4, valid. */
    protected static List<StandInPen.Record> doses(int count) {
        List<StandInPen.Record> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add(new StandInPen.Record(3600 * (count - i), 10 + i, 4, 0x1));
        }
        return records;
    }

    protected StandInPen bluetoothOnWithPen(int doseCount) {
        StandInPen.turnBluetoothOn(app);
        runUntil(() -> model.getBluetoothState() == DialoqSdkModel.BluetoothState.ENABLED);
        return new StandInPen(app, "AB1234", ADDRESS, KEY, doses(doseCount));
    }

    /** Bluetooth on, and a pen with that many doses found and registered. */
    protected StandInPen registeredPen(int doseCount) throws Exception {
        StandInPen pen = bluetoothOnWithPen(doseCount);
        register(scanFor(pen));
        return pen;
    }

    protected UnregisteredDialoqDevice scanFor(StandInPen pen) throws Exception {
        manager.startScan();
        pen.advertise();
        runUntil(() -> model.getUnregisteredDialoqDeviceList().contains(ADDRESS));
        manager.stopScan();
        return model.getUnregisteredDialoqDeviceList().getDialoqDevice(ADDRESS);
    }

    protected RegisteredDialoqDevice register(UnregisteredDialoqDevice found) throws Exception {
        manager.register(found, new WorkerCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        runUntil(() -> device() != null);
        return device();
    }

    /** Sets MANUAL mode, synchronizes, lets the pen advertise and waits until the device is idle again. */
    protected RegisteredDialoqDevice synchronizeManually(StandInPen pen) throws Exception {
        startManualSynchronization(pen);
        runUntil(() -> device().getDialoqDeviceState() == DialoqDevice.State.IDLE);
        return device();
    }

    /** Sets MANUAL mode, synchronizes and lets the pen advertise, so that the SDK finds it and connects. */
    protected void startManualSynchronization(StandInPen pen) throws Exception {
        manager.setSynchronizationMode(device(), RegisteredDialoqDevice.SynchronizationMode.MANUAL);
        runUntil(() -> device().getSynchronizationMode() == RegisteredDialoqDevice.SynchronizationMode.MANUAL);
        manager.synchronize(device());
        runUntil(() -> device().getDialoqDeviceState() == DialoqDevice.State.SEARCHING);
        pen.advertise();
    }

    /**
     * The device errors that the models showed since the last call, in order. A device keeps its
     * error only in the model of the action that set it.
     */
    protected List<DialoqDeviceError> deviceErrors() {
        List<DialoqDeviceError> errors = new ArrayList<>();
        for (DialoqSdkModel seen : models) {
            seen.getRegisteredDialoqDeviceList().getDialoqDevices().stream()
                    .filter(d -> d.getDialoqDeviceError() != null)
                    .forEach(d -> errors.add(d.getDialoqDeviceError()));
        }
        models.clear();
        return errors;
    }

    /** The registered pen as the latest model shows it, or null. */
    protected RegisteredDialoqDevice device() {
        try {
            return model.getRegisteredDialoqDeviceList().getDialoqDevice(ADDRESS);
        } catch (NoDeviceException e) {
            return null;
        }
    }
}
