package com.albetia.smarttruckroute4;

import D.JobEnqueuer;

import E1.GeocoderHelper;

import F2.DatePickerListener;

import G2.BaseActivity;
import G2.LoadingDialog;
import G2.MapHost;

import H2.SessionInfo;

import H3.AlertDialogBuilder;

import I2.AccountInfo;
import I2.RouteManager;
import I2.RouteRequest;
import K0.GeoMath;

import L2.MainServiceConnection;
import L2.ActivityHost;
import L2.IntentEventReceiver;
import L2.EntranceSurveyTask;
import L2.WeighStationPrompt;
import L2.NavPanelClickListener2;
import L2.DialogClickListener3;
import L2.DelayedTaskRunnable;

import N2.FcmLayerListener;
import N2.LayerConstants;
import N2.MapLayerListener;
import O2.SettingsPrefs;
import O2.NavigationSettingsFragment;

import P1.ResolutionHelper;

import Q2.LocationOverlayBinder;
import Q2.NamedLatLng;
import Q2.RouteBinder;
import R2.LatLngEvaluator;
import R2.MapUtils;
import S0.MultiTypeHolder;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Property;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import e.ActivityLauncher;

import h.AlertParams;
import h.DialogButtonClickListener;
import h.DialogController;
import j$.util.DesugarCollections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import y.TextFormatter;

/**
 * Main map screen. Its fields are public because static helpers such as updateLocationMarker read
 * and write them directly.
 */
