/*
 * A ring drawn around the margin box, black by default. scaleInsets multiplies the left and right
 * insets by dx and the top and bottom insets by dy.
 */
package com.a.a.a.layout;

import com.onbarcode.barcode.android.AndroidColor;

class Insets extends Frame
{

  public int leftInset;
  public int rightInset;
  public int topInset;
  public int bottomInset;
  
  public Insets()
  {
   
    super(AndroidColor.black); 
	  
    rightInset = 0;
    leftInset = 0;
    topInset = 0;
    bottomInset = 0;
       
  }

  public void scaleInsets(int dx, int dy)
  {
      leftInset *= dx;
      rightInset *= dx;
      topInset *= dy;
      bottomInset *= dy;
  }

}
