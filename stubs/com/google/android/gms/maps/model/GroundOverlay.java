// Stand-in for the Maps SDK's com.google.android.gms.maps.model.GroundOverlay (Play services
// can't run here): an image laid on the map by GoogleMap.addGroundOverlay, keeping whether it shows.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private boolean visible = true;

    /** Made by GoogleMap.addGroundOverlay. */
    public GroundOverlay(GroundOverlayOptions options) {
        if (options.image == null) {
            throw new IllegalArgumentException("Options doesn't have an image");
        }
        if (options.bounds == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
    }

    public void remove() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
