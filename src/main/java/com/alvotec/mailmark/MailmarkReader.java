/*
 * Turns a 20-digit tracking number plus an optional 5-, 9- or 11-digit routing number into 65
 * four-state bars. toBits accepts only those lengths and toSymbols turns the ASCII digits into
 * values. buildCodeword folds the digits into one big number, and decodeSymbols splits it into ten
 * codewords, maps each to a 13-bit pattern, inverts patterns by an 11-bit CRC and reads one
 * descender bit and one ascender bit per bar from BAR_TABLE. encodeRuns builds the grouped
 * human-readable text separately. The behaviour described assumes
 * AlphanumericFourStateEncoder.alternateFlag is false.
 */
package com.alvotec.mailmark;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.alvotec.core.gf.LongNumber;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class MailmarkReader extends Symbology {
   /**
    * Added to the parsed routing number when it has 9 or 11 digits; a 5-digit routing number gets
    * 1 added instead.
    */
   private static final String[] OFFSETS = new String[]{"100001".intern(), "1000100001".intern()};
   private static int BAR_TRACKER = 1;
   private static int BAR_ASCENDER = 2;
   private static int BAR_DESCENDER = 3;
   private static int BAR_FULL = 4;
   private static int BAR_SCALE = 1;
   /**
    * Number of bars drawn, which matches the 65 rows of BAR_TABLE.
    */
   private static int BAR_COUNT = 65;
   /**
    * C(13,2) = 78 patterns with two bits set; TABLE_5_OF_13 holds the C(13,5) = 1287 patterns with
    * five bits set. Codeword values below 1287 index the five-bit table and higher values index
    * the two-bit table.
    */
   private static int TABLE_2_OF_13_SIZE = 78;
   private static int[] TABLE_2_OF_13 = new int[TABLE_2_OF_13_SIZE];
   private static int TABLE_5_OF_13_SIZE = 1287;
   private static int[] TABLE_5_OF_13 = new int[TABLE_5_OF_13_SIZE];
   // USPS-B-3200 bar to character table: descender character and bit, ascender character and bit
   private static int[][] BAR_TABLE = new int[][]{
      {'H', 2, 'E', 3}, {'B', 10, 'A', 0}, {'J', 12, 'C', 8}, {'F', 5, 'G', 11}, {'I', 9, 'D', 1},
      {'A', 1, 'F', 12}, {'C', 5, 'B', 8}, {'E', 4, 'J', 11}, {'G', 3, 'I', 10}, {'D', 9, 'H', 6},
      {'F', 11, 'B', 4}, {'I', 5, 'C', 12}, {'J', 10, 'A', 2}, {'H', 1, 'G', 7}, {'D', 6, 'E', 9},
      {'A', 3, 'I', 6}, {'G', 4, 'C', 7}, {'B', 1, 'J', 9}, {'H', 10, 'F', 2}, {'E', 0, 'D', 8},
      {'G', 2, 'A', 4}, {'I', 11, 'B', 0}, {'J', 8, 'D', 12}, {'C', 6, 'H', 7}, {'F', 1, 'E', 10},
      {'B', 12, 'G', 9}, {'H', 3, 'I', 0}, {'F', 8, 'J', 7}, {'E', 6, 'C', 10}, {'D', 4, 'A', 5},
      {'I', 4, 'F', 7}, {'H', 11, 'B', 9}, {'G', 0, 'J', 6}, {'A', 6, 'E', 8}, {'C', 1, 'D', 2},
      {'F', 9, 'I', 12}, {'E', 11, 'G', 1}, {'J', 5, 'H', 4}, {'D', 3, 'B', 2}, {'A', 7, 'C', 0},
      {'B', 3, 'E', 1}, {'G', 10, 'D', 5}, {'I', 7, 'J', 4}, {'C', 11, 'F', 6}, {'A', 8, 'H', 12},
      {'E', 2, 'I', 1}, {'F', 10, 'D', 0}, {'J', 3, 'A', 9}, {'G', 5, 'C', 4}, {'H', 8, 'B', 7},
      {'F', 0, 'E', 5}, {'C', 3, 'A', 10}, {'G', 12, 'J', 2}, {'D', 11, 'B', 6}, {'I', 8, 'H', 9},
      {'F', 4, 'A', 11}, {'B', 5, 'C', 2}, {'J', 1, 'E', 12}, {'I', 3, 'G', 6}, {'H', 0, 'D', 7},
      {'E', 7, 'H', 5}, {'A', 12, 'B', 11}, {'C', 9, 'J', 0}, {'G', 8, 'F', 3}, {'D', 10, 'I', 2}};

   /**
    * Fills both static pattern tables, which decodeSymbols indexes, so they are ready before any
    * symbol is built.
    */
   public MailmarkReader() {
      typeId = 36;
      barHeightInModules = 7.4F;
      charGapRatio = 1.24F;
      scale = 0.333333F;
      barHeightRatio = 0.666666F;
      shortBarRatio = 0.666666F;
      checksumMode = Symbology.MODE_ON;
      int modeDisabled = Symbology.MODE_OFF;
      startMode = modeDisabled;
      stopMode = modeDisabled;
      textMode = modeDisabled;
      startChars = 2;
      stopChars = 0;
      fillTable(TABLE_2_OF_13, 2, TABLE_2_OF_13_SIZE);
      fillTable(TABLE_5_OF_13, 5, TABLE_5_OF_13_SIZE);
   }

   /**
    * Picks one sizing call per bar type: full bars use size mode 1, ascenders barHeightRatio,
    * descenders shortBarRatio and trackers the scale ratio. Each bar then gets color 0, scale
    * BAR_SCALE and fixed = !overflow. decodeSymbols passes bar >= BAR_COUNT, which is false inside
    * its loop, so every drawn bar is fixed.
    */
   private int setSymbolBits(LayoutState[] states, int index, int barType, boolean overflow) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      states[index].setColor(0);
      if (barType == BAR_FULL) {
         states[index].setSizeMode(1);
         if (!debugMode) {
            states[index].setScale(BAR_SCALE);
            states[index].setFixed(!overflow);
            return index + 1;
         }
      }

      if (barType == BAR_ASCENDER) {
         states[index].setFixedSize(this.barHeightRatio);
         if (!debugMode) {
            states[index].setScale(BAR_SCALE);
            states[index].setFixed(!overflow);
            return index + 1;
         }
      }

      if (barType == BAR_DESCENDER) {
         states[index].setScaledSize(this.shortBarRatio);
         if (debugMode) {
            states[index].setRatioSize(this.scale);
         }
      } else {
         states[index].setRatioSize(this.scale);
      }

      states[index].setScale(BAR_SCALE);
      states[index].setFixed(!overflow);
      return index + 1;
   }

   // Fills the table with all 13-bit patterns having the given number of set bits:
   // mirrored pairs from the start, symmetric patterns from the end.
   private void fillTable(int[] table, int bitsSet, int size) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      // head fills pairs from the start and i fills self-mirrored patterns from the end while j
      // scans the 13-bit values 0..8191. Example for two bits: j = 3 mirrors to 6144, so table[0]
      // = 3 and table[1] = 6144; j = 4097 is its own mirror and lands in table[77].
      int i = size - 1;
      int j = 0;
      int head = 0;

      while (j < 8192 && (head < size || debugMode)) {
         int bit = 0;
         int bitCount = 0;
         while (bit < 13) {
            if ((1 << bit & j) > 0) {
               bitCount++;
            }
            bit++;
            if (debugMode) {
               break;
            }
         }

         if (bitCount == bitsSet) {
            int position = 0;
            int reversed = 0;
            while (position < 13) {
               // Moves bit p of j to bit 12 - p.
               reversed |= (j >> position & 1) << 12 - position;
               position++;
               if (debugMode) {
                  break;
               }
            }

            store: {
               // A pattern is stored together with its larger mirror as an adjacent pair. A
               // pattern whose mirror is smaller was already stored when that mirror was visited,
               // so it is skipped.
               if (reversed > j) {
                  table[head++] = j;
                  table[head++] = reversed;
                  if (!debugMode) {
                     break store;
                  }
               }

               if (reversed == j) {
                  table[i] = j;
                  i--;
               }
            }
         }

         j++;
         if (debugMode) {
            return;
         }
      }
   }

   /**
    * Order matters: the CRC is taken over the bytes of the number before it is split, and its bits
    * are later used both to adjust codeword 0 and to invert patterns.
    */
   private LayoutState[] decodeSymbols(int[] digits) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      int length = digits.length;
      LongNumber codeword = this.buildCodeword(digits);
      int[] bytes = new int[13];
      // Packs the number into 13 bytes: byte 0 is the low byte of limb 1, and each limb j from 2
      // to 7 gives its high byte to bytes[2j-3] and its low byte to bytes[2j-2], so limb 7 fills
      // bytes 11 and 12.
      bytes[0] = codeword.getLimb(1) & 0xFF;
      int j = 2;
      int position;
      do {
         position = 8;
         if (j >= 8) {
            break;
         }
         int twice = j * 2;
         bytes[twice - 3] = (codeword.getLimb(j) & 0xFF00) >> 8;
         bytes[twice - 2] = codeword.getLimb(j) & 0xFF;
         j++;
      } while (!debugMode);

      int checksum = this.computeChecksum(bytes);
      int[] codewords = new int[10];
      // Mixed-radix split: codeword 9 is the remainder by 636, codewords 8 down to 1 are
      // successive remainders by 1365 (the loop starts from position, which the loop above left at
      // 8), and codeword 0 is what remains taken mod 1365.
      codewords[9] = LongNumber.remainder(codeword, 636);
      LongNumber rest = LongNumber.divide(codeword, 636);

      while (position > 0) {
         codewords[position] = LongNumber.remainder(rest, 1365);
         rest = LongNumber.divide(rest, 1365);
         position--;
         if (debugMode) {
            break;
         }
      }

      codewords[0] = LongNumber.remainder(rest, 1365);
      // Doubling codeword 9 clears its lowest bit, and adding 659 to codeword 0 when CRC bit 10 is
      // set places that bit in codeword 0. CRC bits 0..9 are applied below as pattern inversions.
      codewords[9] *= 2;
      codewords[0] = (checksum & 0x400) != 0 ? codewords[0] + 659 : codewords[0];

      int[] characters = new int[10];
      int k = 0;
      while (k < 10) {
         int value = codewords[k];
         int limit = TABLE_5_OF_13_SIZE;
         // Example: a value of 1300 reads TABLE_2_OF_13[13].
         if (value < limit) {
            characters[k] = TABLE_5_OF_13[codewords[k]];
            if (debugMode) {
               characters[k] = TABLE_2_OF_13[codewords[k] - limit];
            }
         } else {
            characters[k] = TABLE_2_OF_13[codewords[k] - limit];
         }
         k++;
         if (debugMode) {
            break;
         }
      }

      int m = 0;
      while (m < 10) {
         // A set CRC bit m inverts all 13 bits of character m, so a pattern 0x001F becomes 0x1FE0.
         if ((checksum >> m & 1) != 0) {
            characters[m] ^= 0x1FFF;
         }
         m++;
         if (debugMode) {
            break;
         }
      }

      LayoutState[] states = new LayoutState[BAR_COUNT];
      int bar = 0;
      do {
         if (bar >= BAR_COUNT) {
            return states;
         }

         states[bar] = new LayoutState();
         int[][] table = BAR_TABLE;
         // Each BAR_TABLE letter picks a character ('A' is character 0). barType = descender bit +
         // 2 × ascender bit, giving 0 tracker, 1 descender, 2 ascender and 3 full. Row {'H', 2,
         // 'E', 3} reads bit 2 of character 7 and bit 3 of character 4.
         int barType = (characters[table[bar][0] - 65] >> table[bar][1] & 1) + (characters[table[bar][2] - 65] >> table[bar][3] & 1) * 2;
         switch (barType) {
            case 0:
               this.setSymbolBits(states, bar, BAR_TRACKER, bar >= BAR_COUNT);
               if (!debugMode) {
                  break;
               }
            case 1:
               this.setSymbolBits(states, bar, BAR_DESCENDER, bar >= BAR_COUNT);
               if (!debugMode) {
                  break;
               }
            case 2:
               this.setSymbolBits(states, bar, BAR_ASCENDER, bar >= BAR_COUNT);
               if (debugMode) {
                  this.setSymbolBits(states, bar, BAR_FULL, bar >= BAR_COUNT);
               }
               break;
            case 3:
               this.setSymbolBits(states, bar, BAR_FULL, bar >= BAR_COUNT);
               break;
         }

         bar++;
      } while (!debugMode);

      return states;
   }

   /**
    * Routing digits (from index 20 on) are parsed in base 10 and added to the offset chosen by
    * their count, so "12345" gives 12346. The result is then ×10 + digit 0, ×5 + digit 1, and
    * digits 2..19 are appended in base 10. Any length not covered by the switch keeps the
    * LongNumber from the no-argument constructor as its start.
    */
   private LongNumber buildCodeword(int[] digits) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      int target = digits.length;
      int length = target - 20;

      LongNumber first = new LongNumber();
      switch (length) {
         case 0:
            first = new LongNumber("");
            if (!debugMode) {
               break;
            }
         case 5:
            first = new LongNumber("1");

            if (!debugMode) {
               break;
            }
         case 9:
            first = new LongNumber(OFFSETS[0]);
            if (!debugMode) {
               break;
            }
         case 11:
            first = new LongNumber(OFFSETS[1]);
            break;
      }

      if (length > 0) {
         LongNumber second = new LongNumber(digits[20]);
         int index = 21;
         while (index < target) {
            second = LongNumber.add(LongNumber.multiply(second, new LongNumber(10L)), new LongNumber(digits[index]));
            index++;
            if (debugMode) {
               break;
            }
         }

         first = LongNumber.add(first, second);
      }

      // Digit 1 is folded in with base 5, not base 10.
      LongNumber last = LongNumber.add(LongNumber.multiply(LongNumber.add(LongNumber.multiply(first, new LongNumber(10L)),
            new LongNumber(digits[0])), new LongNumber(5L)), new LongNumber(digits[1]));
      int counter = 2;
      while (counter < 20) {
         last = LongNumber.add(LongNumber.multiply(last, new LongNumber(10L)), new LongNumber(digits[counter]));
         counter++;
         if (debugMode) {
            break;
         }
      }

      return last;
   }

   // 11-bit CRC over the 13 codeword bytes
   private int computeChecksum(int[] bytes) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      int i = 0;
      // The register starts at 0x7FF. For each data bit aligned to 0x400 that differs from the
      // register's top bit, the register shifts and is XORed with 0xF35; otherwise it only shifts.
      // It is then masked back to 11 bits.
      int j = 2047;

      while (i < 13) {
         int k;
         // Byte 0 contributes only its low 6 bits, because it is shifted by 5 rather than 3 and
         // processing starts at k = 2; that gives 6 + 12 × 8 = 102 bits.
         if (i == 0) {
            k = 2;
         } else {
            k = 0;
         }

         int m = i == 0 ? 5 : 3;
         int n = bytes[i] << m;

         while (k < 8) {
            if (((j ^ n) & 0x400) != 0) {
               j = j << 1 ^ 0xF35;
               if (debugMode) {
                  j <<= 1;
               }
            } else {
               j <<= 1;
            }

            j &= 0x7FF;
            n <<= 1;
            k++;
            if (debugMode) {
               break;
            }
         }

         i++;
         if (debugMode) {
            return j;
         }
      }

      return j;
   }

   @Override
   protected boolean isValidChar(int character) {
      // Only ASCII '0'..'9' are accepted.
      return character >= 48 && character <= 57;
   }

   @Override
   public int[] toBits(int[] input) {
      // Any length other than 20, 25, 29 or 31 yields null; accepted input is returned as a fresh
      // array.
      int[] bits = TemplateCompiler.stripControl(input);
      int[] copy;
      if (bits.length != 20 && bits.length != 25 && bits.length != 29 && bits.length != 31) {
         copy = null;
      } else {
         copy = new int[bits.length];
         System.arraycopy(bits, 0, copy, 0, bits.length);
      }

      return copy;
   }

   @Override
   public Symbol[] encodeRuns(int[] input, boolean extended) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      Symbol[] symbols = new Symbol[]{new Symbol()};
      String text = BarcodeUtils.toAsciiString(input);
      // Groups the text as 2, 3 and 15 digits plus any routing digits:
      // "00040123456200800001987654321" becomes "00 040 123456200800001 987654321". Fewer than 20
      // characters makes substring throw.
      symbols[0].text = text.substring(0, 2) + " ";
      symbols[0].text = symbols[0].text + text.substring(2, 5) + " ";
      symbols[0].text = symbols[0].text + text.substring(5, 20);
      if (text.length() > 20) {
         symbols[0].text = symbols[0].text + " " + text.substring(20);
      }

      symbols[0].mode = this.textOffset;
      if (debugMode) {
         Symbology.instances++;
      }

      return symbols;
   }

   @Override
   public final int[] decodeBits(int[] bits) {
      // Digits pass through unchanged.
      return bits;
   }

   @Override
   public int[] extractBits(TemplateCompiler compiler) {
      return compiler.getCodes(true);
   }

   @Override
   public LayoutState[] toSymbols(int[] input) {
      boolean debugMode = AlphanumericFourStateEncoder.alternateFlag;
      // Subtracting 48 turns '0'..'9' into 0..9; this relies on input having already passed the
      // length and character checks.
      int[] digits = new int[input.length];
      int i = 0;

      while (i < input.length) {
         digits[i] = input[i] - 48;
         ++i;
         if (debugMode) {
            break;
         }
      }

      return this.decodeSymbols(digits);
   }
}
