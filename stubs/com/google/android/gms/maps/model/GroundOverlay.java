// Stand-in for the Maps SDK's com.google.android.gms.maps.model.GroundOverlay (Play services
// can't run here): an image laid on the map, kept by GoogleMap.addGroundOverlay until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final String id;
    private final List<GroundOverlay> map;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private boolean visible = true;

    /** Made by GoogleMap.addGroundOverlay, which passes the list of overlays on that map. */
    public GroundOverlay(String id, GroundOverlayOptions options, List<GroundOverlay> map) {
        if (options.image == null) {
            throw new IllegalArgumentException("Options doesn't have an image");
        }
        if (options.bounds == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.id = id;
        this.map = map;
        image = options.image;
        bounds = options.bounds;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.remove(this);
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
