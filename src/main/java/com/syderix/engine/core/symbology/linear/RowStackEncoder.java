/*
 * Splits the packed input into stacks and builds a grid of cell values, which writePattern then
 * turns into unit-wide segments row by row. Stack j uses row 4j, and the three rows after it
 * separate it from stack j + 1, so n stacks need 4n - 3 rows. A first pass writes each data row
 * together with the complementary cells of its neighbouring separator rows. A second pass
 * completes the separator rows, and it relies on the padding already placed in the last data row.
 */
package com.syderix.engine.core.symbology.linear;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

/**
 * Stacked symbology: data is split into stacks of segmentsPerRow codes, with three separator rows
 * between stacks.
 */
public class RowStackEncoder extends Symbology {
  
  private static int rowWidthFactor = 49;
  
  private static int oneValue = 1;
  private static int zeroValue;
  /**
   * These are the cell values used in the grid. padValue fills the cells after the end of the last
   * stack, and writePattern gives it the same colour as zeroValue.
   */
  private static int padValue = 2;
  
  private int segmentsPerRow = 2;
  
  public RowStackEncoder() {
    typeId   = 53;
    twoWidths    = false;
    checksumMode = MODE_OFF;
    startMode    = MODE_ON;
    stopMode     = MODE_OFF;
    textMode     = MODE_ON;
    startChars   = 0;
    stopChars    = 0;
  }
  
  /**
   * For 2 segments this is 16 + 5 + 4 = 25. toRows uses the width minus 4, here 21, as the number
   * of code entries each stack consumes.
   */
  private int computeWidth(int segments) {
    int codeWidth   =  segments * 8;
    int blockWidth  = (segments / 2) * 5;
    int bearerWidth = 2 + 2;
    
    return codeWidth + blockWidth + bearerWidth;
  }
  
