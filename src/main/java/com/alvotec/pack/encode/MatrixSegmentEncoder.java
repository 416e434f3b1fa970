package com.alvotec.pack.encode;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;

class MatrixSegmentEncoder
{
	static int[] encodeSegment(int input[], int start, int length, TagList tagList)
	{
		int pos2 = 0x00;
		int encoded[] = new int[
			2*length								/* an extended character takes two codewords */
			+1										/* slot 0 holds the codeword count */
			+10];
		for (int pos1=0 ; pos1<length ; pos1++)
		{
			Tag tag = tagList.findByExtra(start+pos1);
			if (tag != null)
			{
				int codewords[] = IntegerEncoder.encodeInteger(tag.getValue());
				System.arraycopy(codewords, 0x00, encoded, pos2+1, codewords.length);
				pos2 += codewords.length;
			}
			// two consecutive digits are packed into one codeword
			if
				(
				(pos1 < length-1)
				&& (input[start+pos1] >= '0') && (input[start+pos1] <= '9')
				&& ((input[start+pos1+1] >= '0') && (input[start+pos1+1] <= '9'))
				)
			{
				encoded[++pos2] = 130+
					10*(input[start+pos1]-'0')
					+(input[start+pos1+1]-'0');
				pos1++;
				if ((MatrixCodeWriter.debugMode == false))
				{
					continue;
				}
			}
			if (input[start+pos1] < 0x80)
			{
				encoded[++pos2] = input[start+pos1]+1;
			}
			else if (input[start+pos1] <= 0xFF)
			{
				// Upper Shift, then the value less 127
				encoded[++pos2] = 235;
				encoded[++pos2] = input[start+pos1]-127;
			}
			if ((input[start+pos1] >= 1704194) && (input[start+pos1] <= 1704199))
			{
				encoded[++pos2] = 232;
			}
			if ((MatrixCodeWriter.debugMode == true))
			{
				break;
			}
		}
		encoded[0x00] = pos2;
		return encoded;
	}

	}
