package com.pelbera.digitalhealth.dialoqsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.pelbera.digitalhealth.dialoqsdk.DialoqManagerError;
import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;
import com.pelbera.digitalhealth.dialoqsdk.stubs.StandInPen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

public class ReceiverAndStoreRulesTest extends SdkHarness {

    @Test
    public void theReceiverStartsOneSynchronizationPerPenInTwentySeconds() throws Exception {
        StandInPen pen = registeredPen(1);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        pen.advertise();
        pen.advertise();
        runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(app).getNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Map<String, Date> lastStarts = ReflectionHelpers.getStaticField(DialoqAdvertisementReceiver.class, "ids");
        lastStarts.put(ADDRESS, new Date(new Date().getTime() - 19_000));
        pen.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        lastStarts.put(ADDRESS, new Date(new Date().getTime() - 21_000));
        pen.advertise();
        runUntil(() -> shadowOf(app).getNextStartedService() != null);
    }

    @Test
    public void aCorruptStoreFileFailsLoadingTheRegisteredDevices() throws Exception {
        File store = new File(app.getDir(StoreManagerFactory.DIR_NAME, Context.MODE_PRIVATE), StoreManagerFactory.FILE_NAME);
        Files.write(store.toPath(), new byte[]{1, 2, 3});
        manager.loadRegisteredDevices();
        runUntil(() -> model.getDialoqManagerError() != null);
        assertEquals(DialoqManagerError.Code.FAILED_LOADING_REGISTERED_DEVICES, model.getDialoqManagerError().getCode());
        assertEquals(DialoqSdkModel.State.INITIALIZING, model.getState());
    }
}
