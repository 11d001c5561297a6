/*
 * Checked exception that keeps the underlying cause of a failed device-store read or write.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

public class StoreException extends Exception {

    public StoreException(String message, Throwable e) {
        super(message, e);
    }
}
