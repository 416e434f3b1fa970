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

  public void draw(Canvas pdf, Paint mCanvas, int dx, int dy)
  {
    background.updatePaint(mCanvas);
                 
    mCanvas.setStyle(Paint.Style.FILL);
    pdf.drawRect(new RectF(getLeft() + dx, getTop() + dy, getLeft() + dx + getWidth(), getTop() + dy + getHeight()), mCanvas); 
  }

    

}
