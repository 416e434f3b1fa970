/*
 * Runs a circular reveal or hide of one view with ViewAnimationUtils, configured through setters
 * that return this for chaining. show() grows a circle from radius 0 to the view's diagonal and
 * makes the view VISIBLE at once. gone() shrinks the circle to 0 and sets GONE when the animator
 * ends. Both first turn mPosition into a centre point (mPosX, mPosY) in the view's own
 * coordinates; at -1, whatever mPosX and mPosY hold is used, 0,0 by default. The view must already
 * be laid out, because every position and the radius come from getWidth and getHeight.
 */
package fr.galsavio.fr.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimRevealCircular {
    /**
     * Circle centre in the view's own pixels. show() and gone() overwrite it whenever mPosition is
     * between 0 and 6.
     */
    public int                  mPosX           = 0;
    public int                  mPosY           = 0;
    /**
     * A value of 0 or less keeps the animator's default duration, because setDuration is only
     * called for positive values.
     */
    public int                  mDurationShow   = 0;
    public int                  mDurationhide   = 0;
    /**
     * -1 keeps mPosX and mPosY as they are. 0 is the centre, 1 to 4 are the corners clockwise from
     * top left, 5 is bottom centre and 6 is top centre. Any other value also leaves the centre
     * unchanged.
     */
    public int                  mPosition       = -1;
    public View                 mView           = null;

    public AnimRevealCircular(View pView) {
        mView = pView;
    }

    /**
     * Permet de spécifier la durée de l'animation
     *
     * @param pDuration durée de l'animation (en ms)
     */
    public AnimRevealCircular setDurationShow(int pDuration) {
        mDurationShow = pDuration;

        return this;
    }

    /**
     * Permet de spécifier la postion de départ de l'animation
     *
     * @param pPosition
     *            Type d'apparition de l'animation
     */
    public AnimRevealCircular setCornerPosition(int pPosition) {
        // The value is only read later, when show() or gone() runs, so it can be set in any order
        // with the other setters.
        mPosition = pPosition;

        return this;
    }

    public AnimRevealCircular show() {

        // Cas ou l'on n'utilise PAS les coordonnées suivantes
        if (mPosition != -1 && mView != null) {
            // Example: on a 400x300 view, position 3 gives the centre (400, 300), position 5 gives
            // (200, 300) and position 0 gives (200, 150).
            switch (mPosition) {

                case 0:
                    mPosX = mView.getWidth() / 2;
                    mPosY = mView.getHeight() / 2;
                    break;

                // Top Left Corner
                case 1:
                    mPosX = 0;
                    mPosY = 0;
                    break;

                // Top Right Corner
                case 2:
                    mPosX = mView.getWidth();
                    mPosY = 0;
                    break;

                // Bottom Right Corner
                case 3:
                    mPosX = mView.getWidth();
                    mPosY = mView.getHeight();
                    break;

                // Bottom Leftt Corner
                case 4:
                    mPosX = 0;
                    mPosY = mView.getHeight();
                    break;

                // Center Bottom
                case 5:
                    mPosX = mView.getWidth() / 2;
                    mPosY = mView.getHeight();
                    break;

                // Center Top
                case 6:
                    mPosX = mView.getWidth() / 2;
                    mPosY = 0;
                    break;

                default:
                    break;
            }
        }

        // The diagonal is at least the distance from any point of the view to its farthest corner,
        // so the final circle always covers the whole view. For example, 400x300 gives 500.
        float finalRadius = (float) Math.hypot(mView.getWidth(),
                mView.getHeight());
        // mView is used here outside the null check above, so a non-null view is a precondition.
        final Animator anim = ViewAnimationUtils.createCircularReveal(mView,
                mPosX, mPosY, 0, finalRadius);
        if (mDurationShow > 0) {
            anim.setDuration(mDurationShow);
        }
        // The view is made VISIBLE before start so the growing clip is drawn from the first frame.
        mView.setVisibility(View.VISIBLE);
        anim.start();

        return this;
    }

    /**
     * Rend la vue invisible et la retire du layout avec l'animation
     * CircularReveal.
     *
     */
    public AnimRevealCircular gone() {

        // Cas ou l'on n'utilise PAS les coordonnées suivantes
        if (mPosition != -1 && mView != null) {
            switch (mPosition) {

                case 0:
                    mPosX = mView.getWidth() / 2;
                    mPosY = mView.getHeight() / 2;
                    break;

                // Top Left Corner
                case 1:
                    mPosX = 0;
                    mPosY = 0;
                    break;

                // Top Right Corner
                case 2:
                    mPosX = mView.getWidth();
                    mPosY = 0;
                    break;

                // Bottom Right Corner
                case 3:
                    mPosX = mView.getWidth();
                    mPosY = mView.getHeight();
                    break;

                // Bottom Leftt Corner
                case 4:
                    mPosX = 0;
                    mPosY = mView.getHeight();
                    break;

                // Center Bottom
                case 5:
                    mPosX = mView.getWidth() / 2;
                    mPosY = mView.getHeight();
                    break;

                // Center Top
                case 6:
                    mPosX = mView.getWidth() / 2;
                    mPosY = 0;
                    break;

                default:
                    break;
            }
        }

        float finalRadius = (float) Math.hypot(mView.getWidth(),
                mView.getHeight());
        // The radius runs from the full diagonal down to 0, the reverse of show().
        Animator anim = ViewAnimationUtils.createCircularReveal(mView, mPosX,
                mPosY, finalRadius, 0);
        if (mDurationhide > 0) {
            anim.setDuration(mDurationhide);
        }
        // GONE is set only once the animation ends; otherwise the view would show again in full
        // when the reveal clip is removed.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mView.setVisibility(View.GONE);
            }
        });
        anim.start();

        return this;
    }
}
