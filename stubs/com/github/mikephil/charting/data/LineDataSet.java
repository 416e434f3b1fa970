package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: points joined by straight lines, each marked by a
 * circle with a white hole.
 */
public class LineDataSet extends DataSet<Entry> {
    float lineWidth = 1f;
    float circleRadius = 4f;
    float circleHoleRadius = 2f;
    int circleColor = Color.rgb(140, 234, 255);
    int fillColor = Color.rgb(140, 234, 255);
    boolean drawHighlightIndicators = true;
    Mode mode = Mode.LINEAR;

    /**
     * Only LINEAR exists here; the library's Mode also has STEPPED, CUBIC_BEZIER and
     * HORIZONTAL_BEZIER.
     */
    public enum Mode {
        LINEAR
    }

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
