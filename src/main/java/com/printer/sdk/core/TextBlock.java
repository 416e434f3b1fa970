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
   private boolean addChecksum;
   private int alignment;
   private int barStyle;
   private boolean captionVisible;
   private int captionPosition;
   private String caption;
   private AndroidColor backgroundColor;
   private AndroidColor borderColor;
   private AndroidColor captionColor;
   private AndroidColor foregroundColor;
   private AndroidColor labelColor;
   private AndroidColor textColor;
   private boolean centered;
   private boolean drawBorder;
   private boolean hasSupplement;
   private boolean hasSecondary;
   private boolean showText;
   private boolean shadow;
   private AndroidFont captionFont;
   private AndroidFont font;
   private AndroidFont labelFont;
   private AndroidFont textFont;
   private boolean vertical;
   private boolean visible;
   private boolean useEncoder;
   private boolean wrap;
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
   private float lineWidth;
   private float maxLength;
   private float minHeight;
   private float minWidth;
   private float rightMargin;
   private float scale;
   private float textHeight;
   private float textOffset;
   private float gapX;
   private float topMargin;
   private float width;
   private float ratio;
   private int columns;
   private int density;
   private int dataMode;
   private int fillMode;
   private int fontSize;
   private int fitMode;
   private int layoutDirection;
   private int lineCount;
   private int lowerCode;
   private int moduleHeight;
   private int moduleWidth;
   private int offset;
   private int option;
   private int padding;
   private int quietZone;
   private int rotation;
   private int secondaryCode;
   private int separatorMode;
   private int separatorValue;
   private int supplementCode;
   private int supplementCount;
   private int supplementValue;
   private int textGap;
   private int thickBar;
   private int type;
   private int upperCode;
   public static int drawDepth;
   private static final String[] stringTable;

   public TextBlock() {
      int depth = drawDepth;
      this.type = -1;
      this.data = "";
      this.secondaryData = "";
      this.layout = new Block();
      this.context = new TemplateCompiler();
      this.symbol = null;
      this.visible = true;
      this.ratio = 0.4F;
      this.startChar = 'A';
      this.stopChar = 'A';
      this.scale = 1.0F;
      this.addChecksum = true;
      this.lineWidth = 2.0F;
      this.gapX = 1.0F;
      this.gapY = 1.0F;
      this.option = 0;
      this.textHeight = 0.8F;
      this.maxLength = 15.0F;
      this.captionVisible = false;
      this.lineCount = 2;
      this.useEncoder = false;
      this.moduleWidth = 1;
      this.moduleHeight = 2;
      this.thickBar = 3;
      this.quietZone = 5;
      this.showText = false;
      this.hasSupplement = false;
      this.supplementValue = 0;
      this.supplementCode = 0;
      this.supplementCount = 0;
      this.fillMode = 0;
      this.hasSecondary = false;
      this.lowerCode = 1;
      this.upperCode = 1;
      this.secondaryCode = 0;
      this.padding = 0;
      this.barStyle = 1;
      this.dataMode = 3;
      this.separatorMode = 0;
      this.separatorValue = 0;
      this.fitMode = 0;
      this.width = 0.0F;
      this.height = 0.0F;
      this.minWidth = 0.0F;
      this.minHeight = 0.0F;
      this.innerPadding = 0.0F;
      this.bottomMargin = 0.0F;
      this.rightMargin = 0.0F;
      this.topMargin = 0.0F;
      this.leftMargin = 0.0F;
      this.textOffset = -10000.0F;
      this.centered = false;
      this.alignment = 1;
      this.backgroundColor = AndroidColor.black;
      this.foregroundColor = AndroidColor.white;
      this.borderColor = AndroidColor.black;
      this.labelFont = new AndroidFont(stringTable[2], 0, 12);
      this.labelColor = AndroidColor.black;
      this.drawBorder = true;
      this.textGap = 2;
      this.text = stringTable[1];
      this.textFont = new AndroidFont(stringTable[2], 0, 12);
      this.textColor = AndroidColor.black;
      this.density = 1;
      this.fontSize = 72;
      this.layoutDirection = 0;
      this.rotation = -1;
      this.offset = 0;
      this.wrap = true;
      this.font = new AndroidFont(stringTable[2], 0, 24);
      this.shadow = true;
      this.columns = 3;
      this.caption = stringTable[0];
      this.captionFont = new AndroidFont(stringTable[2], 0, 12);
      this.captionColor = AndroidColor.red;
      this.captionPosition = 0;
      this.updateLayout();
      if (depth != 0) {
         ++Symbology.instances;
      }
   }

   private int toPixels(float value, boolean round) {
      if (this.fitMode == 1) {
         return UnitConverter.cmToPixels(this.fontSize, value, round);
      } else {
         return this.fitMode == 2 ? UnitConverter.inchesToPixels(this.fontSize, value, round) : UnitConverter.floatToInt(value, round);
      }
   }

   private int drawContent(Canvas canvas, Paint paint, RectF bounds) {
      try {
         int totalWidth = this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
         int totalHeight = this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
         AndroidColor.paint(AndroidColor.white, paint);
         if (this.layoutDirection == 0 || this.layoutDirection == 2) {
            canvas.drawRect(new RectF((int)bounds.left, (int)bounds.top, (int)bounds.left + totalWidth, (int)bounds.top + totalHeight), paint);
         }

         // Other directions are rotated, so the background swaps width and height.
         if (this.layoutDirection != 0 && this.layoutDirection != 2 || drawDepth != 0) {
            canvas.drawRect(new RectF((int)bounds.left, (int)bounds.top, (int)bounds.left + totalHeight, (int)bounds.top + totalWidth), paint);
         }

         this.layout.setHasText(this.shadow);
         this.layout.setText(this.caption);
         this.layout.setTextFont(this.captionFont);
         this.layout.setTextColor(this.captionColor);
         this.layout.setDivisor(this.columns);
         this.layout.ignore(this.captionPosition);
         this.layout.draw(canvas, paint, this.layoutDirection, bounds);
         return 0;
      } catch (Exception e) {
         return 65537;
      }
   }

   private void updateLayout() {
      float availableWidth = this.width - this.leftMargin - this.topMargin;
      float availableHeight = this.height - this.rightMargin - this.bottomMargin;
      if (availableWidth > 0.0F) {
         this.layout.setWidth(this.toPixels(availableWidth, true));
      }

      if (availableHeight > 0.0F) {
         this.layout.setHeight(this.toPixels(availableHeight, true));
      }

      this.layout.zoom = this.toPixels(this.minWidth, false);
      this.layout.baseHeight = this.toPixels(this.minHeight, false);
      if (this.symbol != null && this.centered) {
         this.layout.zoom = 1;
         this.layout.baseHeight = 1;
      }

      this.layout.shiftX = this.toPixels(this.leftMargin, true);
      this.layout.extraWidth = this.toPixels(this.topMargin, true);
      this.layout.shiftY = this.toPixels(this.rightMargin, true);
      this.layout.extraHeight = this.toPixels(this.bottomMargin, true);
      this.layout.gapX = this.toPixels(this.gapX, true);
      this.layout.gapY = this.toPixels(this.gapY, true);
      this.layout.spacing = this.toPixels(this.maxLength, true);
   }

   private int configureSymbol() throws Exception {
      int depth = drawDepth;
      this.symbol.setShowCheckDigit(this.visible);
      this.symbol.setWideRatio(this.lineWidth);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      this.font.updatePaint(paint);
      int value;
      if (this.textOffset > -1000.0F) {
         value = this.toPixels(this.textOffset, true);
      } else {
         value = 5;
      }

      if (!EanBase.class.isInstance(this.symbol)) {
         value -= (int)(AndroidTextUtil.GetTextDescent(paint) + AndroidTextUtil.GetTextLeading(paint) + 0.5D);
         this.symbol.setTextOffset(value);
      }

      if (EanBase.class.isInstance(this.symbol) || depth != 0) {
         // The text of EAN-style symbols also moves up by the part of the bar height below the bar height ratio.
         value -= (int)(this.toPixels(this.minHeight, true) * (1.0D - this.symbol.getBarHeightRatio()) + 0.9D) + (int)(AndroidTextUtil.GetTextDescent(paint) + AndroidTextUtil.GetTextLeading(paint) + 0.5D);
         this.symbol.setTextOffset(value);
      }

      if (this.symbol.getTypeId() == 43 || this.symbol.getTypeId() == 44 || this.symbol.getTypeId() == 45) {
         ((EanEncoder)this.symbol).setParityVariant(this.option);
      }

      if (this.symbol.hasAddOn()) {
         this.symbol.setAddOnHeightRatio(this.textHeight);
      }

      if (this.symbol.getTypeId() == 13 || this.symbol.getTypeId() == 46 || this.symbol.getTypeId() == 14) {
         ((Ean13Codec)this.symbol).showLabel = this.drawBorder;
      }

      if (this.symbol.getTypeId() == 15 || this.symbol.getTypeId() == 16 || this.symbol.getTypeId() == 47) {
         ((ModElevenCodec)this.symbol).showLabel = this.drawBorder;
      }

      if (this.symbol.getTypeId() == 3 || this.symbol.getTypeId() == 4) {
         this.symbol.setCharGapRatio(this.scale);
         this.symbol.setShowStartStop(this.addChecksum);
      }

      if (this.symbol.getTypeId() == 0) {
         ((Codabar)this.symbol).setStartChar(this.startChar);
         ((Codabar)this.symbol).setStopChar(this.stopChar);
      }

      if (this.symbol.getTypeId() == 51) {
         ((Itf13Encoder)this.symbol).setFillMode(this.captionVisible);
      }

      if (this.symbol.getTypeId() == 53) {
         ((RowStackEncoder)this.symbol).setSegmentsPerRow(this.lineCount);
      }

      if (this.symbol.getTypeId() == 38 || this.symbol.getTypeId() == 37) {
         this.symbol.setShortBarRatio(this.ratio);
      }

      if (this.symbol.getTypeId() == 101) {
         ((DataBarWriter)this.symbol).inputMode = this.moduleWidth;
         ((DataBarWriter)this.symbol).errorLevel = this.moduleHeight;
         ((DataBarWriter)this.symbol).rowCount = this.thickBar;
         ((DataBarWriter)this.symbol).columnCount = this.quietZone;
         ((DataBarWriter)this.symbol).compact = this.showText;
         if (!this.hasSupplement) {
            return 0;
         }

         value = this.supplementValue * 100000 + this.supplementCode;
         this.context.getTags().setParameter(2756608, value, 0);
         this.context.getTags().setParameter(2756609, this.supplementCount, 0);
         if (depth == 0) {
            return 0;
         }
      }

      if (this.symbol.getTypeId() == 102) {
         ((MatrixCodeWriter)this.symbol).dataMode = this.moduleWidth;
         ((MatrixCodeWriter)this.symbol).version = this.fillMode;
         if (this.separatorMode == 1) {
            this.context.getTags().setParameter(2753537, 0, 0);
         }

         if (this.separatorMode == 2) {
            this.context.getTags().setParameter(2753538, this.separatorValue, 0);
         }

         if (!this.hasSecondary) {
            return 0;
         }

         value = (this.upperCode << 16) + this.lowerCode;
         this.context.getTags().setParameter(2756608, value, 0);
         this.context.getTags().setParameter(2756609, this.secondaryCode, 0);
         if (depth == 0) {
            return 0;
         }
      }

      if (this.symbol.getTypeId() == 103) {
         ((Aztec)this.symbol).dataMode = this.moduleWidth;
         ((Aztec)this.symbol).minVersion = this.barStyle;
         ((Aztec)this.symbol).ecLevel = this.moduleHeight;
         if (this.dataMode != 3) {
            this.context.getTags().setParameter(2753024, this.dataMode, 0);
         }

         if (this.separatorMode == 1) {
            this.context.getTags().setParameter(2753537, 0, 0);
         }

         if (this.separatorMode == 2) {
            this.context.getTags().setParameter(2753538, this.separatorValue, 0);
         }

         if (this.hasSecondary) {
            value = (this.upperCode << 16) + this.lowerCode;
            this.context.getTags().setParameter(2756608, value, 0);
         }
      }

      return 0;
   }

   private int buildLayout() throws Exception {
      this.layout.setEncoder(this.symbol);
      if (this.symbol.checkData(this.context) != 0) {
         throw new MeasureException(MeasureException.detail);
      } else if (this.symbol.encodeAndStore(this.context) != 0) {
         throw new MeasureException(MeasureException.detail);
      } else {
         this.layout.titleFont = this.font;
         this.layout.bodyFont = this.labelFont;
         this.layout.setOptions(this.vertical, this.rotation, this.offset, this.wrap);
         if (this.layout.encodeMatrix(this.context) != 0) {
            throw new MeasureException(MeasureException.detail);
         } else {
            if (this.symbol.hasAddOn() && this.context.getTail().length() > 0 && this.layout.encodeLinear(this.context.getCodes(false)) != 0) {
               throw new MeasureException(MeasureException.detail);
            }

            this.layout.buildSymbols(this.context.getCodes(true), this.context.getCodes(false));
            this.layout.setInnerColor(this.backgroundColor);
            this.layout.setBackColor(this.foregroundColor);
            this.layout.titleColor = this.borderColor;
            this.layout.bodyColor = this.labelColor;
            this.layout.applyColors();
            this.updateLayout();
            this.layout.applyMargins(this.vertical, this.rotation, this.offset, this.wrap);
            this.layout.updateLayout();
            if (this.layout.zoom < 1 || this.layout.baseHeight < 1) {
               throw new MeasureException(MeasureException.labelA);
            } else {
               this.layout.layout(this.centered, this.alignment);
               return 0;
            }
         }
      }
   }

   public float getHeight() {
      return this.height;
   }

   public void setOption(int option) {
      this.option = option;
   }

   public boolean isDrawBorder() {
      return this.drawBorder;
   }

   public float getMinWidth() {
      return this.minWidth;
   }

   public void setLineCount(int lineCount) {
      this.lineCount = lineCount;
   }

   public float getMinHeight() {
      return this.minHeight;
   }

   public float getInnerPadding() {
      return this.innerPadding;
   }

   public float getLeftMargin() {
      return this.leftMargin;
   }

   public float getTopMargin() {
      return this.topMargin;
   }

   public float getRightMargin() {
      return this.rightMargin;
   }

   public float getBottomMargin() {
      return this.bottomMargin;
   }

   public float getTextOffset() {
      return this.textOffset;
   }

   public boolean isCentered() {
      return this.centered;
   }

   public int getAlignment() {
      return this.alignment;
   }

   public AndroidColor getBackgroundColor() {
      return this.backgroundColor;
   }

   public AndroidColor getForegroundColor() {
      return this.foregroundColor;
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

   public int getFontSize() {
      return this.fontSize;
   }

   public int getLayoutDirection() {
      return this.layoutDirection;
   }

   public int getOffset() {
      return this.offset;
   }

   public boolean isWrap() {
      return this.wrap;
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

   public void draw(Canvas canvas, Paint paint, RectF bounds) throws Exception {
      int depth = drawDepth;
      this.context.getState().setProcessTilde(this.useEncoder);
      if (this.type == 26) {
         this.separatorMode = 1;
      }

      if (this.separatorMode == 1) {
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

      this.context.compile(this.data, this.secondaryData);
      this.symbol = SymbologyFactory.create(this.type);
      this.configureSymbol();
      this.buildLayout();
      this.drawContent(canvas, paint, bounds);
      if (Symbology.instances != 0) {
         drawDepth = depth + 1;
      }

   }

   public void setBackgroundColor(AndroidColor backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public void setLabelFont(AndroidFont labelFont) {
      this.labelFont = labelFont;
   }

   public void setData(String data) {
      this.data = data;
   }

   public void setVertical(boolean vertical) {
      this.vertical = vertical;
   }

   public float measureWidth() {
      int totalWidth = this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
      switch(this.fitMode) {
      case 0:
         return this.getContentWidth();
      case 1:
         return UnitConverter.pixelsToCm(this.fontSize, totalWidth);
      case 2:
         return UnitConverter.pixelsToInches(this.fontSize, totalWidth);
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

   public void setModuleWidth(int moduleWidth) {
      this.moduleWidth = moduleWidth;
   }

   public void setForegroundColor(AndroidColor foregroundColor) {
      this.foregroundColor = foregroundColor;
   }

   public void setTextFont(AndroidFont textFont) {
      this.textFont = textFont;
   }

   public void setSecondaryData(String secondaryData) {
      this.secondaryData = secondaryData;
   }

   public void setUseEncoder(boolean useEncoder) {
      this.useEncoder = useEncoder;
   }

   public float measureHeight() {
      int totalHeight = this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
      switch(this.fitMode) {
      case 0:
         return this.getContentHeight();
      case 1:
         return UnitConverter.pixelsToCm(this.fontSize, totalHeight);
      case 2:
         return UnitConverter.pixelsToInches(this.fontSize, totalHeight);
      default:
         return 0.0F;
      }
   }

   public int getType() {
      return this.type;
   }

   public void setMinWidth(float minWidth) {
      this.minWidth = minWidth;
   }

   public void setModuleHeight(int moduleHeight) {
      this.moduleHeight = moduleHeight;
   }

   public void setBorderColor(AndroidColor borderColor) {
      this.borderColor = borderColor;
   }

   public void setFont(AndroidFont font) {
      this.font = font;
   }

   public void setText(String text) {
      if (text != null) {
         this.text = text;
      }
   }

   public void setShowText(boolean showText) {
      this.showText = showText;
   }

   public int getContentWidth() {
      return this.layout.getWidth() + this.layout.shiftX + this.layout.extraWidth;
   }

   public void setMinHeight(float minHeight) {
      this.minHeight = minHeight;
   }

   public void setThickBar(int thickBar) {
      this.thickBar = thickBar;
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

   public void setHasSupplement(boolean hasSupplement) {
      this.hasSupplement = hasSupplement;
   }

   public boolean isVertical() {
      return this.vertical;
   }

   public int getContentHeight() {
      return this.layout.getHeight() + this.layout.shiftY + this.layout.extraHeight;
   }

   public void setInnerPadding(float innerPadding) {
      this.innerPadding = innerPadding;
   }

   public void setQuietZone(int quietZone) {
      this.quietZone = quietZone;
   }

   public void setTextColor(AndroidColor textColor) {
      this.textColor = textColor;
   }

   public void setHasSecondary(boolean hasSecondary) {
      this.hasSecondary = hasSecondary;
   }

   public boolean isUseEncoder() {
      return this.useEncoder;
   }

   public int getModuleWidth() {
      return this.moduleWidth;
   }

   public void setLeftMargin(float leftMargin) {
      this.leftMargin = leftMargin;
   }

   public void setSupplementValue(int supplementValue) {
      this.supplementValue = supplementValue;
   }

   public void setCaptionColor(AndroidColor captionColor) {
      this.captionColor = captionColor;
   }

   public void setCentered(boolean centered) {
      this.centered = centered;
   }

   public int getModuleHeight() {
      return this.moduleHeight;
   }

   public void setTopMargin(float topMargin) {
      this.topMargin = topMargin;
   }

   public void setSupplementCode(int supplementCode) {
      this.supplementCode = supplementCode;
   }

   public void setWrap(boolean wrap) {
      this.wrap = wrap;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public float getRatio() {
      return this.ratio;
   }

   public void setRightMargin(float rightMargin) {
      this.rightMargin = rightMargin;
   }

   public void setSupplementCount(int supplementCount) {
      this.supplementCount = supplementCount;
   }

   public void setShadow(boolean shadow) {
      this.shadow = shadow;
   }

   public int getThickBar() {
      return this.thickBar;
   }

   public char getStartChar() {
      return this.startChar;
   }

   public void setBottomMargin(float bottomMargin) {
      this.bottomMargin = bottomMargin;
   }

   public void setFillMode(int fillMode) {
      this.fillMode = fillMode;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public int getQuietZone() {
      return this.quietZone;
   }

   public char getStopChar() {
      return this.stopChar;
   }

   public void setTextOffset(float textOffset) {
      this.textOffset = textOffset;
   }

   public void setLowerCode(int lowerCode) {
      this.lowerCode = lowerCode;
   }

   public void setAddChecksum(boolean addChecksum) {
      this.addChecksum = addChecksum;
   }

   public boolean isShowText() {
      return this.showText;
   }

   public float getScale() {
      return this.scale;
   }

   public void setRatio(float ratio) {
      this.ratio = ratio;
   }

   public void setUpperCode(int upperCode) {
      this.upperCode = upperCode;
   }

   public void setCaptionVisible(boolean captionVisible) {
      this.captionVisible = captionVisible;
   }

   public boolean isHasSupplement() {
      return this.hasSupplement;
   }

   public int getSupplementValue() {
      return this.supplementValue;
   }

   public void setScale(float scale) {
      this.scale = scale;
   }

   public void setSecondaryCode(int secondaryCode) {
      this.secondaryCode = secondaryCode;
   }

   public void setDrawBorder(boolean drawBorder) {
      this.drawBorder = drawBorder;
   }

   public boolean isAddChecksum() {
      return this.addChecksum;
   }

   public float getLineWidth() {
      return this.lineWidth;
   }

   public void setLineWidth(float lineWidth) {
      this.lineWidth = lineWidth;
   }

   public void setPadding(int padding) {
      this.padding = padding;
   }

   public int getSupplementCode() {
      return this.supplementCode;
   }

   public float getGapX() {
      return this.gapX;
   }

   public void setGapX(float gapX) {
      this.gapX = gapX;
   }

   public void setBarStyle(int barStyle) {
      this.barStyle = barStyle;
   }

   public int getSupplementCount() {
      return this.supplementCount;
   }

   public float getGapY() {
      return this.gapY;
   }

   public void setGapY(float gapY) {
      this.gapY = gapY;
   }

   public void setDataMode(int dataMode) {
      this.dataMode = dataMode;
   }

   public int getFillMode() {
      return this.fillMode;
   }

   public int getOption() {
      return this.option;
   }

   public void setTextHeight(float textHeight) {
      this.textHeight = textHeight;
   }

   public void setSeparatorMode(int separatorMode) {
      this.separatorMode = separatorMode;
   }

   public boolean hasSecondary() {
      return this.hasSecondary;
   }

   public float getTextHeight() {
      return this.textHeight;
   }

   public void setMaxLength(float maxLength) {
      this.maxLength = maxLength;
   }

   public void setSeparatorValue(int separatorValue) {
      this.separatorValue = separatorValue;
   }

   public int getLowerCode() {
      return this.lowerCode;
   }

   public float getMaxLength() {
      return this.maxLength;
   }

   public void setFitMode(int fitMode) {
      this.fitMode = fitMode;
   }

   public int getUpperCode() {
      return this.upperCode;
   }

   public int getSecondaryCode() {
      return this.secondaryCode;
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

   public int getBarStyle() {
      return this.barStyle;
   }

   public void setDensity(int density) {
      this.density = density;
   }

   public int getDataMode() {
      return this.dataMode;
   }

   public void setFontSize(int fontSize) {
      this.fontSize = fontSize;
   }

   public int getSeparatorMode() {
      return this.separatorMode;
   }

   public void setLayoutDirection(int layoutDirection) {
      this.layoutDirection = layoutDirection;
   }

   public int getSeparatorValue() {
      return this.separatorValue;
   }

   public void setOffset(int offset) {
      this.offset = offset;
   }

   public int getFitMode() {
      return this.fitMode;
   }

   public void setColumns(int columns) {
      this.columns = columns > 1 ? columns : 1;
   }

   public float getWidth() {
      return this.width;
   }

   public int getLineCount() {
      return this.lineCount;
   }

   public void setCaptionPosition(int captionPosition) {
      this.captionPosition = captionPosition;
   }

   // Each table entry is XOR-decoded with a five-step rolling key.
   static {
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

      stringTable = table;
   }
}
