/*
 * Encodes 5, 9 or 11 digits as two-height bars with a modulo 10 check digit. toBits keeps only
 * those lengths, and decodeBits appends the check digit. toSymbols writes five bars per digit from
 * digitTable between a single start bar and a single stop bar. encodeRuns shows the digits with
 * their check digit as text. Loop control reads the static
 * AlphanumericFourStateEncoder.alternateFlag, which is shared across this package.
 */
package com.alvotec.mailmark;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

/**
 * Zip bar code encoder with a modulo 10 check digit.
 */

public class ZipBarEncoder extends Symbology {

	private static int markCode = 2;
	private static int barWidth = 1;

	/**
	 * Each digitTable row has five entries, exactly two of them code 2 (markCode).
	 */
	private static int digitSlots = 5;

	private static int startBars[] = { 2 };

	private static int stopBars[] = { 2 };

	// e.g. 2 2 1 1 1 = zero, 1 1 1 2 2 = one, et cetera
	private static int digitTable[][] = {

	{ 2, 2, 1, 1, 1 }, { 1, 1, 1, 2, 2 }, { 1, 1, 2, 1, 2 },
			{ 1, 1, 2, 2, 1 }, { 1, 2, 1, 1, 2 }, { 1, 2, 1, 2, 1 },
			{ 1, 2, 2, 1, 1 }, { 2, 1, 1, 1, 2 }, { 2, 1, 1, 2, 1 },
			{ 2, 1, 2, 1, 1 } };

	public ZipBarEncoder() {

		typeId = 38;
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
	 * Example: 9 digits plus the check digit need 10*5 + 2 = 52 bars.
	 */
	private int countBars(int[] data) {

		return data.length * digitSlots + startBars.length + stopBars.length;
	}

	/**
	 * Code 2 bars are set with setSizeMode(1), and code 1 bars with a scaled size of shortBarRatio
	 * (0.4). Returns the index after the last bar written, so calls chain.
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

			// False only for the final bar of the stop pattern.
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
		if (data.length == 5 || data.length == 9 || data.length == 11) {

			code = new int[data.length];
			System.arraycopy(data, 0, code, 0, data.length);
		}

		return code;
	}

	@Override
	public Symbol[] encodeRuns(int[] data, boolean flag) {

		// The check digit is appended before the text is built.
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

			// A plain, unweighted digit sum.
			sum += c - '0';

			if (flag) {

				break;
			}
		}

		int[] code = new int[data.length + 1];

		System.arraycopy(data, 0, code, 0, data.length);
		// Example: digits 1,2,3,4,5 sum to 15, so (10 - 5) % 10 = 5 and '5' is appended; a sum of
		// 20 gives 0.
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

		LayoutState[] symbols = new LayoutState[bars];

		// All slots are allocated up front, so writePattern can style them by index.
		for (int x = 0; x < bars;) {

			symbols[x] = new LayoutState();

			if (flag) {

				break;
			}

			x++;
		}

		// The start bar takes index 0, and write then advances five per digit.
		int write = writePattern(symbols, 0, startBars, false);

		// write digit and conversion table codes

		for (int x = 0; x < data.length;) {

			// Non-digit codes fall outside 0-9 and add no bars.
			int r = data[x] - '0';

			if (r >= 0 && r <= 9) {
				// write pattern for current digit
				write = writePattern(symbols, write, digitTable[r], false);
			}

			if (flag) {

				break;
			}

			x++;
		}

		// write stop pattern

		writePattern(symbols, write, stopBars, true);

		return symbols;
	}
}
