/*
 * Packs bytes into base-900 codewords for CompactionEncoder.appendByte and returns them in an
 * array whose first element holds the number of codewords that follow it.
 */
package com.zalvofen.writer;

import com.alvotec.core.gf.LongNumber;

class ByteCompaction {
   // Turns each group of six bytes into five base-900 codewords; leftover bytes are copied as they are.
   public static int[] compactBytes(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      int[] result = new int[length + 1];
      // With length 13, groups is 2 and rest is 1, so ten packed codewords plus one copied byte
      // give result[0] = 11; output never exceeds the input length, so length + 1 slots are
      // enough.
      int groups = length / 6;
      int rest = length % 6;
      int group = 0;
      int written = 0;

      while(group < groups) {
         LongNumber value = new LongNumber();

         for(int index = 0; index < 6; ++index) {
            // Builds one base-256 number from the six bytes, with the first byte most significant.
            value = LongNumber.add(LongNumber.multiply(value, new LongNumber(256L)), new LongNumber(input[group * 6 + index + offset]));
            if(strict) {
               break;
            }
         }

         int[] digits = new int[5];

         for(int index = 0; index < 5; ++index) {
            // Digits come out least significant first, so the next loop writes them in reverse.
            digits[index] = LongNumber.remainder(value, 900);
            value = LongNumber.divide(value, 900);
            if(strict) {
               break;
            }
         }

         for(int index = 0; index < 5; ++index) {
            ++written;
            result[written] = digits[4 - index];
            if(strict) {
               break;
            }
         }

         ++group;
         if(strict) {
            break;
         }
      }

      for(int index = 0; index < rest; ++index) {
         ++written;
         result[written] = input[length - rest + index + offset];
         if(strict) {
            break;
         }
      }

      result[0] = written;
      return result;
   }
}
