/*
 * Converts a character-code array into a Code 128 value sequence that mixes sets A, B and C,
 * adding switch and shift codes as the input needs. detectMode picks the start set from the first
 * tokens. encodeSymbols then loops with a mode variable that tracks the active set; each pass
 * either emits values and advances tokenIndex, or emits a switch and changes mode without
 * consuming input. The predicates scan ahead to decide when a digit run is worth set C and when a
 * single shift is better than a full switch.
 */
package com.syderix.engine.core.symbology.code128;

class Code128Encoder {

    private static boolean isControlChar(int ch) {
        return ch <= 31;
    }

    private static int countDigitsAt(int[] toks, int pos) {
        int count = 0;

        while (pos < toks.length) {
            if (!isDigitCode(toks[pos])) break;
            count++;
            pos++;
        }
        return count;
    }

    // Whether a control character comes before the next lower-range character.
    private static boolean controlAhead(int[] toks, int pos) {
        while (pos < toks.length) {
            if (isLowerChar(toks[pos])) return false;
            if (isControlChar(toks[pos])) return true;
            pos++;
        }
        // Reaching the end of input without either kind of character counts as no control ahead.
        return false;
    }

    private static boolean isLowerChar(int ch) {
        return ch >= 96 && ch <= 127;
    }

    private static boolean isDigitCode(int c) {
        return c >= 48 && c <= 57;
    }

    private static boolean isFnc1At(int[] toks, int tPos) {
        return (tPos < toks.length && toks[tPos] == 1704224);
    }

    /**
     * Example: "12" and "1234x" start in set C. A control code followed by a lowercase-range code
     * starts in set A. Everything else, such as "AB", starts in set B.
     */
    private static int detectMode(int[] toks) {

        if (toks.length == 2 && isDigitCode(toks[0]) && isDigitCode(toks[1])) {
            return Code128CodeSet.startC;

        } else if (toks.length >= 4 && allDigitsIn(toks, 0, 4)) {
            return Code128CodeSet.startC;

        } else if (isControlChar(toks[0]) && isLowerChar(toks[1])) {
            return Code128CodeSet.startA;

        } else {
            return Code128CodeSet.startB;
        }
    }

    /**
     * In set A or B this returns the value of one token and ignores secondCh; in set C it returns
     * the value of a two-digit pair. Set A maps NUL (0) to 64 and 'A' (65) to 33, set B maps 'a'
     * (97) to 65, and set C maps '1','2' to 12. Any other mode yields -1.
     */
    private static int pairValue(int mode, int firstCh, int secondCh) {

        // input token that stands for FNC1
        if (firstCh == 1704224) {
            return Code128CodeSet.fnc1;
        }

        // An FNC1 value that is already in the input passes through unchanged in every set.
        if (firstCh == Code128CodeSet.fnc1) {
            return Code128CodeSet.fnc1;
        }

        int dualVal = 0;

        switch (mode) {
            case 1:             // set A
                if (firstCh < 32) {
                    dualVal = (firstCh + 64);

                } else {
                    dualVal = (firstCh - 32);
                }
                break;
            case 2:             // set B
                dualVal = (firstCh - 32);

                break;
            case 3:             // set C
                dualVal = (((firstCh - 48) * 10) + (secondCh - 48));
                break;
            default:
                dualVal = -1;
                break;
        }

        return dualVal;
    }

    // Whether the next minCount tokens from pos (within the input) are all digits.
    private static boolean allDigitsIn(int[] toks, int pos, int minCount) {
        int len = toks.length;
        int end = pos + minCount;

        // Stopping at len means a run cut short by the end of input still returns true, so callers
        // check the remaining length themselves.
        while (pos < end && pos < len) {
            if (!isDigitCode(toks[pos])) return false;
            pos++;
        }

        return true;
    }

