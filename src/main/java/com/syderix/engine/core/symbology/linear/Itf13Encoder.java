/*
 * Validates a 13-digit code and lays it out as one row of 46 segments: a two-element left guard,
 * then the widths from ModeEncoder.encodeWidths, then a two-element right guard. toBits keeps the
 * input only when it has exactly 13 codes beginning with '0' or '1', and returns null otherwise.
 * extractBits passes the parser codes through without packing them. The flag set through
 * setFillMode is handed to ModeEncoder on each layout.
 */
package com.syderix.engine.core.symbology.linear;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Itf13Encoder extends Symbology {
  private static int[] leftPattern  = new int[] { 1, 1 };
  private static int[] rightPattern = new int[] { 1, 1 };
  
  /**
   * It is false after construction and is read only in toSymbols.
   */
  private boolean fillMode;
  
  public Itf13Encoder() {
    typeId   = 51;
    twoWidths    = false;
    checksumMode = MODE_OFF;
    startMode    = MODE_ON;
    stopMode     = MODE_OFF;
    textMode     = MODE_ON;
    startChars   = 0;
    stopChars    = 0;
    fillMode     = false;
  }
  
  private int writePattern(LayoutState[] segments, int index, int[] pattern, boolean invert) {
    int i = 0;
    while (i < pattern.length) {
      // Colour follows the absolute segment index, so alternation carries on from one pattern call
      // to the next. Odd indexes get colour 0.
      if (index % 2 == 1) {
        segments[index].setColor(0);
        if (Itf14Encoder.shortCircuit)
          segments[index].setColor(1);
      } else {
        segments[index].setColor(1);
      }
      
      segments[index].setScale(pattern[i]);
      segments[index].setFixed(false);
      
      index++;
      i++;
      if (Itf14Encoder.shortCircuit)
        break;
    }
    
    return index;
  }
  
  private int elementCount() {
    // The size is fixed, so the four guard elements plus the ModeEncoder widths must fit in 46
    // entries.
    return 46;
  }
  
  @Override
  protected boolean isValidChar(int c) {
    // Only the ASCII digits '0' to '9' are accepted.
    return (c >= 48 && c <= 57);
  }
  
  @Override
  public final int[] toBits(int[] data) {
    int[] codes = TemplateCompiler.stripControl(data);
    int[] digits;
    
    // exactly 13 digits, the first one being 0 or 1
    if (codes.length == 13 && (codes[0] == 48 || codes[0] == 49)) {
      digits = new int[13];
      // The digits go into a fresh array, so the result does not share storage with the stripped
      // codes.
      System.arraycopy(codes, 0, digits, 0, 13);
    } else {
      digits = null;
    }
    
    return digits;
  }
  
  @Override
  public Symbol[] encodeRuns(int[] data, boolean withChecksum) {
    Symbol symbols[] = new Symbol[1];
    symbols[0] = new Symbol();
    
    if (withChecksum && showCheckDigit)
      decodeBits(data);
    
    symbols[0].text = BarcodeUtils.toAsciiString(data);
    symbols[0].mode = textOffset;
    
    return symbols;
  }
  
  public void setFillMode(boolean fill) {
    this.fillMode = fill;
  }
  
  @Override
  public int[] decodeBits(int[] bits) {
    return bits;
  }
  
  @Override
  public int[] extractBits(TemplateCompiler parser) {
    return parser.getCodes(true);
  }
  
  @Override
  public final LayoutState[] toSymbols(int[] bits) {
    int numElements = elementCount();
    LayoutState[] segments = new LayoutState[numElements];
    
    int i = 0;
    do {
      segments[i++] = new LayoutState();
    } while (!Itf14Encoder.shortCircuit && i < numElements);
    
    int index = 0;
    index = writePattern(segments, index, leftPattern, false);
    
    int[] blocks = ModeEncoder.encodeWidths(bits, fillMode);
    index = writePattern(segments, index, blocks, false);
    
    index = writePattern(segments, index, rightPattern, true);
    
    return segments;
  }
}
