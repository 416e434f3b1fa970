/*
 * Turns text into Code 39 elements and human-readable text. toBits strips control codes,
 * decodeBits appends the check character, and toSymbols expands each value into nine LayoutState
 * elements between the start and stop patterns. toTokens builds the printed line. Input is limited
 * to the alphabet minus '*', which is kept for the frame.
 */
package com.syderix.code93;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;
import com.syderix.engine.core.symbology.Symbology;

/**
 * Code 39 (type 3): 43 characters of nine elements, three of them wide, between '*' start and stop
 * characters, with an optional modulo 43 check character. Code 39 extended builds on it.
 */
public class BaseCodec extends Symbology {
   // shared flag; never set
   static int guard = 0;
   /**
    * A character's index here is its value in the check sum; index 43 is '*'.
    */
   private static final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
   // nine elements per character, first element in the top bit, 1 = wide
   private static final int[] patterns = {0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
      0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, 0x103, 0x043, 0x142, 0x013, 0x112,
      0x052, 0x007, 0x106, 0x046, 0x016, 0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
      0x0A2, 0x08A, 0x02A, 0x094};

   public BaseCodec() {
      this.typeId = 3;
      this.checksumMode = MODE_ON;
      this.startMode = MODE_ON;
      this.stopMode = MODE_ON;
      this.textMode = MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
   }

   protected boolean isEncodable(int value) {
      // Rejecting '*' means data can never contain the start/stop character.
      return value >= 0 && value < 127 && alphabet.indexOf(value) >= 0 && value != '*';
   }

   @Override
   protected final boolean isValidChar(int value) {
      return this.isEncodable(value);
   }

   public int[] toCode39Chars(int[] values) {
      return TemplateCompiler.stripControl(values);
   }

   @Override
   public final int[] toBits(int[] values) {
      return this.toCode39Chars(values);
   }

   public Symbol[] toTokens(int[] values, boolean withChecksum) {
      // The check character joins the human-readable text only when the caller asks for it and
      // showCheckDigit is also set.
      if (withChecksum && this.showCheckDigit) {
         values = this.appendCheckChar(values);
      }

      Symbol[] symbols = new Symbol[]{new Symbol()};
      String text = BarcodeUtils.toAsciiString(values);
      // With showStartStop the text is framed by '*', so the values for "AB" give "*AB*".
      symbols[0].text = this.showStartStop ? "*" + text + "*" : text;
      symbols[0].mode = this.textOffset;
      return symbols;
   }

   @Override
   public final Symbol[] encodeRuns(int[] values, boolean withChecksum) {
      return this.toTokens(values, withChecksum);
   }

   // appends the modulo 43 check character
   public int[] appendCheckChar(int[] values) {
      int sum = 0;
      for (int value : values) {
         // Each character adds its alphabet index, so "A1" gives 10 + 1 = 11, and index 11 is 'B'.
         // Since sum % 43 lies in 0..42, the check can never pick '*'.
         sum += alphabet.indexOf(value);
      }
      return BarcodeUtils.appendValue(values, alphabet.charAt(sum % 43));
   }

   @Override
   public final int[] decodeBits(int[] values) {
      return this.appendCheckChar(values);
   }

   @Override
   public int[] extractBits(TemplateCompiler compiler) {
      return compiler.getCodes(true);
   }

   @Override
   public LayoutState[] toSymbols(int[] values) {
      LayoutState[] states = new LayoutState[(values.length + 2) * 9];
      for (int i = 0; i < values.length + 2; i++) {
         // Positions 0 and length + 1 use pattern 43, the '*' frame; data characters are looked up
         // by their alphabet index.
         int pattern = patterns[i == 0 || i == values.length + 1 ? 43 : alphabet.indexOf(values[i - 1])];
         for (int j = 0; j < 9; j++) {
            LayoutState state = new LayoutState();
            // Even elements get colour 0 (bars) and odd ones colour 1 (spaces), so each character
            // starts and ends with a bar.
            state.setColor(j % 2);
            // Scale 1 is narrow and scale 2 is wide; CellGrid gives a two-width scale above 1 the
            // wideRatio width.
            state.setScale((pattern >> (8 - j) & 1) + 1);
            // the inter-character gap follows every character but the stop character
            state.setFixed(j == 8 && i <= values.length);
            states[i * 9 + j] = state;
         }
      }
      return states;
   }
}
