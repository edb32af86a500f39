/*
 * Touch handler that lets the user drag a floating overlay window and saves where it was dropped.
 * Mode 0 moves the location update service's overlay and saves it under ELD_OVERLAY_KEY. Any other
 * mode treats the service as the route update service and saves under ACTION_PANEL_OVERLAY_KEY. On
 * down it records the window and raw touch positions, on each move it offsets the window by the
 * finger's travel, and on up it saves the final position.
 */
package app.location;

import app.settings.SettingsPrefs;

import android.app.Service;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

public final class OverlayTouchListener implements View.OnTouchListener {

    /**
     * 0 selects the location update service. Any other value casts service to the route update
     * service, so the mode must match the service passed in.
     */
    public final int mode;
    public final Service service;
    public final WindowManager windowManager;
    /**
     * Window and finger positions are captured on ACTION_DOWN, and moves are measured from them.
     */
    public int initialWindowX;
    public int initialWindowY;
    public float touchRawX;
    public float touchRawY;

    public OverlayTouchListener(Service service, WindowManager windowManager, int mode) {
        this.mode = mode;
        this.service = service;
        this.windowManager = windowManager;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View rootView;
        switch (mode) {
            case 0:
                LocationUpdateService locationUpdateService = (LocationUpdateService) service;
                // Without layout params there is no overlay to move. Returning false leaves the
                // event unconsumed.
                if (locationUpdateService.overlayLayoutParams == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialWindowX = locationUpdateService.overlayLayoutParams.x;
                        initialWindowY = locationUpdateService.overlayLayoutParams.y;
                        touchRawX = event.getRawX();
                        touchRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is saved only on lift, so it is written once per drag.
                        SettingsPrefs.savePoint(locationUpdateService, locationUpdateService.overlayLayoutParams.x, locationUpdateService.overlayLayoutParams.y, "ELD_OVERLAY_KEY");
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates keep the offset stable while the window moves
                        // under the finger. For example, with the window at 100 and down at raw
                        // 300, a move to raw 340 gives x 140. Fractional pixels truncate toward
                        // zero.
                        locationUpdateService.overlayLayoutParams.x = initialWindowX + (int) (event.getRawX() - touchRawX);
                        locationUpdateService.overlayLayoutParams.y = initialWindowY + (int) (event.getRawY() - touchRawY);
                        rootView = locationUpdateService.overlayView;
                        // If the overlay was removed mid-drag, the params are still updated but
                        // nothing is relaid out.
                        if (rootView == null) {
                            return false;
                        }
                        windowManager.updateViewLayout(rootView, locationUpdateService.overlayLayoutParams);
                        return true;
                }
                // Other actions, such as cancel, are not consumed and save nothing.
                return false;
            default:
                RouteUpdateService routeUpdateService = (RouteUpdateService) service;
                if (routeUpdateService.overlayParams == null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialWindowX = routeUpdateService.overlayParams.x;
                        initialWindowY = routeUpdateService.overlayParams.y;
                        touchRawX = event.getRawX();
                        touchRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        SettingsPrefs.savePoint(routeUpdateService, routeUpdateService.overlayParams.x, routeUpdateService.overlayParams.y, "ACTION_PANEL_OVERLAY_KEY");
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        routeUpdateService.overlayParams.x = initialWindowX + (int) (event.getRawX() - touchRawX);
                        routeUpdateService.overlayParams.y = initialWindowY + (int) (event.getRawY() - touchRawY);
                        rootView = routeUpdateService.overlayView;
                        windowManager.updateViewLayout(rootView, routeUpdateService.overlayParams);
                        return true;
                }
                return false;
        }
    }
}
