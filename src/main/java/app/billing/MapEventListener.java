/*
 * Turns Google Maps camera, click and load callbacks into work on the owning MapFragment and its
 * MainActivity. onMapLoaded is the entry point. It takes the map the fragment parked in loadedMap
 * and registers fresh instances of this class for each callback type, plus an info window adapter.
 * It then restores map options from preferences into both the map and the drawer menu, creates the
 * hidden shared markers and circle, redraws any current route and reopens a card that was showing.
 * The click handlers later reuse those markers, the activity's padding and the info card fragment,
 * so they depend on onMapLoaded having run first.
 */
package app.billing;

import app.ui.DelayedTaskRunnable;
import app.ui.MainServiceConnection;
import app.ui.NavPanelRunnable2;

import app.settings.SettingsPrefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.chatbot.MapUtils;
import app.route.RouteManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import java.util.Collections;

import java.util.List;
import androidx.fragment.app.FragmentTransaction;

public final class MapEventListener
		implements GoogleMap.OnPolylineClickListener,
		GoogleMap.OnPoiClickListener,
		GoogleMap.OnMapLoadedCallback,
		GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveStartedListener,
		GoogleMap.OnCameraMoveListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnCircleClickListener {

	/**
	 * The fragment whose fields (listener, map, loadedMap, pendingUpdate) every handler reads or
	 * writes. An instance holds no other state, so the several instances registered in onMapLoaded
	 * behave as one.
	 */
	public final MapFragment controller;

	public MapEventListener(MapFragment controller) {
		super();		
		this.controller = controller;
	}

	/**
	 * Fires once the camera settles, so the fragment hears about a finished move once, while
	 * per-frame steps go through onCameraMove.
	 */
	@Override
	public void onCameraIdle() {
		controller.notifyCameraChanged();
	}

	@Override
	public void onCameraMove() {
		// Called repeatedly while the camera moves; each step is passed on to the fragment
		// unchanged.
		controller.onCameraMove();
	}

	/**
	 * Only user gestures count. pendingUpdate lets the follow-mode exit run once until the flag is
	 * cleared again. Unlike onMapClick, either overview (not navigating) or the touch-to-exit setting is enough
	 * to leave follow mode.
	 */
	@Override
	public void onCameraMoveStarted(int reason) {
		MapFragment controller = this.controller;
		// Moves started by animations or by API calls are ignored, so camera moves the app makes
		// itself while following do not turn follow mode off.
		if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			if (!controller.pendingUpdate) {
				controller.pendingUpdate = true;                
				// The host is cast to MainActivity; any other host type throws ClassCastException
				// here and in every handler below.
				MainActivity listener = (MainActivity) controller.listener;
				if (!com.albetia.smarttruckroute4.Application.isNavigating()
						|| SettingsPrefs.isTouchMapToExitNav(listener)) {
					listener.setFollowMode(false);
					listener.infocardView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onMapLoaded() {
		MapFragment controller = this.controller;
		// With no host activity, the parked map is discarded and nothing is set up.
		if (controller.listener == null) {
			controller.loadedMap = null;
			return;
		}

		// loadedMap is a one-shot handoff: it is moved into map and cleared. A second onMapLoaded
		// call therefore returns at this null check instead of registering listeners and adding
		// markers twice.
		GoogleMap map = controller.loadedMap;
		if (map == null) {
			return;
		}
		controller.map = map;
		controller.loadedMap = null;

		GoogleMap zMap = controller.map;
		// Each callback type gets its own instance, but they share only the controller, so the
		// result is the same as registering one object.
		zMap.setOnCameraIdleListener(new MapEventListener(controller));
		zMap.setOnCameraMoveStartedListener(new MapEventListener(controller));
		zMap.setOnCameraMoveListener(new MapEventListener(controller));
		zMap.setOnMapClickListener(new MapEventListener(controller));
		zMap.setOnMapLongClickListener(new MapEventListener(controller));
		zMap.setOnMarkerClickListener(new MapEventListener(controller));
		zMap.setOnCircleClickListener(new MapEventListener(controller));
		zMap.setOnPolylineClickListener(new MapEventListener(controller));
		zMap.setOnPoiClickListener(new MapEventListener(controller));
		zMap.setInfoWindowAdapter(new MapInfoWindowAdapter(controller));

		// Seeds the cached camera position so the fragment has a value before the first idle
		// callback arrives.
		controller.cameraPosition = controller.map.getCameraPosition();
		controller.updateScreenCorners();

		MainActivity listener = (MainActivity) controller.listener;

		GoogleMap googleMap = controller.map;
		listener.googleMap = googleMap;
		int mapLeft = 0;
		int mapTop = 0;
		int currentTrafficPadding = 0;
		// All four padding values start at zero; the restored-card branch below replaces them when
		// a card is reopened.
		listener.setMapPadding(mapLeft, mapTop, currentTrafficPadding, currentTrafficPadding);
		Menu menu = listener.navigationView.getMenu();
		final SharedPreferences preferences = MapUtils.getPreferences(listener);
		// Each map option is read with its own default (buildings off, POIs on, satellite off,
		// terrain off, traffic off, weather on, snowfall off) and mirrored into the matching
		// checkable drawer item.
		boolean mapOptionBuildings = preferences.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false);
		listener.googleMap.setBuildingsEnabled(mapOptionBuildings);

		MenuItem menuMapOptions = menu.findItem(R.id.nav_map_buildings);
		menuMapOptions.setChecked(mapOptionBuildings);

		boolean mapOptionPOIs = preferences.getBoolean("PREFS_MAP_OPTIONS_POIS", true);

		menuMapOptions = menu.findItem(R.id.nav_map_poi);
		menuMapOptions.setChecked(mapOptionPOIs);

		listener.satelliteEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
		// Satellite wins over terrain. When satellite is on, the terrain preference is not read,
		// terrainEnabled is forced false and the map uses the hybrid type, so at most one of the
		// two items ends up checked.
		if (listener.satelliteEnabled) {
			listener.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			menuMapOptions = menu.findItem(R.id.nav_map_satellite);
			menuMapOptions.setChecked(listener.satelliteEnabled);

			listener.navPanelFragment.setSatelliteMode(listener.satelliteEnabled);
			listener.terrainEnabled = false;
			menuMapOptions = menu.findItem(R.id.nav_map_terrain);
			menuMapOptions.setChecked(listener.terrainEnabled);
			listener.mapTypeIcon.setImageResource(2131755009);
		} else {
			// Terrain is only consulted when satellite is off; with both off the map falls back to
			// the normal type and both items are unchecked.
			listener.terrainEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
			if (listener.terrainEnabled) {
				listener.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				menuMapOptions = menu.findItem(R.id.nav_map_terrain);
				menuMapOptions.setChecked(listener.terrainEnabled);

				listener.navPanelFragment.setSatelliteMode(false);
				menuMapOptions = menu.findItem(R.id.nav_map_satellite);
				menuMapOptions.setChecked(false);
			} else {
				listener.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				menuMapOptions = menu.findItem(R.id.nav_map_satellite);
				menuMapOptions.setChecked(false);

				menuMapOptions = menu.findItem(R.id.nav_map_terrain);
				menuMapOptions.setChecked(false);
				listener.navPanelFragment.setSatelliteMode(false);
			}

			listener.mapTypeIcon.setImageResource(2131755010);
		}

		final boolean mapOptionTrafficEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
		listener.googleMap.setTrafficEnabled(mapOptionTrafficEnabled);
		menuMapOptions = menu.findItem(R.id.nav_map_traffic);
		menuMapOptions.setChecked(mapOptionTrafficEnabled);
		// Traffic polling is scheduled only when traffic is on and the map controller already
		// exists.
		if (listener.mapController != null && mapOptionTrafficEnabled) {
			listener.mapController.schedulePoll();
		}

		final boolean mapOptionWeather = preferences.getBoolean("PREFS_MAP_OPTIONS_WEATHER", true);
		menuMapOptions = menu.findItem(R.id.nav_map_noaa_radar);
		menuMapOptions.setChecked(mapOptionWeather);
		// Radar visibility is pushed whenever the controller exists, whether the option is on or
		// off.
		if (listener.mapController != null) {
			listener.mapController.setRadarVisible(mapOptionWeather);
		}
		// the snowfall layer is switched off while the weather layer is on
		if (mapOptionWeather) {
			final boolean mapOptionSnowfall = preferences.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
			if (mapOptionSnowfall) {
				// The forced-off value is written back to preferences, so snowfall stays off on
				// later loads as well, not just in this menu state.
				preferences.edit().putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
				menu.findItem(R.id.nav_map_noaa_snowfall).setChecked(false);
				if (listener.mapController != null) {
					listener.mapController.setSnowfallVisible(false);
				}
			}
		} else {
			// With weather off, the stored snowfall value is applied as it is.
			final boolean mapOptionSnowfall = preferences.getBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false);
			menu.findItem(R.id.nav_map_noaa_snowfall).setChecked(mapOptionSnowfall);
			if (listener.mapController != null) {
				listener.mapController.setSnowfallVisible(mapOptionSnowfall);
			}
		}
		// cycleMode 0 shows the commercial truck title with the on icon, 1 the trailer title and
		// icon, and 2 the off title and icon. Any other value leaves the menu item unchanged.
		final int cycleMode = listener.cycleMode;
		if (cycleMode != 0) {
			if (cycleMode != 1) {
				if (cycleMode == 2) {
					menuMapOptions = menu.findItem(R.id.nav_map_options_shape_cycle_mode);
					menuMapOptions.setTitle(R.string.nav_menu_cycle_mode_off_title);
					menuMapOptions.setIcon(R.drawable.ic_cycle_off_black_24dp);
				}
			} else {
				menuMapOptions = menu.findItem(R.id.nav_map_options_shape_cycle_mode);
				menuMapOptions.setTitle(R.string.nav_menu_cycle_mode_commercial_trailer_title);
				menuMapOptions.setIcon(R.drawable.ic_cycle_commercial_trailer_24dp);
			}
		} else {
			menuMapOptions = menu.findItem(R.id.nav_map_options_shape_cycle_mode);
			menuMapOptions.setTitle(R.string.nav_menu_cycle_mode_commercial_truck_title);
			menuMapOptions.setIcon(R.drawable.ic_cycle_on_black_24dp);
		}

		// The markers and the circle are created once at 0,0 and hidden; later handlers only move
		// them and toggle their visibility rather than adding new ones.
		LatLng newLatLng = new LatLng(0.0, 0.0);
		float locationMarkerAlpha = 0.8f;
		// zIndex 100 keeps the location marker above the accuracy circle at zIndex 11; its icon
		// depends on whether navigation is active.
		listener.locationMarker = listener.googleMap.addMarker((new MarkerOptions())
				.position(newLatLng)
				.anchor(0.5f, 0.5f)
				.alpha(locationMarkerAlpha)
				.draggable(false)
				.zIndex(100.0f)
				.visible(false));
		MapUtils.updateMarkerIcon(listener, listener.locationMarker, com.albetia.smarttruckroute4.Application.isNavigating());
		// Anchor 0.5,1.0 puts the bottom middle of the pin on the point, while the destination
		// marker below is centered on it.
		listener.placeMarker = listener.googleMap.addMarker((new MarkerOptions())
				.position(newLatLng)
				.icon(MapUtils.getMarkerIcon(listener,
						R.drawable.ic_place_marker_orange,
						36, 36, null))
				.anchor(0.5f, 1.0f)
				.flat(false)
				.draggable(false)
				.visible(false));
		listener.destinationMarker = listener.googleMap.addMarker((new MarkerOptions())
				.position(newLatLng)
				.icon(MapUtils.getMarkerIcon(listener,
						R.drawable.ic_place_location_orange_24dp,
						48, 48, null))
				.anchor(0.5f, 0.5f)
				.alpha(0.9f)
				.flat(false)
				.draggable(false)
				.visible(false));
		// The stroke width equals the display density, i.e. one density-independent pixel, so
		// density 3.0 gives a 3 px stroke. A radius of 0 draws nothing until the radius is
		// changed.
		listener.accuracyRadius = listener.googleMap.addCircle((new CircleOptions())
				.center(newLatLng)
				.zIndex(11.0f)
				.fillColor(ContextCompat.getColor(listener, R.color.colorAccuracyCircleFill))
				.strokeColor(ContextCompat.getColor(listener, R.color.colorAccuracyCircleStroke))
				.strokeWidth(listener.getResources().getDisplayMetrics().density)
				.radius(0.0)
				.visible(false));
		// An existing route is redrawn onto the new map: main shape, alternative via line, end and
		// place markers, avoid areas, stop-hour markers and changed places. With no route nothing
		// is drawn.
		RouteManager routeManager = RouteManager.getInstance2();
		Route route = routeManager.getRoute();
		if (route != null) {
			listener.redrawRoute(routeManager.getShapePoints(),
					routeManager.findActiveShapeId(), false);
			List altShapePoints = routeManager.getAltShapePoints();
			listener.drawViaPolyline(routeManager.findActiveShapeIdAlt(), altShapePoints);
			List places = routeManager.getPlaces();
			listener.drawRouteMarkers(route.endPosition, places);
			// Wrapping avoidPlaces as unmodifiable makes any attempt by addAreaMarkers to change
			// the route's list throw instead of altering it.
			listener.addAreaMarkers(Collections.unmodifiableList(route.avoidPlaces));
			listener.addHourMarkers(routeManager.getStopPoints());
			listener.drawPlaceMarkers(routeManager.getChangedPlaces());
		}
		listener.navPanelFragment.resetPanel();
		listener.refreshMapViews();
		// A card that is still visible is restored only when the screen size is known, since the
		// padding below is taken from it.
		if (listener.infocardFragment.isVisible() && listener.screenSize != null) {
			LatLon latLon = listener.infocardFragment.getLatLon();
			if (latLon != null) {
				listener.setFollowMode(false);
				ActionBar actionBar = listener.getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
				// The card reserves a full screen dimension as padding. In landscape 1920x1080 the
				// call is setMapPadding(1920, 0, 0, 0); in portrait 1080x1920 it is
				// setMapPadding(0, 1920, 0, 0).
				if (listener.screenSize.x > listener.screenSize.y) {
					listener.setMapPadding(listener.screenSize.x, 0, 0, 0);
				} else {
					listener.setMapPadding(0, listener.screenSize.y, 0, 0);
				}
				newLatLng = MapUtils.toLatLng(latLon);
				listener.placeMarker.setPosition(newLatLng);
				listener.destinationMarker.setPosition(newLatLng);
				MapUtils.fadeOut(listener.bannerView);
				listener.infocardView.setVisibility(View.GONE);
				int markerDrawableResId = listener.infocardFragment.getIconResId();
				// A card with content, or the home icon even on a blank card, puts its icon on the
				// destination marker. A blank card otherwise shows the plain place pin with its
				// info window. A zero icon id leaves both markers hidden.
				if (!listener.infocardFragment.isBlankState() || markerDrawableResId == R.drawable.ic_home_orange_24dp) {
					if (markerDrawableResId != 0) {
						int iconSize = listener.mapController
								.getPoiIconSize(listener.googleMap.getCameraPosition().zoom);
						if (markerDrawableResId == R.drawable.ic_gas_station_blue_24dp
								|| markerDrawableResId == R.drawable.ic_gas_station_orange_24dp) {
							// Gas station icons are enlarged by half: a size of 32 becomes
							// Math.round(48.0) = 48.
							iconSize = Math.round((float) iconSize * 1.5f);
						}
						listener.destinationMarker.setIcon(MapUtils.getMarkerIcon(listener,
								markerDrawableResId,
								iconSize, iconSize, null));
						// pin-shaped icons are anchored at their tip, others at their center
						if (markerDrawableResId == R.drawable.ic_dining_orange_24dp
								|| markerDrawableResId == R.drawable.ic_lodging_orange_24dp
								|| markerDrawableResId == R.drawable.ic_scale_orange_24dp
								|| markerDrawableResId == R.drawable.ic_gas_station_blue_24dp
								|| markerDrawableResId == R.drawable.ic_gas_station_orange_24dp
								|| markerDrawableResId == R.drawable.ic_rv_park_orange_24dp
								|| markerDrawableResId == R.drawable.ic_truck_parking_orange_24dp
								|| markerDrawableResId == R.drawable.ic_truckstop_orange_24dp
								|| markerDrawableResId == R.drawable.ic_grocery_orange_24dp
								|| markerDrawableResId == R.drawable.ic_home_orange_24dp) {
							// Anchors are fractions of the icon's width and height. Here the
							// bottom middle of the icon sits on the point.
							listener.destinationMarker.setAnchor(0.5f, 1.0f);
						} else if (markerDrawableResId == R.drawable.ic_attraction_orange_24dp) {
							// 0.796875 is 51/64 across and 0.21875 below is 14/64 across; 0.828125
							// further down is 53/64 down. Each puts a fixed point of its icon, not
							// the center, on the location.
							listener.destinationMarker.setAnchor(0.796875f, 1.0f);
						} else if (markerDrawableResId == R.drawable.ic_biker_orange_24dp) {
							listener.destinationMarker.setAnchor(0.21875f, 1.0f);
						} else if (markerDrawableResId == R.drawable.ic_weigh_station_blue_24dp
								|| markerDrawableResId == R.drawable.ic_weigh_station_orange_24dp) {
							listener.destinationMarker.setAnchor(0.5f, 0.828125f);
						} else {
							listener.destinationMarker.setAnchor(0.5f, 0.5f);
						}
						listener.destinationMarker.setVisible(true);
					}
				} else {
					listener.destinationMarker.setVisible(false);
					listener.placeMarker.setVisible(true);
					listener.placeMarker.showInfoWindow();
				}
				MapUtils.moveCameraTo(listener.googleMap, latLon.lat, latLon.lon,
						0.0f, 0.0f, -2.0f, true, true);
			}
		} else if (com.albetia.smarttruckroute4.Application.isNavigating()) {
			// While navigating, a missing screen size defers the nav panel work by 1000 ms through
			// handler6; with no handler there is no retry.
			if (listener.screenSize == null) {
				Handler handler = listener.handler6;
				if (handler != null) {
					handler.postDelayed(new NavPanelRunnable2(listener, 0), 1000L);
				}
			} else {
				ActionBar actionBar = listener.getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
				// With the size known, the action bar is hidden and the layout is refreshed
				// immediately.
				listener.refreshLayout();
			}
		}
		// The distance value and its label are shown only outside navigation.
		listener.distanceValueTextView.setVisibility(com.albetia.smarttruckroute4.Application.isNavigating() ? View.GONE : View.VISIBLE);
		listener.distanceLabel2.setVisibility(com.albetia.smarttruckroute4.Application.isNavigating() ? View.GONE : View.VISIBLE);
		// A non-zero picking mode means a map pick was in progress; it is resumed with the place
		// saved for it.
		if (listener.mapPickingMode != 0) {
			listener.resumeMapPicking(listener.mapPickedPlace, listener.mapPickingMode);
		}

		MainServiceConnection bindConnection = listener.bindConnection;
		// The bound flag on the connection stops the location service from being bound a second
		// time on a later map load.
		if (!bindConnection.bound) {
			listener.bindService(new Intent(listener.getApplicationContext(), LocationUpdateService.class),
					bindConnection, Context.BIND_AUTO_CREATE);
		}
		// Runs last, after the markers, padding and route are in place.
		listener.handleActivityResult();
	}

	@Override
	public void onMapClick(LatLng latLng) {
		MainActivity listener = (MainActivity) controller.listener;
		// Both navigation and the touch-to-exit setting are required here.
		if (com.albetia.smarttruckroute4.Application.isNavigating()
				&& SettingsPrefs.isTouchMapToExitNav(listener)) {
			// The tap is handled as a back press.
			listener.dispatchBack();
		}
	}

	@Override
	public void onPoiClick(PointOfInterest poi) {
		MainActivity listener = (MainActivity) controller.listener;
		// Taps are ignored before the screen size is known, before the map exists, or while a map
		// pick is active, so a picking tap is never taken as a POI selection.
		if (listener.screenSize == null || listener.googleMap == null
				|| poi == null
				|| listener.mapPickingMode != 0) {
			return;
		}
		final InfocardFragment infocardFragment = listener.infocardFragment;
		// The card is cleared before the new place is shown, so no fields from the previous place
		// remain.
		infocardFragment.resetCard();
		final Context context = infocardFragment.getContext();
		// Without a context the card is not filled and nothing is queued, but the camera and
		// markers below still move.
		if (context != null) {
			String placeId = poi.placeId;
			GeoPlace.Builder builder = new GeoPlace.Builder(0);
			builder.name = poi.name;
			builder.setLatLon(poi.latLng.latitude, poi.latLng.longitude);
			builder.placeId = placeId;
			infocardFragment.showPlaceWithFavorite(builder.build(), null);
			// The job below runs only if the fragment's geoPlace field is non-null after
			// showPlaceWithFavorite; the field is read back rather than using the object just
			// built.
			final GeoPlace place = infocardFragment.geoPlace;
			if (place != null) {
				// A fresh code from the monotonic clock is stored on the card and passed to
				// whichever job is queued below.
				infocardFragment.requestCode = SystemClock.elapsedRealtime();
				boolean preferenceGooglePhotos = false;
				// A value stored under this key with a non-boolean type throws ClassCastException
				// and is treated as off.
				try {
					preferenceGooglePhotos = MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", false);
				} catch (ClassCastException ignore) {
				}
				// With this preference on, the place id goes to the POI service for a lookup by
				// id; otherwise the place is only queued for a history update.
				if (preferenceGooglePhotos) {
					Long requestCode = infocardFragment.requestCode;
					Context applicationContext = context.getApplicationContext();
					Intent intent = new Intent(applicationContext, PoiJobIntentService.class).setAction(
							"com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.get_place_by_id");
					// With a request code the bundle carries both the place id and the code;
					// without one it carries only the id.
					if (requestCode != null) {
						intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.createBundle(new String[]{"com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_place_id",
										"com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_request_code"},
										placeId, requestCode));
					} else {
						intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.singleValueBundle(placeId,
										"com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.extra.param_place_id"));
					}
					// enqueueWork expects the same job id for every call that targets the same
					// service class.
					JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
				} else {
					GeoPlacesJobIntentService.enqueueUpdateHistory(context, place, infocardFragment.requestCode);
				}
			}
		}

		// From here the view switches to a single place whether or not the card was filled.
		// Following stops, the action bar hides and padding reserves the card's space, using the
		// same rule as the restored card in onMapLoaded.
		listener.setFollowMode(false);
		ActionBar actionBar = listener.getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		if (listener.screenSize.x > listener.screenSize.y) {
			listener.setMapPadding(listener.screenSize.x, 0, 0, 0);
		} else {
			listener.setMapPadding(0, listener.screenSize.y, 0, 0);
		}
		MapUtils.fadeOut(listener.bannerView);
		listener.infocardView.setVisibility(View.GONE);
		listener.placeMarker.setPosition(poi.latLng);
		listener.destinationMarker.setPosition(poi.latLng);
		// Both markers are moved to the POI but kept hidden here.
		listener.placeMarker.setVisible(false);
		listener.destinationMarker.setVisible(false);
		MapUtils.moveCameraTo(listener.googleMap,
				poi.latLng.latitude, poi.latLng.longitude,
				0.0f, 0.0f, -2.0f, true, true);
		// The card fragment is faded in if hidden. commit throws IllegalStateException once the
		// activity has saved its state; that case is swallowed, so the card simply stays hidden
		// instead of crashing.
		if (!listener.infocardFragment.isVisible()) {
			try {
				FragmentManager supportFragmentManager = listener.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_in, 0, 0);
				fragmentTransaction.show(listener.infocardFragment);
				fragmentTransaction.commit();
			} catch (IllegalStateException ignore) {
			}
		}
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		MainActivity listener = (MainActivity) controller.listener;
		// A long press passes the point to the activity only when no map pick is active.
		if (listener.mapPickingMode == 0) {
			listener.onMapClicked(latLng);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		controller.onMarkerClicked(marker);
		// Returning true consumes the click, so the map skips its default behaviour of centering
		// on the marker and opening its info window.
		return true;
	}

	/**
	 * Shows the circle's radius as a bold distance for 3.5 s. This path is taken only in overview
	 * (not navigating) and with no map picking.
	 */
	@Override
	public void onCircleClick(Circle circle) {
		MainActivity listener = (MainActivity) controller.listener;
		if (listener.mapPickingMode != 0) {
			return;
		}
		if (com.albetia.smarttruckroute4.Application.isNavigating()) {
			return;
		}
		Handler handler = listener.handler6;
		if (handler == null) {
			return;
		}
		DelayedTaskRunnable task = listener.hideCircleInfoTask;
		// Cancelling the pending hide first restarts the timer, so a second click keeps the
		// message up for a full 3.5 s from the latest click.
		handler.removeCallbacks(task);
		// Circle radii are in meters and are formatted in the user's metric or imperial choice.
		double radius = circle.getRadius();
		boolean preferenceMetric = SettingsPrefs.isUseMetric(listener);
		CharSequence formattedDistance = MapUtils.formatDistance(listener,
				radius, preferenceMetric, true, false);
		String distanceString = formattedDistance.toString();
		listener.pendingAddress = circle.getId();
		// Only the distance substring inside the formatted message is bolded.
		CharSequence circleTitle = MapUtils.applyStyleToText(
				listener.getString(R.string.message_reception_circle, distanceString),
				distanceString,
				new StyleSpan(Typeface.BOLD));
		listener.speedLabel.setText(circleTitle);
		listener.progressView.setVisibility(View.VISIBLE);
		listener.handler6.postDelayed(task, 3500L);
	}

	@Override
	public void onPolylineClick(com.google.android.gms.maps.model.Polyline polyline) {
		MainActivity listener = (MainActivity) controller.listener;
		// Ignored during a map pick, once the activity is gone, or before the map and its
		// controller exist.
		if (listener.mapPickingMode != 0) {
			return;
		}
		if (MapUtils.isActivityGone(listener)) {
			return;
		}
		GoogleMap map = listener.googleMap;
		if (map == null) {
			return;
		}
		if (listener.mapController == null) {
			return;
		}
		String clickedPolylineId = polyline.getId();
		Polyline routeShadowPolyline = listener.routeShadowPolyline;
		// A tap on the route shadow line asks the route service to switch to the alternative
		// route, only when that service is idle, so taps during a running job are dropped. Either
		// way, no restriction lookup follows.
		if (routeShadowPolyline != null
				&& clickedPolylineId.equals(routeShadowPolyline.getId())) {
			if (RouteJobIntentService.isIdle()) {
				Context context = listener.getApplicationContext();
				JobIntentService.enqueueWork(context, RouteJobIntentService.class,
						2147470647,
						(new Intent(context, RouteJobIntentService.class))
								.setAction("com.albetia.smarttruckroute4.services.broadcast.route_intent_service.action.switch_to_alt_route"));
			}
			return;
		}
		// Any other line is looked up as a restriction by its id; a line that is neither does
		// nothing.
		Restriction restriction = listener.mapController.getRestriction(clickedPolylineId);
		if (restriction == null) {
			return;
		}
		// The card's place is the center of the bounding box of all the line's points; the box
		// itself is kept so the camera can frame it.
		LatLonBounds.Builder builder2 = new LatLonBounds.Builder();
		List<LatLng> polylinePoints = polyline.getPoints();
		for (LatLng pt : polylinePoints) {
			builder2.include(MapUtils.toLatLon(pt));
		}
		LatLonBounds bounds = builder2.build();
		GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
		placeBuilder.latLon = bounds.center();
		placeBuilder.bounds = bounds;
		placeBuilder.name = listener.getString(R.string.nav_map_restriction_no_limit);
		GeoPlace geoPlace = placeBuilder.build();
		listener.infocardFragment.resetCard();
		listener.infocardFragment.showRestriction(geoPlace, restriction);
		// The clicked shape is marked as selected in the controller after the card shows its
		// restriction.
		listener.mapController.selectShape(clickedPolylineId);
		listener.setFollowMode(false);
		ActionBar actionBar = listener.getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		// The same card padding rule is used as for POIs and restored cards.
		if (listener.screenSize.x > listener.screenSize.y) {
			listener.setMapPadding(listener.screenSize.x, 0, 0, 0);
		} else {
			listener.setMapPadding(0, listener.screenSize.y, 0, 0);
		}
		MapUtils.fadeOut(listener.bannerView);
		listener.infocardView.setVisibility(View.GONE);
		listener.placeMarker.setVisible(false);
		listener.destinationMarker.setVisible(false);
		LatLngBounds llbBounds = MapUtils.toLatLngBounds(bounds);
		CameraUpdate cameraUpdate;
		// Padding is 96 dp converted to pixels and rounded: density 2.75 gives 264 px.
		int padding = Math.round(listener.getResources().getDisplayMetrics().density * 96.0f);
		try {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(llbBounds, padding);
		} catch (IllegalStateException e) {
			// map not laid out yet, use the screen size instead
			DisplayMetrics displayMetrics = listener.getResources().getDisplayMetrics();
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(llbBounds, displayMetrics.widthPixels, displayMetrics.heightPixels, padding);
		}
		listener.googleMap.animateCamera(cameraUpdate);
		// As for POIs, the card fades in if hidden, and a commit after the state is saved is
		// swallowed.
		if (!listener.infocardFragment.isVisible()) {
			try {
				FragmentManager supportFragmentManager = listener.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_in, 0, 0);
				fragmentTransaction.show(listener.infocardFragment);
				fragmentTransaction.commit();
			} catch (IllegalStateException ignore) {
			}
		}
	}
}
