/*
 * Merges the bar and line entries to work out the chart's ranges, then draws them into the chart
 * area. Unlike the library, no value text is drawn over the bars or the line points.
 */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's CombinedData: the bars and the lines of a combined chart, their
 * value ranges, and their drawing into the chart's area.
 */
public class CombinedData {
    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public boolean isEmpty() {
        return getXMin() > getXMax();
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : allEntries()) {
            min = Math.min(min, e.getX());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : allEntries()) {
            max = Math.max(max, e.getX());
        }
        return max;
    }

    /** The lowest value drawn, zero included since bars start there. */
    public float getYMin() {
        float min = 0f;
        for (Entry e : allEntries()) {
            min = Math.min(min, e instanceof BarEntry ? ((BarEntry) e).getNegativeSum() : e.getY());
        }
        return min;
    }

    public float getYMax() {
        float max = 0f;
        for (Entry e : allEntries()) {
            max = Math.max(max, e instanceof BarEntry ? ((BarEntry) e).getPositiveSum() : e.getY());
        }
        return max;
    }

    private List<Entry> allEntries() {
        List<Entry> all = new ArrayList<>();
        if (barData != null) {
            for (IBarDataSet set : barData.dataSets) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    all.add(set.getEntryForIndex(i));
                }
            }
        }
        if (lineData != null) {
            for (LineDataSet set : lineData.dataSets) {
                all.addAll(set.entries);
            }
        }
        return all;
    }

    /**
     * Draws the bars (stack parts coloured in turn by the set's colours) then the lines, into
     * area, x from xMin to xMax and y from yMin to yMax; phase (0 to 1) scales the values while
     * the chart animates.
     */
    public void draw(Canvas canvas, RectF area, float xMin, float xMax, float yMin, float yMax,
            float density, float phase, boolean barsFirst) {
        if (barsFirst) {
            drawBars(canvas, area, xMin, xMax, yMin, yMax, phase);
            drawLines(canvas, area, xMin, xMax, yMin, yMax, density, phase);
        } else {
            drawLines(canvas, area, xMin, xMax, yMin, yMax, density, phase);
            drawBars(canvas, area, xMin, xMax, yMin, yMax, phase);
        }
    }

    private static float px(RectF a, float x, float min, float max) {
        return a.left + (x - min) / (max - min) * a.width();
    }

    private static float py(RectF a, float y, float min, float max) {
        return a.bottom - (y - min) / (max - min) * a.height();
    }

    private void drawBars(Canvas canvas, RectF a, float xMin, float xMax, float yMin, float yMax, float phase) {
        if (barData == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (IBarDataSet set : barData.dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = px(a, e.getX() - barData.barWidth / 2f, xMin, xMax);
                float right = px(a, e.getX() + barData.barWidth / 2f, xMin, xMax);
                float[] parts = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float pos = 0f;
                float neg = 0f;
                for (int j = 0; j < parts.length; j++) {
                    float from = parts[j] >= 0 ? pos : neg;
                    float to = from + parts[j] * phase;
                    if (parts[j] >= 0) {
                        pos = to;
                    } else {
                        neg = to;
                    }
                    paint.setColor(set.getColor(e.getYVals() != null ? j : i));
                    canvas.drawRect(left, py(a, Math.max(from, to), yMin, yMax), right,
                            py(a, Math.min(from, to), yMin, yMax), paint);
                }
            }
        }
    }

    private void drawLines(Canvas canvas, RectF a, float xMin, float xMax, float yMin, float yMax,
            float density, float phase) {
        if (lineData == null) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (LineDataSet set : lineData.dataSets) {
            Path path = new Path();
            for (int i = 0; i < set.entries.size(); i++) {
                Entry e = set.entries.get(i);
                float x = px(a, e.getX(), xMin, xMax);
                // Only the y values shrink while the chart animates. The library's x phase also
                // cuts each line short along x, which does not happen here.
                float y = py(a, e.getY() * phase, yMin, yMax);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.lineWidth * density);
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : set.entries) {
                float x = px(a, e.getX(), xMin, xMax);
                float y = py(a, e.getY() * phase, yMin, yMax);
                paint.setColor(set.circleColor);
                canvas.drawCircle(x, y, set.circleRadius * density, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, set.circleHoleRadius * density, paint);
            }
        }
    }
}
