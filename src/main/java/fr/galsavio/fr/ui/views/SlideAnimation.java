/*
 * Animation that changes a view's layout height linearly from a start height to a target height,
 * writing the layout params on each frame and requesting a new layout.
 */
package fr.galsavio.fr.ui.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation {
    View mView;
    int mToHeight;
    int mFromHeight;

    public SlideAnimation(View v, int fromHeight, int toHeight) {
        mView = v;
        mToHeight = toHeight;
        mFromHeight = fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int systemHeight = mView.getHeight();

        // Frames do nothing once the current height already equals the target. Example: from 0 to
        // 200 at interpolated time 0.25 sets height 50.
        if (systemHeight != mToHeight) {
            int height = (int) ((float) mFromHeight + ((float) (mToHeight - mFromHeight) * interpolatedTime));

            mView.getLayoutParams().height = height;
            mView.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
