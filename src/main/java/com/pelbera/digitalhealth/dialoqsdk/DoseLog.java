package com.pelbera.digitalhealth.dialoqsdk;

import com.pelbera.digitalhealth.dialoqsdk.model.Dose;

import java.util.List;

/**
 * This interface represents the doses that are saved on the Dialoq device.
 */
public interface DoseLog {

    /**
     * Method retrieving the given instance of a {@link Dose} instance.
     *
     * @param index Index of the dose that will be returned
     * @return the {@link Dose} instance found in the dose log by the index
     */
    Dose getDose(int index);

    /**
     * Method retrieving the size of the doses saved.
     *
     * @return the size of the doses
     */
    int size();

    /**
     * Method retrieving the list of doses.
     *
     * @return the list of doses
     */
    List<Dose> asList();

    /**
     * Returns the dose log as CSV text. The column layout is set by the implementing class, not by
     * this interface.
     */
    String toCsv();
    
}
