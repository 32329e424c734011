package de.solralor.fun.utils;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The postcard flip: one side turns away about its vertical axis, then the other side turns in.
 */
public class AnimationUtils {

	/**
	 * Time of each half of the flip, in milliseconds.
	 */
	private static final long HALF_FLIP_DURATION = 200;

	/**
	 * Turns from out and to in. Halfway, when neither side faces the user, from is hidden, to is
	 * shown, and the button rows swap: backButtons show when toBack is set, frontButtons
	 * otherwise.
	 */
	public static void animate(final View from, final View to, final LinearLayout backButtons,
			final LinearLayout frontButtons, final boolean toBack) {
		from.animate().rotationY(toBack ? 90f : -90f).setDuration(HALF_FLIP_DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						from.setVisibility(View.GONE);
						from.setRotationY(0f);
						backButtons.setVisibility(toBack ? View.VISIBLE : View.GONE);
						frontButtons.setVisibility(toBack ? View.GONE : View.VISIBLE);
						to.setRotationY(toBack ? -90f : 90f);
						to.setVisibility(View.VISIBLE);
						to.animate().rotationY(0f).setDuration(HALF_FLIP_DURATION);
					}
				});
	}
}
