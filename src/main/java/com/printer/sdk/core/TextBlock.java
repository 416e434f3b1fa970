/*
 * Holds the settings for one barcode symbol and paints it onto an Android Canvas. These settings
 * are the data, a numeric type code, sizes in a chosen unit, colors, fonts and options for
 * particular symbologies. draw compiles the data into the shared TemplateCompiler context and asks
 * SymbologyFactory for a Symbology matching the type. It then hands the options to that symbol in
 * configureSymbol, encodes and measures through the Block layout in buildLayout, and paints the
 * background and symbol in drawContent. Setters only store fields; the layout changes only when
 * updateLayout runs, from the constructor and again inside buildLayout. measureWidth and
 * measureHeight report the layout size left by the last draw. The static drawDepth value is shared
 * by every instance and changes branches in the constructor, draw, configureSymbol and
 * drawContent.
 */
package com.printer.sdk.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.a.a.a.layout.Block;
import com.syderix.engine.core.symbology.Symbology;
import com.syderix.engine.core.symbology.SymbologyFactory;
import com.galtevik.mask.Aztec;
import com.syderix.engine.core.symbology.codabar.Codabar;
import com.zalvofen.writer.DataBarWriter;
import com.syderix.toolkit.core.encoder.ean.Ean13Codec;
import com.syderix.toolkit.core.encoder.ean.EanBase;
import com.syderix.toolkit.core.encoder.ean.EanEncoder;
import com.syderix.toolkit.core.encoder.ean.ModElevenCodec;
import com.alvotec.pack.encode.MatrixCodeWriter;
import com.syderix.engine.core.symbology.linear.Itf13Encoder;
import com.syderix.engine.core.symbology.linear.RowStackEncoder;
import com.a.a.a.template.TemplateCompiler;
import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;
import com.onbarcode.barcode.android.AndroidTextUtil;

import java.io.Serializable;

public class TextBlock implements Serializable {
   /**
    * Type codes passed to setType and then to SymbologyFactory.create. draw tests 26, 102 and 103
    * directly. configureSymbol compares the created symbol's getTypeId() against numbers that
    * match several of these constants.
    */
   public static final int TYPE_0 = 0;
   public static final int TYPE_1 = 1;
   public static final int TYPE_10 = 10;
   public static final int TYPE_101 = 101;
   public static final int TYPE_102 = 102;
   public static final int TYPE_103 = 103;
   public static final int TYPE_11 = 11;
   public static final int TYPE_12 = 12;
   public static final int TYPE_13 = 13;
   public static final int TYPE_14 = 14;
   public static final int TYPE_15 = 15;
   public static final int TYPE_16 = 16;
   public static final int TYPE_18 = 18;
   public static final int TYPE_19 = 19;
   public static final int TYPE_2 = 2;
   public static final int TYPE_20 = 20;
   public static final int TYPE_21 = 21;
   public static final int TYPE_22 = 22;
   public static final int TYPE_23 = 23;
   public static final int TYPE_24 = 24;
   public static final int TYPE_25 = 25;
   public static final int TYPE_26 = 26;
   public static final int TYPE_3 = 3;
   public static final int TYPE_31 = 31;
   public static final int TYPE_32 = 32;
   public static final int TYPE_33 = 33;
   public static final int TYPE_34 = 34;
   public static final int TYPE_35 = 35;
   public static final int TYPE_36 = 36;
   public static final int TYPE_37 = 37;
   public static final int TYPE_38 = 38;
   public static final int TYPE_39 = 39;
   public static final int TYPE_4 = 4;
   public static final int TYPE_40 = 40;
   public static final int TYPE_41 = 41;
   public static final int TYPE_42 = 42;
   public static final int TYPE_43 = 43;
   public static final int TYPE_44 = 44;
   public static final int TYPE_45 = 45;
   public static final int TYPE_46 = 46;
   public static final int TYPE_47 = 47;
   public static final int TYPE_48 = 48;
   public static final int TYPE_49 = 49;
   public static final int TYPE_5 = 5;
   public static final int TYPE_50 = 50;
   public static final int TYPE_51 = 51;
   public static final int TYPE_52 = 52;
   public static final int TYPE_53 = 53;
   public static final int TYPE_7 = 7;
   public static final int TYPE_8 = 8;
   public static final int TYPE_9 = 9;
   private boolean showStartStop;
   private int alignment;
   /**
    * Read only by the Aztec branch (id 103) of configureSymbol, where it becomes the minimum
    * version.
    */
   private int qrVersion;
   /**
    * Despite its name, this flag is used only as the fill mode of the id-51 encoder in
    * configureSymbol.
    */
   private boolean captionVisible;
   private int captionPosition;
   private String caption;
   private AndroidColor foregroundColor;
   private AndroidColor borderColor;
   private AndroidColor captionColor;
   private AndroidColor backgroundColor;
   private AndroidColor labelColor;
   private AndroidColor textColor;
   private boolean autoResize;
   private boolean showTopLabel;
   private boolean macroPdf;
   private boolean structuredAppend;
   private boolean truncated;
   /**
    * Handed to layout.setHasText in drawContent just before the caption is drawn.
    */
   private boolean shadow;
   private AndroidFont captionFont;
   private AndroidFont font;
   private AndroidFont labelFont;
   private AndroidFont textFont;
   private boolean addChecksum;
   private boolean showCheckDigit;
   private boolean processTilde;
   private boolean showText;
   private Block layout;
   private Symbology symbol;
   private TemplateCompiler context;
   private String data;
   private String secondaryData;
   private String text;
   private char startChar;
   private char stopChar;
   private float bottomMargin;
   private float gapY;
   private float height;
   private float innerPadding;
   private float leftMargin;
   private float wideRatio;
   private float addOnGap;
   private float barHeight;
   private float barWidth;
   private float topMargin;
   private float charGap;
   private float addOnHeightRatio;
   /**
    * Kept in the chosen unit. Any value at or below -1000 counts as unset, and configureSymbol
    * then uses 5 pixels instead.
    */
   private float textOffset;
   private float gapX;
   private float rightMargin;
   private float width;
   private float shortBarRatio;
   /**
    * Handed to layout.setDivisor. setColumns never stores less than 1.
    */
   private int columns;
   private int density;
   private int eci;
   /**
    * Read only for id 102, where it becomes the MatrixCodeWriter version.
    */
   private int formatMode;
   private int resolution;
   private int unit;
   private int rotation;
   private int segmentsPerRow;
   private int appendCount;
   private int ecLevel;
   private int dataMode;
   private int bearerMode;
   private int numberSystem;
   private int padding;
   private int columnCount;
   private int quietZoneMode;
   private int appendFileId;
   private int fnc1Mode;
   private int applicationIndicator;
   private int macroSegmentCount;
   private int macroFileId;
   private int macroSegmentIndex;
   private int textGap;
   private int rowCount;
   private int type;
   private int appendIndex;
   /**
    * Static, so it is shared by all instances. draw sets it to the value it read on entry plus one
    * whenever Symbology.instances is non-zero. A non-zero value makes the constructor increment
    * Symbology.instances, makes draw stop after enabling GS1, and changes paths in configureSymbol
    * and drawContent.
    */
   public static int drawDepth;
   /**
    * Filled once by the static initializer. Entry 0 is the default caption, entry 1 the default
    * text, and entry 2 the family name for every default font.
    */
   private static final String[] stringTable;

