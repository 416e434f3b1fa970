/*
 * Converts a run of characters into text-compaction codewords using four sub-mode tables: upper,
 * lower, mixed and punctuation, selected by bit flags. compactText walks the input with a current
 * mode. It writes a character's table index when the character fits that mode, a shift value plus
 * the index when only that character needs another table, and otherwise latch values and then the
 * index. It then packs the values in pairs as first * 30 + second and returns them with the pair
 * count in element 0, the same layout the other compaction classes return.
 */
package com.zalvofen.writer;

import com.syderix.engine.core.symbology.Symbology;

class TextCompaction {
   /**
    * Mode bits are distinct powers of two so that charFlags can OR several together; space sets
    * both the upper and lower bits.
    */
   private static int MODE_UPPER = 1;
   private static int MODE_LOWER = 2;
   private static int MODE_MIXED = 4;
   private static int MODE_PUNCT = 8;
   /**
    * Control values stored in the tables; indexInTable turns one into its position in a given
    * mode's table.
    */
   private static int LATCH_LOWER = 257;
   private static int SHIFT_LOWER = 259;
   private static int SHIFT_PUNCT = 260;
   private static int LATCH_PUNCT = 261;
   private static int PAD_CODEWORD = 29;
   /**
    * Rows are upper, lower, mixed and punctuation, with 30 entries each, so every index fits one
    * base-30 digit of a packed codeword.
    */
   private static int[][] TEXT_TABLES = new int[][]{{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 32, 259, 260, 262}, {97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 32, 258, 260, 262}, {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 38, 13, 9, 44, 58, 35, 45, 46, 36, 47, 43, 37, 42, 61, 94, 261, 32, 259, 257, 262}, {59, 60, 62, 64, 91, 92, 93, 95, 96, 126, 33, 13, 9, 44, 58, 10, 45, 46, 36, 47, 34, 124, 42, 40, 41, 63, 123, 125, 39, 257}};

   private static boolean isUpperOrSpace(char character) {
      return character >= 65 && character <= 90 || character == 32;
   }

   private static boolean isLowerOrSpace(char character) {
      return character >= 97 && character <= 122 || character == 32;
   }

   /**
    * Matches digits, or any value in the mixed row from position 10 on, which skips the digit
    * entries already tested above.
    */
   private static boolean isDigitOrMixed(char character) {
      boolean strict = DataBarWriter.strictMode;
      if(character >= 48 && character <= 57) {
         return true;
      }

      int index = 10;
      do {
         if(index >= TEXT_TABLES[2].length) {
            return false;
         }

         if(character == TEXT_TABLES[2][index]) {
            return true;
         }

         ++index;
      } while(!strict);

      return false;
   }

   private static boolean isPunct(char character) {
      boolean strict = DataBarWriter.strictMode;
      int index = 0;
      do {
         if(index >= TEXT_TABLES[3].length) {
            return false;
         }

         if(character == TEXT_TABLES[3][index]) {
            return true;
         }

         ++index;
      } while(!strict);

      return false;
   }

   private static int upperIndex(char character) {
      // Letters map to 0 to 25 and space to 26; -1 means the character is not in this table.
      return character >= 65 && character <= 90?character - 65:(character == 32?26:-1);
   }

   private static int lowerIndex(char character) {
      return character >= 97 && character <= 122?character - 97:(character == 32?26:-1);
   }

   private static int mixedIndex(char character) {
      boolean strict = DataBarWriter.strictMode;
      int index = 0;
      do {
         if(index >= TEXT_TABLES[2].length) {
            return -1;
         }

         if(character == TEXT_TABLES[2][index]) {
            return index;
         }

         ++index;
      } while(!strict);

      return -1;
   }

   private static int punctIndex(char character) {
      boolean strict = DataBarWriter.strictMode;
      int index = 0;
      do {
         if(index >= TEXT_TABLES[3].length) {
            return -1;
         }

         if(character == TEXT_TABLES[3][index]) {
            return index;
         }

         ++index;
      } while(!strict);

      return -1;
   }

