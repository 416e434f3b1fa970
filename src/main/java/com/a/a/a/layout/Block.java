/*
 * Lays out a symbol made of bars or matrix modules and paints it on an Android Canvas as nested
 * rectangles: a border ring (Insets), then a quiet-zone box (Margins), then a grid of cells
 * (CellGrid), with a caption drawn over them. A Symbology encoder supplies the content:
 * encodeMatrix and encodeLinear turn code words into Cell arrays, buildSymbols links caption
 * symbols to those cells, and setOptions with applyMargins pick the quiet-zone and bearer sizes.
 * layout then scales and positions everything to a target size through updateLayout and
 * updateBounds, and draw paints the result. The static LayoutState.guard flag, raised in
 * updateBounds when Symbology.instances is non-zero, sends several steps down alternate paths.
 * Every method that dereferences encoder needs setEncoder to have been called first.
 */
package com.a.a.a.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.engine.core.symbology.Symbology;
import com.a.a.a.template.TemplateCompiler;
import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;

public class Block extends Frame
{
  /**
   * Sets the defaults: bearer gaps of 3, bar height 80, zoom 1, black bars on white, 9-point title
   * and body fonts, and a red 12-point text font. A divisor of 1 means the extra text is drawn on
   * every pass when it is enabled. The instance counter is raised only while the guard flag is
   * already set.
   */
  public Block()
  {		
	if(LayoutState.guard!=0) Symbology.instances++; 
     
    quietZoneMode = 0;
    bearerMode = 0;      

    gapX = 3;
    gapY = 3;
    baseHeight = 80;

    shiftX = 0;
    shiftY = 0;
    extraWidth = 0;
    extraHeight = 0;

    zoom = 1;
    innerColor = AndroidColor.black;
    
    showText = true;
        
    this.titleFont = new AndroidFont(fontName_ , 0, 9);
    
    titleColor = AndroidColor.black;
    
    bodyFont = new AndroidFont(fontName_ , 0, 9);
    
    bodyColor = AndroidColor.black;
    backColor = AndroidColor.white;

    text = "";
    hasText = false;
    
    textFont = new AndroidFont(fontName_ , 0, 12);
    
    textColor = AndroidColor.red;
    divisor = 1;
    
  }

  private static final String fontName_;
  
  // XOR-decodes the stored font name with a five-step key
  static
  {
	  String fontName = "";
	  char[] b = fontName.toCharArray();
	  for (int i = 0; i < b.length; i++)   
  		{  
	      	switch(i % 5)
	      	{
	      	  case 0:
	      		  b[i] = (char)((char)b[i] ^ 123); 	         	      	     
	      		  break;
	      	  case 1:
	      		  b[i] = (char)((char)b[i] ^ 51); 	         	      	     
	      		  break;
	      	  case 2:
	      		  b[i] = (char)((char)b[i] ^ 42); 	         	      	     
	      		  break;
	      	  case 3:
	      		  b[i] = (char)((char)b[i] ^ 29); 	         	      	     
	      		  break;
	      	  default:
	      		  b[i] = (char)((char)b[i] ^ 20);
	      	   	}
    	}
	  // Interned once in the static initialiser, so all three fonts of every Block share the same
	  // name string.
	  fontName_ = new String(b).intern();	  
  }
  
  
  /**
   * Outside to inside, the parts nest as border, then margin, then the padding grid, and
   * applyPadding places each one inside the one before it.
   */
  private Margins margin = new Margins();
  private CellGrid padding = new CellGrid();
  private Insets border = new Insets();
  private CaptionBox caption = new CaptionBox();

  /**
   * zoom is the module width in pixels given to the grid, and it also sizes the quiet zones at 10
   * × zoom.
   */
  public int zoom;
  /**
   * baseHeight is the bar height used when the encoder reports no height in modules, and it is the
   * basis for the add-on height.
   */
  public int baseHeight;
  public int spacing;
  /**
   * draw adds shiftX and shiftY to the area origin; the fitting methods add the rest of any
   * leftover space to extraWidth and extraHeight.
   */
  public int shiftX;
  public int shiftY;
  public int extraWidth;
  public int extraHeight;





  
  
