// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Circle (Play services can't run
// here): a circle made by GoogleMap.addCircle, keeping its radius and whether it shows.
package com.google.android.gms.maps.model;

public final class Circle {
    private final String id;
    private double radius;
    private boolean visible;

    /** Made by GoogleMap.addCircle. */
    public Circle(String id, CircleOptions options) {
        this.id = id;
        radius = options.radius;
        visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public void remove() {
    }

    public void setCenter(LatLng center) {
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
