/*
 * Packs a run of digit characters into base-900 codewords and returns them with their count in
 * element 0. Digits are taken in 44-digit groups and then a shorter tail, each group prefixed with
 * a leading 1 before conversion. Before the first group and after each full group, it asks the
 * TagList for a tag whose extra equals that input position and, if one is found, splices in the
 * codewords SegmentCodec.encodeSegment builds from its value.
 */
package com.zalvofen.writer;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;
import com.alvotec.core.gf.BigNumber;

class NumericCompaction {
   private static long digitValue(int digit) {
      // Maps a digit character to its value, so '7' gives 7; the input is not checked for
      // non-digits.
      return digit - '0';
   }

   // Turns each group of 44 digits into 15 base-900 codewords, inserting segment markers found at group starts.
   public static int[] compactNumeric(int[] input, int offset, int length, TagList segments) {
      boolean strict = DataBarWriter.strictMode;
      int[] result = new int[length + 1];
      int groups = length / 44;
      int rest = length % 44;
      // Tags match absolute positions in input, so offset must be the run's index in the full
      // array.
      Tag segment = segments.findByExtra(offset);
      int written;
      if(segment != null) {
         int[] marker = SegmentCodec.encodeSegment(segment.getValue());
         System.arraycopy(marker, 0, result, 1, marker.length);
         written = marker.length + 0;
      } else {
         written = 0;
      }

      int group = 0;

      while(group < groups) {
         // Starting from 1 keeps leading zeros as digits of the number: "007" becomes 1007.
         BigNumber value = new BigNumber("1");

         for(int index = 0; index < 44; ++index) {
            value = BigNumber.add(BigNumber.multiply(value, new BigNumber(10L)), new BigNumber(digitValue(input[offset + (group * 44 + index)])));
            if(strict) {
               break;
            }
         }

         int[] digits = new int[15];

         for(int index = 0; index < 15; ++index) {
            // Fifteen base-900 digits hold the 45-digit number formed by the 1 and the 44 digits,
            // least significant first, and are reversed when copied out.
            digits[index] = BigNumber.remainder(value, 900);
            value = BigNumber.divide(value, 900);
            if(strict) {
               break;
            }
         }

         for(int index = 0; index < 15; ++index) {
            ++written;
            result[written] = digits[14 - index];
            if(strict) {
               break;
            }
         }

         ++group;
         Tag next = segments.findByExtra(group * 44 + offset);
         if(next != null) {
            int[] marker = SegmentCodec.encodeSegment(next.getValue());
            System.arraycopy(marker, 0, result, written + 1, marker.length);
            written += marker.length;
         }

         if(strict) {
            break;
         }
      }

      if(rest > 0) {
         BigNumber value = new BigNumber("1");

         for(int index = 0; index < rest; ++index) {
            value = BigNumber.add(BigNumber.multiply(value, new BigNumber(10L)), new BigNumber(digitValue(input[groups * 44 + index + offset])));
            if(strict) {
               break;
            }
         }

         // A tail of r digits takes r / 3 + 1 codewords; for "12345" the value 112345 yields 745
         // and then 124, written as 124, 745.
         int count = rest / 3 + 1;
         int[] digits = new int[count];

         for(int index = 0; index < count; ++index) {
            digits[index] = BigNumber.remainder(value, 900);
            value = BigNumber.divide(value, 900);
            if(strict) {
               break;
            }
         }

         for(int index = 0; index < count; ++index) {
            ++written;
            result[written] = digits[count - 1 - index];
            if(strict) {
               break;
            }
         }
      }

      result[0] = written;
      return result;
   }
}
