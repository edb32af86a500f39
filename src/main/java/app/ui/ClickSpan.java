/*
 * Makes a span of text clickable, with the action chosen by mode. Modes 0 and 2 open the trip
 * optimizer guide address, taken from a FavoritesFragment string resource. Mode 1 sets the
 * fragment's useMetric flag and asks its listener, cast to FavoritesActivity, to show the
 * permission dialog. Any other mode treats the target as a String and opens it as an address.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smarttruckroute4.FavoritesActivity;
import com.albetia.smarttruckroute4.R;

import app.chatbot.MapUtils;

public final class ClickSpan extends ClickableSpan {

	public final int mode;

	/**
	 * A FavoritesFragment for modes 0 to 2 and a String for any other mode; a mismatch throws
	 * ClassCastException on click.
	 */
	public final Object target;

	public ClickSpan(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onClick(View widget) {
		switch (mode)
		{
			case 0:

		FavoritesFragment fragment = (FavoritesFragment) target;
		MapUtils.openUrl(widget.getContext(), fragment.getString(R.string.trip_optimizer_guide));
				break;
			case 1:

		FavoritesFragment favoritesFragment = (FavoritesFragment) target;
		// The flag is set before the dialog opens.
		favoritesFragment.useMetric = true;
		((FavoritesActivity) favoritesFragment.listener).showPermissionDialog();
				break;
			case 2:

		FavoritesFragment guideFragment = (FavoritesFragment) target;
		MapUtils.openUrl(widget.getContext(), guideFragment.getString(R.string.trip_optimizer_guide));
				break;
			default:

		MapUtils.openUrl(widget.getContext(), (String) target);
		}
	}
}
