package com.syderix.code93;

import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class IndexedCodec extends BaseCodec {
   private static String[] alphabet;

   public IndexedCodec() {
      this.typeId = 4;
      this.checksumMode = Symbology.MODE_ON;
      this.startMode = Symbology.MODE_ON;
      this.stopMode = Symbology.MODE_ON;
      this.textMode = Symbology.MODE_ON;
      this.startChars = 2;
      this.stopChars = 0;
   }

   // Turns each shift character and the character after it into the single character they stand for.
   private String unescape(String text) {
      String result = "";
      int index = 0;

      while(index < text.length()) {
         char current = text.charAt(index);
         plain: {
            if (current == '%' || current == '$' || current == '/' || current == '+') {
               char next = text.charAt(++index);
               shifted: {
                  if (current == '$') {
                     result = result + (char)(next - 65 + 1);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (current == '/') {
                     result = result + (char)(next - 65 + 33);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (current == '+') {
                     result = result + (char)(next - 65 + 97);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next >= 65 && next <= 69) {
                     result = result + (char)(next - 65 + 27);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next >= 70 && next <= 74) {
                     result = result + (char)(next - 70 + 59);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next >= 75 && next <= 79) {
                     result = result + (char)(next - 75 + 91);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next >= 80 && next <= 84) {
                     result = result + (char)(next - 80 + 123);
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next == 85) {
                     result = result + '\u0000';
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next == 86) {
                     result = result + "@";
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  if (next == 87) {
                     result = result + "`";
                     if (guard == 0) {
                        break shifted;
                     }
                  }

                  result = result + (char)127;
               }

               if (guard == 0) {
                  break plain;
               }
            }

            result = result + current;
         }

         ++index;
         if (guard != 0) {
            break;
         }
      }

      return result;
   }

   @Override
   protected boolean isEncodable(int value) {
      return value >= 0 && value <= 127;
   }

   @Override
   public final int[] toCode39Chars(int[] values) {
      values = TemplateCompiler.stripControl(values);
      String text = "";
      int index = 0;

      while(index < values.length) {
         text = text + alphabet[values[index]];
         ++index;
         if (guard != 0) {
            break;
         }
      }

      int[] chars = new int[text.length()];
      int position = 0;

      while(position < chars.length) {
         chars[position] = text.charAt(position);
         ++position;
         if (guard != 0) {
            break;
         }
      }

      return chars;
   }

   @Override
   public Symbol[] toTokens(int[] values, boolean withChecksum) {
      Symbol[] symbols = new Symbol[1];
      if (withChecksum && this.showCheckDigit) {
         values = this.appendCheckChar(values);
      }

      symbols[0] = new Symbol();
      if (this.showStartStop) {
         symbols[0].text = "*" + this.unescape(BarcodeUtils.toAsciiString(values)) + "*";
         if (guard != 0) {
            symbols[0].text = this.unescape(BarcodeUtils.toAsciiString(values));
         }
      } else {
         symbols[0].text = this.unescape(BarcodeUtils.toAsciiString(values));
      }

      symbols[0].mode = this.textOffset;
      return symbols;
   }

   // XORs each character with a key that repeats every five positions.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         char key;
         switch(index % 5) {
         case 0:
            key = 37;
            break;
         case 1:
            key = 59;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 84;
            break;
         default:
            key = 61;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return new String(chars).intern();
   }

   static {
      IndexedCodec.alphabet = new String[128];
      IndexedCodec.alphabet[0] = decode("\u0000n");
      IndexedCodec.alphabet[1] = decode("\u0001z");
      IndexedCodec.alphabet[2] = decode("\u0001y");
      IndexedCodec.alphabet[3] = decode("\u0001x");
      IndexedCodec.alphabet[4] = decode("\u0001\u007f");
      IndexedCodec.alphabet[5] = decode("\u0001~");
      IndexedCodec.alphabet[6] = decode("\u0001}");
      IndexedCodec.alphabet[7] = decode("\u0001|");
      IndexedCodec.alphabet[8] = decode("\u0001s");
      IndexedCodec.alphabet[9] = decode("\u0001r");
      IndexedCodec.alphabet[10] = decode("\u0001q");
      IndexedCodec.alphabet[11] = decode("\u0001p");
      IndexedCodec.alphabet[12] = decode("\u0001w");
      IndexedCodec.alphabet[13] = decode("\u0001v");
      IndexedCodec.alphabet[14] = decode("\u0001u");
      IndexedCodec.alphabet[15] = decode("\u0001t");
      IndexedCodec.alphabet[16] = decode("\u0001k");
      IndexedCodec.alphabet[17] = decode("\u0001j");
      IndexedCodec.alphabet[18] = decode("\u0001i");
      IndexedCodec.alphabet[19] = decode("\u0001h");
      IndexedCodec.alphabet[20] = decode("\u0001o");
      IndexedCodec.alphabet[21] = decode("\u0001n");
      IndexedCodec.alphabet[22] = decode("\u0001m");
      IndexedCodec.alphabet[23] = decode("\u0001l");
      IndexedCodec.alphabet[24] = decode("\u0001c");
      IndexedCodec.alphabet[25] = decode("\u0001b");
      IndexedCodec.alphabet[26] = decode("\u0001a");
      IndexedCodec.alphabet[27] = decode("\u0000z");
      IndexedCodec.alphabet[28] = decode("\u0000y");
      IndexedCodec.alphabet[29] = decode("\u0000x");
      IndexedCodec.alphabet[30] = decode("\u0000\u007f");
      IndexedCodec.alphabet[31] = decode("\u0000~");
      IndexedCodec.alphabet[32] = " ";
      IndexedCodec.alphabet[33] = decode("\nz");
      IndexedCodec.alphabet[34] = decode("\ny");
      IndexedCodec.alphabet[35] = decode("\nx");
      IndexedCodec.alphabet[36] = decode("\n\u007f");
      IndexedCodec.alphabet[37] = decode("\n~");
      IndexedCodec.alphabet[38] = decode("\n}");
      IndexedCodec.alphabet[39] = decode("\n|");
      IndexedCodec.alphabet[40] = decode("\ns");
      IndexedCodec.alphabet[41] = decode("\nr");
      IndexedCodec.alphabet[42] = decode("\nq");
      IndexedCodec.alphabet[43] = decode("\np");
      IndexedCodec.alphabet[44] = decode("\nw");
      IndexedCodec.alphabet[45] = "-";
      IndexedCodec.alphabet[46] = ".";
      IndexedCodec.alphabet[47] = decode("\nt");
      IndexedCodec.alphabet[48] = "0";
      IndexedCodec.alphabet[49] = "1";
      IndexedCodec.alphabet[50] = "2";
      IndexedCodec.alphabet[51] = "3";
      IndexedCodec.alphabet[52] = "4";
      IndexedCodec.alphabet[53] = "5";
      IndexedCodec.alphabet[54] = "6";
      IndexedCodec.alphabet[55] = "7";
      IndexedCodec.alphabet[56] = "8";
      IndexedCodec.alphabet[57] = "9";
      IndexedCodec.alphabet[58] = decode("\na");
      IndexedCodec.alphabet[59] = decode("\u0000}");
      IndexedCodec.alphabet[60] = decode("\u0000|");
      IndexedCodec.alphabet[61] = decode("\u0000s");
      IndexedCodec.alphabet[62] = decode("\u0000r");
      IndexedCodec.alphabet[63] = decode("\u0000q");
      IndexedCodec.alphabet[64] = decode("\u0000m");
      IndexedCodec.alphabet[65] = "A";
      IndexedCodec.alphabet[66] = "B";
      IndexedCodec.alphabet[67] = "C";
      IndexedCodec.alphabet[68] = "D";
      IndexedCodec.alphabet[69] = "E";
      IndexedCodec.alphabet[70] = "F";
      IndexedCodec.alphabet[71] = "G";
      IndexedCodec.alphabet[72] = "H";
      IndexedCodec.alphabet[73] = "I";
      IndexedCodec.alphabet[74] = "J";
      IndexedCodec.alphabet[75] = "K";
      IndexedCodec.alphabet[76] = "L";
      IndexedCodec.alphabet[77] = "M";
      IndexedCodec.alphabet[78] = "N";
      IndexedCodec.alphabet[79] = "O";
      IndexedCodec.alphabet[80] = "P";
      IndexedCodec.alphabet[81] = "Q";
      IndexedCodec.alphabet[82] = "R";
      IndexedCodec.alphabet[83] = "S";
      IndexedCodec.alphabet[84] = "T";
      IndexedCodec.alphabet[85] = "U";
      IndexedCodec.alphabet[86] = "V";
      IndexedCodec.alphabet[87] = "W";
      IndexedCodec.alphabet[88] = "X";
      IndexedCodec.alphabet[89] = "Y";
      IndexedCodec.alphabet[90] = "Z";
      IndexedCodec.alphabet[91] = decode("\u0000p");
      IndexedCodec.alphabet[92] = decode("\u0000w");
      IndexedCodec.alphabet[93] = decode("\u0000v");
      IndexedCodec.alphabet[94] = decode("\u0000u");
      IndexedCodec.alphabet[95] = decode("\u0000t");
      IndexedCodec.alphabet[96] = decode("\u0000l");
      IndexedCodec.alphabet[97] = decode("\u000ez");
      IndexedCodec.alphabet[98] = decode("\u000ey");
      IndexedCodec.alphabet[99] = decode("\u000ex");
      IndexedCodec.alphabet[100] = decode("\u000e\u007f");
      IndexedCodec.alphabet[101] = decode("\u000e~");
      IndexedCodec.alphabet[102] = decode("\u000e}");
      IndexedCodec.alphabet[103] = decode("\u000e|");
      IndexedCodec.alphabet[104] = decode("\u000es");
      IndexedCodec.alphabet[105] = decode("\u000er");
      IndexedCodec.alphabet[106] = decode("\u000eq");
      IndexedCodec.alphabet[107] = decode("\u000ep");
      IndexedCodec.alphabet[108] = decode("\u000ew");
      IndexedCodec.alphabet[109] = decode("\u000ev");
      IndexedCodec.alphabet[110] = decode("\u000eu");
      IndexedCodec.alphabet[111] = decode("\u000et");
      IndexedCodec.alphabet[112] = decode("\u000ek");
      IndexedCodec.alphabet[113] = decode("\u000ej");
      IndexedCodec.alphabet[114] = decode("\u000ei");
      IndexedCodec.alphabet[115] = decode("\u000eh");
      IndexedCodec.alphabet[116] = decode("\u000eo");
      IndexedCodec.alphabet[117] = decode("\u000en");
      IndexedCodec.alphabet[118] = decode("\u000em");
      IndexedCodec.alphabet[119] = decode("\u000el");
      IndexedCodec.alphabet[120] = decode("\u000ec");
      IndexedCodec.alphabet[121] = decode("\u000eb");
      IndexedCodec.alphabet[122] = decode("\u000ea");
      IndexedCodec.alphabet[123] = decode("\u0000k");
      IndexedCodec.alphabet[124] = decode("\u0000j");
      IndexedCodec.alphabet[125] = decode("\u0000i");
      IndexedCodec.alphabet[126] = decode("\u0000h");
      IndexedCodec.alphabet[127] = decode("\u0000o");
   }
}
