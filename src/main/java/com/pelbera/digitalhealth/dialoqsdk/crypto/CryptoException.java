package com.pelbera.digitalhealth.dialoqsdk.crypto;

/**
 * A failure of the cipher itself, keeping the underlying cause.
 */
public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
