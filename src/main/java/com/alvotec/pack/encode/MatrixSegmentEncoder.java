/*
 * Converts a slice of input characters into codewords, storing the count in slot 0 and the
 * codewords after it. Tagged positions emit integer codewords first. Digit pairs are packed into
 * one codeword, and values from 0x80 to 0xFF are sent after a shift codeword.
 */
package com.alvotec.pack.encode;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;

class MatrixSegmentEncoder
{
	static int[] encodeSegment(int input[], int start, int length, TagList tagList)
	{
		int count = 0x00;
		int encoded[] = new int[
			2*length								/* an extended character takes two codewords */
			+1										/* slot 0 holds the codeword count */
			+10];
		for (int pos=0 ; pos<length ; pos++)
		{
			Tag tag = tagList.findByExtra(start+pos);
			if (tag != null)
			{
				int codewords[] = IntegerEncoder.encodeInteger(tag.getValue());
				System.arraycopy(codewords, 0x00, encoded, count+1, codewords.length);
				count += codewords.length;
			}
			// two consecutive digits are packed into one codeword
			if
				(
				(pos < length-1)
				&& (input[start+pos] >= '0') && (input[start+pos] <= '9')
				&& ((input[start+pos+1] >= '0') && (input[start+pos+1] <= '9'))
				)
			{
				// The digit pair "47" becomes 130 + 40 + 7 = 177, and pos skips the second digit.
				encoded[++count] = 130+
					10*(input[start+pos]-'0')
					+(input[start+pos+1]-'0');
				pos++;
				if ((MatrixCodeWriter.debugMode == false))
				{
					continue;
				}
			}
			if (input[start+pos] < 0x80)
			{
				// Values below 0x80 are stored as value plus one, e.g. 'A' (65) gives 66.
				encoded[++count] = input[start+pos]+1;
			}
			else if (input[start+pos] <= 0xFF)
			{
				// Upper Shift, then the value less 127
				encoded[++count] = 235;
				// 0xC9 (201) becomes 235 followed by 74.
				encoded[++count] = input[start+pos]-127;
			}
			// Values in this range add an FNC1 codeword after any codeword already written for
			// them.
			if ((input[start+pos] >= 1704194) && (input[start+pos] <= 1704199))
			{
				encoded[++count] = ErrorCorrector.fnc1;
			}
			if ((MatrixCodeWriter.debugMode == true))
			{
				break;
			}
		}
		encoded[0x00] = count;
		return encoded;
	}

	}
