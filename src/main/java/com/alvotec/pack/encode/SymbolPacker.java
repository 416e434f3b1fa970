/*
 * Reads groupSize characters from dataValues starting at groupIndex and maps each to a value in
 * 0..39. Values are packed three per two codewords; the result ends with 254, and a single
 * leftover character is written as ASCII.
 */
package com.alvotec.pack.encode;

class SymbolPacker {
   private static int charToValue(int character) {
      // CR is 0, '*' is 1, '>' is 2, space is 3, digits are 4..13 and uppercase letters are
      // 14..39. Any other character also maps to 0, the same as CR.
      return character == 13 ? 0 : (character == 42 ? 1 : (character == 62 ? 2 : (character == 32 ? 3 : (character >= 48 && character <= 57 ? character - 44 : character >= 65 && character <= 90 ? character - 51 : 0))));
   }

   public static int[] packTriples(int[] dataValues, int groupIndex, int groupSize) {
      boolean debugMode = MatrixCodeWriter.debugMode;
      int[] values = new int[groupSize * 3];
      int index = 0;
      int length = 0;
      while (index < groupSize) {
         values[length] = charToValue(dataValues[groupIndex + index]);
         index++;
         length++;
         if (debugMode) {
            break;
         }
      }

      int[] codeWords = new int[length + 5];
      int triple = 0;
      int outPos = 0;
      // three values are packed into two codewords
      while (triple < length / 3) {
         int base = triple * 3;
         // Example: "AB1" gives 14, 15, 5 → 22400 + 600 + 5 + 1 = 23006 → codewords 89 and 222.
         int packed = values[base] * 1600 + values[base + 1] * 40 + values[base + 2] + 1;
         codeWords[++outPos] = packed / 256;
         codeWords[++outPos] = packed % 256;
         triple++;
         if (debugMode) {
            break;
         }
      }

      int remainder = length % 3;
      if (remainder == 1) {
         // One leftover value: 254 follows, then the last character's code % 128 + 1, with no
         // upper shift.
         codeWords[++outPos] = 254;
         codeWords[++outPos] = dataValues[groupIndex + groupSize - 1] % 128 + 1;
         if (!debugMode) {
            codeWords[0] = outPos;
            return codeWords;
         }
      }

      if (remainder == 2) {
         int packed = values[length - 2] * 1600 + values[length - 1] * 40 + 1;
         codeWords[++outPos] = packed / 256;
         codeWords[++outPos] = packed % 256;
         codeWords[++outPos] = 254;
         if (debugMode) {
            codeWords[++outPos] = 254;
         }
      } else {
         codeWords[++outPos] = 254;
      }

      // the first slot holds the index of the last codeword
      codeWords[0] = outPos;
      return codeWords;
   }
}
