/*
 * Formats a DialoqError as a "Code: X, message: Y" line followed by its cause.
 */
package com.pelbera.digitalhealth.dialoqsdk;

class ErrorMessageBuilder {

  static String getExtendedMessage(DialoqError<?> dialoqError) {
    if (dialoqError == null) {
      return "";
    }

    final StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("Code: ").append(dialoqError.getCode()).append(", message: ").append(dialoqError.getMessage()).append("\n");

    // In the SDK's error classes getThrowable returns the error itself, so this reads that error's
    // own cause.
    final Throwable cause = dialoqError.getThrowable().getCause();

    // A DialoqError cause recurses with the same format; any other cause prints only its simple
    // class name and message.
    if (cause instanceof DialoqError) {
      messageBuilder.append("Caused by\n");
      messageBuilder.append(((DialoqError<?>)cause).getExtendedMessage());
    } else if (cause != null) {
      messageBuilder.append("Caused by\n");
      messageBuilder.append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
    }

    return messageBuilder.toString();
  }

}