  private int writePattern(LayoutState[] segments, int index, int[] pattern, boolean separatorRow) {
    int i = 0;
    while (i < pattern.length) {
      if (pattern[i] == 1) {
        segments[index].setColor(0);
        if (Itf14Encoder.shortCircuit)
          segments[index].setColor(1);
      } else {
        segments[index].setColor(1);
      }
      
      segments[index].setScale(1.0f);
      
      if (separatorRow)
        segments[index].setOffset(1.0f);
      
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
  
  // accepts only even values from 2 to 20
  public void setSegmentsPerRow(int segmentsPerRow) {
    if (segmentsPerRow >= 2 && segmentsPerRow <= 20 && segmentsPerRow % 2 == 0)
      this.segmentsPerRow = segmentsPerRow;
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
  public LayoutState[] toSymbols(int[] bits) {
    return null;
  }
  
  @Override
  public LayoutState[][] toRows(int[] data) {
    if (data == null || data.length == 0)
      return null;
    
    int numBits    = data.length + 1;
    // Four data entries with 2 per row give (4 + 1) / 2 = 2 stacks with a remainder of 1. The
    // remainder adds a third stack, so the grid has 9 rows.
    int numStacks  = numBits / segmentsPerRow;
    int numLeftOver = (data.length + 1) % segmentsPerRow;
    
    int addDummy = (numLeftOver != 0) ? 1 : 0;
    if (addDummy != 0)
      numStacks++;
    
    // every stack after the first adds three separator rows
    int numRows = (numStacks * 4) - 3;
    // With 2 segments per row each row holds 1 * 49 + 4 = 53 cells, and with 4 segments it holds
    // 102.
    int rowLength = (segmentsPerRow / 2) * rowWidthFactor + 4;
    int rowWidth = computeWidth(segmentsPerRow);
    
    LayoutState[][] segments = new LayoutState[numRows][rowLength];
    int[][] blocks = new int[numRows][rowLength];
    
    int j = 0;
    do {
      int k = 0;
      do {
        segments[j][k] = new LayoutState();
      } while (!Itf14Encoder.shortCircuit && ++k < segments[j].length);
      
      blocks[j] = new int[rowLength];
    } while (!Itf14Encoder.shortCircuit && ++j < segments.length);
    
    int[] codes = BitPacker.encodeWidths(data);
    
    j = 0;
    do {
      // Only when segmentsPerRow is a multiple of 4 are odd stacks mirrored; the extra stack never
      // is.
      boolean reverse = (segmentsPerRow % 4) == 0 && (j % 2) != 0;
      boolean dummy = reverse && (j == numStacks - 1) && (addDummy != 0);
      
      if (dummy)
        reverse = false;
      
      int index = j * 4;
      // Start markers alternate between stacks: even stacks begin 0, 1 and odd stacks begin 1, 0.
      blocks[index + 0][0] = j % 2 == 0 ? zeroValue : oneValue;
      blocks[index + 0][1] = j % 2 == 0 ? oneValue : zeroValue;
      
      int dx = 2;
      // A partly filled last stack that would be mirrored starts with three marker cells instead
      // of two, moving its data right by one.
      if (dummy) {
        blocks[index + 0][0] = zeroValue;
        blocks[index + 0][1] = zeroValue;
        blocks[index + 0][2] = oneValue;
        
        dx = 3;
      }
      
      int i = 0;
      do {
        if (i >= rowWidth - 4)
          break;
        // Each stack reads the next rowWidth - 4 entries of codes. Indexes past the end are
        // skipped without advancing dx, so the stop markers follow the last data cell directly.
        int code = (rowWidth - 4) * j + i;
        if (code < codes.length) {
          for (int l = 0; l < codes[code]; l++) {
            // reversed stacks are written from the right end of the row
            int dy = reverse ? rowLength - 1 - dx : dx;
            dx++;
            // Every cell written for one code holds code % 2, so consecutive codes alternate. The
            // separator rows above and below get the complement, except above the first stack and
            // below the last.
            blocks[index + 0][dy] = code % 2;
            
            if (j != numStacks - 1)
              blocks[index + 1][dy] = blocks[index + 0][dy] == zeroValue ? oneValue : zeroValue;
            
            if (j != 0)
              blocks[index + -1][dy] = blocks[index + 0][dy] == zeroValue ? oneValue : zeroValue;
            
            int m = code % 42;
            // At these offsets within each group of 42 codes, the separator cell becomes the
            // complement of its neighbour in writing order instead. That neighbour is dy - 1, or
            // dy + 1 on a mirrored stack.
            if (m == 8 || m == 10 || m == 32) {
              int n = reverse ? dy + 1 : dy - 1;
              
              if (j != numStacks - 1)
                blocks[index + 1][dy] = blocks[index + 1][n] == zeroValue ? oneValue : zeroValue;
              
              if (j != 0)
                blocks[index + -1][dy] = blocks[index + -1][n] == zeroValue ? oneValue : zeroValue;
            }
            if (Itf14Encoder.shortCircuit) break;
          }
        }
        i++;
      } while (!Itf14Encoder.shortCircuit);
      
      // Stop markers follow the data, the first taking the opposite colour of the last data cell.
      int last = blocks[index + 0][dx - 1];
      blocks[index + 0][dx++] = last == zeroValue ? oneValue : zeroValue;
      blocks[index + 0][dx++] = last;
      
      // the last stack is padded up to the full row length
      if (j == numStacks - 1) {
        do {
          if (dx >= rowLength)
            break;
          blocks[index + 0][dx] = padValue;
          dx++;
        } while (!Itf14Encoder.shortCircuit);
      }
      
      writePattern(segments[index + 0], 0, blocks[index + 0], false);
      
    } while (!Itf14Encoder.shortCircuit && ++j < numStacks);
    
    j = 0;
    // There is one iteration per gap between stacks. It must run after every data row is filled,
    // because it reads the padding in the following stack's row.
    while (j < numStacks - 1) {
      int dx = 0;
      do {
        // Columns 4 up to rowLength - 5 form the middle band, where the centre separator row
        // alternates 0 and 1 by column parity. The first and last four columns of all three
        // separator rows are set to 0.
        if (dx >= 4 && dx < rowLength - 4) {
          blocks[j * 4 + 2][dx] = dx % 2 == 0 ? zeroValue : oneValue;
          
          // Under padding, this cell and the three to its left in the row just above the next
          // stack are cleared. dx is at least 4 here, so dx - 3 never goes below 1.
          if (blocks[j * 4 + 4 + 0][dx] == padValue) {
            int i = 0;
            do {
              if (i >= 4)
                break;
              blocks[j * 4 + 3][dx - i] = zeroValue;
              i++;
            } while (!Itf14Encoder.shortCircuit);
          }
        } else {
          blocks[j * 4 + 1][dx] = zeroValue;
          blocks[j * 4 + 2][dx] = zeroValue;
          blocks[j * 4 + 3][dx] = zeroValue;
        }
      } while (!Itf14Encoder.shortCircuit && ++dx < rowLength);
      
      writePattern(segments[j * 4 + 1], 0, blocks[j * 4 + 1], true);
      writePattern(segments[j * 4 + 2], 0, blocks[j * 4 + 2], true);
      writePattern(segments[j * 4 + 3], 0, blocks[j * 4 + 3], true);
      j++;
      if (Itf14Encoder.shortCircuit)
        return segments;
    }
    
    return segments;
  }
}
