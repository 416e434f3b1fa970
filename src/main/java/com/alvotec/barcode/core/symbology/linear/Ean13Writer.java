/*
 * Thirteen-digit variant of the interleaved numeric encoder that rejects other lengths and
 * computes its check digit with weights 3 and 1, reusing the parent's text and run layout.
 */
package com.alvotec.barcode.core.symbology.linear;

import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Ean13Writer extends NumericLinearEncoder
{
	public Ean13Writer()
	{
		this.typeId = 18;
		this.startMode = this.checksumMode = Symbology.MODE_FORCE;
		this.textMode = this.stopMode = Symbology.MODE_ON;
		this.startChars = 2;
		this.stopChars = 1;
	}

	@Override
	public int[] toBits(int input[])
	{
		int length = 13;

		input = TemplateCompiler.stripControl(input);
		// After stripping control values, any length other than 13 returns null.
		if (input.length == length)
		{
			int stripped[] = new int[length];
			System.arraycopy(input, 0, stripped, 0, length);
			return stripped;
		}
		return null;
	}

	@Override
	public final int[] decodeBits(int input[])
	{
		int sum = 0;
		int multiplier = 3;
		// The multiplier starts at 3 for the last character and flips between 3 and 1 through
		// 4-multiplier; for "12" the sum is 2*3 + 1*1 = 7, giving check digit 3.
		for (int pos=input.length ; --pos>=0 ; multiplier = 4-multiplier)
		{
			int setting = input[pos];
			if ((setting >= '0') && (setting <= '9'))
			{
				sum += (setting - '0')*multiplier;
			}
			if (debugMode == true)
			{
				break;
			}
		}
		return BarcodeUtils.appendValue(input, '0'+(10-sum%10)%10);
	}

	}
