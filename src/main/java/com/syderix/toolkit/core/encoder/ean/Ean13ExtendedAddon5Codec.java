package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

/**
 * Five-digit add-on variant: exactly 17 codes with the marker at index 11, else null.
 */
public class Ean13ExtendedAddon5Codec extends Ean13ExtendedCodec {

   private static int dataLength5 = 11;
   private static int trailerLength = 5;

   public Ean13ExtendedAddon5Codec() {
      this.startValue = 42;
      this.flagQ = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752514);
      int[] ecCodes = null;
      if (workCodes.length == dataLength5 + 1 + trailerLength) {
         if (workCodes[dataLength5] != 2752514) {
            ecCodes = null;
         } else {
            ecCodes = new int[dataLength5 + 1 + trailerLength];
            System.arraycopy(workCodes, 0, ecCodes, 0, ecCodes.length);
         }
      }
      return ecCodes;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement5(BarcodeUtils.toAsciiString(bits));
   }
}
