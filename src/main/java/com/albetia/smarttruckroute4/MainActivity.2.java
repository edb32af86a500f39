package com.albetia.smarttruckroute4;

import app.intent.IntentFactory;

import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;

import androidx.core.content.ContextCompat;

import app.geocode.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.LoadingDialog;
import app.billing.MapHost;

import H3.E_2;

import app.route.RouteManager;
import app.storage.GeoMath;

import app.ui.MainServiceConnection;
import app.ui.ActivityHost;
import app.ui.NavPanelClickListener2;
import app.ui.MainActivityClickListener;
import app.ui.MainCancelListener;

import app.maplayers.FcmLayerListener;
import app.maplayers.GradeInfo;

import app.settings.VehicleSettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;

import app.location.RouteUpdateBinder;
import app.chatbot.MapUtils;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import e.c_2;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements
        GeocoderHelper,
        MapHost,
        FcmLayerListener,
        GradeInfo,
        NavPanelClickListener2,
        ActivityHost {

    public GoogleMap googleMap;

    public Marker locationMarker;

    public boolean fullScreen;

    public Marker placeMarker;

    public boolean mainHeaderShown;

    public Marker destinationMarker;

    /**
     * Time in epoch milliseconds of the next day/night check, written only by scheduleSunEvent.
     */
    public long nextSunEventTime;

    public boolean mapInitialized;

    public boolean layersDirty;

    public boolean pendingResume;

    public boolean instructionsVisible;

    public boolean routeRestored;

    public NavPanelFragment navPanelFragment;

    public InfocardFragment infocardFragment;

    public View bottomBar2;

    public GeoPlace mapPickedPlace;

    public Bundle savedBundle;

    public Point screenSize;

    public int statusBarColor;

    public long lastActionTime;

    public View mapPickFooterLabel;

    public TextView addressTextView;

    public NavigationView navigationView;

    public View infoPanel;

    public View bottomBar;

    public TextView distanceLabel;

    public RouteUpdateBinder mapTaskRunner;

    public View mainHeader;

    public c_2 activityResultLauncher;

    public View banner;

    public View subHeader;

    public View routeSummaryView;

    public LoadingDialog progressDialog;

    public TextView distanceValueTextView;

    public c_2 permissionResultLauncher;

    public TextView distanceLabel2;

    public c_2 placeResultLauncher;

    public Route currentRoute;

    public boolean inFollowMode = false;

    public boolean requestingLocationPermission = false;

    /**
     * While bound, mapTaskRunner.service is read in endNavigation.
     */
    public final MainServiceConnection routeUpdateConnection = new MainServiceConnection(this, 1);

    /**
     * Zero means not picking. endNavigation sets 1 to 3 to choose the prompt text.
     */
    public int mapPickingMode = 0;

    /**
     * Returns -1 when the map or a last location is missing, and 1 when the URI is unusable.
     * Returns 0 when a route is enqueued or geocoding is deferred, and 2 when only the destination
     * is shown as a place.
     */
    public final int routeFromUri(Uri uri) {
        if (googleMap == null) {
            return -1;
        }
        Location last = Application.getLastLocation();
        if (last == null) {
            return -1;
        }
        List<String> daddrs = uri.getQueryParameters("daddr");
        if (daddrs.isEmpty()) {
            return 1;
        }
        String daddr = daddrs.get(0);
        if (daddr != null) {
            // Turns '+' into spaces before parsing, so form-encoded addresses read as words.
            daddr = daddr.replaceAll("\\+", " ");
        }
        // A non-empty address that does not parse hands the whole URI to the geocoder service,
        // which uses the same last location. An empty one returns 1.
        GeoPlace endPosition = MapUtils.parseGeoPlace(daddr);
        if (endPosition == null) {
            if (!TextUtils.isEmpty(daddr)) {
                // Look up address in background
                GeocoderJobIntentService.startRouteForUri(this, uri, last);
                return 0;
            }
            return 1;
        } // else

        Route.Builder routeBuilder = new Route.Builder();
        GeoPlace startPosition = new GeoPlace.Builder(last).build();
        routeBuilder.startPosition = startPosition;
        List<String> paths = uri.getPathSegments();
        routeType:
        {

            // Without a vehicle segment after the first path segment, the URI only shows the
            // destination as a place below. No route is requested.
            if (paths.size() <= 1) {
                break routeType;
            }
            String seg = paths.get(1);
            Vehicle vehicle;
            switch (seg) {
                case "rv":
                    routeBuilder.setType(13);
                    // An explicit vehConfig that fails to parse rejects the URI with 1. Only a
                    // missing vehConfig falls back to the saved vehicle.
                    List<String> params = uri.getQueryParameters("vehConfig");
                    if (params.isEmpty()) {
                        vehicle = VehicleSettingsFragment.loadVehicle(this);
                    } else {
                        String vehConfig = params.get(0);
                        vehicle = MapUtils.parseVehicle(vehConfig);
                        if (vehicle == null) {
                            return 1;
                        }
                    }
                    break;
                case "truck":
                    List<String> params2 = uri.getQueryParameters("routeType");
                    if (params2.isEmpty()) {
                        routeBuilder.setType(8);
                    } else {
                        String rtype = params2.get(0);
                        // Only routeType 7, 9, 10 and 24 are taken as given. Any other value, or
                        // none, uses type 8.
                        switch (rtype) {
                            case "7":
                                routeBuilder.setType(7);
                                break;
                            case "9":
                                routeBuilder.setType(9);
                                break;
                            case "10":
                                routeBuilder.setType(10);
                                break;
                            case "24":
                                routeBuilder.setType(24);
                                break;
                            default:
                                routeBuilder.setType(8);
                                break;
                        }
                    }
                    List<String> params3 = uri.getQueryParameters("vehConfig");
                    if (params3.isEmpty()) {
                        vehicle = VehicleSettingsFragment.loadVehicle(this); // vehicle settings
                    } else {
                        String vehConfig = params3.get(0);
                        vehicle = MapUtils.parseVehicle(vehConfig);
                        if (vehicle == null) {
                            return 1;
                        }
                    }
                    break;
                case "car":
                    // Car routes always use Vehicle.fromType(0) and ignore vehConfig.
                    routeBuilder.setType(1);
                    vehicle = Vehicle.fromType(0);
                    break;
                case "bus":
                    routeBuilder.setType(16);
                    List<String> params4 = uri.getQueryParameters("vehConfig");
                    if (params4.isEmpty()) {
                        vehicle = VehicleSettingsFragment.loadVehicle(this); // vehicle settings
                    } else {
                        String vehConfig = params4.get(0);
                        vehicle = MapUtils.parseVehicle(vehConfig);
                        if (vehicle == null) {
                            return 1;
                        }
                    }
                    break;
                default:
                    return 1;
            }
            List<String> vparams = uri.getQueryParameters("vaddr");
            // The first unparseable non-empty via, avoid or start address aborts parsing and
            // defers to the geocoder. History updates already enqueued for earlier places stay
            // queued. Empty entries that fail to parse are skipped.
            for (String vaddr : vparams) {
                if (vaddr != null) {
                    vaddr = vaddr.replaceAll("\\+", " ");
                }
                GeoPlace place = MapUtils.parseGeoPlace(vaddr);
                if (place == null) {
                    if (!TextUtils.isEmpty(vaddr)) {
                        // Look up address in background
                        GeocoderJobIntentService.startRouteForUri(this, uri, last);
                        return 0;
                    }
                } else {
                    routeBuilder.addViaPlace(place);
                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                }
            }
            List<String> xparams = uri.getQueryParameters("xaddr");
            for (String xaddr : xparams) {
                if (xaddr != null) {
                    xaddr = xaddr.replaceAll("\\+", " ");
                }
                GeoPlace place = MapUtils.parseGeoPlace(xaddr);
                if (place == null) {
                    if (!TextUtils.isEmpty(xaddr)) {
                        // Look up address in background
                        GeocoderJobIntentService.startRouteForUri(this, uri, last);
                        return 0;
                    }
                } else {
                    routeBuilder.addAvoidPlace(place);
                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                }
            }
            List<String> saddrs = uri.getQueryParameters("saddr");
            if (!saddrs.isEmpty()) {
                String saddr = saddrs.get(0);
                if (saddr != null) {
                    saddr = saddr.replaceAll("\\+", " ");
                }
                GeoPlace place;
                place = MapUtils.parseGeoPlace(saddr);
                if (place == null) {
                    if (!TextUtils.isEmpty(saddr)) {
                        // Look up address in background
                        GeocoderJobIntentService.startRouteForUri(this, uri, last);
                        return 0;
                    }
                } else {
                    // An explicit start replaces the last location, and preserveStart marks it as
                    // chosen.
                    routeBuilder.startPosition = place;
                    GeoPlacesJobIntentService.enqueueUpdateHistory(this, place, null);
                    routeBuilder.preserveStart = true;
                }
            }

            routeBuilder.endPosition = endPosition;
            GeoPlacesJobIntentService.enqueueUpdateHistory(this, endPosition, null);
            List<String> params5 = uri.getQueryParameters("minimizeTolls");
            boolean minimizeTolls = !params5.isEmpty() && "1".equals(params5.get(0));
            routeBuilder.setMinimizeTolls(minimizeTolls);
            List<String> params6 = uri.getQueryParameters("avoidTolls");
            boolean avoidTolls = !params6.isEmpty() && "1".equals(params6.get(0));
            routeBuilder.setAvoidTolls(avoidTolls);
            // This must come after setMinimizeTolls, because avoiding tolls forces minimizeTolls
            // on regardless of that parameter.
            if (avoidTolls) {
                routeBuilder.minimizeTolls = true;
            }
            List<String> params7 = uri.getQueryParameters("avoidTunnels");
            boolean avoidTunnels = !params7.isEmpty() && "1".equals(params7.get(0));
            routeBuilder.avoidTunnels = avoidTunnels;
            List<String> params8 = uri.getQueryParameters("avoidWeighStations");
            boolean avoidWeighStations = !params8.isEmpty() && "1".equals(params8.get(0));
            routeBuilder.avoidWeighStations = avoidWeighStations;
            List<String> params9 = uri.getQueryParameters("avoidBorderCrossings");
            boolean avoidBorderCrossings = !params9.isEmpty() && "1".equals(params9.get(0));
            routeBuilder.avoidBorderCrossings = avoidBorderCrossings;
            List<String> params10 = uri.getQueryParameters("verbose");
            // Instructions are simplified unless verbose is exactly "1".
            boolean simplifiedInstructions = params10.isEmpty() || !"1".equals(params10.get(0));
            routeBuilder.simplifiedInstructions = simplifiedInstructions;

            boolean dropAvoidPoints = GeoMath.shouldDropAvoidPoints(this);
            routeBuilder.dropAvoidPoints = dropAvoidPoints;
            boolean showAlternate = SettingsPrefs.isShowAlternateRoute(this);
            routeBuilder.showAlternate = showAlternate;

            routeBuilder.maxSpeed = MapUtils.getDisplayOffset(this);

            Route route = routeBuilder.build();
            // Save to preferences
            int type = route.type;
            // Only the listed types are saved as the default route type. Other types leave the
            // saved preference unchanged.
            switch (type) {
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                case 21:
                case 22:
                case 23:
                case 24:
                    IntentFactory.putInt(type, MapUtils.getPreferences(this).edit(), "PREFS_ROUTE_TYPE");
                    break;
                default:
                    break;
            }
            // The URI's options are written back to preferences, so they become the defaults for
            // later routes.
            RoutePreferencesFragment.setMinimizeTolls(this, route.minimizeTolls);
            RoutePreferencesFragment.setAvoidTolls(this, route.avoidTolls);
            MapUtils.getPreferences(this).edit().putBoolean("PREFS_AVOID_TUNNELS", route.avoidTunnels).apply();
            MapUtils.getPreferences(this).edit().putBoolean("PREFS_AVOID_WEIGH_STATIONS3", route.avoidWeighStations).apply();
            MapUtils.getPreferences(this).edit().putBoolean("PREFS_AVOID_BORDER_CROSSINGS", route.avoidBorderCrossings).apply();
            SettingsPrefs.setExtraInstructionsHidden(this, route.simplifiedInstructions);

            VehicleSettingsFragment.saveVehiclePrefs(this, vehicle);

            // The previous route, panel, menu and place info are cleared before the new request,
            // so no old route stays visible while waiting.
            closeInfoCard();
            applyNavigationMode(false, false);
            RouteManager.getInstance2().clearAll();
            redrawRoute(null, null, true);
            navPanelFragment.resetPanel();
            configureMenu();
            clearPlaceInfo();

            maybeShowSurvey(null);

            // Touching outside does not dismiss the dialog. Dismissal goes through the cancel
            // listener.
            progressDialog = LoadingDialog.showLoading(this, getString(2131953204), new MainCancelListener(this, 4));
            if (progressDialog != null) {
                progressDialog.setCanceledOnTouchOutside(false);
            }

            // Speed and bearing are passed only when the last location reports them. Otherwise
            // null is passed.
            RouteJobIntentService.enqueueRoute(this, route, vehicle,
                    last.hasSpeed() ? Float.valueOf(last.getSpeed()) : null,
                    last.hasBearing() ? Float.valueOf(last.getBearing()) : null, 0, null);
            return 0;
        } // routeType:

        GeoPlacesJobIntentService.enqueueUpdateHistory(this, endPosition, null);
        // Show place marker
        infocardFragment.reset();
        boolean showing = infocardFragment.showPlaceWithFavorite(endPosition, null);
        // The place marker and its info window are shown only if the info card accepted the place.
        if (showing) {
            destinationMarker.setVisible(false);
            placeMarker.setVisible(true);
            // Show info window
            placeMarker.showInfoWindow();
        }
        setFollowMode(false);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.g();
        }

        // In landscape, padding goes into the first slot using the screen width. In portrait, it
        // goes into the second slot using the height.
        if (screenSize.x > screenSize.y) {
            setMapPadding(screenSize.x, 0, 0, 0);
        } else {
            setMapPadding(0, screenSize.y, 0, 0);
        }

        MapUtils.fadeOut(banner);

        LatLng latLng = MapUtils.toLatLng(endPosition.coordinates);

        placeMarker.setPosition(latLng);
        destinationMarker.setPosition(latLng);

        MapUtils.moveCameraTo(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -1.0F, false, false);

        if (!infocardFragment.isVisible()) {
            // An IllegalStateException from the transaction is swallowed. The card then stays
            // hidden, but the method still returns 2.
            try {
                FragmentManager fm = getSupportFragmentManager();
                BackStackRecord ft = new BackStackRecord(fm);
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                ft.l(infocardFragment);
                ft.h(false);
            } catch (IllegalStateException e) {
                // ignore
            }
        }
        return 2;
    }

    public final void configureMenu() {
        Menu menu = navigationView.getMenu();
        {
            // The elevations item is hidden whether or not there is a route.
            MenuItem elevItem = menu.findItem(R.id.nav_elevations);
            elevItem.setVisible(false);
        }

        // true if there is a route
        if (RouteManager.getInstance2().hasRoute()) {
            menu.setGroupVisible(R.id.nav_map_group, true);

            // Each call receives the item from the inner call, ending at the high-winds item. Its
            // checked state mirrors the saved high-winds setting.
            MenuItem highwindsItem = IntentFactory.findMenuItem(this, R.id.nav_highwinds,
                    IntentFactory.findMenuItem(this, R.id.nav_winds,
                    IntentFactory.findMenuItem(this, R.id.nav_alerts,
                    IntentFactory.findMenuItem(this, R.id.nav_warnings, menu.findItem(R.id.nav_warnings), menu,
                    R.id.nav_alerts), menu, R.id.nav_winds), menu, R.id.nav_highwinds), menu, R.id.nav_highwinds);
            highwindsItem.setChecked(SettingsPrefs.isHighWindsAlongRoute(this));

            MenuItem osmItem = menu.findItem(R.id.nav_osm);
            osmItem.setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_osm));
            return;
        }

        menu.setGroupVisible(R.id.nav_map_group, false);
        routeSummaryView.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.GONE);

        // Clear the Weather.gov data for route and map
        Context applicationContext = getApplicationContext();
        // JobIntentService needs one job ID used consistently for all work of a given service
        // class, so this ID has to match other enqueues to WeatherGovJobIntentService.
        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                IntentFactory.createActionIntent(applicationContext, WeatherGovJobIntentService.class,
                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"));
    }

    /**
     * Does nothing when pickingMode is 0 or the activity is gone. Modes 1 to 3 set a prompt, and
     * other non-zero modes keep the current address text.
     */
    public final void endNavigation(GeoPlace place, int pickingMode) {
        if (!MapUtils.isActivityGone(this)) {

            if (pickingMode != 0) {
                mapPickedPlace = place;
                mapPickingMode = pickingMode;
                this.inFollowMode = false;
                subHeader.setVisibility(View.GONE);
                closeInfoCard();
                // The flag is read before it is cleared here. The marker icon update below then
                // sees the cleared value whenever this branch ran.
                boolean hasNet = Application.isNetworkAvailable();
                // Resets the cached zoom and last action time, so the picking map starts without
                // them.
                MapUtils.cachedZoom = null;
                lastActionTime = 0L;
                if (hasNet) {
                    Application.setNetworkAvailable(false);
                    setMapPadding(0, 0, 0, 0);
                    boolean dim = MapUtils.getPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                    getWindow().setStatusBarColor(dim ? ContextCompat.getColor(this, 2131099712) : statusBarColor);
                    navigationView.n.g.getChildAt(0).setBackgroundResource(2131231218);
                    try {
                        // Fullscreen flags are cleared so the picking screen shows the system bars
                        // again.
                        if (fullScreen) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                            View decorView = getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                            decorView.setSystemUiVisibility(uiOptions);
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        BackStackRecord ft = new BackStackRecord(fm);
                        ft.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                        ft.j(navPanelFragment);
                        ft.h(true);
                    } catch (IllegalStateException ignore) {
                        // ignore
                    }
                    TextToSpeechService.speak(this, null, 0);
                    // The service fields are touched only while the connection reports it bound.
                    // overlayParams is cleared even when no overlay view exists.
                    if (routeUpdateConnection.bound) {
                        // Take the bound route update service out of the foreground and remove its overlay
                        RouteUpdateService service = mapTaskRunner.service;
                        s0.b.a(service).d(service.receiver);
                        // Leaves the foreground and resets the flag, so a later pass does not stop
                        // it twice.
                        if (service.isForeground) {
                            service.stopForeground(true);
                            service.isForeground = false;
                        }
                        if (service.overlayView != null) {
                            ViewManager windowManager = (WindowManager) service.getSystemService("window");
                            if (windowManager != null) {
                                windowManager.removeView(service.overlayView);
                            }
                            service.overlayView = null;
                        }
                        service.overlayParams = null;
                    }
                } else {
                    ActionBar supportActionBar = getSupportActionBar();
                    if (supportActionBar != null) {
                        supportActionBar.g();
                    }
                }
                distanceValueTextView.setVisibility(View.VISIBLE);
                distanceLabel2.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.GONE);
                infoPanel.setVisibility(View.GONE);
                mainHeader.setVisibility(mainHeaderShown ? View.VISIBLE : View.GONE);
                routeSummaryView.setVisibility(View.GONE);
                MapUtils.updateMarkerIcon(this, locationMarker, Application.isNetworkAvailable());
                switch (mapPickingMode) {
                    case 1:
                        addressTextView.setText(2131952343);
                        break;
                    case 2:
                        addressTextView.setText(2131952344);
                        break;
                    case 3:
                        addressTextView.setText(2131952345);
                        break;
                }

                mapPickFooterLabel.setVisibility(View.VISIBLE);
                updateOptionsMenu();
            }
        }
    }

    public final boolean canUseNavPanel() {
        // Needs API 26 or later, an existing panel fragment, and places ready. Any one missing
        // disables the panel.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && navPanelFragment != null && Application.placesReady;
    }

    /**
     * Works out the current state relative to today's two solar events and stores the time
     * of the next check in {@link #nextSunEventTime}.
     */
    public final boolean scheduleSunEvent(double latitude, double longitude, Long time) {
        // The next check is 30 minutes away, or 500 ms after an event due sooner, so the check
        // lands just past the event. Example: now 18:00, event 18:10, next check 18:10:00.5.
        long offset = TimeUnit.MINUTES.toMillis(30L);
        long currentTime = System.currentTimeMillis();
        long nextTime = offset + currentTime;
        Calendar cal = Calendar.getInstance();
        S0.c_2 location = new S0.c_2(latitude, longitude);
        TimeZone tz = cal.getTimeZone();
        S0.c_2 calculator = new S0.c_2(1, location, tz);
        A2.a_2 zenith = A2.a_2.b;
        Calendar officialSunrise = S0.c_2.h(calculator.e(zenith, cal, true), cal);
        Calendar officialSunset = S0.c_2.h(calculator.e(zenith, cal, false), cal);
        Long sunrise0 = officialSunrise == null ? null : Long.valueOf(officialSunrise.getTimeInMillis());
        Long sunset0 = officialSunset == null ? null : Long.valueOf(officialSunset.getTimeInMillis());

        // Index 0 holds the event computed with the true flag and index 1 the one with false.
        // Either may be null when the calculator yields no time for today.
        Long[] eventTimes = {sunrise0, sunset0};

        Long first = eventTimes[0];
        // With no first event, the result is true and the method retries in 30 minutes. With a
        // first event but no second, the result is false.
        if (first == null) {
            nextSunEventTime = nextTime;
            return true;
        }
        if (eventTimes[1] == null) {
            nextSunEventTime = nextTime;
            return false;
        }
        // With the events in order, the result is true before the first event or after both, and
        // false between them. The reversed branch below mirrors this.
        if (first < eventTimes[1]) {
            if (currentTime < eventTimes[0]) {
                if (nextTime < eventTimes[0]) {
                    nextSunEventTime = nextTime;
                } else {
                    nextSunEventTime = eventTimes[0] + 500L;
                }
                return true;
            } // else
            if (currentTime < eventTimes[1]) {
                if (nextTime < eventTimes[1]) {
                    nextSunEventTime = nextTime;
                } else {
                    nextSunEventTime = eventTimes[1] + 500L;
                }
                return false;
            } // else
            if (time == null) {
                // Only the null check on time is used, as a guard for this single retry. The retry
                // recomputes the same two events from a fresh Calendar, so it ends in the non-null
                // branch below and never recurses further.
                return scheduleSunEvent(latitude, longitude, TimeUnit.DAYS.toMillis(1L) + currentTime);
            }
            nextSunEventTime = nextTime;
            return true;
        } // else
        // Equal event times match neither branch. The method then returns false and leaves
        // nextSunEventTime unchanged.
        if (eventTimes[1] < eventTimes[0]) {
            if (currentTime < eventTimes[1]) {
                if (nextTime < eventTimes[1]) {
                    nextSunEventTime = nextTime;
                } else {
                    nextSunEventTime = eventTimes[1] + 500L;
                }
                return false;
            } // else
            if (currentTime < eventTimes[0]) {
                if (nextTime < eventTimes[0]) {
                    nextSunEventTime = nextTime;
                } else {
                    nextSunEventTime = eventTimes[0] + 500L;
                }
                return true;
            } // else
            if (time == null) {
                return scheduleSunEvent(latitude, longitude, TimeUnit.DAYS.toMillis(1L) + currentTime);
            }
            nextSunEventTime = nextTime;
        }
        return false;
    }

    public final void requestLocationPermission() {
        // The flag stays set while the dialog is shown. It is cleared at once only when fine
        // location is already granted.
        requestingLocationPermission = true;

        E_2 builder = new E_2(this);
        ((h.i) builder.g).m = false;

        // The dialog builder is created before this check, and is simply dropped when permission
        // is already granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            requestingLocationPermission = false;
            return;
        } // else
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Never ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
            builder.g(2131952471);
            builder.h(2131951821, new MainActivityClickListener(this, 13));
            builder.l(2131951830, new MainActivityClickListener(this, 14));
        } else {
            builder.g(2131952472);
            builder.h(2131951821, new MainActivityClickListener(this, 15));
            builder.l(2131951830, new MainActivityClickListener(this, 16));
        }
        h.k_2 dialog = builder.c();
        // Touching outside does not dismiss the dialog, so one of the two buttons must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        MapUtils.showDialog(dialog);
    }

}
