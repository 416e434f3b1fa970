/*
 * Covers its parent with a translucent white layer and a centred horizontal progress bar, and
 * consumes every touch so views underneath get none while it is shown; callers add it to a parent,
 * push values through setProgression and detach it with close.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class UploadingProgressView extends RelativeLayout {

    private ProgressBar mSpinner;

    public UploadingProgressView(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Alpha 150 of 255 leaves the content behind partly visible.
        setBackgroundColor(Color.argb(150, 255, 255, 255));

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The horizontal style draws a determinate bar; with the default maximum of 100,
        // setProgression(40) fills 40 percent.
        mSpinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        mSpinner.setLayoutParams(layoutParams);
        addView(mSpinner, layoutParams);
    }

    public void setProgression(int progression){
        mSpinner.setProgress(progression);
    }
    public void close() {
        final ViewGroup parent = (ViewGroup) getParent();
        // When the view is not attached, nothing happens, so a second call does nothing.
        if(parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every gesture to this view's onTouchEvent, so the bar itself never
        // receives touches.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event of a gesture (down, move, up) calls performClick and is consumed, so nothing
        // behind the overlay reacts.
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