   public TextBlock() {
      // drawDepth is read once on entry, so the constructor acts on the value it had at that
      // moment.
      int depth = drawDepth;
      // The type starts at -1, so a type should be chosen with setType before draw asks the
      // factory for a symbol.
      this.type = -1;
      this.data = "";
      this.secondaryData = "";
      this.layout = new Block();
      this.context = new TemplateCompiler();
      this.symbol = null;
      this.showCheckDigit = true;
      this.shortBarRatio = 0.4F;
      this.startChar = 'A';
      this.stopChar = 'A';
      this.charGap = 1.0F;
      this.showStartStop = true;
      this.wideRatio = 2.0F;
      this.gapX = 1.0F;
      this.gapY = 1.0F;
      this.numberSystem = 0;
      this.addOnHeightRatio = 0.8F;
      this.addOnGap = 15.0F;
      this.captionVisible = false;
      this.segmentsPerRow = 2;
      this.processTilde = false;
      this.dataMode = 1;
      this.ecLevel = 2;
      this.rowCount = 3;
      this.columnCount = 5;
      this.truncated = false;
      this.macroPdf = false;
      this.macroSegmentIndex = 0;
      this.macroSegmentCount = 0;
      this.macroFileId = 0;
      this.formatMode = 0;
      this.structuredAppend = false;
      this.appendCount = 1;
      this.appendIndex = 1;
      this.appendFileId = 0;
      this.padding = 0;
      this.qrVersion = 1;
      this.eci = 3;
      this.fnc1Mode = 0;
      this.applicationIndicator = 0;
      // Unit 0 makes toPixels treat every size as a plain pixel count.
      this.unit = 0;
      // Width and height of 0 leave the available size non-positive, so updateLayout does not push
      // a width or height into the layout.
      this.width = 0.0F;
      this.height = 0.0F;
      this.barWidth = 0.0F;
      this.barHeight = 0.0F;
      this.innerPadding = 0.0F;
      this.bottomMargin = 0.0F;
      this.topMargin = 0.0F;
      this.rightMargin = 0.0F;
      this.leftMargin = 0.0F;
      // A sentinel below the -1000 threshold, so configureSymbol uses its 5-pixel default until
      // setTextOffset is called.
      this.textOffset = -10000.0F;
      this.autoResize = false;
      this.alignment = 1;
      this.foregroundColor = AndroidColor.black;
      this.backgroundColor = AndroidColor.white;
      this.borderColor = AndroidColor.black;
      this.labelFont = new AndroidFont(stringTable[2], 0, 12);
      this.labelColor = AndroidColor.black;
      this.showTopLabel = true;
      this.textGap = 2;
      this.text = stringTable[1];
      this.textFont = new AndroidFont(stringTable[2], 0, 12);
      this.textColor = AndroidColor.black;
      this.density = 1;
      this.resolution = 72;
      this.rotation = 0;
      this.quietZoneMode = -1;
      this.bearerMode = 0;
      this.showText = true;
      this.font = new AndroidFont(stringTable[2], 0, 24);
      this.shadow = true;
      this.columns = 3;
      this.caption = stringTable[0];
      this.captionFont = new AndroidFont(stringTable[2], 0, 12);
      this.captionColor = AndroidColor.red;
      this.captionPosition = 0;
      // symbol is still null here, so autoResize cannot force zoom and baseHeight to 1 yet. This
      // first pass mainly converts the zero margins and the default gaps and add-on gap.
      this.updateLayout();
      // Instances built after some draw has raised drawDepth also add to the static
      // Symbology.instances count that draw checks.
      if (depth != 0) {
         ++Symbology.instances;
      }
   }

