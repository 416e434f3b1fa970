/*
 * Lays out a run sequence made of a three-run start guard, one five-run width pattern per digit
 * and a three-run end guard. Control stripping is the only change toBits makes, decodeBits adds no
 * check digit, and the text symbol is the input as it stands. toSymbols sizes the run array with
 * countModules and fills it with fresh states. It then threads a single offset through writeDigits
 * for the start guard, each digit and the end guard, in that order.
 */
package com.alvotec.barcode.core.symbology.linear;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Ean13Encoder extends Symbology
{
	private static int digitWidth = 5;
	private static int startGuard[] = {2, 2, 1};
	private static int endGuard[] = {2, 1, 2};
	// 2 of 5 digit widths, 1 narrow and 2 wide
	private static int digitPatterns[][] = {{1, 1, 2, 2, 1}, {2, 1, 1, 1, 2}, {1, 2, 1, 1, 2}, {2, 2, 1, 1, 1}, {1, 1, 2, 1, 2},
		{2, 1, 2, 1, 1}, {1, 2, 2, 1, 1}, {1, 1, 1, 2, 2}, {2, 1, 1, 2, 1}, {1, 2, 1, 2, 1}};


	public Ean13Encoder()
	{
		this.typeId = 2;
		this.wideRatio = 3;
		this.checksumMode = Symbology.MODE_OFF;
		this.startMode = this.stopMode = this.textMode = Symbology.MODE_ON;
		this.startChars = 2;
		this.stopChars = 0;
	}

	private int countModules(int encoded[])
	{
		// Each digit adds digitWidth runs, so 12 digits need 3 + 3 + 60 = 66 runs.
		int length =
			startGuard.length
			+ endGuard.length
			+ (digitWidth*encoded.length);
		return length;
	}

	/**
	 * Writes one run per pattern entry from offset onward and returns the next free index, so
	 * successive calls chain with no gaps or overlap; every run here gets color 0.
	 */
	private int writeDigits(LayoutState symbols[], int offset, int encoded[], boolean skipSpace)
	{
		for (int pos=0 ; pos<encoded.length ; pos++)
		{
			symbols[offset].setColor(0);
			symbols[offset].setScale(encoded[pos]);
			// With skipSpace set, only the last run of the pattern is marked not fixed; all others
			// are fixed.
			symbols[offset].setFixed(! (skipSpace && (pos >= (encoded.length-1))));
			offset++;
			if (NumericLinearEncoder.debugMode == true)
			{
				break;
			}
		}
		return offset;
	}

	@Override
	protected boolean isValidChar(int character)
	{
		return
			(character >= '0')
			& (character <= '9');
	}

	@Override
	public final int[] toBits(int input[])
	{
		return TemplateCompiler.stripControl(input);
	}

	@Override
	public Symbol[] encodeRuns(int input[], boolean addChecksum)
	{
		Symbol symbol[] =
		{
			new Symbol(),
		};

		// Text is the raw input characters, with no grouping and no added check digit.
		symbol[0].text = BarcodeUtils.toAsciiString(input);
		symbol[0].mode = this.textOffset;
		return symbol;
	}

	@Override
	public final int[] decodeBits(int input[])
	{
		return input;
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler)
	{
		return compiler.getCodes(true);
	}

	@Override
	public LayoutState[] toSymbols(int input[])
	{
		int length = countModules(input);
		LayoutState symbols[] = new LayoutState[length];

		int offset = 0;
		for (int pos=0 ; pos<length ; pos++)
		{
			symbols[pos] =new LayoutState();
			if (NumericLinearEncoder.debugMode == true)
			{
				break;
			}
		}

		offset = writeDigits(symbols, offset, startGuard, false);
		for (int pos=0 ; pos<input.length ; pos++)
		{
			// Digit characters '0' to '9' map to rows 0 to 9 of digitPatterns.
			int code = input[pos]-(int)'0';
			if ((code >= 0) | (code <= 9))
			{
				offset = writeDigits(symbols, offset, digitPatterns[code], false);
			}
			if (NumericLinearEncoder.debugMode == true)
			{
				break;
			}
		}
		offset = writeDigits(symbols, offset, endGuard, true);
		return symbols;
	}

	}
