/*
 * Turns a compiler's code array into a bit stream of segments, each made of a 4-bit mode
 * indicator, a length field and the data. Structured-append and FNC1 headers may come before the
 * segments, and four zero bits close the stream. encode stores the codes and tags, then either
 * encodeForced writes the whole input in requestedMode or encodeAdaptive splits it into runs. In
 * adaptive encoding each run measurer returns how far the current mode reaches and sets
 * currentMode for the next run, so control passes between measurers until the input is used up.
 * getBytes returns the bytes of the shared BitWriter.
 */
package com.galtevik.mask;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;
import com.a.a.a.template.TemplateCompiler;

class HighLevelEncoder {
	private BitWriter bitWriter;
	private int[] data;
	private TagList tags;
	/**
	 * 0 selects adaptive encoding; 1 to 4 force alphanumeric, byte, numeric or Kanji mode.
	 */
	public int requestedMode;
	/**
	 * Picks the length-field widths in countBits; only versions 1 to 40 give nonzero widths.
	 */
	public int version;
	/**
	 * Mode of the next run in adaptive encoding, set as a side effect of the run measurers.
	 */
	private int currentMode;

	public HighLevelEncoder() {
		this.requestedMode = 0;
		this.version = 1;
		this.bitWriter = new BitWriter();
		this.resetState();
	}

	// width of the length field for a mode, by the range of version
	private int countBits(int mode) {
		// Modes are 1 alphanumeric, 2 byte, 3 numeric and 4 Kanji. A result of 0 makes writeBits
		// write no length at all, and a length wider than its field loses its high bits.
		if (this.version >= 1 && this.version <= 9) {
			if (mode == 3) {
				return 10;
			}

			if (mode == 1) {
				return 9;
			}

			if (mode == 2) {
				return 8;
			}

			if (mode == 4) {
				return 8;
			}
		} else if (this.version >= 10 && this.version <= 26) {
			if (mode == 3) {
				return 12;
			}

			if (mode == 1) {
				return 11;
			}

			if (mode == 2) {
				return 16;
			}

			if (mode == 4) {
				return 10;
			}
		} else if (this.version >= 27 && this.version <= 40) {
			if (mode == 3) {
				return 14;
			}

			if (mode == 1) {
				return 13;
			}

			if (mode == 2) {
				return 16;
			}

			if (mode == 4) {
				return 12;
			}
		}

		return 0;
	}

	/**
	 * Called only from the constructor, while requestedMode is still 0, so currentMode starts at
	 * 1.
	 */
	private void resetState() {
		this.bitWriter.reset();
		this.data = null;
		this.tags = null;
		if (this.requestedMode == 1 || this.requestedMode == 2
				|| this.requestedMode == 3 || this.requestedMode == 4) {
			this.currentMode = this.requestedMode;
		} else {
			this.currentMode = 1;
		}

	}

	/**
	 * The header is indicator 1 and a length of countBits(3) bits, for example 10 bits for
	 * versions 1 to 9.
	 */
	private void writeNumeric(int[] data, int offset, int length) {
		this.writeEci(offset);
		this.bitWriter.writeBits(1, 4);
		this.bitWriter.writeBits(length, this.countBits(3));
		NumericEncoder.encodeNumeric(data, offset, length, this.bitWriter);
	}

	/**
	 * The headers go out first, then one segment holding all of the data, then the terminator; a
	 * mode outside 1 to 4 writes the headers and the terminator only.
	 */
	private void encodeForced(int[] data, int offset, int length, int mode,
			TemplateCompiler compiler) {
		boolean fnc1Mode = compiler.getState().isGs1();
		this.writeStructuredAppend();
		this.writeFnc1(compiler);
		switch (mode) {
		case 1:
			this.writeAlphanumeric(data, offset, length, fnc1Mode);
			if (Aztec.guard == 0) {
				break;
			}
		case 2:
			this.writeByte(data, offset, length, fnc1Mode);
			if (Aztec.guard == 0) {
				break;
			}
		case 3:
			this.writeNumeric(data, offset, length);
			if (Aztec.guard != 0) {
				this.writeKanji(data, offset, length);
			}
			break;
		case 4:
			this.writeKanji(data, offset, length);
			break;
		default:
			this.bitWriter.writeBits(0, 4);
			return;
		}

		this.bitWriter.writeBits(0, 4);
	}