   /**
    * Converts a size in the current unit into whole pixels. Unit 1 uses the centimetre conversion
    * and unit 2 the inch conversion, both at the stored resolution. Any other unit, for example 0
    * or 3, goes through floatToInt as a pixel value. The round flag is passed straight to the
    * converter.
    */
   private int toPixels(float value, boolean round) {
      if (this.unit == 1) {
         return UnitConverter.cmToPixels(this.resolution, value, round);
      } else {
         return this.unit == 2 ? UnitConverter.inchesToPixels(this.resolution, value, round) : UnitConverter.floatToInt(value, round);
      }
   }

   /**
    * Paints the background, then the caption settings and the symbol through the layout. It
    * returns 0 when painting completes and 65537 if any exception is thrown. draw does not read
    * this result, so an exception inside painting does not reach its caller.
    */
   private int drawContent(Canvas canvas, Paint paint, RectF bounds) {
      try {
         // The full size is the symbol area plus the left and right margins, both in pixels. For
         // example, a layout width of 200 with 10-pixel margins on each side gives 220.
         int totalWidth = this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
         int totalHeight = this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
         // The background is filled with white, not with backgroundColor. That field is handed to
         // the layout in buildLayout instead.
         AndroidColor.paint(AndroidColor.white, paint);
         if (this.rotation == 0 || this.rotation == 2) {
            canvas.drawRect(new RectF((int)bounds.left, (int)bounds.top, (int)bounds.left + totalWidth, (int)bounds.top + totalHeight), paint);
         }

         // Other directions are rotated, so the background swaps width and height.
         if (this.rotation != 0 && this.rotation != 2 || drawDepth != 0) {
            canvas.drawRect(new RectF((int)bounds.left, (int)bounds.top, (int)bounds.left + totalHeight, (int)bounds.top + totalWidth), paint);
         }

         // The caption settings are pushed on every paint, so changes made through the setters
         // between draws take effect here.
         this.layout.setHasText(this.shadow);
         this.layout.setText(this.caption);
         this.layout.setTextFont(this.captionFont);
         this.layout.setTextColor(this.captionColor);
         this.layout.setDivisor(this.columns);
         this.layout.ignore(this.captionPosition);
         this.layout.draw(canvas, paint, this.rotation, bounds);
         return 0;
      } catch (Exception e) {
         return 65537;
      }
   }

   /**
    * Turns the unit-based sizes into the pixel values the layout uses. Both the constructor and
    * buildLayout call it, so it must be safe to repeat.
    */
   private void updateLayout() {
      // For example, a width of 300 with margins of 20 and 30 leaves 250, which is converted and
      // set as the layout width. A result of 0 or less, including the default width of 0, leaves
      // the layout's width unchanged.
      float availableWidth = this.width - this.leftMargin - this.rightMargin;
      float availableHeight = this.height - this.topMargin - this.bottomMargin;
      if (availableWidth > 0.0F) {
         this.layout.setWidth(this.toPixels(availableWidth, true));
      }

      if (availableHeight > 0.0F) {
         this.layout.setHeight(this.toPixels(availableHeight, true));
      }

      // The bar sizes are converted with round set to false, while the margins and gaps below use
      // rounding.
      this.layout.zoom = this.toPixels(this.barWidth, false);
      this.layout.baseHeight = this.toPixels(this.barHeight, false);
      // autoResize takes effect only once a symbol exists. It sets both values to 1 so the size
      // check in buildLayout passes and layout(autoResize, ...) can do the sizing.
      if (this.symbol != null && this.autoResize) {
         this.layout.zoom = 1;
         this.layout.baseHeight = 1;
      }

      this.layout.shiftX = this.toPixels(this.leftMargin, true);
      this.layout.extraWidth = this.toPixels(this.rightMargin, true);
      this.layout.shiftY = this.toPixels(this.topMargin, true);
      this.layout.extraHeight = this.toPixels(this.bottomMargin, true);
      this.layout.gapX = this.toPixels(this.gapX, true);
      this.layout.gapY = this.toPixels(this.gapY, true);
      this.layout.spacing = this.toPixels(this.addOnGap, true);
   }

