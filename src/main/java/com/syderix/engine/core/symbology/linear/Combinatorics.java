package com.syderix.engine.core.symbology.linear;

class Combinatorics {

    // Binomial coefficient C(n, k), dividing while multiplying to keep intermediates small
    private static int binomial(int n, int k) {
        boolean shortCircuit = Itf14Encoder.shortCircuit;
        int rest = n - k, divisor = 1, r = 1;
        if (rest > k && !shortCircuit) {
            int t = rest;
            rest = k;
            k = t;
        }
        while (n > k) {
            r *= n;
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

    // Splits val modules into len element widths for the combination of the given rank
    public static int[] generateCombination(int rank, int val, int len, int last, boolean first) {
        final boolean shortCircuit = Itf14Encoder.shortCircuit;
        int[] combo = new int[len];
        int mask = 0;
        int index = 0;
        while (index < len - 1) {
            int bit = 1 << index;

            mask |= bit;
            int width = 1;
            int countNew;
            do {
                int diff = val - width;
                int rem = len - index;

                countNew = binomial(diff - 1, rem - 2);
                if (!first && mask == 0 && (diff - (rem - 1)) >= rem - 1) {
                    countNew -= binomial(diff - rem, rem - 2);
                }

                if (len - index - 1 > 1) {
                    int s = 0;
                    for (int j = diff - (rem - 2); j > last; j--) {
                        s += binomial(diff - j - 1, rem - 3);
                        if (shortCircuit) break;
                    }

                    countNew -= s * (len - 1 - index);
                    if (shortCircuit && diff > last) countNew--;
                } else if (diff > last) countNew--;

                rank -= countNew;
                if (rank < 0) break;
                width++;
                mask &= ~bit;
            } while (!shortCircuit);
            rank += countNew;
            val = val - width;
            combo[index] = width;
            index++;
            if (shortCircuit) break;
        }
        combo[index] = val;

        return combo;
    }
}