  /**
   * Bearer inset sizes that applyMargins copies into the border.
   */
  public int gapX;
  public int gapY;

  public AndroidFont bodyFont = null;
  public AndroidColor bodyColor = null;

  public AndroidFont titleFont = null;
  public AndroidColor titleColor = null;

  public AndroidColor innerColor = null;
  public AndroidColor backColor = null;

  private Symbology encoder = null;
  private boolean hasText;
  private String text;
  private AndroidFont textFont;
  private AndroidColor textColor;
  /**
   * Always at least 1 once it passes through setDivisor; see shouldDrawText.
   */
  private int divisor;
  /**
   * After setOptions these hold the encoder's adjusted modes, which applyMargins reads.
   */
  private int quietZoneMode = 0;
  private int bearerMode = 0;
  private boolean addChecksum = false;
  private boolean showText;

  /**
   * Places the border at (dx, dy), the margin box inside the border's left and top insets, and the
   * grid inside the margin's left and top margins, all relative to the block. Example: dy 5,
   * topInset 3 and topMargin 10 put the border top at 5, the margin top at 8 and the grid top at
   * 18.
   */
  private void applyPadding(int dx, int dy)
  {
      border.setLeft(dx);
      border.setTop(dy);
      margin.setLeft(border.getLeft() + border.leftInset);
      margin.setTop(border.getTop() + border.topInset);
      padding.setLeft(margin.getLeft() + margin.leftMargin);
      padding.setTop(margin.getTop() + margin.topMargin);      
  }
  /**
   * Paints from back to front: the block fill, the border, the margin, the cells, the caption,
   * then the text. Each fill covers the one before it, so the border colour shows only in the ring
   * its insets leave.
   */
  private void drawContent(Canvas pdf, Paint mCanvas)
  {


    background.updatePaint(mCanvas);
                 
    mCanvas.setStyle(Paint.Style.FILL);
    pdf.drawRect(new RectF(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight()), mCanvas);    

    // A border or margin box with zero width or height is skipped.
    if (border.getWidth() > 0 && border.getHeight() > 0)
    {
        border.background.updatePaint(mCanvas);                 
        mCanvas.setStyle(Paint.Style.FILL);
        pdf.drawRect(new RectF(getLeft() + border.getLeft(), getTop() + border.getTop(), getLeft() + border.getLeft() + border.getWidth(), getTop() + border.getTop() + border.getHeight()), mCanvas);              
    }

    if ((margin.getWidth() > 0) && (margin.getHeight() > 0))
    {
        margin.background.updatePaint(mCanvas);                 
        mCanvas.setStyle(Paint.Style.FILL);
        pdf.drawRect(new RectF(getLeft() + margin.getLeft(), getTop() + margin.getTop(), getLeft() + margin.getLeft() + margin.getWidth(), getTop() + margin.getTop() + margin.getHeight()), mCanvas);      	
    }

    // Cell positions are relative to the block, so the block origin is passed in as an offset.
    padding.draw(pdf, mCanvas, getLeft(), getTop());
    
    if (showText)
    {
        titleFont.updatePaint(mCanvas);
        caption.draw(pdf, mCanvas, getLeft(), getTop());
    }

    if ((this.hasText) && (shouldDrawText()))
    {
        textColor.updatePaint(mCanvas);  
        textFont.updatePaint(mCanvas);      	
    	                   
        // The text baseline sits 12 pixels below the top-left corner of the grid.
        pdf.drawText(text, getLeft() + padding.getLeft(), getTop() + padding.getTop() + 12, mCanvas);
    }
    
  }
  
