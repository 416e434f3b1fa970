/*
 * One rectangle of the cell grid, holding the sizing parameters the encoder gave it; draw fills it
 * at its position plus the block offset (dx, dy).
 */
package com.a.a.a.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class Cell extends Frame
{
  public LayoutState params = null;

  public Cell()
  {
   params = null; 
  }

  public void draw(Canvas canvas, Paint paint, int dx, int dy)
  {
    background.updatePaint(paint);
                 
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(new RectF(getLeft() + dx, getTop() + dy, getLeft() + dx + getWidth(), getTop() + dy + getHeight()), paint); 
  }

    

}
