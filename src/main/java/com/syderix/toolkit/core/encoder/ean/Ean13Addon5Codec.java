/*
 * Checks input for a twelve-digit code with a five-code add-on and passes the accepted codes to
 * the inherited five-code supplement encoder.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

public class Ean13Addon5Codec extends Ean13Codec {

   private static int dataLength = 12;
   private static int addOnLength = 5;

   public Ean13Addon5Codec() {
      this.typeId = 14;
      this.hasAddOn = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      // the main digits must be followed by the five-digit add-on marker
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752514);
      int[] result = null;
      // Only exactly 12 + 1 + 5 = 18 filtered codes pass. The marker must sit at index 12, and the
      // code must start 9, 7, then 8 or 9 (character codes 57, 55, then 56 or 57). Any other input
      // returns null.
      if (workCodes.length == dataLength + 1 + addOnLength && workCodes[dataLength] == 2752514
              && (workCodes[0] == 57) && (workCodes[1] == 55)
              && ((workCodes[2] == 56) || (workCodes[2] == 57))) {
         result = new int[dataLength + 1 + addOnLength];
         System.arraycopy(workCodes, 0, result, 0, result.length);
      }
      return result;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement5(BarcodeUtils.toAsciiString(bits));
   }
}
