/*
 * Builds Code 11 symbols from digit and hyphen codes. encodeRuns produces the readable text, with
 * check characters from decodeBits when they are requested. toSymbols turns the same code array
 * into a flat LayoutState sequence. It sizes the array with countModules, then fills it by
 * chaining encodeSequence calls, each returning the next free position, so the start pattern, the
 * per-character patterns and the stop pattern land back to back. The weighted modulo-11 check in
 * computeCheckDigit gives a C character, and for inputs of ten or more characters a K character
 * computed over the data plus C.
 */
package com.syderix.engine.core.symbology.code11;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class Code11Encoder extends Symbology {

    /**
     * Number of layout entries per character; countModules relies on every digit and separator
     * pattern holding exactly this many widths.
     */
    private static int segmentWidth = 5;

    private static int[] startPattern = {1, 1, 2, 2, 1};
    private static int[] stopPattern = {1, 1, 2, 2, 1};

    private static int[][] digitPatterns = {
        {1, 1, 1, 1, 2},  // 0
        {2, 1, 1, 1, 2},  // 1
        {1, 2, 1, 1, 2},  // 2
        {2, 2, 1, 1, 1},  // 3
        {1, 1, 2, 1, 2},  // 4
        {2, 1, 2, 1, 1},  // 5
        {1, 2, 2, 1, 1},  // 6
        {1, 1, 1, 2, 2},  // 7
        {2, 1, 1, 2, 1},  // 8
        {2, 1, 1, 1, 1},  // 9
    };

    /**
     * Used by toSymbols for any code outside '0'–'9', such as the hyphen.
     */
    private static int[] separatorPattern = {1, 1, 2, 1, 1};

    public Code11Encoder() {
        this.typeId = 1;
        this.checksumMode = Symbology.MODE_FORCE;
        this.startMode = Symbology.MODE_ON;
        this.stopMode = Symbology.MODE_ON;
        this.textMode = Symbology.MODE_ON;
        this.startChars = 2;
        this.stopChars = 0;
    }

    /**
     * Example: two characters give 5 + 5 + 2 * 5 = 20 entries, which is exactly what toSymbols
     * writes.
     */
    private int countModules(int[] encodedChars) {
        int total = startPattern.length + stopPattern.length;
        return total + encodedChars.length * segmentWidth;
    }

    // Modulo 11 check character, weighted from the right; weights wrap after 10 ('C') or 9 ('K').
    private int computeCheckDigit(int[] encodedChars, char checkType) {
        int total = 0;
        int weight = 1;

        for (int i = 0, len = encodedChars.length; i < len; i++) {
            // Walks from the last character, so the rightmost character gets weight 1. For "123"
            // the sum is 3*1 + 2*2 + 1*3 = 10, and 10 % 11 = 10 yields the hyphen code 45. Codes
            // other than digits and the hyphen add nothing but still advance the weight.
            int ch = encodedChars[len - 1 - i];

            if (ch >= 48 && ch <= 57) {
                total += (ch - 48) * weight;
            } else if (ch == 45) {
                total += weight * 10;
            }

            weight++;
            if ((checkType == 'C' && weight > 10) || (checkType == 'K' && weight > 9)) {
                weight = 1;
            }
        }

        int checkChar = total % 11;
        return (checkChar != 10) ? checkChar + 48 : 45;
    }

    private int encodeSequence(LayoutState[] states, int pos, int[] pattern, boolean isFinal) {
        for (int i = 0; i < pattern.length; i++) {
            if (i % 2 == 0) {
                // Even positions take color 0 and odd positions color 1, so each five-width
                // pattern alternates colors starting from 0.
                states[pos].setColor(0);
            } else {
                states[pos].setColor(1);
            }

            states[pos].setScale(pattern[i]);
            // Marks the final element of a character unless isFinal is set, which only the
            // stop pattern passes.
            states[pos].setFixed(i == pattern.length - 1 && !isFinal);
            pos++;
        }

        return pos;
    }

    @Override
    protected boolean isValidChar(int ch) {
        // Accepts '0'–'9' and the hyphen, the only codes that computeCheckDigit weights.
        return ((ch >= 48) && (ch <= 57)) || ch == 45;
    }

    @Override
    public final int[] toBits(int[] data) {
        return TemplateCompiler.stripControl(data);
    }

    @Override
    public Symbol[] encodeRuns(int[] bits, boolean withChecksum) {
        Symbol[] symbols = new Symbol[1];
        symbols[0] = new Symbol();

        int[] output;
        // Check characters reach the text only when the caller asks for them and showCheckDigit is
        // also set; otherwise the text is the raw codes.
        if (withChecksum && this.showCheckDigit) {
            output = decodeBits(bits);
        } else {
            output = bits;
        }

        symbols[0].data = BarcodeUtils.toAsciiString(output);
        symbols[0].mode = this.textOffset;
        return symbols;
    }

    @Override
    public int[] decodeBits(int[] encodedChars) {
        int checkC = computeCheckDigit(encodedChars, 'C');
        int[] withC = BarcodeUtils.appendValue(encodedChars, checkC);

        // K is added only when the input has ten or more characters, and it is computed over the
        // data with C already appended.
        if (encodedChars.length > 9) {
            int checkK = computeCheckDigit(withC, 'K');
            return BarcodeUtils.appendValue(withC, checkK);
        }
        return withC;
    }

    @Override
    public int[] extractBits(TemplateCompiler compiler) {
        return compiler.getCodes(true);
    }

    @Override
    public final LayoutState[] toSymbols(int[] encoded) {
        int elementCount = countModules(encoded);
        LayoutState[] output = new LayoutState[elementCount];

        for (int i = 0; i < output.length; i++) {
            output[i] = new LayoutState();
        }

        int pos = encodeSequence(output, 0, startPattern, false);
        for (int i = 0, len = encoded.length; i < len; i++) {
            int ch = encoded[i] - 48;

            if ((ch < 0) | (ch > 9)) {
                pos = encodeSequence(output, pos, separatorPattern, false);
            } else {
                pos = encodeSequence(output, pos, digitPatterns[ch], false);
            }
        }

        // The returned position is not needed because the stop pattern fills the last entries that
        // countModules counted.
        encodeSequence(output, pos, stopPattern, true);
        return output;
    }
}
