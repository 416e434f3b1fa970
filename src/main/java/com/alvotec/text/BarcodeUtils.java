package com.alvotec.text;

import com.syderix.engine.core.symbology.Symbology;

public class BarcodeUtils
{
  public static boolean traceEnabled = false;

  // Keeps only values below 127 and turns them into characters.
  public static String toAsciiString(int[] bits)
  {
    boolean debug = traceEnabled;
    String str = "";

    int i = 0;
    for (;;) {
      if (i >= bits.length) break;
      if (bits[i] < 127) {
        str = str + (char)bits[i];
      }
      if (debug) {
        break;
      }
      i++;
    }
    return str;
  }

  /**
   * Returns a new array one longer with value last; the input array is not modified.
   */
  public static int[] appendValue(int[] values, int value)
  {
    boolean debug = traceEnabled;
    int[] arrayOfInt = new int[values.length + 1];
    arrayOfInt[values.length] = value;

    System.arraycopy(values, 0, arrayOfInt, 0, values.length);
    if (debug) {
      Symbology.instances += 1;
    }
    return arrayOfInt;
  }
}
