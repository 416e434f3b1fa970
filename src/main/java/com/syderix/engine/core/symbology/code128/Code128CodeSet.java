/*
 * Turns Code128Encoder's value sequence into bars. extractBits gets the values with the start code
 * first, and decodeBits appends the check value. toSymbols replaces each value by its six widths
 * from the table and then appends the seven-width stop pattern. Widths are module counts because
 * twoWidths is off. Colours alternate starting with a bar, so each six-width value ends on a space
 * and the next one starts cleanly with a bar.
 */
package com.syderix.engine.core.symbology.code128;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;
import com.syderix.engine.core.symbology.Symbology;

/**
 * Code 128 (type 22, automatic code set choice); the fixed-set types extend it. Values are turned
 * into bars with the standard 107-pattern table, after a modulo 103 check value.
 */
public class Code128CodeSet extends Symbology {
    public static int shift = 98;
    public static int switchToC = 99;
    public static int switchToB = 100;
    public static int switchToA = 101;
    public static int fnc1 = 102;
    public static int startA = 103;
    public static int startB = 104;
    public static int startC = 105;

    // module widths of values 0 to 105, then the stop pattern
    private static final int[][] patterns = {
        {2, 1, 2, 2, 2, 2}, {2, 2, 2, 1, 2, 2}, {2, 2, 2, 2, 2, 1}, {1, 2, 1, 2, 2, 3}, {1, 2, 1, 3, 2, 2},
        {1, 3, 1, 2, 2, 2}, {1, 2, 2, 2, 1, 3}, {1, 2, 2, 3, 1, 2}, {1, 3, 2, 2, 1, 2}, {2, 2, 1, 2, 1, 3},
        {2, 2, 1, 3, 1, 2}, {2, 3, 1, 2, 1, 2}, {1, 1, 2, 2, 3, 2}, {1, 2, 2, 1, 3, 2}, {1, 2, 2, 2, 3, 1},
        {1, 1, 3, 2, 2, 2}, {1, 2, 3, 1, 2, 2}, {1, 2, 3, 2, 2, 1}, {2, 2, 3, 2, 1, 1}, {2, 2, 1, 1, 3, 2},
        {2, 2, 1, 2, 3, 1}, {2, 1, 3, 2, 1, 2}, {2, 2, 3, 1, 1, 2}, {3, 1, 2, 1, 3, 1}, {3, 1, 1, 2, 2, 2},
        {3, 2, 1, 1, 2, 2}, {3, 2, 1, 2, 2, 1}, {3, 1, 2, 2, 1, 2}, {3, 2, 2, 1, 1, 2}, {3, 2, 2, 2, 1, 1},
        {2, 1, 2, 1, 2, 3}, {2, 1, 2, 3, 2, 1}, {2, 3, 2, 1, 2, 1}, {1, 1, 1, 3, 2, 3}, {1, 3, 1, 1, 2, 3},
        {1, 3, 1, 3, 2, 1}, {1, 1, 2, 3, 1, 3}, {1, 3, 2, 1, 1, 3}, {1, 3, 2, 3, 1, 1}, {2, 1, 1, 3, 1, 3},
        {2, 3, 1, 1, 1, 3}, {2, 3, 1, 3, 1, 1}, {1, 1, 2, 1, 3, 3}, {1, 1, 2, 3, 3, 1}, {1, 3, 2, 1, 3, 1},
        {1, 1, 3, 1, 2, 3}, {1, 1, 3, 3, 2, 1}, {1, 3, 3, 1, 2, 1}, {3, 1, 3, 1, 2, 1}, {2, 1, 1, 3, 3, 1},
        {2, 3, 1, 1, 3, 1}, {2, 1, 3, 1, 1, 3}, {2, 1, 3, 3, 1, 1}, {2, 1, 3, 1, 3, 1}, {3, 1, 1, 1, 2, 3},
        {3, 1, 1, 3, 2, 1}, {3, 3, 1, 1, 2, 1}, {3, 1, 2, 1, 1, 3}, {3, 1, 2, 3, 1, 1}, {3, 3, 2, 1, 1, 1},
        {3, 1, 4, 1, 1, 1}, {2, 2, 1, 4, 1, 1}, {4, 3, 1, 1, 1, 1}, {1, 1, 1, 2, 2, 4}, {1, 1, 1, 4, 2, 2},
        {1, 2, 1, 1, 2, 4}, {1, 2, 1, 4, 2, 1}, {1, 4, 1, 1, 2, 2}, {1, 4, 1, 2, 2, 1}, {1, 1, 2, 2, 1, 4},
        {1, 1, 2, 4, 1, 2}, {1, 2, 2, 1, 1, 4}, {1, 2, 2, 4, 1, 1}, {1, 4, 2, 1, 1, 2}, {1, 4, 2, 2, 1, 1},
        {2, 4, 1, 2, 1, 1}, {2, 2, 1, 1, 1, 4}, {4, 1, 3, 1, 1, 1}, {2, 4, 1, 1, 1, 2}, {1, 3, 4, 1, 1, 1},
        {1, 1, 1, 2, 4, 2}, {1, 2, 1, 1, 4, 2}, {1, 2, 1, 2, 4, 1}, {1, 1, 4, 2, 1, 2}, {1, 2, 4, 1, 1, 2},
        {1, 2, 4, 2, 1, 1}, {4, 1, 1, 2, 1, 2}, {4, 2, 1, 1, 1, 2}, {4, 2, 1, 2, 1, 1}, {2, 1, 2, 1, 4, 1},
        {2, 1, 4, 1, 2, 1}, {4, 1, 2, 1, 2, 1}, {1, 1, 1, 1, 4, 3}, {1, 1, 1, 3, 4, 1}, {1, 3, 1, 1, 4, 1},
        {1, 1, 4, 1, 1, 3}, {1, 1, 4, 3, 1, 1}, {4, 1, 1, 1, 1, 3}, {4, 1, 1, 3, 1, 1}, {1, 1, 3, 1, 4, 1},
        {1, 1, 4, 1, 3, 1}, {3, 1, 1, 1, 4, 1}, {4, 1, 1, 1, 3, 1}, {2, 1, 1, 4, 1, 2}, {2, 1, 1, 2, 1, 4},
        {2, 1, 1, 2, 3, 2}, {2, 3, 3, 1, 1, 1, 2}};

