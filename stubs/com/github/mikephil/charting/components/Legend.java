package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: whether the chart shows its legend.
 */
public class Legend extends ComponentBase {
}
