/*
 * Accumulates bits most significant first into a fixed array of 32-bit words and exports them as
 * bytes. writeBits passes bits one at a time to putBit, and advance moves the cursor down from bit
 * 31 and on into the next word. sizeInBytes and toBytes read that cursor to know how much was
 * written.
 */
package com.galtevik.mask;

class BitWriter {
	private int bitOffset;
	private int wordIndex;
	/**
	 * The 1000 words hold 32000 bits; writing beyond that throws ArrayIndexOutOfBoundsException.
	 */
	private int[] words;

	public BitWriter() {
		this.words = new int[1000];
		this.reset();
	}

	private void putBit(int c) {
		this.words[this.wordIndex] |= c << this.bitOffset;
		this.advance(1);
	}

	private void advance(int numBits) {
		this.wordIndex += numBits / 32;
		this.bitOffset -= numBits % 32;
		if (this.bitOffset < 0) {
			++this.wordIndex;
			this.bitOffset += 32;
		}

	}

	/**
	 * Moves the cursor back to the start without clearing words, so bits written afterwards are
	 * ORed over earlier ones.
	 */
	public void reset() {
		this.wordIndex = 0;
		this.bitOffset = 31;
	}

	/**
	 * Writes the low numBits of value, highest first: writeBits(5, 4) puts 0, 1, 0, 1, and higher
	 * bits of value are ignored.
	 */
	public void writeBits(int value, int numBits) {
		int i = 0;

		while (true) {
			if (i < numBits) {
				this.putBit(value >> numBits - i - 1 & 1);
				++i;
				if (Aztec.guard == 0) {
					continue;
				}
			}

			return;
		}
	}

	/**
	 * Example: after 12 bits bitOffset is 19, which gives 12 / 8 = 1 full byte plus one partial
	 * byte, so 2.
	 */
	public int sizeInBytes() {
		int size = 0;
		if (this.bitOffset == 31) {
			size = this.wordIndex * 4;
		} else {
			// a partly filled byte counts as a whole one
			size = this.wordIndex * 4 + (31 - this.bitOffset) / 8
					+ ((31 - this.bitOffset) % 8 == 0 ? 0 : 1);
		}

		return size;
	}

	/**
	 * Bytes come out big-endian within each word; the result is null when nothing was written.
	 */
	public int[] toBytes() {
		int[] bytes = null;
		int i = 0;
		int byteCount = this.sizeInBytes();
		if (byteCount != 0) {
			bytes = new int[byteCount];

			while (true) {
				if (i >= byteCount) {
					break;
				}

				bytes[i] = this.words[i / 4] >> (3 - i % 4) * 8 & 255;
				++i;
				if (Aztec.guard != 0) {
					break;
				}
			}
		}

		return bytes;
	}
}
