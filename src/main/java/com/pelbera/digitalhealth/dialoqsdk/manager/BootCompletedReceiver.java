/*
 * On any broadcast it receives, gets the SynchronizationManager singleton and hands the
 * application context to its notification provider's reboot handler; the intent itself is never
 * read.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SynchronizationManager synchronizationManager = SynchronizationManager.getInstance();
        // Handle on reboot.
        synchronizationManager.getNotificationProvider().onReboot(context.getApplicationContext());
    }
}