   /**
    * Copies the stored options onto the symbol that draw just created, so it must run after
    * SymbologyFactory.create and before buildLayout. Each block below is chosen by the symbol's
    * type id. Every path returns 0, so failures show up only as exceptions, such as a
    * ClassCastException if an id does not match the cast class.
    */
   private int configureSymbol() throws Exception {
      int depth = drawDepth;
      this.symbol.setShowCheckDigit(this.showCheckDigit);
      this.symbol.setWideRatio(this.wideRatio);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      // The 24-point main font is loaded into a scratch Paint only so its descent and leading can
      // be measured.
      this.font.updatePaint(paint);
      int value;
      // Example: a textOffset of 3 in unit 0 becomes 3 pixels. The default sentinel gives 5.
      if (this.textOffset > -1000.0F) {
         value = this.toPixels(this.textOffset, true);
      } else {
         value = 5;
      }

      if (!EanBase.class.isInstance(this.symbol)) {
         // The descent plus the leading is rounded half up by adding 0.5 and truncating. For
         // example, a starting value of 5 with a descent of 6.2 and no leading gives 5 - 6 = -1.
         value -= (int)(AndroidTextUtil.GetTextDescent(paint) + AndroidTextUtil.GetTextLeading(paint) + 0.5D);
         this.symbol.setTextOffset(value);
      }

      if (EanBase.class.isInstance(this.symbol) || depth != 0) {
         // The text of EAN-style symbols also moves up by the part of the bar height below the bar height ratio.
         value -= (int)(this.toPixels(this.barHeight, true) * (1.0D - this.symbol.getBarHeightRatio()) + 0.9D) + (int)(AndroidTextUtil.GetTextDescent(paint) + AndroidTextUtil.GetTextLeading(paint) + 0.5D);
         this.symbol.setTextOffset(value);
      }

      // For these three ids, numberSystem chooses the parity variant of the EanEncoder.
      if (this.symbol.getTypeId() == 43 || this.symbol.getTypeId() == 44 || this.symbol.getTypeId() == 45) {
         ((EanEncoder)this.symbol).setParityVariant(this.numberSystem);
      }

      if (this.symbol.hasAddOn()) {
         this.symbol.setAddOnHeightRatio(this.addOnHeightRatio);
      }

      if (this.symbol.getTypeId() == 13 || this.symbol.getTypeId() == 46 || this.symbol.getTypeId() == 14) {
         ((Ean13Codec)this.symbol).showLabel = this.showTopLabel;
      }

      if (this.symbol.getTypeId() == 15 || this.symbol.getTypeId() == 16 || this.symbol.getTypeId() == 47) {
         ((ModElevenCodec)this.symbol).showLabel = this.showTopLabel;
      }

      // Only ids 3 and 4 take the character gap ratio and the start/stop visibility.
      if (this.symbol.getTypeId() == 3 || this.symbol.getTypeId() == 4) {
         this.symbol.setCharGapRatio(this.charGap);
         this.symbol.setShowStartStop(this.showStartStop);
      }

      // Id 0 takes the Codabar start and stop characters, which both default to 'A'.
      if (this.symbol.getTypeId() == 0) {
         ((Codabar)this.symbol).setStartChar(this.startChar);
         ((Codabar)this.symbol).setStopChar(this.stopChar);
      }

      if (this.symbol.getTypeId() == 51) {
         ((Itf13Encoder)this.symbol).setFillMode(this.captionVisible);
      }

      if (this.symbol.getTypeId() == 53) {
         ((RowStackEncoder)this.symbol).setSegmentsPerRow(this.segmentsPerRow);
      }

      if (this.symbol.getTypeId() == 38 || this.symbol.getTypeId() == 37) {
         this.symbol.setShortBarRatio(this.shortBarRatio);
      }

      // Id 101 takes the data mode, error level, row and column counts, and the compact flag from
      // truncated. The macro tags are written only when macroPdf is set.
      if (this.symbol.getTypeId() == 101) {
         ((DataBarWriter)this.symbol).inputMode = this.dataMode;
         ((DataBarWriter)this.symbol).errorLevel = this.ecLevel;
         ((DataBarWriter)this.symbol).rowCount = this.rowCount;
         ((DataBarWriter)this.symbol).columnCount = this.columnCount;
         ((DataBarWriter)this.symbol).compact = this.truncated;
         if (!this.macroPdf) {
            return 0;
         }

         // The segment index and count are packed in decimal. For example, index 2 and count 5
         // give 200005. A count of 100000 or more would run into the index part.
         value = this.macroSegmentIndex * 100000 + this.macroSegmentCount;
         this.context.getTags().setParameter(2756608, value, 0);
         this.context.getTags().setParameter(2756609, this.macroFileId, 0);
         // When drawDepth is non-zero, control falls through to the id 102 and 103 checks. Those
         // test other ids, so nothing more is set and 0 is returned.
         if (depth == 0) {
            return 0;
         }
      }

      // Id 102 takes its data mode and its version, which comes from formatMode.
      if (this.symbol.getTypeId() == 102) {
         ((MatrixCodeWriter)this.symbol).dataMode = this.dataMode;
         ((MatrixCodeWriter)this.symbol).version = this.formatMode;
         // FNC1 mode 1 writes a flag tag with the value 0. Mode 2 writes the application indicator
         // under a different tag. Other modes write neither.
         if (this.fnc1Mode == 1) {
            this.context.getTags().setParameter(2753537, 0, 0);
         }

         if (this.fnc1Mode == 2) {
            this.context.getTags().setParameter(2753538, this.applicationIndicator, 0);
         }

         if (!this.structuredAppend) {
            return 0;
         }

         // Here the index sits in the high 16 bits and the count in the low bits. For example,
         // index 1 and count 3 give 65536 + 3 = 65539. This is a different packing from the
         // decimal one used for id 101, stored under the same tag.
         value = (this.appendIndex << 16) + this.appendCount;
         this.context.getTags().setParameter(2756608, value, 0);
         this.context.getTags().setParameter(2756609, this.appendFileId, 0);
         if (depth == 0) {
            return 0;
         }
      }

      if (this.symbol.getTypeId() == 103) {
         ((Aztec)this.symbol).dataMode = this.dataMode;
         ((Aztec)this.symbol).minVersion = this.qrVersion;
         ((Aztec)this.symbol).ecLevel = this.ecLevel;
         // The default ECI of 3 is never written. Any other value is stored as a context tag.
         if (this.eci != 3) {
            this.context.getTags().setParameter(2753024, this.eci, 0);
         }

         if (this.fnc1Mode == 1) {
            this.context.getTags().setParameter(2753537, 0, 0);
         }

         if (this.fnc1Mode == 2) {
            this.context.getTags().setParameter(2753538, this.applicationIndicator, 0);
         }

         // Unlike id 102, Aztec structured append writes only the packed index and count, with no
         // file id.
         if (this.structuredAppend) {
            value = (this.appendIndex << 16) + this.appendCount;
            this.context.getTags().setParameter(2756608, value, 0);
         }
      }

      return 0;
   }

