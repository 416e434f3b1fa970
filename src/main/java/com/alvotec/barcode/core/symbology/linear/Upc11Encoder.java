/*
 * Accepts exactly eleven input values after control stripping, appends a check digit using weights
 * 4 and 9 alternating from the right, and formats the resulting twelve characters into grouped
 * text. The run layout is inherited.
 */
package com.alvotec.barcode.core.symbology.linear;

import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Upc11Encoder extends NumericLinearEncoder
{
	private static int dataLength = 11;

	public Upc11Encoder()
	{
		this.typeId = 20;
		this.wideRatio = 3;
		this.checksumMode = Symbology.MODE_FORCE;
	}

	@Override
	public int[] toBits(int input[])
	{
		input = TemplateCompiler.stripControl(input);
		// Any other length after stripping returns null.
		if (input.length == dataLength)
		{
			int stripped[] = new int[dataLength];
			System.arraycopy(input, 0, stripped, 0, dataLength);
			return stripped;
		}
		return null;
	}

	@Override
	public Symbol[] encodeRuns(int input[], boolean addChecksum)
	{
		input = decodeBits(input);

		String rawText = BarcodeUtils.toAsciiString(input);
		Symbol symbol[] =
		{
			new Symbol(),
		};

		// The appended check digit makes twelve characters: "123456789012" becomes "12.345 678.901
		// 2", and the last group is that check digit.
		symbol[0].text = rawText.substring(0, 2)+"."
			+ rawText.substring(2, 5)+" "
			+ rawText.substring(5, 8)+"."
			+ rawText.substring(8, 11)+" "
			+ rawText.substring(11, 12);
		symbol[0].mode = this.textOffset;
		if (NumericLinearEncoder.debugMode == true)
		{
			Symbology.instances++;
		}
		return symbol;
	}

	@Override
	public int[] decodeBits(int input[])
	{
		int sum = 0;
		for (int pos=input.length ; --pos>=0 ; )
		{
			int digit = input[pos];
			// The last character gets 4, the next 9, and so on; for "12" the sum is 2*4 + 1*9 =
			// 17, giving check digit 3.
			int multiplier = ((input.length-1-pos) % 2) == 0 ? 4 : 9;
			if ((digit >= '0') && (digit <= '9'))
			{
				sum += (digit - '0')*multiplier;
			}
			if (NumericLinearEncoder.debugMode == true)
			{
				break;
			}
		}
		return BarcodeUtils.appendValue(input, '0'+(10-sum%10)%10);
	}
}
