/*
 * Sweeps one slice per entry, clockwise from the top, then draws the white hole and the centre
 * text. Unlike the library, the slices carry no value or label text, no translucent ring is drawn
 * around the hole, and the rotation setting changes nothing because the chart never turns.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart's PieChart: one slice per entry, in proportion to its value and in
 * the set's colours, clockwise from the top; the entries' icons on their slices, a white hole
 * and the centre text.
 */
public class PieChart extends Chart<PieData> {
    private float holeRadiusPercent = 50f;
    private String centerText = "";
    private int centerTextColor = Color.BLACK;
    private boolean rotationEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
        invalidate();
    }

    public void setCenterText(String text) {
        centerText = text != null ? text : "";
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    @Override
    protected boolean hasData() {
        return data != null && data.getDataSet() != null && data.getDataSet().getEntryCount() > 0;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = data.getDataSet();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2f * density;
        if (total <= 0f || radius <= 0f) {
            return;
        }
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = radius * holeRadiusPercent / 100f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f * phase;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            Drawable icon = entry.getIcon();
            if (icon != null && set.isDrawIconsEnabled()) {
                double middle = Math.toRadians(angle + sweep / 2f);
                float r = (radius + holeRadius) / 2f;
                int x = (int) (cx + r * Math.cos(middle));
                int y = (int) (cy + r * Math.sin(middle));
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() / 2 : (int) (8 * density);
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() / 2 : (int) (8 * density);
                icon.setBounds(x - w, y - h, x + w, y + h);
                icon.draw(canvas);
            }
            angle += sweep;
        }
        if (holeRadius > 0f) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, paint);
        }
        if (!centerText.isEmpty()) {
            TextPaint paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(centerTextColor);
            paintText.setTextSize(12f * density);
            int width = (int) Math.max(holeRadius * 1.6f, 1f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), paintText, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