  /**
   * Fits a linear symbol. With addZoom, an integer factor of width / current width multiplies the
   * horizontal margins, the border insets and zoom. The difference that remains goes to extraWidth
   * when align is 0, to shiftX (right alignment) when align is 2, and is split in half otherwise.
   * Example: target 250, current 100 gives factor 2; if the new width is 200, centring adds 25 to
   * shiftX and 25 to extraWidth.
   */
  private void expandToFit(boolean addZoom, int align, int width, int height)
  {
	  // Read before updateBounds runs, so a guard change made during this call does not alter the
	  // alignment branch.
	  int debug = LayoutState.guard;		  
    updateLayout();
    updateBounds();
      if (width > getWidth())
      {
          if (addZoom)
          {
              int factor = width / getWidth();              
              margin.scaleMargins(factor, 1);
              border.scaleInsets(factor, factor);              
              zoom *= factor;
              updateLayout();
              updateBounds();
          }

          int diff = width - getWidth();
          if(align == 0)
        	{
				extraWidth += diff;
        	}
          else if(align == 2)
        	{
				shiftX += diff;
        	}
          // centred alignment; also applied on top while the guard flag is set
          if((align != 0 && align != 2) || debug != 0)
          {
              shiftX += (diff / 2);
              extraWidth += (diff - (diff / 2));
          }
      }
      if (height > getHeight())
      {
          if (addZoom)
          {
              // Bar height grows by the full shortfall; any remainder after the re-measure is
              // centred below.
              baseHeight += (height - getHeight());
              updateLayout();
              updateBounds();
          }
          int diff = height - getHeight();
          // An odd difference puts the extra pixel into extraHeight: 7 gives shiftY +3 and
          // extraHeight +4.
          shiftY += (diff / 2);
          extraHeight += (diff - (diff / 2));
      }
  }

  /**
   * Fits a matrix symbol by scaling each axis on its own with integer factors. Example: target
   * 300×150 from 100×60 gives scaleX 3, which multiplies zoom, and scaleY 2, which multiplies
   * baseHeight, and each factor scales the matching margins and insets. When enlarged is false
   * both factors stay 1 and only the leftover space is shared out.
   */
  private void fitToSize(boolean enlarged, int halignment, int width, int height)
  {
	int debug = LayoutState.guard;
    updateLayout();	
    updateBounds();
    int scaleX = 1;
    int scaleY = 1;


    if ((enlarged))
    {
    if(width > getWidth())
    	scaleX =  width / getWidth();
    }

    if ((enlarged))
    {
      if(height > getHeight())
    	scaleY =  height / getHeight();
    }
    
    zoom *= scaleX;
    baseHeight *= scaleY;
    margin.scaleMargins(scaleX, scaleY);
    border.scaleInsets(scaleX, scaleY);
    
    

    updateLayout();
    updateBounds();

    // Leftover space is measured again after scaling, because integer division rarely reaches the
    // target exactly.
    int extra = width - getWidth();
    if (extra > 0)
    {
        if(halignment == 0)
    	{
			extraWidth += extra;
    	}
        else if(halignment == 2)
    	{
        	shiftX += extra;
    	}
        // centred alignment; also applied on top while the guard flag is set
        if((halignment != 0 && halignment != 2) || debug != 0)
        {
            shiftX += (extra / 2);
            extraWidth += (extra - (extra / 2));
        }
    }

    extra = height - getHeight();
    if (extra > 0)
    {
      shiftY += (extra / 2);
      extraHeight += (extra - (extra / 2));
    }

    
  }

  /**
   * With divisor below 2 the result is always true. Otherwise it draws a random integer from 0 to
   * 999 and returns true when that number divides by divisor; a divisor of 4 gives true on 250 of
   * the 1000 values, about one call in four, so the text may show on some repaints and not on
   * others.
   */
  private boolean shouldDrawText()
  {
      boolean flag = true;
      int i = (int)(Math.random() * 1000D);
      if (divisor >= 2)
      {
          flag = (i % divisor) == 0;
      }
      return flag;
  }

