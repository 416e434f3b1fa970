/*
 * Encodes text whose codes lie between 0 and 127 as one linear row of layout segments, and also
 * returns the text as a single Symbol for the caption. Input passes through
 * TemplateCompiler.stripControl and is packed by BitPacker. toSymbols sizes the segment array from
 * the packed length, then writes a two-element left guard, the widths from BitPacker.encodeWidths
 * and a two-element right guard, in that order. Each write starts at the index the previous one
 * returned.
 */
package com.syderix.engine.core.symbology.linear;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class AsciiEncoder extends Symbology {
  private static int[] leftPattern  = new int[] { 1, 1 };
  private static int[] rightPattern = new int[] { 1, 1 };
  
  public AsciiEncoder() {
    typeId   = 52;
    twoWidths    = false;
    checksumMode = MODE_OFF;
    startMode    = MODE_ON;
    stopMode     = MODE_OFF;
    textMode     = MODE_ON;
    startChars   = 0;
    stopChars    = 0;
  }
  
  /**
   * The count comes from the packed length: 3 entries give 4 codes, so 32 units of code, (4 + 1) /
   * 2 * 5 = 10 units of blocks and 4 of guards, 46 in all. An odd number of codes is rounded up to
   * a whole block.
   */
  private int computeElementCount(int[] bits) {
    int totalCodes  = bits.length + 1;
    int codeWidth   = totalCodes * 8;
    int blockWidth  = (totalCodes + 1) / 2 * 5;
    int bearerWidth = 2 + 2;
    
    return codeWidth + blockWidth + bearerWidth;
  }
  
  /**
   * The segments array must already hold at least index + pattern.length allocated entries. The
   * returned index is where the next pattern begins.
   */
  private int writePattern(LayoutState[] segments, int index, int[] pattern, boolean invert) {
    int i = 0;
    while (i < pattern.length) {
      // Colour follows the absolute segment index, not the position within pattern, so the guards
      // and the data alternate as one run. Odd indexes get colour 0 and even indexes colour 1.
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
  
  @Override
  protected boolean isValidChar(int c) {
    return (c >= 0 && c <= 127);
  }
  
  @Override
  public final int[] toBits(int[] data) {
    return TemplateCompiler.stripControl(data);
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
    return BitPacker.pack(parser.getCodes(true));
  }
  
  @Override
  public final LayoutState[] toSymbols(int[] bits) {
    int numElements = computeElementCount(bits);
    LayoutState[] segments = new LayoutState[numElements];
    
    int i = 0;
    do {
      segments[i++] = new LayoutState();
    } while (!Itf14Encoder.shortCircuit && i < numElements);
    
    int index = 0;
    index = writePattern(segments, index, leftPattern, false);
    
    int[] blocks = BitPacker.encodeWidths(bits);
    index = writePattern(segments, index, blocks, false);
    
    index = writePattern(segments, index, rightPattern, true);
    
    return segments;
  }
}
