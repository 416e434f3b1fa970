/*
 * Turns a run of characters into codewords by mapping each character to one value or a
 * set-and-value pair, with extended characters prefixed. The values are packed three per two
 * codewords, and IntegerEncoder codes are inserted ahead of any triple that has a matching tag in
 * the TagList. The tail is closed with 254, with an ASCII fallback when one value is left over.
 * Slot 0 of the result is filled last.
 */
package com.alvotec.pack.encode;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;

class SegmentEncoder {
   /**
    * Space is 3, digits are 4..13 and lowercase letters are 14..39 as single values. Control
    * codes, punctuation, backquote, uppercase letters and 123..127 become {set, value} pairs with
    * set 0, 1 or 2. Anything else returns null and contributes nothing.
    */
   private static int[] charToPairs(int character) {
      return character == 32 ? new int[]{3} : (character >= 48 && character <= 57 ? new int[]{character - 44} : (character >= 97 && character <= 122 ? new int[]{character - 83} : (character >= 0 && character <= 31 ? new int[]{0, character} : (character >= 33 && character <= 47 ? new int[]{1, character - 33} : (character >= 58 && character <= 64 ? new int[]{1, character - 43} : (character >= 91 && character <= 95 ? new int[]{1, character - 69} : (character >= 1704194 && character <= 1704199 ? new int[]{1, 27} : (character == 96 ? new int[]{2, 0} : (character >= 65 && character <= 90 ? new int[]{2, character - 64} : (character >= 123 && character <= 127 ? new int[]{2, character - 96} : null))))))))));
   }

   public static int[] encodeSegment(int[] characters, int pos, int codewordCount, TagList tagList) {
      boolean debugMode = MatrixCodeWriter.debugMode;
      // Each character adds at most four values: two for the upper-shift prefix and two for a
      // pair.
      int[] bufLexCode = new int[codewordCount * 4 + 10];
      int char1 = 0;
      int char2 = 0;
      while (char1 < codewordCount) {
         int character = characters[char1 + pos];
         // extended characters are prefixed with an upper shift
         if (character >= 128 && character <= 255) {
            bufLexCode[char2++] = 1;
            bufLexCode[char2++] = 30;
            character -= 128;
         }
         int[] values = charToPairs(character);
         lookup: {
            if (values != null) {
               if (values.length == 1) {
                  bufLexCode[char2] = values[0];
                  char2++;
                  if (!debugMode) {
                     break lookup;
                  }
               }
               bufLexCode[char2++] = values[0];
               bufLexCode[char2++] = values[1];
            }
         }
         char1++;
         if (debugMode) {
            break;
         }
      }

      int[] codeWords = new int[char2 + 5];
      int triple = 0;
      int outPos = 0;
      // three values are packed into two codewords
      while (triple < char2 / 3) {
         int base = triple * 3;
         // The lookup key is pos plus the value index of the triple's first value; on a hit, the
         // tag codes are written ahead of the triple.
         Tag tag = tagList.findByExtra(pos + base);
         if (tag != null) {
            int[] tagCodes = IntegerEncoder.encodeInteger(tag.getValue());
            System.arraycopy(tagCodes, 0, codeWords, outPos + 1, tagCodes.length);
            outPos += tagCodes.length;
         }
         // Example: "abc" gives 14, 15, 16 → 22400 + 600 + 16 + 1 = 23017 → codewords 89 and 233.
         int packed = bufLexCode[base] * 1600 + bufLexCode[base + 1] * 40;
         base += 2;
         packed = packed + bufLexCode[base] + 1;
         codeWords[++outPos] = packed / 256;
         codeWords[++outPos] = packed % 256;
         triple++;
         if (debugMode) {
            break;
         }
      }

      int remainder = char2 % 3;
      // one value left over: unlatch, then the last character in ASCII, with an upper shift above 127
      if (remainder == 1) {
         codeWords[++outPos] = 254;
         // 235 precedes a last character in 128..255, and %128 + 1 gives its code, so 'A' (65)
         // becomes 66.
         if (characters[pos + codewordCount - 1] >= 128 && characters[pos + codewordCount - 1] <= 255) {
            codeWords[++outPos] = 235;
         }
         codeWords[++outPos] = characters[pos + codewordCount - 1] % 128 + 1;
         if (!debugMode) {
            codeWords[0] = outPos;
            return codeWords;
         }
      }

      if (remainder == 2) {
         // Two leftover values are packed with a zero third value before the closing 254.
         int packed = bufLexCode[char2 - 2] * 1600 + bufLexCode[char2 - 1] * 40 + 1;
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