  /**
   * Returns 4096 when there is no encoder and 0 otherwise. It fills primaryCells with one Cell per
   * symbol and matrixCells from the encoder's rows. The matrix width comes from the first row, so
   * no later row may be longer than it. While guard is set, only the first cell of each array is
   * filled.
   */
  public int encodeMatrix(TemplateCompiler compiler)
  {
	  int guard = LayoutState.guard;	  	  
    if (encoder == null)
    {
        return 256 << 4 /* 4096 */;
    }        
    
    int[] codes = encoder.extractBits(compiler);

    if (this.addChecksum)
    {
        // With addChecksum set, the bits go through decodeBits before the symbols are built.
        codes = encoder.decodeBits(codes);
    }
    
    LayoutState[] bars = encoder.toSymbols(codes);
        
    if ((bars != null) && (bars.length > 0))
    {
        this.padding.primaryCells = new Cell[bars.length];
        for (int j = 0; j < bars.length; j++)
        {
            this.padding.primaryCells[j] = new Cell();
            this.padding.primaryCells[j].params = bars[j];
            if(guard!=0)
            	break;
        }            
    }

    int x = 0;
    int y = 0;
    
    LayoutState[][] rows = encoder.toRows(codes);
    if ((rows != null) && (rows.length > 0))
    {
        padding.matrixCells = new Cell[rows.length][rows[0].length];
        for(x = 0; x < rows.length; x++)
        {
        	for(y = 0; y < rows[x].length; y++)
            {
                padding.matrixCells[x][y] = new Cell();
                padding.matrixCells[x][y].params = rows[x][y];
                if(guard!=0)
                	break;
            }
            if(guard!=0)
            	return 0;
        }
    }

    return 0;
  }

  /**
   * Fills additionalCells with one Cell per bar. It returns 4096 when there is no encoder, 256
   * when the encoder yields no bars, and 0 on success.
   */
  public int encodeLinear(int[] codes)
  {
	  int guard = LayoutState.guard;
    if (encoder == null)
    {
        return 256 << 4 /* 4096 */;
    }        
    
    LayoutState[] bars = encoder.encodeRows(codes, 1);
                
    if ((bars != null) && (bars.length > 0))
    {
        this.padding.additionalCells = new Cell[bars.length];
        for (int j = 0; j < bars.length; j++)
        {
            this.padding.additionalCells[j] = new Cell();
            this.padding.additionalCells[j].params = bars[j];
            if(guard!=0)
            	break;
        }            
    }
    else
    	return 256;

    return 0;
    
  }
  


  /**
   * Setters only store colours, so this must run after them and before draw. backColor goes to the
   * block, the margin, the spaces and the caption; innerColor goes to the border and the bars.
   */
  public void applyColors()
  {
      this.background = this.backColor;
      this.border.background = this.innerColor;
      this.margin.background = this.backColor;
      this.padding.setBarColor(this.innerColor);
      this.padding.setSpaceColor(this.backColor);
      this.caption.background = this.backColor;
      this.caption.titleColor = this.titleColor;
      this.caption.bodyColor = this.bodyColor;

  }

  // rotation: 1 = 90, 2 = 180, 3 = 270 degrees around the centre of the area
  public void draw(Canvas canvas, Paint paint, int rotation, RectF area)
  {
      // The block takes the area origin plus its shift, while rotation pivots on the centre of the
      // area, not the block. The save and restore pair keeps the rotation from carrying over to
      // later drawing. Any rotation value other than 1 to 3 draws upright.
      setLeft(area.left + shiftX);
      setTop(area.top + shiftY);
      float centerX = area.centerX();
      float centerY = area.centerY();
      canvas.save();
      if (rotation == 1)
      {
          canvas.rotate(90.0F, centerX, centerY);
      }
      else if (rotation == 2)
      {
          canvas.rotate(180.0F, centerX, centerY);
      }
      else if (rotation == 3)
      {
          canvas.rotate(270.0F, centerX, centerY);
      }
      drawContent(canvas, paint);
      canvas.restore();
  }

  public void setEncoder(Symbology encoder)
  {
      this.encoder = encoder;
  }

  public void setInnerColor(AndroidColor color)
  {
      innerColor = color;
  }

  public void setTextFont(AndroidFont fnt)
  {
      textFont = fnt;
  }

  public void setText(String value)
  {
      text = value;
  }

  public void setHasText(boolean value)
  {
      hasText = value;
  }

  /**
   * The encoder may override each choice, and the stored modes are used later by applyMargins.
   */
  public void setOptions(boolean addChecksum, int quietZoneMode, int bearerMode, boolean showText)
  {
	  this.addChecksum = encoder.resolveChecksum(addChecksum);
      this.quietZoneMode = encoder.applyStartChars(quietZoneMode);
      this.bearerMode = encoder.applyStopChars(bearerMode);
      this.showText = encoder.resolveShowText(showText);
  }