	private void encodeAdaptive(int[] data, int offset, int length,
			TemplateCompiler compiler) {
		boolean fnc1Mode = compiler.getState().isGs1();
		this.writeStructuredAppend();
		this.writeFnc1(compiler);
		// A measurer that stops at once returns 0 after switching mode, and the next pass retries
		// the same position in the new mode. Example "ab": the alphanumeric measurer stops at 'a'
		// with 0 and sets byte mode, then the next pass measures 2 and writes one byte segment.
		this.currentMode = 1;

		// each run measurer also picks the mode for the next run
		for (int i = 0; i < length; i += 0) {
			int index = offset + i;
			int end = this.nextEci(index, offset + length);
			int runLength = 0;
			switch (this.currentMode) {
			case 1:
				runLength = this.alphanumericRunLength(data, index, end);
				if (runLength <= 0) {
					break;
				}
				this.writeAlphanumeric(data, index, runLength, fnc1Mode);
				if (Aztec.guard == 0) {
					break;
				}
			case 2:
				runLength = this.byteRunLength(data, index, end);
				if (runLength <= 0) {
					break;
				}
				this.writeByte(data, index, runLength, fnc1Mode);
				if (Aztec.guard == 0) {
					break;
				}
			case 3:
				runLength = this.numericRunLength(data, index, end);
				if (runLength <= 0) {
					break;
				}
				this.writeNumeric(data, index, runLength);
				if (Aztec.guard == 0) {
					break;
				}
			case 4:
				runLength = this.kanjiRunLength(data, index, end);
				if (runLength > 0) {
					this.writeKanji(data, index, runLength);
				}
			}

			i += runLength;
			// a code no mode can take (above 255 and not Kanji) is skipped rather than retried forever
			if (runLength == 0 && !ByteEncoder.isByteValue(data[index]) && !KanjiEncoder.isKanji(data[index])) {
				i++;
			}
			if (Aztec.guard != 0) {
				break;
			}
		}

		// Four zero bits close the stream.
		this.bitWriter.writeBits(0, 4);
	}


	/**
	 * In FNC1 mode the length counts each code in 1704210–1704215 as zero, matching the slots
	 * encodeAlphanumeric fills, so "A%B" gives a length of 4.
	 */
	private void writeAlphanumeric(int[] data, int offset, int length,
			boolean fnc1Mode) {
		this.writeEci(offset);
		this.bitWriter.writeBits(2, 4);
		if (fnc1Mode) {
			int uncountedCodes = 0;

			for (int i = 0; i < length; ++i) {
				int index = offset + i;
				if (data[index] >= 1704210 && data[index] <= 1704215) {
					++uncountedCodes;
				}

				// a doubled literal '%' counts twice
				if (data[index] == 37) {
					--uncountedCodes;
				}

				if (Aztec.guard != 0) {
					break;
				}
			}

			this.bitWriter.writeBits(length - uncountedCodes, this.countBits(1));
			if (Aztec.guard != 0) {
				this.bitWriter.writeBits(length, this.countBits(1));
			}
		} else {
			this.bitWriter.writeBits(length, this.countBits(1));
		}

		AlphanumericEncoder.encodeAlphanumeric(data, offset, length,
				this.bitWriter, fnc1Mode);
	}

	/**
	 * Indicator 5 is written only when the compiler state is GS1, before any segment.
	 */
	private void writeFnc1(TemplateCompiler compiler) {
		if (compiler.getState().isGs1()) {
			this.bitWriter.writeBits(5, 4);
		}

	}

	/**
	 * Each code costs 13 bits, and the length field is countBits(4) wide.
	 */
	private void writeKanji(int[] data, int offset, int length) {
		this.writeEci(offset);
		this.bitWriter.writeBits(8, 4);
		this.bitWriter.writeBits(length, this.countBits(4));
		KanjiEncoder.encodeKanji(data, offset, length, this.bitWriter);
	}

	/**
	 * In FNC1 mode codes in 1704210–1704215 write no byte, so they are left out of the length.
	 */
	private void writeByte(int[] data, int offset, int length, boolean fnc1Mode) {
		this.writeEci(offset);
		this.bitWriter.writeBits(4, 4);
		if (fnc1Mode) {
			int uncountedCodes = 0;

			for (int i = 0; i < length; ++i) {
				int index = offset + i;
				if (data[index] >= 1704210 && data[index] <= 1704215) {
					++uncountedCodes;
				}

				if (Aztec.guard != 0) {
					break;
				}
			}

			this.bitWriter.writeBits(length - uncountedCodes, this.countBits(2));
			if (Aztec.guard != 0) {
				this.bitWriter.writeBits(length, this.countBits(2));
			}
		} else {
			this.bitWriter.writeBits(length, this.countBits(2));
		}

		ByteEncoder.encodeBytes(data, offset, length, this.bitWriter,
				this.tags, fnc1Mode);
	}