   /**
    * Encodes the data and measures the result in a fixed order. The steps are: check the data,
    * encode it, encode the matrix, encode the add-on if there is one, build the symbols, apply
    * colors, recompute pixel sizes, apply margins, then lay out. Any non-zero status from the
    * encoding steps throws MeasureException with detail, so later steps never run on a failed
    * encoding.
    */
   private int buildLayout() throws Exception {
      this.layout.setEncoder(this.symbol);
      if (this.symbol.checkData(this.context) != 0) {
         throw new MeasureException(MeasureException.detail);
      } else if (this.symbol.encodeAndStore(this.context) != 0) {
         throw new MeasureException(MeasureException.detail);
      } else {
         // The 24-point font and borderColor are used as the title style. labelFont and labelColor
         // are used as the body style.
         this.layout.titleFont = this.font;
         this.layout.bodyFont = this.labelFont;
         this.layout.setOptions(this.addChecksum, this.quietZoneMode, this.bearerMode, this.showText);
         if (this.layout.encodeMatrix(this.context) != 0) {
            throw new MeasureException(MeasureException.detail);
         } else {
            // The add-on is encoded only when the symbol supports one and the compiled data left a
            // non-empty tail.
            if (this.symbol.hasAddOn() && this.context.getTail().length() > 0 && this.layout.encodeLinear(this.context.getCodes(false)) != 0) {
               throw new MeasureException(MeasureException.detail);
            }

            this.layout.buildSymbols(this.context.getCodes(true), this.context.getCodes(false));
            this.layout.setInnerColor(this.foregroundColor);
            this.layout.setBackColor(this.backgroundColor);
            this.layout.titleColor = this.borderColor;
            this.layout.bodyColor = this.labelColor;
            this.layout.applyColors();
            // This is run again now that symbol is set, so autoResize can force zoom and
            // baseHeight to 1 before the margins and the final layout use them.
            this.updateLayout();
            this.layout.applyMargins(this.addChecksum, this.quietZoneMode, this.bearerMode, this.showText);
            this.layout.updateLayout();
            // A bar size that converts to less than one pixel is rejected with labelA unless
            // autoResize raised it to 1.
            if (this.layout.zoom < 1 || this.layout.baseHeight < 1) {
               throw new MeasureException(MeasureException.labelA);
            } else {
               this.layout.layout(this.autoResize, this.alignment);
               return 0;
            }
         }
      }
   }

   public float getHeight() {
      return this.height;
   }

   public void setNumberSystem(int numberSystem) {
      this.numberSystem = numberSystem;
   }

   public boolean isShowTopLabel() {
      return this.showTopLabel;
   }

   public float getBarWidth() {
      return this.barWidth;
   }

   public void setSegmentsPerRow(int segmentsPerRow) {
      this.segmentsPerRow = segmentsPerRow;
   }

   public float getBarHeight() {
      return this.barHeight;
   }

   public float getInnerPadding() {
      return this.innerPadding;
   }

   public float getLeftMargin() {
      return this.leftMargin;
   }

   public float getRightMargin() {
      return this.rightMargin;
   }

   public float getTopMargin() {
      return this.topMargin;
   }

   public float getBottomMargin() {
      return this.bottomMargin;
   }

   public float getTextOffset() {
      return this.textOffset;
   }

   public boolean isAutoResize() {
      return this.autoResize;
   }

   public int getAlignment() {
      return this.alignment;
   }

   public AndroidColor getForegroundColor() {
      return this.foregroundColor;
   }

   public AndroidColor getBackgroundColor() {
      return this.backgroundColor;
   }

