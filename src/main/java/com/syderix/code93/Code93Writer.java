/*
 * Encodes Code 93 by working on alphabet indexes rather than characters. extractBits maps each
 * character to its index, and decodeBits appends the two check values. toSymbols turns the values
 * into single modules and then merges equal neighbouring modules into bar and space runs. Because
 * twoWidths is off, each run's scale is its width in modules, which CellGrid multiplies by
 * barWidth.
 */
package com.syderix.code93;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;
import com.syderix.engine.core.symbology.Symbology;

/**
 * Code 93 (type 5): the 43 Code 39 characters in nine modules each, the C and K modulo 47 check
 * characters, '*' start and stop characters and a final one-module bar.
 */
public class Code93Writer extends Symbology {
   /**
    * Holds 43 characters; check values from 43 to 46 have patterns in the table but no character
    * here.
    */
   private static final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
   // nine modules per value 0 to 46 and the start/stop character, first module in the top bit
   private static final int[] patterns = {0x114, 0x148, 0x144, 0x142, 0x128, 0x124, 0x122, 0x150, 0x112, 0x10A,
      0x1A8, 0x1A4, 0x1A2, 0x194, 0x192, 0x18A, 0x168, 0x164, 0x162, 0x134, 0x11A, 0x158, 0x14C, 0x146, 0x12C,
      0x116, 0x1B4, 0x1B2, 0x1AC, 0x1A6, 0x196, 0x19A, 0x16C, 0x166, 0x136, 0x13A, 0x12E, 0x1D4, 0x1D2, 0x1CA,
      0x16E, 0x176, 0x1AE, 0x126, 0x1DA, 0x1D6, 0x132, 0x15E};

   public Code93Writer() {
      this.typeId = 5;
      this.twoWidths = false;
      this.checksumMode = MODE_FORCE;
      this.startMode = MODE_ON;
      this.stopMode = MODE_ON;
      this.textMode = MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
   }

   @Override
   protected boolean isValidChar(int value) {
      return value >= 0 && value < 127 && alphabet.indexOf(value) >= 0;
   }

   @Override
   public int[] toBits(int[] values) {
      return TemplateCompiler.stripControl(values);
   }

   @Override
   public int[] extractBits(TemplateCompiler compiler) {
      int[] codes = compiler.getCodes(true);
      int[] values = new int[codes.length];
      for (int i = 0; i < codes.length; i++) {
         // Characters outside the alphabet would give −1, so the input must already pass
         // isValidChar.
         values[i] = alphabet.indexOf(codes[i]);
      }
      return values;
   }

   private static int check(int[] values, int maxWeight) {
      int sum = 0;
      // Weights count from the rightmost value and restart at 1 after maxWeight. For [1, 2] with
      // maxWeight 20: 2 × 1 + 1 × 2 = 4.
      for (int i = values.length - 1, weight = 1; i >= 0; i--) {
         sum += values[i] * weight;
         weight = weight == maxWeight ? 1 : weight + 1;
      }
      return sum % 47;
   }

   // appends the C and K check values
   @Override
   public int[] decodeBits(int[] values) {
      // C is appended first and is included in K's sum. Continuing [1, 2] → [1, 2, 4], K = 4 × 1 +
      // 2 × 2 + 1 × 3 = 11, giving [1, 2, 4, 11].
      values = BarcodeUtils.appendValue(values, check(values, 20));
      return BarcodeUtils.appendValue(values, check(values, 15));
   }

   @Override
   public Symbol[] encodeRuns(int[] codes, boolean withChecksum) {
      Symbol[] symbols = new Symbol[]{new Symbol()};
      symbols[0].text = BarcodeUtils.toAsciiString(codes);
      symbols[0].mode = this.textOffset;
      return symbols;
   }

   @Override
   public LayoutState[] toSymbols(int[] values) {
      // Nine modules for each value plus the start and stop characters, and one more module for
      // the final bar.
      int[] modules = new int[(values.length + 2) * 9 + 1];
      for (int i = 0; i < values.length + 2; i++) {
         int pattern = patterns[i == 0 || i == values.length + 1 ? 47 : values[i - 1]];
         for (int j = 0; j < 9; j++) {
            modules[i * 9 + j] = pattern >> (8 - j) & 1;
         }
      }
      // The extra module is always dark, so the symbol ends with a one-module bar.
      modules[modules.length - 1] = 1;
      int runs = 1;
      // Runs are counted across character boundaries, so when one character ends in the colour the
      // next one starts with, the two merge into one run.
      for (int i = 1; i < modules.length; i++) {
         runs += modules[i] != modules[i - 1] ? 1 : 0;
      }
      LayoutState[] states = new LayoutState[runs];
      for (int i = 0, run = -1; i < modules.length; i++) {
         if (i == 0 || modules[i] != modules[i - 1]) {
            states[++run] = new LayoutState();
            // Dark modules become colour 0. A run's scale starts at 0 and gains 1 per module, so
            // modules 1, 1, 0 give a bar of 2 followed by a space.
            states[run].setColor(1 - modules[i]);
            states[run].setScale(0);
         }
         states[run].setScale(states[run].getScale() + 1);
      }
      return states;
   }
}
