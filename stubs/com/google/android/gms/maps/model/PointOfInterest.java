// Stand-in for the Maps SDK's com.google.android.gms.maps.model.PointOfInterest (Play services
// can't run here): a place the user tapped on the base map.
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
