/*
 * RecyclerView adapter that shows a route's places as rows, in the order start, vias, end. Rows
 * come from a given list or, when none is given, from the current route in RouteManager. The start
 * row is then the route's own start or a "Your location" style place, and the end place is always
 * last. onBindViewHolder fills each row: a title, notes and layover minutes from the place's JSON
 * extras, a flag chosen by position, and a remove button enabled only while more than two rows
 * exist. Click and touch handling goes to small listener objects that receive this adapter and the
 * row's holder.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.IconSpan;
import androidx.core.content.ContextCompat;
import app.route.RouteManager;
import app.settings.SettingsPrefs;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

import java.util.Collections;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViaAdapter extends RecyclerView.Adapter<ViaViewHolder2> {

	public final ViaFragment fragment;
	/**
	 * Changed in place by setItems and removeItem, each of which then calls notifyDataSetChanged.
	 */
	public final ArrayList<GeoPlace> items = new ArrayList<>();
	/**
	 * Null until the first onCreateViewHolder, which replaces it on every call; notes are only
	 * drawn during binding, after a holder exists.
	 */
	public IconSpan placeholderSpan;
	/**
	 * One instance of each span is shared by every bound row.
	 */
	public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
	public final UnderlineSpan underlineSpan = new UnderlineSpan();

	public ViaAdapter(ViaFragment fragment) {
		this.fragment = fragment;
		// Null makes setItems build the rows from the current route.
		setItems(null);
	}

	public ViaAdapter(ViaFragment fragment, ArrayList<GeoPlace> items) {
		this.fragment = fragment;
		// Copies the given entries into the adapter's own list, so later changes to the passed
		// list do not reach the adapter.
		this.items.addAll(items);
	}

	public final void removeItem(int position) {
		// Removal is refused once only two rows remain. For example, three rows drop to two, and
		// any later call does nothing. NO_POSITION is skipped as well.
		if (position != RecyclerView.NO_POSITION && items.size() > 2) {
			try {
				items.remove(position);
			} catch (IndexOutOfBoundsException ignored) {

			}
			// Runs even when the index was out of range and the removal was swallowed.
			notifyDataSetChanged();
		}
	}

	public final void setItems(ArrayList<GeoPlace> newItems) {
		// The list is cleared first, so a null route leaves it empty.
		items.clear();

		if (newItems != null) {

			items.addAll(newItems);
		} else {
			Route route = RouteManager.getInstance().getRoute();
			if (route != null) {
				// With preserveStart the route's stored start place is shown unchanged.
				if (route.preserveStart) {

					items.add(route.startPosition);
				} else {

					Location currentLocation = Application.getLastLocation();
					// With no known location, the start row keeps the previous start's coordinates
					// under its own name and keyword.
					if (currentLocation == null) {

						GeoPlace.Builder builder = new GeoPlace.Builder(0);
						builder.latLon = route.startPosition.latLon;
						builder.name = "Your previous start location";
						builder.keyword = "!@YOUR_PREVIOUS_START_LOCATION@!";
						items.add(builder.build());
					} else {

						// The current location becomes the start row, marked with the
						// "!@YOUR_LOCATION@!" keyword that ViaClickListener checks.
						GeoPlace.Builder builder = new GeoPlace.Builder(currentLocation);
						builder.name = "Your location";
						builder.keyword = "!@YOUR_LOCATION@!";
						items.add(builder.build());
					}
				}
				if (route.hasVia()) {
					// addAll only reads the unmodifiable wrapper; the adapter's list holds its own
					// references to the via places.
					items.addAll(Collections.unmodifiableList(route.viaPlaces));
				}
				// The end place is always added last, which is what binding relies on to draw the
				// end flag.
				items.add(route.endPosition);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	@Override
	public final void onBindViewHolder(@NonNull ViaViewHolder2 holder, int position) {
		FragmentActivity activity = fragment.getActivity();
		// If the activity is gone, binding is skipped and the row keeps whatever it showed before.
		if (MapUtils.isActivityGone(activity)) {
			return;
		}

		holder.startIcon.setOnTouchListener(new ItemTouchListener(this, holder, 1));

		GeoPlace place = items.get(position);
		TextView titleView = holder.titleView;
		TextView notesView = holder.notesView;
		// A null place blanks the row so a reused holder shows nothing from its previous position.
		if (place == null) {
			titleView.setText(null);
			titleView.setOnClickListener(null);
			notesView.setText(null);
			notesView.setVisibility(View.GONE);
		} else {
			// Falls back to the description when the place has no name.
			String title = place.getName(true);
			if (TextUtils.isEmpty(title)) {
				title = place.getDescription();
			}
			// A title matching coordinatePattern is drawn italic, underlined and in the link
			// color, and tapping it starts ViaLookupClickListener.
			if (ViaFragment.coordinatePattern.matcher(title).matches()) {
				titleView.setText(MapUtils.applyStyleToText(title, title, italicSpan, underlineSpan, new ForegroundColorSpan(titleView.getLinkTextColors().getDefaultColor())));
				titleView.setOnClickListener(new ViaLookupClickListener(this, holder));
			} else {
				titleView.setText(title);
				// The listener is cleared because a recycled holder may still carry one from a
				// coordinate title.
				titleView.setOnClickListener(null);
			}
			String notes = place.extras;
			if (TextUtils.isEmpty(notes)) {
				notesView.setText(null);
				notesView.setVisibility(View.GONE);
			} else {
				try {
					// optString gives "" when the key is missing, so an extras object without
					// viaNotes hides the notes.
					notes = new JSONObject(notes).optString("viaNotes");

					if (!TextUtils.isEmpty(notes)) {

						// The leading placeholder text is drawn as an icon
						String text = "!@PLACEHOLDER@! " + notes;
						int start = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
						int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
						SpannableString spannableString = new SpannableString(text);
						// The span covers exactly the 15 characters of the leading marker, and
						// start is 0 because the text begins with it.
						spannableString.setSpan(placeholderSpan, start, start + 15, flags);
						notesView.setText(spannableString);
						notesView.setVisibility(View.VISIBLE);
					} else {

						notesView.setText(null);
						notesView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					// Extras that are not valid JSON hide the notes instead of failing the bind.
					notesView.setText(null);
					notesView.setVisibility(View.GONE);
				}
			}
		}

		int color = ContextCompat.getColor(activity, R.color.orange_dark);
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
		ImageView endIcon = holder.endIcon;
		endIcon.setColorFilter(color, mode);
		endIcon.setOnClickListener(new ViaNotesClickListener(this, holder));

		// The last-row check comes before the position-0 check, so a list with a single row shows
		// the end flag.
		boolean last = position == getItemCount() - 1;

		View container = holder.container;

		ImageView middleIcon = holder.middleIcon;
		ImageView layoverIcon = holder.layoverIcon;
		TextView layoverView = holder.layoverView;
		if (last) {

			middleIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_end_flag, null, mode));
			layoverIcon.setVisibility(View.GONE);
			layoverView.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
		} else if (position == 0) {

			middleIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_start_flag, color, mode));
			layoverIcon.setVisibility(View.GONE);
			layoverView.setVisibility(View.GONE);
			// The start row is hidden when isRouteShowStart is off, but it still takes adapter
			// position 0.
			container.setVisibility(SettingsPrefs.isRouteShowStart(activity) ? View.VISIBLE : View.GONE);
		} else {
			middleIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.ic_via_white_36dp, color, mode));
			layoverIcon.setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);

			// Read from the same extras JSON under "layoverMins"; a missing key, empty extras or
			// invalid JSON all leave 0.
			int layoverMins = 0;
			if (place != null) {
				String layoverTimesInfo = place.extras;
				if (!TextUtils.isEmpty(layoverTimesInfo)) {
					try {
						layoverMins = new JSONObject(layoverTimesInfo).optInt("layoverMins", 0);
					} catch (JSONException ignored) {

					}
				}
			}
			if (layoverMins > 0) {
				// The icon is white when a layover is set and orange otherwise.
				layoverIcon.setColorFilter(ContextCompat.getColor(activity, R.color.white), mode);
				layoverView.setVisibility(View.VISIBLE);
				// Each double space in the formatted duration becomes a line break, so the text
				// wraps over several lines.
				layoverView.setText(MapUtils.formatDurationWithUnits(activity, layoverMins).toString().replace("  ", "\n"));
			} else {
				layoverIcon.setColorFilter(color, mode);
				layoverView.setVisibility(View.GONE);
				layoverView.setText(null);
			}
			layoverIcon.setOnClickListener(new LayoverItemClickHandler(this, holder));
			layoverView.setOnClickListener(new LayoverClickListener2(this, holder));
		}

		ImageView removeView = holder.removeButton;
		// Uses the same more-than-two rule as removeItem, so the button is disabled exactly when
		// removal would be refused.
		if (items.size() > 2) {
			removeView.setOnClickListener(new ViaRemoveClickListener(this, holder));
			removeView.setColorFilter(color);
			removeView.setEnabled(true);
		} else {
			removeView.setOnClickListener(null);
			removeView.setColorFilter(ContextCompat.getColor(activity, R.color.white));
			removeView.setEnabled(false);
		}
	}

	@NonNull
	@Override
	public final ViaViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		// A new IconSpan is made for each created holder, and all later bindings use the most
		// recent one.
		placeholderSpan = new IconSpan(context, ContextCompat.getColor(context, R.color.orange_dark));
		return new ViaViewHolder2(LayoutInflater.from(context).inflate(R.layout.via_item, parent, false));
	}
}
