package com.syderix.toolkit.core.encoder.ean;

import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

public class Ean13Codec extends Ean13Writer {

   private static final String prefix;
   private static int codeLength;
   public boolean showLabel;

   static {
      // XOR-decode the prefix text with a five-value rolling key
      char[] chars = ":\r\u0002m%".toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int keyIndex = i % 5;
         chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? 115 : keyIndex == 1 ? 94 : keyIndex == 2 ? 64 : keyIndex == 3 ? 35 : 5));
      }
      prefix = new String(chars).intern();
      codeLength = 12;
   }

   public Ean13Codec() {
      this.typeId = 13;
      this.showLabel = true;
   }

   @Override
   public int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.stripControl(dataCodes);

      if (workCodes.length != codeLength) {
         return null;
      }

      if ((workCodes[0] == 57) && (workCodes[1] == 55)
              && ((workCodes[2] == 56) || (workCodes[2] == 57))) {

         return workCodes;
      }

      return null;
   }

   @Override
   public Symbol[] encodeRuns(int[] bits, boolean withChecksum) {
      String text = BarcodeUtils.toAsciiString(decodeBits(bits));
      Symbol[] symbol;
      if (showLabel) {
         symbol = new Symbol[4];
         if (EanBase.debugMode) {
            symbol = new Symbol[3];
         }
      } else {
         symbol = new Symbol[3];
      }

      symbol[0] = new Symbol();
      symbol[0].data = text.substring(1, 7);
      symbol[0].start = EanBase.startGuard.length;
      symbol[0].end = symbol[0].start + 6 * EanBase.charWidth;
      symbol[0].align = 0;
      symbol[0].mode = this.textOffset;

      symbol[1] = new Symbol();
      symbol[1].data = text.substring(7, 13);
      symbol[1].start = EanBase.startGuard.length + 6 * EanBase.charWidth + EanBase.middleGuard.length;
      symbol[1].end = symbol[1].start + 6 * EanBase.charWidth;
      symbol[1].align = 0;
      symbol[1].mode = this.textOffset;

      symbol[2] = new Symbol();
      symbol[2].data = text.substring(0, 1);
      symbol[2].start = 0;
      symbol[2].end = EanBase.startGuard.length;
      symbol[2].kind = Symbol.KIND_START;
      symbol[2].align = 2;
      symbol[2].mode = this.textOffset;

      if (showLabel) {
         symbol[3] = new Symbol();
         symbol[3].data = prefix + text.substring(0, 3) + "-" + text.substring(3, 4) + "-" + text.substring(4, 10) + "-"
               + text.substring(10, 12) + "-" + text.substring(12, 13);
         symbol[3].kind = Symbol.KIND_CHECK;
         symbol[3].align = 0;
         symbol[3].mode = 0;
         symbol[3].weight = 1;
      }
      return symbol;
   }
}
