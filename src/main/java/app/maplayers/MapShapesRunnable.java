package app.maplayers;

/**
 * MapShapesRunnable is a Runnable to be called by the Handler to request more map shapes.
 */

public final class MapShapesRunnable implements Runnable {

    public final MapShapesLayerMapFragment fragment;
    public final int mode;

    public MapShapesRunnable(MapShapesLayerMapFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Unlike the other layer runnables, mode 0 here is the poll. Any other mode is the one-off
        // startup that sets ready.
        switch (mode) {
            case 0: {
                this.fragment.refreshShapes();
                break;
            }
            default: {
                MapShapesLayerMapFragment fragment = this.fragment;
                fragment.ready = true;
                // refreshShapes returns at once while map5 is null, which covers a startup run
                // after onDestroyView.
                fragment.refreshShapes();
                break;
            }
        }
    }

}
