/*
 * Hands device data and status to a receiver: five void methods push device information, dose log
 * files, the last synchronization date, state changes and errors, while getLastDoseId is the one
 * call that reads a value back from the receiver.
 */
package com.pelbera.digitalhealth.dialoqsdk.data;

import com.pelbera.digitalhealth.dialoqsdk.DialoqDevice;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.RegisteredDialoqDeviceInformation;
import com.pelbera.digitalhealth.dialoqsdk.model.DoseLogFile;

import java.util.Date;

public interface DialoqDataConsumer {

    void setPublicDeviceInformation(RegisteredDialoqDeviceInformation registeredDialoqDeviceInformation);

    void addDoseLogFile(DoseLogFile doseLogFile);

    void setLastSynchronizationDate(Date lastSynchronizationDate);

    void setState(DialoqDevice.State state);

    void onError(DialoqDeviceError dialoqDeviceError);

    int getLastDoseId();
}
