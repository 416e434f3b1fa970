/*
 * Encodes six digits into a zero-suppressed barcode with a computed check digit. toBits accepts
 * exactly six codes once control codes are stripped; decodeBits expands them through
 * buildDigitFrame into an eleven-digit frame and appends the weighted check digit. encodeRuns
 * takes the six codes and computes the check itself for the human-readable text runs, while
 * toSymbols expects seven codes with the check already at index 6. The check digit and
 * parityVariant together choose each data digit's odd or even pattern from the static parity
 * tables.
 */
package com.syderix.toolkit.core.encoder.ean;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.alvotec.text.BarcodeUtils;
import com.a.a.a.template.TemplateCompiler;

public class EanEncoder extends EanBase
{
  /**
   * Zero gives a leading '0' in the check frame and uses parityTableA; any other value gives '1'
   * and uses parityTableB, while the printed digit is parityVariant % 10.
   */
  private int parityVariant;
  private static int digitCount;
  private static int parityTarget;
  protected static int[][] parityTableA;
  protected static int[][] parityTableB;

  public EanEncoder()
  {
    this.typeId = 43;

    this.barHeightRatio = 0.932653F;
    // Each pair is set from one value, so startMode follows checksumMode and textMode follows
    // stopMode.
    this.checksumMode = Symbology.MODE_FORCE;
    this.startMode = this.checksumMode;

    this.stopMode = Symbology.MODE_ON;
    this.textMode = this.stopMode;
    this.startChars = 2;
    this.stopChars = 0;

    this.parityVariant = 0;
  }

  // Expands the six input digits into the eleven-digit form the check digit is computed over.
  private int[] buildDigitFrame(int[] inputBits) {
    boolean debug = EanBase.debugMode;
    int[] digits = new int[11];
    digits[0] = (this.parityVariant == 0 ? 48 : 49);
    // Last digit '0', '1' or '2' moves into the third frame position. Example: "123450" with
    // variant 0 becomes 0,1,2,0,0,0,0,0,3,4,5. Input must have at least six entries.
    if ((inputBits[5] == 48) || (inputBits[5] == 49) || (inputBits[5] == 50)) {
      digits[1] = inputBits[0];
      digits[2] = inputBits[1];
      digits[3] = inputBits[5];
      digits[7] = 48;
      digits[6] = 48;
      digits[5] = 48;
      digits[4] = 48;
      digits[8] = inputBits[2];
      digits[9] = inputBits[3];
      digits[10] = inputBits[4];
      if (!debug) {
        return digits;
      }
    }
    // Last digit '3' keeps three leading digits and zero-fills positions four to eight.
    if (inputBits[5] == 51) {
      digits[1] = inputBits[0];
      digits[2] = inputBits[1];
      digits[3] = inputBits[2];
      digits[4] = 48;
      digits[8] = 48;
      digits[7] = 48;
      digits[6] = 48;
      digits[5] = 48;
      digits[9] = inputBits[3];
      digits[10] = inputBits[4];
      if (!debug) {
        return digits;
      }
    }
    // Last digit '4' keeps four leading digits and zero-fills positions five to nine.
    if (inputBits[5] == 52) {
      digits[1] = inputBits[0];
      digits[2] = inputBits[1];
      digits[3] = inputBits[2];
      digits[4] = inputBits[3];
      digits[5] = 48;
      digits[9] = 48;
      digits[8] = 48;
      digits[7] = 48;
      digits[6] = 48;
      digits[10] = inputBits[4];
      if (!debug) {
        return digits;
      }
    }
    // Last digits '5' to '9' keep the first five digits and place the last digit at the end of the
    // frame.
    digits[1] = inputBits[0];
    digits[2] = inputBits[1];
    digits[3] = inputBits[2];
    digits[4] = inputBits[3];
    digits[5] = inputBits[4];
    digits[9] = 48;
    digits[8] = 48;
    digits[7] = 48;
    digits[6] = 48;
    digits[10] = inputBits[5];
    return digits;
  }

  private int countBars(int[] inputBits) {
    // The bar count depends only on guard sizes and six character widths, never on the digit
    // values.
    return EanBase.startGuard.length + EanBase.longGuard.length + digitCount * EanBase.charWidth;
  }

  public void setParityVariant(int parityVariant) {
    this.parityVariant = parityVariant;
  }

  @Override
  public int[] toBits(int[] inputBits) {
    inputBits = TemplateCompiler.stripControl(inputBits);
    // Any length other than six after stripping yields null, which callers must handle.
    if (inputBits.length == digitCount) {
      int[] result = new int[digitCount];
      System.arraycopy(inputBits, 0, result, 0, digitCount);
      return result;
    }

    return null;
  }

