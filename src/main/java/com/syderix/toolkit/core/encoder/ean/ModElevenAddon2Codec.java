package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

/**
 * Nine-digit body with a two-digit add-on; the result is prefixed with 977 so the EAN-13 layout of
 * the parent applies.
 */
public class ModElevenAddon2Codec extends ModElevenCodec {

   private static int dataLength = 9;
   private static int addOnLength = 2;

   public ModElevenAddon2Codec() {
      this.startValue = 16;
      this.flagQ = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752513);
      int[] result = null;
      // Exactly 12 codes are required (9 + marker + 2), with the marker at index 9; otherwise the
      // result stays null.
      if (workCodes.length == dataLength + 1 + addOnLength) {
         if (workCodes[dataLength] != 2752513) {
            result = null;
         } else {
            result = new int[dataLength + 1 + addOnLength];
            System.arraycopy(workCodes, 0, result, 0, result.length);
         }
      }
      int[] ecfCodes = null;
      if (result != null) {
         // Three leading codes are added, so a valid input of 12 becomes 15, for example 977 +
         // nine digits + marker + two.
         ecfCodes = new int[result.length + 3];
         ecfCodes[0] = 57;
         ecfCodes[1] = 55;
         ecfCodes[2] = 55;
         System.arraycopy(result, 0, ecfCodes, 3, result.length);
      }
      return ecfCodes;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement2(BarcodeUtils.toAsciiString(bits));
   }
}
