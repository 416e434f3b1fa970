/*
 * Lays out a five-row variant of the Itf14Encoder settings, inheriting its digit checks and the
 * static shortCircuit flag. Its output comes only from toRows, so toSymbols yields null.
 * ChecksumCalculator.encodeWidths produces widths, MatrixFiller.fillFiveRows places them into a 5
 * x 50 cell grid, and each grid row then becomes 50 unit-wide segments.
 */
package com.syderix.engine.core.symbology.linear;

import com.a.a.a.layout.LayoutState;

public class FiveRowEncoder extends Itf14Encoder {
  
  private static int rowCount = 5;
  
  public FiveRowEncoder() {
    super();
    
    typeId   = 50;
    twoWidths    = false;
    checksumMode = MODE_OFF;
    startMode    = MODE_ON;
    stopMode     = MODE_OFF;
    textMode     = MODE_OFF;
    startChars   = 0;
    stopChars    = 0;
  }
  
  private int writeRowPattern(LayoutState[] segments, int index, int[] pattern, boolean separatorRow) {
    int i = 0;
    while (i < pattern.length) {
      // Each cell becomes one segment of scale 1. A cell value of 1 gives colour 0, and any other
      // value gives colour 1.
      if (pattern[i] == 1) {
        segments[index].setColor(0);
        if (shortCircuit)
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
      if (shortCircuit)
        break;
    }
    
    return index;
  }
  
  @Override
  public LayoutState[] toSymbols(int[] bits) {
    return null;
  }
  
  @Override
  public LayoutState[][] toRows(int[] bits) {
    LayoutState[][]  rows = new LayoutState[rowCount][50];
    int[][] blocks = new int[rowCount][50];
    
    int i = 0;
    do {
      int j = 0;
      do {
        rows[i][j] = new LayoutState();
      } while (!shortCircuit && ++j < rows[i].length);
      
      blocks[i] = new int[50];
    } while (!shortCircuit && ++i < rowCount);
    
    int[] codes = ChecksumCalculator.encodeWidths(bits);
    MatrixFiller.fillFiveRows(blocks, codes);
    
    writeRowPattern(rows[0], 0, blocks[0], false);
    // The three inner rows are written as separator rows and so receive an offset of 1. The outer
    // rows 0 and 4 keep no offset.
    writeRowPattern(rows[1], 0, blocks[1], true);
    writeRowPattern(rows[2], 0, blocks[2], true);
    writeRowPattern(rows[3], 0, blocks[3], true);
    writeRowPattern(rows[4], 0, blocks[4], false);
    
    return rows;
  }
}
