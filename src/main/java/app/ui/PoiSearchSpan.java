/*
 * A clickable text span that, when tapped, asks PoiJobIntentService to update and mark points of
 * interest in a circle around the place shown by its InfocardFragment. The place is read from the
 * fragment at click time, not when the span is built.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import app.route.Placemark;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

public final class PoiSearchSpan extends ClickableSpan
{
    public final InfocardFragment fragment;

    public PoiSearchSpan(final InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final Placemark placemark = this.fragment.placemark;
        GeoPlace geoplace;
        // The placemark takes priority over the fragment's geoPlace. A placemark without a
        // GeoPlace gets a minimal one built from its position alone.
        if (placemark != null) {
            if ((geoplace = placemark.geoPlace) == null) {
                final GeoPlace.Builder builder = new GeoPlace.Builder(0);
                builder.latLon = placemark.position;
                geoplace = builder.build();
            }
        }
        else {
            final GeoPlace geoPlace = this.fragment.geoPlace;
            geoplace = ((geoPlace != null) ? geoPlace : null);
        }
        // If neither source gives a place, the click does nothing.
        if (geoplace != null) {
            // The same fixed value is passed on every click, whatever place is chosen.
            final Float value = 48280.2f;
            try {
                // A NumberFormatException thrown while starting the service is swallowed, so the
                // click then has no effect.
                PoiJobIntentService.startUpdateAndMarkPoisInCircle(view.getContext(), geoplace.latLon, value);
            }
            catch (NumberFormatException ex) {}
        }
    }
}
