package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid that takes the full height of its items instead of scrolling, so it can sit inside a list
 * or a scrolling sheet.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode takes the top two bits of a measure spec, so Integer.MAX_VALUE >> 2 is the
        // largest size that fits. AT_MOST with it lets the grid measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Fixing the params height to the full content height keeps the parent from giving it less
        // and making it scroll.
        getLayoutParams().height = getMeasuredHeight();
    }
}
