/*
 * Turns eleven digit codes into a twelve-digit bar symbol. toBits checks the length, and
 * decodeBits appends a weighted mod-10 check digit. toSymbols fills one LayoutState per module
 * with guards and digit patterns, reading indices 0 to 11, so it needs the twelve codes that
 * decodeBits returns. encodeRuns calls decodeBits itself on the eleven raw codes to place the
 * printed text.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

public class Ean13ExtendedCodec extends EanBase {

   private static int dataLength = 11;

   public Ean13ExtendedCodec() {
      this.typeId = 40;
      this.barHeightRatio = 0.932653F;
      this.startMode = Symbology.MODE_FORCE;
      this.checksumMode = Symbology.MODE_FORCE;
      this.stopMode = Symbology.MODE_ON;
      this.textMode = Symbology.MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
   }

   /**
    * Gives the width in modules: two edge guards, one middle guard and twelve digit patterns. The
    * bits argument does not change the result.
    */
   private int encodedLength(int[] bits) {
      return startGuard.length + middleGuard.length + startGuard.length + (dataLength + 1) * charWidth;
   }

   @Override
   public int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.stripControl(dataCodes);
      int[] result = null;
      // Exactly eleven codes must remain after control codes are stripped, otherwise null. Digits
      // are not checked here.
      if (workCodes.length == dataLength) {
         result = new int[dataLength];
         System.arraycopy(workCodes, 0, result, 0, result.length);
      }
      return result;
   }

   @Override
   public Symbol[] encodeRuns(int[] bits, boolean withChecksum) {
      boolean debug = EanBase.debugMode;
      String text = BarcodeUtils.toAsciiString(decodeBits(bits));
      // Builds four text runs. The left run shows digits 1 to 5, the right run shows 6 to 10,
      // digit 0 sits over the start guard, and the check digit at index 11 sits over the end
      // guard.
      Symbol[] symbol = new Symbol[4];
      symbol[0] = new Symbol();
      // The run spans six digit widths but shows only five characters, because digit 0 is printed
      // separately.
      symbol[0].data = text.substring(1, 6);
      symbol[0].start = startGuard.length;
      symbol[0].end = symbol[0].start + 6 * charWidth;
      symbol[0].align = 0;
      symbol[0].mode = this.textOffset;
      symbol[1] = new Symbol();
      symbol[1].data = text.substring(6, 11);
      symbol[1].start = startGuard.length + 6 * charWidth + middleGuard.length;
      symbol[1].end = symbol[1].start + 6 * charWidth;
      symbol[1].align = 0;
      symbol[1].mode = this.textOffset;
      symbol[2] = new Symbol();
      symbol[2].data = text.substring(0, 1);
      symbol[2].start = 0;
      symbol[2].end = startGuard.length;
      symbol[2].kind = Symbol.KIND_START;
      symbol[2].align = 2;
      symbol[2].mode = this.textOffset;
      symbol[3] = new Symbol();
      symbol[3].data = text.substring(11, 12);
      // Begins where the end guard begins: start guard, middle guard and twelve digit widths,
      // minus one module.
      symbol[3].start = startGuard.length + middleGuard.length + 12 * charWidth - 1;
      symbol[3].end = symbol[3].start + startGuard.length;
      symbol[3].kind = Symbol.KIND_END;
      symbol[3].align = 2;
      symbol[3].mode = this.textOffset;
      if (debug) {
         Symbology.instances += 1;
      }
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
      // Example: 0 3 6 0 0 0 2 9 1 4 5. Read from the right with weights 3,1,3,…, the sum is
      // 15+4+3+9+6+0+0+0+18+3+0 = 58, so the check is (10-8)%10 = 2. The outer %10 turns a sum
      // ending in 0 into 0, not 10.
      int check = (10 - sum % 10) % 10;
      int[] result = new int[bits.length + 1];
      // Stores the check digit as a character code (digit + 48) after the copied input.
      result[bits.length] = check + 48;
      System.arraycopy(bits, 0, result, 0, bits.length);
      return result;
   }

   @Override
   public final LayoutState[] toSymbols(int[] bits) {
      boolean debug = EanBase.debugMode;
      int width = this.encodedLength(bits);
      // Holds one LayoutState per module. Each encodeDigitPattern call returns the next free
      // position, so pos is carried through every call in order.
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
      // digitsStart marks where the left digits begin, so fillBarHeights can apply barHeightRatio
      // to just that span.
      pos = digitsStart = this.encodeDigitPattern(symbolBars, 0, startGuard, false, true);
      i = 0;
      do {
         if (i >= 6) {
            break;
         }
         // The left half draws digits 0 to 5 from leftOddTable. A code outside '0' to '9' draws
         // nothing and leaves pos unchanged.
         int digitValue = bits[i] - 48;
         if (digitValue >= 0 && digitValue <= 9) {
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
      // The right half draws indices 6 to 11 from rightTable. Index 11 is the appended check
      // digit.
      for (i = 6; i < 12; i++) {
         int digitValue = bits[i] - 48;
         if (digitValue >= 0 && digitValue <= 9) {
            pos = this.encodeDigitPattern(symbolBars, pos, rightTable[digitValue], false, true);
         }
         if (debug) {
            break;
         }
      }
      this.fillBarHeights(symbolBars, digitsStart, pos, 3, barHeightRatio);
      // The end guard reuses the startGuard pattern, with the fourth flag set.
      this.encodeDigitPattern(symbolBars, pos, startGuard, true, true);
      return symbolBars;
   }
}
