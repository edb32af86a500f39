package app.maplayers;

/**
 * PoisRunnable is a Runnable to be called by the Handler to request more points of interest.
 */

public final class PoisRunnable implements Runnable {

    public final PoisLayerMapFragment fragment;
    public final int mode;

    public PoisRunnable(PoisLayerMapFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Mode 0 is the startup run that sets ready2. The poll runnable uses mode 1 and only
        // queries.
        switch (mode) {
            case 0: {
                final PoisLayerMapFragment fragment = this.fragment;
                fragment.ready2 = true;
                fragment.queryPois();
                break;
            }
            default: {
                this.fragment.queryPois();
                break;
            }
        }
    }

}
