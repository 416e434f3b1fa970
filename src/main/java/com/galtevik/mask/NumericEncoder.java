package com.galtevik.mask;

class NumericEncoder {

	protected static void encodeNumeric(int[] chars, int start, int length, BitWriter writer) {
		// Encode value and store as 10 bit binary value
		int[] digits = toDigitValues(chars, start, length);
		for (int i = 0; i < digits.length - 1; i++) {
			// Every group but the last is a full three-digit value (0 to 999), which fits in 10
			// bits.
			writer.writeBits(digits[i], 10);
		}
		int val = digits[digits.length - 1];
		int bitCount = 0;

		// When length is a multiple of 3 there is no trailing value to write
		int modulo3 = length % 3;
		// A trailing single digit fits in 4 bits and a trailing pair (up to 99) in 7 bits; when
		// length is a multiple of 3 the last group is 0 and is not written.
		if (modulo3 == 1) {
			bitCount = 4; // Value has 1 digit so write final value in 4 bits
		} else if (modulo3 != 0) {
			bitCount = 7;
		}

		if (bitCount == 4) {
			writer.writeBits(val, 4);
		}

		if (bitCount == 7) {
			writer.writeBits(val, 7);
		}
	}

	protected static boolean isDigit(int ch) {
		return ch >= 48 && ch <= 57;
	}

	private static int[] toDigitValues(int[] data, int start, int length) {
		final int chunkSize = 3;
		int sets = length / chunkSize;
		int mod = length % chunkSize;
		// One extra slot always holds the trailing 1 or 2 digits, and stays 0 when there are none.
		int[] groups = new int[sets + 1];

		for (int i = 0; i < sets; i++) {
			int val = start + (i * chunkSize);
			groups[i] = (digitValue(data[val]) * 100) + (digitValue(data[val + 1]) * 10) + digitValue(data[val + 2]);
		}

		groups[sets] = 0;
		for (int i = 0; i < mod; i++) {
			groups[sets] = groups[sets] * 10;
			groups[sets] = groups[sets] + digitValue(data[(start + (sets * chunkSize)) + i]);
		}

		return groups;
	}

	private static int digitValue(int data) {
		// Subtracts the code of '0', so '7' (55) gives 7; input is assumed to pass isDigit.
		return data - 0x030;
	}
}
