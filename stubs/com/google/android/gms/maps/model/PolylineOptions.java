// Stand-in for the Maps SDK's com.google.android.gms.maps.model.PolylineOptions (Play services
// can't run here): what GoogleMap.addPolyline makes a Polyline from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f;
    int color = 0xff000000;
    boolean geodesic;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    /**
     * The z-index is dropped here, like the clickable flag and the pattern below, while the Maps
     * SDK keeps them in the options and hands them to the polyline.
     */
    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public PolylineOptions clickable(boolean clickable) {
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        return this;
    }
}
