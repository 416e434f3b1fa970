package com.syderix.toolkit.core.encoder.ean;

import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

public class ModElevenCodec extends Ean13Writer {

   private static final String prefix;
   private static int codeLength;
   public boolean showLabel;

   static {
      // XOR-decode the prefix text with a five-value rolling key
      char[] chars = "1\"\u0006%M".toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int keyIndex = i % 5;
         chars[i] = (char) (chars[i] ^ (keyIndex == 0 ? 120 : keyIndex == 1 ? 113 : keyIndex == 2 ? 85 : keyIndex == 3 ? 107 : 109));
      }
      prefix = new String(chars).intern();
      codeLength = 9;
   }

   public ModElevenCodec() {
      this.typeId = 15;
      this.showLabel = true;
   }

   // Mod-11 check character over digits 3 to 9; a remainder of 10 becomes 'X'
   private char computeCheckChar(int[] digits) {
      boolean debug = EanBase.debugMode;
      int weight = 8;
      int sum = 0;
      for (int i = 3; i < 10; i++) {
         sum += weight * (digits[i] - 48);
         weight--;
         if (debug) {
            break;
         }
      }
      int check = (11 - sum % 11) % 11;
      if (check == 10) {
         check = 88;
      } else {
         check += 48;
      }
      return (char) check;
   }

   @Override
   public int[] toBits(int[] dataCodes) {
      int[] workCodes = TemplateCompiler.stripControl(dataCodes);
      int[] result = null;
      if (workCodes.length == codeLength) {
         result = new int[codeLength + 3];
         result[0] = 57;
         result[1] = 55;
         result[2] = 55;
         System.arraycopy(workCodes, 0, result, 3, codeLength);
      }
      return result;
   }

   @Override
   public Symbol[] encodeRuns(int[] bits, boolean withChecksum) {
      boolean debug = EanBase.debugMode;
      String text = BarcodeUtils.toAsciiString(decodeBits(bits));
      Symbol[] symbol;
      if (showLabel) {
         symbol = new Symbol[4];
         if (debug) {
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
         symbol[3].data = prefix + text.substring(3, 7) + "-" + text.substring(7, 10) + this.computeCheckChar(bits);
         symbol[3].kind = Symbol.KIND_CHECK;
         symbol[3].align = 0;
         symbol[3].mode = 0;
         symbol[3].weight = 1;
      }
      if (Symbology.instances != 0) {
         EanBase.debugMode = !debug;
      }
      return symbol;
   }
}
