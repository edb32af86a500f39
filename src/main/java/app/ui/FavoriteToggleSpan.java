/*
 * Makes a clickable text span on an infocard that starts routing to the card's place and closes
 * the card once MainActivity accepts the route.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;

public final class FavoriteToggleSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public FavoriteToggleSpan(InfocardFragment fragment) {
        super();

        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InfocardFragment infocard = this.fragment;
        // A geoPlace is preferred; otherwise the placemark's position is wrapped in a minimal
        // GeoPlace built with argument 0 and only latLon set, and with neither the click does
        // nothing.
        if (infocard.geoPlace != null) {
            if (((MainActivity) infocard.activityListener).routeToDestination(infocard.geoPlace)) {
                // requestCode is cleared and the card closed only when routeToDestination returns
                // true.
                infocard.requestCode = null;
                ((MainActivity) infocard.activityListener).closeInfoCard();
            }
        } else if (infocard.placemark != null) {
            final GeoPlace.Builder builder = new GeoPlace.Builder(0);
            builder.latLon = infocard.placemark.position;
            final GeoPlace affPlace2 = builder.build();
            if (((MainActivity) infocard.activityListener).routeToDestination(affPlace2)) {
                infocard.requestCode = null;
                ((MainActivity) infocard.activityListener).closeInfoCard();
            }
        }
    }
}
