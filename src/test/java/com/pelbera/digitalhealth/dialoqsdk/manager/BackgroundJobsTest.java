/*
 * Covers synchronization started by the pen's own advertisement, which needs no synchronize call.
 * While an activity is resumed, the doses arrive with no service started. While the activity is
 * stopped, the SDK requests DialoqForegroundService, which posts its notification and stops itself
 * once the doses are in. Robolectric only records service starts, so the test builds and runs the
 * service itself from the captured intent. A boot broadcast must post the reboot notification.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.R;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Synchronization started by the pen's advertisement, and the notifications the SDK posts. */
public class BackgroundJobsTest extends SdkHarness {

    @Test
    public void anAdvertisementSynchronizesWhileTheAppIsVisible() throws Exception {
        StandInPen pen = registeredPen(2);
        manager.setDecryptionKey(device(), KEY);
        // setup() takes the activity to resumed, which leaves the app visible when the
        // advertisement arrives.
        Robolectric.buildActivity(Activity.class).setup();

        pen.advertise();
        runUntil(() -> device().getDoseLog().size() == 2 && device().getDialoqDeviceState() == DialoqDevice.State.IDLE);
        // A null result means no service start was requested at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anAdvertisementStartsTheForegroundServiceWhileTheAppIsHidden() throws Exception {
        StandInPen pen = registeredPen(2);
        manager.setDecryptionKey(device(), KEY);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity moves the app to the background before the
        // advertisement.
        activity.pause().stop();

        pen.advertise();
        // peek leaves the recorded start in place so getNextStartedService can take it on the next
        // line.
        runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DialoqForegroundService.class.getName(), start.getComponent().getClassName());
        // onStartCommand runs with flags 0 and startId 1, the same as a first start.
        ServiceController<DialoqForegroundService> service =
                Robolectric.buildService(DialoqForegroundService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The wait needs both the doses and the service's own stopSelf, so stopping does not come
        // before the synchronization has finished.
        runUntil(() -> device().getDoseLog().size() == 2 && shadowOf(service.get()).isStoppedBySelf());

        // The notification is posted under FOREGROUND_SERVICE_ID, and its text is the
        // connected-device string formatted with the pen's name.
        Notification shown = shadowOf(notifications).getNotification(DialoqForegroundService.FOREGROUND_SERVICE_ID);
        assertEquals(app.getString(R.string.text_device_connected_notification, pen.name),
                shadowOf(shown).getContentText().toString());
        assertEquals(app.getString(R.string.title_foreground_notification), shadowOf(shown).getContentTitle().toString());
        assertEquals(DialoqSdkApplication.NOTIFICATION_CHANNEL_ID, shown.getChannelId());

        // A service created without an intent and given a null one, as on a system restart of a
        // sticky service, must return START_STICKY and stop itself.
        DialoqForegroundService restarted = Robolectric.buildService(DialoqForegroundService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void bootCompletedPostsTheRebootNotification() {
        // The package is set so the broadcast is limited to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        runUntil(() -> shadowOf(notifications).getNotification(DialoqSdkApplication.ON_REBOOT_NOTIFICATION_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(DialoqSdkApplication.ON_REBOOT_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.title_reboot_notification), shadowOf(shown).getContentTitle().toString());
        // The notification's small icon is checked by its resource id.
        assertEquals(R.drawable.ic_notification_reboot_icon, shown.getSmallIcon().getResId());
    }
}
