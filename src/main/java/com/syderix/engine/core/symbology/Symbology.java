/*
 * Abstract base for symbologies that turn compiled template codes into bar layouts, holding shared
 * layout parameters and per-symbology mode switches with defaults that subclass constructors
 * overwrite. checkData screens the compiler's compiled codes before encoding, and encodeAndStore
 * passes them through the subclass's toBits and writes the result back into the same compiler. The
 * resolve and apply methods merge a caller's request with the checksum, text, start and stop
 * modes. Range-checked setters fall back to fixed values rather than throwing.
 */
package com.syderix.engine.core.symbology;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;

public abstract class Symbology {
   /**
    * Values for checksumMode, startMode, stopMode and textMode: in resolveChecksum and
    * resolveShowText FORCE yields true, OFF yields false, and AUTO or ON return the caller's
    * request unchanged.
    */
   protected static int MODE_AUTO = -1;
   protected static int MODE_OFF = 0;
   protected static int MODE_ON = 1;
   protected static int MODE_FORCE = 2;
   protected int typeId;
   protected float barHeightInModules;
   protected float wideRatio;
   protected float charGapRatio;
   protected float barHeightRatio;
   protected float shortBarRatio;
   protected float scale;
   protected float addOnHeightRatio;
   protected boolean twoWidths;
   protected boolean hasAddOn;
   protected boolean showCheckDigit;
   protected int textOffset;
   protected boolean showStartStop;
   protected int checksumMode;
   protected int startMode;
   protected int stopMode;
   protected int textMode;
   /**
    * Default counts that applyStartChars and applyStopChars substitute for a caller's -1, or also
    * for 0 under MODE_FORCE.
    */
   protected int startChars;
   protected int stopChars;
   public static int instances = 0;

   public Symbology() {
      // typeId and the four mode fields start at MODE_AUTO; subclasses overwrite them in their
      // own constructors, which run after this one.
      this.typeId = MODE_AUTO;
      this.barHeightInModules = 0.0F;
      // wideRatio, charGapRatio and shortBarRatio start at the same values their setters fall back
      // to; addOnHeightRatio starts at 1.0, which its setter's open range (0, 1) cannot produce.
      this.wideRatio = 2.0F;
      this.charGapRatio = 1.0F;
      this.barHeightRatio = 0.4F;
      this.shortBarRatio = 0.4F;
      this.scale = 1.0F;
      this.addOnHeightRatio = 1.0F;
      this.twoWidths = true;
      this.hasAddOn = false;
      // Every symbology starts with two bar widths and no add-on.
      this.showCheckDigit = true;
      this.textOffset = 0;
      this.showStartStop = true;
      this.checksumMode = MODE_AUTO;
      this.startMode = MODE_AUTO;
      this.stopMode = MODE_AUTO;
      this.textMode = MODE_AUTO;
      this.startChars = 0;
      this.stopChars = 0;
      if (SymbologyFactory.flag != 0) {
         ++instances;
      }
   }

   private boolean isGs1Token(int code) {
      return code >= 1703936 && code <= 1769471;
   }

   private boolean isControlCode(int code) {
      return code >= 2752512;
   }

   // 0 = accepted, 1 = unsupported code, 2 = no data
   public int checkData(TemplateCompiler compiler) {
      int flag = SymbologyFactory.flag;
      // A code passes if isValidChar accepts it or it falls in the range tested by isGs1Token or
      // by isControlCode; the first code failing all three returns 1 at once.
      int[] codes = compiler.getCompiled();
      if (codes.length == 0) {
         return 2;
      } else {
         for(int i = 0; i < codes.length; ++i) {
            if (!this.isValidChar(codes[i]) && !this.isGs1Token(codes[i]) && !this.isControlCode(codes[i])) {
               return 1;
            }

            if (flag != 0) {
               break;
            }
         }

         return 0;
      }
   }

   /**
    * toRows, encodeRange and encodeRows return null in the base, so callers holding a plain
    * Symbology must handle null.
    */
   public LayoutState[][] toRows(int[] codes) {
      return null;
   }

   public Symbol[] encodeRange(int[] codes, boolean withChecksum, int count) {
      return null;
   }

   public boolean resolveShowText(boolean requested) {
      if (this.textMode == MODE_FORCE) {
         requested = true;
      } else if (this.textMode == MODE_OFF) {
         requested = false;
      }

      return requested;
   }

