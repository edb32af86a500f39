package storage;

import android.content.res.Configuration;

import com.albetia.smarttruckroute4.NavPanelFragment;

import java.util.ArrayList;

/**
 * Runs a NavPanelFragment step again later: kind 0 updates the route list once its item
 * animations are done, kind 1 switches the picture-in-picture layout once the views exist.
 */
public final class DeferredRunnable implements Runnable {

    public final int kind;
    public final NavPanelFragment fragment;
    public final ArrayList placemarks;
    public final boolean flag;
    public final Configuration configuration;

    public DeferredRunnable(NavPanelFragment fragment, ArrayList placemarks, boolean doReveal) {
        this.kind = 0;
        this.fragment = fragment;
        this.placemarks = placemarks;
        this.flag = doReveal;
        this.configuration = null;
    }

    public DeferredRunnable(NavPanelFragment fragment, boolean inPictureInPicture, Configuration configuration) {
        this.kind = 1;
        this.fragment = fragment;
        this.placemarks = null;
        this.flag = inPictureInPicture;
        this.configuration = configuration;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                fragment.updateRouteList(placemarks, flag);
                break;
            default:
                fragment.applyOrientation(flag, configuration);
        }
    }
}
