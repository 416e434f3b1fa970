/*
 * Builds PDF417 rows in two dependent steps on one instance. decodeBits sets the rows and columns
 * fields and returns the full codeword array. toRows reads those fields, so it must follow
 * decodeBits for the same data. Each codeword becomes a 17-module pattern taken from the cluster
 * table for its row, with dark modules as colour 0.
 */
package com.zalvofen.writer;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.google.zxing.pdf417.PDF417Common;
import com.syderix.engine.core.symbology.Symbology;

/**
 * PDF417 (type 101): CompactionEncoder's codewords behind a length descriptor, the Macro PDF417
 * block, 900 padding and 2^(errorLevel+1) Reed-Solomon codewords over GF(929), laid out in rows of
 * columnCount data columns between start pattern, row indicators and stop pattern (a single bar when
 * compact). Rows are three modules high. The three cluster tables are read from zxing's symbol table.
 */
public class DataBarWriter extends Symbology {
   // shared flag; never set
   public static boolean strictMode = false;
   /**
    * Filled by the static block: clusters[k][codeword] holds that codeword's 17-bit pattern in
    * cluster k.
    */
   private static final int[][] clusters = new int[3][929];
   private static final int START = 0x1FEA8;
   private static final int STOP = 0x3FA29;

   static {
      for (int symbol : PDF417Common.SYMBOL_TABLE) {
         int[] widths = new int[8];
         int element = -1;
         // Splits the 17 bits, top bit first, into eight runs and counts each run's length.
         for (int bit = 16, previous = 0; bit >= 0; bit--) {
            int dark = symbol >> bit & 1;
            if (bit == 16 || dark != previous) {
               element++;
            }
            widths[element]++;
            previous = dark;
         }
         // The +9 keeps the remainder non-negative. The table must give 0, 3 or 6 here, so that
         // cluster / 3 stays within 0..2.
         int cluster = (widths[0] - widths[2] + widths[4] - widths[6] + 9) % 9;
         clusters[cluster / 3][PDF417Common.getCodeword(symbol)] = symbol;
      }
   }

   public int inputMode = 0;
   public int errorLevel = 2;
   public int rowCount = 3;
   public int columnCount = 5;
   public boolean compact = false;
   /**
    * Both are set by decodeBits and read by toRows.
    */
   private int rows;
   private int columns;

   public DataBarWriter() {
      this.typeId = 101;
      this.checksumMode = this.startMode = MODE_FORCE;
      this.textMode = this.stopMode = MODE_OFF;
      this.startChars = 0;
      this.stopChars = 0;
   }

   @Override
   protected boolean isValidChar(int c) {
      return c >= 0 && c <= 255;
   }

   @Override
   public int[] toBits(int[] codes) {
      return TemplateCompiler.stripControl(codes);
   }

   @Override
   public int[] extractBits(TemplateCompiler compiler) {
      CompactionEncoder encoder = new CompactionEncoder();
      encoder.encodeType = this.inputMode;
      encoder.encode(compiler);
      int[] header = encoder.getHeader();
      int count = encoder.getCount();
      // The encoder's count codewords come first, and the header, when there is one, follows them.
      int[] codewords = new int[count + (header == null ? 0 : header.length)];
      System.arraycopy(encoder.getCodewords(), 0, codewords, 0, count);
      if (header != null) {
         System.arraycopy(header, 0, codewords, count, header.length);
      }
      return codewords;
   }

