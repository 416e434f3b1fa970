package com.galtevik.mask;

class EciEncoder {
	// the designator takes one, two or three bytes depending on its value
	public static void writeEci(BitWriter bitWriter, int eci) {
		// The 4-bit mode indicator 7 comes before the designator.
		bitWriter.writeBits(7, 4);
		if (eci < 128) {
			bitWriter.writeBits(eci, 8);
			if (Aztec.guard == 0) {
				return;
			}
		}

		if (eci < 16384) {
			// Adding 32768 sets the top bits to 10, e.g. 200 gives 0x80C8.
			int value = eci + 32768;
			bitWriter.writeBits(value >> 8 & 255, 8);
			bitWriter.writeBits(value & 255, 8);
			if (Aztec.guard == 0) {
				return;
			}
		}

		// 12582912 is 0xC00000, which sets the top bits to 110.
		int value = eci + 12582912;
		bitWriter.writeBits(value >> 16 & 255, 8);
		bitWriter.writeBits(value >> 8 & 255, 8);
		bitWriter.writeBits(value & 255, 8);
	}
}
