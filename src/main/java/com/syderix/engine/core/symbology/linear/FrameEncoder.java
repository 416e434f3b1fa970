/*
 * Turns a list of key/value string pairs into a sequence of 12-bit integers. The constructor does
 * all the work: detectMode picks one of fifteen mode values by testing the pairs against keys in
 * the static string table, encodeByMode writes a linkage bit and then that mode's bit layout into
 * the shared bits list, and frameCount records how many 12-bit frames the list fills. Some layouts
 * pack fixed numeric fields straight into bits. Others pass the remaining characters to
 * encodeSegments, a three-state digit, alphanumeric and byte encoder that also pads to a frame
 * boundary, after which padFrame may set two reserved bits from the final frame count. Callers
 * then use isValid to check the mode and frame range, and toIntArray to read the frames out.
 */
package com.syderix.engine.core.symbology.linear;

import com.printer.sdk.core.data.gs1.PairList;
import com.printer.sdk.core.data.gs1.StringPair;
import java.util.ArrayList;

/**
 * Encodes a payload into 12 bit frames using one of several encoding modes
 */

class FrameEncoder {

    /**
     * The pairs being encoded. Detection reads keys with getFirst and values with getSecond, and
     * every encoder indexes into the list by position, so the order of the pairs matters.
     */
    private PairList payload;
    /**
     * Set once in the constructor by detectMode and never changed afterwards; encodeByMode and
     * isValid both branch on it.
     */
    private int mode;
    /**
     * Holds one Byte per bit, each 0 or 1, in write order. Every encoder appends to this same
     * list, padFrame overwrites two entries in place, and toIntArray reads it back twelve entries
     * at a time.
     */
    private ArrayList bits;
    /**
     * Ceiling of bits.size()/12, computed once at the end of encodeByMode. It stays 0 for
     * modeNone, which makes isValid return false and toIntArray return an empty array.
     */
    private int frameCount;

    /**
     * These are the values detectMode can return. Their numbering does not line up with the
     * encodeModeX method names, so the dispatch in encodeByMode is the only place that ties a mode
     * value to its encoder.
     */
    protected static int modeNone = 0;
    protected static int modeOne = 1;
    protected static int modeTwo = 2;
    protected static int modeThree = 3;
    protected static int modeFour = 4;
    protected static int modeFive = 5;
    protected static int modeSix = 6;
    protected static int modeSeven = 7;
    protected static int modeEight = 8;
    protected static int modeNine = 9;
    protected static int modeTen = 10;
    protected static int modeEleven = 11;
    protected static int modeTwelve = 12;
    protected static int modeThirteen = 13;
    protected static int modeFourteen = 14;

    /**
     * Current state inside encodeSegments, which always starts in stateDigit.
     */
    private static int stateDigit = 1;
    private static int stateAlnum = 2;
    private static int stateByte = 3;

    /**
     * payload must be assigned before detectMode reads it, and bits must exist before encodeByMode
     * appends to it; after this returns, the encoding is complete.
     */
    public FrameEncoder(PairList payload, boolean linkage) {
        this.payload = payload;
        mode = detectMode();
        this.bits = new ArrayList();
        frameCount = 0;

        encodeByMode(linkage);
    }

    /**
     * Fills the two bits an encoder reserved at modeBitPos and modeBitPos+1, using the final frame
     * count to decide their values.
     */
    private void padFrame(int modeBitPos)
    {
        // numFrames is the floor of size/12. Callers run this after encodeSegments has padded the
        // list to a multiple of 12, so it equals the real frame count. Example: 72 bits give 6
        // frames, an even count, so the bit at modeBitPos becomes 1. 180 bits give 15 frames, an
        // odd count above 13, so only the bit at modeBitPos+1 becomes 1.
        int numBits = bits.size();
        int numFrames = numBits / 12;
        if( 0 == (numFrames % 2) ) {
            // Removing and then adding at the same index replaces one bit without changing the
            // list length or shifting later bits.
            bits.remove(modeBitPos);
            bits.add(modeBitPos, new Byte((byte)1));
        }
        if( numFrames > 13 ) {
            bits.remove(modeBitPos+1);
            bits.add(modeBitPos+1, new Byte((byte)1));
        }
    }

    /**
     * Appends the low numBits bits of value, most significant first. Example: writeBits(5,4)
     * appends 0,1,0,1. Higher bits that don't fit are lost to the repeated halving, so callers
     * keep value below 2^numBits. A numBits of 0 appends nothing.
     */
    private void writeBits(int value, int numBits)
    {
        // The buffer is filled from the end because each %2 step yields the least significant bit
        // first.
        byte[] bitValues = new byte[numBits];

        for( int i=0; i<numBits; i++ ) {
            bitValues[numBits-1-i] = (byte)(value % 2);
            value = value / 2;
        }

        for( int i=0; i<numBits; i++) {
            bits.add(new Byte(bitValues[i]));
        }
    }

