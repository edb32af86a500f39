package com.albetia.smarttruckroute4;

import app.intents.IntentFactory;

import D.B_2;

import app.geocoder.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.MapListener;

import H3.E_2;

import app.route.RouteManager;
import app.route.RouteSegment;

import J0.f_2;
import J0.s_2;
import K0.v_2;
import app.ui.ActivityHost;
import app.ui.DelayedTaskRunnable;
import app.ui.MainActivityClickListener;
import app.ui.NavPanelListener;

import app.maplayers.LayerHost;
import app.maplayers.LayerListener;
import app.maplayers.LayersMapFragment;
import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;
import S0.m_2;
import S0.o_2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;

import e.c_2;

import h.e_2;
import j$.util.Objects;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen, the map view with navigation pane.
 */

public class MainActivity extends BaseActivity
        implements GeocoderHelper, MapListener, LayerListener, LayerHost, NavPanelListener, ActivityHost {

    /**
     * The Google map view.
     */
    public GoogleMap googleMap;
    public Polyline routePolyline;
    public boolean nativePoiStyle;
    public int dayNightMode;
    public boolean nightMode;
    public MapScaleView mapScaleView;
    public boolean satelliteMode;
    public NavPanelFragment navPanelFragment;
    public boolean terrainMode;
    public Bundle savedState;
    public boolean stateRestored;
    public boolean highWindsAlongRoute;
    public TextView statusText;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public e_2 drawerToggle;
    public NavigationView navigationView;
    public View panelView;
    public ImageView mapTypeImage;
    public Handler handler;
    public c_2 routeDetailsLauncher;
    public c_2 viaLauncher;
    public c_2 itinerariesLauncher;
    public TextView infoText;
    public c_2 searchLauncher;
    public View hintView;
    public c_2 resultLauncher;
    public LayersMapFragment mapLayers;
    /**
     * -1 means no zoom has been recorded yet, and the POI toggle resets it to this value.
     */
    public float lastZoom = -1.0F;
    public boolean zoomTracking = false;
    public double distanceThreshold = 11265.0;
    /**
     * The traffic toggle searches this list for the polyline tagged "stopline".
     */
    public final ArrayList routePolylines = new ArrayList<>();
    public final DelayedTaskRunnable refreshRunnable = new DelayedTaskRunnable(this, 2);
    public boolean initialized = false;
    public final ArrayList tripPolylines = new ArrayList<>();

    /**
     * Called when an item in the navigation menu is selected.
     */
    public final void onNavMenuItemSelected(MenuItem item) {
        // Most map toggles below read the stored preference, flip it and write it back, so the
        // preference and not the field decides the new state. Each toggle returns early while
        // googleMap is null, leaving the preference untouched.
        final SharedPreferences defPrefs = MapUtils.getPreferences(this);

        switch (item.getItemId()) {
            case R.id.nav_shortcut_param_1: // Shortcut 1
            case R.id.nav_shortcut_param_2: // Shortcut 2
            case R.id.nav_shortcut_param_3: { // Shortcut 3
                int shortcutId = item.getItemId();
                int action;
                // A missing preference parses as "0". A value that cannot be read or parsed also
                // falls back to 0. Both mean no action.
                try {
                    if (shortcutId == R.id.nav_shortcut_param_1) {
                        String value = MapUtils.getPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_1", "0");
                        Objects.requireNonNull(value);
                        action = Integer.parseInt(value);
                    } else if (shortcutId == R.id.nav_shortcut_param_2) {
                        String value = MapUtils.getPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_2", "0");
                        Objects.requireNonNull(value);
                        action = Integer.parseInt(value);
                    } else if (shortcutId == R.id.nav_shortcut_param_3) {
                        String value = MapUtils.getPreferences(this).getString("PREFS_ASSIGN_SHORTCUT_3", "0");
                        Objects.requireNonNull(value);
                        action = Integer.parseInt(value);
                    } else {
                        action = 0;
                    }
                } catch (ClassCastException | NumberFormatException | NullPointerException e) {
                    action = 0;
                }
                // Action 3 is treated like "no action"
                if (action == 3) {
                    action = 0;
                }
                // Action 0 and any unlisted number fall through to default and do nothing.
                switch (action) {
                    default:
                        break;
                    case 1: // hazmat settings
                        startActivity(new Intent(this, SettingsActivity.class).putExtra(getPackageName() + ".prefs", "pref_header_hazmat"));
                        break;
                    case 2: // driving assists settings
                        startActivity(new Intent(this, SettingsActivity.class).putExtra(getPackageName() + ".prefs", "pref_header_driving_assists"));
                        break;
                    case 5: // route settings
                        startActivity(new Intent(this, SettingsActivity.class).putExtra(getPackageName() + ".prefs", "pref_header_route"));
                        break;
                    case 4: { // search nearby POIs
                        // Prefer the last known fix and fall back to the map centre. With neither
                        // available, or no launcher, no search is started.
                        LatLng center = null;

                        Location location = Application.getLastLocation();
                        if (location != null) {
                            center = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                        if (center == null && googleMap != null) {
                            center = googleMap.getCameraPosition().target;
                        }
                        if (center != null) {
                            if (searchLauncher != null) {
                                searchLauncher.a(new Intent(this, SearchActivity.class)
                                        .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", 9522)
                                        .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", center.latitude)
                                        .putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", center.longitude));
                            }
                        }
                        break;
                    }
                    case 6: { // toggle recording on the nav panel
                        if (navPanelFragment != null) {
                            navPanelFragment.toggleRecording(this);
                            // The label is re-read after toggling. An empty label hides the menu
                            // item instead of showing a blank entry.
                            String actionName = SettingsPrefs.getShortcutLabel(this, shortcutId);
                            if (TextUtils.isEmpty(actionName)) {
                                item.setVisible(false);
                            } else {
                                item.setTitle(actionName).setVisible(true);
                            }
                        }
                        break;
                    }

                }
                break;
            }
            case R.id.nav_map_satellite:
            {
                if (googleMap == null) {
                    break;
                }
                // Satellite and terrain are exclusive, so terrain is cleared and persisted before
                // satellite flips.
                terrainMode = defPrefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                if (terrainMode) {
                    terrainMode = false;
                    navigationView.getMenu().findItem(R.id.nav_map_terrain).setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainMode).apply();
                }
                satelliteMode = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                googleMap.setMapType(satelliteMode ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(satelliteMode);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteMode).apply();
                // Unlike the recording shortcut, this call does not check navPanelFragment for
                // null.
                navPanelFragment.setSatelliteMode(satelliteMode);
                // The scale is black only on the light normal map. Night mode or satellite imagery
                // makes it white.
                int i = !nightMode && !satelliteMode ? Color.BLACK : Color.WHITE;
                mapScaleView.setColor(i);
                mapScaleView.invalidate();
                if (satelliteMode) {
                    MapUtils.showToastResource(this, R.string.message_ring_eye_shadow_south, Toast.LENGTH_LONG);
                    mapTypeImage.setImageResource(R.drawable.ic_ring_eye_green);
                } else {
                    mapTypeImage.setImageResource(R.drawable.ic_ring_eye);
                }
                break;
            }
            case R.id.nav_map_terrain:
            {
                if (googleMap == null) {
                    break;
                }
                // Satellite is cleared first, for the same exclusivity as in the satellite case.
                satelliteMode = defPrefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                if (satelliteMode) {
                    satelliteMode = false;
                    navigationView.getMenu().findItem(R.id.nav_map_satellite).setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteMode).apply();
                    navPanelFragment.setSatelliteMode(satelliteMode);
                }

                terrainMode = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                googleMap.setMapType(terrainMode ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(terrainMode);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainMode).apply();
                // The same colour rule as for satellite, with terrain taking the place of
                // satellite.
                mapScaleView.setColor(!nightMode && !terrainMode ? Color.BLACK : Color.WHITE);
                mapScaleView.invalidate();
                if (terrainMode && defPrefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false)) {
                    MapUtils.showToastText(this, Toast.LENGTH_LONG, "Buldings are not shown while in terrain mode.");
                }
                mapTypeImage.setImageResource(R.drawable.ic_ring_eye);
                break;
            }
            case R.id.nav_map_traffic: {
                if (googleMap == null) {
                    break;
                }
                final boolean enabled = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
                googleMap.setTrafficEnabled(enabled);
                item.setChecked(enabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_TRAFFIC", enabled).apply();
                // Removing pending callbacks before reposting keeps at most one queued traffic
                // runnable.
                if (enabled) {
                    mapLayers.startPolling();
                    MapUtils.showToastResource(this, R.string.message_why_roads_red, Toast.LENGTH_LONG);
                } else {
                    Handler trafficHandler = mapLayers.trafficHandler;
                    Runnable trafficRunnable = mapLayers.trafficRunnable;
                    trafficHandler.removeCallbacks(trafficRunnable);
                    trafficHandler.postDelayed(trafficRunnable, 200);
                }
                RouteManager m = RouteManager.getInstance();
                if (m.hasRoute()) {
                    RouteSegment stats = navPanelFragment.routeStats;
                    // Route stats, when present, redraw the whole route through updateRoute.
                    // Otherwise only the existing polyline's points are reset.
                    if (stats != null) {
                        updateRoute(stats, true);
                    } else if (routePolyline != null) {
                        ArrayList path = MapUtils.toLatLngList(m.getShapePoints());
                        Integer active = m.findActiveShapeId();
                        if (active != null) {
                            // The route line covers the travelled part, the stop line the rest
                            routePolyline.setPoints(path.subList(0, active + 1));
                            // Only the first polyline tagged "stopline" is updated.
                            for (Polyline polyline : (ArrayList<Polyline>) routePolylines) {
                                if ("stopline".equals(polyline.getTag())) {
                                    polyline.setPoints(path.subList(active, path.size()));
                                    break;
                                }
                            }
                        } else {
                            routePolyline.setPoints(path);
                        }
                    }
                }
                break;
            }
            case R.id.nav_map_noaa_radar: {
                if (googleMap == null) {
                    break;
                }
                // Weather defaults to on when never stored, so the first tap turns radar off.
                boolean active = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
                item.setChecked(active);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_WEATHER", active).apply();
                // Turning radar on while snowfall is on runs the snowfall case once more. That
                // inner call sees snowfall stored as on, switches it off and takes its off branch,
                // so the recursion stops after one level. The drawer close at the end also runs
                // once per call.
                if (active) {
                    // Radar and snowfall are exclusive
                    if (defPrefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false)) {
                        onNavMenuItemSelected(navigationView.getMenu().findItem(R.id.nav_map_noaa_snowfall));
                    }
                    mapLayers.setRadarVisible(true);
                    CameraPosition camera = googleMap.getCameraPosition();
                    // Zoom levels above 10 are pulled back to 9 when the overlay is switched on.
                    if (camera.zoom > 10) {
                        camera = new CameraPosition.Builder(camera).zoom(9).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                    }
                } else {
                    mapLayers.setRadarVisible(false);
                }
                break;
            }
            case R.id.nav_map_noaa_snowfall: {
                if (googleMap == null) {
                    break;
                }
                boolean activeSnowfall = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
                item.setChecked(activeSnowfall);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", activeSnowfall).apply();
                // Mirror of the radar case: turning snowfall on switches radar off through one
                // recursive call, which ends because radar then takes its off branch.
                if (activeSnowfall) {
                    if (defPrefs.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true)) {
                        onNavMenuItemSelected(navigationView.getMenu().findItem(R.id.nav_map_noaa_radar));
                    }
                    mapLayers.setSnowfallVisible(true);
                    CameraPosition camera = googleMap.getCameraPosition();
                    if (camera.zoom > 10) {
                        camera = new CameraPosition.Builder(camera).zoom(9).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                    }
                } else {
                    mapLayers.setSnowfallVisible(false);
                }
                break;
            }
            case R.id.nav_map_poi: {
                if (googleMap == null) {
                    break;
                }
                // POIs default to shown, so the first tap hides them.
                boolean show = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true);
                item.setChecked(show);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_POIS", show).apply();
                Handler pollHandler = mapLayers.pollHandler;
                Runnable pollRunnable = mapLayers.pollRunnable;
                // Each runnable is removed before being reposted, so repeated taps leave one
                // pending run each.
                pollHandler.removeCallbacks(pollRunnable);
                pollHandler.postDelayed(pollRunnable, 200);
                mapLayers.schedulePoll();
                Handler refreshHandler = mapLayers.refreshHandler;
                Runnable layerRefreshRunnable = mapLayers.refreshRunnable;
                refreshHandler.removeCallbacks(layerRefreshRunnable);
                refreshHandler.postDelayed(layerRefreshRunnable, 200);
                // With native POI styling and POIs shown, the day map uses the plain style (null)
                // and night uses the POI night style. Every other combination uses the custom
                // default styles.
                if (nativePoiStyle && show) {
                    googleMap.setMapStyle(nightMode ? MapStyleOptions.loadRawResourceStyle(this, R.raw.style_map_night_poi) : null);
                } else {
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, nightMode ? R.raw.style_map_default_night : R.raw.style_map_default));
                }
                if (show) {
                    MapUtils.showToastResource(this, R.string.message_3_digit_route_in_circle, Toast.LENGTH_LONG);
                } else {
                    // This hint is only shown while places are not yet ready.
                    if (!Application.placesReady) {
                        final Toast toast = new Toast(this);
                        final View layout = getLayoutInflater().inflate(R.layout.toast_template_hint, new LinearLayout(this), false);
                        toast.setView(layout);
                        TextView text = layout.findViewById(android.R.id.message);
                        text.setText(R.string.message_3_digit_is_interstate_route_hint);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                if (zoomTracking) {
                    // -1 matches no real zoom, so the next refresh treats the zoom as changed.
                    lastZoom = -1f;
                    Handler handler = this.handler;
                    // The handler may still be null, and then no refresh is posted.
                    if (handler != null) {
                        handler.postDelayed(refreshRunnable, 500);
                    }
                }
                break;
            }
            case R.id.nav_map_buildings: {
                if (googleMap == null) {
                    break;
                }
                boolean building = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
                googleMap.setBuildingsEnabled(building);
                item.setChecked(building);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_BUILDINGS", building).apply();
                break;
            }
            case R.id.nav_delete_restrictions_worker: {
                // The work input carries only the ACTION entry naming the delete-restrictions
                // action.
                HashMap paramsDelete = new HashMap<>();
                paramsDelete.put("ACTION",
                        "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.delete_restrictions");
                m_2 builder = new m_2(MapShapesWorker.class);
                f_2 inputData = new f_2(paramsDelete);
                f_2.e(inputData);
                ((o_2) builder.g).e = inputData;
                s_2 workRequestDelete = builder.h();
                v_2.S(getApplicationContext()).m(workRequestDelete);
                break;
            }
            case R.id.nav_show_trip: {
                if (googleMap == null) {
                    break;
                }

                // The trip layer's on/off state lives only in the menu item's check mark and is
                // not persisted.
                boolean shown = item.isChecked();

                if (shown) {
                    shown = false;
                    item.setChecked(shown);

                    // Hiding removes each drawn trip polyline from the map.
                    for (Polyline polyline : (ArrayList<Polyline>) tripPolylines) {
                        polyline.remove();
                    }
                } else {
                    shown = true;
                    item.setChecked(shown);

                    // Showing draws nothing directly. It asks the trip stats service to query
                    // telemetry.
                    Context applicationContext = getApplicationContext();
                    B_2.a(applicationContext, TripStatsJobIntentService.class, 2147482647,
                            IntentFactory.create(applicationContext, TripStatsJobIntentService.class,
                                    "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.query_telemetry"));
                }
                break;
            }
            case R.id.nav_map_night: {
                // Cycle through the three day/night modes
                int mode = (dayNightMode + 1) % 3;
                dayNightMode = mode;
                if (mode != 0 && mode != 1 && mode != 2) {
                    throw new IllegalArgumentException("Invalid mode");
                }
                MapUtils.getPreferences(this).edit().putInt("DAY_NIGHT_MODE", mode).apply();
                MapUtils.getPreferences(this).edit().putBoolean("PREFS_DONT_USE_LAST_LOCATION", true).apply();
                updateMapForMode(dayNightMode);
                switch (dayNightMode) {
                    case 0:
                        item.setTitle(R.string.menu_map_day_mode).setIcon(R.drawable.ic_day);
                        break;
                    case 1:
                        item.setTitle(R.string.menu_map_auto_mode).setIcon(R.drawable.ic_day_night);
                        break;
                    case 2:
                        item.setTitle(R.string.menu_map_night_mode).setIcon(R.drawable.ic_night);
                        break;
                }
                // The drawer stays open here
                return;
            }
            case R.id.nav_odometer:
                startActivity(new Intent(this, OdometerReportActivity.class));
                break;
            case R.id.nav_eld:
                startActivity(new Intent(this, EldActivity.class));
                break;
            case R.id.nav_list_trips:
                if (itinerariesLauncher != null) {
                    itinerariesLauncher.a(new Intent(this, ItinerariesActivity.class));
                }
                break;
            case R.id.nav_route_info:
                if (routeDetailsLauncher != null) {
                    // The stats may be null and are passed as the extra regardless.
                    RouteSegment stats = navPanelFragment.routeStats;
                    routeDetailsLauncher.a(new Intent(this, RouteDetailsActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", stats));
                }
                break;
            case R.id.nav_do_via:
                if (viaLauncher != null) {
                    viaLauncher.a(new Intent(this, ViaActivity.class));
                }
                break;
            case R.id.nav_route_overview: {
                Route route = RouteManager.getInstance().getRoute();
                // The overview does nothing when no route is loaded.
                if (route != null) {
                    showPlaceInfo(route.destination);
                    zoomToRoute(RouteManager.getInstance().getShapePoints());
                }
                break;
            }
            case R.id.nav_high_winds: {
                if (googleMap == null) {
                    break;
                }
                // This flag toggles the field in place, unlike the toggles above that re-read
                // their preference. The new value is then persisted.
                item.setChecked(highWindsAlongRoute ^= true);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                MapUtils.getPreferences(this).edit().putBoolean("PREFS_HIGH_WINDS_ALONG_THE_ROUTE2", highWindsAlongRoute).apply();
                mapLayers.setMarkersVisible(highWindsAlongRoute);
                // Turning the markers on also requests a refresh; turning them off does not.
                if (highWindsAlongRoute) {
                    mapLayers.setRefreshPending(true);
                }
                break;
            }
            case R.id.nav_delete_log: {
                closeInfoCard();
                final E_2 alertBuilder = new E_2(this);
                alertBuilder.g(R.string.dialog_delete_logfile_message);
                alertBuilder.h(android.R.string.cancel, null);
                alertBuilder.l(android.R.string.ok, new MainActivityClickListener(this, 2));
                MapUtils.showDialog(alertBuilder.c());
                break;
            }
            case R.id.nav_more:
                toolbar.w();
                break;
            case R.id.nav_exit:
                closeInfoCard();

                // Confirmation is only asked while a route is active. Otherwise the activity
                // finishes at once.
                if (RouteManager.getInstance().hasRoute()) {
                    final E_2 builder = new E_2(this);
                    builder.n(R.string.title_confirm_exit);
                    builder.g(R.string.message_confirm_exit);
                    // not cancelable
                    ((h.i) builder.g).m = false;
                    builder.l(R.string.btn_title_finish, new MainActivityClickListener(this, 3));
                    builder.h(android.R.string.cancel, null);
                    final h.k_2 alertDialog = builder.c();
                    // Together with the non-cancelable builder, the dialog can only be left
                    // through its buttons.
                    alertDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(alertDialog);
                } else {
                    finish();
                }
                break;
        }

        // Every case except the day/night cycle, which returns early, ends by closing the drawer.
        drawerLayout.d();
    }


    public final void showHintView() {
        // Nothing is shown once the activity is gone, or while the hint view is null.
        if (!MapUtils.isActivityGone(this)) {
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
            }
        }
    }
}
