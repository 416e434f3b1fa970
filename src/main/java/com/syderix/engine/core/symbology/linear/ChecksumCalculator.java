/*
 * Turns 14 digit characters into DataBar-14 element widths. The digits form one long value, which
 * 4537077 splits into a left and a right half; 1597 then splits each half into an outer and an
 * inner character. Each character's widths come from its group tables. Their base-9 checksums
 * weight into a modulo 79 value that picks two finders, and copy writes the six parts into one
 * array, reversing the right-hand ones.
 */
package com.syderix.engine.core.symbology.linear;

/**
 * GS1 DataBar-14 (ISO/IEC 24724): the 14-digit value (linkage digit and 13 digits) split into four
 * characters, their element widths, the modulo 79 check value and the two finder patterns it
 * selects. Returns the 42 widths between the guards, left to right, starting with a space.
 */
class ChecksumCalculator {
    private static final int[] OUTSIDE_GSUM = {0, 161, 961, 2015, 2715};
    private static final int[] OUTSIDE_EVEN_TOTAL = {1, 10, 34, 70, 126};
    private static final int[] OUTSIDE_ODD_WIDEST = {8, 6, 4, 3, 1};
    private static final int[] INSIDE_GSUM = {0, 336, 1036, 1516};
    private static final int[] INSIDE_ODD_TOTAL = {4, 20, 48, 81};
    private static final int[] INSIDE_ODD_WIDEST = {2, 4, 6, 8};
    private static final int[][] FINDERS = {{3, 8, 2, 1, 1}, {3, 5, 5, 1, 1}, {3, 3, 7, 1, 1}, {3, 1, 9, 1, 1},
            {2, 7, 4, 1, 1}, {2, 5, 6, 1, 1}, {2, 3, 8, 1, 1}, {1, 5, 7, 1, 1}, {1, 3, 9, 1, 1}};

    /**
     * Highest group whose start sum does not exceed the value: an inside value of 1200 gives group
     * 2 (1036).
     */
    private static int group(int[] sums, int value) {
        int g = sums.length - 1;
        while (sums[g] > value) {
            g--;
        }
        return g;
    }

    // element widths of one character, odd elements at even indexes
    private static int[] character(int value, boolean outside) {
        int[] odd;
        int[] even;
        if (outside) {
            int g = group(OUTSIDE_GSUM, value);
            int rest = value - OUTSIDE_GSUM[g];
            int oddModules = 12 - 2 * g;
            odd = Combinatorics.generateCombination(rest / OUTSIDE_EVEN_TOTAL[g], oddModules, 4, OUTSIDE_ODD_WIDEST[g], true);
            even = Combinatorics.generateCombination(rest % OUTSIDE_EVEN_TOTAL[g], 16 - oddModules, 4, 9 - OUTSIDE_ODD_WIDEST[g], false);
        } else {
            int g = group(INSIDE_GSUM, value);
            int rest = value - INSIDE_GSUM[g];
            int evenModules = 10 - 2 * g;
            odd = Combinatorics.generateCombination(rest % INSIDE_ODD_TOTAL[g], 15 - evenModules, 4, INSIDE_ODD_WIDEST[g], false);
            even = Combinatorics.generateCombination(rest / INSIDE_ODD_TOTAL[g], evenModules, 4, 9 - INSIDE_ODD_WIDEST[g], true);
        }
        int[] widths = new int[8];
        for (int i = 0; i < 4; i++) {
            widths[2 * i] = odd[i];
            widths[2 * i + 1] = even[i];
        }
        return widths;
    }

    private static int checksum(int[] widths) {
        int odd = 0;
        int even = 0;
        // Reads the four odd and the four even widths as base-9 numbers, with the last element
        // most significant: all widths 1 give 820 + 3 * 820 = 3280.
        for (int i = 3; i >= 0; i--) {
            odd = odd * 9 + widths[2 * i];
            even = even * 9 + widths[2 * i + 1];
        }
        return odd + 3 * even;
    }

    private static void copy(int[] widths, int[] out, int at, boolean reversed) {
        for (int i = 0; i < widths.length; i++) {
            out[at + i] = widths[reversed ? widths.length - 1 - i : i];
        }
    }

    public static int[] encodeWidths(int[] digits) {
        long value = 0;
        for (int digit : digits) {
            // Digits arrive as character codes; the long holds all 14 digits, which would overflow
            // an int.
            value = value * 10 + (digit - '0');
        }
        int left = (int) (value / 4537077L);
        int right = (int) (value % 4537077L);
        int[] c1 = character(left / 1597, true);
        int[] c2 = character(left % 1597, false);
        int[] c3 = character(right % 1597, false);
        int[] c4 = character(right / 1597, true);
        int check = (checksum(c1) + 4 * checksum(c2) + 16 * (checksum(c4) + 4 * checksum(c3))) % 79;
        // Skipping 8 and 72 spreads the 79 values over 0 to 80: 71 becomes 73, giving left finder
        // 73 / 9 = 8 and right finder 73 % 9 = 1.
        if (check >= 8) {
            check++;
        }
        if (check >= 72) {
            check++;
        }
        // Offsets: character 1 at 0, left finder at 8, character 2 reversed at 13, character 3 at
        // 21, right finder reversed at 29, character 4 reversed at 34.
        int[] widths = new int[42];
        copy(c1, widths, 0, false);
        copy(FINDERS[check / 9], widths, 8, false);
        copy(c2, widths, 13, true);
        copy(c3, widths, 21, false);
        copy(FINDERS[check % 9], widths, 29, true);
        copy(c4, widths, 34, true);
        return widths;
    }
}