public class MainActivity extends BaseActivity implements GeocoderHelper, MapHost,
        FcmLayerListener, MapLayerListener, NavPanelClickListener2, ActivityHost {
	public static boolean defaultFlagEnabled = true;
	/**
	 * This is 5000 ms.
	 */
	public static final long locationIntervalMillis = TimeUnit.SECONDS.toMillis(5L);
	public GoogleMap googleMap;
	public Vehicle vehicle;
	public boolean autoZoomEnabled;
	public Marker locationMarker;
	public Bundle mapPreviewArgs;
	public boolean circlesVisible;
	public Marker destinationMarker;
	public Bundle itineraryBundle;
	public boolean autoZoomLess;
	public Marker placeMarker;
	public long lastLocationTime;
	public boolean autoZoomMore;
	public Circle accuracyRadius;
	public boolean alertsEnabled;
	public Polyline routePolyline;
	public boolean nightMode;
	public Polyline routeShadowPolyline;
	public long lastActionTime;
	public boolean terrainEnabled;
	public Polyline altRoutePolyline;
	public boolean navPanelVisible;
	public boolean satelliteEnabled;
	public Polyline dashedPolyline;
	public boolean fullScreen;
	public int routeIndex;
	public MultiTypeHolder multiTypeHolder;
	public boolean dashedRoute;
	public MapScaleView mapScaleView;
	public boolean avoidFerries;
	public NavPanelFragment navPanelFragment;
	public boolean mapReady;
	public InfocardFragment infocardFragment;
	public boolean cameraMoving;
	public View infoPanelView;
	public GeoPlace mapPickedPlace;
	public Bundle viaBundle;
	public TextView addressTextView;
	public Point screenSize;
	public TextView distanceTextView;
	public int themeMode;
	public TextView etaTextView;
	public View progressView;
	public long lastUpdateTime;
	public TextView bannerTextView;
	public GeoPlace selectedPlace;
	public boolean serviceBound;
	public View bannerView;
	public boolean resumed;
	public ImageView bannerIcon;
	public long lastMarkerId;
	public NamedLatLng pendingRouteInfo;
	public boolean pendingZoom;
	public GeoPlace nextPlace;
	public List placeList;
	public boolean routeShown;
	public View resultsPanelView;
	public int routeColor;
	public View detailView;
	public int routeVisibility;
	public TextView resultsTextView;
	public int moves;
	public EditText searchEditText;
	public Toolbar toolbar;
	public boolean searchActive;
	public DrawerLayout drawerLayout;
	public DialogButtonClickListener drawerToggle;
	public NavigationView navigationView;
	public View headerView;
	public View footerView;
	public ActivityLauncher locationPermissionLauncher;
	public TextView headerTitleView;
	public LocationOverlayBinder locationOverlayBinder;
	public ActivityLauncher contactPickerLauncher;
	public TextView headerSubtitleView;
	public RouteBinder routeBinder;
	public ActivityLauncher addressPickerLauncher;
	public View actionView;
	public ResolutionHelper resolutionHelper;
	public ActivityLauncher viaPickerLauncher;
	public ImageView mapTypeIcon;
	public Handler handler;
	public ActivityLauncher itineraryLauncher;
	public View contentView;
	public ActivityLauncher loginLauncher;
	public View bottomBarView;
	public ActivityLauncher dataLauncher;
	public View peekBar;
	public ActivityLauncher cameraLauncher;
	public View placesButtonView;
	public DialogController activeDialog;
	public ActivityLauncher mapPreviewLauncher;
	public View errorView;
	public ActivityLauncher disclaimerLauncher;
	public LoadingDialog loadingDialog;
	public ActivityLauncher mapTypeLauncher;
	public TextView speedLabel;
	public ActivityLauncher viaLauncher;
	public TextView distanceLabel;
	public ActivityLauncher settingsLauncher;
	public View etaDisplayView;
	public ActivityLauncher vehicleLauncher;
	public TextView headingTextView;
	public String pendingAddress;
	public ActivityLauncher accountLauncher;
	public View routeDetailView;
	public ActivityLauncher searchLauncher;
	public LayerConstants mapLayers;
	public Route currentRoute;
	public final SparseArray mapTooltip = new SparseArray<>();
	public float lastCameraBearing = -1.0F;
	public boolean userLocated = false;
	public double defaultDistance = 11265.0;
	public final ArrayList routePolylines = new ArrayList<>();
	public boolean inFollowMode = false;
	public boolean navigationStarted = false;
	public boolean dataLoaded = false;
	public boolean alarmScheduled = false;
	public boolean receiverRegistered = false;
	public boolean infocardShown = false;
	public boolean layersLoaded = false;
	public Cursor contactsCursor = null;
	public final DelayedTaskRunnable cameraRunnable = new DelayedTaskRunnable(this, 2);
	public boolean routeRequested = false;
	public final Messenger handlerMessenger = new Messenger(new DatePickerListener(this, Looper.getMainLooper(), 2));
	public boolean analyzeQueued = false;
	public final DelayedTaskRunnable dataTimeoutRunnable = new DelayedTaskRunnable(this, 0);
	public final DelayedTaskRunnable mapTouchRunnable = new DelayedTaskRunnable(this, 1);
	public final MainServiceConnection dataServiceConnection = new MainServiceConnection(this, 0);
	public final MainServiceConnection rerouteServiceConnection = new MainServiceConnection(this, 1);
	public final IntentEventReceiver intentEventReceiver = new IntentEventReceiver(this);
	public final HashMap iconCache = new HashMap<>();
	public boolean dialogShown = false;
	public SessionInfo sessionInfo = null;
	public final EntranceSurveyTask entranceSurveyTask = new EntranceSurveyTask(this);
	public int mapPickingMode = 0;
	public final WeighStationPrompt weighStationPrompt = new WeighStationPrompt(this);
	public RouteRequest routeRequest = null;
	public final ArrayList pendingPlaces = new ArrayList<>();

	/**
	 * Builds and opens a prefilled route error email. route, its start position and its end
	 * position must be non-null. speed and direction may be null.
	 */
	public static void sendRouteErrorEmail(Context context, String id, Route route, Vehicle vehicle, Float speed, Float direction) {
		String to = context.getString(R.string.email_address);
		String subject = TextFormatter.format("Route Error #", id);
		StringBuilder message = new StringBuilder();
		message.append(context.getString(R.string.describe_in_detail));
		message.append("\n\n\n");
		message.append(context.getString(R.string.routing_error_detected));
		message.append("\n\n\n");
		LatLon startLocation;
		LatLon endLocation;
		// The snapped end point is preferred when present, and the raw end location is used
		// otherwise. The start always uses its raw location.
		if (route.endPosition.snapped != null) {
			// Locale.US keeps '.' as the decimal separator on every device, e.g. "40.712800
			// -74.006000 41.878100 -87.629800".
			message.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n", route.startPosition.location.lat, route.startPosition.location.lon, route.endPosition.snapped.lat, route.endPosition.snapped.lon));
			startLocation = route.startPosition.location;
			endLocation = route.endPosition.snapped;
			message.append("A: ").append(GeoMath.formatCoordinate(startLocation.lat)).append(", ").append(GeoMath.formatCoordinate(startLocation.lon)).append("\n");
			message.append("B: ").append(GeoMath.formatCoordinate(endLocation.lat)).append(", ").append(GeoMath.formatCoordinate(endLocation.lon)).append("\n");
		} else {
			message.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n", route.startPosition.location.lat, route.startPosition.location.lon, route.endPosition.location.lat, route.endPosition.location.lon));
			startLocation = route.startPosition.location;
			endLocation = route.endPosition.location;
			message.append("A: ").append(GeoMath.formatCoordinate(startLocation.lat)).append(", ").append(GeoMath.formatCoordinate(startLocation.lon)).append("\n");
			message.append("B: ").append(GeoMath.formatCoordinate(endLocation.lat)).append(", ").append(GeoMath.formatCoordinate(endLocation.lon)).append("\n");
		}

		message.append("\n");

		// Via numbering starts at 0. Null entries are skipped without using up an index.
		int counter = 0;

		if (route.hasVia()) {
			StringBuilder viaBuffer = new StringBuilder();
			LatLon latLng;
			for (Object item : DesugarCollections.unmodifiableList(route.viaPlaces)) {
				GeoPlace geoPlace = (GeoPlace) item;
				if (geoPlace != null) {
					// Via points use the snapped position when present. Avoid points below always
					// use the raw location.
					if (geoPlace.snapped != null) {
						latLng = geoPlace.snapped;
						message.append(String.format(Locale.US, "%.6f %.6f ", latLng.lat, latLng.lon));
						viaBuffer.append("Via").append(counter).append(": ").append(GeoMath.formatCoordinate(latLng.lat)).append(", ").append(GeoMath.formatCoordinate(latLng.lon)).append("\n");
					} else {
						message.append(String.format(Locale.US, "%.6f %.6f ", geoPlace.location.lat, geoPlace.location.lon));
						latLng = geoPlace.location;
						viaBuffer.append("Via").append(counter).append(": ").append(GeoMath.formatCoordinate(latLng.lat)).append(", ").append(GeoMath.formatCoordinate(latLng.lon)).append("\n");
					}
					counter++;
				}
			}
			message.append("\n");
			message.append(viaBuffer).append("\n");
		}

		// The counter is reset so avoid points are numbered from 0 independently of via points.
		counter = 0;

		if (!route.avoidPlaces.isEmpty()) {
			StringBuilder avoidBuffer = new StringBuilder();
			LatLon latLng;
			for (Object item : DesugarCollections.unmodifiableList(route.avoidPlaces)) {
				GeoPlace geoPlace = (GeoPlace) item;
				if (geoPlace != null) {
					message.append(String.format(Locale.US, "%.6f %.6f ", geoPlace.location.lat, geoPlace.location.lon));
					latLng = geoPlace.location;
					avoidBuffer.append("Avoid").append(counter).append(": ").append(GeoMath.formatCoordinate(latLng.lat)).append(", ").append(GeoMath.formatCoordinate(latLng.lon)).append("\n");
					counter++;
				}
			}
			message.append("\n");
			message.append(avoidBuffer).append("\n");
		}
		
		// Cfg is 1 when tolls are minimised and 0 otherwise.
		message.append(String.format(Locale.US, "Type: %d, Cfg: %d\n", route.type, (route.minimizeTolls ? 1 : 0)));
		
		// Only these route types append vehicle data, and for them vehicle must be non-null. Other
		// types never touch vehicle.
		switch (route.type) {
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 22:
		case 23:
		case 24:
			final int distanceUnit = vehicle.getUnitSystem();
			int weight = vehicle.weight;
			int width = vehicle.width;
			int length = vehicle.length;
			int height = vehicle.height;
			// Unit system 2 stores dimensions in inches, so 162 in gives 13.5 ft, and the weight
			// is printed unconverted. Unit system 1 gives 411 cm ≈ 13.48 ft and 10000 kg ≈ 22046
			// lb. Any other unit system prints no dimensions or weight.
			if (distanceUnit == 2) {
				// inches to feet
				message.append(String.format("H: %s, L: %s, W: %s\n", GeoMath.formatNumber((double) height / 12), GeoMath.formatNumber((double) length / 12), GeoMath.formatNumber((double) width / 12)));
				message.append(String.format("Wt: %s\n", GeoMath.formatNumber(weight)));
			} else if (vehicle.getUnitSystem() == 1) {
				// centimetres to feet, kilograms to pounds
				message.append(String.format("H: %s, L: %s, W: %s\n", GeoMath.formatNumber(height * 0.0328084), GeoMath.formatNumber(length * 0.0328084), GeoMath.formatNumber(width * 0.0328084)));
				message.append(String.format("Wt: %s\n", GeoMath.formatNumber(weight * 2.20462)));
			}
			message.append("HazMat: ").append(vehicle.isHazmat()).append("\n");
			message.append("Axles: ").append(vehicle.axles).append("\n");
			message.append("Trailers: ").append(vehicle.trailers).append("\n");
			message.append("5thWheel: ").append((vehicle.fifthWheel ? 1 : 0)).append("\n");
			break;
		default:
			break;
		}

		// A null speed or direction prints "n/a" instead of failing.
		if (speed == null) {
			message.append("Spd: n/a\n");
		} else {
			// metres per second to miles per hour
			message.append(String.format("Spd: %s\n", GeoMath.formatNumber(speed.floatValue() * 2.23694)));
		}
		
		if (direction == null) {
			message.append("Dir: n/a\n");
		} else {
			// The heading is normalised before rounding, so the output is a whole number of
			// degrees.
			message.append("Dir: ").append(Math.round(GeoMath.normalizeHeading(direction.floatValue()))).append("\n");
		}

		message.append("\n");
		message.append(MapUtils.getAppVersion(context) + ", " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + ", " + Build.MODEL).append("\n");
		message.append(RouteManager.getInstance2().getDeviceHash("ttt")).append("\n\n");

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
		// The mailto selector limits the chooser to email apps. The recipient, subject and body
		// extras stay on the outer intent.
		emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));

		// Without any app that can handle the intent, a long toast is shown instead of crashing.
		try {
			context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client)));
		} catch (ActivityNotFoundException e) {
			MapUtils.showToastResource(context, R.string.no_email_client_installed, Toast.LENGTH_LONG);
		}
	}

	public static void updateLocationMarker(MainActivity activity, Location location) {
		Float localFloat = MapUtils.cachedZoom;
		Marker localMarker;
		LatLng mapCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
		if (activity.locationMarker != null) {
			// Rotation follows the bearing only for flat markers and only when the fix carries a
			// bearing.
			if (location.hasBearing() && activity.locationMarker.isFlat()) {
				activity.locationMarker.setRotation(location.getBearing());
			}

			if (!activity.locationMarker.isVisible()) {
				activity.locationMarker.setVisible(true);
			}

			// The info window is re-shown on every update.
			activity.locationMarker.showInfoWindow();
			
			// Operator precedence makes this (!inFollowMode && !network) || !animate. So the
			// marker jumps when animation is off, or when neither follow mode nor network holds.
			// Otherwise it slides there over 1100 ms with network, or 1000 ms without.
			if (!activity.inFollowMode && !Application.isNetworkAvailable() || !SettingsPrefs.shouldAnimateMap(activity)) {
				activity.locationMarker.setPosition(mapCoordinates);
			} else {
				localMarker = activity.locationMarker;
				int duration = Application.isNetworkAvailable() ? 1100 : 1000;
				LatLngEvaluator latLngEvaluator = new LatLngEvaluator();
				// Animates the marker's "position" property from its current point to the new one,
				// with LatLngEvaluator interpolating between the two.
				ObjectAnimator localObjectAnimator = ObjectAnimator.ofObject(localMarker, Property.of(Marker.class, LatLng.class, "position"), latLngEvaluator, new LatLng[]{mapCoordinates});
				localObjectAnimator.setDuration(duration);
				localObjectAnimator.start();
			}
		}

		// The accuracy circle is re-centred even when there is no location marker.
		Circle accuracyRadius = activity.accuracyRadius;
		if (accuracyRadius != null) {
			accuracyRadius.setCenter(mapCoordinates);
			if (location.hasAccuracy()) {
				float accuracy = location.getAccuracy();
				// NaN or negative accuracy leaves the old radius in place. It hides the circle
				// only when network is available, and otherwise leaves visibility unchanged.
				if (Float.isNaN(accuracy) || (accuracy < 0)) {
					if (Application.isNetworkAvailable() && activity.accuracyRadius.isVisible()) {
						activity.accuracyRadius.setVisible(false);
					}
				} else {
					activity.accuracyRadius.setRadius(Float.valueOf(accuracy).doubleValue());
					// The circle is hidden when accuracy is under 10 m, when network is available,
					// or when following at over 8 m/s (about 18 mph). Otherwise it is shown. The
					// isVisible checks skip redundant map calls.
					if ((accuracy < 10) || Application.isNetworkAvailable() || (activity.inFollowMode && location.hasSpeed() && (location.getSpeed() > 8.0f))) {
						if (activity.accuracyRadius.isVisible()) {
							activity.accuracyRadius.setVisible(false);
						}
					} else if (!activity.accuracyRadius.isVisible()) {
						activity.accuracyRadius.setVisible(true);
					}
				}
			} else if (Application.isNetworkAvailable() && activity.accuracyRadius.isVisible()) {
				activity.accuracyRadius.setVisible(false);
			}
		}
	}

	public static void startAnalyzeService(MainActivity activity, Context context) {
		// With no route or no last known location the call returns silently.
		if (RouteManager.getInstance2().hasRoute()) {
			Location location = Application.getLastLocation();
			if (location == null) return;
			
	    	boolean autoRemoveVia = SettingsPrefs.isAutoRemoveVia(context);
	    	Object lock = AnalyzeJobIntentService.LOCK;
	    	// The analysis is only enqueued while RouteJobIntentService is idle. A busy route
	    	// service means this call does nothing, and it is not retried here.
	    	if (RouteJobIntentService.isIdle()) {
				Context appContext = context.getApplicationContext();
				Intent intent = new Intent(appContext, AnalyzeJobIntentService.class);
				intent.setAction("com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.action.analyze_only");
				intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_location", location);
				intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via", autoRemoveVia);
				String preferenceKey = NavigationSettingsFragment.minRunDistance;
				boolean mileMarker = false;
				// A preference stored under this key with another type throws ClassCastException,
				// which falls back to false.
				try {
					mileMarker = MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
				} catch (ClassCastException ignored) {}
				intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker", mileMarker);
				// The same fixed job id is passed on every enqueue of this service.
				JobEnqueuer.enqueue(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
	    	}
    	}
	}

	public static void showStatusToast(MainActivity activity, boolean isChecked) {
		// The toast appears only while Application.placesReady is false. isChecked selects the
		// started or stopped text.
		if (!Application.placesReady) {
			Toast toast = new Toast(activity);
			View view = activity.getLayoutInflater().inflate(R.layout.toast_with_spinner, new LinearLayout(activity), false);
			toast.setView(view);
			((TextView)view.findViewById(android.R.id.message)).setText(isChecked ? R.string.navigation_mode_started : R.string.navigation_mode_stopped);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void showSubscriptionRequiredDialog(MainActivity activity, AccountInfo environment) {
		// The dialog is shown only for subscriptionStatus 0. "Trial" has no listener of its own,
		// and "View Account" hands off to DialogClickListener3.
		if(environment.subscriptionStatus == 0) {
			AlertDialogBuilder builder = new AlertDialogBuilder(activity);
			((AlertParams) builder.params).message = "A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.";
			builder.setPositiveButton("Trial", null);
			builder.setNegativeButton("View Account", new DialogClickListener3(activity, 2));
			Float localFloat = MapUtils.cachedZoom;
			MapUtils.showDialog(builder.create());
		}
	}

	/**
	 * Converts the zoom-dependent width to pixels by scaling with the route width setting and
	 * display density. For example, setting 1.5 × 6 dp × density 2.0 = 18 px.
	 */
	public final float getStrokePixels(float cameraZoom) {
		final float strokeDp = getRouteWidthForZoom(cameraZoom);
		return SettingsPrefs.getRouteWidth(this) * strokeDp * getResources().getDisplayMetrics().density;
	}

	/**
	 * Dash and gap are both 24 dp regardless of zoom. At density 3.0 each is 72 px.
	 */
	public final ArrayList getDashPattern() {
		Float localFloat = MapUtils.cachedZoom;
		float density = getResources().getDisplayMetrics().density;
		ArrayList list = new ArrayList<>(2);
		float strokePixels = density * 24.0F;
		list.add(new Dash(strokePixels));
		list.add(new Gap(strokePixels));
		return list;
	}

	/**
	 * The gap is 0.75 of the current stroke width, so dots sit closer together than one line
	 * width. A 16 px stroke gives a 12 px gap.
	 */
	public final ArrayList getDotPattern(float cameraZoom) {
		ArrayList list = new ArrayList<>(2);
		list.add(new Dot());
		float strokeDp = getRouteWidthForZoom(cameraZoom) * 0.75f;
		float gapPixels = SettingsPrefs.getRouteWidth(this) * strokeDp * getResources().getDisplayMetrics().density;
		list.add(new Gap(gapPixels));
		return list;
	}
}
