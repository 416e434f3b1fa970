package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

/**
 * EAN-8 with a two-digit add-on: exactly 10 codes with the marker at index 7, else null.
 */
public class Ean8Addon2Codec extends Ean8Codec {

   private static int dataLength2 = 7;
   private static int trailerLength = 2;

   public Ean8Addon2Codec() {
      this.startValue = 8;
      this.flagQ = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752513);
      int[] ecCodes = null;
      if (workCodes.length == dataLength2 + 1 + trailerLength) {
         if (workCodes[dataLength2] != 2752513) {
            ecCodes = null;
         } else {
            ecCodes = new int[dataLength2 + 1 + trailerLength];
            System.arraycopy(workCodes, 0, ecCodes, 0, ecCodes.length);
         }
      }
      return ecCodes;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement2(BarcodeUtils.toAsciiString(bits));
   }
}
