/*
 * Draws the left axis labels first, then the bars and lines through CombinedData, then the x
 * labels inside the bottom edge. Unlike the library, the right axis is never drawn. The marker
 * view, bar shadow, full-bar highlight, double-tap, scale and pinch-zoom settings are stored but
 * have no effect.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;

/**
 * Stand-in for MPAndroidChart's CombinedChart: bars and lines over one x axis, in the draw order
 * given; the x labels come from the axis' formatter and sit inside the chart at the bottom, the
 * left axis shows its range. Zoom and highlight gestures are left out.
 */
public class CombinedChart extends Chart<CombinedData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private boolean highlightFullBarEnabled;
    private boolean doubleTapToZoomEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private MarkerView markerView;

    public enum DrawOrder {
        BAR, LINE
    }

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setMarkerView(MarkerView view) {
        markerView = view;
    }

    @Override
    protected boolean hasData() {
        return data != null && !data.isEmpty();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float pad = 8f * density;
        float labelWidth = axisLeft.isEnabled() ? textPaint.measureText("-000000") : 0f;
        RectF area = new RectF(getPaddingLeft() + pad + labelWidth, getPaddingTop() + pad,
                getWidth() - getPaddingRight() - pad, getHeight() - getPaddingBottom() - pad);
        float xMin = xAxis.getAxisMinimum(data.getXMin() - 0.5f);
        float xMax = xAxis.getAxisMaximum(data.getXMax() + 0.5f);
        float yMin = axisLeft.getAxisMinimum(data.getYMin());
        float yMax = axisLeft.getAxisMaximum(data.getYMax());
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }
        if (area.width() <= 0 || area.height() <= 0 || xMax <= xMin) {
            return;
        }
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.GRAY);
        if (drawGridBackground) {
            Paint background = new Paint();
            background.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, background);
        }
        textPaint.setColor(Color.BLACK);
        // the left axis' range, five labels from its minimum to its maximum
        if (axisLeft.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= 4; i++) {
                float value = yMin + (yMax - yMin) * i / 4f;
                float y = area.bottom - area.height() * i / 4f;
                // The value is rounded to a whole number before it is formatted, so an axis from 0
                // to 1 is labelled 0, 0, 1, 1, 1. The library formats the unrounded value.
                canvas.drawText(axisLeft.getFormattedLabel(Math.round(value)), area.left - 2f * density, y, textPaint);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(area.left, y, area.right, y, line);
                }
            }
            if (axisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(area.left, area.top, area.left, area.bottom, line);
            }
        }
        boolean barsFirst = drawOrder.length == 0 || drawOrder[0] == DrawOrder.BAR;
        data.draw(canvas, area, xMin, xMax, yMin, yMax, density, phase, barsFirst);
        if (xAxis.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            float step = xAxis.getLabelStep();
            for (float x = (float) Math.ceil(xMin / step) * step; x <= xMax; x += step) {
                float px = area.left + (x - xMin) / (xMax - xMin) * area.width();
                if (xAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(px, area.top, px, area.bottom, line);
                }
                canvas.drawText(xAxis.getFormattedLabel(x), px, area.bottom - 2f * density, textPaint);
            }
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(area.left, area.bottom, area.right, area.bottom, line);
            }
        }
    }
}
