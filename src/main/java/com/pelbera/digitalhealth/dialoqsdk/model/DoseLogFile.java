/*
 * Contract for a stored dose log that covers a range of sequence numbers and records when it was
 * received. Its doses can be read only by supplying a DialoqCipher, and log files are ordered by
 * implementing Comparable.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public interface DoseLogFile extends Serializable, Comparable<DoseLogFile> {

  int getFirstSequenceNumber();

  int getLastSequenceNumber();

  Date getReceived();

  Collection<Dose> getDoses(DialoqCipher dialoqCipher) throws DialoqDeviceError;
}
