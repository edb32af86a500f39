// Stand-in for the Maps SDK's com.google.android.gms.maps.model.StreetViewPanoramaLocation (Play
// services can't run here): the panorama shown and its place. No imagery is served here, so none
// is ever made.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
