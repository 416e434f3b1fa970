/*
 * A ScrollView whose height is capped at a maximum read from its XML attributes, using 200 px when
 * that attribute is absent.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import fr.galsavio.fr.R;

public class MaxHeightScrollview extends ScrollView {

    /**
     * Stays 0 in the layout editor, where init is skipped.
     */
    private int maxHeight;

    public MaxHeightScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // first attribute of the styleable: the maximum height
            maxHeight = styledAttributes.getDimensionPixelSize(0, 200);
            styledAttributes.recycle();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets the content be shorter but never taller than maxHeight, and it replaces the
        // parent's height spec. For example, with maxHeight 200 the view measures at most 200
        // whether the parent offers 500 or 100.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
