/*
 * Turns a template's code values into a sequence of codewords held in a fixed array, picking one
 * of six encodings for each stretch of input. encode takes the codes and tags from the
 * TemplateCompiler and then follows one of two paths. On the optimizing path, run counters call
 * chooseMode's cost estimate to decide where to switch mode. On the fixed path, encodeMode writes
 * the whole input in requestedMode. Both paths first write optional header values taken from the
 * tags, then hand each run to a helper encoder and copy its length-prefixed result into output
 * through emitAll. The mode, the tag list and the output count are shared instance state, so
 * getOutput and getOutputCount are read after encode.
 */
package com.alvotec.pack.encode;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;
import com.a.a.a.template.TemplateCompiler;

class OptimizingEncoder {
    /**
     * Mode 1 to 6 in effect while encoding; the run counters and chooseMode both read and change
     * it, and encodeWithMode sets it back to 1 before the first run.
     */
    private int currentMode;
    private int[] inputData;
    /**
     * Sized once to ErrorCorrector.maxCodewords; emit does no bounds check, so writing more values
     * than that throws ArrayIndexOutOfBoundsException, and only the first outputCount entries hold
     * data.
     */
    private int[] output = new int[ErrorCorrector.maxCodewords];
    /**
     * Tag list from the template; encode stores it before any header emitter or helper encoder
     * reads it.
     */
    private TagList context;
    /**
     * Zeroed only in reset, which only the constructor calls, so a second encode on the same
     * instance appends after the first output.
     */
    private int outputCount;

    /**
     * 0 selects the optimizing path in encode, and 1 to 6 force that single mode for the whole
     * input; it must be set before encode is called.
     */
    public int requestedMode = 0;

    public OptimizingEncoder() {
        reset();
    }

    /**
     * Runs from the constructor while requestedMode still holds its initializer 0, so currentMode
     * ends up 1 there.
     */
    private void reset() {
        outputCount = 0;
        inputData = null;
        context = null;
        switch (requestedMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                currentMode = requestedMode;
                if (!MatrixCodeWriter.debugMode) break;
            default:
                currentMode = 1;
                break;
        }
    }

    private boolean isDigit(int c) {
        return c >= 48 && c <= 57;
    }

    /**
     * Space, digits and upper-case letters (32, 48-57, 65-90): this set costs two thirds of a unit
     * in mode 2 and keeps a mode 2 run going without asking chooseMode.
     */
    private boolean isAlnumSpace(int c) {
        return (c >= 48 && c <= 57) || (c >= 65 && c <= 90) || c == 32;
    }

    /**
     * Like isAlnumSpace, but with lower-case letters (97-122) in place of upper-case; this set
     * drives the cost and the run of mode 3.
     */
    private boolean isLowerAlnum(int c) {
        return (c >= 48 && c <= 57) || (c >= 97 && c <= 122) || c == 32;
    }

    /**
     * The mode 2 set plus the code values 13, 42 and 62; this set drives mode 4.
     */
    private boolean isUpperAlnumPunct(int c) {
        return (c >= 48 && c <= 57) || (c >= 65 && c <= 90) || c == 32
                || c == 13 || c == 42 || c == 62;
    }

    /**
     * Code values 32 to 94, the set that drives mode 5.
     */
    private boolean isPrintable(int c) {
        return c >= 32 && c <= 94;
    }

    /**
     * Values 128 to 255 cost extra in every mode except mode 6 in chooseMode.
     */
    private boolean isExtended(int c) {
        return c >= 128 && c <= 255;
    }

    /**
     * In chooseMode these values cost mode 6 four units instead of one.
     */
    private boolean isModeMarker(int c) {
        return c == ErrorCorrector.fnc1 || c == ErrorCorrector.structuredAppend || c == ErrorCorrector.readerProgramming;
    }

    /**
     * Writes at most one value. Three tag types are checked in order, and the first one present
     * with extra 0 selects readerProgramming, macro05 or macro06; if none matches, nothing is
     * written.
     */
    private void emitMacroHeader() {
        int a = ErrorCorrector.readerProgramming;
        int b = ErrorCorrector.macro05;
        int c = ErrorCorrector.macro06;

        Tag tag = context.findByType(2760704);
        if (tag != null && tag.getExtra() == 0) {
            emit(a);
        } else {
            tag = context.findByType(2760705);
            if (tag != null && tag.getExtra() == 0) {
                emit(b);
            } else {
                tag = context.findByType(2760706);
                if (tag != null && tag.getExtra() == 0) {
                    emit(c);
                }
            }
        }
    }

