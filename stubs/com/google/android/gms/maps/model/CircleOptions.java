// Stand-in for the Maps SDK's com.google.android.gms.maps.model.CircleOptions (Play services
// can't run here): what GoogleMap.addCircle makes a Circle from.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    double radius;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Radius in meters. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
