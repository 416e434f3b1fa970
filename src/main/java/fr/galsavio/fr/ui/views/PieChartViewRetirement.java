/*
 * Draws a ring chart whose slice sweeps come from a list of values, keeping a rotation angle that
 * selects a slice. setValues converts values to angles and sets startingAngle; setRotationAngle
 * and setSelectedIndex move the rotation, and getSelectedIndex maps it back to a slice index.
 * onDraw paints the slice arcs on a circle inset by the full ring thickness. setHalfMode has to
 * come before setValues, since angles are scaled by the span in force when setValues runs.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartViewRetirement extends View {
    private Paint p;
    private RectF rect;
    private Paint trianglePaint;

    /**
     * 360 for the full ring, 180 after setHalfMode(true); setValues scales the angles by it.
     */
    private float pieChartFullAngle = 360;
    private float startingAngle = -90.f;
    private float rotationAngle = 0.f;
    private List<Float> angles;
    private List<Integer> colors;

    private boolean halfMode;

    public PieChartViewRetirement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        rect = new RectF();
        p = new Paint();

        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.STROKE);

        trianglePaint = new Paint();
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStyle(Paint.Style.FILL);
    }

    public void setHalfMode(boolean halfMode) {
        this.halfMode = halfMode;
        pieChartFullAngle = halfMode ? 180 : 360;
    }

    public void setValues(List<Double> values) {
        // New data resets the rotation to 0.
        rotationAngle = 0.f;
        angles = new ArrayList<>();
        double totalValue = 0.0;

        for (Double val : values) {
            totalValue += Math.abs(val);
        }

        for (Double val : values) {
            // Example: values 2 and 2 give 180 and 180 in full mode, 90 and 90 in half mode;
            // magnitudes are used, so -2 counts as 2.
            float angle = (float) Math.abs(val / totalValue) * pieChartFullAngle;
            angles.add(angle);
        }

        if (angles.size() > 0) {
            if (halfMode) {
                // Half mode spans -180 to 0, the upper half of the ring.
                startingAngle = -90.f - pieChartFullAngle / 2;
            }
            else {
                // Full mode centres the first slice on -45 degrees, up and to the right; values 1
                // and 3 give angles 90 and 270 and startingAngle -90.
                startingAngle = -45.f - angles.get(0) / 2;
            }
        }

        invalidate();
    }

    /**
     * @param angle is to be rotated from the last general selected angle, use getSelectedIndex instead to get real angle
     */
    public void setRotationAngle(float angle) {
        // Adds the delta and wraps the sum into [0, 360).
        rotationAngle = positiveModulo(rotationAngle + angle, 360.f);

        if (halfMode) {
            // In half mode the rotation is clamped so that canvas angle rotation - 90 stays on the
            // upper half: given startingAngle -180, a relative angle below 90 snaps rotation to
            // 270, and one above 270 snaps it to 90.
            float relativeAngle = positiveModulo(rotationAngle + startingAngle, 360);

            if (relativeAngle < pieChartFullAngle / 2) {
                rotationAngle = positiveModulo(startingAngle + pieChartFullAngle / 2, 360);
            } else if (relativeAngle > 360 - pieChartFullAngle / 2) {
                rotationAngle = positiveModulo(startingAngle - pieChartFullAngle / 2, 360);
            }
        }

        invalidate();
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColorForIndex(int i) {
        // A default palette is built lazily and stored, so it stays until setColors replaces it.
        if (colors == null) {
            colors = new ArrayList<>();
            colors.add(Color.parseColor("#000000"));//black
            colors.add(Color.parseColor("#B56EAA"));//Pink
            colors.add(Color.parseColor("#70569D"));//Purple
            colors.add(Color.parseColor("#E34D66"));//red
            colors.add(Color.parseColor("#22AAAA"));//turquoise
            colors.add(Color.parseColor("#57C3EA"));//blue
            colors.add(Color.parseColor("#9B97C9"));//light_purple
            colors.add(Color.parseColor("#B21F70"));//fushia
            colors.add(Color.parseColor("#E4DF3B"));//yellow
            colors.add(Color.parseColor("#A0D9F4"));//sky
            colors.add(Color.parseColor("#F9AE5D"));//orange
        }

        // Past the end of the list, every index gets the same fallback colour.
        if (i < colors.size()) {
            return colors.get(i);
        } else {
            return Color.parseColor("#57C3EA");//default
        }
    }

    /**
     * @return if mode is not respected and no proper selected index exists, will return -1
     */
    public int getSelectedIndex() {
        if (angles == null) {
            return -1;
        }

        float angleStart = 0.f;
        // Offset from the first slice's start. Example: angles 90 and 270 with startingAngle -90
        // and rotation 0 give 0 + 90 - 90 = 0, so slice 0 is selected.
        float actualRotationAngle = positiveModulo(rotationAngle - startingAngle - 90, 360);

        for (int i = 0; i < angles.size(); i++) {
            float angle = angles.get(i);

            // Slices are half-open [start, start + sweep); an offset at or beyond the total sweep
            // returns -1.
            if (actualRotationAngle >= angleStart && actualRotationAngle < angleStart + angle) {
                return i;
            }

            angleStart += angle;
        }

        return -1;
    }

    public void setSelectedIndex(int selectedIndex) {
        if (angles == null || angles.size() <= selectedIndex) {
            return;
        }

        float mAngleStart = 0.f;
        for (int i = 0; i < selectedIndex; i++) {
            mAngleStart += angles.get(i);
        }

        // Aims at the slice's middle: with angles 90 and 270 and startingAngle -90, index 1 gives
        // 90 + 135 - 90 + 90 = 225, left unwrapped until the next positiveModulo.
        rotationAngle = mAngleStart + angles.get(selectedIndex) / 2 + startingAngle + 90;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //height follows the width, halved in half mode
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Height equals the width, or half of it in half mode.
        final int height = halfMode ? size / 2 : size;

        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (angles == null || angles.size() <= 0) {
            return;
        }

        int width = getWidth();
        // Ring thickness is a quarter of the width.
        int thickness = width / 4;

        p.clearShadowLayer();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.STROKE);
        // The stroke spans half a thickness on each side of the arc: width 400 gives an arc
        // rectangle from 100 to 300 and a ring from radius 50 to 150.
        rect.set(0 + thickness, 0 + thickness, width - thickness, width - thickness);
        p.setStrokeWidth(thickness);

        float mAngleStart = 0.f;

        for (int i = 0; i < angles.size(); i++) {
            p.setColor(getColorForIndex(i));
            float angle = angles.get(i);
            // Slices are laid end to end from startingAngle.
            canvas.drawArc(rect, startingAngle + mAngleStart, angle, false, p);
            mAngleStart += angle;
        }

        int littleTriangleHeight = thickness / 8;
        int centerX = width / 2;
        int insetGreyMid = centerX - thickness - littleTriangleHeight / 2;

        rect.set(0 + insetGreyMid, 0 + insetGreyMid, width - insetGreyMid, width - insetGreyMid);

        Matrix transformMatrix = new Matrix();
        transformMatrix.postRotate(rotationAngle, centerX, centerX);
    }

    /**
     * Wraps into [0, m) even for negative x, since % keeps the sign of x: -450 % 360 is -90, which
     * becomes 270.
     */
    public float positiveModulo(float x, float m) {
        //compute partial modulo
        float out = x % m;

        //if out of bounds, adding range to put in scope
        out = (out + m) % m;

        return out;
    }
}
