package com.pelbera.digitalhealth.dialoqsdk;

import java.util.Arrays;

/**
 * Immutable sequence of bytes. Every array handed in or out is copied.
 */
public final class ByteArray {

    private final byte[] bytes;

    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray of(byte[] bytes) {
        return new ByteArray(bytes.clone());
    }

    /**
     * Keeps the low 8 bits of each value, one byte each.
     */
    public static ByteArray of(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return new ByteArray(bytes);
    }

    public static ByteArray uInt16LittleEndian(int value) {
        return of(new int[]{value, value >> 8});
    }

    public static ByteArray uInt32LittleEndian(int value) {
        return of(new int[]{value, value >> 8, value >> 16, value >> 24});
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int getLength() {
        return bytes.length;
    }

    public ByteArray concat(ByteArray other) {
        byte[] result = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, result, bytes.length, other.bytes.length);
        return new ByteArray(result);
    }

    public ByteArray copyOfRange(int from, int to) {
        return new ByteArray(Arrays.copyOfRange(bytes, from, to));
    }

    public ByteArray copyOfRange(int from) {
        return copyOfRange(from, bytes.length);
    }

    /**
     * The index-th block of the given size: block 2 of size 11 is bytes 22 to 32.
     */
    public ByteArray extractBlock(int index, int size) {
        return copyOfRange(index * size, (index + 1) * size);
    }

    public ByteArray xor(ByteArray other) {
        if (bytes.length != other.bytes.length) {
            throw new IllegalArgumentException("Lengths differ: " + bytes.length + " and " + other.bytes.length);
        }
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ other.bytes[i]);
        }
        return new ByteArray(result);
    }

    /**
     * The one to four bytes as an unsigned number, first byte lowest.
     */
    public int asLittleEndian() {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | asUnsignedInt(i);
        }
        return value;
    }

    /**
     * The one to four bytes as an unsigned number, first byte highest.
     */
    public int asBigEndian() {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | asUnsignedInt(i);
        }
        return value;
    }

    public int asUnsignedInt(int index) {
        return bytes[index] & 0xFF;
    }

    /**
     * CRC-16/ARC: polynomial 0x8005 reflected, initial value 0.
     */
    public int crc16() {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, not reflected.
     */
    public int crc16CCITT() {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * CRC-32/MPEG-2: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, not reflected, no final xor.
     */
    public int crc32mpeg2() {
        int crc = 0xFFFFFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
