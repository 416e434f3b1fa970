/*
 * A filled rectangle that every layout part builds on. Bounds are stored as a float RectF but read
 * back as truncated ints, so 2.7 reads as 2. setLeft and setTop move the rectangle and keep its
 * size, while setWidth and setHeight move only the right or bottom edge and keep the origin.
 */
package com.a.a.a.layout;

import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;

class Frame
{
  private RectF bounds = null; 
  public AndroidColor background = null;

  public Frame()
  { 
	  bounds = new RectF(0, 0, 0, 0); 	  	  
    background = AndroidColor.white;    
  }


  public Frame(AndroidColor initBack)
  {   bounds = new RectF(0, 0, 0, 0);     
    background = initBack;    
  }  

  public int getLeft()
  {
	return (int)bounds.left;
  }

  public void setLeft(float x)
  {
	// Example: left 10 and width 30, then setLeft(5), give the span 5 to 35.
	float w = bounds.width();
    bounds.left = x;
    bounds.right = x + w;
  }

  public void setLeft(int x)
  {
	float w = bounds.width();
    bounds.left = x;
    bounds.right = x + w;
  }
  
  public int getTop()
  {
	return (int)bounds.top;    
  }

  public void setTop(float y)
  {
    float h = bounds.height();
    bounds.top = y;
    bounds.bottom = y + h;
  }

  public void setTop(int y)
  {
    float h = bounds.height();
    bounds.top = y;
    bounds.bottom = y + h;
  }

  public int getWidth()
  {
      return (int)bounds.width();
  }

  public void setWidth(int w)
  {
	float x = bounds.left;  
	bounds.right = x + w;
  }

  public int getHeight()
  {
      return (int)bounds.height();
  }

  public void setHeight(int h)
  {
	float y = bounds.top;
	bounds.bottom = y + h;
  }


}
