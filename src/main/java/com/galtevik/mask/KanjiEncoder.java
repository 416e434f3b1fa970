/*
 * Writes 13-bit values for codes in two double-byte ranges and tests whether a code falls in
 * either range.
 */
package com.galtevik.mask;

class KanjiEncoder {
	protected static void encodeKanji(int[] codes, int offset, int length,
			BitWriter bitWriter) {
		for (int i = 0; i < length; ++i) {
			bitWriter.writeBits(toKanjiBits(codes[offset + i]), 13);
			if (Aztec.guard != 0) {
				break;
			}
		}

	}

	protected static boolean isKanji(int c) {
		boolean isKanji = c >= 33088 && c <= 40956;
		isKanji |= c >= 57408 && c <= 60351;
		return isKanji;
	}

	// packs a double-byte code of either range into 13 bits
	private static int toKanjiBits(int c) {
		// Example: 33344 − 33088 = 256, high byte 1 and low 0, giving 192; the top code 60351 maps
		// to 8191, the largest 13-bit value.
		int offset = c > 40956 ? 49472 : 33088;
		c -= offset;
		c = (c >> 8 & 255) * 192 + (c & 255);
		return c;
	}
}
