/*
 * Unchecked error that carries a Code, an optional description and an optional cause. Equality and
 * hashing depend only on the code, so two errors with the same code but different messages or
 * causes compare equal. getExtendedMessage hands off to ErrorMessageBuilder, which also walks the
 * cause.
 */
package com.pelbera.digitalhealth.dialoqsdk;

import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.BleException;

import java.util.Objects;

/**
 * Error that can occur during operation with the device via Bluetooth.
 */
public class DialoqDeviceError extends RuntimeException implements DialoqError<DialoqDeviceError.Code> {

  /**
   * Error codes for {@link DialoqDeviceError}
   */
  public enum Code{
    INVALID_KEY,
    DELETE_DEVICE_ERROR,
    DECRYPTION_ERROR,
    INVALID_DRUG_TYPE,
    ILLEGAL_DOSE_ID_ERROR,
    ILLEGAL_DOSE_FILE,
    MISSING_KEY,
    UNSUPPORTED_FIRMWARE_VERSION,
    PENDING_FILES_NOT_VALID,
    SYNCHRONIZATION_FAILED,
    DEVICE_EOL,
    FATAL_ERROR,
    SYSTEM_FLAG_CRC_ERROR
  }

  public final Code code;

  /**
   * With only a code, both the message and the cause are null.
   */
  public DialoqDeviceError(Code code) {
    this(code, null);
  }

  public DialoqDeviceError(Code code, String description) {
    this(code, description, null);
  }

  public DialoqDeviceError(Code code, String description, Throwable cause) {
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

  /**
   * Returns the details of a BleException.
   * @return the details of a BleException.
   */
  public BleException getBleException() {
    final Throwable cause = getCause();
    // Returns null when there is no cause or when the cause is any other throwable type.
    return cause instanceof BleException ? (BleException) cause : null;
  }

  @Override
  public String getExtendedMessage() {
    return ErrorMessageBuilder.getExtendedMessage( this );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DialoqDeviceError that = (DialoqDeviceError) o;
    // The description and cause are ignored, so a hash set of these errors keeps one entry per
    // code.
    return this.code == that.code;
  }

  @Override
  public int hashCode() {
    return Objects.hash(code);
  }

}