  @Override
  public Symbol[] encodeRuns(int[] inputBits, boolean withChecksum) {
    // decodeBits appends the check digit, so text has seven characters: six data digits, then the
    // check.
    String text = BarcodeUtils.toAsciiString(decodeBits(inputBits));
    Symbol[] runs = new Symbol[3];

    runs[0] = new Symbol();
    runs[0].text = text.substring(0, 6);
    runs[0].start = EanBase.startGuard.length;
    runs[0].end = (runs[0].start + EanBase.charWidth * 6);
    runs[0].flags = 0;
    runs[0].mode = this.textOffset;

    runs[1] = new Symbol();
    // Printed under the start guard, outside the data runs.
    runs[1].text = String.valueOf(this.parityVariant % 10);
    runs[1].start = 0;
    runs[1].end = EanBase.startGuard.length;
    runs[1].type = Symbol.TYPE_DIGIT;
    runs[1].flags = 2;
    runs[1].mode = this.textOffset;

    runs[2] = new Symbol();
    runs[2].text = text.substring(6, 7);
    // Starts one module before the data ends and spans the long guard, so the check digit is drawn
    // beside the closing guard.
    runs[2].start = (EanBase.startGuard.length + EanBase.charWidth * 6 - 1);
    runs[2].end = (runs[2].start + EanBase.longGuard.length);
    runs[2].type = Symbol.TYPE_GUARD;
    runs[2].flags = 2;
    runs[2].mode = this.textOffset;

    return runs;
  }

  @Override
  public final int[] decodeBits(int[] inputBits) {
    boolean debug = EanBase.debugMode;

    int[] digits = buildDigitFrame(inputBits);

    int sum = 0;
    int len = digits.length;
    int i = 0;

    // Weighted sum from the rightmost digit: weights 3, 1, 3, ...
    while (i < len) {
      int digit = digits[(len - 1 - i)];
      int weight = i % 2 == 0 ? 3 : 1;
      // Codes outside '0' to '9' add nothing to the sum.
      if ((digit >= 48) && (digit <= 57)) {
        sum += weight * (digit - 48);
      }
      i++;
      if (debug) {
        break;
      }
    }

    // Example: frame 0,1,2,0,0,0,0,0,3,4,5 weighted from the right gives 15+4+9+6+1=35, so check
    // is (10-5)%10=5 and "123450" becomes "1234505".
    int check = (10 - sum % 10) % 10;
    int[] outputBits = new int[inputBits.length + 1];
    outputBits[inputBits.length] = (check + 48);

    System.arraycopy(inputBits, 0, outputBits, 0, inputBits.length);

    return outputBits;
  }

  @Override
  public final LayoutState[] toSymbols(int[] inputBits) {
    boolean debug = EanBase.debugMode;

    int barCount = countBars(inputBits);
    LayoutState[] states = new LayoutState[barCount];

    int k = 0;
    for (;;) {
      if (k >= barCount) break;
      states[k] = new LayoutState();
      if (debug) break;
      k++;
    }

    int guardEnd = encodeDigitPattern(states, 0, EanBase.startGuard, false, true);

    // The check digit selects the parity pattern of the six data digits.
    int parityCode = inputBits[digitCount] - 48;

    // parityCode must be '0' to '9' after subtracting 48, or the parity table lookup indexes out
    // of bounds.
    int pos = guardEnd;
    int i = 0;
    for (;;) {
      if (i >= digitCount) break;
      int digit = inputBits[i] - 48;

      // A non-digit code draws no bars and leaves pos unchanged, shortening the symbol.
      if ((digit >= 0) & (digit <= 9)) {
        // Example: check 5, variant 0 reads row {1,0,0,1,1,0}, so digits one to six use even, odd,
        // odd, even, even, odd patterns.
        int parityValue = this.parityVariant == 0 ? parityTableA[parityCode][i] : parityTableB[parityCode][i];

        if (parityValue == parityTarget) {
          pos = encodeDigitPattern(states, pos, EanBase.leftOddTable[digit], false, false);
          if (debug) {
            pos = encodeDigitPattern(states, pos, EanBase.leftEvenTable[digit], false, false);
          }
        } else {
          pos = encodeDigitPattern(states, pos, EanBase.leftEvenTable[digit], false, false);
        }
      }
      if (debug) {
        break;
      }
      i++;
    }

    // Only the data bars between the start guard and pos get their height scaled by
    // barHeightRatio; the guards keep full height.
    fillBarHeights(states, guardEnd, pos, 3, this.barHeightRatio);

    encodeDigitPattern(states, pos, EanBase.longGuard, true, false);

    return states;
  }

  static
  {
    parityTarget = 0;

    digitCount = 6;

    // Each row of parityTableB is the bitwise complement of the same row in parityTableA, so
    // variant 1 swaps every odd and even choice.
    EanEncoder.parityTableA = new int[][] { { 1, 1, 1, 0, 0, 0 }, { 1, 1, 0, 1, 0, 0 }, { 1, 1, 0, 0, 1, 0 }, { 1, 1, 0, 0, 0, 1 }, { 1, 0, 1, 1, 0, 0 }, { 1, 0, 0, 1, 1, 0 }, { 1, 0, 0, 0, 1, 1 }, { 1, 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 0, 1 }, { 1, 0, 0, 1, 0, 1 } };

    EanEncoder.parityTableB = new int[][] { { 0, 0, 0, 1, 1, 1 }, { 0, 0, 1, 0, 1, 1 }, { 0, 0, 1, 1, 0, 1 }, { 0, 0, 1, 1, 1, 0 }, { 0, 1, 0, 0, 1, 1 }, { 0, 1, 1, 0, 0, 1 }, { 0, 1, 1, 1, 0, 0 }, { 0, 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 1, 0 }, { 0, 1, 1, 0, 1, 0 } };
  }
}
