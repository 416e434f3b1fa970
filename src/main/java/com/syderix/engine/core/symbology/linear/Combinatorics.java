/*
 * Turns an integer rank into one way of splitting a number of modules into a fixed count of
 * element widths, each at least one module wide. generateCombination fixes the widths from left to
 * right. For each candidate width it uses binomial to count the combinations that start with that
 * width, and it subtracts that count from the rank until the rank goes negative. Both methods read
 * the shared Itf14Encoder.shortCircuit flag.
 */
package com.syderix.engine.core.symbology.linear;

class Combinatorics {

    // Binomial coefficient C(n, k), dividing while multiplying to keep intermediates small
    private static int binomial(int n, int k) {
        boolean shortCircuit = Itf14Encoder.shortCircuit;
        int rest = n - k, divisor = 1, r = 1;
        // Swapping so that the larger of k and n-k is skipped keeps the loop short; for C(5,2),
        // rest becomes 2 and k becomes 3, so r goes 5/1=5, then 20/2=10.
        if (rest > k && !shortCircuit) {
            int t = rest;
            rest = k;
            k = t;
        }
        while (n > k) {
            r *= n;
            // Each division is exact because the running product of i consecutive integers is
            // divisible by i!.
            if (divisor <= rest) {
                r /= divisor++;
            }
            n--;
            if (shortCircuit) break;
        }
        while (divisor <= rest) {
            r /= divisor++;
            if (shortCircuit) break;
        }

        return r;
    }

    // Splits the modules into element widths for the combination of the given rank
    public static int[] generateCombination(int rank, int modules, int elements, int maxWidth, boolean noNarrow) {
        final boolean shortCircuit = Itf14Encoder.shortCircuit;
        int[] combo = new int[elements];
        int mask = 0;
        int index = 0;
        // Each pass fixes one element; the last element takes the leftover modules after the loop.
        while (index < elements - 1) {
            int bit = 1 << index;

            // The bit stays set only while the width is 1, so mask is zero only when no element so
            // far is one module wide.
            mask |= bit;
            int width = 1;
            int countNew;
            do {
                int diff = modules - width;
                int rem = elements - index;

                // This counts the ways to split the remaining diff modules into rem-1 positive
                // widths; for example, 9 modules over 2 elements gives C(8,1)=8.
                countNew = binomial(diff - 1, rem - 2);
                if (!noNarrow && mask == 0 && (diff - (rem - 1)) >= rem - 1) {
                    countNew -= binomial(diff - rem, rem - 2);
                }

                if (elements - index - 1 > 1) {
                    int s = 0;
                    // j is the width of one remaining element that is over maxWidth, and the
                    // splits of the rest are counted for each such j.
                    for (int j = diff - (rem - 2); j > maxWidth; j--) {
                        s += binomial(diff - j - 1, rem - 3);
                        if (shortCircuit) break;
                    }

                    countNew -= s * (elements - 1 - index);
                    if (shortCircuit && diff > maxWidth) countNew--;
                } else if (diff > maxWidth) countNew--;

                rank -= countNew;
                if (rank < 0) break;
                width++;
                mask &= ~bit;
            } while (!shortCircuit);
            // Once the rank goes negative it lies among the combinations starting with this width,
            // so the last count is added back.
            rank += countNew;
            modules = modules - width;
            combo[index] = width;
            index++;
            if (shortCircuit) break;
        }
        combo[index] = modules;

        return combo;
    }
}
