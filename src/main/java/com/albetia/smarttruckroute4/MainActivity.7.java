package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;
import app.billing.LoadingDialog;
import app.billing.MapHost;

import app.chatbot.MapMarker;
import app.chatbot.MapUtils;
import app.chatbot.TimeConstants;

import app.content.ContextColorHelper;

import app.dialogs.AlertDialogBuilder;

import app.geocoder.GeocoderHelper;

import app.maplayers.FcmLayerListener;
import app.maplayers.LayerConstants;
import app.maplayers.LayerStateListener;

import app.messaging.DatePickerListener;

import app.permissions.PermissionRequester;

import app.results.ActivityLauncher;

import app.route.RouteManager;

import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;

import app.storage.GeoMath;

import app.ui.ActivityHost;
import app.ui.MainActivityClickListener;
import app.ui.MainActivityTask;
import app.ui.MainCancelListener;
import app.ui.NavPanelClickListener2;

import app.widgets.AlertParams;
import app.widgets.AppAlertDialog;
import app.widgets.AppBar;
import app.widgets.DrawerToggle;
import app.widgets.NightModeDelegate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

/** Main map activity. */
public class MainActivity extends BaseActivity
		implements GeocoderHelper, MapHost, FcmLayerListener, LayerStateListener,
		NavPanelClickListener2, ActivityHost {

	public final Messenger handlerMessenger = new Messenger(new DatePickerListener(
			this, Looper.getMainLooper(), 2));

	public ActivityLauncher confirmDialog;
	public ActivityLauncher promoDialog;

	public DrawerLayout drawerLayout;
	public DrawerToggle drawerToggle;

	public NavPanelFragment navPanelFragment;
	public GoogleMap googleMap;
	public LayerConstants mapController;
	public EditText searchEditText;
	public Vehicle vehicle;
	public Route currentRoute;
	public GeoPlace mapPickedPlace;
	public Bundle itineraryBundle;
	public Bundle viaBundle;

	public Bundle activityResultBundle;

	public Marker locationMarker;
	public Marker placeMarker;
	public Marker destinationMarker;

	public boolean userLocated = false;
	public boolean nightMode;
	public boolean autoZoomEnabled;
	public boolean satelliteEnabled;
	public boolean wasRestored = false;
	public boolean poiStyleEnabled;
	public boolean permissionRequested = false;

	public InfocardFragment infocardFragment;
	public View infocardView;
	public View detailView;

	public View contentView;
	public View bottomBarView;
	public View infoPanelView;
	public TextView distanceText;
	public TextView distanceLabel;

	public View bannerView;

	public LoadingDialog progressDialog;

	public Toolbar toolbar;
	public NavigationView navigationView;

	public MapScaleView mapScaleView;

	public Point screenSize;
	public int cameraPaddingTop;
	public int dayStatusBarColor;

	public int routeColor;

	public float lastCameraBearing = -1.0f;

	public boolean inFollowMode = false;
	public boolean cameraMoving = false;

	public Handler mainHandler;

	// 0 while no place is being picked on the map
	public int mapPickingMode = 0;

	/**
	 * Returns true only when screenSize, googleMap and both markers exist, even if nothing is then
	 * shown. The via or itinerary bundle is stored either way.
	 */
	public final boolean handleSearchResult(Intent intent) {
		boolean ok = false;

		// Result code 272 marks a "search from" result, which is passed on to the infocard below.
		boolean searchFrom = intent.getIntExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE",
				-1) == 272;
		Bundle searchBundle = intent.getBundleExtra(
				"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
		GeoPlace geoPlace = null;
		MapMarker mapMarker = null;
		PoiAmenities amenities = null;
		if (searchBundle != null) {
			geoPlace = (GeoPlace) MapUtils.getParcelableFromBundle(searchBundle,
					"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
			mapMarker = (MapMarker) MapUtils.getParcelableFromBundle(searchBundle,
					"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FAVORITE_RESULT", MapMarker.class);
			amenities = (PoiAmenities) MapUtils.getParcelableFromBundle(searchBundle,
					"com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_AMENITIES_RESULT", PoiAmenities.class);
		}
		// When both bundles are present, only the via bundle is kept, because of the else-if.
		if (intent.hasExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle")) {
			Bundle bundle = intent.getBundleExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle");
			if (bundle != null) {
				this.viaBundle = bundle;
			}
		} else if (intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle")) {
			Bundle bundle = intent.getBundleExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle");
			if (bundle != null) {
				this.itineraryBundle = bundle;
			}
		}

		if (screenSize != null && googleMap != null && placeMarker != null
				&& destinationMarker != null) {
			ok = true;
			if (!Application.isNetworkAvailable()) {
				setFollowMode(false);

				AppBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
				if (screenSize.x > screenSize.y) {
					// landscape
					setMapPadding(screenSize.x, 0, 0, 0);
				} else {
					// portrait
					setMapPadding(0, screenSize.y, 0, 0);
				}
				MapUtils.fadeOut(bannerView);
				infocardView.setVisibility(View.GONE);

				if (geoPlace != null) {
					LatLon coord = geoPlace.location;
					LatLng geoCoord = MapUtils.toLatLng(coord);

					placeMarker.setPosition(geoCoord);
					destinationMarker.setPosition(geoCoord);

					infocardFragment.reset();
					// search from
					if (searchFrom) {
						infocardFragment.searchFrom = true;
					}
					long favoriteId = geoPlace.getId();
					// A place with no name and no favorite id (-1) is a bare street address or
					// coordinates, not a POI.
					if (TextUtils.isEmpty(geoPlace.name) && favoriteId == -1L) {
						if (infocardFragment.showPlaceWithFavorite(geoPlace, mapMarker)) {
							// displays the info for street address or coordinates
							destinationMarker.setVisible(false);

							// show the map marker if it is not a favorite
							placeMarker.setVisible(mapMarker == null);

							// show the street address or coordinates
							placeMarker.showInfoWindow();
						}
					} else {
						// Favorites always get the favorite icon. Other places take the icon sent
						// by the search; 0 means no icon, and then the destination marker is left
						// unchanged.
						int iconResId = favoriteId != -1L ? R.drawable.ic_marker_favorite :
								intent.getIntExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);

						// a recent open/closed report changes the restroom icon
						if (iconResId == R.drawable.ic_action_restroom && amenities != null) {
							Long timeMillis = amenities.surveyTimestamp;
							// The restroom icon changes only for a survey with a real timestamp no
							// older than SESSION_TIMEOUT_MILLIS. A timestamp later than now gives
							// a negative age and also passes.
							if (timeMillis != null && timeMillis.longValue() != -1L
									&& System.currentTimeMillis() - timeMillis <= TimeConstants.SESSION_TIMEOUT_MILLIS) {
								Integer surveyIsOpen = amenities.surveyIsOpen;
								// Only 0 (closed) and 1 (open) are known answers; any other value
								// keeps the plain restroom icon.
								if (surveyIsOpen != null && (surveyIsOpen.intValue() == 0 || surveyIsOpen.intValue() == 1)) {
									if (surveyIsOpen.intValue() == 0) {
										iconResId = R.drawable.ic_action_restroom_closed;
									} else {
										iconResId = R.drawable.ic_action_restroom_open;
									}
								}
							}
						}

						if (iconResId != 0) {
							// Icon size follows the current zoom. The open/closed restroom icons
							// are drawn 1.5 times larger, so 32 becomes 48.
							int sizeIcon = mapController.zoomToIconSize(googleMap.getCameraPosition().zoom);
							if (iconResId == R.drawable.ic_action_restroom_open || iconResId == R.drawable.ic_action_restroom_closed) {
								sizeIcon = Math.round(sizeIcon * 1.5f);
							}
							destinationMarker.setIcon(MapUtils.getMarkerIcon(this, iconResId, sizeIcon, sizeIcon, null));
							// Anchors are fractions of the icon's width and height. (0.5, 1.0)
							// puts the bottom centre of a pin on the place; icons with no listed
							// anchor are centred.
							if (iconResId == R.drawable.ic_marker_destination || iconResId == R.drawable.ic_marker_fuel_order || iconResId == R.drawable.ic_action_restroom || iconResId == R.drawable.ic_action_restroom_open || iconResId == R.drawable.ic_action_restroom_closed || iconResId == R.drawable.ic_action_rest_order || iconResId == R.drawable.ic_action_shower_order || iconResId == R.drawable.ic_action_truck_park_order || iconResId == R.drawable.ic_marker_favorite) {
								destinationMarker.setAnchor(0.5f, 1.0f);
							} else if (iconResId == R.drawable.ic_action_scale_order) {
								destinationMarker.setAnchor(0.796875f, 1.0f);
							} else if (iconResId == R.drawable.ic_marker_pet_friendly) {
								destinationMarker.setAnchor(0.21875f, 1.0f);
							} else if (iconResId == R.drawable.ic_marker_animal_rest_order || iconResId == R.drawable.ic_marker_animal_rest_odd) {
								destinationMarker.setAnchor(0.5f, 0.828125f);
							} else if (iconResId == R.drawable.ic_action_scale) {
								destinationMarker.setAnchor(0.40625f, 0.796875f);
							} else {
								destinationMarker.setAnchor(0.5f, 0.5f);
							}
							destinationMarker.setVisible(true);
						}

						// These icon types are shown without amenities, even when the search
						// returned some.
						if (iconResId == R.drawable.ic_action_scale || iconResId == R.drawable.ic_action_scale_order || iconResId == R.drawable.ic_marker_favorite || iconResId == R.drawable.ic_marker_pet_friendly) {
							// no amenities for scale, scale_order, pet friendly and favorites
							infocardFragment.showFavoriteGeoPlace(geoPlace, null, iconResId);
						} else {
							infocardFragment.showFavoriteGeoPlace(geoPlace, amenities, iconResId);
							// these POI types get marked when the place is close to the current location
							int searchPoiType = intent.getIntExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_POI_TYPE", 0);
							if (searchPoiType == 7897 ||
									searchPoiType == 9522 ||
									searchPoiType == 9720 ||
									searchPoiType == 10000026) {
								Location loc = Application.getLastLocation();
								// Without a last known location the station row is never shown.
								// The distance must be under 153.0 to count.
								if (loc != null
										&& GeoMath.distanceMeters(loc.getLatitude(), loc.getLongitude(),
										coord.lat, coord.lon) < 153.0f) {
									InfocardFragment fragment = infocardFragment;
									fragment.isStation = true;
									fragment.stationView.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					MapUtils.moveCameraTo(googleMap, coord.lat,
							coord.lon, 0.0f, 0.0f, -2.0f,
							true, true);

					// open the info section
					if (!infocardFragment.isVisible()) {
						// commit() throws after the state has been saved. The exception is
						// dropped, and the infocard then stays hidden.
						try {
							FragmentManager fragmentManager =
									getSupportFragmentManager();
							FragmentTransaction ft = fragmentManager.beginTransaction();
							ft.setCustomAnimations(android.R.anim.fade_in,
									android.R.anim.fade_in, 0, 0);
							ft.show(infocardFragment);
							ft.commit();
						} catch (IllegalStateException ignore) {
							// state already saved
						}
					}
				}
			}
		}

		return ok;
	}

	/**
	 * Requests the fine location permission, at most once.
	 */
	public final void requestLocationPermission() {
		if (permissionRequested) {
			return;
		}
		// The flag is set only when a request is actually made. If the permission is already
		// granted, a later call checks it again.
		if (ContextColorHelper.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionRequested = true;
			// Request code 245 must match the one checked in the permission result handler.
			PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 245);
		}
	}

	public final void startNavigationRoute(GeoPlace startPos, GeoPlace endPos,
							  GeoPlace[] viaPlaces, GeoPlace[] avoidPlaces) {
		// Don't repeat the route!
		viaBundle = null;
		itineraryBundle = null;

		MapUtils.setOrientationLock(this, true);

		Route.Builder builder = new Route.Builder();

		builder.startPosition = startPos;
		builder.endPosition = endPos;

		// Route options
		RelativeSizeSpan enlargedSpan = SettingsPrefs.enlargedSpan;
		builder.setType(RoutePreferencesFragment.getRouteType(this));
		builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
		builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
		builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
		builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
		builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
		builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
		builder.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
		builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
		builder.maxSpeed = MapUtils.getDisplayOffset(this);
		// This is the only difference from startRoutePreview, apart from cancel listener 8 instead
		// of 7.
		builder.trackedPosition = true;

		// Via places
		if (viaPlaces != null) {
			for (GeoPlace viaPlace : viaPlaces) {
				builder.addViaPlace(viaPlace);
			}
		}

		// Places to avoid
		if (avoidPlaces != null) {
			for (GeoPlace avoidPlace : avoidPlaces) {
				builder.addAvoidPlace(avoidPlace);
			}
		}

		Route route = builder.build();
		int kind = route.type;
		// Route types 1, 2 and 21 ignore the saved vehicle and use Vehicle.forType(0).
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.forType(0);
		LoadingDialog loadingDialog = LoadingDialog.showLoading(this, getString(R.string.loading_calculating_route), new MainCancelListener(this, 8));
		progressDialog = loadingDialog;
		if (loadingDialog != null) {
			// A touch outside the dialog must not cancel the route calculation; only the cancel
			// listener can.
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		clearPlaceInfo();
		infocardView.setVisibility(View.GONE);

		maybeShowSurvey(null);
		RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0, null);
	}

	public final void startRoutePreview(GeoPlace startPos, GeoPlace endPos,
						   GeoPlace[] viaPlaces, GeoPlace[] avoidPlaces) {
		// Don't repeat the route!
		viaBundle = null;
		itineraryBundle = null;

		MapUtils.setOrientationLock(this, true);

		Route.Builder builder = new Route.Builder();

		builder.startPosition = startPos;
		builder.endPosition = endPos;

		// Route options
		RelativeSizeSpan enlargedSpan = SettingsPrefs.enlargedSpan;
		builder.setType(RoutePreferencesFragment.getRouteType(this));
		builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
		builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
		builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
		builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
		builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
		builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
		builder.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
		builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
		builder.maxSpeed = MapUtils.getDisplayOffset(this);
		// A preview does not track the current position, unlike startNavigationRoute.
		builder.trackedPosition = false;

		// Via places
		if (viaPlaces != null) {
			for (GeoPlace viaPlace : viaPlaces) {
				builder.addViaPlace(viaPlace);
			}
		}

		// Places to avoid
		if (avoidPlaces != null) {
			for (GeoPlace avoidPlace : avoidPlaces) {
				builder.addAvoidPlace(avoidPlace);
			}
		}

		Route route = builder.build();
		int kind = route.type;
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.forType(0);
		LoadingDialog loadingDialog = LoadingDialog.showLoading(this, getString(R.string.loading_calculating_route), new MainCancelListener(this, 7));
		progressDialog = loadingDialog;
		if (loadingDialog != null) {
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		clearPlaceInfo();
		infocardView.setVisibility(View.GONE);

		maybeShowSurvey(null);
		RouteJobIntentService.enqueueRoute(this, route, vehicle, null, null, 0, null);
	}

	/**
	 * Handle the map style (day, night).
	 *
	 * @param route 1 forces day mode, 2 forces night mode, any other value
	 *              picks the mode for the last known location
	 */
	public final void updateMapForMode(int route) {
		// The parameter is a mode selector, not a route: 1 forces day, 2 forces night, and
		// anything else is decided by the last location.
		boolean nightMode;
		if (route == 1) {
			nightMode = false;
		} else if (route == 2) {
			nightMode = true;
		} else {
			Location location = Application.getLastLocation();
			if (location == null) {
				// not yet known - use previous
				nightMode = this.nightMode;
			} else {
				nightMode = isNightAt(location.getLatitude(), location.getLongitude(), null);
			}
		}
		if (this.nightMode != nightMode) {
			this.nightMode = nightMode;
			// A change of mode resets the bearing to its initial -1, the same state as at startup.
			lastCameraBearing = -1.0f;
		}

		// Above API 23 the theme is switched through NightModeDelegate. Older versions instead run
		// task 5 on the main handler 250 ms later, and skip it when mainHandler is null.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// 1: day theme, 2: night theme
			if (SettingsPrefs.isNightMapOnly(this)) {
				// With the night-map-only setting the app theme stays day; the map style below
				// still follows nightMode.
				NightModeDelegate.setDefaultNightMode(1);
			} else {
				NightModeDelegate.setDefaultNightMode(!this.nightMode ? 1 : 2);
			}
		} else {
			Handler handler = this.mainHandler;
			if (handler != null) {
				handler.postDelayed(new MainActivityTask(this, 5), 250L);
			}
		}

		// navPanelFragment is dereferenced without a check, so it must be set before this is
		// called.
		NavPanelFragment fragment = navPanelFragment;
		fragment.nightMode = this.nightMode;
		fragment.updateTheme();
		updatePolylineStyles();

		if (googleMap != null) {
			// The POI preference defaults to true. With POIs shown, day mode clears the style back
			// to the default map.
			if (poiStyleEnabled && MapUtils.getPreferences(this).getBoolean("PREFS_MAP_OPTIONS_POIS",
					true)) {
				// show POIs
				MapStyleOptions mapStyleOptions = this.nightMode ?
						MapStyleOptions.loadRawResourceStyle(this, R.raw.style_red_pois) : null;
				googleMap.setMapStyle(mapStyleOptions);
			} else {
				MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this,
						this.nightMode ? R.raw.style_red_no_pois : R.raw.style_silver_no_pois);
				googleMap.setMapStyle(mapStyleOptions);
			}
		}

		if (Application.isNetworkAvailable()) {
			getWindow().setStatusBarColor(ContextColorHelper.getColor(this, R.color.colorPrimaryDark));
		} else {
			getWindow().setStatusBarColor(this.nightMode ?
					ContextColorHelper.getColor(this, R.color.colorPrimaryDark) :
					dayStatusBarColor);
		}

		// Black is used only on the day, non-satellite map; night and satellite imagery need
		// white.
		mapScaleView.setColor(!this.nightMode && !satelliteEnabled ? Color.BLACK : Color.WHITE);
		mapScaleView.invalidate();
	}

	@Override
	public final void handleBack() {
		// Close the nav drawer
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
			return;
		}
		// Leave map picking mode
		if (mapPickingMode != 0) {
			mapPickedPlace = null;
			mapPickingMode = 0;

			detailView.setVisibility(View.GONE);
			searchEditText.setText(null);
			updateMapPickingViews();

			setFollowMode(false);
			applyNavigationMode(false, true);

			return;
		}

		if (Application.isNetworkAvailable()) {
			if (!navPanelFragment.handleBackPress()) {
				applyNavigationMode(false, false);
			}
			return;
		} else {
			// infocard in compose mode
			InfocardFragment fragment = infocardFragment;
			if (fragment.composeMode) {
				fragment.finishCompose(true);
				return;
			}
		}

		// remove the infocard (if showing)
		if (closeInfoCard()) {
			return;
		}

		// In IFTA mode back sends the task to the background and never reaches super.handleBack().
		boolean iftaSimpleMode = SettingsPrefs.isIftaEnabled(this);
		if (iftaSimpleMode) {
			// go to home instead of closing the app
			moveTaskToBack(true);
		} else {
			// if there's a route calculated, warn the user about stopping the route
			if (RouteManager.getInstance2().hasRoute()) {
				AlertDialogBuilder builder = new AlertDialogBuilder(this);
				builder.setTitle(R.string.stop_dialog_title);
				builder.setMessage(R.string.stop_dialog_message);
				((AlertParams) builder.params).cancelable = false;
				builder.setPositiveButton(2131951781,
						new MainActivityClickListener(this, 27));
				builder.setNegativeButton(android.R.string.cancel, null);
				AppAlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				MapUtils.showDialog(dialog);
				return;
			}

			super.handleBack();
		}
	}

	/**
	 * Turns follow mode on or off.
	 * @param followMode if true, closes the infocard and moves the camera to the current
	 *                   location once the user has been located
	 */
	public final void setFollowMode(boolean followMode) {
		// This does nothing without a map or while a place is being picked on the map.
		if (googleMap != null && mapPickingMode == 0) {

			inFollowMode = followMode;

			// The content view is also hidden in simple mode, whatever followMode is.
			contentView.setVisibility(followMode || MapUtils.isSimpleMode(this) ? View.GONE : View.VISIBLE);

			if (inFollowMode) {
				// remove the infocard if showing
				closeInfoCard();

				if (userLocated) {
					// go to current location
					Location location = Application.getLastLocation();
					if (location != null) {
						MapUtils.moveCameraTo(googleMap, location.getLatitude(),
								location.getLongitude(), 0.0f, 0.0f,
								autoZoomEnabled ? Float.valueOf(-2.0f) : null,
								true, true);
					}
				}
			} else if (RouteManager.getInstance2().hasRoute()) {
				applyNavigationMode(false, false);
			}
		}
	}

	/**
	 * Starts the routing from the current location to a particular destination.
	 *
	 * @param destination The destination of the route.
	 * @param viaPlaces   List of via places that must be included in a calculated route.
	 * @param avoidPlaces The places that must be avoided when a route is calculated.
	 */
	public final void startRouteFromCurrentLocation(GeoPlace destination, GeoPlace[] viaPlaces,
											  GeoPlace[] avoidPlaces) {
		viaBundle = null;
		itineraryBundle = null;

		Location location = Application.getLastLocation();
		// If there is no fix yet but the marker has been placed, a location is rebuilt from the
		// marker. Its setSpeed(0) and setBearing make hasSpeed() and hasBearing() true, so 0 speed
		// and the marker's rotation are sent with the route.
		if (location == null && userLocated && locationMarker != null) {
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(locationMarker.getPosition().latitude);
			location.setLongitude(locationMarker.getPosition().longitude);
			location.setBearing(locationMarker.getRotation());
			location.setSpeed(0.0f);
			location.setTime(System.currentTimeMillis());
		}

		MapUtils.setOrientationLock(this, true);

		Route.Builder builder = new Route.Builder();

		builder.endPosition = destination;

		// Route options
		RelativeSizeSpan enlargedSpan = SettingsPrefs.enlargedSpan;
		builder.setType(RoutePreferencesFragment.getRouteType(this));
		builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
		builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
		builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
		builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
		builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
		builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
		builder.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
		builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
		builder.maxSpeed = MapUtils.getDisplayOffset(this);
		// With no location at all, the start is a placeholder at 0,0, and the dialog says the
		// location is still being determined.
		if (location == null) {
			// placeholder start until a location is known
			GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
			placeBuilder.setPosition(0.0d, 0.0d);
			builder.startPosition = placeBuilder.build();
		} else {
			// set the location to calculate the route from current location
			builder.startPosition = new GeoPlace.Builder(location).build();
		}

		if (viaPlaces != null) {
			for (GeoPlace viaPlace : viaPlaces) {
				builder.addViaPlace(viaPlace);
			}
		}

		if (avoidPlaces != null) {
			for (GeoPlace avoidPlace : avoidPlaces) {
				builder.addAvoidPlace(avoidPlace);
			}
		}

		Route route = builder.build();
		int kind = route.type;
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.forType(0);
		LoadingDialog loadingDialog = LoadingDialog.showLoading(this, getString(location == null ? R.string.loading_determining_location : R.string.loading_calculating_route), new MainCancelListener(this, 9));
		progressDialog = loadingDialog;
		if (loadingDialog != null) {
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		// The built route and vehicle are parked in currentRoute and vehicle until a location
		// arrives. Both are cleared when the route is sent right away, so no stale request
		// remains.
		if (location == null) {
			// wait for location
			currentRoute = route;
			this.vehicle = vehicle;
		} else {
			currentRoute = null;
			this.vehicle = null;

			clearPlaceInfo();
			infocardView.setVisibility(View.GONE);

			maybeShowSurvey(null);
			// Speed and bearing are passed only when the location carries them; otherwise null.
			RouteJobIntentService.enqueueRoute(this, route, vehicle,
					location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
					location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
					0, null);
		}
	}

	/**
	 * Turns on follow mode and moves the camera to the current location.
	 */
	public final void enableLocationFollowing() {
		// Unlike setFollowMode(true), this always hides the content view, even in simple mode. It
		// passes null bearing and tilt instead of 0.
		if (googleMap != null && mapPickingMode == 0) {

			inFollowMode = true;
			contentView.setVisibility(View.GONE);

			closeInfoCard();
			if (userLocated) {
				// go to current location (if one is known)
				Location location =
						Application.getLastLocation();
				if (location != null) {
					MapUtils.moveCameraTo(googleMap, location.getLatitude(),
							location.getLongitude(), null, null,
							autoZoomEnabled ? Float.valueOf(-2.0f) : null, true, true);
				}
			}
		}
	}

	/**
	 * Callers pass padding without the action bar; its height is added to top while the bar is
	 * showing, so top 0 with a 56 px bar becomes 56.
	 */
	public final void setMapPadding(int left, int top, int right, int bottom) {

		if (googleMap != null) {
			// get the current camera in case the camera moves when the padding changes
			CameraPosition cameraPosition = null;
			// Only an all-zero reset saves the camera. That check runs before the action bar
			// height is added, so the saved target, bearing, tilt and zoom are restored after the
			// padding changes.
			if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				cameraPosition = googleMap.getCameraPosition();
			}

			AppBar actionBar = getSupportActionBar();
			if (actionBar != null && actionBar.isShowing()) {
				top += actionBar.getHeight();
			}

			googleMap.setPadding(left, top, right, bottom);

			// restore the camera center
			if (cameraPosition != null) {
				MapUtils.moveCameraTo(googleMap, cameraPosition.target.latitude,
						cameraPosition.target.longitude, cameraPosition.bearing,
						cameraPosition.tilt, cameraPosition.zoom, true, true);
			}
		}
	}
}
