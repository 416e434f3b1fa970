/*
 * Variant of EanEncoder whose input holds six main digits, a separator code and five add-on
 * digits, twelve codes in all; toBits checks that shape and encodeRows passes it on as text to
 * encodeSupplement5.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.a.a.a.layout.LayoutState;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class EanFiveDigitAddOnEncoder extends EanEncoder
{
  private static int addOnLength;
  private static int prefixLength;

  public EanFiveDigitAddOnEncoder()
  {
    this.typeId = 45;

    this.hasAddOn = true;
  }

  @Override
  public final int[] toBits(int[] inputBits)
  {
    inputBits = TemplateCompiler.filterCodes(inputBits, 2752514);

    // Expected layout: main digits, separator code, add-on digits.
    if ((inputBits.length == prefixLength + 1 + addOnLength) && (inputBits[prefixLength] == 2752514))
    {
      int[] result = new int[prefixLength + 1 + addOnLength];
      System.arraycopy(inputBits, 0, result, 0, prefixLength + 1 + addOnLength);
      return result;
    }

    return null;
  }

  @Override
  public LayoutState[] encodeRows(int[] inputBits, int row)
  {
    // toAsciiString drops codes of 127 or more, so the separator falls out and an eleven-character
    // digit string is passed on.
    return encodeSupplement5(BarcodeUtils.toAsciiString(inputBits));
  }

  static
  {
    prefixLength = 6;

    addOnLength = 5;
  }
}
