/*
 * Writes an EAN-13 symbol with a five-digit add-on under typeId 12. toBits keeps its input only
 * when TemplateCompiler.filterCodes returns 18 values with 2752514 at index 12, which is twelve
 * digits, that marker and five add-on digits; otherwise it returns null. encodeRows lays out only
 * the add-on, passing its values as text to encodeSupplement5.
 */
package com.syderix.toolkit.core.encoder.ean;

import java.util.Arrays;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;

public class Ean13Supplement5Writer extends Ean13Writer {

    private static int mainDigitCount = 12;
    private static int supplementDigitCount = 5;

    {
        typeId = 12;

        hasAddOn = true;
    }

    public Ean13Supplement5Writer() { }

    @Override
    public final int[] toBits(int[] data) {
        int[] bits = TemplateCompiler.filterCodes(data, 2752514);

        return (bits.length == mainDigitCount + 1 + supplementDigitCount) && (bits[mainDigitCount] == 2752514) ?
                Arrays.copyOf(bits, mainDigitCount + 1 + supplementDigitCount) :
                null;
    }

    @Override
    public LayoutState[] encodeRows(int[] digitVals, int rows) {
        return encodeSupplement5(BarcodeUtils.toAsciiString(digitVals));
    }
}
