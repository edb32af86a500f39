/*
 * Carries out a removal confirmed in a dialog. Modes 0 and 2, and any other mode except 1, call
 * the adapter's removePlace for the stored position. Mode 1 first inserts a "Your location" place
 * at index 1 and then removes the position. ViaClickListener creates mode 1 only for position 0,
 * so the old start is removed and the inserted place moves to index 0.
 */
package app.ui;

import android.content.DialogInterface;
import android.location.Location;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

public final class ViaRemoveClickListener2 implements DialogInterface.OnClickListener {

	public final int mode;

	public final ViaClickListener owner;
	public final int position;

	public ViaRemoveClickListener2(ViaClickListener owner, int position, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode)
		{
			case 0:

		owner.adapter.removePlace(position);
				break;
			case 1:

		{
			ViaClickListener listener = owner;
			Location location = Application.getLastLocation();
			ItineraryAdapter adapter = listener.adapter;
			// With no known location, the place is built from a no-argument LatLon, still under
			// the "Your location" name and keyword.
			if (location == null) {

				GeoPlace.Builder builder = new GeoPlace.Builder(0);
				builder.latLon = new LatLon();
				builder.name = "Your location";
				builder.keyword = "!@YOUR_LOCATION@!";
				// Inserting at index 1 leaves index 0 untouched, so the removal below still hits
				// the original row.
				adapter.places.add(1, builder.build());
			} else {

				GeoPlace.Builder builder = new GeoPlace.Builder(location);
				builder.name = "Your location";
				builder.keyword = "!@YOUR_LOCATION@!";
				adapter.places.add(1, builder.build());
			}

			// Must run after the insert; removing first would shift the vias and put the new place
			// after the first of them.
			adapter.removePlace(position);
		}
				break;
			default:

		owner.adapter.removePlace(position);
		}
	}
}
