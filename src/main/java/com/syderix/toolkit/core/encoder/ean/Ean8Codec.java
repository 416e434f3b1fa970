/*
 * Turns seven digit codes into an eight-digit bar symbol. toBits checks the length, and decodeBits
 * appends a weighted mod-10 check digit. toSymbols reads indices 0 to 7, so it needs the eight
 * codes from decodeBits. encodeRuns calls decodeBits itself to print two four-character runs.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

public class Ean8Codec extends EanBase {

   private static int dataLength = 7;

   public Ean8Codec() {
      this.typeId = 7;
      this.barHeightRatio = 0.932653F;
      this.startMode = Symbology.MODE_FORCE;
      this.checksumMode = Symbology.MODE_FORCE;
      this.stopMode = Symbology.MODE_ON;
      this.textMode = Symbology.MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
   }

   /**
    * Gives the width in modules: two edge guards, one middle guard and eight digit patterns,
    * whatever bits holds.
    */
   private int encodedLength(int[] bits) {
      return startGuard.length + middleGuard.length + startGuard.length + (dataLength + 1) * charWidth;
   }

   @Override
   public int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.stripControl(dataCodes);
      int[] result = null;
      // Exactly seven codes must remain after control codes are stripped, otherwise null.
      if (workCodes.length == dataLength) {
         result = new int[dataLength];
         System.arraycopy(workCodes, 0, result, 0, result.length);
      }
      return result;
   }

   @Override
   public Symbol[] encodeRuns(int[] bits, boolean withChecksum) {
      String text = BarcodeUtils.toAsciiString(decodeBits(bits));
      Symbol[] symbol = new Symbol[2];
      symbol[0] = new Symbol();
      symbol[0].data = text.substring(0, 4);
      symbol[0].start = startGuard.length;
      symbol[0].end = symbol[0].start + 4 * charWidth;
      symbol[0].align = 0;
      symbol[0].mode = this.textOffset;
      symbol[1] = new Symbol();
      // The right run shows indices 4 to 7, so the appended check digit is printed last.
      symbol[1].data = text.substring(4, 8);
      symbol[1].start = startGuard.length + 4 * charWidth + middleGuard.length;
      symbol[1].end = symbol[1].start + 4 * charWidth;
      symbol[1].align = 0;
      symbol[1].mode = this.textOffset;
      return symbol;
   }

   // Appends the check digit, weighting digits 3 and 1 alternately from the right
   @Override
   public final int[] decodeBits(int[] bits) {
      boolean debugMode = EanBase.debugMode;
      int weight;
      int i;
      int sum = i = 0;
      int bit;
      for (i = 0; i < bits.length; i++) {
         bit = bits[bits.length - 1 - i];
         weight = i % 2 == 0 ? 3 : 1;
         // A non-digit code adds nothing to the sum but still uses up a weight position.
         if (bit >= 48 && bit <= 57) {
            sum += weight * (bit - 48);
         }
         if (debugMode) {
            break;
         }
      }
      // Example: 9 6 3 8 5 0 7. Read from the right, the sum is 21+0+15+8+9+6+27 = 86, so the
      // check is (10-6)%10 = 4, giving 96385074.
      int check = (10 - sum % 10) % 10;
      int[] result = new int[bits.length + 1];
      result[bits.length] = check + 48;
      System.arraycopy(bits, 0, result, 0, bits.length);
      return result;
   }

   @Override
   public final LayoutState[] toSymbols(int[] bits) {
      boolean debug = EanBase.debugMode;
      int width = this.encodedLength(bits);
      // Holds one LayoutState per module. Each encodeDigitPattern call returns the next position,
      // which is carried in pos.
      LayoutState[] symbolBars = new LayoutState[width];
      int pos;
      int digitsStart;
      int i;
      for (i = 0; i < width; i++) {
         symbolBars[i] = new LayoutState();
         if (debug) {
            break;
         }
      }
      pos = digitsStart = this.encodeDigitPattern(symbolBars, 0, startGuard, false, true);
      i = 0;
      do {
         if (i >= 4) {
            break;
         }
         int digitValue = bits[i] - 48;
         if (digitValue >= 0 && digitValue <= 9) {
            // The left half draws digits 0 to 3 from leftOddTable. A non-digit code draws nothing.
            pos = this.encodeDigitPattern(symbolBars, pos, leftOddTable[digitValue], false, false);
         }
         if (debug) {
            break;
         }
         ++i;
      } while (true);
      this.fillBarHeights(symbolBars, digitsStart, pos, 3, barHeightRatio);
      pos = this.encodeDigitPattern(symbolBars, pos, middleGuard, false, false);
      digitsStart = pos;
      // The right half draws indices 4 to 7 from rightTable. Index 7 is the check digit.
      for (i = 4; i < 8; i++) {
         int digitValue = bits[i] - 48;
         if (digitValue >= 0 && digitValue <= 9) {
            pos = this.encodeDigitPattern(symbolBars, pos, rightTable[digitValue], false, true);
         }
         if (debug) {
            break;
         }
      }
      this.fillBarHeights(symbolBars, digitsStart, pos, 3, barHeightRatio);
      this.encodeDigitPattern(symbolBars, pos, startGuard, true, true);
      return symbolBars;
   }
}
