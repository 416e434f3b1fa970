/*
 * Encodes digit strings in Code 128 set C. toBits makes the digit count even, and extractBits
 * packs each digit pair into one value after the start C code.
 */
package com.syderix.engine.core.symbology.code128;

import com.a.a.a.template.TemplateCompiler;

public class Code128SetC
        extends Code128CodeSet {

    public Code128SetC() {
        super();
        this.typeId = 25;
    }

    @Override
    protected boolean isValidChar(int ch) {
        return (ch >= 48 && ch <= 57);
    }

    @Override
    public final int[] toBits(int[] input) {
        input = TemplateCompiler.stripControl(input);

        // Padding keeps the input pairable: "123" becomes "1230".
        if ((input.length % 2) != 0) {
            // Odd number of digits: pad with a trailing '0'.
            int[] newInput = new int[input.length + 1];

            int digitCount = input.length;
            System.arraycopy(input, 0, newInput, 0, digitCount);

            newInput[digitCount] = 48;

            input = newInput;
        }
        return input;
    }

    @Override
    public final int[] extractBits(TemplateCompiler compiler) {
        int[] input = compiler.getCodes(true);

        // For Type C
        int len = ((input.length + 1) / 2);
        // The output holds one value per digit pair, rounded up for an odd count, plus one slot
        // for the start code.
        int[] output = new int[len + 1];
        output[0] = Code128CodeSet.startC;            // Start C
        for (int i = 0, x = 0, inputLength = input.length; i < inputLength; i += 2, x++) {
            int tens = input[i] - 48;
            int units;

            // A trailing lone digit takes 0 as its units, so "123" yields 12 and 30, the same
            // values that the padding in toBits produces.
            if ((i + 1) < inputLength) {
                units = input[i + 1] - 48;

            } else {
                units = 0;
            }

            output[x + 1] = (tens * 10) + units;
        }

        return output;
    }
}
