/*
 * Validates a 14-digit code and lays it out as one row of 46 segments: a two-element left guard,
 * then the widths from ChecksumCalculator.encodeWidths, then a two-element right guard. toBits
 * keeps the input only when it has exactly 14 codes beginning with '0' or '1', and returns null
 * otherwise. This class also owns the static shortCircuit flag, which AsciiEncoder, Itf13Encoder,
 * RowStackEncoder and the row subclasses read as well.
 */
package com.syderix.engine.core.symbology.linear;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Itf14Encoder extends Symbology {
  private static int[] leftPattern  = new int[] { 1, 1 };
  private static int[] rightPattern = new int[] { 1, 1 };
  
  /**
   * It is static and public, so one value is shared by all encoders. While it is true, the
   * allocation loops and the write loops stop after their first pass.
   */
  public static boolean shortCircuit;
  
  public Itf14Encoder() {
    typeId   = 48;
    twoWidths    = false;
    checksumMode = MODE_OFF;
    startMode    = MODE_ON;
    stopMode     = MODE_OFF;
    textMode     = MODE_ON;
    startChars   = 0;
    stopChars    = 0;
  }
  
  private int writePattern(LayoutState[] segments, int index, int[] pattern, boolean invert) {
    int i = 0;
    while (i < pattern.length) {
      // Colour follows the absolute segment index, so the left guard, the data and the right guard
      // alternate as one run. The returned index is where the next pattern begins.
      if (index % 2 == 1) {
        segments[index].setColor(0);
        if (shortCircuit)
          segments[index].setColor(1);
      } else {
        segments[index].setColor(1);
      }
      
      segments[index].setScale(pattern[i]);
      segments[index].setFixed(false);
      
      index++;
      i++;
      if (shortCircuit)
        break;
    }
    
    return index;
  }
  
  private int elementCount() {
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
    
    // exactly 14 digits, the first one being 0 or 1
    if (codes.length == 14 && (codes[0] == 48 || codes[0] == 49)) {
      digits = new int[14];
      System.arraycopy(codes, 0, digits, 0, 14);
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
  
  @Override
  public int[] decodeBits(int[] bits) {
    return bits;
  }
  
  @Override
  public int[] extractBits(TemplateCompiler parser) {
    return parser.getCodes(true);
  }
  
  /**
   * This method is left overridable. ThreeRowEncoder and FiveRowEncoder replace it with a version
   * that returns null and lay out through toRows instead.
   */
  @Override
  public LayoutState[] toSymbols(int[] bits) {
    int numElements = elementCount();
    LayoutState[] segments = new LayoutState[numElements];
    
    int i = 0;
    do {
      segments[i++] = new LayoutState();
    } while (!shortCircuit && i < numElements);
    
    int index = 0;
    index = writePattern(segments, index, leftPattern, false);
    
    int[] blocks = ChecksumCalculator.encodeWidths(bits);
    index = writePattern(segments, index, blocks, false);
    
    index = writePattern(segments, index, rightPattern, true);
    
    return segments;
  }
}
