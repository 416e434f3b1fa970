/*
 * Clips the network image's drawing to a circle centred in the view, with a radius of half the
 * shorter side.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image drawn inside a circle (the child's photo of the connected savings).
 */
public class CircularNetworkImageView extends NetworkImageView {

    /**
     * One path is reused and rebuilt on each draw, so the circle follows size changes without new
     * allocations.
     */
    private final Path clip = new Path();

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the clip limited to this image's own drawing.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