    public Code128CodeSet() {
        this.typeId = 22;
        this.twoWidths = false;
        this.checksumMode = MODE_FORCE;
        this.startMode = this.stopMode = this.textMode = MODE_ON;
        this.startChars = 2;
        this.stopChars = 0;
    }

    @Override
    protected boolean isValidChar(int ch) {
        // Accepts all 7-bit ASCII, 0 to 127 inclusive; choosing the code set is left to
        // Code128Encoder.
        return ch >= 0 && ch <= 127;
    }

    @Override
    public int[] toBits(int[] input) {
        return TemplateCompiler.stripControl(input);
    }

    @Override
    public int[] extractBits(TemplateCompiler compiler) {
        // Code39Extended calls the same encoder with the flag set to true.
        return Code128Encoder.encodeSymbols(compiler.getCodes(true), false);
    }

    // appends the modulo 103 check value
    @Override
    public int[] decodeBits(int[] values) {
        // The start code has weight 1 and each later value is weighted by its position. For [104,
        // 33, 34] that gives 104 + 33 + 2 × 34 = 205, and 205 % 103 = 102 is appended. An empty
        // array throws on values[0].
        int sum = values[0];
        for (int i = 1; i < values.length; i++) {
            sum += i * values[i];
        }
        return BarcodeUtils.appendValue(values, sum % 103);
    }

    @Override
    public Symbol[] encodeRuns(int[] input, boolean withChecksum) {
        Symbol[] symbols = {new Symbol()};
        symbols[0].text = BarcodeUtils.toAsciiString(input);
        symbols[0].mode = this.textOffset;
        return symbols;
    }

    @Override
    public LayoutState[] toSymbols(int[] values) {
        // The first pass only sizes the array: each value's pattern length plus the stop pattern's
        // seven widths.
        int count = 0;
        for (int value : values) {
            count += patterns[value].length;
        }
        LayoutState[] states = new LayoutState[count + patterns[106].length];
        int index = 0;
        // The loop runs one step past the values, and that extra step draws the stop pattern at
        // index 106.
        for (int i = 0; i <= values.length; i++) {
            int[] pattern = patterns[i < values.length ? values[i] : 106];
            for (int j = 0; j < pattern.length; j++, index++) {
                states[index] = new LayoutState();
                // The colour restarts at bar for every pattern, which keeps bars and spaces
                // alternating only because every value pattern has an even number of widths.
                states[index].setColor(j % 2);
                // Scale is the module count: {2, 1, 2, 2, 2, 2} gives a 2-module bar, then a
                // 1-module space, and so on, 11 modules in all.
                states[index].setScale(pattern[j]);
            }
        }
        return states;
    }
}
