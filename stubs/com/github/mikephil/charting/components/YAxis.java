package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis: a vertical axis of a bar/line chart.
 */
public class YAxis extends AxisBase {

    /**
     * Only LEFT exists here, unlike MPAndroidChart, which also has RIGHT.
     */
    public enum AxisDependency {
        LEFT
    }
}
