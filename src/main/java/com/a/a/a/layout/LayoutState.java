/*
 * Holds the sizing parameters for one cell: colour, size, scale, fixed flag, offset and a size
 * mode. setRatioSize, setFixedSize and setScaledSize each store the size along with mode 2, 3 or
 * 4. setSize changes only the size and keeps the current mode. The class also holds the
 * process-wide static guard that Block reads and raises.
 */
package com.a.a.a.layout;

public class LayoutState
{
  // shared flag; while it is non-zero several layout steps take their alternate paths
  public static int guard = 0;	
  public LayoutState()
  {  
  }
  
  private int color = 0;
  private int sizeMode = 0; 
  private float scale = 1;
  private float size = (float)1;
  private boolean fixed = false;
  private float offset = 0;
    
  public int getColor()
  {
	  return color;
  }

  public void setFixedSize(float dots)
  {
      sizeMode = 3;
      size = dots;
  }

  public void setColor(int color)
  {
      this.color = color;
  }
  
  public void setFixed(boolean fixed)
  {
      this.fixed = fixed;
  }
  
  public int getSizeMode()
  {
    return sizeMode;
  }

  public void setScaledSize(float dotsPerModule)
  {
      sizeMode = 4;
      size = dotsPerModule;
  }

  public void setSizeMode(int mode)
  {
      sizeMode = mode;
  }  
  
  public float getScale()
  {
   return scale;  
  }

  public void setRatioSize(float ratio)
  {
      sizeMode = 2;
      size = ratio;
  }
  
  public float getSize()
  {
   return size;  
  }

  public void setScale(float scale)
  {
      this.scale = scale;
  }  
  
  /**
   * Unlike the three mode setters above, this leaves sizeMode as it is.
   */
  public void setSize(float size)
  {
      this.size = size;
  }  
  
  public boolean isFixed()
  {
   return fixed;  
  }

  public float getOffset()
  {
	  return offset;
  }

  public void setOffset(float value)
  {
      offset = value;
  }
  

  
}