   // adds the length descriptor, padding and the error correction codewords
   @Override
   public int[] decodeBits(int[] data) {
      int level = Math.max(0, Math.min(8, this.errorLevel));
      // 2 << level doubles with each level: level 0 gives 2 EC codewords, level 2 gives 8 and
      // level 8 gives 512.
      int ecCount = 2 << level;
      columns = Math.max(1, Math.min(30, this.columnCount));
      int needed = 1 + data.length + ecCount;
      // Example with 40 data codewords, level 2, 5 columns and rowCount 3: needed = 1 + 40 + 8 =
      // 49, so rows = max(3, 3, 10) = 10.
      rows = Math.max(Math.max(3, this.rowCount), (needed + columns - 1) / columns);
      // Beyond 90 rows, the columns grow instead: needed 1000 gives (1000 + 89) / 90 = 12 columns
      // and 84 rows.
      if (rows > 90) {
         columns = (needed + 89) / 90;
         rows = Math.max(3, (needed + columns - 1) / columns);
      }
      int dataCount = rows * columns - ecCount;
      int[] codewords = new int[rows * columns];
      // The first codeword counts itself, the data and the padding, but not the EC codewords. In
      // the example that is 10 × 5 − 8 = 42, which leaves one 900 after the 40 data codewords.
      codewords[0] = dataCount;
      for (int i = 1; i < dataCount; i++) {
         codewords[i] = i <= data.length ? data[i - 1] : 900;
      }
      int[] generator = new int[ecCount + 1];
      generator[0] = 1;
      // Builds the generator as the product of (x − 3^i) for i = 1..ecCount modulo 929; 929 −
      // power stands for −3^i.
      for (int i = 1, power = 3; i <= ecCount; i++, power = power * 3 % 929) {
         for (int j = i; j > 0; j--) {
            generator[j] = (generator[j - 1] + (929 - power) * generator[j]) % 929;
         }
         generator[0] = (929 - power) * generator[0] % 929;
      }
      int[] ec = new int[ecCount];
      // Divides the data by the generator one codeword at a time and leaves the remainder in ec.
      for (int i = 0; i < dataCount; i++) {
         int feedback = (codewords[i] + ec[ecCount - 1]) % 929;
         for (int j = ecCount - 1; j > 0; j--) {
            ec[j] = (ec[j - 1] + 929 - feedback * generator[j] % 929) % 929;
         }
         ec[0] = (929 - feedback * generator[0] % 929) % 929;
      }
      for (int j = 0; j < ecCount; j++) {
         // The remainder is negated modulo 929 and written highest degree first. Zero stays zero
         // so that 929 never appears.
         codewords[dataCount + j] = ec[ecCount - 1 - j] == 0 ? 0 : 929 - ec[ecCount - 1 - j];
      }
      return codewords;
   }

   @Override
   public Symbol[] encodeRuns(int[] codes, boolean option) {
      return null;
   }

   @Override
   public LayoutState[] toSymbols(int[] codes) {
      return null;
   }

   private static int put(LayoutState[] row, int index, int pattern, int length) {
      // Writes length modules, top bit first, and returns the next free index so the calls can be
      // chained.
      for (int bit = length - 1; bit >= 0; bit--, index++) {
         row[index] = new LayoutState();
         row[index].setColor(1 - (pattern >> bit & 1));
      }
      return index;
   }

   @Override
   public LayoutState[][] toRows(int[] codewords) {
      int level = Math.max(0, Math.min(8, this.errorLevel));
      // Modules per row: with 5 columns it is 17 × 9 + 1 = 154 (start, two indicators, data and an
      // 18-module stop), or 17 × 7 + 1 = 120 when compact.
      int width = 17 * (columns + (compact ? 2 : 4)) + 1;
      LayoutState[][] result = new LayoutState[rows * 3][];
      for (int r = 0; r < rows; r++) {
         int cluster = r % 3;
         int base = 30 * (r / 3);
         // Indicator values change per group of three rows. The row's cluster picks its left
         // indicator and (cluster + 2) % 3 picks its right one. With 10 rows, level 2 and 5
         // columns, row 0 gets {3, 6, 4}: left 3, right 4.
         int[] indicators = {base + (rows - 1) / 3, base + level * 3 + (rows - 1) % 3, base + columns - 1};
         LayoutState[] row = new LayoutState[width];
         int index = put(row, 0, START, 17);
         index = put(row, index, clusters[cluster][indicators[cluster]], 17);
         for (int c = 0; c < columns; c++) {
            index = put(row, index, clusters[cluster][codewords[r * columns + c]], 17);
         }
         if (compact) {
            // Compact rows end with one dark module instead of the right indicator and the stop
            // pattern.
            put(row, index, 1, 1);
         } else {
            index = put(row, index, clusters[cluster][indicators[(cluster + 2) % 3]], 17);
            put(row, index, STOP, 18);
         }
         // All three entries point at the same array, so each codeword row is drawn three modules
         // high, and changing one entry changes all three.
         result[r * 3] = row;
         result[r * 3 + 1] = row;
         result[r * 3 + 2] = row;
      }
      return result;
   }
}
