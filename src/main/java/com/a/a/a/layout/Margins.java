/*
 * White frame with four margins that start at zero; scaleMargins multiplies left and right by dx,
 * and top and bottom by dy.
 */
package com.a.a.a.layout;

import com.onbarcode.barcode.android.AndroidColor;

class Margins extends Frame
{

  public int leftMargin;
  public int rightMargin;
  public int topMargin;
  public int bottomMargin;

  public Margins()
  {
    super(AndroidColor.white);

    leftMargin = 0;
    rightMargin = 0;
    topMargin = 0;
    bottomMargin = 0;
  }

  public void scaleMargins(int dx, int dy)
  {
      leftMargin *= dx;
      rightMargin *= dx;
      topMargin *= dy;
      bottomMargin *= dy;
  }

}
