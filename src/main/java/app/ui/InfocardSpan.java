/*
 * Makes linked text in the info card start a restrictions query for the place the card shows.
 * Coordinates come from the card's placemark or, without one, from the card's own place, and the
 * street view image is hidden once the query is enqueued.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import app.route.Placemark;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;
import app.chatbot.MapUtils;

public final class InfocardSpan extends ClickableSpan
{
    public final InfocardFragment fragment;

    public InfocardSpan(InfocardFragment infocardFragment) {
        this.fragment = infocardFragment;
    }

    @Override
    public final void onClick(View view)
    {
        GeoPlace geoPlace;
        InfocardFragment infocardFragment = this.fragment;
        Placemark placemark = infocardFragment.placemark;
        if (placemark != null)
        {
            geoPlace = placemark.geoPlace;
            // A placemark without a place gets a minimal one built from its position alone, so the
            // query still has coordinates.
            if (geoPlace == null)
            {
                GeoPlace.Builder builder = new GeoPlace.Builder(0);
                builder.latLon = placemark.position;
                geoPlace = builder.build();
            }
        }
        else
        {
            geoPlace = infocardFragment.geoPlace;
            if (geoPlace == null)
                return;
        }
        try
        {
            // The image is hidden (8 is View.GONE) only when enqueueing reports success; a
            // NumberFormatException from the query is swallowed and leaves the view unchanged.
            if (geoPlace != null && MapShapesWorker.enqueueQueryRestrictions(view.getContext(), geoPlace.latLon))
                ((MainActivity) infocardFragment.activityListener).streetViewImage.setVisibility(8);
        }
        catch (NumberFormatException e)
        {
            return;
        }
    }
}
