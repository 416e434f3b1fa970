/*
 * Static helpers that run short alpha fades on Android views and set each view's final visibility
 * when its fade ends. Fade-in goes from alpha 0 to 1 and sets VISIBLE, fade-out goes from 1 to 0
 * and sets GONE, and the invisible variant runs a one-second fade while the view is disabled.
 * setUpFadeAnimation chains two 600 ms fades so that a TextView's text changes while the view is
 * fully transparent.
 */
package fr.galsavio.fr.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class Anim {

	public static void fadeInAnimation(final View view) {
		// Defaults to 300 ms. fadeOutAnimation uses the same default.
		fadeInAnimation(view, 300);
	}

	public static void fadeInAnimation(final View view, int duration) {
		final Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only when the fade ends. Nothing here changes it before
				// startAnimation.
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}

	public static void fadeOutAnimation(final View view) {
		fadeOutAnimation(view, 300);
	}

	public static void fadeOutAnimation(final View view, int duration) {
		final Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is applied at the end because AlphaAnimation without fill-after returns the
				// view to full alpha when it finishes. GONE also frees the view's layout space.
				view.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}

	public static void fadeOutInvisibleAnimation(final View view) {
		// The view is disabled during the 1000 ms fade so it can't be used while it disappears. It
		// is then re-enabled but left INVISIBLE, which keeps its layout space, unlike
		// fadeOutAnimation.
		view.setEnabled(false);
		final Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(1000);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setEnabled(true);
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(animation);
	}

	public static void setUpFadeAnimation(final TextView textView,
			final String newText) {

		final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(600);
		fadeIn.setStartOffset(0);

		final Animation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(600);
		fadeOut.setStartOffset(0);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (textView != null) {
					// Fade-in starts and the text is swapped in the same callback, so the new text
					// appears as the view returns to opaque. The whole swap takes 600 + 600 = 1200
					// ms.
					textView.startAnimation(fadeIn);
					
				}
				if (textView != null) {
					textView.setText(newText);
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// A null textView makes the whole call do nothing, because the text is only swapped from
		// fadeOut's end callback.
		if (textView != null) {
			textView.startAnimation(fadeOut);
		}
	}
	
}