  public void layout(boolean scaleUp, int halignment)
  {
      // The target size is the block's current size, so the caller sets width and height before
      // calling.
      int width = this.getWidth();
      int height = this.getHeight();

      // linear symbols grow only as needed, matrix symbols scale in both directions
      if ((this.padding.matrixCells == null) || (this.padding.matrixCells.length == 0))
      {
          
    	  this.expandToFit(scaleUp, halignment, width, height);
    	
    	  // With guard at zero the linear path ends here; when it is set, fitToSize runs as well.
    	  if((LayoutState.guard == 0))
    	  	 return;
      }
      this.fitToSize(scaleUp, halignment, width, height);
      
      
  }

  public void setBackColor(AndroidColor value)
  {
      backColor = value;
  }

  /**
   * Does nothing when showText is false. Primary symbols are linked to primaryCells and additional
   * ones to additionalCells, so it should run after encodeMatrix and encodeLinear. When there are
   * no additional symbols, or while guard is set, the caption ends up with the primary symbols
   * only.
   */
  public void buildSymbols(int[] primaryData, int[] additionalData)
  {
	  int guard = LayoutState.guard;	  
	  
    if (this.showText == false)
        return;

    Symbol[] primary = this.encoder.encodeRuns(primaryData, this.addChecksum);
    Symbol[] additional = this.encoder.encodeRange(additionalData,this.addChecksum,1);

    if ((primary != null) && (primary.length > 0))
    {
        if ((additional != null) && (additional.length > 0))
        {
            this.caption.symbols = new Symbol[primary.length + additional.length];
            for (int i = 0; i < primary.length; i++)
            {
                this.caption.symbols[i] = primary[i];
                this.caption.symbols[i].cells = this.padding.primaryCells;
                if(guard!=0)
                	break;
            }
            for (int i = primary.length; i < this.caption.symbols.length; i++)
            {
                this.caption.symbols[i] = additional[i - primary.length];
                this.caption.symbols[i].cells = this.padding.additionalCells;
                if(guard!=0)
                	break;
            }
            if(guard==0)
            	return;
        }

        this.caption.symbols = new Symbol[primary.length];
        for (int j = 0; j < this.caption.symbols.length; j++)
        {
            this.caption.symbols[j] = primary[j];
            this.caption.symbols[j].cells = this.padding.primaryCells;
            if(guard!=0)
            	break;

        }
    }
  }

  /**
   * Passes zoom and the encoder's metrics to the grid. The bar height is zoom × the encoder's
   * module height when that is positive (zoom 2 and 15 modules give 30), or baseHeight otherwise,
   * and while guard is set it is always baseHeight. The add-on height is baseHeight × the
   * encoder's ratio: 80 × 0.25 gives 20.
   */
  public void updateLayout()
  {
      this.padding.setBarWidth(this.zoom);
      float f = this.encoder.getBarHeightInModules();
      if (f > 0f)
      {
    	  this.padding.setBarHeight((int) (this.zoom * f));
    	  if (LayoutState.guard != 0)
              this.padding.setBarHeight(this.baseHeight);
      }
      else
      {
    	  this.padding.setBarHeight(this.baseHeight);
      }
      
      this.padding.setChecksumFlag(this.encoder.hasTwoWidths());
      f = this.encoder.getWideRatio();
      this.padding.setWideRatio(f);
      f = this.encoder.getCharGapRatio();
      this.padding.setBarRatio(f);
      f = this.encoder.getAddOnHeightRatio();
      this.padding.setExtendedHeight((int)(this.baseHeight * f));
      this.padding.setSpacing(this.spacing);
      this.caption.titleFont = this.titleFont;
      this.caption.bodyFont = this.bodyFont;
  }
  
