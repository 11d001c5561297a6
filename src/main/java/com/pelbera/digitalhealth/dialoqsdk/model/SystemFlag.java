/*
 * Holds a decoded 4-byte system status record: a little-endian 16-bit flag bitmap followed by its
 * little-endian CRC. fromBytes splits the bytes, runs crc16CCITT over the first two to set
 * crcValid, derives the Flag list from the low three bits and the Mode from bits 0x8 and 0x10.
 * toBytes writes the bitmap and the stored CRC back in the same order.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class SystemFlag implements Serializable {

	private final Flag[] flags;
	private final Mode mode;
	private final int flagsBitMapValue;
	private final int crc16;
	private final boolean crcValid;

	/**
	 * Uses Mode.user whatever the mode bits in flagsBitMapValue are.
	 */
	public SystemFlag(Flag[] flags, int flagsBitMapValue, int crc16, boolean crcValid) {
		this(flags, flagsBitMapValue, crc16, crcValid, Mode.user);
	}

	public SystemFlag(Flag[] flags, int flagsBitMapValue, int crc16, boolean crcValid, Mode mode) {
		this.flags = flags;
		this.flagsBitMapValue = flagsBitMapValue;
		this.crc16 = crc16;
		this.crcValid = crcValid;
		this.mode = mode;
	}

	public Flag[] getFlags() {
		return flags;
	}

	public int getFlagsBitMapValue() {
		return flagsBitMapValue;
	}

	public int getCrc16() {
		return crc16;
	}

	public boolean isCrcValid() {
		return crcValid;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return "SystemFlag{" +
				"flags=" + Arrays.toString(flags) +
				", mode=" + mode +
				", flagsBitMapValue=" + flagsBitMapValue +
				", crc16=" + crc16 +
				", crcValid=" + crcValid +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SystemFlag that = (SystemFlag) o;
		return flagsBitMapValue == that.flagsBitMapValue &&
				crc16 == that.crc16 &&
				crcValid == that.crcValid &&
				Arrays.equals(flags, that.flags) &&
				mode == that.mode;
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(mode, flagsBitMapValue, crc16, crcValid);
		// Arrays.hashCode hashes the flags contents to match Arrays.equals in equals; passing the
		// array to Objects.hash would use its identity hash instead.
		result = 31 * result + Arrays.hashCode(flags);
		return result;
	}

	/**
	 * createFlags only produces the first three; unknown never comes from it.
	 */
	public enum Flag {
		warningEndOfLife, endOfLife, error, unknown
	}

	/**
	 * Each bits value is the state of the 0x8 and 0x10 bits of the bitmap; userProduction has both
	 * set.
	 */
	public enum Mode {
		production(0x0),
		user(0x8),
		userService(0x10),
		userProduction(0x18);

		final int bits;

		Mode(int code) {
			this.bits = code;
		}
	}

	/**
	 * Zero gives an empty array; bits above 0x4, such as the mode bits, are ignored, so 0x0D gives
	 * warningEndOfLife and error.
	 */
	static Flag[] createFlags(int systemFlagValue) {
		if (systemFlagValue == 0) {
			return new Flag[0];
		}

		ArrayList<Flag> flags = new ArrayList<>();

		if ((systemFlagValue & 0x1) == 0x1) {
			flags.add(Flag.warningEndOfLife);
		}

		if ((systemFlagValue & 0x2) == 0x2) {
			flags.add(Flag.endOfLife);
		}

		if ((systemFlagValue & 0x4) == 0x4) {
			flags.add(Flag.error);
		}

		return flags.toArray(new Flag[0]);
	}

	/**
	 * Writes the stored crc16, not a recomputed one, in the same 4-byte layout fromBytes reads.
	 */
	ByteArray toBytes() {
		return ByteArray.uInt16LittleEndian(flagsBitMapValue).concat(ByteArray.uInt16LittleEndian(crc16));
	}

	public static SystemFlag fromBytes(ByteArray bytes) {
		if (bytes.getLength() != 4) {
			throw new IllegalArgumentException("status bytes length should be exactly 4");
		}
		ByteArray systemFlagBytes = bytes.copyOfRange(0, 2);
		int systemFlagBitMap = systemFlagBytes.asLittleEndian();
		int crc = bytes.copyOfRange(2, 4).asLittleEndian();

		// The CRC covers only the bitmap bytes; a mismatch just sets crcValid false and the record
		// is still built.
		int calculatedCrc = systemFlagBytes.crc16CCITT();

		Flag[] flags = createFlags(systemFlagBitMap);

		Mode mode;

		// Masking with 0x18 keeps the two mode bits; bitmap 0x0011 gives 0x10, so userService, and
		// the final else is reached only for 0x18.
		int modeBits = systemFlagBitMap & (Mode.userProduction.bits);

		if (modeBits == Mode.production.bits) {
			mode = Mode.production;
		} else if (modeBits == Mode.user.bits) {
			mode = Mode.user;
		} else if (modeBits == Mode.userService.bits) {
			mode = Mode.userService;
		} else {
			mode = Mode.userProduction;
		}

		return new SystemFlag(flags, systemFlagBitMap, crc, calculatedCrc == crc, mode);
	}
}
