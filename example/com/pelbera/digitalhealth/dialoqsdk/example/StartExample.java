/*
 * Drives the SDK end to end the way a host app would, inside Robolectric with a StandInPen as the
 * device. It subscribes to model changes, waits for READY with Bluetooth enabled, scans until the
 * pen's address is listed, registers it, sets the key and MANUAL mode, runs one synchronization
 * and prints the device information and dose log as CSV. Each step sends a request to the Manager
 * and then polls with StandInPen.runUntil on the latest model the subscriber stored. The order
 * matters because every later step reads `model`, which only the subscriber sets.
 */
package com.pelbera.digitalhealth.dialoqsdk.example;

import android.app.Application;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.Manager;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.UnregisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.manager.DialoqManagerFactory;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;
import com.pelbera.digitalhealth.dialoqsdk.thread.WorkerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;
import java.util.stream.Collectors;

/**
 * The app's part, run in Robolectric as the host with a stand-in pen: scan, register, set the key,
 * synchronize by hand and print what the SDK decoded. Start it with
 * mvn -q test -Dtest=StartExample [-Ddoses=FILE] [-Dkey=32 hex digits]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Upper bound passed to every runUntil wait below.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);
    /**
     * Latest model delivered to the subscriber. The runUntil conditions and registered() read it,
     * and it stays null until the first notification arrives.
     */
    private DialoqSdkModel model;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same parsed bytes go to the pen and later to setDecryptionKey, so both sides share
        // one key. HexFormat.parseHex throws IllegalArgumentException on an odd length or a
        // non-hex character.
        byte[] key = HexFormat.of().parseHex(System.getProperty("key", "00112233445566778899aabbccddeeff"));
        // Bluetooth is turned on before the manager exists so that the wait for ENABLED after
        // subscribing can be met.
        StandInPen.turnBluetoothOn(app);
        // The doses CSV path is resolved against the working directory, and example/doses.csv is
        // used when the property is absent.
        StandInPen pen = new StandInPen(app, "ST0001", "00:11:22:33:44:55", key,
                StandInPen.readCsv(Paths.get(System.getProperty("doses", "example/doses.csv"))));

        Manager manager = DialoqManagerFactory.BLE_INSTANCE(app);
        // This subscriber is the only writer of `model`, and it logs every change through
        // describe().
        manager.subscribe(changed -> {
            model = changed;
            System.out.println(describe(changed));
        });
        // The null check is needed because runUntil may test the condition before the first model
        // has been delivered.
        StandInPen.runUntil(() -> model != null && model.getState() == DialoqSdkModel.State.READY
                && model.getBluetoothState() == DialoqSdkModel.BluetoothState.ENABLED, WAIT);

        // The scan starts before the pen advertises so the advertisement is seen.
        manager.startScan();
        pen.advertise();
        // The unregistered list is keyed by Bluetooth address, so both contains and
        // getDialoqDevice take the pen's address.
        StandInPen.runUntil(() -> model.getUnregisteredDialoqDeviceList().contains(pen.getDevice().getAddress()), WAIT);
        UnregisteredDialoqDevice found = model.getUnregisteredDialoqDeviceList().getDialoqDevice(pen.getDevice().getAddress());
        manager.stopScan();

        // Registration completes asynchronously. The callback only logs, and completion is
        // detected by the wait that follows, which polls the registered list.
        manager.register(found, new WorkerCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                System.out.println("registered " + found.getName());
            }

            @Override
            public void onError(Throwable throwable) {
                System.out.println("registration failed: " + throwable);
            }
        });
        StandInPen.runUntil(() -> model.getRegisteredDialoqDeviceList().contains(found.getId()), WAIT);
        // registered() looks the device up again on every call because each change replaces the
        // model. A reference fetched earlier would show stale state.
        manager.setDecryptionKey(registered(found.getId()), key);
        manager.setSynchronizationMode(registered(found.getId()), RegisteredDialoqDevice.SynchronizationMode.MANUAL);
        // Waiting for MANUAL to appear in the model makes the synchronize request reach a device
        // already in that mode.
        StandInPen.runUntil(() -> registered(found.getId()).getSynchronizationMode()
                == RegisteredDialoqDevice.SynchronizationMode.MANUAL, WAIT);

        // The pen advertises only after the device reaches SEARCHING, so the SDK is already
        // looking for it when the advertisement arrives.
        manager.synchronize(registered(found.getId()));
        StandInPen.runUntil(() -> registered(found.getId()).getDialoqDeviceState() == DialoqDevice.State.SEARCHING, WAIT);
        pen.advertise();
        // Every synchronization ends with the pen back to IDLE, whatever its result.
        StandInPen.runUntil(() -> registered(found.getId()).getDialoqDeviceState() == DialoqDevice.State.IDLE, WAIT);

        // The device is read after IDLE, so it holds the information and doses from this
        // synchronization.
        RegisteredDialoqDevice device = registered(found.getId());
        System.out.println("Device information: " + device.getRegisteredDialoqDeviceInformation());
        System.out.println(device.getDoseLog().toCsv());
    }

    /**
     * Any exception from the lookup is rethrown unchecked so this method can be called inside the
     * runUntil lambdas.
     */
    private RegisteredDialoqDevice registered(String id) {
        try {
            return model.getRegisteredDialoqDeviceList().getDialoqDevice(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds three lines: the manager's state and Bluetooth state, then each device list with its
     * state and its devices joined by commas, then the manager error.
     */
    private static String describe(DialoqSdkModel model) {
        return "Model: state=" + model.getState() + " bluetooth=" + model.getBluetoothState()
                + "\n  registered " + model.getRegisteredDialoqDeviceList().getState() + ": "
                + model.getRegisteredDialoqDeviceList().getDialoqDevices().stream()
                .map(d -> d.getId() + " " + d.getDialoqDeviceState() + " " + d.getSynchronizationMode()
                        + " doses=" + d.getDoseLog().size() + " error=" + d.getDialoqDeviceError())
                .collect(Collectors.joining(", "))
                + "\n  unregistered " + model.getUnregisteredDialoqDeviceList().getState() + ": "
                + model.getUnregisteredDialoqDeviceList().getDialoqDevices().stream()
                .map(d -> d.getId() + " " + d.getName() + " " + d.getState())
                .collect(Collectors.joining(", "))
                + "\n  manager error: " + model.getDialoqManagerError();
    }
}
