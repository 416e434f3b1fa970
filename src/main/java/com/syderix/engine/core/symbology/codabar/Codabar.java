/*
 * Encodes data made of digits and six punctuation characters between a start and a stop character
 * chosen from A to D, laying out each character as seven alternating bar and space elements whose
 * scale of 1 or 2 comes from the patterns table. toSymbols sizes the layout with encodedWidth,
 * then writes the start, data and stop characters in that order through encodeChars, each call
 * continuing from the position the last returned. encodeRuns builds the printed text from the
 * valid data characters only. The constructor selects no checksum, start, stop and text on, and a
 * default of two start characters.
 */
package com.syderix.engine.core.symbology.codabar;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;

public class Codabar extends Symbology {
   private char startChar;
   private char stopChar;
   private static char[] alphabet = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '$', ':', '/', '.', '+', 'A', 'B', 'C', 'D'};
   /**
    * Row i of patterns encodes alphabet[i], so indexOfChar's result indexes this table directly;
    * entries 16 to 19 are the A to D start and stop characters.
    */
   private static int[][] patterns = new int[][]{{1, 1, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 2, 2, 1}, {1, 1, 1, 2, 1, 1, 2}, {2, 2, 1, 1, 1, 1, 1}, {1, 1, 2, 1, 1, 2, 1}, {2, 1, 1, 1, 1, 2, 1}, {1, 2, 1, 1, 1, 1, 2}, {1, 2, 1, 1, 2, 1, 1}, {1, 2, 2, 1, 1, 1, 1}, {2, 1, 1, 2, 1, 1, 1}, {1, 1, 1, 2, 2, 1, 1}, {1, 1, 2, 2, 1, 1, 1}, {2, 1, 1, 1, 2, 1, 2}, {2, 1, 2, 1, 1, 1, 2}, {2, 1, 2, 1, 2, 1, 1}, {1, 1, 2, 1, 2, 1, 2}, {1, 1, 2, 2, 1, 2, 1}, {1, 2, 1, 2, 1, 1, 2}, {1, 1, 1, 2, 1, 2, 2}, {1, 1, 1, 2, 2, 2, 1}};
   private static int charWidth = 7;
   public static int instances2 = 0;

   public Codabar() {
      this.typeId = 0;
      this.checksumMode = MODE_OFF;
      this.startMode = MODE_ON;
      this.stopMode = MODE_ON;
      this.textMode = MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
      this.startChar = 'A';
      this.stopChar = 'A';
      if (instances != 0) {
         ++instances2;
      }

   }

   /**
    * Linear search of alphabet returning its index, or -1 when the code is absent.
    */
   private int indexOfChar(int code) {
      int flag = instances2;
      int index = 0;

      do {
         if (index >= alphabet.length) {
            return -1;
         }

         if (code == alphabet[index]) {
            return index;
         }

         ++index;
      } while(flag == 0);

      return -1;
   }

   private int encodedWidth(int[] codes) {
      // Seven elements per character plus two characters for start and stop; for example two data
      // codes give (2 + 2) * 7 = 28 states.
      return (0 + (codes.length + 2) * charWidth);
   }

   /**
    * Even pattern positions get color 0 and odd positions color 1, each scaled by the pattern
    * value; returns the next free position so successive characters pack end to end.
    */
   private int encodeChars(LayoutState[] states, int position, int[] pattern, boolean isFinal) {
      int flag = instances2;
      int index = 0;

      while(index < pattern.length) {
         if (index % 2 == 0) {
            states[position].setColor(0);
            if (flag != 0) {
               states[position].setColor(1);
            }
         } else {
            states[position].setColor(1);
         }

         states[position].setScale(pattern[index]);
         // the last element of every character except the final one is flagged
         states[position].setFixed(index == pattern.length - 1 && !isFinal);
         ++position;
         ++index;
         if (flag != 0) {
            break;
         }
      }

      return position;
   }

   /**
    * Counts first to size the result exactly, then copies in order; for example 49, 65, 50 gives
    * 49, 50 because 65 fails isValidChar.
    */
   private int[] filterValid(int[] codes) {
      int flag = instances2;
      int count = 0;

      for(int i = 0; i < codes.length; ++i) {
         if (this.isValidChar(codes[i])) {
            ++count;
         }

         if (flag != 0) {
            break;
         }
      }

      int[] result = new int[count];
      int position = 0;

      for(int i = 0; i < codes.length; ++i) {
         if (this.isValidChar(codes[i])) {
            result[position] = codes[i];
            ++position;
         }

         if (flag != 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Anything below 'A' or above 'D', lowercase letters included, becomes 'A', so indexOfChar
    * always finds the start character among entries 16 to 19.
    */
   public void setStartChar(char value) {
      char checked = value;
      if (value < 'A') {
         checked = 'A';
      }

      value = checked;
      if (checked > 'D') {
         value = 'A';
      }

      this.startChar = value;
   }

   @Override
   public final int[] decodeBits(int[] codes) {
      return codes;
   }

   @Override
   protected boolean isValidChar(int code) {
      boolean valid;
      // These are the ASCII codes of the first sixteen alphabet entries, so A to D are rejected as
      // data and serve only as start or stop characters.
      if ((code < 48 || code > 57) && code != 45 && code != 36 && code != 58 && code != 47 && code != 46 && code != 43) {
         valid = false;
      } else {
         valid = true;
      }

      return valid;
   }

   @Override
   public final int[] toBits(int[] codes) {
      return TemplateCompiler.stripControl(codes);
   }

   @Override
   public Symbol[] encodeRuns(int[] codes, boolean withChecksum) {
      // filterValid runs first, so codes the symbology cannot encode never reach the text; mode
      // carries the value set through setTextOffset.
      Symbol[] symbols = new Symbol[]{new Symbol()};
      symbols[0].text = BarcodeUtils.toAsciiString(this.filterValid(codes));
      symbols[0].mode = this.textOffset;
      return symbols;
   }

   @Override
   public int[] extractBits(TemplateCompiler compiler) {
      return compiler.getCodes(true);
   }

   /**
    * Clamped the same way as setStartChar, defaulting to 'A'.
    */
   public void setStopChar(char value) {
      char checked = value;
      if (value < 'A') {
         checked = 'A';
      }

      value = checked;
      if (checked > 'D') {
         value = 'A';
      }

      this.stopChar = value;
   }

   @Override
   public final LayoutState[] toSymbols(int[] codes) {
      int flag = instances2;
      int width = this.encodedWidth(codes);
      // One LayoutState per bar or space element.
      LayoutState[] states = new LayoutState[width];
      int i = 0;

      while(i < width) {
         states[i] = new LayoutState();
         ++i;
         if (flag != 0) {
            ++instances;
            break;
         }
      }

      // The start character goes first with isFinal false, so its last element is marked fixed
      // like every data character's.
      int position = this.encodeChars(states, 0, patterns[this.indexOfChar(this.startChar)], false);
      int index = 0;

      while(index < codes.length) {
         int charIndex = this.indexOfChar(codes[index]);
         if (charIndex < 20) {
            position = this.encodeChars(states, position, patterns[charIndex], false);
         }

         ++index;
         if (flag != 0) {
            break;
         }
      }

      // Only the stop character passes isFinal true, leaving the symbol's final element unmarked.
      this.encodeChars(states, position, patterns[this.indexOfChar(this.stopChar)], true);
      return states;
   }
}
