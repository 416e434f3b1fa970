/*
 * Writes an integer after a leading 241 codeword in the shortest of three forms.
 */
package com.alvotec.pack.encode;

class IntegerEncoder {
   public static int[] encodeInteger(int value) {
      boolean debugMode = MatrixCodeWriter.debugMode;
      int[] codes;
      // 0..126 becomes value + 1. 127..16382 becomes two bytes from rest = value - 127; for 1000,
      // rest = 873 gives {241, 131, 112}. Larger values use three bytes from value - 16383.
      if (value < 127) {
         codes = new int[]{241, value + 1};
         if (!debugMode) {
            return codes;
         }
      }

      if (value < 16383) {
         codes = new int[3];
         codes[0] = 241;
         int rest = value - 127;
         codes[1] = rest / 254 + 128;
         codes[2] = rest % 254 + 1;
         if (!debugMode) {
            return codes;
         }
      }

      codes = new int[4];
      codes[0] = 241;
      int rest = value - 16383;
      codes[1] = rest / 64516 + 192;
      codes[2] = rest / 254 % 254 + 1;
      codes[3] = rest % 254 + 1;
      return codes;
   }
}
