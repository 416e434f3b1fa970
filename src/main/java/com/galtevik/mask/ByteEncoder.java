/*
 * Writes codes as 8-bit values for a byte segment and tells which codes a byte segment can carry.
 */
package com.galtevik.mask;

import com.a.a.a.template.TagList;

class ByteEncoder {
	protected static void encodeBytes(int[] codes, int offset, int length,
			BitWriter bitWriter, TagList tags, boolean fnc1Mode) {
		for (int i = 0; i < length; ++i) {
			int index = offset + i;
			// In FNC1 mode a function code becomes the byte 29; any other code above 255 writes
			// nothing.
			if (codes[index] < 1704194 || codes[index] > 1704199
					|| !fnc1Mode) {
				if (codes[index] <= 255) {
					bitWriter.writeBits(codes[index], 8);
				}
			} else {
				bitWriter.writeBits(29, 8);
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

	}

	/**
	 * Accepts 0 to 255 plus the codes 1704194–1704199 and 1704210–1704215.
	 */
	protected static boolean isByteValue(int c) {
		boolean byteValue = true;
		if (c < 1704194 || c > 1704199) {
			if (c < 1704210 || c > 1704215) {
				byteValue = c >= 0;
				byteValue &= c <= 255;
			}
		}

		return byteValue;
	}
}
