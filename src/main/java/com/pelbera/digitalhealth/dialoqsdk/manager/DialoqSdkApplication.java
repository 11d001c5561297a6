/*
 * When the app process starts, a SynchronizationManager is created and handed a
 * NotificationProvider. The provider builds every notification this SDK posts, all on one channel.
 * It creates that channel on demand before building, so its methods can be called in any order.
 * The foreground-service and device-connected notifications share one base builder, while the
 * reboot notification has its own builder, icon and ID. Tapping any of these notifications opens
 * the host app's launch activity.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelbera.digitalhealth.dialoqsdk.R;

/**
 * DialoqSdkApplication make sure SynchronizationManager is created when app started.
 */
public class DialoqSdkApplication extends Application {
    /**
     * Intent extra keys, namespaced with this class's fully qualified name so they cannot clash
     * with keys from other packages.
     */
    public final static String INTENT_EXTRA_IS_VISIBLE = DialoqSdkApplication.class.getName() + ".IS_VISIBLE";
    public final static String INTENT_EXTRA_DEVICE_IDS = DialoqSdkApplication.class.getName() + ".DEVICE_IDS";

    /**
     * The single channel used by every notification built here; it reuses the class name as a
     * stable ID.
     */
    public final static String NOTIFICATION_CHANNEL_ID = DialoqSdkApplication.class.getName();
    /**
     * A fixed ID, so a new reboot notification replaces an earlier one instead of stacking beside
     * it.
     */
    public final static int ON_REBOOT_NOTIFICATION_ID = 936712;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver is created, so the
        // manager exists before those components can reach it.
        SynchronizationManager.createInstance(this, new NotificationProvider());
    }

    public static class NotificationProvider {

        /**
         * Starts from the base builder and then overrides its default content text with the device
         * name formatted into a string resource.
         */
        public void onBluetoothDeviceConnected(Context context, String deviceName) {
            // The foreground service's notification ID, so each connection notification replaces
            // that one and the previous one; only the latest device name is shown.
            int notificationId = DialoqForegroundService.FOREGROUND_SERVICE_ID;
            CharSequence contentText = context.getString(R.string.text_device_connected_notification, deviceName);
            Notification notification = getBaseNotification(context)
                    .setContentText(contentText)
                    .build();
            NotificationManager manager = (NotificationManager) context.
                    getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(notificationId, notification);
            }
        }

        /**
         * Builds the notification but does not post it; showing it is left to the caller.
         */
        public Notification onForegroundServiceStarted(Context context) {
            return getBaseNotification(context).build();
        }

        /**
         * Posts nothing when the NotificationManager is unavailable. Auto-cancel removes the
         * notification once the user taps it.
         */
        public void onReboot(Context context) {
            NotificationManager manager = (NotificationManager) context.
                    getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {

                // On Android O and later, a notification posted to a channel that does not exist
                // is not shown, so the channel is made sure of first.
                createNotificationChannel(context);
                String title = context.getString(R.string.title_reboot_notification);
                String contentText = context.getString(R.string.text_reboot_notification);
                Notification.Builder builder = new Notification.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_reboot_icon)
                        .setContentIntent(getNotificationAction(context));

                Notification notification = builder.build();
                manager.notify(ON_REBOOT_NOTIFICATION_ID, notification);
            }
        }

        /**
         * Wraps the host app's launch intent, looked up by package name, so a tap opens the app's
         * main entry point.
         */
        private PendingIntent getNotificationAction(Context context) {
            PackageManager pm = context.getPackageManager();
            Intent nextIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            return PendingIntent.getActivity(context.getApplicationContext(), 0, nextIntent, 0);
        }

        /**
         * Sets the title, icon and tap action shared by the foreground and connection
         * notifications. The default content text is added only when the resource is neither null
         * nor empty, so callers can still replace it.
         */
        private Notification.Builder getBaseNotification(Context context) {
            createNotificationChannel(context);
            CharSequence title = context.getText(R.string.title_foreground_notification);
            CharSequence contentText = context.getText(R.string.text_foreground_notification);

            Notification.Builder builder = new Notification.Builder(context.getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentIntent(getNotificationAction(context));
            if (!TextUtils.isEmpty(contentText)) builder.setContentText(contentText);
            return builder;

        }

        /**
         * Safe to call often: it returns early when the manager is missing or the channel is
         * already registered, and creates it only on the first call.
         */
        private void createNotificationChannel(Context context) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            NotificationChannel channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (channel != null) return;

            CharSequence name = context.getResources().getText(R.string.notification_channel_name);
            CharSequence description = context.getResources().getText(R.string.notification_channel_description);

            // Default importance lets the notifications make sound but not show as heads-up
            // alerts.
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description.toString());

            manager.createNotificationChannel(channel);
        }
    }

}