    /**
     * Writes four values when the tag list holds an append sequence, and nothing otherwise.
     */
    private void emitStructuredAppend() {
        Tag tag = context.findAppendSequence();
        if (tag != null) {
            int val = tag.getValue();
            // The tag value packs two 16-bit numbers, the upper half used as col and the lower as
            // row; for col 2 and row 3 the checksum is 16*2 + (16 - 2) = 46.
            int col = (val >> 16) & 0xFFFF;
            int row = val & 0xFFFF;
            int checksum = 16 * (col % 16) + (16 - (row - 1) % 16);
            emit(ErrorCorrector.structuredAppend);
            emit(checksum);

            tag = context.findAppendFileId();
            // Without a file id tag the id is 0, which gives the pair 1, 1.
            val = tag != null ? tag.getValue() : 0;
            // The id is split into two base-254 digits, each raised by one; for example 1000 gives
            // 4 and 239.
            emit(val / 254 + 1);
            emit(val % 254 + 1);
        }
    }

    /**
     * Only GS1 templates get the fnc1 value, which is written after the macro and append headers.
     */
    private void emitFnc1(TemplateCompiler template) {
        if (template.getState().isGs1()) {
            emit(ErrorCorrector.fnc1);
        }
    }

    /**
     * Stores one value and advances outputCount; every writer in this class goes through here.
     */
    private void emit(int value) {
        output[outputCount++] = value;
    }

    /**
     * With all set, the whole array is copied. Otherwise data[0] must hold the count, as the
     * helper encoders return it, and only data[1..data[0]] is copied. Every caller here passes
     * false.
     */
    private void emitAll(int[] data, boolean all) {
        boolean debug = MatrixCodeWriter.debugMode;
        if (all) {
            for (int i = 0; i < data.length; i++) {
                emit(data[i]);
                if (debug) break;
            }
            if (!debug) return;
        }
        // data[0] holds the number of values that follow.
        for (int i = 1; i <= data[0]; i++) {
            emit(data[i]);
            if (debug) break;
        }
    }

    /**
     * Optimizing path: headers first, then the input is cut into runs, each encoded in the mode it
     * was counted in.
     */
    private void encodeWithMode(int[] data, int start, int count, TemplateCompiler template) {
        boolean debug = MatrixCodeWriter.debugMode;
        emitMacroHeader();
        emitStructuredAppend();
        emitFnc1(template);
        // Setting the mode to 1 makes each encoding start in the same state, and it makes
        // chooseMode use its mode 1 base costs for the first decision.
        currentMode = 1;

        int pos = 0;
        // Each run is encoded in the current mode; the run counters switch the mode.
        while (pos < count) {
            // The counters take an absolute position and the total count, so start plus count must
            // not exceed data.length; encode passes 0 and the full length.
            int at = start + pos;
            int runLen;
            // Each counter returns how many values stay in the current mode and may already have
            // set currentMode for the next run. A run is empty when chooseMode switches at its
            // first value. From mode 1, input "ABCD" gives an empty mode 1 run, so encodeBlock
            // gets length 0, and the loop then continues in mode 2.
            switch (currentMode) {
                case 1:
                    runLen = countDigitRun(data, at, count);
                    encodeBlock(data, at, runLen);
                    if (!debug) break;
                case 2:
                    runLen = countAlnumRun(data, at, count);
                    encodeTextRun(data, at, runLen);
                    if (!debug) break;
                case 3:
                    runLen = countLowerRun(data, at, count);
                    encodePrefixed(data, at, runLen);
                    if (!debug) break;
                case 4:
                    runLen = countPunctRun(data, at, count);
                    encodePacked(data, at, runLen);
                    if (!debug) break;
                case 5:
                    runLen = countPrintableRun(data, at, count);
                    encodeSymbols(data, at, runLen);
                    if (!debug) break;
                case 6:
                    runLen = countAnyRun(data, at, count);
                    encodeCharset(data, at, runLen);
                    break;
                default:
                    runLen = 0;
                    break;
            }
            pos += runLen;
            if (debug) break;
        }
    }

