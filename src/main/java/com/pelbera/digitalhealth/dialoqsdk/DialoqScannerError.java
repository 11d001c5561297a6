/*
 * Checked error for scan and synchronization failures that carries a Code, an optional description
 * and an optional cause. Equality and hashing use only the code, and the extended message comes
 * from ErrorMessageBuilder.
 */
package com.pelbera.digitalhealth.dialoqsdk;

import java.util.Objects;

/**
 Error that can occur during scan/synchronization for Dialoq devices.
 */
public class DialoqScannerError extends Exception implements DialoqError<DialoqScannerError.Code> {

  /**
   Code for the possible reasons the scanning exception has thrown.
   */
  public enum Code{
    SYNCHRONIZE_CANCELLED,
    SYNCHRONIZING_FAILED,
    CONNECTION_FAILED,
    BLE_SCANNING_FAILED,
  }

  public final Code code;

  public DialoqScannerError(final Code code, final String description) {
    this(code, description, null);
  }

  /**
   * Goes through the two-argument constructor, which leaves both the description and the cause
   * null.
   */
  public DialoqScannerError(final Code code) {
    this(code, null);
  }

  public DialoqScannerError(Code code, String description, Throwable cause) {
    super(description, cause);
    this.code = code;
  }

  public Code getCode() {
    return this.code;
  }

  @Override
  public Throwable getThrowable() {
    return this;
  }

  @Override
  public String getExtendedMessage() {
    return ErrorMessageBuilder.getExtendedMessage( this );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DialoqScannerError that = (DialoqScannerError) o;
    // Messages and causes are ignored, so errors with equal codes are equal. DialoqManagerError
    // compares its scanner error through this method, so that part of its check also matches on
    // code alone.
    return this.code == that.code;
  }

  @Override
  public int hashCode() {
    return Objects.hash(code);
  }

}