    /**
     * Layout for modeSeven through modeFourteen: a seven-character table prefix, 40 bits from the
     * first pair's value, a 20-bit field from the second pair and a 16-bit field from an optional
     * third pair. With the linkage bit this totals 1+7+40+20+16 = 84 bits, exactly 7 frames, so no
     * segmenting or padding step is needed.
     */
    private void encodeData(String dataString)
    {
        appendBinary(dataString);

        StringPair fnc1Pair = payload.get(0);
        String appID = fnc1Pair.getSecond();

        encodeDigits(appID);

        StringPair datePair = payload.get(1);
        // The 20-bit field is the fourth character of the second key, read as a digit, times
        // 100000, plus the second value modulo 100000. Example: key character '3' and value
        // "240517" give 300000 + 40517 = 340517. The largest result, 999999, still fits in 20
        // bits. When the value fails to parse, only the 100000*digit part already added is
        // written.
        int expirationDate = 0;
        try {
            int year = datePair.getFirst().charAt(3) - '0';
            expirationDate = expirationDate + (100000*year);
            expirationDate = expirationDate + (Integer.parseInt(datePair.getSecond()) % 100000);
        }
        catch(Exception e) {
        }
        writeBits(expirationDate,20);

        // Without a third pair the field is 38400. With one, its six-digit value ssbbii becomes
        // 384*ss + 32*(bb-1) + ii; for example, "010203" gives 384 + 32 + 3 = 419. Only the first
        // six characters are read.
        int weightLimit = 38400;
        if( payload.size() == 3) {
            StringPair weightPair = payload.get(2);
            String weightDigits = weightPair.getSecond();
            String series = weightDigits.substring(0,2);
            int seriesInt = (series.charAt(0) - '0')*10 + (series.charAt(1) - '0');
            weightLimit = 384*seriesInt;
            int basisInt = (weightDigits.charAt(2)-'0')*10 + (weightDigits.charAt(3)-'0');
            weightLimit = weightLimit + 32*(basisInt-1);
            int increment = (weightDigits.charAt(4)-'0')*10 + (weightDigits.charAt(5)-'0');
            weightLimit = weightLimit + increment;
        }
        writeBits(weightLimit,16);
    }

    /**
     * For modeNone nothing is written, so bits stays empty and frameCount stays 0.
     */
    private void encodeByMode(boolean linkage) {
        if( mode == modeNone ) {
            return;
        }

        // Every other mode starts with this single linkage bit at index 0, which is why each bit
        // position passed to padFrame is shifted by one.
        Byte linkageBit;
        if( linkage )
            linkageBit = new Byte((byte)1);
        else
            linkageBit = new Byte((byte)0);
        bits.add(linkageBit);

        // modeOne and modeTwo use their namesake encoders. modeThree uses encodeModeFour, modeFour
        // uses encodeModeSix, modeFive uses encodeModeNine and modeSix uses encodeModeTen.
        // modeSeven to modeFourteen share encodeData, each with a different table prefix. Only one
        // test can match because mode does not change.
        if( mode == modeOne )
            encodeModeOne();
        if( mode == modeTwo )
            encodeModeTwo();
        if( mode == modeThree )
            encodeModeFour();
        if( mode == modeFour)
            encodeModeSix();
        if( mode == modeFive)
            encodeModeNine();
        if( mode == modeSix )
            encodeModeTen();
        if( mode == modeSeven)
            encodeData(strings[36]);
        if( mode == modeEight)
            encodeData(strings[33]);
        if( mode == modeNine)
            encodeData(strings[38]);
        if( mode == modeTen)
            encodeData(strings[37]);
        if( mode == modeEleven)
            encodeData(strings[35]);
        if( mode == modeTwelve)
            encodeData(strings[34]);
        if( mode == modeThirteen)
            encodeData(strings[40]);
        if( mode == modeFourteen)
            encodeData(strings[39]);

        // Rounded up, so 61 bits give 5 full frames plus one partial frame, and frameCount becomes
        // 6.
        frameCount = bits.size()/12;
        if( (bits.size() % 12 ) != 0) {
            ++frameCount;
        }
    }

    /**
     * Any character other than '0' becomes a 1 bit, so each table prefix adds as many bits as it
     * has characters.
     */
    private void appendBinary(String binString)
    {
        for( int i=0; i<binString.length(); i++ ) {
            int bit = 0;
            if( binString.charAt(i) != '0' ) {
                bit = 1;
            }
            bits.add(new Byte((byte)bit));
        }
    }

