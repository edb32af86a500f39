/*
 * When an animation ends, sets the stored visibility on the view and then drops the reference.
 * Mode 0 skips the superclass call, and other modes call it first. After the first end event the
 * listener no longer holds a view.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {

	public final int mode;

	public View view;
	public final int visibility;

	public VisibilityAnimatorListener(View view, int visibility, int mode) {
		this.mode = mode;
		this.view = view;
		this.visibility = visibility;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		switch (mode)
		{
			case 0:

		view.setVisibility(visibility);
		// Releasing the view keeps the listener from holding on to it after the animation.
		view = null;
				break;
			default:

		super.onAnimationEnd(animation);
		view.setVisibility(visibility);
		view = null;
		}
	}
}
