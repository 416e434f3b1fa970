/*
 * Accepts eleven main codes, a marker code and two add-on codes with no prefix check, then encodes
 * them with the inherited two-code supplement encoder.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

public class Ean13ExtendedAddon2Codec extends Ean13ExtendedCodec {

   private static int dataLength = 11;
   private static int addOnLength = 2;

   public Ean13ExtendedAddon2Codec() {
      this.typeId = 41;
      this.hasAddOn = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752513);
      int[] result = null;
      // Only 11 + 1 + 2 = 14 filtered codes with the marker at index 11 are copied. A wrong length
      // or a wrong marker both give null.
      if (workCodes.length == dataLength + 1 + addOnLength) {
         if (workCodes[dataLength] != 2752513) {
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
      return encodeSupplement2(BarcodeUtils.toAsciiString(bits));
   }
}