    /**
     * Two digits in a row are always taken together; any other value asks chooseMode, and the run
     * ends before that value once another mode is named. From mode 1, "12AB" takes the pair 12 and
     * then decides at 'A'.
     */
    private int countDigitRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            // A pair of digits is taken without checking for a mode change.
            if (pos < count - 1 && isDigit(data[pos]) && isDigit(data[pos + 1])) {
                pos++;
                if (!debug) {
                    pos++;
                    continue;
                }
            }
            int newMode = chooseMode(data, pos, count);
            if (newMode != currentMode) {
                currentMode = newMode;
                if (!debug) break;
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    /**
     * Values in isAlnumSpace are taken without a check. Any other value asks chooseMode, and it
     * stays in the run only when chooseMode still answers 2.
     */
    private int countAlnumRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            if (!isAlnumSpace(data[pos])) {
                int newMode = chooseMode(data, pos, count);
                if (newMode != currentMode) {
                    currentMode = newMode;
                    if (!debug) break;
                }
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    /**
     * Same pattern as countAlnumRun, using the mode 3 set isLowerAlnum.
     */
    private int countLowerRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            if (!isLowerAlnum(data[pos])) {
                int newMode = chooseMode(data, pos, count);
                if (newMode != currentMode) {
                    currentMode = newMode;
                    if (!debug) break;
                }
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    /**
     * Same pattern as countAlnumRun, using the mode 4 set isUpperAlnumPunct.
     */
    private int countPunctRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            if (!isUpperAlnumPunct(data[pos])) {
                int newMode = chooseMode(data, pos, count);
                if (newMode != currentMode) {
                    currentMode = newMode;
                    if (!debug) break;
                }
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    /**
     * Same pattern as countAlnumRun, using the mode 5 set isPrintable.
     */
    private int countPrintableRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            if (!isPrintable(data[pos])) {
                int newMode = chooseMode(data, pos, count);
                if (newMode != currentMode) {
                    currentMode = newMode;
                    if (!debug) break;
                }
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    /**
     * Every value asks chooseMode, so each value in a mode 6 run triggers an estimate over the
     * rest of the input.
     */
    private int countAnyRun(int[] data, int start, int count) {
        boolean debug = MatrixCodeWriter.debugMode;
        int pos = start;
        while (pos < count) {
            int newMode = chooseMode(data, pos, count);
            if (newMode != currentMode) {
                currentMode = newMode;
                if (!debug) break;
            }
            pos++;
            if (debug) break;
        }
        return pos - start;
    }

    // Estimates the cost of each mode from the given position and returns the cheapest one.
    private int chooseMode(int[] data, int start, int count) {
        // cost2 to cost6 estimate output values for modes 1 to 5, and cost1 does so for mode 6.
        // Each starts with the cost of switching from the current mode. From mode 1, mode 1 starts
        // at 0, mode 6 at 1.25 and the others at 1. From any other mode each starts one unit
        // higher, and then the current mode's cost is set to 0.
        float cost1, cost2, cost3, cost4, cost5, cost6;
        boolean debug = MatrixCodeWriter.debugMode;

        if (currentMode == 1) {
            cost1 = 1.25f;
            cost2 = 0.0f;
            cost3 = 1.0f;
            cost4 = 1.0f;
            cost5 = 1.0f;
            cost6 = 1.0f;
        } else {
            cost1 = 2.25f;
            cost2 = 1.0f;
            cost3 = 2.0f;
            cost4 = 2.0f;
            cost5 = 2.0f;
            cost6 = 2.0f;
        }
        // Staying in the current mode needs no switch.
        switch (currentMode) {
            // The case labels are modes, not variable names: mode 2 is cost3, mode 3 is cost4, and
            // so on, up to mode 6, which is cost1.
            case 2:
                cost3 = 0.0f;
                if (!debug) break;
            case 3:
                cost4 = 0.0f;
                if (!debug) break;
            case 4:
                cost5 = 0.0f;
                if (!debug) break;
            case 5:
                cost6 = 0.0f;
                if (!debug) break;
            case 6:
                cost1 = 0.0f;
                break;
        }

        // Adds each value's cost to every mode. From the fourth value on, the loop may stop early;
        // otherwise the estimate covers the rest of the input.
        for (int pos = start; pos < count; pos++) {
            int c = data[pos];

            // Mode 1 costs half a unit per digit. Any other value first rounds the cost up to a
            // whole unit and then adds 1, or 2 for values 128-255. From mode 1, the input '1',
            // '2', 'A' gives 0.5, 1.0 and then 2.0.
            if (isDigit(c)) {
                cost2 += 0.5f;
            }
            if (debug || !isDigit(c)) {
                if (isExtended(c)) {
                    cost2 = ((float) Math.ceil(cost2)) + 2.0f;
                    if (debug) {
                        cost2 = ((float) Math.ceil(cost2)) + 1.0f;
                    }
                } else {
                    cost2 = ((float) Math.ceil(cost2)) + 1.0f;
                }
            }

            // Modes 2 and 3 cost 2/3 of a unit for a value in their set, 4/3 for another value and
            // 8/3 for a value in 128-255.
            if (isAlnumSpace(c)) {
                cost3 += 0.6666667f;
            }
            if (debug || !isAlnumSpace(c)) {
                if (isExtended(c)) {
                    cost3 += 2.6666667f;
                    if (debug) cost3 += 1.3333334f;
                } else {
                    cost3 += 1.3333334f;
                }
            }

            if (isLowerAlnum(c)) {
                cost4 += 0.6666667f;
            }
            if (debug || !isLowerAlnum(c)) {
                if (isExtended(c)) {
                    cost4 += 2.6666667f;
                    if (debug) cost4 += 1.3333334f;
                } else {
                    cost4 += 1.3333334f;
                }
            }

            // Mode 4 costs 2/3 for a value in its set, 10/3 for another value and 13/3 for a value
            // in 128-255.
            if (isUpperAlnumPunct(c)) {
                cost5 += 0.6666667f;
            }
            if (debug || !isUpperAlnumPunct(c)) {
                if (isExtended(c)) {
                    cost5 += 4.3333335f;
                    if (debug) cost5 += 3.3333333f;
                } else {
                    cost5 += 3.3333333f;
                }
            }

            // Mode 5 costs 3/4 for a value in 32-94, 13/4 for another value and 17/4 for a value
            // in 128-255.
            if (isPrintable(c)) {
                cost6 += 0.75f;
            }
            if (debug || !isPrintable(c)) {
                if (isExtended(c)) {
                    cost6 += 4.25f;
                    if (debug) cost6 += 3.25f;
                } else {
                    cost6 += 3.25f;
                }
            }

            // Mode 6 costs one unit per value and four units for a marker value.
            if (isModeMarker(c)) {
                cost1 += 4.0f;
                if (debug) cost1 += 1.0f;
            } else {
                cost1 += 1.0f;
            }

            // A mode can win early only by a whole unit over every other mode. The checks run in
            // the order 1, 6, 5, 3, 4, 2, and mode 1 also wins on equality. For "1234" from mode
            // 1, mode 1 has 2.0, and 3.0 is at most each of the other costs (3.67, 3.67, 3.67,
            // 4.0, 5.25), so 1 is returned.
            if (pos + 1 - start >= 4) {
                if (cost2 + 1.0f <= cost3 && (cost2 + 1.0f) <= cost4
                        && (cost2 + 1.0f) <= cost5 && (cost2 + 1.0f) <= cost6
                        && (cost2 + 1.0f) <= cost1) {
                    return 1;
                }
                if (cost1 + 1.0f <= cost2 && (cost1 + 1.0f) < cost3
                        && (cost1 + 1.0f) < cost4 && (cost1 + 1.0f) < cost5
                        && (cost1 + 1.0f) < cost6) {
                    return 6;
                }
                if (cost6 + 1.0f < cost2 && (cost6 + 1.0f) < cost3
                        && (cost6 + 1.0f) < cost4 && (cost6 + 1.0f) < cost5
                        && (cost6 + 1.0f) < cost1) {
                    return 5;
                }
                if (cost4 + 1.0f < cost2 && (cost4 + 1.0f) < cost3
                        && (cost4 + 1.0f) < cost5 && (cost4 + 1.0f) < cost6
                        && (cost4 + 1.0f) < cost1) {
                    return 3;
                }
                if (cost5 + 1.0f < cost2 && (cost5 + 1.0f) < cost3
                        && (cost5 + 1.0f) < cost4 && (cost5 + 1.0f) < cost6
                        && (cost5 + 1.0f) < cost1) {
                    return 4;
                }
                if (cost3 + 1.0f < cost2 && (cost3 + 1.0f) < cost4
                        && (cost3 + 1.0f) < cost6 && (cost3 + 1.0f) < cost1
                        && (cost3 + 1.0f) <= cost5) {
                    return 2;
                }
            }
            if (debug) break;
        }

        // Without an early winner, the costs are cut to whole numbers and compared. Mode 1 wins
        // ties; the other modes need a strict minimum, and mode 2 is the fallback. For "ABCD" from
        // mode 1, modes 1 to 6 end at 4, 3, 6, 3, 4 and 5; modes 2 and 4 tie at 3, so 2 is
        // returned.
        int[] costs = {(int) cost2, (int) cost3, (int) cost4, (int) cost5, (int) cost6, (int) cost1};
        if (costs[0] <= costs[1] && costs[0] <= costs[2] && costs[0] <= costs[3]
                && costs[0] <= costs[4] && costs[0] <= costs[5]) {
            return 1;
        } else if (costs[5] < costs[0] && costs[5] < costs[1] && costs[5] < costs[2]
                && costs[5] < costs[3] && costs[5] < costs[4]) {
            return 6;
        } else if (costs[4] < costs[0] && costs[4] < costs[1] && costs[4] < costs[2]
                && costs[4] < costs[3] && costs[4] < costs[5]) {
            return 5;
        } else if (costs[2] < costs[0] && costs[2] < costs[1] && costs[2] < costs[3]
                && costs[2] < costs[4] && costs[2] < costs[5]) {
            return 3;
        } else if (costs[3] < costs[0] && costs[3] < costs[1] && costs[3] < costs[2]
                && costs[3] < costs[4] && costs[3] < costs[5]) {
            return 4;
        } else {
            return 2;
        }
    }

    /**
     * Mode 1 is the only mode written without a latch value in front.
     */
    private void encodeBlock(int[] data, int start, int length) {
        int[] encoded = MatrixSegmentEncoder.encodeSegment(data, start, length, context);
        emitAll(encoded, false);
    }

    /**
     * Modes 2 to 6 each write their latch value before the run, so each switch costs one value on
     * top of the encoder's output.
     */
    private void encodeTextRun(int[] data, int start, int length) {
        int[] encoded = TextEncoder.encodeText(data, start, length, context);
        emit(ErrorCorrector.latchC40);
        emitAll(encoded, false);
    }

    private void encodePrefixed(int[] data, int start, int length) {
        int[] encoded = SegmentEncoder.encodeSegment(data, start, length, context);
        emit(ErrorCorrector.latchText);
        emitAll(encoded, false);
    }

    private void encodePacked(int[] data, int start, int length) {
        int[] encoded = SymbolPacker.packTriples(data, start, length);
        emit(ErrorCorrector.latchX12);
        emitAll(encoded, false);
    }

    private void encodeSymbols(int[] data, int start, int length) {
        int[] encoded = PackedEncoder.packQuads(data, start, length);
        emit(ErrorCorrector.latchEdifact);
        emitAll(encoded, false);
    }

    /**
     * outputCount is read before the latch is emitted, so the latch takes 1-based position
     * outputCount+1, and PrefixEncoder counts its own values on from there.
     */
    private void encodeCharset(int[] data, int start, int length) {
        // the values are scrambled by their place in the output, behind the latch written below
        int[] encoded = PrefixEncoder.encodeBytes(data, start, length, outputCount);
        emit(ErrorCorrector.latchBase256);
        emitAll(encoded, false);
    }

    /**
     * Fixed path: the same headers as encodeWithMode, then the whole input as one run in the given
     * mode; a mode outside 1 to 6 writes only the headers.
     */
    private void encodeMode(int[] data, int start, int count, int mode, TemplateCompiler template) {
        boolean debug = MatrixCodeWriter.debugMode;
        emitMacroHeader();
        emitStructuredAppend();
        emitFnc1(template);
        switch (mode) {
            case 1:
                encodeBlock(data, start, count);
                if (!debug) return;
            case 2:
                encodeTextRun(data, start, count);
                if (!debug) return;
            case 3:
                encodePrefixed(data, start, count);
                if (!debug) return;
            case 4:
                encodePacked(data, start, count);
                if (!debug) return;
            case 5:
                encodeSymbols(data, start, count);
                if (!debug) return;
            case 6:
                encodeCharset(data, start, count);
        }
    }

    /**
     * Codes are read with getCodes(true) and the tags are stored in context before either path
     * runs; the result is added to the shared output array.
     */
    public void encode(TemplateCompiler template) {
        inputData = template.getCodes(true);
        context = template.getTags();
        if (requestedMode == 0) {
            encodeWithMode(inputData, 0, inputData.length, template);
            if (!MatrixCodeWriter.debugMode) return;
        }
        encodeMode(inputData, 0, inputData.length, requestedMode, template);
    }

    /**
     * Returns the internal array itself, sized to maxCodewords; only the first getOutputCount()
     * entries hold data.
     */
    public int[] getOutput() {
        return output;
    }

    public int getOutputCount() {
        return outputCount;
    }
}
