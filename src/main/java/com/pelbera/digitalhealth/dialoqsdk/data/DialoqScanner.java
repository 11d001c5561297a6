package com.pelbera.digitalhealth.dialoqsdk.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelbera.digitalhealth.dialoqsdk.BleError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqScannerError;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DoseLogService;

public interface DialoqScanner {

    boolean scanForDialoqDevices(Context context, String deviceNameRegex, DialoqSearchCallback callback) throws BleError;

    /**
     * Scans for the first Dialoq pen device whose name matches the given regular expression.
     *
     * @param context
     *   Android app context
     * @param deviceNameRegex
     *   Regular expression for the whole name of the Dialoq pen
     * @param callback
     *   Callback to provide found devices
     */
    boolean scanForDialoqDevice(Context context, String deviceNameRegex, DialoqSearchCallback callback) throws BleError;
    void stopScan(Context context) throws BleError;

    int getBluetoothState(Context context);

    RegisteredDialoqDevice.BondState getBondState(Context context, String address);

    // ----------------------------------------------------------------------------------------
    // Callbacks

    enum State {
        SCANNING, IDLE
    }

    interface Callback {
        void onNewScannerState(State state);
        void onDialoqScannerError(DialoqScannerError error);
    }

    interface DialoqSearchCallback extends Callback {

        /**
         * A callback for a Dialoq device that was found.
         */
        void onDialoqCandidateFound(DialoqDevice device);

        void onSearchDone();

    }

    interface DialoqSynchronizeCallback extends Callback {

        void onConnected();

        void onSyncDone(String id, DoseLogService.Result result);

        void onPublicDeviceInformation(String id, RegisteredDialoqDeviceInformation dialoqDeviceInformation);

        void onSyncFailed(Throwable t);

    }

    interface RegisteredDeviceScannerCallback {

        /**
         * A callback for one of the registered Dialoq devices that was found.
         */
        void discovered(BluetoothDevice btDevice);

        /**
         * Called by the scanner when the search is done.
         */
        void onSearchDone();

        void onScannerError(DialoqScannerError dialoqScannerError);

    }

}
