/*
 * Lazily creates a single DialoqManager per process using double-checked locking on a volatile
 * field, wiring in the BLE scanner and a store manager built from the application context.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.content.Context;

import com.pelbera.digitalhealth.dialoqsdk.Manager;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScannerBle;

public class DialoqManagerFactory {

    /**
     * Volatile, so the unsynchronized first null check sees a fully built manager.
     */
    private static volatile DialoqManager bleInstance = null;

    public static Manager BLE_INSTANCE(Context context) {
        return getDialoqManager(context);
    }

    /**
     * The context from the first call wins; contexts passed later are ignored.
     */
    static DialoqManager getDialoqManager(Context context) {
        if (bleInstance == null) {
            synchronized (DialoqManagerFactory.class) {
                if (bleInstance == null)
                    bleInstance = getNewInstance(context);
            }
        }
        return bleInstance;
    }

    static DialoqManager getNewInstance(Context context) {
        return new DialoqManager(DialoqScannerBle.getInstance(), StoreManagerFactory.INSTANCE(context.getApplicationContext()), context.getApplicationContext());
    }

    /**
     * Replaces the shared instance without locking; later getDialoqManager calls return it.
     */
    static void setMockTestInstance(DialoqManager mockTestInstance) {
        bleInstance = mockTestInstance;
    }

    private DialoqManagerFactory() {
    }

}
