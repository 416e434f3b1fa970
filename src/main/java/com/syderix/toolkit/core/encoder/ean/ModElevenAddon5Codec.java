/*
 * Accepts nine main codes, a marker code and five add-on codes, then puts codes 57, 55, 55 (digits
 * 9, 7, 7) in front. The result has the shape of twelve digits plus marker and add-on, and is
 * encoded as a five-code supplement.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

public class ModElevenAddon5Codec extends ModElevenCodec {

   private static int dataLength = 9;
   private static int addOnLength = 5;

   public ModElevenAddon5Codec() {
      this.typeId = 47;
      this.hasAddOn = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752514);
      int[] accepted = null;
      // Needs exactly 9 + 1 + 5 = 15 filtered codes with the marker at index 9. Any other input
      // gives null.
      if (workCodes.length == dataLength + 1 + addOnLength) {
         if (workCodes[dataLength] != 2752514) {
            accepted = null;
         } else {
            accepted = new int[dataLength + 1 + addOnLength];
            System.arraycopy(workCodes, 0, accepted, 0, accepted.length);
         }
      }
      int[] result = null;
      if (accepted != null) {
         // The three-code prefix moves the marker to index 12 and gives 18 codes in all. A
         // rejected input skips this step and stays null.
         result = new int[accepted.length + 3];
         result[0] = 57;
         result[1] = 55;
         result[2] = 55;
         System.arraycopy(accepted, 0, result, 3, accepted.length);
      }
      return result;
   }

   @Override
   public LayoutState[] encodeRows(int[] bits, int option) {
      return encodeSupplement5(BarcodeUtils.toAsciiString(bits));
   }
}
