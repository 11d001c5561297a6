/*
 * Model of one injection record. It is decoded from an 11-byte device record, can be encoded back
 * into the same layout, and can be exported as a CSV row. fromByteArray turns the record's
 * seconds-before-sync into an absolute doseTime and its half-precision amount into integer units.
 * toByteArray reverses both steps, recomputing the seconds against a caller-supplied time.
 * csvHeader and toCsv must list columns in the same order.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Dose implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Size of one amount unit in the device's floating value. It is used both when parsing
   * fractional amounts and when encoding, so that 10 units is stored as 0.25.
   */
  static double DOSE_FACTOR = 0.025;

  private final int id;
  private final int secondsSinceInjection;
  private final int amount;
  private final DrugType drugType;
  private final StatusFlag[] statusFlags;
  private final boolean unknownDoseAmount;
  private final Date doseTime;

  Dose(
      int id, int secondsSinceInjection, int amount,
      DrugType drugType,
      StatusFlag[] statusFlags,
      boolean unknownDoseAmount,
      Date doseTime) {
    this.id = id;
    this.secondsSinceInjection = secondsSinceInjection;
    this.amount = amount;
    this.drugType = drugType;
    this.statusFlags = statusFlags;
    this.unknownDoseAmount = unknownDoseAmount;
    this.doseTime = doseTime;
  }

  public int getId() {
    return id;
  }

  public int getSecondsSinceInjection() {
    return secondsSinceInjection;
  }

  public int getAmount() {
    return amount;
  }

  public DrugType getDrugType() {
    return drugType;
  }

  /**
   * Returns the internal array itself, so a caller that changes it also changes this dose,
   * including its equals and hashCode.
   */
  public StatusFlag[] getStatusFlags() {
    return statusFlags;
  }

  public boolean isUnknownDoseAmount() {
    return unknownDoseAmount;
  }

  public Date getDoseTime() {
    return doseTime;
  }

  /**
   * Ten column names. Each one matches, by position, the ten values produced by toCsv.
   */
  public static String csvHeader() {
    List<String> list = Arrays.asList("Id", "SecondsSinceInjection", "Amount", "DrugType code",
        "DrugType", "StatusFlags code", "StatusFlags", "UnknownDoseAmount", "DoseTime raw",
        "DoseTime UTC");
    return String.join(",", list);
  }

  /**
   * A new formatter is created on each call, so no SimpleDateFormat instance is shared between
   * threads. Times are written in UTC. A null statusFlags becomes an empty array, giving an
   * OR-code of 0 and an empty name column. For example, flags with codes 1 and 4 give the code 5.
   * A null drugType gives an empty code and the name UNKNOWN. Values are not quoted.
   */
  public String toCsv() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    StatusFlag[] flags = Optional.ofNullable(statusFlags).orElse(new StatusFlag[]{});
    List<String> list = Arrays.asList(
        String.valueOf(id),
        String.valueOf(secondsSinceInjection),
        String.valueOf(amount),
        Optional.ofNullable(drugType).map(drug -> String.valueOf(drug.code)).orElse(""),
        Optional.ofNullable(drugType).map(Enum::toString).orElse("UNKNOWN"),
        String.valueOf(
            Stream.of(flags).map(flag -> flag.code)
                .reduce(0, (subtotal, element) -> subtotal | element)),
        Stream.of(flags).map(Enum::toString).collect(Collectors.joining(" ")),
        String.valueOf(unknownDoseAmount),
        Optional.ofNullable(doseTime).map(date -> String.valueOf(date.getTime())).orElse(""),
        Optional.ofNullable(doseTime).map(sdf::format).orElse("")
    );
    return String.join(",", list);
  }

  /**
   * Record layout: bytes 0-1 hold the id (little-endian), bytes 2-5 the seconds before
   * synchronization, bytes 6-7 a half-precision amount, byte 8 the drug type, and bytes 9-10 the
   * status bitmap. The drug type is checked before any other field is read.
   */
  static Dose fromByteArray(ByteArray in, Date synchronizationDate) throws DialoqDeviceError {
    DrugType drugType = DrugType.fromCode(in.asUnsignedInt(8));
    if (drugType == DrugType.invalid) {
      throw new DialoqDeviceError(DialoqDeviceError.Code.INVALID_DRUG_TYPE, "Error parsing dose record");
    }

    int id = in.copyOfRange(0, 2).asLittleEndian();
    int secondsSinceInjection = in.copyOfRange(2, 6).asLittleEndian();
    // The 1000L forces long arithmetic so the milliseconds cannot overflow an int. For example,
    // 3600 seconds places the dose one hour before synchronizationDate.
    long timestampSince1970 = synchronizationDate.getTime() - 1000L * secondsSinceInjection;
    Date doseTime = new Date(timestampSince1970);

    int rawAmount = in.copyOfRange(6, 8).asLittleEndian();
    Double halfPrecisionFloatingPoint = HalfPrecisionFloatingPoint.convert(rawAmount);

    boolean unknownDoseAmount;
    int amount;
    // A null conversion result means no usable number, so the amount is recorded as unknown and
    // set to 0.
    if (halfPrecisionFloatingPoint == null) {
      amount = 0;
      unknownDoseAmount = true;
    } else {
      // Fractions are treated as multiples of DOSE_FACTOR: 0.25 / 0.025 rounds to 10. Values of 1
      // or more are truncated as whole units, so 12.7 becomes 12.
      if (halfPrecisionFloatingPoint > 0 && halfPrecisionFloatingPoint < 1) {
        amount = (int) Math.round(halfPrecisionFloatingPoint / DOSE_FACTOR);
      } else {
        amount = halfPrecisionFloatingPoint.intValue();
      }
      // Any result below 1 is flagged unknown. For example, 0.01 rounds to 0, and zero or negative
      // values stay below 1.
      unknownDoseAmount = amount < 1;
    }

    int bitmap = in.copyOfRange(9, 11).asLittleEndian();
    StatusFlag[] statusFlags = StatusFlag.fromBitmap(bitmap);

    return new Dose(
        id,
        secondsSinceInjection,
        amount, drugType,
        statusFlags,
        unknownDoseAmount,
        doseTime
    );
  }

  /**
   * Writes fields in the same order and widths that fromByteArray reads. secondsSinceInjection is
   * recomputed from now and doseTime instead of using the stored field. The amount is always
   * multiplied by DOSE_FACTOR, so an amount of 10 is encoded as 0.25.
   */
  ByteArray toByteArray(Date now) {

    int calculatedSeconds = (int) ((now.getTime() - this.doseTime.getTime()) / 1000);
    StatusFlag[] flags = Optional.ofNullable(this.statusFlags).orElse(new StatusFlag[]{});
    int bitmapFlags =
        Stream.of(flags).map(flag -> flag.code).reduce(0, (subtotal, element) -> subtotal | element);

    ByteArray id = ByteArray.uInt16LittleEndian(this.id);
    ByteArray secondsSinceInjection = ByteArray.uInt32LittleEndian(calculatedSeconds);
    ByteArray doseAmount = ByteArray.uInt16LittleEndian(HalfPrecisionFloatingPoint.fromFloat((float) (this.amount * DOSE_FACTOR)));
    ByteArray doseType = ByteArray.of(new int[]{this.drugType.code});
    ByteArray statusFlags = ByteArray.uInt16LittleEndian(bitmapFlags);
    return id.concat(secondsSinceInjection).concat(doseAmount).concat(doseType).concat(statusFlags);
  }

  /**
   * statusFlags is compared by content, so two separate arrays holding the same flags in the same
   * order count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Dose dose = (Dose) o;
    return id == dose.id &&
        secondsSinceInjection == dose.secondsSinceInjection &&
        amount == dose.amount &&
        unknownDoseAmount == dose.unknownDoseAmount &&
        drugType == dose.drugType &&
        Arrays.equals(statusFlags, dose.statusFlags) &&
        Objects.equals(doseTime, dose.doseTime);
  }

  /**
   * The array hash is folded in separately because Objects.hash would use the array's identity
   * hash, which would break agreement with equals.
   */
  @Override
  public int hashCode() {
    int result = Objects
        .hash(id, secondsSinceInjection, amount, drugType, unknownDoseAmount, doseTime);
    result = 31 * result + Arrays.hashCode(statusFlags);
    return result;
  }
}
