/*
 * Maps an integer type id to a freshly constructed Symbology subclass, so each call yields its own
 * instance whose ratios and modes can be set without affecting others. Ids 0 to 5 are handled by
 * the nested if chain, 7 to 16 by the first switch, and larger ids by switches nested in
 * successive default branches, grouped as 18 to 26, 31 to 53 and 101 to 103. Any id matched by
 * none of these, including negatives, returns null. The public static flag is read by Symbology's
 * constructor and checkData and incremented by encodeAndStore.
 */
package com.syderix.engine.core.symbology;

import com.syderix.engine.core.symbology.code128.Code128CodeSet;
import com.syderix.toolkit.core.encoder.ean.Ean13Addon2Codec;
import com.syderix.toolkit.core.encoder.ean.Ean13Addon5Codec;
import com.syderix.toolkit.core.encoder.ean.Ean13Codec;
import com.syderix.toolkit.core.encoder.ean.Ean13Supplement2Writer;
import com.syderix.toolkit.core.encoder.ean.Ean13Supplement5Writer;
import com.syderix.toolkit.core.encoder.ean.Ean13Writer;
import com.syderix.toolkit.core.encoder.ean.Ean13ExtendedAddon2Codec;
import com.syderix.toolkit.core.encoder.ean.Ean13ExtendedAddon5Codec;
import com.syderix.toolkit.core.encoder.ean.Ean13ExtendedCodec;
import com.syderix.toolkit.core.encoder.ean.Ean8Addon2Codec;
import com.syderix.toolkit.core.encoder.ean.Ean8Addon5Codec;
import com.syderix.toolkit.core.encoder.ean.Ean8Codec;
import com.syderix.toolkit.core.encoder.ean.EanEncoder;
import com.syderix.toolkit.core.encoder.ean.EanFiveDigitAddOnEncoder;
import com.syderix.toolkit.core.encoder.ean.EanTwoDigitAddOnEncoder;
import com.syderix.toolkit.core.encoder.ean.ModElevenAddon2Codec;
import com.syderix.toolkit.core.encoder.ean.ModElevenAddon5Codec;
import com.syderix.toolkit.core.encoder.ean.ModElevenCodec;

public class SymbologyFactory {
   // shared guard counter checked throughout the symbologies
   public static int flag;

