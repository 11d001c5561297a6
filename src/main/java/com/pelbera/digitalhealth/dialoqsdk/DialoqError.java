package com.pelbera.digitalhealth.dialoqsdk;

/**
 * Base interface for all Dialoq error related classes
 */
public interface DialoqError<T extends Enum> {

  /**
   * The error code for the error thrown.
   * @return the code for the error thrown.
   */
  T getCode();

  /**
   * The message for the error thrown.
   * @return the message for the error thrown.
   */
  String getMessage();

  /**
   * The extended message for the base message.
   * @return The extended message for the base message.
   */
  String getExtendedMessage();

  /**
   * The throwable that contains the error thrown.
   * @return The throwable that contains the error thrown.
   */
  Throwable getThrowable();
  
}
