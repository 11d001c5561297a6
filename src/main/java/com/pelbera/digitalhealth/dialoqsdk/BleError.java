package com.pelbera.digitalhealth.dialoqsdk;

/**
 * Error that is thrown in case of an error with the BLE connection
 */
public class BleError extends Exception implements DialoqError<BleError.Code> {

    /**
     * Error codes for {@link com.pelbera.digitalhealth.dialoqsdk.BleError}
     */
    public enum Code {
        /**
         * Error code that is returned if the BLE connectivity is not supported
         */
        BLE_NOT_SUPPORTED,
        /**
         * Error code that is returned if the BLE connectivity is disabled
         */
        BLE_DISABLED
    }

    public final Code code;

    public BleError(Code code, String message) {
        this(code, message, null);
    }

    /**
     * Both constructors keep the code as given; a null code is stored as is and shows up as "Code:
     * null" in the extended message.
     */
    public BleError(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public Throwable getThrowable() {
        return this;
    }

    @Override
    public String getExtendedMessage() {
        // The extended message also lists the cause chain, so the message plus cause give more
        // detail than getMessage() alone.
        return ErrorMessageBuilder.getExtendedMessage( this );
    }

}
