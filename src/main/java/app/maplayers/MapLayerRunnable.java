package app.maplayers;

/**
 * MapLayerRunnable is a Runnable to be called by the Handler to request more traffic points.
 */

public final class MapLayerRunnable implements Runnable {

    public final TrafficLayerFragment fragment;
    public final int mode;

    public MapLayerRunnable(TrafficLayerFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Mode 0 marks the map ready before the first request. Other modes only request.
        switch (mode) {
            case 0: {
                TrafficLayerFragment fragment = this.fragment;
                fragment.isMapReady = true;
                fragment.requestTrafficPoints();
                break;
            }
            default: {
                // The poll path leaves isMapReady unchanged.
                this.fragment.requestTrafficPoints();
                break;
            }
        }
    }

}