   /**
    * Callers must check for null, since unknown ids are not rejected with an exception. For the
    * Codabar branch, the created object's getTypeId returns the same id that selected it, because
    * its constructor sets typeId 0.
    */
   public static Symbology create(int type) {
      if (type != 0) {
         if (type != 1) {
            if (type != 2) {
               if (type != 3) {
                  if (type != 4) {
                     if (type != 5) {
                        // Only ids 6 and above reach this switch, because every earlier branch
                        // returns; 6 has no case here and drops through each default to null.
                        switch(type) {
                           case 7:
                              return new Ean8Codec();
                           case 8:
                              return new Ean8Addon2Codec();
                           case 9:
                              return new Ean8Addon5Codec();
                           case 10:
                              return new Ean13Writer();
                           case 11:
                              return new Ean13Supplement2Writer();
                           case 12:
                              return new Ean13Supplement5Writer();
                           case 13:
                              return new Ean13Codec();
                           case 14:
                              return new Ean13Addon5Codec();
                           case 15:
                              return new ModElevenCodec();
                           case 16:
                              return new ModElevenAddon2Codec();
                           // Case 17 shares the default branch, so 17 is treated like any unlisted
                           // id and, finding no match in later switches, returns null.
                           case 17:
                           default:
                              // Ids 18 to 26; case 18 builds an Ean13Writer from a different
                              // package than the one returned for id 10, so the two ids are not
                              // interchangeable.
                              switch(type) {
                                 case 18:
                                    return new com.alvotec.barcode.core.symbology.linear.Ean13Writer();
                                 case 19:
                                    return new com.alvotec.barcode.core.symbology.linear.NumericLinearEncoder();
                                 case 20:
                                    return new com.alvotec.barcode.core.symbology.linear.Upc11Encoder();
                                 case 21:
                                    return new com.alvotec.barcode.core.symbology.linear.Code13Encoder();
                                 case 22:
                                    return new Code128CodeSet();
                                 case 23:
                                    return new com.syderix.engine.core.symbology.code128.Code128SetA();
                                 case 24:
                                    return new com.syderix.engine.core.symbology.code128.Code128SetB();
                                 case 25:
                                    return new com.syderix.engine.core.symbology.code128.Code128SetC();
                                 case 26:
                                    return new com.syderix.engine.core.symbology.code128.Code39Extended();
                                 default:
                                    // Ids 31 to 53, reached only when the 18 to 26 switch finds no
                                    // match; ids 27 to 30 fall past this switch too.
                                    switch(type) {
                                       case 31:
                                          return new com.alvotec.barcode.engine.symbology.msi.PostalBarcode();
                                       case 32:
                                          return new com.alvotec.barcode.engine.symbology.msi.SingleMod10Barcode();
                                       case 33:
                                          return new com.alvotec.barcode.engine.symbology.msi.Mod11Barcode();
                                       case 34:
                                          return new com.alvotec.barcode.engine.symbology.msi.DoubleMod10Barcode();
                                       case 35:
                                          return new com.alvotec.barcode.engine.symbology.msi.Mod10Mod11Barcode();
                                       case 36:
                                          return new com.alvotec.mailmark.MailmarkReader();
                                       case 37:
                                          return new com.alvotec.mailmark.CheckedDigitBarEncoder();
                                       case 38:
                                          return new com.alvotec.mailmark.ZipBarEncoder();
                                       case 39:
                                          return new com.alvotec.mailmark.AlphanumericFourStateEncoder();
                                       case 40:
                                          return new Ean13ExtendedCodec();
                                       case 41:
                                          return new Ean13ExtendedAddon2Codec();
                                       case 42:
                                          return new Ean13ExtendedAddon5Codec();
                                       case 43:
                                          return new EanEncoder();
                                       case 44:
                                          return new EanTwoDigitAddOnEncoder();
                                       case 45:
                                          return new EanFiveDigitAddOnEncoder();
                                       case 46:
                                          return new Ean13Addon2Codec();
                                       case 47:
                                          return new ModElevenAddon5Codec();
                                       case 48:
                                          return new com.syderix.engine.core.symbology.linear.Itf14Encoder();
                                       case 49:
                                          return new com.syderix.engine.core.symbology.linear.ThreeRowEncoder();
                                       case 50:
                                          return new com.syderix.engine.core.symbology.linear.FiveRowEncoder();
                                       case 51:
                                          return new com.syderix.engine.core.symbology.linear.Itf13Encoder();
                                       case 52:
                                          return new com.syderix.engine.core.symbology.linear.AsciiEncoder();
                                       case 53:
                                          return new com.syderix.engine.core.symbology.linear.RowStackEncoder();
                                       default:
                                          // Last range, 101 to 103; ids 54 to 100 and above 103
                                          // fall through to the null default here.
                                          switch(type) {
                                             case 101:
                                                return new com.zalvofen.writer.DataBarWriter();
                                             case 102:
                                                return new com.alvotec.pack.encode.MatrixCodeWriter();
                                             case 103:
                                                return new com.galtevik.mask.Aztec();
                                             default:
                                                // Reached for every id no branch above handles, such
                                                // as 6, 17, 27 to 30 or 54 to 100.
                                                return null;
                                          }
                                    }
                              }
                        }
                     } else {
                        // Id 5, reached because all of 0 to 4 were ruled out by the enclosing
                        // conditions.
                        return new com.syderix.code93.Code93Writer();
                     }
                  } else {
                     // Id 4.
                     return new com.syderix.code93.IndexedCodec();
                  }
               } else {
                  // Id 3.
                  return new com.syderix.code93.BaseCodec();
               }
            } else {
               // Id 2.
               return new com.alvotec.barcode.core.symbology.linear.Ean13Encoder();
            }
         } else {
            // Id 1.
            return new com.syderix.engine.core.symbology.code11.Code11Encoder();
         }
      } else {
         // Id 0 builds Codabar.
         return new com.syderix.engine.core.symbology.codabar.Codabar();
      }
   }
}
