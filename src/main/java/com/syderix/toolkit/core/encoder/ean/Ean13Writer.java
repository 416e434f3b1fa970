/*
 * Lays out a 13-digit EAN symbol from twelve digit characters. toBits accepts exactly twelve
 * values once control codes are stripped. decodeBits appends the check digit. toSymbols turns the
 * thirteen characters into bar and space states, where the first digit does not get a pattern of
 * its own and instead picks the L or G pattern of each left-half digit. encodeRuns places the
 * human-readable text under the two halves and the first digit before the start guard.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.text.BarcodeUtils;

public class Ean13Writer extends EanBase {

    /**
     * Each row belongs to one possible first digit, and its six entries select, for left digits 1
     * to 6, the odd (zeroBit) or even (oneBit) table.
     */
    protected static int[][] firstDigitParity = {
            {zeroBit, zeroBit, zeroBit, zeroBit, zeroBit, zeroBit},
            {zeroBit, zeroBit, oneBit, zeroBit, oneBit, oneBit},
            {zeroBit, zeroBit, oneBit, oneBit, zeroBit, oneBit},
            {zeroBit, zeroBit, oneBit, oneBit, oneBit, zeroBit},
            {zeroBit, oneBit, zeroBit, zeroBit, oneBit, oneBit},
            {zeroBit, oneBit, oneBit, zeroBit, zeroBit, oneBit},
            {zeroBit, oneBit, oneBit, oneBit, zeroBit, zeroBit},
            {zeroBit, oneBit, zeroBit, oneBit, zeroBit, oneBit},
            {zeroBit, oneBit, zeroBit, oneBit, oneBit, zeroBit},
            {zeroBit, oneBit, oneBit, zeroBit, oneBit, zeroBit}
    };

    private static int digitCount = 12;

    {
        typeId = 10;
        barHeightRatio = 0.932653f;
        // The start guard and the check digit are forced on, while the text and stop guard are on
        // by default.
        startMode = checksumMode = MODE_FORCE;
        textMode = stopMode = MODE_ON;

        startChars = 2;
        stopChars = 0;
    }

    public Ean13Writer() { }

    /**
     * The width ignores its argument: 3 + 5 + 3 guard entries plus 12 digits of 4 entries each
     * gives 59 states.
     */
    private int computeWidth(int[] data) {
        return startGuard.length + middleGuard.length + startGuard.length + digitCount * charWidth;
    }

    @Override
    public int[] toBits(int[] fullData) {
        int[] result;
        // Inputs that do not reduce to exactly twelve values give null.
        int[] data = TemplateCompiler.stripControl(fullData);
        if (data.length == digitCount) {
            result = new int[digitCount];
            System.arraycopy(data, 0, result, 0, digitCount);
        } else
            result = null;

        return result;
    }

    @Override
    public Symbol[] encodeRuns(int[] digits, boolean withChecksum) {
        // decodeBits adds the check digit, so s holds 13 characters.
        String s = BarcodeUtils.toAsciiString(decodeBits(digits));
        Symbol[] result = new Symbol[3];

        result[0] = new Symbol();
        result[0].text = s.substring(1, 7);
        result[0].start = startGuard.length;
        // The left text runs from state 3 to 27, covering six digits of four entries each.
        result[0].end = result[0].start + charWidth * 6;
        result[0].level = 0;
        result[0].mode = textOffset;

        result[1] = new Symbol();
        result[1].text = s.substring(7, 13);
        // The right text starts after the left digits and the middle guard, at 3+24+5=32, and ends
        // at 56.
        result[1].start = startGuard.length + charWidth * 6 + middleGuard.length;
        result[1].end = result[1].start + charWidth * 6;
        result[1].level = 0;
        result[1].mode = textOffset;

        result[2] = new Symbol();
        result[2].text = s.substring(0, 1);
        // The first digit has no bars of its own, so it sits over the start guard at level 2.
        result[2].start = 0;
        result[2].end = startGuard.length;
        result[2].kind = Symbol.KIND_DIGIT;
        result[2].level = 2;
        result[2].mode = textOffset;

        return result;
    }

    @Override
    public final int[] decodeBits(int[] data) {
        final boolean debug = debugMode;
        int checksum = 0;
        int i = 0;

        // Weights run from the rightmost digit as 3,1,3,...; non-digits add nothing but still use
        // up a weight position.
        while (i < data.length) {
            int val = data[data.length - 1 - i];
            int mod = i % 2;
            int coeff = (mod == 0) ? 3 : 1;
            if ((val >= '0') & (val <= '9'))
                checksum += (val - 48) * coeff;
            i++;
            if (debug) break;
        }

        // For 590123412345 the weighted sum is 83, giving (10-3)%10 = 7. The outer %10 turns a
        // remainder of 0 into a check digit of 0 rather than 10.
        checksum = (10 - checksum % 10) % 10;
        int[] result = new int[data.length + 1];
        result[data.length] = 48 + checksum;
        System.arraycopy(data, 0, result, 0, data.length);

        return result;
    }

    @Override
    public final LayoutState[] toSymbols(int[] data) {
        final boolean debug = debugMode;
        int i = 0;
        // data must hold 13 digit characters, because positions 0 to 12 are read.
        LayoutState[] states = new LayoutState[computeWidth(data)];

        while (i < states.length) {
            states[i] = new LayoutState();
            i++;
            if (debug) break;
        }

        int leftStart = encodeDigitPattern(states, 0, startGuard, false, true);
        // The first digit is encoded only through the parity choice of the six left digits.
        int firstDigit = data[0] - 48;
        i = 1;
        int leftPos = leftStart;

        while (i <= 6) {
            int digit = data[i] - 48;
            // A non-digit writes no states and leaves leftPos where it is, so later digits shift
            // left.
            boolean condition = (digit >= 0) & (digit <= 9) & (firstDigit >= 0) & (firstDigit <= 9);
            if (condition) {
                if (firstDigitParity[firstDigit][i - 1] == zeroBit) {
                    leftPos = encodeDigitPattern(states, leftPos, leftOddTable[digit], false, false);
                    if (debug) leftPos = encodeDigitPattern(states, leftPos, leftEvenTable[digit], false, false);
                } else
                    leftPos = encodeDigitPattern(states, leftPos, leftEvenTable[digit], false, false);
            }
            i++;
            if (debug) break;
        }

        // The left digits get bar height mode 3; the guards keep their default height.
        fillBarHeights(states, leftStart, leftPos, 3, barHeightRatio);
        // The middle guard starts with the opposite colour to the start guard, continuing the
        // alternation after the left digits.
        int rightStart = encodeDigitPattern(states, leftPos, middleGuard, false, false);
        int rightPos = rightStart;
        i = 7;
        while (i <= 12) {
            int digit = data[i] - 48;
            boolean condition = (digit >= 0) & (digit <= 9);
            if (condition) {
                // The right digits all use one table and start with the same colour as the guards.
                rightPos = encodeDigitPattern(states, rightPos, rightTable[digit], false, true);
            }
            i++;
            if (debug) break;
        }

        fillBarHeights(states, rightStart, rightPos, 3, barHeightRatio);
        // The end guard reuses the start guard pattern, and its returned position is not needed.
        encodeDigitPattern(states, rightPos, startGuard, true, true);

        return states;
    }
}
