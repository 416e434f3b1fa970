/*
 * Builds the character-code sequence for a list of identifier/value string pairs, appending a
 * separator marker after a pair whose numeric identifier is in a fixed variable-length table
 * whenever another pair follows it. Pairs are appended with add and read back by index, and a
 * range of them is flattened by charCodes or charCodesFrom. The static flag is shared with
 * StringPair, which can toggle it; while it is set, each loop here stops after its first pass.
 */
package com.printer.sdk.core.data.gs1;

import com.syderix.engine.core.symbology.Symbology;

import java.util.ArrayList;

public class PairList {
    public static boolean flag = false;
    /**
     * Membership is checked by a linear scan, and the entries are not sorted.
     */
    private static int[] variableLengthAis = new int[]{10, 21, 22, 240, 241, 242, 250, 251, 253, 254, 30, 37, 3900, 3901, 3902, 3903, 3904, 3905, 3906, 3907, 3908, 3909, 3910, 3911, 3912, 3913, 3914, 3915, 3916, 3917, 3918, 3919, 3920, 3921, 3922, 3923, 3924, 3925, 3926, 3927, 3928, 3929, 3930, 3931, 3932, 3933, 3934, 3935, 3936, 3937, 3938, 3939, 400, 401, 402, 403, 420, 421, 422, 423, 424, 425, 426, 7001, 7002, 7003, 7030, 7031, 7032, 7033, 7034, 7035, 7036, 7037, 7038, 7039, 8001, 8002, 8003, 8004, 8005, 8006, 8007, 8008, 8018, 8020, 8100, 8101, 8102, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    private ArrayList items = new ArrayList();

    public static boolean isVariableLength(int code) {
        boolean flagValue = flag;
        int index = 0;
        while (index < variableLengthAis.length) {
            if (variableLengthAis[index] == code) {
                return true;
            }
            index++;
            if (flagValue) {
                break;
            }
        }
        return false;
    }

    public int size() {
        return (this.items == null ? 0 : this.items.size());
    }

    public int add(StringPair stringPair) {
        this.items.add(stringPair);
        // The returned value is the new count, so it is one more than the index of the pair just
        // added.
        return this.items.size();
    }

    /**
     * Appends every character of the identifier and then of the value as an Integer code unit.
     * Example: pairs ("10","AB") and ("17","123456") with count 2 give '1','0','A','B', the
     * marker, then '1','7' and the value digits, with no marker after the last pair.
     */
    public ArrayList charCodes(int start, int count) {
        boolean flagValue = flag;
        ArrayList codes = new ArrayList();
        int pairIndex = 0;
        while (pairIndex < count) {
            StringPair stringPair = (StringPair) this.items.get(start + pairIndex);
            String first = stringPair.getFirst();
            int charIndex = 0;
            while (charIndex < first.length()) {
                codes.add(new Integer(first.charAt(charIndex)));
                charIndex++;
                if (flagValue) {
                    Symbology.instances++;
                    break;
                }
            }
            String second = stringPair.getSecond();
            charIndex = 0;
            while (charIndex < second.length()) {
                codes.add(new Integer(second.charAt(charIndex)));
                charIndex++;
                if (flagValue) {
                    break;
                }
            }
            // a variable-length value followed by another pair is closed by FNC1
            if (pairIndex < count - 1 && isVariableLength(Integer.parseInt(first))) {
                codes.add(new Integer(1704224));
            }

            pairIndex++;
            if (flagValue) {
                break;
            }
        }
        return codes;
    }

    public StringPair get(int index) {
        // Returns null for an index at or past the end; a negative index reaches ArrayList.get,
        // which throws.
        return this.items.size() > index ? (StringPair) this.items.get(index) : null;
    }

    public ArrayList charCodesFrom(int start) {
        // Returns null for an empty list; otherwise it covers every pair from start to the end.
        return size() == 0 ? null : charCodes(start, this.items.size() - start);
    }
}
