/*
 * Draws a grey track and then, from left to right, one rectangle per stored item, each starting
 * where the previous one ended. initData only stores the list and does not request a redraw.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fr.galsavio.fr.ui.fragments.AccountsNewDesign.SituationBankRecapFragment;

import java.util.ArrayList;

/**
 * Horizontal gauge made of coloured segments, one per item, each as wide as its percentage of the
 * bar; the rest stays light grey.
 */
public class CustomProgressBar extends View {

    private ArrayList<SituationBankRecapFragment.ProgressItem> items = new ArrayList<>();
    private final Paint paint = new Paint();

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initData(ArrayList<SituationBankRecapFragment.ProgressItem> items) {
        // Null becomes an empty list, leaving only the grey track.
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 12 dp in pixels, for example 36 px at density 3; resolveSize
        // still lets the parent's spec override it.
        int height = (int) (12 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        float left = 0;
        for (SituationBankRecapFragment.ProgressItem item : items) {
            // Each width is the view width times the percentage divided by 100. On 300 px, items
            // of 25 and 50 fill 0 to 75 and 75 to 225, and the rest stays grey. A total over 100
            // draws beyond the right edge.
            float right = left + (float) (getWidth() * item.progressItemPercentage / 100.0);
            paint.setColor(item.color);
            canvas.drawRect(left, 0, right, getHeight(), paint);
            left = right;
        }
    }
}
