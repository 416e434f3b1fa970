/*
 * Accepts nine main codes, a marker code and two add-on codes, then puts codes 57, 55, 55 (digits
 * 9, 7, 7) in front. The result has the shape of twelve digits plus marker and add-on, and is
 * encoded as a two-code supplement.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;

public class ModElevenAddon2Codec extends ModElevenCodec {

   private static int dataLength = 9;
   private static int addOnLength = 2;

   public ModElevenAddon2Codec() {
      this.typeId = 16;
      this.hasAddOn = true;
   }

   @Override
   public final int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.filterCodes(dataCodes, 2752513);
      int[] accepted = null;
      // Needs exactly 9 + 1 + 2 = 12 filtered codes with the marker at index 9. Any other input
      // gives null.
      if (workCodes.length == dataLength + 1 + addOnLength) {
         if (workCodes[dataLength] != 2752513) {
            accepted = null;
         } else {
            accepted = new int[dataLength + 1 + addOnLength];
            System.arraycopy(workCodes, 0, accepted, 0, accepted.length);
         }
      }
      int[] result = null;
      if (accepted != null) {
         // The three-code prefix moves the marker to index 12 and gives 15 codes in all. A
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
      return encodeSupplement2(BarcodeUtils.toAsciiString(bits));
   }
}
