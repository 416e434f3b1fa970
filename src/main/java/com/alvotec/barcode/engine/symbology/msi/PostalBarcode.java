/*
 * Encodes a digit string as a row of alternating-colour elements and computes mod-10 and mod-11
 * check digits over ASCII digit codes. encodeRuns builds the text symbol and adds one mod-10 digit
 * through decodeBits when asked, while the subclasses override decodeBits to chain the two
 * checksum helpers. toSymbols sizes the element array with barCount, then writes the start
 * pattern, one pattern per digit and the stop pattern through writePattern. The width tables are
 * static and are filled once by the static block.
 */
package com.alvotec.barcode.engine.symbology.msi;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class PostalBarcode extends Symbology {
	public static int guardFlag;
	private static int barsPerDigit;
	private static int[] startPattern;
	private static int[] stopPattern;
	private static int[][] digitPatterns;

	public PostalBarcode() {
		this.typeId = 31;
		this.wideRatio = 3.0F;
		this.checksumMode = MODE_ON;
		this.startMode = MODE_ON;
		this.stopMode = MODE_ON;
		this.textMode = MODE_ON;
		this.startChars = 2;
		this.stopChars = 0;
	}

	// writes one element per pattern entry, alternating the colour between even and odd entries
	private int writePattern(LayoutState[] symbols, int bars, int[] pattern,
			boolean isStop) {
		// Returns the index after the last element written, so toSymbols can chain calls into one
		// array.
		for (int i = 0; i < pattern.length; i++) {
			if (i % 2 == 0) {
				symbols[bars].setColor(0);
				if (guardFlag != 0) {
					symbols[bars].setColor(1);
				}
			} else {
				symbols[bars].setColor(1);
			}

			symbols[bars].setScale(pattern[i]);
			symbols[bars].setFixed(false);
			++bars;
			if (guardFlag != 0) {
				break;
			}
		}

		return bars;
	}

	/**
	 * Two start widths, plus three stop widths, plus eight per code: "12" needs 2 + 3 + 16 = 21
	 * elements.
	 */
	private int barCount(int[] text) {
		return startPattern.length + stopPattern.length
				+ text.length * barsPerDigit;
	}

	/**
	 * Accepts only ASCII '0' to '9', which are codes 48 to 57.
	 */
	@Override
	protected boolean isValidChar(int ch) {
		return ch >= 48 && ch <= 57;
	}

	@Override
	public final int[] toBits(int[] chars) {
		return TemplateCompiler.stripControl(chars);
	}

	/**
	 * Wraps the codes, extended or not, in a single Symbol whose text is their ASCII string.
	 */
	@Override
	public Symbol[] encodeRuns(int[] text, boolean addChecksum) {
		if (addChecksum) {
			text = this.decodeBits(text);
		}

		Symbol[] symbols = new Symbol[] { new Symbol() };
		symbols[0].text = BarcodeUtils.toAsciiString(text);
		symbols[0].mode = textOffset;
		return symbols;
	}

	@Override
	public int[] decodeBits(int[] bits) {
		return this.appendMod10Checksum(bits);
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler) {
		return compiler.getCodes(true);
	}

	/**
	 * Weights alternate 2, 1, 2, … from the rightmost code, and the check brings the sum up to a
	 * multiple of ten. Non-digits add nothing but still use a weight position. Example "1234": 4·2
	 * + 3 + 2·2 + 1 = 16, check (10 − 6) % 10 = 4, result "12344".
	 */
	protected int[] appendMod10Checksum(int[] data) {
		int sum = 0;
		int weight = 2;
		int length = data.length;

		for (int i = 0; i < length; ++i) {
			int ch = data[data.length - 1 - i];
			if (i % 2 == 0) {
				weight = 2;
			} else {
				weight = 1;
			}

			if (ch >= 48 && ch <= 57) {
				ch -= 48;
				ch *= weight;
				if (ch > 9) {
					// For products 10 to 18 this equals the digit sum, e.g. 14 becomes 4 + 1 = 5.
					ch = ch % 10 + 1;
				}

				sum += ch;
			}
			if (guardFlag != 0) {
				break;
			}
		}

		// The outer % 10 turns a sum already divisible by ten into check 0 rather than 10.
		int ch = (10 - sum % 10) % 10;
		// A new array one longer is returned, with the input copied in front of the check.
		int[] dest = new int[data.length + 1];
		dest[data.length] = ch + 48;
		System.arraycopy(data, 0, dest, 0, data.length);
		if (Symbology.instances != 0) {
			++guardFlag;
		}

		return dest;
	}

	@Override
	public final LayoutState[] toSymbols(int[] text) {
		int bars = this.barCount(text);
		LayoutState[] symbols = new LayoutState[bars];
		bars = 0;

		int i;
		for (i = 0; i < symbols.length; ++i) {
			symbols[i] = new LayoutState();
			if (guardFlag != 0) {
				break;
			}
		}

		// Elements go in this order: the start pattern, one eight-width pattern per digit, then
		// the stop pattern.
		bars = this.writePattern(symbols, bars, startPattern, false);

		for (i = 0; i < text.length; ++i) {
			int code = text[i] - 48;
			boolean valid = code >= 0;
			valid &= code <= 9;
			if (valid) {
				bars = this.writePattern(symbols, bars, digitPatterns[code],
						false);
			}

			if (guardFlag != 0) {
				break;
			}
		}

		this.writePattern(symbols, bars, stopPattern, true);
		return symbols;
	}

	/**
	 * Weights run 2 to 7 from the rightmost code and then restart at 2; non-digits add nothing but
	 * still advance the weight. Example "1234": 4·2 + 3·3 + 2·4 + 1·5 = 30, 30 % 11 = 8, check 11
	 * − 8 = 3.
	 */
	protected int[] appendMod11Checksum(int[] data) {
		int sum = 0;
		int weight = 2;
		int length = data.length;

		for (int i = 0; i < length; ++i) {
			int ch = data[data.length - 1 - i];
			if (ch >= 48 && ch <= 57) {
				ch -= 48;
				sum += weight * ch;
			}

			++weight;
			if (weight > 7) {
				weight = 2;
			}
			if (guardFlag != 0) {
				++Symbology.instances;
				break;
			}
		}

		// A remainder of 1 gives check 10, which is stored as code 58 (':') rather than a digit.
		int ch = (11 - sum % 11) % 11;
		int[] dest = new int[data.length + 1];
		dest[data.length] = ch + 48;
		System.arraycopy(data, 0, dest, 0, data.length);
		return dest;
	}

	static {
		// Widths for the start, the stop and each digit 0 to 9; every digit row holds barsPerDigit
		// (8) entries.
		barsPerDigit = 8;
		startPattern = new int[] { 2, 1 };
		stopPattern = new int[] { 1, 2, 1 };
		digitPatterns = new int[][] { { 1, 2, 1, 2, 1, 2, 1, 2 },
				{ 1, 2, 1, 2, 1, 2, 2, 1 }, { 1, 2, 1, 2, 2, 1, 1, 2 },
				{ 1, 2, 1, 2, 2, 1, 2, 1 }, { 1, 2, 2, 1, 1, 2, 1, 2 },
				{ 1, 2, 2, 1, 1, 2, 2, 1 }, { 1, 2, 2, 1, 2, 1, 1, 2 },
				{ 1, 2, 2, 1, 2, 1, 2, 1 }, { 2, 1, 1, 2, 1, 2, 1, 2 },
				{ 2, 1, 1, 2, 1, 2, 2, 1 } };
	}
}
