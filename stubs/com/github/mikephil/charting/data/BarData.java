package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarData: the bar sets of a chart and the bars' width, in x units.
 */
public class BarData {
    final List<IBarDataSet> dataSets;
    float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
