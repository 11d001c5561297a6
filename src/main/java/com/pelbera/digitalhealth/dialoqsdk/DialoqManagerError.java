package com.pelbera.digitalhealth.dialoqsdk;

import java.util.Objects;

/**
 * Error that can occur during operation for removing / adding device.
 */
public class DialoqManagerError extends Exception implements DialoqError<DialoqManagerError.Code> {

  /**
   * Code for the possible error that can occur during operation on the device manager.
   */
  public  enum Code{
    /**
     * An error occurred while loading the registered devices.
     */
    FAILED_LOADING_REGISTERED_DEVICES,
    /**
     * An error occurred while deleting a device.
     */
    FAILED_DELETING_DEVICE,
    /**
     * An error occurred while scanning for devices.
     */
    SCANNING_ERROR,
    /**
     * The device is unknown.
     */
    UNKNOWN_DEVICE,
    /**
     * An error occurred while deleting all the devices.
     */
    FAILED_DELETING_ALL_LOCAL_STORAGE,
    /**
     * An error occurred while saving a device to the Storage.
     */
    SAVE_DEVICE_ERROR,
  }

  public final Code code;

  public final DialoqScannerError dialoqScannerError;

  public DialoqManagerError(Code code) {
    this(code, null);
  }

  public DialoqManagerError(Code code, String description) {
    this(code, description, null);
  }

  public DialoqManagerError(Code code, String description, Throwable cause) {
    super(description, cause);
    this.code = code;
    // Only the scanner-error constructor sets this field; every code-based constructor leaves it
    // null.
    dialoqScannerError =  null;
  }

  /**
   * The code is always SCANNING_ERROR here, whatever the scanner error holds.
   */
  public DialoqManagerError(String description, DialoqScannerError dialoqScannerError) {
    // The scanner error is also the cause, so the extended message nests its own extended message.
    super(description, dialoqScannerError);
    code = Code.SCANNING_ERROR;
    this.dialoqScannerError = dialoqScannerError;
  }

  /**
   * Implements DialoqError.getThrowable, though it lacks the override annotation.
   */
  public Throwable getThrowable() {
    return this;
  }

  public DialoqScannerError getDialoqScannerError() {
    return dialoqScannerError;
  }

  /**
   * Getter for the code of the error raised from the manager.
   *
   * @return the code of the error raised.
   */
  public Code getCode() {
    return this.code;
  }

  @Override
  public String getExtendedMessage() {
    return ErrorMessageBuilder.getExtendedMessage( this );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DialoqManagerError that = (DialoqManagerError) o;
    // Equality uses the code and the scanner error. DialoqScannerError compares only its own code,
    // so messages on either level never affect the result.
    return this.code == that.code
            && Objects.equals(dialoqScannerError, that.dialoqScannerError);
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, dialoqScannerError);
  }
}
