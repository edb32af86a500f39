package app.maplayers;

import app.chatbot.MapUtils;

import app.core.DataCallbacks;

import android.content.Context;
import androidx.loader.app.LoaderManager;

/**
 * GeoPlacesRunnable is a Runnable to be called by the Handler to request more geo places.
 */

public final class GeoPlacesRunnable implements Runnable {

    public final GeoPlacesLayerMapFragment fragment;
    public final int mode;

    public GeoPlacesRunnable(GeoPlacesLayerMapFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Mode 0 is the one-off startup run. Every other mode is a regular poll.
        switch (mode) {
            case 0: {
                // first run after the map is ready: mark ready and start the places loader
                GeoPlacesLayerMapFragment fragment = this.fragment;
                fragment.ready = true;
                Context context = fragment.getContext();
                // onDestroyView nulls map2, so a startup run that fires after the view is gone
                // starts no loader.
                if (context != null && fragment.map2 != null
                        && !MapUtils.isActivityGone(fragment.getActivity())) {
                    LoaderManager.getInstance(fragment)
                            .initLoader(5, null,
                                    new DataCallbacks(fragment, context, 6, false))
                            .forceLoad();
                }
                break;
            }
            default: {
                // queryInBounds checks ready and showPois itself, so a poll before startup sends
                // nothing.
                this.fragment.queryInBounds();
                break;
            }
        }
    }

}
