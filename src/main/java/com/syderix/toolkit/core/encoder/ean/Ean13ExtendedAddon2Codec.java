package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

/**
 * Two-digit add-on variant: exactly 14 codes with the marker at index 11, else null.
 */
public class Ean13ExtendedAddon2Codec extends Ean13ExtendedCodec {

   private static int dataLength4 = 11;
   private static int trailerLength = 2;

   public Ean13ExtendedAddon2Codec() {
      this.startValue = 41;
      this.flagQ = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752513);
      int[] ecCodes = null;
      if (workCodes.length == dataLength4 + 1 + trailerLength) {
         if (workCodes[dataLength4] != 2752513) {
            ecCodes = null;
         } else {
            ecCodes = new int[dataLength4 + 1 + trailerLength];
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
