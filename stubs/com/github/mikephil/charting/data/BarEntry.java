package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry: one bar, or a stack of values whose positive parts pile
 * up above zero and negative parts below.
 */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        yVals = null;
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }

    /** The stacked values, or null for a single bar. */
    public float[] getYVals() {
        return yVals;
    }

    public float getPositiveSum() {
        float sum = 0f;
        for (float v : yVals != null ? yVals : new float[]{getY()}) {
            sum += Math.max(v, 0f);
        }
        return sum;
    }

    public float getNegativeSum() {
        float sum = 0f;
        for (float v : yVals != null ? yVals : new float[]{getY()}) {
            sum += Math.min(v, 0f);
        }
        return sum;
    }
}
