/*
 * Positions the barcode cells relative to this frame's left and top, then paints them. layoutCells
 * must run before draw, because draw reads the cell bounds and the frame size that layoutCells
 * sets. A non-empty matrixCells takes priority: in both layout and drawing the two linear arrays
 * are then ignored. Otherwise primaryCells fill the full bar height, and additionalCells follow
 * after spacing in a lower band extendedHeight tall. Painting fills the whole frame with
 * spaceColor first, then draws only the cells whose colour is 0, in barColor.
 */
package com.a.a.a.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;

/**
 * Lays the bars, spaces and modules out as cells in block coordinates and paints them. Widths are
 * in units of X (barWidth): with the checksum flag the symbology has two widths and any scale above
 * 1 is wide, wideRatio X, otherwise the scale is a module count. A fixed element is followed

 * by an inter-character gap of barRatio X. Heights follow the size mode: 2 centred, 3 top, 4 bottom
 * part of the bar height, any other the full height.
 */
class CellGrid extends Frame
{
  public Cell[] primaryCells = null;
  public Cell[] additionalCells = null;
  public Cell[][] matrixCells = null;

  private int barWidth = 1;
  private int barHeight = 1;
  private int extendedHeight = 1;
  private int spacing = 0;
  private boolean twoWidths = true;
  private float wideRatio = 2.0F;
  private float barRatio = 1.0F;
  private AndroidColor barColor = AndroidColor.black;
  private AndroidColor spaceColor = AndroidColor.white;

  public void setBarWidth(int value) { barWidth = value; }
  public void setBarHeight(int value) { barHeight = value; }
  public void setExtendedHeight(int value) { extendedHeight = value; }
  public void setSpacing(int value) { spacing = value; }
  public void setChecksumFlag(boolean value) { twoWidths = value; }
  public void setWideRatio(float value) { wideRatio = value; }
  public void setBarRatio(float value) { barRatio = value; }
  public void setBarColor(AndroidColor value) { barColor = value; }
  public void setSpaceColor(AndroidColor value) { spaceColor = value; }

  /**
   * Turns a cell's scale into pixels. Example with barWidth 3: in a two-width grid, a scale of 2
   * gives round(3 × 2.0) = 6 and a scale of 1 gives 3. Otherwise the scale is a module count, so a
   * scale of 4 gives 12 and a scale of 0 gives no width at all.
   */
  private int widthOf(LayoutState state)
  {
      float scale = state.getScale();
      if (twoWidths && scale > 1)
          scale = wideRatio;
      return Math.round(barWidth * scale);
  }

  private void place(Cell cell, int x, int y, int w, int h)
  {
      // Cell bounds are stored with the frame's left and top already added, as they stand when
      // this call runs.
      cell.setLeft(getLeft() + x);
      cell.setTop(getTop() + y);
      cell.setWidth(w);
      cell.setHeight(h);
  }

  // lays a row of bars into a band of the given height starting at y; returns the end x
  private int layoutRow(Cell[] cells, int x, int y, int height)
  {
      for (Cell cell : cells)
      {
          LayoutState state = cell.params;
          int w = widthOf(state);
          // The band height is multiplied by the cell's size fraction: height 50 and size 0.6 give
          // 30. Mode 2 then moves the cell down by (50 − 30) / 2 = 10 to centre it, and mode 4
          // moves it down by 20 so it sits at the bottom.
          int h = Math.round(height * state.getSize());
          int mode = state.getSizeMode();
          if (mode == 2)
              place(cell, x, y + (height - h) / 2, w, h);
          else if (mode == 3)
              place(cell, x, y, w, h);
          else if (mode == 4)
              place(cell, x, y + height - h, w, h);
          else
              place(cell, x, y, w, height);
          x += w;
          // The gap moves x forward but gets no cell of its own, so it shows in the background
          // colour when drawn.
          if (state.isFixed())
              x += Math.round(barRatio * barWidth);
      }
      return x;
  }

  public void layoutCells()
  {
      if (matrixCells != null && matrixCells.length > 0)
      {
          int y = 0;
          int width = 0;
          for (Cell[] row : matrixCells)
          {
              // Row height comes from the first cell's offset: an offset of 1.5 with barWidth 4
              // gives round(6) = 6 pixels. With no positive offset, two-width grids use rows
              // barWidth high and the others use barHeight.
              float offset = row[0].params.getOffset();
              int h = offset > 0 ? Math.round(barWidth * offset) : (twoWidths ? barWidth : barHeight);
              int x = 0;
              for (Cell cell : row)
              {
                  int w = widthOf(cell.params);
                  place(cell, x, y, w, h);
                  x += w;
              }
              // Rows may differ in length, so the frame is as wide as its widest row.
              width = Math.max(width, x);
              y += h;
          }
          setWidth(width);
          setHeight(y);
          return;
      }
      int x = 0;
      if (primaryCells != null)
          x = layoutRow(primaryCells, 0, 0, barHeight);
      // The extra band starts spacing pixels after the last primary cell and shares the main bars'
      // bottom edge, because its top is barHeight − extendedHeight. For example, barHeight 60 and
      // extendedHeight 45 place it from y 15 to 60.
      if (additionalCells != null && additionalCells.length > 0)
          x = layoutRow(additionalCells, x + spacing, barHeight - extendedHeight, extendedHeight);
      setWidth(x);
      // The frame height stays barHeight whether or not the extra band exists.
      setHeight(barHeight);
  }

  private void drawCells(Canvas canvas, Paint paint, Cell[] cells, int dx, int dy)
  {
      if (cells == null)
          return;
      for (Cell cell : cells)
      {
          // Only colour 0 cells are painted, because the background rectangle has already filled
          // every space with spaceColor.
          if (cell.params.getColor() == 0)
          {
              // Each bar's background is overwritten with barColor on every draw, so a colour set
              // on the cell beforehand does not survive painting.
              cell.background = barColor;
              cell.draw(canvas, paint, dx, dy);
          }
      }
  }

  public void draw(Canvas canvas, Paint paint, int dx, int dy)
  {
      // The fill must come first so that the bars drawn afterwards sit on top of it.
      spaceColor.updatePaint(paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(new RectF(dx + getLeft(), dy + getTop(), dx + getLeft() + getWidth(), dy + getTop() + getHeight()), paint);
      if (matrixCells != null && matrixCells.length > 0)
      {
          for (Cell[] row : matrixCells)
              drawCells(canvas, paint, row, dx, dy);
          return;
      }
      drawCells(canvas, paint, primaryCells, dx, dy);
      drawCells(canvas, paint, additionalCells, dx, dy);
  }
}