   /**
    * Picks the row from mode: lower uses row 1, mixed row 2, punctuation row 3, and upper or any
    * other value row 0; returns -1 when the value is absent.
    */
   private static int indexInTable(int value, int mode) {
      boolean strict = DataBarWriter.strictMode;
      int table = 1;
      int index = 0;
      select: {
         if(mode == MODE_UPPER && !strict) {
            table = 0;
         } else {
            if(mode == MODE_LOWER) {
               if(!strict) {
                  break select;
               }
            } else {
               table = 0;
            }

            if(mode == MODE_MIXED) {
               table = 2;
               if(!strict) {
                  break select;
               }
            }

            if(mode == MODE_PUNCT) {
               table = 3;
            }
         }
      }

      do {
         if(index >= TEXT_TABLES[table].length) {
            return -1;
         }

         if(TEXT_TABLES[table][index] == value) {
            return index;
         }

         ++index;
      } while(!strict);

      return -1;
   }

   private static int indexInMode(char character, int mode) {
      return mode == MODE_UPPER?upperIndex(character):(mode == MODE_LOWER?lowerIndex(character):(mode == MODE_MIXED?mixedIndex(character):(mode == MODE_PUNCT?punctIndex(character):-1)));
   }

   /**
    * A one-character shift is allowed for punctuation from any mode, or for an uppercase character
    * while in lower mode.
    */
   private static boolean canLatch(int mode, int flags) {
      if((MODE_PUNCT & flags) != 0) {
         return true;
      }

      return mode == MODE_LOWER && (MODE_UPPER & flags) != 0;
   }

   /**
    * With shiftOnly the choice is limited to the two shift targets, upper before punctuation;
    * otherwise the first set bit in the order upper, lower, mixed, punctuation wins, and 0 means
    * no flag is set.
    */
   private static int modeFromFlags(int flags, boolean shiftOnly) {
      if(!shiftOnly) {
         if((flags & MODE_UPPER) > 0) {
            return MODE_UPPER;
         }

         if((flags & MODE_LOWER) > 0) {
            return MODE_LOWER;
         }

         if((flags & MODE_MIXED) > 0) {
            return MODE_MIXED;
         }

         if((flags & MODE_PUNCT) > 0) {
            return MODE_PUNCT;
         }
      } else {
         if((flags & MODE_UPPER) > 0) {
            return MODE_UPPER;
         }

         if((flags & MODE_PUNCT) > 0) {
            return MODE_PUNCT;
         }
      }

      return 0;
   }

   private static int shiftCode(int mode, int shiftMode) {
      // 29 shifts to punctuation and 27 to upper; any other target gives -1.
      return shiftMode == MODE_PUNCT?29:(shiftMode == MODE_UPPER?27:-1);
   }

   private static int charFlags(char character, int mode) {
      int flags = 0;
      if(isUpperOrSpace(character)) {
         flags = 0 | MODE_UPPER;
      }

      if(isLowerOrSpace(character)) {
         flags |= MODE_LOWER;
      }

      if(isDigitOrMixed(character)) {
         flags |= MODE_MIXED;
      }

      return isPunct(character)?flags | MODE_PUNCT:flags;
   }

