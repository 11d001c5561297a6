/*
 * Holds one encrypted dose log exactly as received and decodes it on demand. getDoses decrypts the
 * bytes that follow a 16-byte IV, then checks a CRC over the decrypted records. It confirms there
 * is data for the sequence range, capped at MAX_DOSES_IN_FILE, and then parses consecutive 11-byte
 * records. Each record's id must match its expected sequence number. The raw bytes stay untouched,
 * so decoding can be repeated with a different cipher.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.DialoqDeviceError;
import com.pelbera.digitalhealth.dialoqsdk.crypto.CryptoException;
import com.pelbera.digitalhealth.dialoqsdk.crypto.DialoqCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DoseLogFileBleDevice implements DoseLogFile{

  private static final String TAG = DoseLogFileBleDevice.class.getSimpleName();

  private static final int MAX_DOSES_IN_FILE = 1200;

  private static final long serialVersionUID = 1L;

  /**
   * Used twice: as the length of the IV at the start of the file and as the length of the trailing
   * block after the decrypted dose records.
   */
  private static final int FILE_BLOCK_SIZE = 16;

  private static final int DOSE_RECORD_SIZE = 11;

  private final int firstSequenceNumber;
  private final int lastSequenceNumber;
  private final Date received;
  private final byte[] file;

  DoseLogFileBleDevice(
      int firstSequenceNumber, int lastSequenceNumber,
      Date received,
      byte[] file) {
    this.firstSequenceNumber = firstSequenceNumber;
    this.lastSequenceNumber = lastSequenceNumber;
    this.received = received;
    this.file = file;
  }

  @Override
  public int getFirstSequenceNumber() {
    return firstSequenceNumber;
  }

  @Override
  public int getLastSequenceNumber() {
    return lastSequenceNumber;
  }

  @Override
  public Date getReceived() {
    return received;
  }

  @Override
  public Collection<Dose> getDoses(DialoqCipher dialoqCipher) throws DialoqDeviceError {
    try {
      ByteArray decryptedBytes = getDecryptedBytes(dialoqCipher);
      // The trailer's first 4 bytes hold a big-endian CRC-32/MPEG-2 of all record bytes before it.
      // A mismatch is reported as a decryption error, since a wrong key would produce this.
      int crc32StartIndex = decryptedBytes.getLength() - FILE_BLOCK_SIZE;
      ByteArray crc32bytes = decryptedBytes.copyOfRange(crc32StartIndex, crc32StartIndex + 4);
      ByteArray doseRecords = decryptedBytes.copyOfRange(0, crc32StartIndex);
      int crc32 = crc32bytes.asBigEndian();
      int calculatedCrc32 = doseRecords.crc32mpeg2();
      if (crc32 != calculatedCrc32) {
        throw new DialoqDeviceError(DialoqDeviceError.Code.DECRYPTION_ERROR, "CRC32 doesn't match");
      }
      // Integer division ignores any leftover bytes. For example, first sequence number 5 and last
      // 14 expect 10 records. A range of 2000 is capped to 1200, which keeps only the newest 1200
      // ids.
      int availableChunks = doseRecords.getLength() / DOSE_RECORD_SIZE;
      int calculatedChunks = (lastSequenceNumber - firstSequenceNumber + 1);
      int expectedChunks = Math.min(calculatedChunks,MAX_DOSES_IN_FILE);
      if (availableChunks < expectedChunks) {
        throw new DialoqDeviceError(DialoqDeviceError.Code.ILLEGAL_DOSE_FILE, "Not enough data in file");
      }

      List<Dose> doses = new ArrayList<>();
      for (int i = 0; i < expectedChunks; i++) {

        // Records are read oldest first and end at lastSequenceNumber. With last 14 and 10
        // expected records, i=0 expects id 5 and i=9 expects id 14.
        int expectedId = lastSequenceNumber - expectedChunks + 1 + i;
        ByteArray chunk = doseRecords.extractBlock(i, DOSE_RECORD_SIZE);
        Dose dose = Dose.fromByteArray(chunk, received);
        if (dose.getId() != expectedId) {
          throw new DialoqDeviceError(DialoqDeviceError.Code.ILLEGAL_DOSE_ID_ERROR,
              String.format("Dose id not correct. ExpectedId: %s, actual: %s", expectedId,
                  dose.getId()));
        }
        doses.add(dose);
      }
      return doses;
    } catch (DialoqDeviceError dialoqDeviceError) {
      throw dialoqDeviceError;
    } catch (Exception e) {
      throw new DialoqDeviceError(DialoqDeviceError.Code.DECRYPTION_ERROR, "Error decrypting file", e);
    }
  }

  /**
   * The first 16 bytes are the IV. Everything after them is ciphertext.
   */
  private ByteArray getDecryptedBytes(DialoqCipher dialoqCipher)
      throws CryptoException {
    ByteArray fileBytes = ByteArray.of(file);
    ByteArray initializationVector = fileBytes.copyOfRange(0, FILE_BLOCK_SIZE);
    return dialoqCipher.decrypt(fileBytes.copyOfRange(FILE_BLOCK_SIZE), initializationVector);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DoseLogFileBleDevice that = (DoseLogFileBleDevice) o;
    return firstSequenceNumber == that.firstSequenceNumber &&
        lastSequenceNumber == that.lastSequenceNumber &&
        Objects.equals(received, that.received) &&
        Arrays.equals(file, that.file);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(firstSequenceNumber, lastSequenceNumber, received);
    result = 31 * result + Arrays.hashCode(file);
    return result;
  }

  /**
   * Orders log files by first sequence number only. Files with the same first sequence number
   * compare as 0.
   */
  @Override
  public int compareTo(DoseLogFile o) {
    return firstSequenceNumber - o.getFirstSequenceNumber();
  }

  /**
   * Prints every byte of the file, so the output grows with the file size.
   */
  @Override
  public String toString() {
    return "DoseLogFileBleDevice{" +
        "firstSequenceNumber=" + firstSequenceNumber +
        ", lastSequenceNumber=" + lastSequenceNumber +
        ", Size=" + file.length +
        ", received=" + received +
        ", file=" + Arrays.toString(file) +
        '}';
  }
}
