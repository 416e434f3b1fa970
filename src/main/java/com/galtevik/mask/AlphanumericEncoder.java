/*
 * Packs characters from a 45-entry table into 11 bits per pair and 6 bits for a trailing single
 * one, and tells which codes the adaptive mode chooser may treat as alphanumeric.
 * encodeAlphanumeric first sizes a scratch array, counting extra slots in FNC1 mode, then maps
 * each code to its table index, and finally writes the indices through the shared BitWriter.
 */
package com.galtevik.mask;

class AlphanumericEncoder {
	/**
	 * The position in this table is the value written: '0' is 0, 'A' is 10, '%' is 38 and ':' is
	 * 44.
	 */
	private static char[] alphanumericTable = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '$', '%', '*', '+', '-', '.',
			'/', ':' };

	/**
	 * Linear search that returns -1 when the character is not in the table.
	 */
	private static int indexOfAlphanumeric(char c) {
		for (int index = 0; index < alphanumericTable.length; ++index) {
			if (c == alphanumericTable[index]) {
				return index;
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		return -1;
	}

	public static void encodeAlphanumeric(int[] codes, int offset, int length,
			BitWriter bitWriter, boolean fnc1Mode) {
		// The array can end up larger than the slots filled, so subCodeIndex, not the array
		// length, marks the end.
		int codesSize = length;
		if (fnc1Mode) {
			for (int i = 0; i < length; ++i) {
				int index = offset + i;
				// a literal '%' takes a second slot
				if (codes[index] >= 1704194 && codes[index] <= 1704199 || codes[index] == 37) {
					++codesSize;
				}

				if (Aztec.guard != 0) {
					break;
				}
			}
		}

		int[] subCodes = new int[codesSize];
		int subCodeIndex = 0;

		int code;
		int index;
		int subCode;
		for (code = 0; code < length; ++code) {
			index = offset + code;
			// function codes are written as '%'
			if (codes[index] >= 1704194 && codes[index] <= 1704199) {
				subCodes[subCodeIndex++] = indexOfAlphanumeric('%');
				if (Aztec.guard != 0) {
					break;
				}
			}

			// Codes of 255 and above, other than the function codes handled just before, add no
			// slot and so no bits.
			if (codes[index] < 255) {
				char ch = (char) codes[index];
				subCodes[subCodeIndex++] = indexOfAlphanumeric(ch);
				// in FNC1 mode a literal '%' is doubled
				if (ch == 37 && fnc1Mode) {
					subCode = subCodeIndex++;
					subCodes[subCode] = indexOfAlphanumeric('%');
				}
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		// pairs go into 11 bits, a trailing single character into 6
		for (code = 0; code < subCodeIndex / 2; ++code) {
			index = 2 * code;
			// Example "AC": 10 · 45 + 12 = 462; the largest pair, 44 · 45 + 44 = 2024, still fits
			// in 11 bits.
			subCode = subCodes[index] * 45 + subCodes[index + 1];
			bitWriter.writeBits(subCode, 11);
			if (Aztec.guard != 0) {
				break;
			}
		}

		if (subCodeIndex % 2 == 1) {
			code = subCodeIndex - 1;
			bitWriter.writeBits(subCodes[code], 6);
		}

	}

	/**
	 * True for the codes 1704194–1704199 and 1704210–1704215, for digits and uppercase letters,
	 * and for space, $, %, *, +, -, / and :.
	 */
	protected static boolean isAlphanumeric(int c) {
		boolean alnum = true;
		if (c < 1704194 || c > 1704199) {
			if (c < 1704210 || c > 1704215) {
				if (c < 48 || c > 57) {
					if (c < 65 || c > 90) {
						alnum = c == 32;
						alnum |= c == 36;
						alnum |= c == 37;
						alnum |= c == 42;
						alnum |= c == 43;
						alnum |= c == 45;
						alnum |= c == 47;
						alnum |= c == 58;
					}
				}
			}
		}

		return alnum;
	}
}
