package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for a ViewPagerIndicator circle indicator that is driven by hand (the library is not
 * served): one circle a page in a row, the current page's circle filled.
 */
public class CirclePageIndicatorWithoutViewpager extends View {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private boolean centered = true;
    private boolean snap;
    private int count;
    private int currentPage;
    /** How far the pager has moved towards the next page, 0 to 1. */
    private float pageOffset;

    public CirclePageIndicatorWithoutViewpager(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorWithoutViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        fillPaint.setColor(Color.WHITE);
    }

    public void setIndexPager(int count, int currentPage) {
        this.count = count;
        this.currentPage = currentPage;
        pageOffset = 0f;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /** Whether the filled circle jumps from page to page instead of following the scroll. */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /** The number of pages (circles). */
    protected int getPageCount() {
        return count;
    }

    void onPageScrolled(int position, float offset) {
        currentPage = position;
        pageOffset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float left = getPaddingLeft() + radius;
        if (centered) {
            left += (getWidth() - getPaddingLeft() - getPaddingRight() - count * step + radius) / 2f;
        }
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, y, radius, strokePaint);
        }
        float position = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + position * step, y, radius, fillPaint);
    }
}