	/**
	 * The third parameter is an end index, not a count, and the result counts from offset. The run
	 * stops at a non-alphanumeric code, choosing byte mode if it is a byte value and Kanji
	 * otherwise, or before a digit run longer than 13, which chooses numeric. The numericRunLength
	 * lookahead can itself change currentMode when it stops at a non-digit, so the next mode is
	 * whatever was set last.
	 */
	private int alphanumericRunLength(int[] buffer, int offset, int length) {
		int i;
		for (i = offset; i < length; ++i) {
			if (!AlphanumericEncoder.isAlphanumeric(buffer[i])) {
				if (ByteEncoder.isByteValue(buffer[i])) {
					this.currentMode = 2;
					if (Aztec.guard == 0) {
						break;
					}
				}

				this.currentMode = 4;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (NumericEncoder.isDigit(buffer[i])
					&& this.numericRunLength(buffer, i, length) > 13) {
				this.currentMode = 3;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		return i - offset;
	}

	/**
	 * The tag value holds two 16-bit halves, each written in 4 bits with the lower one minus 1, so
	 * only their low four bits survive; eight zero bits follow. Example: upper 2 and lower 3 write
	 * 2, then 2.
	 */
	private void writeStructuredAppend() {
		Tag appendTag = this.tags.findAppendSequence();
		if (appendTag != null) {
			int upper = appendTag.getValue() >> 16 & 0xffff;
			int lower = appendTag.getValue() & 0xffff;
			this.bitWriter.writeBits(3, 4);
			this.bitWriter.writeBits(upper, 4);
			this.bitWriter.writeBits(lower - 1, 4);
			this.bitWriter.writeBits(0, 8);
		}

	}

	// An ECI is a segment of its own: it goes out before the segment that starts where it is tagged.
	private void writeEci(int index) {
		Tag tag = this.tags.findByExtra(index);
		if (tag != null) {
			EciEncoder.writeEci(this.bitWriter, tag.getValue());
		}
	}

	// the next tagged position ends a run, so that its ECI starts the next segment
	private int nextEci(int index, int end) {
		// The search starts at index + 1 so that a tag on the run's own first code does not end
		// the run at length 0.
		for (int i = index + 1; i < end; ++i) {
			if (this.tags.findByExtra(i) != null) {
				return i;
			}
		}
		return end;
	}

	/**
	 * The run ends at a code outside 0 to 255 (next mode Kanji), at seven or more digits in a row
	 * (numeric), or at a non-digit that starts an alphanumeric run longer than 6 (alphanumeric).
	 * Shorter digit runs stay in byte mode and skip the alphanumeric test.
	 */
	private int byteRunLength(int[] buffer, int offset, int length) {
		int i;
		for (i = offset; i < length; ++i) {
			if (!ByteEncoder.isByteValue(buffer[i])) {
				this.currentMode = 4;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (NumericEncoder.isDigit(buffer[i])) {
				if (this.numericRunLength(buffer, i, length) > 6) {
					this.currentMode = 3;
					if (Aztec.guard == 0) {
						break;
					}
				}

				if (Aztec.guard == 0) {
					continue;
				}
			}

			if (AlphanumericEncoder.isAlphanumeric(buffer[i])
					&& this.alphanumericRunLength(buffer, i, length) > 6) {
				this.currentMode = 1;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		return i - offset;
	}

	/**
	 * Stops at the first non-digit and chooses the next mode from it: alphanumeric, else byte,
	 * else Kanji. It serves both to measure numeric runs and as a lookahead from the other
	 * measurers.
	 */
	private int numericRunLength(int[] data, int offset, int length) {
		int i;
		for (i = offset; i < length; ++i) {
			if (!NumericEncoder.isDigit(data[i])) {
				if (AlphanumericEncoder.isAlphanumeric(data[i])) {
					this.currentMode = 1;
					if (Aztec.guard == 0) {
						break;
					}
				}

				if (ByteEncoder.isByteValue(data[i])) {
					this.currentMode = 2;
					if (Aztec.guard == 0) {
						break;
					}
				}

				this.currentMode = 4;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		return i - offset;
	}

	/**
	 * Stops at the first non-Kanji code; the next mode is alphanumeric when that code qualifies
	 * and byte otherwise.
	 */
	private int kanjiRunLength(int[] data, int offset, int length) {
		int i;
		for (i = offset; i < length; ++i) {
			if (!KanjiEncoder.isKanji(data[i])) {
				if (AlphanumericEncoder.isAlphanumeric(data[i])) {
					this.currentMode = 1;
					if (Aztec.guard == 0) {
						break;
					}
				}

				this.currentMode = 2;
				if (Aztec.guard == 0) {
					break;
				}
			}

			if (Aztec.guard != 0) {
				break;
			}
		}

		return i - offset;
	}

	/**
	 * tags has to be set before encoding, since the header and byte writer both read it.
	 */
	public void encode(TemplateCompiler compiler) {
		// Nothing here resets the writer, so a second call on the same instance appends after the
		// bits of the first call.
		this.data = compiler.getCodes(true);
		this.tags = compiler.getTags();
		if (this.requestedMode == 0) {
			this.encodeAdaptive(this.data, 0, this.data.length, compiler);
			if (Aztec.guard == 0) {
				return;
			}
		}

		this.encodeForced(this.data, 0, this.data.length, this.requestedMode,
				compiler);
	}

	/**
	 * A partly filled last byte is included, with its remaining bits taken from the word array.
	 */
	public int[] getBytes() {
		return this.bitWriter.toBytes();
	}
}
