/*
 * Builds DataBar Expanded widths in two steps. pack reads a code stream in which a marker value
 * opens each AI, and returns FrameEncoder's character values, or null when FrameEncoder rejects
 * them. encodeWidths turns those values into element widths: it derives each character's widths by
 * group, weights them into the check character, and interleaves the characters with finder
 * patterns.
 */
package com.syderix.engine.core.symbology.linear;

import com.printer.sdk.core.data.gs1.PairList;
import com.printer.sdk.core.data.gs1.StringPair;

/**
 * GS1 DataBar Expanded (ISO/IEC 24724): pack turns the compiled "(AI)" groups into FrameEncoder's
 * 12-bit symbol character values; encodeWidths adds the modulo 211 check character and lays the
 * characters out in pairs around the finder sequence, giving the widths between the guards.
 */
class BitPacker {
    private static final int[] GSUM = {0, 348, 1388, 2948, 3988};
    private static final int[] EVEN_TOTAL = {4, 20, 52, 104, 204};
    private static final int[] ODD_WIDEST = {7, 5, 4, 3, 1};
    // finder patterns A to F
    private static final int[][] FINDERS = {{1, 8, 4, 1}, {3, 6, 4, 1}, {3, 4, 6, 1}, {3, 2, 8, 1}, {2, 6, 5, 1}, {2, 2, 9, 1}};
    // finder sequences for 2 to 11 finders (0 = A ... 5 = F)
    private static final int[][] SEQUENCES = {{0, 0}, {0, 1, 1}, {0, 2, 1, 3}, {0, 4, 1, 3, 2}, {0, 4, 1, 3, 3, 5},
            {0, 4, 1, 3, 4, 5, 5}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 4, 4}, {0, 0, 1, 1, 2, 2, 3, 4, 5, 5},
            {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5}};

    private static boolean isMarker(int code) {
        return (code >= 1704194 && code <= 1704199) || (code >= 1704210 && code <= 1704215);
    }

    public static int[] pack(int[] codes) {
        PairList pairs = new PairList();
        int i = 0;
        while (i < codes.length) {
            if (!isMarker(codes[i])) {
                i++;
                continue;
            }
            // Both marker ranges give AI lengths 2 to 7: 1704194 gives 2, and 1704215 gives 21 %
            // 16 + 2 = 7.
            int length = (codes[i] - 1704194) % 16 + 2;
            StringBuilder ai = new StringBuilder();
            for (i++; ai.length() < length && i < codes.length; i++) {
                ai.append((char) codes[i]);
            }
            StringBuilder value = new StringBuilder();
            // Codes of 127 and above are dropped without ending the value; only a marker ends it.
            for (; i < codes.length && !isMarker(codes[i]); i++) {
                if (codes[i] < 127) {
                    value.append((char) codes[i]);
                }
            }
            pairs.add(new StringPair(ai.toString(), value.toString()));
        }
        FrameEncoder encoder = new FrameEncoder(pairs, false);
        return encoder.isValid() ? encoder.toIntArray() : null;
    }

    // element widths of one character, odd elements at even indexes
    private static int[] character(int value) {
        // Highest group whose start does not exceed the value: 1500 falls in group 2 (1388),
        // leaving 112, so the odd index is 112 / 52 = 2 and the even index 112 % 52 = 8, with 8
        // odd and 9 even modules.
        int g = GSUM.length - 1;
        while (GSUM[g] > value) {
            g--;
        }
        int rest = value - GSUM[g];
        int oddModules = 12 - 2 * g;
        int[] odd = Combinatorics.generateCombination(rest / EVEN_TOTAL[g], oddModules, 4, ODD_WIDEST[g], false);
        int[] even = Combinatorics.generateCombination(rest % EVEN_TOTAL[g], 17 - oddModules, 4, 9 - ODD_WIDEST[g], true);
        int[] widths = new int[8];
        for (int i = 0; i < 4; i++) {
            widths[2 * i] = odd[i];
            widths[2 * i + 1] = even[i];
        }
        return widths;
    }

    // 3^n mod 211, the weight of element n of the weight sequence
    private static int weight(int n) {
        // Loop of n steps: weight(5) is 243 % 211 = 32.
        int w = 1;
        for (int i = 0; i < n; i++) {
            w = w * 3 % 211;
        }
        return w;
    }

    public static int[] encodeWidths(int[] data) {
        int count = data.length + 1;
        // One finder per pair of characters: 4 characters give (4 + 1) / 2 - 2 = 0, the sequence A
        // A.
        int[] sequence = SEQUENCES[(count + 1) / 2 - 2];
        int[][] chars = new int[count][];
        int checksum = 0;
        for (int p = 1; p < count; p++) {
            chars[p] = character(data[p - 1]);
            int pair = p / 2;
            // Weight row of each character slot: with sequence A A, p 1 (pair 0) gets row 0 and p
            // 2 (pair 1) gets row 1.
            int row = 4 * sequence[pair] + (pair % 2 == 0 ? 0 : 2) + (p % 2 == 0 ? 0 : 1) - 1;
            for (int k = 0; k < 8; k++) {
                checksum += chars[p][k] * weight(8 * row + k);
            }
        }
        // The check value also carries the character count; with 4 characters it is just checksum
        // % 211.
        chars[0] = character(211 * (count - 4) + checksum % 211);
        int[] widths = new int[count * 8 + sequence.length * 5];
        int index = 0;
        for (int p = 0; p < count; p++) {
            boolean left = p % 2 == 0;
            for (int k = 0; k < 8; k++) {
                widths[index++] = chars[p][left ? k : 7 - k];
            }
            if (left) {
                int pair = p / 2;
                int[] finder = FINDERS[sequence[pair]];
                // Finders of even pairs run forward and then add a width-1 element; odd pairs
                // start with width 1 and run backward.
                int[] ordered = pair % 2 == 0 ? new int[]{finder[0], finder[1], finder[2], finder[3], 1}
                        : new int[]{1, finder[3], finder[2], finder[1], finder[0]};
                for (int w : ordered) {
                    widths[index++] = w;
                }
            }
        }
        return widths;
    }
}
