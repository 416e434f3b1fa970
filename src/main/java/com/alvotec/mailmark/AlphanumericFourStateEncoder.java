/*
 * Encodes uppercase letters and digits as a row of four-state bars. Each character maps through
 * patternTable to four bar codes, framed by one tall start bar and one full stop bar. decodeBits
 * appends a check character chosen from charTable by row and column sums taken modulo 6. toSymbols
 * sizes a LayoutState array with countBars and fills it through writePattern, which styles each
 * bar by its code. The static alternateFlag is also read by the other encoders in this package,
 * and decodeBits inverts it when Symbology.instances is nonzero.
 */
package com.alvotec.mailmark;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

/**
 * Alphanumeric 4-State Barcode Symbology Encoder
 * 
 */
public class AlphanumericFourStateEncoder extends Symbology {

	/**
	 * Bar codes used by patternTable and the start and stop arrays; code 1 has no constant and is
	 * the fall-through case in writePattern.
	 */
	private static int tallCode = 2;
	private static int shortCode = 3;
	private static int fullCode = 4;

	private static int unitWidth = 1;

	private static int bitsPerChar = 4;

	// loop control flag, toggled in decodeBits
	public static boolean alternateFlag = false;

	// 36 characters from 0-9 and A-Z, zero indexed
	private static char[] charTable = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
			'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
			'Y', 'Z' };

	private static int startBars[] = { tallCode };

	private static int stopBars[] = { fullCode };

	/**
	 * Four bar states per character, indexed like charTable.
	 */
	private static int patternTable[][] = {

	// 0-9
	{ 1, 1, 4, 4 }, { 1, 3, 2, 4 }, { 1, 3, 4, 2 }, { 3, 1, 2, 4 },
			{ 3, 1, 4, 2 }, { 3, 3, 2, 2 }, { 1, 2, 3, 4 }, { 1, 4, 1, 4 },
			{ 1, 4, 3, 2 }, { 3, 2, 1, 4 },

			// A-Z
			{ 3, 2, 3, 2 }, { 3, 4, 1, 2 }, { 1, 2, 4, 3 }, { 1, 4, 2, 3 },
			{ 1, 4, 4, 1 }, { 3, 2, 2, 3 }, { 3, 2, 4, 1 }, { 3, 4, 2, 1 },
			{ 2, 1, 3, 4 }, { 2, 3, 1, 4 },

			{ 2, 3, 3, 2 }, { 4, 1, 1, 4 }, { 4, 1, 3, 2 }, { 4, 3, 1, 2 },
			{ 2, 1, 4, 3 }, { 2, 3, 2, 3 }, { 2, 3, 4, 1 }, { 4, 1, 2, 3 },
			{ 4, 1, 4, 1 }, { 4, 3, 2, 1 },

			{ 2, 2, 3, 3 }, { 2, 4, 1, 3 }, { 2, 4, 3, 1 }, { 4, 2, 1, 3 },
			{ 4, 2, 3, 1 }, { 4, 4, 1, 1 }

	};

	public AlphanumericFourStateEncoder() {

		typeId = 39;
		barHeightInModules = 7.4F;
		charGapRatio = 1.24F;

		scale = 0.333333F;
		barHeightRatio = 0.666666F;
		shortBarRatio = 0.666666F;

		checksumMode = Symbology.MODE_FORCE;

		startMode = Symbology.MODE_ON;
		stopMode = Symbology.MODE_OFF;
		textMode = Symbology.MODE_ON;
		startChars = 2;
		stopChars = 0;
	}

	/**
	 * One start bar, one stop bar and four bars per entry of data; for example, 5 characters need
	 * 1 + 1 + 20 = 22 bars.
	 */
	private int countBars(int[] data) {

		return startBars.length + stopBars.length + data.length * bitsPerChar;
	}

	/**
	 * Styles data.length consecutive bars starting at index write and returns the next free index,
	 * so calls chain. With the flag clear, code 4 gets setSizeMode(1), code 2 a fixed size of
	 * barHeightRatio, code 3 a scaled size of shortBarRatio and code 1 a ratio size of scale;
	 * every bar then gets unitWidth.
	 */
	private int writePattern(LayoutState[] symbols, int write, int[] data,
			boolean stop) {

		boolean flag = alternateFlag;

		for (int x = 0; x < data.length; x++) {

			symbols[write].setColor(0);

			// The labeled block lets the full and tall cases leave with break pattern, so each bar
			// gets one size setting rather than falling into the later branches.
			pattern: {
				if (data[x] == fullCode) {

					symbols[write].setSizeMode(1);

					if (!flag) {

						break pattern;
					}
				}
				if (data[x] == tallCode) {

					symbols[write].setFixedSize(barHeightRatio);

					if (!flag) {

						break pattern;
					}
				}
				if (data[x] == shortCode) {

					symbols[write].setScaledSize(shortBarRatio);

					if (flag) {

						symbols[write].setRatioSize(scale);
					}
				} else {

					symbols[write].setRatioSize(scale);
				}
			}

			symbols[write].setScale(unitWidth);

			// Only the last bar of the stop pattern, written with stop true, is passed false.
			symbols[write].setFixed((x < data.length - 1) || !stop);

			write++;

			if (flag) {

				break;
			}
		}

		return write;
	}

	@Override
	protected boolean isValidChar(int c) {

		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
	}

	@Override
	public final int[] toBits(int[] data) {

		return TemplateCompiler.stripControl(data);
	}

	@Override
	public Symbol[] encodeRuns(int[] data, boolean flag) {

		Symbol[] symbols = new Symbol[1];
		symbols[0] = new Symbol();
		// The text is the input as given; no check character is added here.
		symbols[0].data = BarcodeUtils.toAsciiString(data);
		symbols[0].mode = textOffset;

		return symbols;
	}

	@Override
	public final int[] decodeBits(int[] data) {

		boolean flag = alternateFlag;

		int summation = 0;

		int codewordRedundancy = 0;
		int divisibleSum = 0;

		// The sums do not depend on order, and characters outside 0-9 and A-Z add nothing.
		for (int x = data.length - 1; x >= 0; x--) {

			if (data[x] >= '0' && data[x] <= '9') {

				summation = data[x] - '0';
				// Each character has a value v from 0 to 35, with digits as they are and letters
				// from 10. (v+1)%6 is its column term and v/6+1 its row term in a 6-by-6 grid over
				// charTable.
				codewordRedundancy += (summation + 1) % 6;
				divisibleSum += summation / 6 + 1;

				if (flag) {

					break;
				}
			}

			if (data[x] >= 'A' && data[x] <= 'Z') {

				summation = data[x] - 'A';
				// Adding 10 gives A the value 10, the index it holds in charTable.
				codewordRedundancy += (summation + 11) % 6;
				divisibleSum += (summation + 10) / 6 + 1;
			}

			if (flag) {

				break;
			}
		}

		codewordRedundancy %= 6;
		divisibleSum %= 6;

		// a remainder of 0 counts as 6
		codewordRedundancy = codewordRedundancy == 0 ? 6
				: codewordRedundancy;
		divisibleSum = divisibleSum == 0 ? 6 : divisibleSum;

		int[] code = new int[data.length + 1];

		// Row and column, each 1 to 6, select one of 36 characters. Example "A1": A gives column 5
		// and row 2, and 1 gives column 2 and row 1. The sums 7 and 3 reduce to 1 and 3, so index
		// 6*2+0 = 12 selects 'C'.
		code[data.length] = charTable[6 * (divisibleSum - 1)
				+ codewordRedundancy - 1];

		// The input is copied ahead of the check character, which stays last.
		System.arraycopy(data, 0, code, 0, data.length);

		if (Symbology.instances != 0) {

			alternateFlag = !flag;
		}

		return code;
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler) {

		return compiler.getCodes(true);
	}

	@Override
	public LayoutState[] toSymbols(int[] data) {

		boolean flag = alternateFlag;

		// get number of barcodes needed

		int bars = countBars(data);

		// generate barcode data

		LayoutState[] symbols = new LayoutState[bars];

		// Every slot needs a LayoutState before writePattern styles it by index.
		for (int x = 0; x < bars;) {

			symbols[x] = new LayoutState();

			if (flag) {

				break;
			}

			x++;
		}

		// The start bar takes index 0, and write then tracks the next free slot across characters.
		int write = writePattern(symbols, 0, startBars, false);

		// Encode data
		for (int i = 0; i < data.length; i++) {

			int r = -1;

			// Digits use patternTable rows 0-9 and letters rows 10-35; any other character writes
			// no bars.
			if (data[i] >= '0' && data[i] <= '9') {

				r = data[i] - '0';
				// write pattern for current digit
				write = writePattern(symbols, write, patternTable[r], false);
			} else if (data[i] >= 'A' && data[i] <= 'Z') {

				r = data[i] - 'A' + 10;
				// write pattern for current letter
				write = writePattern(symbols, write, patternTable[r], false);
			}

			if (flag) {

				break;
			}
		}

		// write stop pattern

		writePattern(symbols, write, stopBars, true);

		return symbols;
	}
}
