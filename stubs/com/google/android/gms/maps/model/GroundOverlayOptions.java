// Stand-in for the Maps SDK's com.google.android.gms.maps.model.GroundOverlayOptions (Play
// services can't run here): what GoogleMap.addGroundOverlay makes a GroundOverlay from.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        image = imageDescriptor;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }
}
