/*
 * Supplies the map's marker info window: every marker gets the same view, inflated from one
 * layout, with nothing filled in per marker.
 */
package app.billing;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

public final class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	public final MapFragment controller;

	public MapInfoWindowAdapter(MapFragment controller) {
		this.controller = controller;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		MainActivity listener = (MainActivity) controller.listener;
		View infoView = null;
		try {
			// If the layout resource is missing, null is returned, and the map then falls back to
			// getInfoContents, which also returns null, giving the default window.
			LayoutInflater inflater = listener.getLayoutInflater();
			infoView = inflater.inflate(R.layout.map_info_window_layout,
					new LinearLayout(listener), false);
		} catch (Resources.NotFoundException ignore) {
		}
		return infoView;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
