/*
 * Runs once after a layout pass of MainActivity and removes itself from the view tree observer
 * before doing anything else. Kind 0 resets the map padding once the toolbar has been laid out.
 * Any other kind stores the map fragment view's left and top in screenSize. Then, if the info card
 * is visible with a location and the map is ready, it switches to pan mode, pads the map, places
 * the markers, sets the destination icon and anchor, and moves the camera. Every kind other than 0
 * ends by calling handleActivityResult.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import app.chatbot.MapUtils;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

/**
 * Layout listener for the toolbar (kind 0) or the map view of MainActivity; it removes itself
 * after the first layout.
 */
public final class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final int kind;

    public MapLayoutListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onGlobalLayout() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Removing the listener first keeps it from running again on every later layout.
                activity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(MapLayoutListener.this);
                activity.setMapPadding(0, 0, 0, 0);
                break;
            default:
                // Save the map view's position.
                View contentView = activity.findViewById(R.id.mapFragment);
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(MapLayoutListener.this);
                // screenSize here holds the map view's left and top offsets, not a width and
                // height.
                activity.screenSize = new Point();
                activity.screenSize.set(contentView.getLeft(), contentView.getTop());
                // Now that we know the map's position, we can move the camera.
                if (activity.infocardFragment.isVisible() && activity.googleMap != null) {
                    LatLon latLon = activity.infocardFragment.getLatLon();
                    if (latLon != null) {
                        // Switch to pan/zoom mode.
                        activity.setFollowMode(false);
                        ActionBar actionBar = activity.getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                        // Padding goes on the side of the larger offset: a left of 300 and a top
                        // of 0 pads the left by 300; otherwise the top is padded by the top
                        // offset.
                        if (activity.screenSize.x > activity.screenSize.y) {
                            activity.setMapPadding(activity.screenSize.x, 0, 0, 0);
                        } else {
                            activity.setMapPadding(0, activity.screenSize.y, 0, 0);
                        }
                        LatLng latLng = MapUtils.toLatLng(latLon);
                        activity.placeMarker.setPosition(latLng);
                        activity.destinationMarker.setPosition(latLng);
                        MapUtils.fadeOut(activity.bannerView);
                        activity.infocardView.setVisibility(View.GONE);
                        int res = activity.infocardFragment.getIconResId();
                        // A blank card shows the plain place marker with its info window, except
                        // for the one icon resource excluded here, which goes to the next branch.
                        if (activity.infocardFragment.isBlankState() && res != 2131231180) {
                            activity.destinationMarker.setVisible(false);
                            activity.placeMarker.setVisible(true);
                            activity.placeMarker.showInfoWindow();
                        } else if (res != 0) {
                            // Reset the marker before we show it.
                            float zoom = activity.googleMap.getCameraPosition().zoom;
                            int markerSize = activity.mapController.getPoiIconSize(zoom);
                            if (res == 2131231164 || res == 2131231163) {
                                markerSize = Math.round(markerSize * 1.5f);
                            }
                            activity.destinationMarker.setIcon(
                                MapUtils.getMarkerIcon(activity, res, markerSize, markerSize, null));
                            // Anchors are fractions of icon width and height: the listed icons pin
                            // at their bottom center, three others at the specific offsets below,
                            // and all remaining icons at their center.
                            if (res == 2131231109
                                    || res == 2131231147
                                    || res == 2131231161
                                    || res == 2131231164
                                    || res == 2131231163
                                    || res == 2131231166
                                    || res == 2131231167
                                    || res == 2131231074
                                    || res == 2131231176
                                    || res == 2131231180) {
                                activity.destinationMarker.setAnchor(0.5f, 1);
                            } else if (res == 2131231080) {
                                activity.destinationMarker.setAnchor(0.796875f, 1);
                            } else if (res == 2131231082) {
                                activity.destinationMarker.setAnchor(0.21875f, 1);
                            } else if (res == 2131231088 || res == 2131231090) {
                                activity.destinationMarker.setAnchor(0.5f, 0.828125f);
                            } else {
                                activity.destinationMarker.setAnchor(0.5f, 0.5f);
                            }
                            activity.destinationMarker.setVisible(true);
                        }
                        MapUtils.moveCameraTo(activity.googleMap, latLon.lat, latLon.lon, 0.0F, 0.0F,
                            -2.0F, true, true);
                    }
                }
                // Called whether or not the camera was moved above.
                activity.handleActivityResult();
                break;
        }
    }
}
