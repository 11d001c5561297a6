/*
 * Chainable builder that collects Dose fields and passes them unchanged to the package-private
 * Dose constructor. Fields left unset default to 0, false or null.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import java.util.Date;

public class DoseBuilder {

    private int id;
    private int secondsSinceInjection;
    private int amount;
    private DrugType drugType;
    private StatusFlag[] statusFlags;
    private boolean unknownDoseAmount;
    private Date doseTime;

    public DoseBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public DoseBuilder setSecondsSinceInjection(int secondsSinceInjection) {
        this.secondsSinceInjection = secondsSinceInjection;
        return this;
    }

    public DoseBuilder setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public DoseBuilder setDrugType(DrugType drugType) {
        this.drugType = drugType;
        return this;
    }

    public DoseBuilder setStatusFlags(StatusFlag[] statusFlags) {
        this.statusFlags = statusFlags;
        return this;
    }

    public DoseBuilder setUnknownDoseAmount(boolean unknownDoseAmount) {
        this.unknownDoseAmount = unknownDoseAmount;
        return this;
    }

    public DoseBuilder setDoseTime(Date doseTime) {
        this.doseTime = doseTime;
        return this;
    }

    /**
     * Nothing is validated or derived. secondsSinceInjection and doseTime are stored
     * independently, so the caller must keep the two consistent.
     */
    public Dose createDose() {
        return new Dose(id, secondsSinceInjection, amount, drugType, statusFlags, unknownDoseAmount, doseTime);
    }
}
