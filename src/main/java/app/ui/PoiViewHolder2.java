/*
 * A ViewHolder for one POI card that, on tap, frames both the route end and the tapped place on
 * the map and then turns the camera. Its listener must be a NavPanelFragment, and it reads the
 * tapped Bundle back from that fragment's routeAdapter, so the holder and the list must belong to
 * the same fragment. The camera step runs only when the place has details, the fragment has route
 * stats with an end position, and the map exists. It turns follow mode off, sets the last camera
 * bearing to -1 and fits both points with 48 dp padding.
 */
package app.ui;

import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.NavPanelFragment;
import com.albetia.smarttruckroute4.R;

import app.chatbot.MapUtils;
import app.route.RouteSegment;

import java.util.List;

public final class PoiViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final MarkerInterface2 listener;
    public final View card;
    public final TextView directionText;
    public final TextView distanceText;
    public final ImageView iconView;
    public final TextView nameText;

    public PoiViewHolder2(View view, MarkerInterface2 listener) {
        super(view);
        this.listener = listener;

        this.card = view.findViewById(R.id.route_card);
        // Only the card, not the whole item view, listens for taps.
        this.card.setOnClickListener(this);

        directionText = view.findViewById(R.id.route_item_direction);
        distanceText = view.findViewById(R.id.route_item_distance);
        iconView = view.findViewById(R.id.route_item_icon);
        nameText = view.findViewById(R.id.route_item_name);
    }

    @Override
    public final void onClick(View view) {
        if (this.listener != null) {
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is not bound to an
            // item. The range check below turns that, or any position past the end of the list,
            // into a null bundle, so the tap is ignored.
            int pos = this.getAdapterPosition();
            NavPanelFragment fragment = (NavPanelFragment) this.listener;

            PoiAdapter adapter = fragment.routeAdapter;
            List items = adapter.items;
            Bundle bundle;
            if (items != null && pos >= 0 && pos < items.size()) {
                bundle = (Bundle) adapter.items.get(pos);
            } else {
                bundle = null;
            }

            if (bundle != null) {
                GeoPlace geoPlace = (GeoPlace) MapUtils.getParcelableFromBundle(
                        bundle,
                        "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.result_geoplace",
                        GeoPlace.class
                );

                // Places without details are skipped, so tapping their card does nothing.
                if (geoPlace != null && geoPlace.details != null) {
                    RouteSegment routeStats = fragment.routeStats;
                    if (routeStats != null) {
                        MainActivity activity = (MainActivity) fragment.navListener;
                        LatLon dest = routeStats.endPosition;
                        if (dest != null && activity.googleMap != null) {
                            activity.setFollowMode(false);
                            activity.lastCameraBearing = -1.0f;

                            // startPos holds the tapped place's position and destLatLng its
                            // LatLng, while dest is the route segment's end.
                            LatLon startPos = geoPlace.latLon;
                            com.google.android.gms.maps.model.LatLng destLatLng = MapUtils.toLatLng(startPos);
                            com.google.android.gms.maps.model.LatLngBounds bounds =
                                    new com.google.android.gms.maps.model.LatLngBounds.Builder()
                                            .include(MapUtils.toLatLng(dest))
                                            .include(destLatLng)
                                            .build();

                            float[] distResult = new float[2];
                            // Index 1 receives the initial bearing, in degrees east of true north,
                            // from the route end toward the tapped place.
                            Location.distanceBetween(
                                    dest.lat, dest.lon,
                                    startPos.lat, startPos.lon,
                                    distResult
                            );
                            float bearing = distResult[1]; // Initial bearing

                            // 48dp padding
                            int padding = Math.round(activity.getResources().getDisplayMetrics().density * 48.0F);
                            com.google.android.gms.maps.CameraUpdate cameraUpdate;
                            try {
                                // With the two-argument form, animateCamera throws IllegalStateException
                                // before the map view has been laid out. The fallback then uses the screen
                                // size as the map size. At density 2.625 the padding is 126 px.
                                cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            } catch (IllegalStateException e) {
                                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                                        bounds, dm.widthPixels, dm.heightPixels, padding);
                            }

                            try {
                                CameraBearingCallback2 callback =
                                        new CameraBearingCallback2(activity, bearing, destLatLng);
                                // Animates over 100 ms. CameraBearingCallback2 receives the bearing
                                // from the route end to the tapped place. If the map throws
                                // IllegalStateException, the screen-size fallback is animated instead.
                                activity.googleMap.animateCamera(cameraUpdate, 100, callback);
                            } catch (IllegalStateException e2) {
                                // The retry rebuilds the bounds update from the screen size and
                                // passes a new CameraBearingCallback2 carrying the same bearing
                                // and place.
                                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                activity.googleMap.animateCamera(
                                        com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                                                bounds, dm.widthPixels, dm.heightPixels, padding),
                                        100, new CameraBearingCallback2(activity, bearing, destLatLng));
                            }
                        }
                    }
                }
            }
        }
    }
}
