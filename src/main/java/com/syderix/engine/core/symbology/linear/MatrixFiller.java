package com.syderix.engine.core.symbology.linear;

/**
 * Module rows (1 dark, 0 light) of the two stacked GS1 DataBar-14 forms from the 42 widths of
 * ChecksumCalculator: the top row (guard, character 1, left finder, character 2, guard), the
 * separator rows and the bottom row (guard, character 3, right finder, character 4, guard).
 */
class MatrixFiller {
    // writes the widths from..to between two-module guards, the left guard ending with colour second
    private static void fillRow(int[] row, int[] widths, int from, int to, int second) {
        // The row must hold the 2 + 2 guard modules plus the sum of the widths from..to. The first
        // width takes colour 1 - second.
        int index = 0;
        row[index++] = 1 - second;
        row[index++] = second;
        int colour = 1 - second;
        for (int i = from; i < to; i++) {
            for (int j = 0; j < widths[i]; j++) {
                row[index++] = colour;
            }
            colour = 1 - colour;
        }
        // colour now differs from the last element, so the closing guard starts with the opposite
        // of it.
        row[index++] = colour;
        row[index] = 1 - colour;
    }

    // complement of the row, with alternating modules over the light part of the finder
    private static void fillSeparator(int[] separator, int[] row, int finderStart) {
        boolean latch = true;
        // Only modules 4 to 45 are written; the guard columns keep what the array holds.
        for (int i = 4; i < 46; i++) {
            separator[i] = 1 - row[i];
            // The finder is 15 modules wide. It starts at 18 on the top row (2 guard modules plus
            // a 16-module outside character) and at 17 on the bottom row (2 plus a 15-module
            // inside character).
            if (i >= finderStart && i < finderStart + 15) {
                // Over the finder, a dark module gives 0 and resets the latch. A light run gives
                // 1, 0, 1, and so on, starting with 1 after each dark module.
                separator[i] = row[i] == 0 && latch ? 1 : 0;
                latch = row[i] == 1 || !latch;
            }
        }
    }

    public static void fillThreeRows(int[][] blocks, int[] widths) {
        fillRow(blocks[0], widths, 0, 21, 1);
        fillRow(blocks[2], widths, 21, 42, 0);
        for (int i = 4; i < 46; i++) {
            // Where top and bottom agree, the separator takes the opposite. Where they differ, it
            // alternates from the module before, so module 3 must already be set.
            blocks[1][i] = blocks[0][i] == blocks[2][i] ? 1 - blocks[0][i] : 1 - blocks[1][i - 1];
        }
    }

    public static void fillFiveRows(int[][] blocks, int[] widths) {
        fillRow(blocks[0], widths, 0, 21, 1);
        fillRow(blocks[4], widths, 21, 42, 0);
        fillSeparator(blocks[1], blocks[0], 18);
        fillSeparator(blocks[3], blocks[4], 17);
        // The middle separator row is dark at the odd columns 5 to 45.
        for (int i = 5; i < 46; i += 2) {
            blocks[2][i] = 1;
        }
    }
}
