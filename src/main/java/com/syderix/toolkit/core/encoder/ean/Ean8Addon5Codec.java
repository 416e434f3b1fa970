/*
 * Accepts seven main codes, a marker code and five add-on codes, then encodes them with the
 * inherited five-code supplement encoder.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

public class Ean8Addon5Codec extends Ean8Codec {

   private static int dataLength = 7;
   private static int addOnLength = 5;

   public Ean8Addon5Codec() {
      this.typeId = 9;
      this.hasAddOn = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752514);
      int[] result = null;
      // Needs exactly 7 + 1 + 5 = 13 filtered codes with the marker at index 7. Any other input
      // gives null.
      if (workCodes.length == dataLength + 1 + addOnLength) {
         if (workCodes[dataLength] != 2752514) {
            result = null;
         } else {
            result = new int[dataLength + 1 + addOnLength];
            System.arraycopy(workCodes, 0, result, 0, result.length);
         }
      }
      return result;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement5(BarcodeUtils.toAsciiString(bits));
   }
}