    /**
     * The tests run in a fixed order and the first match wins, which matters because later tests
     * accept overlapping payloads. Example: two pairs whose second key equals strings[20] with
     * value 500 pass isSpecialCase, giving modeThree, even though strings[20] is also in
     * detectSubMode's first group. Likewise, a two-pair payload keyed strings[12] or strings[1]
     * within isModeFive's limits gives modeFour, not modeEight.
     */
    private int detectMode()
    {
        if( payload == null || payload.size()==0 ) {
            return modeNone;
        }
        else {
            StringPair firstPair = payload.get(0);
            String firstKey = firstPair.getFirst();
            // Any first key other than strings[5] takes the general modeTwo path, which encodes
            // all pairs as characters.
            if( !firstKey.equals(strings[5]) ) {
                return modeTwo;
            } else {
                if( isSpecialCase() ) {
                    return modeThree;
                } else {
                    if( isModeFive() ) {
                        return modeFour;
                    } else {
                        // detectSubMode returns only modeNone or one of modeSeven to modeFourteen,
                        // so any other result is passed straight back.
                        int subMode = detectSubMode();
                        if( subMode != modeNone ) {
                            return subMode;
                        } else {
                            if( isModeSeven() ) {
                                return modeFive;
                            } else {
                                if( isModeEight() ) {
                                    return modeSix;
                                } else {
                                    // Reached when the first key matches strings[5] but none of
                                    // the narrower tests accept the payload.
                                    return modeOne; // default
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first character goes into 4 bits, and encodeDigits then packs characters 1 to 12. The
     * value therefore needs at least 13 characters and takes 4 + 40 = 44 bits; for example, a
     * leading '0' writes 0000.
     */
    private void encodeLength(String lengthString)
    {
        writeBits((lengthString.charAt(0)-'0'), 4);
        encodeDigits(lengthString);
    }

    /**
     * Bit layout: linkage at 0, a 1 at 1, reserved bits at 2 and 3 that padFrame(2) fills, 44 bits
     * for the first value, and then the remaining pairs as character codes.
     */
    private void encodeModeOne()
    {
        appendBinary("1");

        writeBits(0,2);

        StringPair lengthPair = payload.get(0);
        String lengthString = lengthPair.getSecond();

        encodeLength(lengthString);

        // With a single pair nothing is segmented. The list then has 1+1+2+44 = 48 bits, exactly 4
        // frames; that count is even, so padFrame sets bit 2.
        if( payload.size() > 1 ) {
            ArrayList commandChars = payload.charCodesFrom(1);
            // A null code list returns here before padFrame runs, so both reserved bits stay 0.
            if(commandChars == null) {
                return;
            }
            encodeSegments(commandChars);
        }

        this.padFrame(2);
    }

    /**
     * Reads characters 1 through 12 and skips index 0, so the string needs at least 13 characters
     * or charAt throws. Example: characters '1','2','3' give 100+20+3 = 123, written as
     * 0001111011. The largest group, 999, still fits.
     */
    private void encodeDigits(String digits)
    {
        // groups of three digits, ten bits each
        for( int i=1; i<12; i = i+3 )
        {
            int compressedPart = 100*(digits.charAt(i)-'0') + 10*(digits.charAt(i+1)-'0') + (digits.charAt(i+2)-'0');
            writeBits(compressedPart,10);
        }

    }

    /**
     * Layout: linkage, a two-character table prefix at bits 1 and 2, reserved bits at 3 and 4 for
     * padFrame(3), then every pair from index 0 as character codes. The size check always passes,
     * because detectMode returns modeTwo only for a non-empty payload.
     */
    private void encodeModeTwo()
    {
        appendBinary(strings[32]);
        writeBits(0,2);
        if( payload.size() > 0 ) {
            ArrayList commandChars = payload.charCodesFrom(0);
            if( null == commandChars ) {
                return;
            } else {
                encodeSegments(commandChars);
            }
        }
        this.padFrame(3);
    }

    /**
     * Accepts exactly two pairs. The first must be keyed strings[5] with a value starting with
     * '9'. The second must be keyed strings[20], and its value must parse as an int no greater
     * than 32767, the largest number encodeModeFour's 15-bit field holds. A value that doesn't
     * parse returns false.
     */
    private boolean isSpecialCase() {
        if (payload.size() != 2) {
            return false;
        }

        StringPair firstPair = payload.get(0);
        if (!firstPair.getFirst().equals(strings[5])) {
            return false;
        }

        String appID = firstPair.getSecond();
        if (appID.charAt(0) != '9') {
            return false;
        }

        StringPair secondPair = payload.get(1);
        if (!secondPair.getFirst().equals(strings[20])) {
            return false;
        }

        int sheetNumber;
        try {
            sheetNumber = Integer.parseInt(secondPair.getSecond());
        } catch (Exception e) {
            return false;
        }

        if (sheetNumber > 32767) {
            return false;
        }

        return true;
    }

    /**
     * A fixed layout with no segmenting or padding: linkage, four prefix bits, 40 digit bits and
     * 15 bits for the second value, 1+4+40+15 = 60 bits, exactly 5 frames.
     */
    private void encodeModeFour()
    {
        appendBinary(strings[41]);

        StringPair appIDPair = payload.get(0);
        String appID = appIDPair.getSecond();
        encodeDigits(appID);

        StringPair sheetNumberPair = payload.get(1);
        // isSpecialCase has already parsed this value on the path to modeThree, so the fallback of
        // 0 is not used there.
        int sheetNumber = 0;
        try {
            sheetNumber = Integer.parseInt(sheetNumberPair.getSecond());
        }
        catch(Exception e) {
        }
        writeBits(sheetNumber,15);
    }


    /**
     * Uses the same two-pair shape as isSpecialCase, but the second key must be strings[12] with a
     * value up to 9999, or strings[1] with a value up to 22767. The second limit is 32767 minus
     * the 10000 that encodeModeSix adds. Both kinds therefore share one 15-bit field without
     * overlap: 0..9999 for strings[12] and 10000..32767 for strings[1].
     */
    private boolean isModeFive()
    {
        if( payload.size() != 2 ) {
            return false;
        }
        StringPair firstPair = payload.get(0);
        if( !firstPair.getFirst().equals(strings[5]) ) {
            return false;
        }
        String firstDigit = firstPair.getSecond();
        if(firstDigit.charAt(0) != '9') {
            return false;
        }
        StringPair secondPair = payload.get(1);
        try {
            if(secondPair.getFirst().equals(strings[12])) {
                if( Integer.parseInt(secondPair.getSecond()) > 9999 ) {
                    return false;
                }
                return true;
            }
            if( secondPair.getFirst().equals(strings[1]) ) {
                if( Integer.parseInt(secondPair.getSecond()) > 22767 ) {
                    return false;
                }
                return true;
            }
        }
        catch(Exception e) {
        }
        // Parse failures and any other second key end here.
        return false;
    }

    /**
     * Same 60-bit, 5-frame layout as encodeModeFour, with a different four-character prefix.
     */
    private void encodeModeSix()
    {
        appendBinary(strings[0]);

        StringPair appIDPair = payload.get(0);
        String appIDString = appIDPair.getSecond();
        encodeDigits(appIDString);

        StringPair secondPair = payload.get(1);
        int encodedPart = 0;
        try {
            encodedPart = Integer.parseInt(secondPair.getSecond());
            // Moves strings[1] values into the upper range: "1234" is written as 11234, while the
            // same value under strings[12] stays 1234.
            if(secondPair.getFirst().equals(strings[1])) {
                encodedPart = encodedPart + 10000;
            }
        }
        catch(Exception e) {
        }
        writeBits(encodedPart,15);
    }


    /**
     * Needs at least two pairs: a first pair keyed strings[5] with a value starting with '9', and
     * a second key from a set of four table entries. Further pairs are allowed and are segmented
     * by encodeModeNine.
     */
    private boolean isModeSeven()
    {
        if( payload.size() < 2 ) {
            return false;
        }
        StringPair firstPair = payload.get(0);
        if( !firstPair.getFirst().equals(strings[5]) ) {
            return false;
        }
        String firstDigit = firstPair.getSecond();
        if(firstDigit.charAt(0) != '9') {
            return false;
        }
        StringPair secondPair = payload.get(1);
        if (secondPair.getFirst().equals(strings[4])||
                secondPair.getFirst().equals(strings[3]) ||
                secondPair.getFirst().equals(strings[7]) ||
                secondPair.getFirst().equals(strings[6]) ) {
            return true;
        }
        return false;
    }

    /**
     * Layout: linkage, a five-character prefix at bits 1 to 5, reserved bits at 6 and 7 for
     * padFrame(6), 40 digit bits, 2 bits from the second key, and then segmented characters.
     */
    private void encodeModeNine()
    {
        appendBinary(strings[2]);
        writeBits(0,2);

        StringPair appPair = payload.get(0);
        String appIDString = appPair.getSecond();
        encodeDigits(appIDString);

        StringPair weightPair = payload.get(1);
        String firstDigits = weightPair.getFirst();
        // The fourth character of the second key, read as a digit, modulo 4 so it fits in 2 bits:
        // '2' gives 2, '6' gives 2 and '5' gives 1. The key needs at least four characters.
        int lastValue = (firstDigits.charAt(3) - '0')%4;
        writeBits(lastValue,2);

        // Each character of the second value is stored as its char code, so encodeSegments treats
        // these the same as the codes from charCodesFrom.
        ArrayList finalList = new ArrayList();
        String criticalWeightDigits = weightPair.getSecond();
        for( int i=0; i<criticalWeightDigits.length(); i++ ) {
            finalList.add(new Integer(criticalWeightDigits.charAt(i)));
        }

        // Only pairs after the second are added here; with exactly two pairs, the list holds just
        // the second value.
        if( payload.size() > 2 ) {
            ArrayList rawList = payload.charCodesFrom(2);
            if( rawList != null ) {
                // the variable-length price is closed by FNC1
                finalList.add(new Integer(1704224));
                for( int i=0; i<rawList.size(); i++ ) {
                    finalList.add((Integer) rawList.get(i));
                }
            }
        }
        encodeSegments(finalList);
        this.padFrame(6);
    }

    /**
     * Uses the same first-pair rule as isModeSeven. String.matches must match the whole key, so a
     * longer key that begins with 393 fails.
     */
    private boolean isModeEight()
    {
        if( payload.size() < 2 ) {
            return false;
        }
        StringPair firstPair = payload.get(0);
        if( !firstPair.getFirst().equals(strings[5]) ) {
            return false;
        }
        String firstDigit = firstPair.getSecond();
        if(firstDigit.charAt(0) != '9') {
            return false;
        }
        StringPair secondPair = payload.get(1);
        // AI 3930 to 3933: price with ISO currency code
        return secondPair.getFirst().matches("393[0-3]");
    }


    /**
     * Same layout as encodeModeNine, except the first three characters of the second value are
     * packed straight into 10 bits and only the rest is segmented.
     */
    private void encodeModeTen()
    {
        appendBinary(strings[31]);
        writeBits(0,2);

        StringPair appPair = payload.get(0);
        String appIDString = appPair.getSecond();
        encodeDigits(appIDString);

        StringPair weightPair = payload.get(1);
        String firstDigits = weightPair.getFirst();
        int lastValue = (firstDigits.charAt(3) - '0') % 4;
        writeBits(lastValue,2);

        String criticalWeightDigits = weightPair.getSecond();
        // Example: "840" gives 800+40+0 = 840. The value needs at least three characters.
        int weightCompression =
                100*(criticalWeightDigits.charAt(0)-'0') + 10*(criticalWeightDigits.charAt(1)-'0') + (criticalWeightDigits.charAt(2)-'0');

        writeBits(weightCompression, 10);

        ArrayList finalList = new ArrayList();
        for( int i=3; i<criticalWeightDigits.length(); i++ ) {
            finalList.add(new Integer(criticalWeightDigits.charAt(i)));
        }

        if( payload.size() > 2 ) {
            ArrayList rawList = payload.charCodesFrom(2);
            if( rawList != null ) {
                // the variable-length price is closed by FNC1
                finalList.add(new Integer(1704224));
                for( int i=0; i<rawList.size(); i++ ) {
                    finalList.add((Integer) rawList.get(i));
                }
            }
        }
        encodeSegments(finalList);
        this.padFrame(6);
    }


    /**
     * Returns modeSeven to modeFourteen for two- or three-pair payloads with the usual first pair.
     * The second key picks the family: the first group of ten keys gives the odd modes, and the
     * second group gives the even ones. With two pairs, the result is modeSeven or modeEight. With
     * three, strings[28] keeps seven or eight, strings[30] gives nine or ten, strings[15] gives
     * eleven or twelve, and strings[18] gives thirteen or fourteen.
     */
    private int detectSubMode()
    {
        if( payload.size() < 2 ) {
            return modeNone;
        }
        if( payload.size() > 3 ) {
            return modeNone;
        }

        StringPair firstPair = payload.get(0);
        if( !firstPair.getFirst().equals(strings[5]) ) {
            return modeNone;
        }
        String firstDigit = firstPair.getSecond();
        if(firstDigit.charAt(0) != '9') {
            return modeNone;
        }
        StringPair secondPair = payload.get(1);

        if (secondPair.getFirst().equals(strings[21]) ||
                secondPair.getFirst().equals(strings[10]) ||
                secondPair.getFirst().equals(strings[22]) ||
                secondPair.getFirst().equals(strings[20]) ||
                secondPair.getFirst().equals(strings[9]) ||
                secondPair.getFirst().equals(strings[25]) ||
                secondPair.getFirst().equals(strings[17]) ||
                secondPair.getFirst().equals(strings[11]) ||
                secondPair.getFirst().equals(strings[27]) ||
                secondPair.getFirst().equals(strings[8])  ) {
            // A third key outside those four falls out of this block and can end at modeNone,
            // after which detectMode moves on to isModeSeven.
            if( payload.size() != 3 ) {
                return modeSeven;
            } else {
                StringPair thirdPair = payload.get(2);
                if( thirdPair.getFirst().equals(strings[28]) ) {
                    return modeSeven;
                }
                if( thirdPair.getFirst().equals(strings[30]) ) {
                    return modeNine;
                }
                if( thirdPair.getFirst().equals(strings[15]) ) {
                    return modeEleven;
                }
                if( thirdPair.getFirst().equals(strings[18])) {
                    return modeThirteen;
                }
            }
        }
        if( secondPair.getFirst().equals(strings[16]) ||
                secondPair.getFirst().equals(strings[13]) ||
                secondPair.getFirst().equals(strings[12]) ||
                secondPair.getFirst().equals(strings[1]) ||
                secondPair.getFirst().equals(strings[29]) ||
                secondPair.getFirst().equals(strings[23]) ||
                secondPair.getFirst().equals(strings[14]) ||
                secondPair.getFirst().equals(strings[26]) ||
                secondPair.getFirst().equals(strings[24]) ||
                secondPair.getFirst().equals(strings[19]) ) {
            if( payload.size() != 3 ) {
                return modeEight;
            } else {
                StringPair thirdPair = payload.get(2);
                if( thirdPair.getFirst().equals(strings[28]) ) {
                    return modeEight;
                }
                if( thirdPair.getFirst().equals(strings[30]) ) {
                    return modeTen;
                }
                if( thirdPair.getFirst().equals(strings[15]) ) {
                    return modeTwelve;
                }
                if( thirdPair.getFirst().equals(strings[18])) {
                    return modeFourteen;
                }
            }
        }
        return modeNone;
    }


    /**
     * Encodes char codes, with 1704224 standing for FNC1, using three states, then pads to the
     * next 12-bit boundary. Switching from digit to alphanumeric costs 4 zero bits, switching to
     * digit costs 3 zero bits, and switching between alphanumeric and byte costs the 5-bit value 4
     * (00100). Empty input writes no characters but is still padded.
     */
    void encodeSegments(ArrayList codes)
    {
        int currentState = stateDigit;
        int index = 0;

        // The three state blocks are separate if statements, not else-if. A block that moves to a
        // later state lets that later block handle the same index in the same pass, while a move
        // back to an earlier block waits for the next pass.
        while(index < codes.size()) {

            if( currentState == stateDigit ) {
                // digit state block

                if( index < (codes.size()-1) ) {
                    int code1 = ((Integer)codes.get(index)).intValue();
                    int code2 = ((Integer)codes.get(index+1)).intValue();
                    // FNC1 (1704224) pairs with a digit as value 10
                    if( (this.isDigit(code1) || code1 == 1704224) && (this.isDigit(code2) || code2 == 1704224) ) {
                        code1 = code1 == 1704224 ? 10 : code1 - '0';
                        code2 = code2 == 1704224 ? 10 : code2 - '0';
                        // Example: "12" gives 11*1+2+8 = 21, and '5' followed by FNC1 gives
                        // 55+10+8 = 73. Pair values start at 8, so their first four bits are never
                        // 0000, which keeps them distinct from the switch to alphanumeric.
                        int value = 11*code1 + code2 + 8;
                        writeBits(value,7);
                        index = index + 2;
                    } else {
                        currentState = stateAlnum;
                        // No code is consumed, so the alphanumeric block encodes this same index
                        // in this pass.
                        writeBits(0,4);
                    }
                } else {
                    int code = ((Integer)codes.get(index)).intValue();

                    // A last code that isn't a digit, including a lone FNC1, switches to
                    // alphanumeric instead. A last digit d is written as 11*d+18; for example, '7'
                    // gives 95.
                    if( !this.isDigit(code) ) {
                        currentState = stateAlnum;
                        writeBits(0,4);
                    } else {
                        // a single trailing digit is paired with FNC1
                        writeBits(11*(code-'0') + 18, 7);
                        ++index;
                    }
                }
            }   // of digit state block


            if( currentState == stateAlnum ) {
                // alnum state block

                int code = ((Integer)codes.get(index)).intValue();

                // A code outside the alphanumeric set switches to byte state without consuming it.
                // Digit state is resumed only when it pays off: six digits coming up, or the rest
                // of the input being exactly four or five digits. Example: for codes "A1234" at
                // index 1, index+3 equals size-1 and all four remaining codes are digits, so 000
                // is written and the digits go out as two 7-bit pairs.
                if( !this.isAlnumSymbol(code) ) {
                    currentState = stateByte;
                    writeBits(4,5);
                }
                else if( (index+5) < codes.size() && this.isDigitRun(codes,index,6) ) {
                    currentState = stateDigit;
                    writeBits(0,3);
                }
                else if( (index+3) == (codes.size()-1) && this.isDigitRun(codes,index,4) ) {
                    currentState = stateDigit;
                    writeBits(0,3);
                }
                else if( (index+4) == (codes.size()-1) && this.isDigitRun(codes,index,5) ) {
                    currentState = stateDigit;
                    writeBits(0,3);
                }
                else {
                    encodeAlnumChar(code);
                    ++index;
                }

            } // of alnum state block


            if( currentState == stateByte ) {
                // byte state block

                int code = ((Integer)codes.get(index)).intValue();

                // At least ten codes remain from index onward.
                if ( (index+9) < codes.size() ) {
                    // Digit state is chosen only if the first four codes are digits and the next
                    // ten are all alphanumeric; ten alphanumerics without the digit run give
                    // alphanumeric state instead.
                    if( this.isDigitRun(codes,index,4) && this.isAlnumRun(codes,index,10) ) {
                        currentState = stateDigit;
                        writeBits(0,3);
                    } else {
                        if( this.isAlnumRun(codes,index,10) ) {
                            currentState = stateAlnum;
                            writeBits(4,5);
                        } else {
                            encodeByteChar(code);
                            ++index;
                        }
                    }
                } else {
                    // Fewer than ten codes remain, and a switch happens only if every remaining
                    // code is alphanumeric. It goes to digit state when at least four remain and
                    // the first four are digits, otherwise to alphanumeric when at least five
                    // remain. Example: three remaining codes "A12" stay in byte state and are
                    // written one at a time.
                    if ( this.isAlnumRun(codes,index,codes.size()-index) ) {
                        if( (index+3) < codes.size() ) {
                            if( this.isDigitRun(codes,index,4) ) {
                                currentState = stateDigit;
                                writeBits(0,3);
                            } else {
                                if( (index+4) < codes.size() ) {
                                    if( this.isAlnumRun(codes,index,codes.size()-index) ) {
                                        currentState = stateAlnum;
                                        writeBits(4,5);
                                    } else {
                                        encodeByteChar(code);
                                        ++index;
                                    }
                                } else {
                                    encodeByteChar(code);
                                    ++index;
                                }
                            }
                        } else {
                            encodeByteChar(code);
                            ++index;
                        }
                    } else {
                        encodeByteChar(code);
                        ++index;
                    }
                }

            } // of byte state block

        } // of index loop block

        // gap is the number of bits missing to complete the last frame, counting everything
        // already in bits, prefix included. Example: 30 bits give 3 frames and a gap of 6.
        int totalBits = bits.size();
        int totalFrames = totalBits/12;
        if( (totalBits%12) != 0 ) {
            ++totalFrames;
        }
        int gap = totalFrames*12 - totalBits;

        if( gap > 0 ) {
            // In digit state, up to four zero bits come first. When the gap is below 4, they fill
            // it, gap-4 turns negative, and the filler below is skipped.
            if( currentState == stateDigit ) {
                if( gap < 4 ) {
                    writeBits(0,gap);
                    gap = 0;
                }
                else {
                    writeBits(0,4);
                }
                gap = gap - 4;
            }
            if( gap > 0 ) {
                // The rest is filled with copies of 00100 and then its first 1 to 4 bits: 0, 00,
                // 001 or 0010. Example: a gap of 6 in alphanumeric state writes 00100 and then 0,
                // and a gap of 9 in digit state writes 0000 and then 00100.
                int intoShortsCount = gap/5;
                int restBits = gap%5;
                for( int i=0; i<intoShortsCount; i++ ) {
                    writeBits(4,5);
                }
                switch(restBits)
                {
                    case 0:
                        break;
                    case 1:
                        writeBits(0,1);
                        break;
                    case 2:
                        writeBits(0,2);
                        break;
                    case 3:
                        writeBits(1,3);
                        break;
                    case 4:
                        writeBits(2,4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Valid means a mode was detected and the result fills 3 to 21 frames inclusive. The fixed
     * 5-frame and 7-frame layouts always fall inside this range.
     */
    public boolean isValid()
    {
        if( mode == modeNone ) {
            return false;
        }
        if( frameCount < 3 || frameCount > 21 ) {
            return false;
        }
        return true;
    }

    /**
     * Checks codes first through first+n-1. Callers keep that range inside the list, since get
     * throws IndexOutOfBoundsException otherwise. An n of 0 returns true, and FNC1 does not count
     * as a digit here.
     */
    boolean isDigitRun(ArrayList codes, int first, int n)
    {
        for(int i=0; i<n; i++ ) {
            int code = ((Integer)codes.get((first+i))).intValue();
            if( !isDigit(code) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only ASCII '0' to '9'.
     */
    boolean isDigit(int code)
    {
        if( code >= 48 && code <= 57 ) {
            return true;
        }
        return false;
    }

    /**
     * Has the same range rule as isDigitRun but uses isAlnumSymbol, so FNC1 counts as alphanumeric
     * here.
     */
    boolean isAlnumRun(ArrayList codes, int first, int n)
    {
        for(int i=0; i<n; i++ ) {
            int code = ((Integer)codes.get((first+i))).intValue();
            if( !isAlnumSymbol(code) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads bits twelve at a time, most significant first, into values 0..4095; for example, bits
     * 000000010101 give 21. It reads frameCount*12 entries, so it relies on bits having been
     * padded to whole frames.
     */
    public int[] toIntArray()
    {
        int mappedLength = frameCount;
        int[] mappedArray = new int[mappedLength];

        for( int i=0; i<mappedLength; i++ ) {
            mappedArray[i] = 0;
            for( int j=0; j<12; j++ ) {
                mappedArray[i] = mappedArray[i]*2;
                Byte currentBit = (Byte)bits.get(i*12+j);
                if( currentBit.byteValue() != 0 ) {
                    mappedArray[i] = mappedArray[i] + 1;
                }
            }
        }

        return mappedArray;
    }

    /**
     * Accepts digits, uppercase A to Z, '*', ',', '-', '.', '/' and the FNC1 code. Lowercase
     * letters and other punctuation force byte state.
     */
    boolean isAlnumSymbol(int code)
    {
        if( (code>=48&&code<=57) || (code>=65&&code<=90) || (code==42)
                || (code==44) || (code==45) || (code==46) || (code==47) || (code==1704224) ) {
            return true;
        }
        return false;
    }

    /**
     * Digits and FNC1 get 5-bit values 5 to 15, which start with 0; letters and the five symbols
     * get 6-bit values 32 to 62, which start with 1. Example: '0' is 48-43 = 5 (00101) and 'A' is
     * 65-33 = 32 (100000). Because the 5-bit values are at least 5, they differ from the latch
     * values 00100 and 000. Codes outside the set append nothing.
     */
    void encodeAlnumChar(int code)
    {
        // has to be called from legal state with previously checked code
        if(code==1704224) {
            writeBits(15,5);
            return;
        }
        if(code>=48&&code<=57) {
            writeBits((code-43),5);
            return;
        }
        if(code>=65&&code<=90) {
            writeBits((code-33),6);
            return;
        }
        if(code==42) {
            writeBits(58,6);
            return;
        }
        if(code==44) {
            writeBits(59,6);
            return;
        }
        if(code==45) {
            writeBits(60,6);
            return;
        }
        if(code==46) {
            writeBits(61,6);
            return;
        }
        if(code==47) {
            writeBits(62,6);
            return;
        }
    }

    /**
     * Digits and FNC1 reuse the 5-bit alphanumeric values. 'A' to 'Z' become 64 to 89 and 'a' to
     * 'z' become 90 to 115, in 7 bits. Punctuation and space take 8-bit values 232 to 252.
     * Example: 'a' is 97-7 = 90 and '%' is 37+197 = 234. Any other code, such as '#', appends no
     * bits.
     */
    void encodeByteChar(int code)
    {
        // has to be called in legal state with previously checked code
        if(code>=48&&code<=57 || code==1704224) {
            writeBits(code==1704224 ? 15 : (code-43),5);
            return;
        }

        if(code>=65&&code<=90) {
            writeBits((code-1),7);
            return;
        }
        if(code>=97&&code<=122) {
            writeBits((code-7),7);
            return;
        }
        if(code==33) {
            writeBits(232,8);
            return;
        }
        if(code==34) {
            writeBits(233,8);
            return;
        }
        if(code>=37&&code<=47) {
            writeBits((code+197),8);
            return;
        }
        if(code==58) {
            writeBits(245,8);
            return;
        }
        if(code==59) {
            writeBits(246,8);
            return;
        }
        if(code==60) {
            writeBits(247,8);
            return;
        }
        if(code==61) {
            writeBits(248,8);
            return;
        }
        if(code==62) {
            writeBits(249,8);
            return;
        }
        if(code==63) {
            writeBits(250,8);
            return;
        }
        if(code==95) {
            writeBits(251,8);
            return;
        }
        if(code==32) {
            writeBits(252,8);
            return;
        }
    }

    // XOR mask for the string table, cycling every five character positions
    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 1;
            case 1:
                return 112;
            case 2:
                return 114;
            case 3:
                return 110;
            default:
                return 43;
        }
    }

    /**
     * Filled once by the static block below, before any constructor runs. Its entries are the keys
     * tested by the detect methods and the bit prefixes given to appendBinary and encodeData. The
     * prefix lengths fix the reserved-bit positions passed to padFrame, so changing an entry's
     * length moves those bits.
     */
    private static final String[] strings;
    static {
        strings = new String[42];
        {
            char[] chars = { 49, 65, 66, 95 };

            // Each character is combined with keyAt of its own index, so the same array always
            // yields the same interned string.
            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[0] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 93 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[1] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 94, 27 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[2] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 73, 64, 95 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[3] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 73, 64, 94 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[4] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[5] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 73, 64, 93 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[6] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 73, 64, 92 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[7] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 87 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[8] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 90 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[9] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 95 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[10] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 89 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[11] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 92 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[12] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 95 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[13] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 88 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[14] = new String(chars).intern();
        }
        {
            char[] chars = { 48, 69 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[15] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 94 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[16] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 88 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[17] = new String(chars).intern();
        }
        {
            char[] chars = { 48, 71 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[18] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 87 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[19] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 93 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[20] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 94 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[21] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 92 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[22] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 91 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[23] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 86 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[24] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 91 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[25] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 89 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[26] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 65, 66, 86 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[27] = new String(chars).intern();
        }
        {
            char[] chars = { 48, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[28] = new String(chars).intern();
        }
        {
            char[] chars = { 50, 66, 66, 90 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[29] = new String(chars).intern();
        }
        {
            char[] chars = { 48, 67 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[30] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 94, 26 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[31] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 64 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[32] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 27, 49, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[33] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 26, 49, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[34] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 26, 49, 64 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[35] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 27, 49, 64 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[36] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 27, 48, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[37] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 27, 48, 64 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[38] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 26, 48, 65 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[39] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 67, 95, 26, 48, 64 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[40] = new String(chars).intern();
        }
        {
            char[] chars = { 49, 65, 66, 94 };

            for (int i = 0, j = chars.length; j > i; ++i) {
                chars[i] ^= keyAt(i);
            }
            strings[41] = new String(chars).intern();
        }
    }
}
