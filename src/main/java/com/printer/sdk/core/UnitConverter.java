/*
 * Converts print lengths between centimetres, inches and device pixels for a given DPI, optionally
 * clamping results up to at least one pixel.
 */
package com.printer.sdk.core;

public class UnitConverter {
    public static float cmToInches(float value) {
        // When called with a DPI, this yields dots per centimetre, e.g. 203 / 2.54 ≈ 79.9.
        return value / 2.54f;
    }

    public static int floatToInt(float value, boolean allowBelowOne) {
        // Any value below 1, negative values included, becomes 1 unless allowBelowOne is true.
        return (!allowBelowOne && value < 1.0f) ? 1 : (int) value;
    }

    public static int cmToPixels(int dpi, float cm, boolean allowBelowOne) {
        // The dpi parameter is reused to hold the truncated pixel count, e.g. 2 cm at 203 dpi
        // gives 159.
        dpi = (int) (cm * cmToInches(dpi));
        return (allowBelowOne || dpi >= 1) ? dpi : 1;
    }

    public static float pixelsToCm(int dpi, int pixels) {
        return pixels / cmToInches(dpi);
    }

    public static int inchesToPixels(int dpi, float inches, boolean allowBelowOne) {
        // Inches are turned into centimetres in double precision before the float conversion.
        return cmToPixels(dpi, (float) (inches * 2.54d), allowBelowOne);
    }

    public static float pixelsToInches(int dpi, int pixels) {
        return pixelsToCm(dpi, pixels) / 2.54f;
    }
}