   public LayoutState[] encodeRows(int[] codes, int count) {
      return null;
   }

   public int encodeAndStore(TemplateCompiler compiler) {
      int flag = SymbologyFactory.flag;
      // A null or empty toBits result returns 3 without calling setCodes, so the compiler keeps
      // its previous codes; otherwise the new codes are stored and 0 is returned.
      int[] codes = this.toBits(compiler.getCompiled());
      if (codes != null && codes.length != 0) {
         compiler.setCodes(codes);
         if (instances != 0) {
            SymbologyFactory.flag = flag + 1;
         }
         return 0;
      } else {
         return 3;
      }
   }

   public boolean hasTwoWidths() {
      return this.twoWidths;
   }

   protected abstract boolean isValidChar(int code);

   public abstract int[] extractBits(TemplateCompiler compiler);

   public void setWideRatio(float ratio) {
      // Keeps 2.0 to 3.0 inclusive; anything else, NaN included since every comparison with NaN is
      // false, becomes 2.0.
      if (!(ratio >= 2.0F && ratio <= 3.0F)) {
         ratio = 2.0F;
      }

      this.wideRatio = ratio;
   }

   public boolean hasAddOn() {
      return this.hasAddOn;
   }

   public void setTextOffset(int textOffset) {
      this.textOffset = textOffset;
   }

   public abstract int[] decodeBits(int[] codes);

   public abstract int[] toBits(int[] codes);

   public void setCharGapRatio(float ratio) {
      // The range is open, so exactly 5.3 is rejected, and 1.0 ends up as 1.0 only by way of the
      // fallback.
      if (!(ratio > 1.0F && ratio < 5.3F)) {
         ratio = 1.0F;
      }

      this.charGapRatio = ratio;
   }

   public abstract Symbol[] encodeRuns(int[] codes, boolean withChecksum);

   public void setShowCheckDigit(boolean showCheckDigit) {
      this.showCheckDigit = showCheckDigit;
   }

   public void setAddOnHeightRatio(float ratio) {
      // Only values strictly between 0 and 1 are kept; for example 1.0 or 0 becomes 0.8.
      if (!(ratio > 0.0F && ratio < 1.0F)) {
         ratio = 0.8F;
      }

      this.addOnHeightRatio = ratio;
   }

   public boolean resolveChecksum(boolean requested) {
      if (this.checksumMode == MODE_FORCE) {
         requested = true;
      } else if (this.checksumMode == MODE_OFF) {
         requested = false;
      }

      return requested;
   }

   public float getBarHeightInModules() {
      return this.barHeightInModules;
   }

   public void setShowStartStop(boolean showStartStop) {
      this.showStartStop = showStartStop;
   }

   public int applyStartChars(int count) {
      // -1 asks for the default startChars. OFF always gives 0; FORCE replaces both -1 and 0; AUTO
      // or ON replace only -1. With startChars 2 and ON: -1 gives 2, 0 stays 0, 5 stays 5.
      if (this.startMode == MODE_OFF) {
         count = 0;
      } else if (this.startMode == MODE_FORCE) {
         if (count == 0 || count == -1) {
            count = this.startChars;
         }
      } else if (count == -1) {
         count = this.startChars;
      }

      return count;
   }

   public int getTypeId() {
      return this.typeId;
   }

   public abstract LayoutState[] toSymbols(int[] codes);

   public int applyStopChars(int count) {
      // Same rules as applyStartChars, driven by stopMode and stopChars.
      if (this.stopMode == MODE_OFF) {
         count = 0;
      } else if (this.stopMode == MODE_FORCE) {
         if (count == 0 || count == -1) {
            count = this.stopChars;
         }
      } else if (count == -1) {
         count = this.stopChars;
      }

      return count;
   }

   public float getWideRatio() {
      return this.wideRatio;
   }

   public float getBarHeightRatio() {
      return this.barHeightRatio;
   }

   public void setShortBarRatio(float ratio) {
      // Values outside the open range (0, 1) reset to 0.4, the constructor default.
      if (!(ratio > 0.0F && ratio < 1.0F)) {
         ratio = 0.4F;
      }

      this.shortBarRatio = ratio;
   }

   public float getAddOnHeightRatio() {
      return this.addOnHeightRatio;
   }

   public float getCharGapRatio() {
      return this.charGapRatio;
   }
}
