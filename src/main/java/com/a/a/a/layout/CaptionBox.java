/*
 * Sizes, positions and paints the text runs of a barcode drawing. measureText stores each run's
 * pixel size from its role's font. placeText reads that size and the frames of the run's cells to
 * set the run's top-left corner and to grow textBounds, and draw paints each placed run at an
 * offset. The calls must come in that order, because placement needs the measured size and drawing
 * needs the placed corner.
 */
package com.a.a.a.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;

/**
 * Places and draws the human-readable text runs. A run sits under the cells from start to end (all
 * its cells when both are 0), shifted down by its mode; outside runs sit left of their first cell
 * (or right of the last for end digits); the check label goes above the symbol and add-on text
 * above the add-on bars.
 */
class CaptionBox extends Frame
{
  public Symbol[] symbols = null;
  /**
   * Union of the frames of all placed runs; placeText resets it, and it stays null when no run has
   * cells.
   */
  public RectF textBounds = null;
  /**
   * Check labels use bodyFont and all other roles titleFont; a null font leaves the paint's
   * defaults.
   */
  public AndroidFont titleFont = null;
  public AndroidFont bodyFont = null;
  public AndroidColor titleColor = AndroidColor.black;
  public AndroidColor bodyColor = AndroidColor.black;

  private Paint paintFor(Symbol symbol)
  {
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      AndroidFont font = symbol.role() == Symbol.KIND_CHECK ? bodyFont : titleFont;
      if (font != null)
          font.updatePaint(paint);
      return paint;
  }

  /**
   * Height is descent minus a negative ascent, so the full line box; both sizes round up to whole
   * pixels.
   */
  public void measureText()
  {
      if (symbols == null)
          return;
      for (Symbol symbol : symbols)
      {
          Paint paint = paintFor(symbol);
          symbol.setWidth((int) Math.ceil(paint.measureText(symbol.content())));
          symbol.setHeight((int) Math.ceil(paint.descent() - paint.ascent()));
      }
  }

  public void placeText()
  {
      textBounds = null;
      if (symbols == null)
          return;
      for (Symbol symbol : symbols)
      {
          Cell[] cells = symbol.cells;
          if (cells == null || cells.length == 0)
              continue;
          int first = Math.min(symbol.start, cells.length - 1);
          // End is exclusive when it exceeds start: start 2 and end 5 on 8 cells cover cells 2 to
          // 4; otherwise the run reaches the last cell.
          int last = symbol.end > symbol.start ? Math.min(symbol.end, cells.length) - 1 : cells.length - 1;
          if (symbol.start == 0 && symbol.end == 0)
              last = cells.length - 1;
          int top = Integer.MAX_VALUE;
          int bottom = Integer.MIN_VALUE;
          for (Cell cell : cells)
          {
              top = Math.min(top, cell.getTop());
              bottom = Math.max(bottom, cell.getTop() + cell.getHeight());
          }
          int left = cells[first].getLeft();
          int right = cells[last].getLeft() + cells[last].getWidth();
          int x;
          int y;
          int role = symbol.role();
          if (role == Symbol.KIND_CHECK)
          {
              x = (cells[0].getLeft() + cells[cells.length - 1].getLeft() + cells[cells.length - 1].getWidth() - symbol.getWidth()) / 2;
              y = top - symbol.getHeight() - 2;
          }
          else
          {
              if (symbol.outside() && role == Symbol.KIND_END)
                  x = right + 2;
              else if (symbol.outside())
                  x = left - symbol.getWidth() - 2;
              else
                  x = (left + right - symbol.getWidth()) / 2;
              // Bottom 100 with mode 5 gives y 105; a negative mode lifts the text above the cells
              // only when they are not the first run's cells.
              y = cells != symbols[0].cells && symbol.mode < 0 ? top - symbol.getHeight() : bottom + symbol.mode;
          }
          symbol.setLeft(x);
          symbol.setTop(y);
          RectF frame = new RectF(x, y, x + symbol.getWidth(), y + symbol.getHeight());
          if (textBounds == null)
              textBounds = frame;
          else
              textBounds.union(frame);
      }
  }

  public void draw(Canvas canvas, Paint paint, int dx, int dy)
  {
      if (symbols == null)
          return;
      for (Symbol symbol : symbols)
      {
          if (symbol.cells == null || symbol.cells.length == 0)
              continue;
          Paint text = paintFor(symbol);
          (symbol.role() == Symbol.KIND_CHECK ? bodyColor : titleColor).updatePaint(text);
          // Subtracting the negative ascent turns the stored top into a baseline: top 50 with
          // ascent -12 draws at 62.
          canvas.drawText(symbol.content(), dx + symbol.getLeft(), dy + symbol.getTop() - text.ascent(), text);
      }
  }
}