    protected static int[] encodeSymbols(int[] values, boolean addFNC1) {
        // Working buffer holding up to 2000 codes; only the filled prefix is returned.
        int baseIndex = 2000;
        int totalSymbols = baseIndex;
        int[] codes = new int[totalSymbols];

        // 1 = set A, 2 = set B, 3 = set C
        int mode;
        int startMode = detectMode(values);
        if (startMode == Code128CodeSet.startA) {
            mode = 1;

        } else if (startMode == Code128CodeSet.startB) {
            mode = 2;

        } else {
            mode = 3;
        }

        int tokenIndex = 0;
        int codeIndex = 0;

        // The start code always comes first, then the optional FNC1, before any data.
        codes[codeIndex++] = startMode;
        if (addFNC1) {
            codes[codeIndex++] = Code128CodeSet.fnc1;
        }

        while (tokenIndex < values.length) {

            if (mode == 3) {
                // In set C every full digit pair is consumed first; what follows depends on
                // whether the run had an even or an odd length.
                int totalDigits = countDigitsAt(values, tokenIndex);

                int digitIndex;
                for (digitIndex = 0; digitIndex < (totalDigits / 2); digitIndex++) {
                    codes[codeIndex] = pairValue(3, values[tokenIndex], values[tokenIndex + 1]);
                    tokenIndex += 2;
                    codeIndex++;
                }
                // With an even run the next token is not a digit. An FNC1 token is emitted while
                // staying in set C; otherwise the encoder leaves C for A when a control code is
                // followed by a lowercase-range code, and for B in all other cases.
                if ((totalDigits % 2) == 0) {
                    if (isFnc1At(values, tokenIndex)) {
                        codes[codeIndex] = Code128CodeSet.fnc1;
                        tokenIndex++;
                        codeIndex++;
                        continue;
                    }
                    if (((tokenIndex + 2) < values.length)
                            && (isControlChar(values[tokenIndex]))
                            && (isLowerChar(values[tokenIndex + 1]))) {

                        codes[codeIndex++] = Code128CodeSet.switchToA;
                        mode = 1;
                    } else {
                        codes[codeIndex++] = Code128CodeSet.switchToB;
                        mode = 2;
                    }

                } else {

                    // the left-over digit is encoded after switching back to set A or B
                    if (((tokenIndex + 3) < values.length)
                            && (isControlChar(values[tokenIndex + 1]))
                            && (isLowerChar(values[tokenIndex + 2]))) {

                        codes[codeIndex++] = Code128CodeSet.switchToA;
                        mode = 1;
                    } else {
                        codes[codeIndex++] = Code128CodeSet.switchToB;
                        mode = 2;
                    }
                }
                // A switch consumes no token, so the next pass encodes the pending token in the
                // new set.
                continue;
            }

            if (mode == 1) {
                if (isDigitCode(values[tokenIndex])) {
                    // Switching to C needs at least five tokens from here, with the first four of
                    // them digits. For an odd run, one digit is first encoded in the current set
                    // so that the rest splits into pairs. For example, "12345" in set B emits 17
                    // for '1', then a switch to C for 23 and 45.
                    if (((tokenIndex + 4) < values.length)
                            && (allDigitsIn(values, tokenIndex, 4) == true)) {
                        int remDigs = (countDigitsAt(values, tokenIndex) % 2);
                        if (remDigs == 1) {
                            codes[codeIndex++] = pairValue(1, values[tokenIndex], 0);
                            tokenIndex++;
                        }
                        codes[codeIndex++] = Code128CodeSet.switchToC;
                        mode = 3;
                        continue;
                    } else {
                        codes[codeIndex++] = pairValue(1, values[tokenIndex++], 0);
                        continue;
                    }
                }

                if (isLowerChar(values[tokenIndex])) {
                    // A lone lowercase-range code is shifted into set B when a control code
                    // appears before the next lowercase-range code, because set A will be needed
                    // again. Otherwise the encoder switches fully to B.
                    if (((tokenIndex + 2) < values.length)
                            && (controlAhead(values, tokenIndex + 1))) {
                        codes[codeIndex++] = Code128CodeSet.shift;
                        codes[codeIndex++] = pairValue(2, values[tokenIndex++], 0);
                        continue;
                    } else {
                        // No need to shift.  just switch.
                        codes[codeIndex++] = Code128CodeSet.switchToB;
                        mode = 2;
                        continue;
                    }
                }

                codes[codeIndex++] = pairValue(1, values[tokenIndex++], 0);
                continue;
            }

            if (mode == 2) {
                if (isDigitCode(values[tokenIndex])) {
                    if (((tokenIndex + 4) < values.length)
                            && (allDigitsIn(values, tokenIndex, 4) == true)) {
                        int remDigs = (countDigitsAt(values, tokenIndex) % 2);
                        if (remDigs == 1) {
                            codes[codeIndex++] = pairValue(2, values[tokenIndex], 0);
                            tokenIndex++;
                        }

                        codes[codeIndex++] = Code128CodeSet.switchToC;
                        mode = 3;
                        continue;
                    } else {
                        codes[codeIndex++] = pairValue(2, values[tokenIndex++], 0);
                        continue;
                    }
                }

                if (isControlChar(values[tokenIndex])) {
                    // Mirrors the set A rule. A control code is shifted when no further control
                    // code comes before the next lowercase-range code; otherwise the encoder
                    // switches to A.
                    if (((tokenIndex + 2) < values.length)
                            && (controlAhead(values, tokenIndex + 1) == false)) {
                        codes[codeIndex++] = Code128CodeSet.shift;
                        codes[codeIndex++] = pairValue(1, values[tokenIndex++], 0);
                        continue;
                    } else {
                        // No need to shift.  just switch.
                        codes[codeIndex++] = Code128CodeSet.switchToA;
                        mode = 1;
                        continue;
                    }
                }

                codes[codeIndex++] = pairValue(2, values[tokenIndex++], 0);
            }
        }
        // A switch as the final code is dropped because no data follows it. Example: "12345"
        // starts in C, yields 12 and 34, then switchToB and 21 for '5'.
        if ((codes[codeIndex - 1] == Code128CodeSet.switchToA)
                || (codes[codeIndex - 1] == Code128CodeSet.switchToB)
                || (codes[codeIndex - 1] == Code128CodeSet.switchToC)) {
            codeIndex--;
        }

        // now, copy over exactly the codes that were used.
        int[] results = new int[codeIndex];
        System.arraycopy(codes, 0, results, 0, codeIndex);

        return results;
    }
}
