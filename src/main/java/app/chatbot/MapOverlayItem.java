/*
 * Pairs the map shapes drawn for one domain object (marker, circle or polyline) with that object.
 * Each constructor sets kind, from 1 to 8, according to which shapes and payload type it receives.
 * It sets the starting state to 3, or to 5 for the PoiMarker forms, and hide() sets state to 0 and
 * removes the shapes. asPlace and asGeoPoint recover the typed payload by checking kind, so each
 * constructor's kind must stay paired with its payload type.
 */
package app.chatbot;

import app.billing.PoiMarker;
import app.route.Placemark;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.R;

/**
 * Tracks an overlay item on the map
 */
public final class MapOverlayItem {
    /**
     * The payload type depends on kind: Placemark for 1, GeoPlace for 2, 3 and 5, PoiMarker for 4,
     * 7 and 8, and LatLon for 6.
     */
    public final Object payload;
    public final Marker marker;
    public final Circle circle;
    public final Polyline polyline;
    public final int kind;
    /**
     * Only kinds 2 and 3 receive a sortOrder; every other kind keeps null.
     */
    public final Integer sortOrder;
    public int state;
    /**
     * Kinds 5, 7 and 8 start at 0, and kind 6 always uses the waypoint-check drawable.
     */
    public int iconResId;

    public MapOverlayItem(Marker marker, int iconResId, Placemark payload) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.payload = payload;
        this.kind = 1;
        this.state = 3;
        this.iconResId = iconResId;
        this.sortOrder = null;
    }

    public MapOverlayItem(Marker marker, int iconResId, Integer sortOrder, GeoPlace payload) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.payload = payload;
        this.kind = 2;
        this.state = 3;
        this.iconResId = iconResId;
        this.sortOrder = sortOrder;
    }

    public MapOverlayItem(Marker marker, int iconResId, Integer sortOrder, Circle mapCircle, GeoPlace payload) {
        this.marker = marker;
        this.circle = mapCircle;
        this.polyline = null;
        this.payload = payload;
        this.kind = 3;
        this.state = 3;
        this.iconResId = iconResId;
        this.sortOrder = sortOrder;
    }

    public MapOverlayItem(Marker marker, int iconResId, PoiMarker payload) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.payload = payload;
        this.kind = 4;
        this.state = 5;
        this.iconResId = iconResId;
        this.sortOrder = null;
    }

    public MapOverlayItem(Marker marker, GeoPlace payload) {
        this.marker = marker;
        this.circle = null;
        this.polyline = null;
        this.payload = payload;
        this.kind = 5;
        this.state = 3;
        this.iconResId = 0;
        this.sortOrder = null;
    }

    public MapOverlayItem(Marker marker, Circle mapCircle, LatLon payload) {
        this.marker = marker;
        this.circle = mapCircle;
        this.polyline = null;
        this.payload = payload;
        this.kind = 6;
        this.state = 3;
        this.iconResId = R.drawable.ic_waypoint_check;
        this.sortOrder = null;
    }

    public MapOverlayItem(Circle mapCircle, PoiMarker payload) {
        this.marker = null;
        this.circle = mapCircle;
        this.polyline = null;
        this.payload = payload;
        this.kind = 7;
        this.state = 5;
        this.iconResId = 0;
        this.sortOrder = null;
    }

    public MapOverlayItem(Polyline polyline, PoiMarker payload) {
        this.marker = null;
        this.circle = null;
        this.polyline = polyline;
        this.payload = payload;
        this.kind = 8;
        this.state = 5;
        this.iconResId = 0;
        this.sortOrder = null;
    }

    public PoiMarker asPlace() {
        // Kinds 4, 7 and 8 are exactly the constructors that take a PoiMarker, so the cast holds
        // for them. Any other kind, including one not listed, returns null.
        switch (this.kind) {
            case 4:
            case 7:
            case 8:
                return (PoiMarker) this.payload;

            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                break;
        }

        return null;
    }

    public Placemark asGeoPoint() {
        // Only kind 1 is built from a Placemark.
        return this.kind == 1 ? (Placemark) this.payload : null;
    }

    public void hide() {
        // Each shape that is present is hidden and then removed from the map. Null shapes are
        // skipped, since each kind fills only some of the three.
        this.state = 0;

        if (this.marker != null) {
            this.marker.setVisible(false);
            this.marker.remove();
        }

        if (this.circle != null) {
            this.circle.setVisible(false);
            this.circle.remove();
        }

        if (this.polyline != null) {
            this.polyline.setVisible(false);
            this.polyline.remove();
        }
    }
}
