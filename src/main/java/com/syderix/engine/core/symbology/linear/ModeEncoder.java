package com.syderix.engine.core.symbology.linear;

/**
 * GS1 DataBar Limited widths. The symbology needs ISO/IEC 24724's table of 89 check character
 * patterns, which is not in this tree, so it is not available.
 */
class ModeEncoder {
    /**
     * Always throws, whatever the digits or linkage flag.
     */
    public static int[] encodeWidths(int[] digits, boolean linkage) {
        throw new UnsupportedOperationException("GS1 DataBar Limited check character table not available");
    }
}
