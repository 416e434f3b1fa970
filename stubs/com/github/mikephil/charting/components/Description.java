package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description: the chart's description label, which has no text by
 * default.
 */
public class Description extends ComponentBase {
}
