/*
 * Encodes input entirely in Code 128 set A. toBits passes the codes through
 * TemplateCompiler.stripControl, and extractBits puts the start A code first and then maps each
 * character to its set A value.
 */
package com.syderix.engine.core.symbology.code128;

import com.a.a.a.template.TemplateCompiler;

public class Code128SetA
        extends Code128CodeSet {

    public Code128SetA() {
        super();
        this.typeId = 23;
    }

    @Override
    protected boolean isValidChar(int ch) {
        return (ch >= 0 && ch <= 95);
    }

    @Override
    public final int[] toBits(int[] input) {
        return TemplateCompiler.stripControl(input);
    }

    @Override
    public final int[] extractBits(TemplateCompiler compiler) {
        int[] input = compiler.getCodes(true);
        int[] output = new int[input.length + 1];

        output[0] = Code128CodeSet.startA;            // Start A

        for (int i = 0, len = input.length; i < len; i++) {
            int val = input[i];
            // Codes below 32 move up by 64 and the rest move down by 32; for example, TAB (9)
            // becomes 73 and 'A' (65) becomes 33.
            if (val < 32) {
                val += 64;

            } else {
                val -= 32;
            }
            output[i + 1] = val;
        }

        return output;
    }
}
