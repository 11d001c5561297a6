package com.pelbera.digitalhealth.dialoqsdk.model;

/*
1 bit: sign (s); zero is positive; one is negative
5 bits: biased exponent (e)
10 bits: significand precision (f)

Encoding procedure
Floating-point numbers follow the IEEE 754 standard:
Normalized numbers:
    value = +/- 2^(e-15)*1.f,  1 <= e <= 30
Subnormal numbers:
    value = +/- 2^(1-15)*0.f,  e = 0

Exponent normalization
For encoding, the actual exponent is normalised to a bias of 15.
15 (E) is added to the actual exponent and the result (0 < R < 31) is converted to a 5-bit-code
 */
class HalfPrecisionFloatingPoint {
	/**
	 * Method to return the sign bit from a given fp16
	 *
	 * @param fp16
	 * 		as a 32-bit integer
	 *
	 * @return the sign bit; 1 = negative; 0 = positive
	 */
	static int getSignBit(int fp16) {
		// Sign bit is MSB; fp16>>15 => shift right 15 bit positions
		return fp16 >> 15;
	}

	/**
	 * Method to get the 5-bit exponent as an integer
	 *
	 * @param fp16
	 * 		as a 32-bit integer
	 *
	 * @return exponent as a 32-bit integer
	 */
	static int getExponent(int fp16) {
		// 0x7C00 = 0111 1100 0000 0000b
		return (fp16 & 0x7C00) >> 10;
	}

	/**
	 * Method to get the 10-bit significand precision as an integer
	 *
	 * @param fp16
	 * 		as a 32-bit integer
	 *
	 * @return significand precision as a 32-bit integer
	 */
	static int getSignificand(int fp16) {
		// 0x03FF = 0000 0011 1111 1111b
		return fp16 & 0x3FF;
	}

	/**
	 * Keeps only the low 16 bits so that getSignBit's arithmetic shift yields just 0 or 1; higher
	 * or sign-extended bits would leak into it.
	 */
	private static int ensureOnly16Bits(int i16) {
		// 0xFFFF = 1111 1111 1111 1111b; retains only the first 16 bits when anded
		return i16 & 0xFFFF;
	}

	/**
	 * Negative or over-wide ints are cut to 16 bits first; -1 becomes 0xFFFF, whose exponent is
	 * 0x1F, so it returns null.
	 */
	static Double convert(int fpi16) {

		return convertUInt16(ensureOnly16Bits(fpi16));
	}

	/**
	 * Method to convert a 16-bit unsigned integer to a corresponding floating-point value
	 *
	 * @param uInt16Value
	 * 		to be converted
	 *
	 * @return corresponding value as a Double; null if value is NaN or +/-Infinity
	 */
	private static Double convertUInt16(int uInt16Value) {
		/*
		1 bit: sign (s); zero is positive; one is negative
		5 bits: biased exponent (e)
		10 bits: significand precision (f)
		 */
		int fSign = getSignBit(uInt16Value);

		// sign = +/- 1
		double sign = fSign == 1 ? -1.0 : 1.0;

		// val = (-1)^S * 2^(e-15) * (1 + f)
		int fExponent = getExponent(uInt16Value);
		int fSignificandPrecision = getSignificand(uInt16Value);

		// Callers must handle null: an exponent of all ones means NaN or Infinity, which has no
		// Double result here.
		if (fExponent == 0x1F) {
			// NaN or +/-Infinity
			return null;

		} else if (fExponent == 0x0) {
			// Subnormal fp16 numbers
			if (fSignificandPrecision == 0) {
				// 0x8000 (negative zero) also returns positive 0.0, because the sign is not
				// applied.
				return 0.0;
			} else {
				// value = +/- 2^(-14) * 0.f
				return sign * (1 / Math.pow(2, 14)) * (fSignificandPrecision / 1024.0);
			}
		}

		// Normalized fp16 numbers
		// Normalized exponents range from -14 to 15
		// Remove the bias of 15
		double exponent = fExponent - 15;

		double exponentPower;

		if (exponent < 0) {
			exponentPower = (1 / Math.pow(2, (exponent * -1)));
		} else {
			exponentPower = Math.pow(2, exponent);
		}

		// Example: 0x3C00 gives e=15, f=0, so 1.0; 0xC000 gives s=1, e=16, so -2.0.
		return sign * exponentPower * (1 + (double) fSignificandPrecision / 1024);
	}

	/**
	 * Returns the fp16 bit pattern in the low 16 bits. Adding 0x1000 rounds at the 13 dropped
	 * mantissa bits. Example: 1.0f is 0x3F800000, plus 0x1000, minus 0x38000000, shifted right by
	 * 13, which gives 0x3C00.
	 */
	public static int fromFloat(float fval) {
		int fbits = Float.floatToIntBits(fval);
		int sign = fbits >>> 16 & 0x8000;          // sign only
		int val = (fbits & 0x7fffffff) + 0x1000; // rounded value

		// 0x477FF000 is float 65520: from it on, the value rounds to fp16 infinity; NaN stays NaN.
		if ((fbits & 0x7fffffff) >= 0x477FF000)
		{
			return sign | ((fbits & 0x7fffffff) > 0x7f800000 ? 0x7e00 : 0x7c00);
		}
		// 0x38800000 is float 2^-14, the smallest normal fp16. Subtracting 0x38000000 moves the
		// exponent bias from 127 to 15.
		if (val >= 0x38800000)               // normal: rebias the exponent and drop 13 mantissa bits
		{
			return sign | val - 0x38000000 >>> 13;
		}
		// 0x33000000 is float 2^-25; anything below it rounds to zero in fp16.
		if (val < 0x33000000)               // too small, becomes signed zero
		{
			return sign;
		}
		// else subnormal: shift in the implicit leading bit with rounding
		val = (fbits & 0x7fffffff) >>> 23;
		return sign | (fbits & 0x7fffff | 0x800000) + (0x800000 >>> val - 102) >>> 126 - val;
	}
}
