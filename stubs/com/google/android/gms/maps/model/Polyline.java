// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Polyline (Play services can't run
// here): a line GoogleMap.addPolyline keeps until remove(); all it was given can be read back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<Polyline> map;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private final boolean geodesic;
    private final boolean clickable;
    private List<PatternItem> pattern;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addPolyline, which passes the list of polylines on that map. */
    public Polyline(String id, PolylineOptions options, List<Polyline> map) {
        this.id = id;
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        zIndex = options.zIndex;
        geodesic = options.geodesic;
        clickable = options.clickable;
        pattern = options.pattern;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.remove(this);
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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isClickable() {
        return clickable;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