   public AndroidColor getBorderColor() {
      return this.borderColor;
   }

   public AndroidFont getLabelFont() {
      return this.labelFont;
   }

   public AndroidColor getLabelColor() {
      return this.labelColor;
   }

   public int getTextGap() {
      return this.textGap;
   }

   public String getText() {
      return this.text;
   }

   public AndroidFont getTextFont() {
      return this.textFont;
   }

   public AndroidColor getTextColor() {
      return this.textColor;
   }

   public int getDensity() {
      return this.density;
   }

   public int getResolution() {
      return this.resolution;
   }

   public int getRotation() {
      return this.rotation;
   }

   public int getBearerMode() {
      return this.bearerMode;
   }

   public boolean isShowText() {
      return this.showText;
   }

   public AndroidFont getFont() {
      return this.font;
   }

   public String getData() {
      return this.data;
   }

   public void setStartChar(char startChar) {
      this.startChar = startChar;
   }

   public void setWidth(float width) {
      this.width = width;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * Renders the current settings into bounds. It returns early, without drawing or throwing, when
    * GS1 (FNC1 mode 1) is requested for an unsupported type, when drawDepth is non-zero, or when
    * the context rejects the data. Exceptions from configureSymbol and buildLayout propagate to
    * the caller.
    */
   public void draw(Canvas canvas, Paint paint, RectF bounds) throws Exception {
      int depth = drawDepth;
      // The tilde setting is applied to the shared context on every call, before compiling.
      this.context.getState().setProcessTilde(this.processTilde);
      // Type 26 sets fnc1Mode to 1 in the field itself, so it stays 1 on later draws even after
      // the type changes.
      if (this.type == 26) {
         this.fnc1Mode = 1;
      }

      if (this.fnc1Mode == 1) {
         // Under FNC1 mode 1, only types 26, 102 and 103 go on. Any other type returns without
         // drawing anything.
         if (this.type != 26 && this.type != 102 && this.type != 103) {
            return;
         }

         this.context.getState().setGs1(true);
         if (depth != 0) {
            return;
         }

         if (!this.context.isValid(this.data)) {
            return;
         }
      }

      // The primary and secondary data are compiled first, because configureSymbol and buildLayout
      // both read this context.
      this.context.compile(this.data, this.secondaryData);
      // A new symbol is created on every draw, so no symbol state carries over from the previous
      // call.
      this.symbol = SymbologyFactory.create(this.type);
      this.configureSymbol();
      this.buildLayout();
      this.drawContent(canvas, paint, bounds);
      // This updates the shared counter only when Symbology.instances is non-zero.
      if (Symbology.instances != 0) {
         drawDepth = depth + 1;
      }

   }

   public void setForegroundColor(AndroidColor foregroundColor) {
      this.foregroundColor = foregroundColor;
   }

   public void setLabelFont(AndroidFont labelFont) {
      this.labelFont = labelFont;
   }

   public void setData(String data) {
      this.data = data;
   }

   public void setAddChecksum(boolean addChecksum) {
      this.addChecksum = addChecksum;
   }

   /**
    * Reports the width from the last layout in the current unit. Unit 0 returns the pixel total
    * from getContentWidth, unit 1 returns centimetres, and unit 2 returns inches. Any other unit
    * returns 0, even though toPixels treats such units as pixels.
    */
   public float measureWidth() {
      int totalWidth = this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
      switch(this.unit) {
      case 0:
         return this.getContentWidth();
      case 1:
         return UnitConverter.pixelsToCm(this.resolution, totalWidth);
      case 2:
         return UnitConverter.pixelsToInches(this.resolution, totalWidth);
      default:
         return 0.0F;
      }
   }

   public String getSecondaryData() {
      return this.secondaryData;
   }

   public void setStopChar(char stopChar) {
      this.stopChar = stopChar;
   }

   public void setHeight(float height) {
      this.height = height;
   }

   public void setDataMode(int dataMode) {
      this.dataMode = dataMode;
   }

   public void setBackgroundColor(AndroidColor backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public void setTextFont(AndroidFont textFont) {
      this.textFont = textFont;
   }

   public void setSecondaryData(String secondaryData) {
      this.secondaryData = secondaryData;
   }

   public void setProcessTilde(boolean processTilde) {
      this.processTilde = processTilde;
   }

   /**
    * Works like measureWidth but uses the vertical total: the layout height plus the top and
    * bottom margin pixels.
    */
   public float measureHeight() {
      int totalHeight = this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
      switch(this.unit) {
      case 0:
         return this.getContentHeight();
      case 1:
         return UnitConverter.pixelsToCm(this.resolution, totalHeight);
      case 2:
         return UnitConverter.pixelsToInches(this.resolution, totalHeight);
      default:
         return 0.0F;
      }
   }

   public int getType() {
      return this.type;
   }

   public void setBarWidth(float barWidth) {
      this.barWidth = barWidth;
   }

   public void setEcLevel(int ecLevel) {
      this.ecLevel = ecLevel;
   }

   public void setBorderColor(AndroidColor borderColor) {
      this.borderColor = borderColor;
   }

   public void setFont(AndroidFont font) {
      this.font = font;
   }

   /**
    * A null text is ignored and the previous text is kept.
    */
   public void setText(String text) {
      if (text != null) {
         this.text = text;
      }
   }

   public void setTruncated(boolean truncated) {
      this.truncated = truncated;
   }

   /**
    * The pixel width of the layout plus its left and right margin pixels, taken from the last
    * updateLayout and layout run.
    */
   public int getContentWidth() {
      return this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
   }

   public void setBarHeight(float barHeight) {
      this.barHeight = barHeight;
   }

   public void setRowCount(int rowCount) {
      this.rowCount = rowCount;
   }

   public void setLabelColor(AndroidColor labelColor) {
      this.labelColor = labelColor;
   }

   public void setCaptionFont(AndroidFont captionFont) {
      this.captionFont = captionFont;
   }

   public void setCaption(String caption) {
      this.caption = caption;
   }

   public void setMacroPdf(boolean macroPdf) {
      this.macroPdf = macroPdf;
   }

   public boolean isAddChecksum() {
      return this.addChecksum;
   }

   public int getContentHeight() {
      return this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
   }

   public void setInnerPadding(float innerPadding) {
      this.innerPadding = innerPadding;
   }

   public void setColumnCount(int columnCount) {
      this.columnCount = columnCount;
   }

   public void setTextColor(AndroidColor textColor) {
      this.textColor = textColor;
   }

   public void setStructuredAppend(boolean structuredAppend) {
      this.structuredAppend = structuredAppend;
   }

   public boolean isProcessTilde() {
      return this.processTilde;
   }

   public int getDataMode() {
      return this.dataMode;
   }

   public void setLeftMargin(float leftMargin) {
      this.leftMargin = leftMargin;
   }

   /**
    * Packed as index * 100000 + count when the id-101 symbol has macroPdf set.
    */
   public void setMacroSegmentIndex(int macroSegmentIndex) {
      this.macroSegmentIndex = macroSegmentIndex;
   }

   public void setCaptionColor(AndroidColor captionColor) {
      this.captionColor = captionColor;
   }

   public void setAutoResize(boolean autoResize) {
      this.autoResize = autoResize;
   }

   public int getEcLevel() {
      return this.ecLevel;
   }

   public void setRightMargin(float rightMargin) {
      this.rightMargin = rightMargin;
   }

   public void setMacroSegmentCount(int macroSegmentCount) {
      this.macroSegmentCount = macroSegmentCount;
   }

   public void setShowText(boolean showText) {
      this.showText = showText;
   }

   public boolean isShowCheckDigit() {
      return this.showCheckDigit;
   }

   public float getShortBarRatio() {
      return this.shortBarRatio;
   }

   public void setTopMargin(float topMargin) {
      this.topMargin = topMargin;
   }

   public void setMacroFileId(int macroFileId) {
      this.macroFileId = macroFileId;
   }

   /**
    * Does not draw a shadow directly. drawContent hands this flag to layout.setHasText.
    */
   public void setShadow(boolean shadow) {
      this.shadow = shadow;
   }

   public int getRowCount() {
      return this.rowCount;
   }

   public char getStartChar() {
      return this.startChar;
   }

   public void setBottomMargin(float bottomMargin) {
      this.bottomMargin = bottomMargin;
   }

   public void setFormatMode(int formatMode) {
      this.formatMode = formatMode;
   }

   public void setShowCheckDigit(boolean showCheckDigit) {
      this.showCheckDigit = showCheckDigit;
   }

   public int getColumnCount() {
      return this.columnCount;
   }

   public char getStopChar() {
      return this.stopChar;
   }

   /**
    * Stored in the current unit. A value at or below -1000 makes configureSymbol use its 5-pixel
    * default.
    */
   public void setTextOffset(float textOffset) {
      this.textOffset = textOffset;
   }

   public void setAppendCount(int appendCount) {
      this.appendCount = appendCount;
   }

   public void setShowStartStop(boolean showStartStop) {
      this.showStartStop = showStartStop;
   }

   public boolean isTruncated() {
      return this.truncated;
   }

   public float getCharGap() {
      return this.charGap;
   }

   public void setShortBarRatio(float shortBarRatio) {
      this.shortBarRatio = shortBarRatio;
   }

   /**
    * Shifted into the high 16 bits of the structured-append word for ids 102 and 103.
    */
   public void setAppendIndex(int appendIndex) {
      this.appendIndex = appendIndex;
   }

   public void setCaptionVisible(boolean captionVisible) {
      this.captionVisible = captionVisible;
   }

   public boolean isMacroPdf() {
      return this.macroPdf;
   }

   public int getMacroSegmentIndex() {
      return this.macroSegmentIndex;
   }

   public void setCharGap(float charGap) {
      this.charGap = charGap;
   }

   public void setAppendFileId(int appendFileId) {
      this.appendFileId = appendFileId;
   }

   public void setShowTopLabel(boolean showTopLabel) {
      this.showTopLabel = showTopLabel;
   }

   public boolean isShowStartStop() {
      return this.showStartStop;
   }

   public float getWideRatio() {
      return this.wideRatio;
   }

   public void setWideRatio(float wideRatio) {
      this.wideRatio = wideRatio;
   }

   public void setPadding(int padding) {
      this.padding = padding;
   }

   public int getMacroSegmentCount() {
      return this.macroSegmentCount;
   }

   public float getGapX() {
      return this.gapX;
   }

   public void setGapX(float gapX) {
      this.gapX = gapX;
   }

   /**
    * Read only by the id-103 branch, where it sets the minimum version.
    */
   public void setQrVersion(int qrVersion) {
      this.qrVersion = qrVersion;
   }

   public int getMacroFileId() {
      return this.macroFileId;
   }

   public float getGapY() {
      return this.gapY;
   }

   public void setGapY(float gapY) {
      this.gapY = gapY;
   }

   /**
    * The default of 3 means no ECI tag is written for id 103.
    */
   public void setEci(int eci) {
      this.eci = eci;
   }

   public int getFormatMode() {
      return this.formatMode;
   }

   public int getNumberSystem() {
      return this.numberSystem;
   }

   public void setAddOnHeightRatio(float addOnHeightRatio) {
      this.addOnHeightRatio = addOnHeightRatio;
   }

   /**
    * Mode 1 limits draw to types 26, 102 and 103 and turns on GS1 in the context. Mode 2 writes
    * the application indicator for ids 102 and 103.
    */
   public void setFnc1Mode(int fnc1Mode) {
      this.fnc1Mode = fnc1Mode;
   }

   public boolean isStructuredAppend() {
      return this.structuredAppend;
   }

   public float getAddOnHeightRatio() {
      return this.addOnHeightRatio;
   }

   /**
    * Converted to pixels with rounding and stored as the layout spacing.
    */
   public void setAddOnGap(float addOnGap) {
      this.addOnGap = addOnGap;
   }

   public void setApplicationIndicator(int applicationIndicator) {
      this.applicationIndicator = applicationIndicator;
   }

   public int getAppendCount() {
      return this.appendCount;
   }

   public float getAddOnGap() {
      return this.addOnGap;
   }

   /**
    * 1 means centimetres and 2 means inches. Other values are treated as pixels by toPixels, but
    * they make measureWidth and measureHeight return 0.
    */
   public void setUnit(int unit) {
      this.unit = unit;
   }

   public int getAppendIndex() {
      return this.appendIndex;
   }

   public int getAppendFileId() {
      return this.appendFileId;
   }

   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public boolean isCaptionVisible() {
      return this.captionVisible;
   }

   public int getPadding() {
      return this.padding;
   }

   public void setTextGap(int textGap) {
      this.textGap = textGap;
   }

   public int getQrVersion() {
      return this.qrVersion;
   }

   public void setDensity(int density) {
      this.density = density;
   }

   public int getEci() {
      return this.eci;
   }

   /**
    * Used only for the centimetre and inch conversions. The default is 72.
    */
   public void setResolution(int resolution) {
      this.resolution = resolution;
   }

   public int getFnc1Mode() {
      return this.fnc1Mode;
   }

   /**
    * Rotations 0 and 2 paint the background unrotated. Any other value swaps its width and height
    * in drawContent.
    */
   public void setRotation(int rotation) {
      this.rotation = rotation;
   }

   public int getApplicationIndicator() {
      return this.applicationIndicator;
   }

   public void setBearerMode(int bearerMode) {
      this.bearerMode = bearerMode;
   }

   public int getUnit() {
      return this.unit;
   }

   public void setColumns(int columns) {
      // Values of 1 or less are stored as 1. For example, 0 or -4 both become 1, and 3 stays 3.
      this.columns = columns > 1 ? columns : 1;
   }

   public float getWidth() {
      return this.width;
   }

   public int getSegmentsPerRow() {
      return this.segmentsPerRow;
   }

   public void setCaptionPosition(int captionPosition) {
      this.captionPosition = captionPosition;
   }

   // Each table entry is XOR-decoded with a five-step rolling key.
   static {
      // Holds three entries, one for each default the constructor reads: the caption, the text and
      // the font family name.
      String[] table = new String[3];
      char[] chars = "".toCharArray();
      int index = 0;
      do {
         int shift = index % 5;
         chars[index] = (char)(chars[index] ^ (shift == 0 ? 59 : shift == 1 ? 10 : shift == 2 ? 65 : shift == 3 ? 91 : 55));
         index++;
      } while (index < chars.length);
      table[0] = new String(chars).intern();

      chars = "".toCharArray();
      index = 0;
      do {
         int shift = index % 5;
         chars[index] = (char)(chars[index] ^ (shift == 0 ? 59 : shift == 1 ? 10 : shift == 2 ? 65 : shift == 3 ? 91 : 55));
         index++;
      } while (index < chars.length);
      table[1] = new String(chars).intern();

      chars = "".toCharArray();
      index = 0;
      do {
         int shift = index % 5;
         chars[index] = (char)(chars[index] ^ (shift == 0 ? 59 : shift == 1 ? 10 : shift == 2 ? 65 : shift == 3 ? 91 : 55));
         index++;
      } while (index < chars.length);
      table[2] = new String(chars).intern();

      // The shared array is published only after all three entries are filled, before any
      // constructor can run.
      stringTable = table;
   }
}
