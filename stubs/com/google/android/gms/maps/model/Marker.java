// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Marker (Play services can't run
// here): a marker GoogleMap.addMarker keeps until remove(); all it was given can be read back.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float alpha;
    private final boolean draggable;
    private boolean flat;
    private boolean visible;
    private final float zIndex;
    private float rotation;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes the list of markers on that map. */
    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
        draggable = options.draggable;
        flat = options.flat;
        visible = options.visible;
        zIndex = options.zIndex;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isDraggable() {
        return draggable;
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
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** Shows this marker's info window, closing any other one on the map. */
    public void showInfoWindow() {
        for (Marker marker : map) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = visible && map.contains(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
