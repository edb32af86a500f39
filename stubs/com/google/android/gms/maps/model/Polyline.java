// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Polyline (Play services can't run
// here): a line GoogleMap.addPolyline hands back, with its points, width and tag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private List<LatLng> points;
    private float width;
    private Object tag;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(String id, PolylineOptions options) {
        this.id = id;
        points = new ArrayList<>(options.points);
        width = options.width;
    }

    public String getId() {
        return id;
    }

    public void remove() {
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setPattern(List<PatternItem> pattern) {
    }

    public void setVisible(boolean visible) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
