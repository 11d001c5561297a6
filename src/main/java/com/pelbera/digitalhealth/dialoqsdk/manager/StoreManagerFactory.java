/*
 * Lazily creates the single file-backed device store shared by the process, stored in a private
 * app directory.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.content.Context;

import java.io.File;

public class StoreManagerFactory {

    public static String FILE_NAME = "device_list";
    static String DIR_NAME = "devices";
    static String DUMMY_FILE_NAME = "dummy_device_list";
    /**
     * Volatile so that the double-checked lock below publishes a fully built instance to other
     * threads.
     */
    private static volatile StoreManagerFile<StoredDialoqDevice> bleInstance;

    /**
     * Only the first call's context is used. Later calls return the existing store, whatever
     * context they pass.
     */
    static StoreManagerFile<StoredDialoqDevice> INSTANCE(Context context) {
        if (bleInstance == null) {
            synchronized (StoreManagerFactory.class) {
                if (bleInstance == null)
                    bleInstance = new StoreManagerFile<>(new File(context.getDir(DIR_NAME, Context.MODE_PRIVATE), FILE_NAME));
            }
        }
        return bleInstance;
    }
}
