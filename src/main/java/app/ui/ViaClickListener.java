/*
 * Asks for confirmation before removing a place from an ItineraryAdapter row. The row's holder
 * comes from the tag kept by the TaggedClickListener superclass. If the first row is the "Your
 * location" place, the dialog only confirms removal. For any other first row, the dialog also
 * offers "Use current", which puts the current position at the start. Rows after the first get a
 * generic confirmation. Each dialog button carries a ViaRemoveClickListener2 with the position and
 * a mode.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.chatbot.MapUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;

public final class ViaClickListener extends TaggedClickListener {

	public final ItineraryAdapter adapter;

	public ViaClickListener(ItineraryAdapter adapter, HistoryViewHolder viewHolder) {
		super(viewHolder);
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View view) {
		HistoryViewHolder viewHolder = (HistoryViewHolder) tag;
		// The position is read at click time so it matches the row's current place; NO_POSITION
		// means the holder is no longer bound, and the click is ignored.
		int position = viewHolder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		// The row's shown text is reused in the message and drawn in bold there.
		String text = viewHolder.primaryText.getText().toString();
		ItineraryAdapter adapter = this.adapter;
		if (position == 0) {
			GeoPlace place = (GeoPlace) adapter.places.get(position);
			// The keyword marks the start row built from the current location.
			if (place != null && "!@YOUR_LOCATION@!".equals(place.keyword)) {

				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());
				CharSequence message = MapUtils.applyStyleToText(
					"Removing " + text + " will make the next Via the new start point.",
					text,
					new StyleSpan(Typeface.BOLD)
				);
				builder.setMessage(message);
				builder.setNegativeButton(android.R.string.cancel, null);
				// Mode 0 simply removes the start row.
				builder.setPositiveButton(android.R.string.ok, new ViaRemoveClickListener2(this, position, 0));
				MapUtils.showDialog(builder.create());
			} else {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());
				CharSequence message = MapUtils.applySpansToAll(
					"Removing " + text + " will make the next Via the new start point.\n\nOr choose Use current to use the current position as the new start point.",
					new String[] { text, "Use current" },
					new StyleSpan(Typeface.BOLD)
				);
				builder.setMessage(message);
				// Mode 1 inserts a current-location place before the old start is removed.
				builder.setNeutralButton("Use current", new ViaRemoveClickListener2(this, position, 1));
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new ViaRemoveClickListener2(this, position, 2));
				MapUtils.showDialog(builder.create());
			}
		} else {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());
			CharSequence message = MapUtils.applyStyleToText(
				adapter.fragment.getString(R.string.are_you_sure_you_want_to_remove_message, text),
				text,
				new StyleSpan(Typeface.BOLD)
			);
			builder.setMessage(message);
			builder.setNegativeButton(android.R.string.cancel, null);
			// Mode 3 takes the default branch of ViaRemoveClickListener2, which removes the row
			// the same way as modes 0 and 2.
			builder.setPositiveButton(android.R.string.ok, new ViaRemoveClickListener2(this, position, 3));
			MapUtils.showDialog(builder.create());
		}
	}
}
