/*
 * Writes a run of byte values as a length prefix followed by the values, each shifted by an offset
 * that depends on its 1-based output position, and returns the result length-prefixed in the form
 * emitAll reads.
 */
package com.alvotec.pack.encode;

class PrefixEncoder {

    // Scrambles a value with an offset derived from its position.
    private static int offsetFor(int value, int position) {
        // The position term is (position*149) % 255 + 1. Value 5 at position 3 gives 5 + 192 + 1 =
        // 198; value 200 there gives 393, which becomes 137.
        int adjusted = value + position * 149 % 255 + 1;
        return adjusted > 255 ? adjusted - 256 : adjusted;
    }

    public static int[] encodeBytes(int[] data, int start, int count, int position) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = 0;
        int[] out = new int[2 * count + 3];
        // Length prefix: one value below 250, two values below 1556, none above.
        lengthPrefix: {
            if (count < 250) {
                out[1] = offsetFor(count, position + 2);
                pos = 1;
                if (!debug) {
                    break lengthPrefix;
                }
            } else {
                pos = 0;
            }
            // A run of 300 values gets the prefix 250 and 50.
            if (count < 1556) {
                pos++;
                out[pos] = offsetFor(249 + count / 250, position + 2);
                pos++;
                out[pos] = offsetFor(count % 250, position + 3);
            }
        }
        // Data positions start after one prefix value when count is below 250 and after two
        // otherwise, even when count is 1556 or more and no prefix was written.
        int offset = (count < 250) ? 2 : 3;
        for (int i = 0; i < count; i++) {
            pos++;
            out[pos] = offsetFor(data[start + i], position + offset + i + 1);
            if (debug) break;
        }
        out[0] = pos;
        return out;
    }
}
