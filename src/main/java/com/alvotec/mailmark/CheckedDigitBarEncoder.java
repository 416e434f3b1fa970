/*
 * Encodes 11 or 13 digits as two-height bars. toBits keeps only inputs of those lengths, and
 * decodeBits appends a modulo 10 check digit. toSymbols turns each digit into five bars from
 * digitTable between a single start bar and a single stop bar. encodeRuns builds the text from the
 * digits plus the check digit. Loops read the static AlphanumericFourStateEncoder.alternateFlag,
 * which is shared with the other encoders in this package.
 */
package com.alvotec.mailmark;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

/**
 * Numeric two-height bar code encoder with a modulo 10 check digit.
 * 
 */
public class CheckedDigitBarEncoder extends Symbology {

	private static int markCode = 2;
	private static int barWidth = 1;

	private static int digitSlots = 5;

	private static int startBars[] = { 2 };

	private static int stopBars[] = { 2 };

	/**
	 * Each row has exactly three code-2 bars and two code-1 bars; it is the ZipBarEncoder table
	 * with 1 and 2 swapped.
	 */
	private static int digitTable[][] = {

	{ 1, 1, 2, 2, 2 }, { 2, 2, 2, 1, 1 }, { 2, 2, 1, 2, 1 },
			{ 2, 2, 1, 1, 2 }, { 2, 1, 2, 2, 1 }, { 2, 1, 2, 1, 2 },
			{ 2, 1, 1, 2, 2 }, { 1, 2, 2, 2, 1 }, { 1, 2, 2, 1, 2 },
			{ 1, 2, 1, 2, 2 } };

	public CheckedDigitBarEncoder() {

		typeId = 37;
		charGapRatio = 1.24F;
		shortBarRatio = 0.4F;

		checksumMode = Symbology.MODE_FORCE;

		startMode = Symbology.MODE_ON;
		stopMode = Symbology.MODE_ON;
		textMode = Symbology.MODE_ON;
		startChars = 2;
		stopChars = 0;
	}

	/**
	 * Example: 12 digits including the check digit need 12*5 + 2 = 62 bars.
	 */
	private int countBars(int[] code) {

		return code.length * digitSlots + startBars.length + stopBars.length;
	}

	/**
	 * Code 2 (markCode) bars get setSizeMode(1), and code 1 bars get a scaled size of
	 * shortBarRatio, which the constructor sets to 0.4. Returns the index after the last bar
	 * written, so calls chain.
	 */
	private int writePattern(LayoutState[] box, int write, int[] data,
			boolean stop) {

		boolean flag = AlphanumericFourStateEncoder.alternateFlag;

		for (int x = 0; x < data.length; x++) {

			box[write].setColor(0);

			if (data[x] == markCode) {

				box[write].setSizeMode(1);

				if (flag) {

					box[write].setScaledSize(shortBarRatio);
				}
			} else {
				box[write].setScaledSize(shortBarRatio);
			}
			box[write].setScale(barWidth);

			// Only the final stop bar is passed false.
			box[write].setFixed((x < data.length - 1) || !stop);

			write++;

			if (flag) {

				break;
			}
		}

		return write;
	}

	@Override
	protected boolean isValidChar(int c) {

		return c >= '0' && c <= '9';
	}

	@Override
	public final int[] toBits(int[] data) {

		data = TemplateCompiler.stripControl(data);

		int[] code = null;

		// Any other length after stripping returns null.
		if (data.length == 11 || data.length == 13) {

			code = new int[data.length];
			System.arraycopy(data, 0, code, 0, data.length);
		}

		return code;
	}

	@Override
	public Symbol[] encodeRuns(int[] data, boolean flag) {

		// The check digit is appended first, so the text shows it.
		data = decodeBits(data);

		Symbol[] symbols = new Symbol[1];
		symbols[0] = new Symbol();
		symbols[0].data = BarcodeUtils.toAsciiString(data);
		symbols[0].mode = textOffset;

		return symbols;
	}

	@Override
	public final int[] decodeBits(int[] data) {

		boolean flag = AlphanumericFourStateEncoder.alternateFlag;

		int sum = 0;

		for (int c : data) {

			// Digits are summed without weights.
			sum += c - '0';

			if (flag) {

				break;
			}
		}

		int[] code = new int[data.length + 1];

		System.arraycopy(data, 0, code, 0, data.length);
		// The outer % 10 maps a sum ending in 0 to 0 rather than 10. Example: a sum of 47 gives
		// (10 - 7) % 10 = 3, so '3' is appended.
		code[data.length] = '0' + (10 - sum % 10) % 10;

		return code;
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler) {

		return compiler.getCodes(true);
	}

	@Override
	public LayoutState[] toSymbols(int[] data) {

		boolean flag = AlphanumericFourStateEncoder.alternateFlag;

		// get number of barcodes needed

		int bars = countBars(data);

		// generate barcode data

		LayoutState[] box = new LayoutState[bars];

		// All slots are created before writePattern styles them by index.
		for (int x = 0; x < bars;) {

			box[x] = new LayoutState();

			if (flag) {

				break;
			}

			x++;
		}

		int write = writePattern(box, 0, startBars, false);

		// write digit and conversion table codes

		for (int x = 0; x < data.length;) {

			// Codes outside '0'-'9' give an r outside 0-9 and write no bars.
			int r = data[x] - '0';

			if (r >= 0 && r <= 9) {
				// write pattern for current digit
				write = writePattern(box, write, digitTable[r], false);
			}

			if (flag) {

				break;
			}

			x++;
		}

		// write stop pattern

		writePattern(box, write, stopBars, true);

		return box;
	}
}
