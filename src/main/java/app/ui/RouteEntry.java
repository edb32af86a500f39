/*
 * Data holder for one route row: id and placemark type are fixed at creation, while the favorite
 * flag, place, details, icon and extras start null and can be set later.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.location.NamedLatLng;
import app.route.Placemark;

import com.albetia.route_lib.model.GeoPlace;

public final class RouteEntry {
    public final int id;

    public final Placemark type;

    /**
     * Boxed so null stays distinct from false; RouteDetailsClick acts only on TRUE.
     */
    public Boolean favorite;

    public GeoPlace place;

    public NamedLatLng details;

    public Bitmap icon;

    public Bundle extras;

    public RouteEntry(final int id, final Placemark type) {
        this.id = id;
        this.type = type;
        this.favorite = null;
        this.place = null;
        this.details = null;
        this.icon = null;
        this.extras = null;
    }
}