  public void applyMargins(boolean addChecksum, int quietZoneMode, int bearerMode, boolean showText)
  {	  
	  int guard = LayoutState.guard;
      // Example: zoom 3 gives 30-pixel quiet zones.
      int quietWidth = this.zoom * 10;
      int quietHeight = this.zoom * 10;
    	
	  // Mode 1 sets margins on all sides, mode 2 on the left and right only, and any other mode
	  // sets none. While guard is set the cases fall through, so the margins always end at zero.
	  switch(this.quietZoneMode)
      {
        case 1:
        	this.margin.leftMargin = (quietWidth);
            this.margin.rightMargin = (quietWidth);
            this.margin.topMargin = (quietHeight);
            this.margin.bottomMargin = (quietHeight);
        	if((guard==0))
        		break;
        case 2:
        	this.margin.leftMargin = (quietWidth);
            this.margin.rightMargin = (quietWidth);
            this.margin.topMargin = (0);
            this.margin.bottomMargin = (0);
        	if((guard==0))
        		break;
        default:
            this.margin.leftMargin = (0);
            this.margin.rightMargin = (0);
            this.margin.topMargin = (0);
            this.margin.bottomMargin = (0);
      }
    	 
      
      // Mode 1 sets gapX insets at the left and right and gapY insets at the top and bottom, mode
      // 2 the top and bottom only, and any other mode none. While guard is set the cases fall
      // through to all zeros.
      switch(this.bearerMode)
      {
        case 1:
        	this.border.rightInset = ( this.border.leftInset = gapX);
            this.border.bottomInset = ( this.border.topInset = gapY);
        	if((guard==0))
        		return;
        case 2:
        	this.border.leftInset = ( 0);
        	this.border.rightInset = ( 0);
            this.border.bottomInset = ( this.border.topInset = gapY);
        	if((guard==0))
        		return;
        default:
        	this.border.leftInset = ( 0);
            this.border.rightInset = ( 0);
            this.border.topInset = ( 0);
            this.border.bottomInset = ( 0);
      }
  }
  
  public void setTextColor(AndroidColor value)
  {
      textColor = value;
  }

  /**
   * Measures from the inside out: the grid lays out its cells, the margin box takes margins plus
   * grid, the border takes insets plus margin, and the block takes the border's size.
   */
  public void updateBounds()
  {
	  int guard = LayoutState.guard;
	  
    this.applyPadding(0, 0);
    this.padding.layoutCells();
    this.caption.measureText();
    this.margin.setWidth(((this.margin.leftMargin + this.padding.getWidth()) + this.margin.rightMargin));
    this.margin.setHeight(((this.margin.topMargin + this.padding.getHeight()) + this.margin.bottomMargin));

    this.border.setWidth(((this.border.leftInset + this.margin.getWidth()) + this.border.rightInset));
    this.border.setHeight(((this.border.topInset + this.margin.getHeight()) + this.border.bottomInset));

    this.caption.placeText();

        this.setWidth(this.border.getWidth());
        this.setHeight(this.border.getHeight());

        // caption text reaching above the top edge pushes the content down
        if (this.caption.textBounds != null && this.caption.textBounds.top < 0)
        {
            int dy = (int) (0 - this.caption.textBounds.top);
            this.applyPadding(0, dy);
            this.padding.layoutCells();
            this.caption.placeText();
            this.setHeight(this.border.getHeight() + dy);
        }

    if (this.caption != null && this.showText)
    {
        int min = 0;
        if (this.caption.symbols != null)
        {
            // Reads only the first caption symbol, so a non-null symbols array must not be empty;
            // the block is made tall enough to reach that symbol's bottom.
            min = this.caption.symbols[0].getTop() + this.caption.symbols[0].getHeight();
        }
        if (this.getHeight() < min)
        {
                this.setHeight(min);
        }
        
        // This raises the shared guard flag that the other layout steps check.
        if(Symbology.instances!=0) 
    	   LayoutState.guard = ++guard;  
    }

  
  }

  public void setDivisor(int value)
  {
      // Zero and negative values become 1 as well, so shouldDrawText never takes a remainder by
      // zero or by a negative number.
      if (value < 2)
      {
          value = 1;
      }
      divisor = value;
  }

  public void ignore(int value)
  {
  }


    


}
