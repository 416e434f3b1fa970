/*
 * Writes an EAN-13 symbol with a two-digit add-on under typeId 11. toBits keeps its input only
 * when TemplateCompiler.filterCodes returns 15 values with 2752513 at index 12, which is twelve
 * digits, that marker and two add-on digits; otherwise it returns null. encodeRows lays out only
 * the add-on, passing its values as text to encodeSupplement2.
 */
package com.syderix.toolkit.core.encoder.ean;

import java.util.Arrays;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;

public class Ean13Supplement2Writer extends Ean13Writer {

    private static int mainDigitCount = 12;
    private static int supplementDigitCount = 2;

    {
        typeId = 11;

        hasAddOn = true;
    }

    public Ean13Supplement2Writer() { }

    @Override
    public final int[] toBits(int[] data) {
        int[] bits = TemplateCompiler.filterCodes(data, 2752513);

        return (bits.length == mainDigitCount + 1 + supplementDigitCount) && (bits[mainDigitCount] == 2752513) ?
                Arrays.copyOf(bits, mainDigitCount + 1 + supplementDigitCount) :
                null;
    }

    @Override
    public LayoutState[] encodeRows(int[] digitBits, int rows) {
        return encodeSupplement2(BarcodeUtils.toAsciiString(digitBits));
    }
}
