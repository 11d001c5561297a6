/*
 * Foreground service that starts one synchronization per scan result it is sent, and stops itself
 * once every sync it started has reported done. Each start posts the notification and
 * startForeground call to the main thread. It then hands the result's BluetoothDevice to the
 * SynchronizationManager singleton with a callback. The callback updates the notification on
 * connect and, on done, decrements the running count; the alive flag, cleared in onDestroy, makes
 * both callbacks ignore late calls.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class DialoqForegroundService extends Service {

    private static final String TAG = DialoqForegroundService.class.getSimpleName();
    public static final int FOREGROUND_SERVICE_ID = 3851;
    static final String INTENT_EXTRA_DEVICE_ID = 
            DialoqForegroundService.class.getName() + ".DEVICE_ID";
    static final String INTENT_EXTRA_SCAN_RESULT = 
            DialoqForegroundService.class.getName() + ".SCAN_RESULT";

    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of syncs started and not yet done; reaching zero stops the service.
     */
    private int mCountRunningPeripherals = 0;
    private boolean alive = true;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setupForegroundService();

        // A sticky restart by the system passes no intent.
        String deviceId = intent == null ? null : intent.getStringExtra(INTENT_EXTRA_DEVICE_ID);
        ScanResult scanResult = intent == null ? null : intent.getParcelableExtra(INTENT_EXTRA_SCAN_RESULT);
        
        if (scanResult != null) {
            BluetoothDevice bluetoothDevice = scanResult.getDevice();
            
            if (bluetoothDevice != null) {
                setupSynchronization(bluetoothDevice);
            }
        }

        // When nothing was started, for example on a sticky restart with no intent, the service
        // stops right away.
        if (mCountRunningPeripherals == 0){
            stopSelf();
        }
 
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return Service.START_STICKY;
    }

    protected SynchronizationManager getSynchronizationManager() {
        return SynchronizationManager.getInstance();
    }

    /**
     * synchronized serialises starts; the count rises only after synchronize returns.
     */
    private synchronized void setupSynchronization(BluetoothDevice bluetoothDevice){

        getSynchronizationManager().synchronize(bluetoothDevice, 
                new SynchronizationManager.SynchronizationStatusCallback(){
            @Override
            public void connected() {
                if(alive) {
                    updateNotificationOnConnected(bluetoothDevice.getName());
                }
            }

            @Override
            public void done() {
                if(alive) {
                    mCountRunningPeripherals--;
                    checkRunningPeripherals();
                }
            }
        });
        mCountRunningPeripherals++;
    }

    private void checkRunningPeripherals(){
        if(mCountRunningPeripherals == 0){
            stopSelf();
        }
    }

    /**
     * Binding is not supported; clients get no binder.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        internalOnDestroy();
    }

    void internalOnDestroy(){
        alive = false;
    }

    private void updateNotificationOnConnected(String bluetoothDeviceName){
        runInMainThread(() ->
                getSynchronizationManager().getNotificationProvider().onBluetoothDeviceConnected(
                                                    DialoqForegroundService.this,
                                                    bluetoothDeviceName));
    }

    private void setupForegroundService(){

        // Posted, so startForeground runs on the main thread after onStartCommand returns rather
        // than inside it.
        runInMainThread(() ->
        {
            Notification notification = getSynchronizationManager()
                    .getNotificationProvider().onForegroundServiceStarted(DialoqForegroundService.this);
            startForeground(FOREGROUND_SERVICE_ID, notification);
        });
    }

    private void runInMainThread(Runnable r){
        mMainHandler.post(r);
    }
}
