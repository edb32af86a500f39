/*
 * Clickable text span on an InfocardFragment that opens StreetViewActivity through the fragment's
 * viaLauncher, pinpointing a location wrapped in a GeoPlace.
 */
package app.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.StreetViewActivity;

public final class StreetViewSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public final LatLon location;

    public StreetViewSpan(InfocardFragment fragment, LatLon latLon) {
        this.fragment = fragment;
        this.location = latLon;
    }

    @Override
    public final void onClick(View view) {
        LatLon origin;
        // The fragment's reportLatLon wins when it exists and is marked valid; otherwise the
        // location given at construction is used.
        if (this.fragment.reportLatLon != null && this.fragment.reportLatLon.valid) {
            origin = this.fragment.reportLatLon;
        } else {
            origin = this.location;
        }

        Intent streetViewIntent = new Intent(view.getContext(), StreetViewActivity.class);
        // Only the coordinates are set on the GeoPlace, whose builder is created with 0.
        GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.latLon = origin;
        streetViewIntent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace", builder.build())
                .putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.pinpoint", true);
        // Panorama info is added only when the fragment already holds it, so the activity gets
        // this extra only in that case.
        if (this.fragment.streetViewPanoramaInfo != null) {
            streetViewIntent.putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.info", this.fragment.streetViewPanoramaInfo);
        }

        fragment.viaLauncher.launch(streetViewIntent);
    }
}
