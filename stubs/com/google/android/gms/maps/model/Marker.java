// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Marker (Play services can't run
// here): a marker GoogleMap.addMarker keeps until remove(), with its position, alpha, flatness,
// rotation and whether it shows.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private float alpha;
    private boolean flat;
    private boolean visible;
    private float rotation;

    /** Made by GoogleMap.addMarker, which passes the list of markers on that map. */
    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.map = map;
        position = options.position;
        alpha = options.alpha;
        flat = options.flat;
        visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
    }
}
