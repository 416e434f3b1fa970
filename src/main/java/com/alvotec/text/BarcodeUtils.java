/*
 * Helpers for int code arrays: toAsciiString turns codes into a String and appendValue grows an
 * array by one element, both reading the shared static traceEnabled flag.
 */
package com.alvotec.text;

import com.syderix.engine.core.symbology.Symbology;

public class BarcodeUtils
{
  public static boolean traceEnabled = false;

  // Keeps only values below 127 and turns them into characters.
  public static String toAsciiString(int[] codes)
  {
    boolean debug = traceEnabled;
    String text = "";

    int i = 0;
    for (;;) {
      if (i >= codes.length) break;
      if (codes[i] < 127) {
        text = text + (char)codes[i];
      }
      if (debug) {
        break;
      }
      i++;
    }
    return text;
  }

  /**
   * Example: appendValue({1, 2}, 9) returns {1, 2, 9} in a new array; the passed array is not
   * modified.
   */
  public static int[] appendValue(int[] values, int value)
  {
    boolean debug = traceEnabled;
    int[] result = new int[values.length + 1];
    result[values.length] = value;

    System.arraycopy(values, 0, result, 0, values.length);
    if (debug) {
      Symbology.instances += 1;
    }
    return result;
  }
}