   public static int[] compactText(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      // Three slots per character cover the worst case of two latch values plus the character's
      // own index.
      int[] values = new int[length * 3];
      int mode = MODE_UPPER;
      int position = 0;
      int written = 0;

      while(position < length) {
         int index = offset + position;
         char current = (char)input[index];
         int flags = charFlags(current, mode);
         handled: {
            // A character that fits the current mode costs one value and keeps the mode.
            if((flags & mode) > 0) {
               values[written] = indexInMode(current, mode);
               ++written;
               if(!strict) {
                  break handled;
               }
            }

            // a one-character shift is only used when the following character fits the current mode
            boolean nextFits;
            // The lookahead reads the next character only while position + 1 < length - 1; for the
            // last two positions nextFits is taken as true.
            if(position + 1 < length - 1) {
               ++index;
               nextFits = (charFlags((char)input[index], mode) & mode) != 0;
            } else {
               nextFits = true;
            }

            if(nextFits && canLatch(mode, flags)) {
               // A shift does not change mode, so the following character is still read in the
               // current mode.
               int shiftMode = modeFromFlags(flags, true);
               values[written++] = shiftCode(mode, shiftMode);
               values[written++] = indexInMode(current, shiftMode);
               if(!strict) {
                  break handled;
               }
            }

            int newMode = modeFromFlags(flags, false);
            latch: {
               // From upper, lower and mixed each take one value from the upper table, and
               // punctuation takes that value plus one from the mixed table.
               if(mode == MODE_UPPER) {
                  if(newMode == MODE_LOWER) {
                     values[written++] = indexInTable(SHIFT_LOWER, MODE_UPPER);
                     if(!strict) {
                        break latch;
                     }
                  }

                  if(newMode == MODE_MIXED) {
                     values[written++] = indexInTable(SHIFT_PUNCT, MODE_UPPER);
                     if(!strict) {
                        break latch;
                     }
                  }

                  values[written++] = indexInTable(SHIFT_PUNCT, MODE_UPPER);
                  values[written++] = indexInTable(LATCH_PUNCT, MODE_MIXED);
                  if(!strict) {
                     break latch;
                  }
               }

               // From lower, upper takes two values (lower table, then mixed table), mixed takes
               // one, and punctuation takes two.
               if(mode == MODE_LOWER) {
                  if(newMode == MODE_UPPER) {
                     values[written++] = indexInTable(SHIFT_PUNCT, MODE_LOWER);
                     values[written++] = indexInTable(LATCH_LOWER, MODE_MIXED);
                     if(!strict) {
                        break latch;
                     }
                  }

                  if(newMode == MODE_MIXED) {
                     values[written++] = indexInTable(SHIFT_PUNCT, MODE_LOWER);
                     if(!strict) {
                        break latch;
                     }
                  }

                  values[written++] = indexInTable(SHIFT_PUNCT, MODE_LOWER);
                  values[written++] = indexInTable(LATCH_PUNCT, MODE_MIXED);
                  if(!strict) {
                     break latch;
                  }
               }

               // From mixed, each target takes a single value from the mixed table.
               if(mode == MODE_MIXED) {
                  if(newMode == MODE_UPPER) {
                     values[written++] = indexInTable(LATCH_LOWER, MODE_MIXED);
                     if(!strict) {
                        break latch;
                     }
                  }

                  if(newMode == MODE_LOWER) {
                     values[written++] = indexInTable(SHIFT_LOWER, MODE_MIXED);
                     if(!strict) {
                        break latch;
                     }
                  }

                  values[written++] = indexInTable(LATCH_PUNCT, MODE_MIXED);
                  if(!strict) {
                     break latch;
                  }
               }

               // From punctuation, every path starts with the LATCH_LOWER entry of the punctuation
               // table; lower and mixed then add a second value from the upper table.
               if(newMode == MODE_UPPER) {
                  values[written++] = indexInTable(LATCH_LOWER, MODE_PUNCT);
                  if(!strict) {
                     break latch;
                  }
               }

               if(newMode == MODE_LOWER) {
                  values[written++] = indexInTable(LATCH_LOWER, MODE_PUNCT);
                  values[written++] = indexInTable(SHIFT_LOWER, MODE_UPPER);
                  if(!strict) {
                     break latch;
                  }
               }

               values[written++] = indexInTable(LATCH_LOWER, MODE_PUNCT);
               values[written++] = indexInTable(SHIFT_PUNCT, MODE_UPPER);
            }

            // The character's index in its new table follows the latch values, and newMode stays
            // current for the following characters.
            values[written++] = indexInMode(current, newMode);
            mode = newMode;
         }

         ++position;
         if(strict) {
            break;
         }
      }

      // An odd count is padded with PAD_CODEWORD so the values pair up: three values become four.
      if(written % 2 != 0) {
         values[written] = PAD_CODEWORD;
         ++written;
      }

      // two sub-mode values are packed into each codeword
      int pairs = written / 2;
      int[] result = new int[pairs + 1];
      result[0] = pairs;

      for(int pair = 0; pair < pairs; ++pair) {
         int first = pair * 2;
         // Values 1 and 4 pack to 34 and 29 and 0 to 870; the largest pair, 29 and 29, gives 899,
         // so each codeword stays below 900.
         result[pair + 1] = values[first] * 30 + values[first + 1];
         if(strict) {
            break;
         }
      }

      if(Symbology.instances != 0) {
         DataBarWriter.strictMode = !strict;
      }

      return result;
   }
}
