/*
 * Draws a ring chart whose slice sweeps come from a list of values, plus a two-layer triangular
 * pointer at the centre that rotates to mark a slice. setValues turns values into angles and picks
 * startingAngle so the first slice is centred on the top, or in half mode the slices fill the
 * upper half ring. setRotationAngle and setSelectedIndex move the pointer, and getSelectedIndex
 * maps the pointer angle back to a slice index. All of them share angles, startingAngle and
 * rotationAngle, so setHalfMode has to be called before setValues for the angles and the clamping
 * to match the mode.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends View {
    private Paint p;
    private RectF rect;
    private Path transparentTrianglePath;
    private Path whiteTrianglePath;
    private Paint trianglePaint;

    private float pieChartFullAngle = 360;
    /**
     * Canvas angle where the first slice begins, in degrees clockwise from 3 o'clock; -90 is the
     * top.
     */
    private float startingAngle = -90.f;
    /**
     * Pointer rotation in degrees, clockwise about the centre; at 0 the pointer tip points
     * straight up.
     */
    private float rotationAngle = 0.f;
    /**
     * Sweep of each slice in degrees, in value order; null until setValues runs, which
     * getSelectedIndex, setSelectedIndex and onDraw all check.
     */
    private List<Float> angles;
    private List<Integer> colors;

    private boolean halfMode;

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        rect = new RectF();
        p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.STROKE);

        transparentTrianglePath = new Path();
        whiteTrianglePath = new Path();
        trianglePaint = new Paint();
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStyle(Paint.Style.FILL);
    }

    public void setHalfMode(boolean halfMode) {
        this.halfMode = halfMode;
        // Only the span changes here; existing angles and startingAngle keep the old mode until
        // setValues runs again.
        pieChartFullAngle = halfMode ? 180 : 360;
    }

    public void setValues(List<Double> values) {
        // New data puts the pointer back to straight up.
        rotationAngle = 0.f;
        angles = new ArrayList<>();
        double totalValue = 0.0;
        for (Double val : values) {
            // Magnitudes are summed, so a negative value takes a slice by its absolute size.
            totalValue += Math.abs(val);
        }

        for (Double val : values) {
            // Example: values 1 and 3 give 90 and 270 degrees in full mode, 45 and 135 in half
            // mode. If every value is zero the division is 0/0 and each angle is NaN.
            float angle = (float) Math.abs(val / totalValue) * pieChartFullAngle;
            angles.add(angle);
        }

        // An empty list leaves startingAngle unchanged, and onDraw then draws nothing.
        if (angles.size() > 0) {
            // Half mode starts at -180 so the slices run from 9 o'clock over the top to 3 o'clock;
            // full mode steps back by half the first slice, e.g. a 90 degree first slice gives
            // -135, centring slice 0 on the top.
            if (halfMode)
                startingAngle = -90.f - pieChartFullAngle / 2;
            else
                startingAngle = -90.f - angles.get(0) / 2;
        }

        invalidate();
    }

    /**
     * @param angle is to be rotated from the last general selected angle, use getSelectedIndex instead to get real angle
     */
    public void setRotationAngle(float angle) {
        // The delta is added to the current rotation and wrapped into [0, 360), e.g. 350 plus 20
        // gives 10.
        rotationAngle = positiveModulo(rotationAngle + angle, 360);

        if (halfMode) {
            // With the half-mode startingAngle of -180, values below 90 or above 270 mean the
            // pointer faces the lower half.
            float relativeAngle = positiveModulo(rotationAngle + startingAngle, 360);

            // Example: rotation 200 gives relative 20 and snaps to 270, pointing at the left end;
            // rotation 170 gives relative 350 and snaps to 90, pointing at the right end.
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

    /**
     * On first use with no colours set, a default palette is built and kept in colors, so a later
     * setColors call replaces it.
     */
    public int getColorForIndex(int i) {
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

        // Indices past the end of the list all get the same fallback colour instead of wrapping
        // around.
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
        // The pointer tip sits at canvas angle rotation - 90, so this is its offset from the first
        // slice's start. Example: slices 90 and 270 with startingAngle -135 and rotation 0 give
        // 45, which lies in slice 0.
        float actualRotationAngle = positiveModulo(rotationAngle - startingAngle - 90, 360);

        for (int i = 0; i < angles.size(); i++) {
            float angle = angles.get(i);

            // Each slice covers [start, start + sweep); an offset at or past the total sweep falls
            // through to -1.
            if (actualRotationAngle >= angleStart && actualRotationAngle < angleStart + angle) {
                return i;
            }

            angleStart += angle;
        }

        return -1;
    }

    public void setSelectedIndex(int selectedIndex) {
        // An index outside the slices, a negative one included, leaves the pointer where it is.
        if (angles == null || selectedIndex < 0 || angles.size() <= selectedIndex) {
            return;
        }

        float mAngleStart = 0.f;
        for (int i = 0; i < selectedIndex; i++) {
            mAngleStart += angles.get(i);
        }

        // Aims the pointer at the middle of the slice, the inverse of getSelectedIndex. Example:
        // slices 90 and 270 with startingAngle -135, index 1 gives 90 + 135 - 135 + 90 = 180,
        // which maps back to offset 225 inside slice 1. The value is left unwrapped until the next
        // positiveModulo.
        rotationAngle = mAngleStart + angles.get(selectedIndex) / 2 + startingAngle + 90;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //height follows the width, halved in half mode
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a 400 px wide view is 400 tall, or 200 in half mode, where only the upper half
        // of the ring's square fits.
        final int height = halfMode ? size / 2 : size;

        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before setValues or after an empty list.
        if (angles == null || angles.size() <= 0) {
            return;
        }

        int width = getWidth();
        // Ring thickness is a quarter of the width; the height is not used, since onMeasure
        // derives it from the width.
        int thickness = width / 4;

        p.clearShadowLayer();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the arc path, so insetting by half the thickness keeps the ring
        // inside the view. Example: width 400 gives thickness 100, an arc rectangle from 50 to
        // 350, and a ring from radius 100 to 200.
        rect.set(0 + thickness / 2, 0 + thickness / 2, width - thickness / 2, width - thickness / 2);
        p.setStrokeWidth(thickness);

        float mAngleStart = 0.f;

        for (int i = 0; i < angles.size(); i++) {
            p.setColor(getColorForIndex(i));
            float angle = angles.get(i);
            // Arcs are laid end to end from startingAngle, each starting where the previous one
            // stopped.
            canvas.drawArc(rect, startingAngle + mAngleStart, angle, false, p);
            mAngleStart += angle;
        }

        int littleTriangleHeight = thickness / 8;
        int centerX = width / 2;
        // Pointer geometry for width 400: littleTriangleHeight 12, centerX 200, insetGreyMid 94.
        int insetGreyMid = centerX - thickness - littleTriangleHeight / 2;

        rect.set(0 + insetGreyMid, 0 + insetGreyMid, width - insetGreyMid, width - insetGreyMid);

        Matrix transformMatrix = new Matrix();
        // Both triangles are built pointing up, then rotated about the centre by rotationAngle, so
        // rotation 0 points at the top.
        transformMatrix.postRotate(rotationAngle, centerX, centerX);

        // Large triangle for width 400: outerLarge 94 + 30 = 124 puts the tip at y 76, inside the
        // ring band, with the base from x 100 to 300 on the centre line.
        int outerLarge = insetGreyMid + littleTriangleHeight * 5 / 2;
        int largeBaseX = centerX + insetGreyMid + littleTriangleHeight / 2;

        transparentTrianglePath.reset();
        transparentTrianglePath.setFillType(Path.FillType.EVEN_ODD);
        transparentTrianglePath.moveTo(centerX, centerX - outerLarge);
        transparentTrianglePath.lineTo(largeBaseX, centerX);
        transparentTrianglePath.lineTo(centerX - largeBaseX + centerX, centerX);
        transparentTrianglePath.close();
        transparentTrianglePath.transform(transformMatrix);

        trianglePaint.setColor(Color.parseColor("#99FFFFFF"));//semi-transparent white
        canvas.drawPath(transparentTrianglePath, trianglePaint);

        // Small triangle for width 400: tip at y 82 and base from x 106 to 294, so it sits inside
        // the large one and is painted over it in opaque white.
        int outerSmall = insetGreyMid + littleTriangleHeight * 2;
        int smallBaseX = insetGreyMid + centerX;

        whiteTrianglePath.reset();
        whiteTrianglePath.setFillType(Path.FillType.EVEN_ODD);
        whiteTrianglePath.moveTo(centerX, centerX - outerSmall);
        whiteTrianglePath.lineTo(smallBaseX, centerX);
        whiteTrianglePath.lineTo(centerX - insetGreyMid, centerX);
        whiteTrianglePath.close();
        whiteTrianglePath.transform(transformMatrix);

        trianglePaint.setColor(Color.WHITE);
        canvas.drawPath(whiteTrianglePath, trianglePaint);
    }

    /**
     * Wraps x into [0, m) even when x is negative, since Java's % keeps the sign of x: -30 % 360
     * is -30, then 330 % 360 is 330.
     */
    public float positiveModulo(float x, float m) {
        //compute partial modulo
        float out = x % m;

        //if out of bounds, adding range to put in scope
        out = (out + m) % m;

        return out;
    }
}
