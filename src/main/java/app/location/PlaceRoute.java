package app.location;

import com.albetia.route_lib.model.GeoPlace;

import app.chatbot.MapMarker;

/**
 * Pairs a place with its map marker.
 */
public final class PlaceRoute {
    public final GeoPlace place;
    public final MapMarker data;

    /**
     * Neither argument is checked, so place and data may be null.
     */
    public PlaceRoute(GeoPlace place, MapMarker data) {
        this.place = place;
        this.data = data;
    }
}
