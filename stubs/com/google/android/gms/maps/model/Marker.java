// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Marker (Play services can't run
// here): a marker GoogleMap.addMarker hands back, with its position, alpha, flatness,
// rotation and whether it shows.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private LatLng position;
    private float alpha;
    private boolean flat;
    private boolean visible;
    private float rotation;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        position = options.position;
        alpha = options.alpha;
        flat = options.flat;
        visible = options.visible;
    }

    public String getId() {
        return id;
    }

    /**
     * Does nothing here, unlike the Maps SDK, where remove() takes the marker off its map.
     */
    public void remove() {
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

    /**
     * The icon is ignored here, like the anchor below, while the Maps SDK draws the marker with
     * them.
     */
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
