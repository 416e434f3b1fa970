/*
 * Encodes input entirely in Code 128 set B, where extractBits places the start B code before the
 * character values.
 */
package com.syderix.engine.core.symbology.code128;

import com.a.a.a.template.TemplateCompiler;

public class Code128SetB
        extends Code128CodeSet {

    public Code128SetB() {
        super();
        this.typeId = 24;
    }

    @Override
    protected boolean isValidChar(int ch) {
        return (ch >= 32 && ch <= 127);
    }

    @Override
    public final int[] toBits(int[] input) {
        return TemplateCompiler.stripControl(input);
    }

    @Override
    public final int[] extractBits(TemplateCompiler compiler) {
        int[] input = compiler.getCodes(true);
        int[] output = new int[input.length + 1];

        output[0] = Code128CodeSet.startB;            // Start B

        for (int i = 0, len = input.length; i < len; i++) {
            // Set B values are the code minus 32, so 'a' (97) becomes 65 and space (32) becomes 0.
            output[i + 1] = input[i] - 32;
        }

        return output;
    }
}
