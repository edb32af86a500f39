package com.albetia.smarttruckroute4;

import app.billing.BaseActivity;
import app.billing.LoadingDialog;
import app.billing.MapListener;
import app.billing.PoiMarker;
import app.chatbot.MapUtils;
import app.chatbot.LatLngEvaluator;
import app.chatbot.MapMarker;
import app.chatbot.MapOverlayItem;
import app.chatbot.TimeConstants;
import app.core.MultiTypeHolder;
import app.core.PanelHelper;
import app.dialogs.BasicDialog;
import app.dialogs.SessionInfo;
import app.geocoder.GeocoderHelper;
import app.handler.DatePickerListener;
import app.intents.IntentFactory;
import app.location.LocationOverlayBinder;
import app.location.NamedLatLng;
import app.location.RouteBinder;
import app.location.SystemCompat;
import app.maplayers.FcmLayerListener;
import app.maplayers.LayerConstants;
import app.maplayers.WeatherLayerListener;
import app.route.AccountInfo;
import app.route.Placemark;
import app.route.RouteManager;
import app.route.RouteRequest;
import app.route.RouteSegment;
import app.settings.DialogDismissListener;
import app.settings.NavSettingsFragment;
import app.settings.NavigationSettingsFragment;
import app.settings.RoutePreferencesFragment;
import app.settings.SettingsPrefs;
import app.settings.VehicleSettingsFragment;
import app.solar.SunEvent;
import app.storage.GeoMath;
import app.ui.ActivityHost;
import app.ui.CameraBearingCallback;
import app.ui.DelayedMapAction;
import app.ui.DelayedTaskRunnable;
import app.ui.DialogClickHandler2;
import app.ui.DialogClickListener3;
import app.ui.EntranceSurveyTask;
import app.ui.IntentEventReceiver;
import app.ui.MainActivityCallback;
import app.ui.MainActivityClickListener;
import app.ui.MainCancelListener;
import app.ui.MainServiceConnection;
import app.ui.MainClickListener;
import app.ui.LongPressListener;
import app.ui.MainLoaderCallbacks;
import app.ui.MapLayoutListener;
import app.ui.MapScaleListener;
import app.ui.NavPanelClickListener2;
import app.ui.NavPanelRunnable2;
import app.ui.PollingRunnable;
import app.ui.VoiceWarningDismissListener;
import app.ui.WeighStationPrompt;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.Rational;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.ui.IconGenerator;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;
import com.albetia.smarttruckroute4.workers.MapShapesWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main map screen. Its fields are public because static helpers such as updateLocationMarker read
 * and write them directly.
 *
 * Main activity.
 *
 * The main screen, the map view with navigation pane.
 *
 * Owns the map, markers and navigation panel. Turns stored activity results and deep-link intents
 * into map selection, search and routing requests.
 *
 * Main map activity.
 *
 * Main map screen: owns the Google map, the route polylines and markers, and the
 * navigation/overview mode switch. Most fields are written from several callbacks, so read every
 * use before changing one.
 *
 * Main map screen. It owns the map markers, the nav panel actions, the bound location and
 * auxiliary services, and the activity launchers, and releases all of them in onDestroy.
 *
 * Main map screen. It keeps display, alert and routing settings in fields that are refreshed from
 * preferences on every resume. It recalculates the route when those settings no longer match the
 * current route.
 *
 * The main activity of the application. It hosts the map and its route markers.
 *
 * Map overlays of the route: route, stop line, via route and connector polylines,
 * place markers and the dash and width settings they use.
 */
public class MainActivity extends BaseActivity implements GeocoderHelper, MapListener,
        FcmLayerListener, WeatherLayerListener, NavPanelClickListener2, ActivityHost {
	public static boolean defaultFlagEnabled = true;
	/**
	 * This is 5000 ms.
	 */
	public static final long locationIntervalMillis = TimeUnit.SECONDS.toMillis(5L);
    /**
     * The Google Maps map.
     */
    // map
    /**
     * The Google map view.
     */
    // Google map
	public GoogleMap googleMap;
	public Vehicle vehicle;
	public boolean autoZoomEnabled;
	public Marker locationMarker;
	public Bundle mapPreviewArgs;
	public boolean circlesVisible;
	public Marker destinationMarker;
    /** Bundle for returning a selected itinerary back to {@link ItinerariesActivity}. */
	public Bundle itineraryBundle;
	public boolean autoZoomLess;
    /**
     * Place Marker, for showing a selected (or current) place.
     */
    /**
     * placeMarker and destinationMarker must both be set before a map click has any effect;
     * onMapClicked returns early while either is null.
     */
	public Marker placeMarker;
	public long lastLocationTime;
	public boolean autoZoomMore;
	public Circle accuracyRadius;
    /** Whether the markers drawn with icon 2131230906 are always shown. */
	public boolean alertsEnabled;
    // Route graphics
	public Polyline routePolyline;
	public boolean nightMode;
	public Polyline routeShadowPolyline;
	public long lastActionTime;
	public boolean terrainEnabled;
	public Polyline altRoutePolyline;
	public boolean navPanelVisible;
    public boolean satelliteEnabled = false;
	public Polyline dashedPolyline;
	public boolean fullScreen;
	public int routeIndex;
    /**
     * Holder of the markers and overlays of this activity.
     */
	public MultiTypeHolder markerRegistry; // tappable map overlay items
	public boolean dashedRoute;
    /** Map overlay scale display. */
	public MapScaleView mapScaleView;
	public boolean avoidFerries;
	public NavPanelFragment navPanelFragment;
	public boolean mapReady;
    // info and side panels
	public InfocardFragment infocardFragment;
    public boolean cameraMoving;
	public View infoPanelView;
	public GeoPlace mapPickedPlace;
    /** Bundle for returning a selected place back to {@link ViaActivity}. */
	public Bundle viaBundle;
	public TextView addressTextView;
    /** Screen size. */
	public Point screenSize;
	public TextView distanceTextView;
	public int themeMode;
	public TextView etaTextView;
	public View progressView;
    /** Time of the last zoom change. */
	public long lastUpdateTime;
	public TextView bannerTextView;
    /**
     * Current place displayed on the infocard view.
     */
	public GeoPlace selectedPlace;
	public boolean serviceBound;
    /** The banner panel displayed on top. */
	public View bannerView;
	public boolean resumed;
	public ImageView bannerIcon;
	public long lastMarkerId;
	public NamedLatLng pendingRouteInfo;
	public boolean pendingZoom;
    // street view preview
	public GeoPlace nextPlace;
    /**
     * The list of places where the current place was chosen from.
     */
	public List placeList;
	public boolean routeShown;
    /** View with the results list. */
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
	public ActionBarDrawerToggle drawerToggle;
	public NavigationView navigationView;
	public View headerView;
	public View footerView;
	public ActivityResultLauncher locationPermissionLauncher;
	public TextView headerTitleView;
	public LocationOverlayBinder routeCalculator;
	public ActivityResultLauncher contactPickerLauncher;
	public TextView headerSubtitleView;
	public RouteBinder mapTaskRunner;
	public ActivityResultLauncher addressPickerLauncher;
    /** Loading view. */
	public View actionView;
	public AppUpdateManager fusedLocationClient;
	public ActivityResultLauncher viaPickerLauncher;
	public ImageView mapTypeIcon;
    /** Main app handler. */
	public Handler handler6;
	public ActivityResultLauncher itineraryLauncher;
	public View contentView;
	public ActivityResultLauncher loginLauncher;
	public View bottomBarView;
	public ActivityResultLauncher dataLauncher;
	public View peekBar;
	public ActivityResultLauncher cameraLauncher;
	public View placesButtonView;
	public AlertDialog activeDialog;
	public ActivityResultLauncher mapPreviewLauncher;
	public View errorView;
	public ActivityResultLauncher disclaimerLauncher;
	public LoadingDialog progressDialog;
	public ActivityResultLauncher mapTypeLauncher;
	public TextView speedLabel;
	public ActivityResultLauncher viaLauncher;
	public TextView distanceLabel;
	public ActivityResultLauncher settingsLauncher;
	public View etaDisplayView;
	public ActivityResultLauncher vehicleLauncher;
	public TextView headingTextView;
	public String pendingAddress;
	public ActivityResultLauncher accountLauncher;
	public View routeDetailView;
	public ActivityResultLauncher searchLauncher;
    public ActivityResultLauncher entrancesLauncher;
	public LayerConstants mapController;
	public Route currentRoute;
    public final SparseArray markerDataMap;
    /** Zoom level of the previous camera change; -1 before the first one. */
    /**
     * -1 means no zoom has been recorded yet, and the POI toggle resets it to this value.
     */
    /**
     * -1 means no value yet; zoomToRoute resets it to -1. It feeds the stroke width and dash
     * patterns in updatePolylineStyles.
     */
    /**
     * -1 means no bearing is known yet. Setting it back to -1 forces the next camera bearing to
     * count as new.
     */
    /**
     * Starts at -1 and is passed as the zoom argument of the width and dash helpers. With
     * navigation on, that gives the narrowest width, 4.
     */
    public float lastCameraBearing;
	public boolean userLocated = false;
	public double poiWarningDistance = 11265.0;
    /**
     * The traffic toggle searches this list for the polyline tagged "stopline".
     */
    /**
     * Polylines tagged "stopline" get a dash pattern and all others a dot pattern; see
     * updatePolylineStyles.
     */
	/**
	 * Collects the dotted stop-connector polylines drawn by drawRouteMarkers.
	 */
    /**
     * Holds the lines tagged "stopline". They are removed and the list emptied in redrawRoute.
     */
	public final ArrayList<Polyline> stopPolylines = new ArrayList<>();
    public boolean inFollowMode;
	public boolean navigationStarted = false;
	public boolean dataLoaded = false;
	public boolean alarmScheduled = false;
	public boolean receiverRegistered = false;
	public boolean infocardShown = false;
	public boolean layersLoaded = false;
	public Cursor pendingReportsCursor = null;
    public final DelayedTaskRunnable cameraRunnable;
	public boolean routeRequested = false;
	public final Messenger handlerMessenger = new Messenger(new DatePickerListener(this, Looper.getMainLooper(), 2));
	public boolean analyzeQueued = false;
	public final DelayedTaskRunnable ttsInitRunnable = new DelayedTaskRunnable(this, 0);
    public final DelayedTaskRunnable hideCircleInfoTask;
    /**
     * Index 0 connection; the route service below is only touched while this one is bound.
     */
    public final MainServiceConnection bindConnection;
    /**
     * While bound, mapTaskRunner.service is read in resumeMapPicking.
     */
    public final MainServiceConnection routeServiceConnection;
    public final IntentEventReceiver serviceReceiver;
    /** Marker icons, keyed by marker name. */
	/**
	 * Shared bitmap cache for hour labels and turn icons, both keyed by string.
	 */
    /**
     * Keyed by the place's info string. Cleared only when redrawRoute is called with
     * emphasize_leg.
     */
	public final HashMap iconCache = new HashMap<>();
	public boolean dialogShown = false;
	public SessionInfo sessionInfo = null;
	public final EntranceSurveyTask entranceSurveyTask = new EntranceSurveyTask(this);
    /**
     * Zero means not picking. resumeMapPicking sets 1 to 3 to choose the prompt text.
     */
	// 0 while no place is being picked on the map
    /**
     * Any non-zero value makes applyNavigationMode a no-op and trims the side menu in
     * updateOptionsMenu.
     */
    /**
     * 0 is the starting picking mode. It is saved and restored with the instance state.
     */
	public int mapPickingMode = 0;
    /** Cycle mode of the map shapes: 0 commercial truck, 1 commercial trailer, 2 off. */
    public int cycleMode;
	public final WeighStationPrompt weighStationPrompt = new WeighStationPrompt(this);
	public RouteRequest routeRequest = null;
	public final ArrayList pendingPlaces = new ArrayList<>();
    public boolean mainHeaderShown;
    /**
     * Time in epoch milliseconds of the next day/night check, written only by scheduleSunEvent.
     */
    public long nextSunEventTime;
    public boolean mapInitialized;
    public boolean layersDirty;
    public boolean pendingResume;
    public boolean instructionsVisible;
    public boolean routeRestored;
    public View headerView2;
    public Bundle savedBundle;
    public int defaultStatusBarColor;
    public ActivityResultLauncher resultLauncher;
    public View subHeader;
    public View infocardView;
    public TextView distanceValueTextView;
    public TextView distanceLabel2;
    public ActivityResultLauncher placeLauncher;
    public boolean awaitingLocationPermission = false;
    /** While set, the map padding is not updated. */
    public boolean       mapPaddingLocked;
    /** Visibility of the markers drawn with icon 2131231179. */
    public boolean       iconMarkersVisible;
    public int           pendingAction;
    public boolean mapLoaded = false;
    public boolean       firstLayoutDone;
    /**
     * ActivityResult extras.
     */
    public Bundle        activityResultBundle;
    /** Retry counter. */
    public int           retryCount;
    /** Whether the POI markers may be shown. */
    public boolean       poiLayerEnabled = false;
    public View          bottomBarView2;
    public ActivityResultLauncher overlayPermissionLauncher;
    public TextView      distanceText;
    public ActivityResultLauncher errorDialog;
    public boolean alertShown;
    /** Asks the user to change the location settings (the location service's event 22); its result is request 256. */
    public final ActivityResultLauncher locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new MainActivityCallback(this, 15));
    public boolean       overlayPermissionPending = false;
    public boolean       overlayPromptShown = false;
    public boolean       voiceStarted = false;
    public boolean       voiceGuidanceEnabled = false;
    public boolean departed = false;
    public long startTime;
    public int busyCount = 0; // non-zero while marker taps are to be ignored
    public boolean exitPending;
    public ImageView streetViewImage;
    public View adPanel;
    public boolean unlockAnimation;
    public boolean poiStyleEnabled;
    public int mapMode;
    public Bundle savedState;
    public boolean stateRestored;
    public boolean highWindsAlongRoute;
    public TextView statusText;
    public View panelView;
    public ActivityResultLauncher routeDetailsLauncher;
    public TextView infoText;
    public View hintView;
    public boolean zoomTracking = false;
    public boolean initialized = false;
    public final ArrayList tripPolylines = new ArrayList<>();
    public int cameraPaddingTop;
    public int cameraPaddingBottom;
    public boolean routePending = false;
	public ActivityResultLauncher confirmDialog;
	public ActivityResultLauncher promoDialog;
	public boolean wasRestored = false;
	public boolean appSettingsOpened = false;
    public boolean flagB;
    public boolean trackingMode;
	public boolean closeToNextStep = false;
    public int counterK;
    public TextView destinationText;
    public TextView poiButtonLabel;
    public View bottomPanelView;
    public TextView secondaryLabel;
    public boolean isMapDark = false;
    public boolean pendingOpenMessages;
    public int counter;
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher favoritesLauncher;
    public ActivityResultLauncher shortcutLauncher;
    public boolean initialStateHandled;
    public BasicDialog pendingReportsDialog;
    public boolean audioAlertsEnabled;
    public boolean navigationButtonShown;
    public boolean trafficEnabled;
    public boolean mileMarkersShown;
    public boolean paused;
    public boolean roadSignsShown;
    public boolean roadWarningsShown;
    public boolean layerRefreshPending;
    public boolean highWindAlerts;
    public int minimumWindSpeedAlert;
    public int minimumWindGustAlert;
    public boolean started;
    public View layerLegendView;
    public ActivityResultLauncher ttsCheckLauncher;
    public View navigationButton;
    public ActivityResultLauncher contactsLauncher;
    public AlertDialog navigationHandler;
    public TextView messageView;
    public ActivityResultLauncher mapPickerLauncher;
    public boolean speedLimitChangesShown = false;
    public boolean overlayPermissionPrompted = false;
    public boolean hasPendingReports = false;
    public boolean closeRequested = false;
    public boolean ttsCheckRequested = false;
    public boolean stateFlag = false;
	public boolean immersiveMode;
	public boolean flagJ;
	public boolean flagM;
	public boolean hourMarkersVisible;
	public View pendingReportsView;
	public TextView pendingReportsText;
	public View topPanelView;
	public ActivityResultLauncher routeLauncher;
	public ActivityResultLauncher reportLauncher;
	public ActivityResultLauncher historyLauncher;
	public boolean flagF1 = false;
	public boolean flagI1 = false;
	public boolean cursorLoaded = false;
	public boolean pendingReportWarningShown = false;
	public boolean flagT1 = false;
	public boolean flagV1 = false;
	public boolean locationDialogShown = false;
    public ActivityResultLauncher menuLauncher;
    public boolean auxFlag = false;
    public RouteSegment lastRouteState = null;
    public boolean tiltMode, resetTilt = false;

    public MainActivity() {
        markerDataMap = new SparseArray();
        // -1 marks the camera bearing as unset. The route-overview action resets it to the same
        // value before it animates the camera.
        lastCameraBearing = -1f;
        inFollowMode = false;
        initialStateHandled = false;
        alertShown = false;
        // The two delayed runnables and the two service connections share a class and differ only
        // by the integer tag passed here.
        cameraRunnable = new DelayedTaskRunnable(this, 2);
        cameraMoving = false;
        hideCircleInfoTask = new DelayedTaskRunnable(this, 1);
        bindConnection =  new MainServiceConnection(this, 0);
        routeServiceConnection = new MainServiceConnection(this, 1);
        serviceReceiver = new IntentEventReceiver(this);
        pendingReportsDialog = null;
    }

	/**
	 * Builds and opens a prefilled route error email. route, its start position and its end
	 * position must be non-null. speed and direction may be null.
	 */
	public static void sendRouteErrorEmail(Context context, String id, Route route, Vehicle vehicle, Float speed, Float direction) {
		String to = context.getString(R.string.email_address);
		String subject = "Route Error #" + id;
		StringBuilder message = new StringBuilder();
		message.append(context.getString(R.string.describe_in_detail));
		message.append("\n\n\n");
		message.append(context.getString(R.string.routing_error_detected));
		message.append("\n\n\n");
		LatLon startLocation;
		LatLon endLocation;
		// The snapped end point is preferred when present, and the raw end location is used
		// otherwise. The start always uses its raw location.
		if (route.endPosition.roadLatLon != null) {
			// Locale.US keeps '.' as the decimal separator on every device, e.g. "40.712800
			// -74.006000 41.878100 -87.629800".
			message.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n", route.startPosition.latLon.lat, route.startPosition.latLon.lon, route.endPosition.roadLatLon.lat, route.endPosition.roadLatLon.lon));
			startLocation = route.startPosition.latLon;
			endLocation = route.endPosition.roadLatLon;
			message.append("A: ").append(GeoMath.formatCoordinate(startLocation.lat)).append(", ").append(GeoMath.formatCoordinate(startLocation.lon)).append("\n");
			message.append("B: ").append(GeoMath.formatCoordinate(endLocation.lat)).append(", ").append(GeoMath.formatCoordinate(endLocation.lon)).append("\n");
		} else {
			message.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n", route.startPosition.latLon.lat, route.startPosition.latLon.lon, route.endPosition.latLon.lat, route.endPosition.latLon.lon));
			startLocation = route.startPosition.latLon;
			endLocation = route.endPosition.latLon;
			message.append("A: ").append(GeoMath.formatCoordinate(startLocation.lat)).append(", ").append(GeoMath.formatCoordinate(startLocation.lon)).append("\n");
			message.append("B: ").append(GeoMath.formatCoordinate(endLocation.lat)).append(", ").append(GeoMath.formatCoordinate(endLocation.lon)).append("\n");
		}

		message.append("\n");

		// Via numbering starts at 0. Null entries are skipped without using up an index.
		int counter = 0;

		if (route.hasVia()) {
			StringBuilder viaBuffer = new StringBuilder();
			LatLon latLng;
			for (Object item : Collections.unmodifiableList(route.viaPlaces)) {
				GeoPlace geoPlace = (GeoPlace) item;
				if (geoPlace != null) {
					// Via points use the snapped position when present. Avoid points below always
					// use the raw location.
					if (geoPlace.roadLatLon != null) {
						latLng = geoPlace.roadLatLon;
						message.append(String.format(Locale.US, "%.6f %.6f ", latLng.lat, latLng.lon));
						viaBuffer.append("Via").append(counter).append(": ").append(GeoMath.formatCoordinate(latLng.lat)).append(", ").append(GeoMath.formatCoordinate(latLng.lon)).append("\n");
					} else {
						message.append(String.format(Locale.US, "%.6f %.6f ", geoPlace.latLon.lat, geoPlace.latLon.lon));
						latLng = geoPlace.latLon;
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
			for (Object item : Collections.unmodifiableList(route.avoidPlaces)) {
				GeoPlace geoPlace = (GeoPlace) item;
				if (geoPlace != null) {
					message.append(String.format(Locale.US, "%.6f %.6f ", geoPlace.latLon.lat, geoPlace.latLon.lon));
					latLng = geoPlace.latLon;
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
			message.append("Dir: ").append(Math.round(GeoMath.normalizeBearing(direction.floatValue()))).append("\n");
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
			
			// Operator precedence makes this (!inFollowMode && !navigating) || !animate. So the
			// marker jumps when animation is off, or when neither follow mode nor navigation holds.
			// Otherwise it slides there over 1100 ms while navigating, or 1000 ms without.
			if (!activity.inFollowMode && !Application.isNavigating() || !SettingsPrefs.isSmoothMap(activity)) {
				activity.locationMarker.setPosition(mapCoordinates);
			} else {
				localMarker = activity.locationMarker;
				int duration = Application.isNavigating() ? 1100 : 1000;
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
				// only while navigating, and otherwise leaves visibility unchanged.
				if (Float.isNaN(accuracy) || (accuracy < 0)) {
					if (Application.isNavigating() && activity.accuracyRadius.isVisible()) {
						activity.accuracyRadius.setVisible(false);
					}
				} else {
					activity.accuracyRadius.setRadius(Float.valueOf(accuracy).doubleValue());
					// The circle is hidden when accuracy is under 10 m, while navigating,
					// or when following at over 8 m/s (about 18 mph). Otherwise it is shown. The
					// isVisible checks skip redundant map calls.
					if ((accuracy < 10) || Application.isNavigating() || (activity.inFollowMode && location.hasSpeed() && (location.getSpeed() > 8.0f))) {
						if (activity.accuracyRadius.isVisible()) {
							activity.accuracyRadius.setVisible(false);
						}
					} else if (!activity.accuracyRadius.isVisible()) {
						activity.accuracyRadius.setVisible(true);
					}
				}
			} else if (Application.isNavigating() && activity.accuracyRadius.isVisible()) {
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
	    	Object lock = AnalyzeJobIntentService.busy;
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
				JobIntentService.enqueueWork(appContext, AnalyzeJobIntentService.class, 2147469647, intent);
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
		if(environment.status == 0) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
			builder.setMessage("A subscription is required to create a route.\nTap 'View Account' to restore/transfer a previously paid subscription or to view available plans for purchase.\nTap 'Trial' to start your 2-day trial when you create a route.");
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

    /**
     * Returns -1 when the map or a last location is missing, and 1 when the URI is unusable.
     * Returns 0 when a route is enqueued or geocoding is deferred, and 2 when only the destination
     * is shown as a place.
     */
    public final int handleIntentUri(Uri uri) {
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
                GeocoderJobIntentService.startGetFromUri(this, uri, last);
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
                    vehicle = Vehicle.preset(0);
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
                        GeocoderJobIntentService.startGetFromUri(this, uri, last);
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
                        GeocoderJobIntentService.startGetFromUri(this, uri, last);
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
                        GeocoderJobIntentService.startGetFromUri(this, uri, last);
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

            boolean dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
            routeBuilder.dropAvoidPoints = dropAvoidPoints;
            boolean showAlternate = SettingsPrefs.isShowAlternateRoute(this);
            routeBuilder.showAlternate = showAlternate;

            routeBuilder.maxSpeed = MapUtils.getSignedOffset(this);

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
                    IntentFactory.putIntPref(type, MapUtils.getPreferences(this).edit(), "PREFS_ROUTE_TYPE");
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
        infocardFragment.resetCard();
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
            supportActionBar.hide();
        }

        // In landscape, padding goes into the first slot using the screen width. In portrait, it
        // goes into the second slot using the height.
        if (screenSize.x > screenSize.y) {
            setMapPadding(screenSize.x, 0, 0, 0);
        } else {
            setMapPadding(0, screenSize.y, 0, 0);
        }

        MapUtils.fadeOut(bannerView);

        LatLng latLng = MapUtils.toLatLng(endPosition.latLon);

        placeMarker.setPosition(latLng);
        destinationMarker.setPosition(latLng);

        MapUtils.moveCameraTo(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -1.0F, false, false);

        if (!infocardFragment.isVisible()) {
            // An IllegalStateException from the transaction is swallowed. The card then stays
            // hidden, but the method still returns 2.
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                ft.show(infocardFragment);
                ft.commit();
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
            menu.setGroupVisible(R.id.menu_route_ops, true);

            // Each call receives the item from the inner call, ending at the high-winds item. Its
            // checked state mirrors the saved high-winds setting.
            MenuItem highwindsItem = IntentFactory.findMenuItem(this, R.id.nav_high_winds,
                    IntentFactory.findMenuItem(this, R.id.nav_winds,
                    IntentFactory.findMenuItem(this, R.id.nav_alerts,
                    IntentFactory.findMenuItem(this, R.id.nav_warnings, menu.findItem(R.id.nav_warnings), menu,
                    R.id.nav_alerts), menu, R.id.nav_winds), menu, R.id.nav_high_winds), menu, R.id.nav_high_winds);
            highwindsItem.setChecked(SettingsPrefs.isHighWindsAlongRoute(this));

            MenuItem osmItem = menu.findItem(R.id.nav_osm);
            osmItem.setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_osm));
            return;
        }

        menu.setGroupVisible(R.id.menu_route_ops, false);
        infocardView.setVisibility(View.GONE);
        headerView2.setVisibility(View.GONE);

        // Clear the Weather.gov data for route and map
        Context applicationContext = getApplicationContext();
        // JobIntentService needs one job ID used consistently for all work of a given service
        // class, so this ID has to match other enqueues to WeatherGovJobIntentService.
        JobIntentService.enqueueWork(applicationContext, WeatherGovJobIntentService.class, 2147478647,
                IntentFactory.create(applicationContext, WeatherGovJobIntentService.class,
                "com.albetia.smarttruckroute4.services.broadcast.weathergov_intent_service.action.query_clear_weather_for_route_and_map"));
    }

    /**
     * Does nothing when pickingMode is 0 or the activity is gone. Modes 1 to 3 set a prompt, and
     * other non-zero modes keep the current address text.
     */
    public final void resumeMapPicking(GeoPlace place, int pickingMode) {
        if (!MapUtils.isActivityGone(this)) {

            if (pickingMode != 0) {
                mapPickedPlace = place;
                mapPickingMode = pickingMode;
                this.inFollowMode = false;
                subHeader.setVisibility(View.GONE);
                closeInfoCard();
                // The flag is read before it is cleared here. The marker icon update below then
                // sees the cleared value whenever this branch ran.
                boolean wasNavigating = Application.isNavigating();
                // Resets the cached zoom and last action time, so the picking map starts without
                // them.
                MapUtils.cachedZoom = null;
                lastActionTime = 0L;
                if (wasNavigating) {
                    Application.setNavigating(false);
                    setMapPadding(0, 0, 0, 0);
                    boolean dim = MapUtils.getPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                    getWindow().setStatusBarColor(dim ? ContextCompat.getColor(this, 2131099712) : defaultStatusBarColor);
                    navigationView.getHeaderView(0).setBackgroundResource(2131231218);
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
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                        ft.hide(navPanelFragment);
                        ft.commitAllowingStateLoss();
                    } catch (IllegalStateException ignore) {
                        // ignore
                    }
                    TextToSpeechService.speak(this, null, 0);
                    // The service fields are touched only while the connection reports it bound.
                    // overlayParams is cleared even when no overlay view exists.
                    if (routeServiceConnection.bound) {
                        // Take the bound route update service out of the foreground and remove its overlay
                        RouteUpdateService service = mapTaskRunner.service;
                        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.stopReceiver);
                        // Leaves the foreground and resets the flag, so a later pass does not stop
                        // it twice.
                        if (service.foregroundStarted) {
                            service.stopForeground(true);
                            service.foregroundStarted = false;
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
                        supportActionBar.hide();
                    }
                }
                distanceValueTextView.setVisibility(View.VISIBLE);
                distanceLabel2.setVisibility(View.VISIBLE);
                headerView2.setVisibility(View.GONE);
                infoPanelView.setVisibility(View.GONE);
                headerView.setVisibility(mainHeaderShown ? View.VISIBLE : View.GONE);
                infocardView.setVisibility(View.GONE);
                MapUtils.updateMarkerIcon(this, locationMarker, Application.isNavigating());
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

                detailView.setVisibility(View.VISIBLE);
                updateOptionsMenu();
            }
        }
    }

    public final boolean getCameraOffset() {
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
        PanelHelper location = new PanelHelper(latitude, longitude);
        TimeZone tz = cal.getTimeZone();
        PanelHelper calculator = new PanelHelper(1, location, tz);
        SunEvent zenith = SunEvent.HORIZON;
        Calendar officialSunrise = PanelHelper.hoursToCalendar(calculator.computeSunTime(zenith, cal, true), cal);
        Calendar officialSunset = PanelHelper.hoursToCalendar(calculator.computeSunTime(zenith, cal, false), cal);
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

    public final void onLocationPermissionDenied() {
        // The flag stays set while the dialog is shown. It is cleared at once only when fine
        // location is already granted.
        awaitingLocationPermission = true;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setCancelable(false);

        // The dialog builder is created before this check, and is simply dropped when permission
        // is already granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            awaitingLocationPermission = false;
            return;
        } // else
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Never ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
            builder.setMessage(2131952471);
            builder.setNegativeButton(2131951821, new MainActivityClickListener(this, 13));
            builder.setPositiveButton(2131951830, new MainActivityClickListener(this, 14));
        } else {
            builder.setMessage(2131952472);
            builder.setNegativeButton(2131951821, new MainActivityClickListener(this, 15));
            builder.setPositiveButton(2131951830, new MainActivityClickListener(this, 16));
        }
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so one of the two buttons must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        MapUtils.showDialog(dialog);
    }

    /** Handles the result of an activity started by this activity. */
    public final void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the activity is gone nothing is touched, so a result bundle stored by an earlier
        // call stays as it was.
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        // Every delivered result drops the stored one first, so only the latest deferred result
        // survives, and even an ignored request code clears it.
        if (activityResultBundle != null) {
            activityResultBundle.clear();
            activityResultBundle = null;
        }

        switch (requestCode) {
            case 240: {
                // restart the activity shortly
                final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // Relaunches the activity 500 ms later on the wall clock, in a fresh task.
                    // FLAG_CANCEL_CURRENT replaces any pending intent with request code 123456,
                    // and FLAG_IMMUTABLE is the mutability flag newer Android requires. Without an
                    // alarm service nothing is scheduled and the result is simply consumed.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L,
                            PendingIntent.getActivity(getApplicationContext(), 123456,
                                    new Intent(getApplicationContext(), MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                return;
            }
            case 241:
                // Only RESULT_OK restarts the location request; any other result is dropped.
                if (resultCode == RESULT_OK && routeCalculator != null) {
                    routeCalculator.resetLocationRequest();
                }
                return;
            case 242: {
                // Compares with 1, not RESULT_OK (which is -1). Music-stream volume keys are set
                // before voice initialization is posted, and with no handler nothing is posted.
                if (resultCode == 1) {
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    if (handler6 != null) {
                        handler6.post(ttsInitRunnable);
                    }
                    return;
                }
                // Any other result turns voice guidance off before the user is asked what to do.
                voiceGuidanceEnabled = false;

                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(2131953344);
                builder.setPositiveButton(2131951789, new MainActivityClickListener(this, 19));
                builder.setNegativeButton(android.R.string.cancel, new MainActivityClickListener(this, 20));

                MapUtils.showDialog(builder.create());
                return;
            }
            // These results are only recorded here, as request code, result code and data under
            // fixed keys, and are handled later from the stored bundle.
            case 243:
            case 244:
            case 246:
            case 248:
            case 250:
            case 251:
            case 254:
            case 272:
            case 273:
                // kept for handling later in the lifecycle
                activityResultBundle = new Bundle();
                activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", requestCode);
                activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", resultCode);
                activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", data);
                return;
            case 256: {
                // alertShown is reset only when the location settings came back OK.
                if (resultCode == RESULT_OK) {
                    // all location settings satisfied
                    alertShown = false;
                    if (routeCalculator != null) {
                        routeCalculator.resetLocationRequest();
                    }
                    return;
                }
                // On failure the dialog is non-cancelable, so the user must pick one of the two
                // buttons.
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setCancelable(false);
                builder.setMessage(2131952470);
                builder.setNegativeButton(2131951821, new MainActivityClickListener(this, 17));
                builder.setPositiveButton(2131951830, new MainActivityClickListener(this, 18));
                final AlertDialog dialog = builder.create();
                // Together with cancelable=false, neither the back key nor an outside tap can
                // dismiss the dialog.
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            // The result code is not used; the overlay permission is read directly. Requests 257
            // and 258 differ only in the message, the positive label and the listener codes.
            case 257: {
                // Draw over other's permission
                if (Settings.canDrawOverlays(this)) {
                    overlayPermissionPending = false;
                    return;
                }
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setCancelable(false);
                builder.setMessage(2131952474);
                builder.setNeutralButton(2131951820, new MainActivityClickListener(this, 21));
                builder.setPositiveButton(2131951778, new MainActivityClickListener(this, 22));
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            // Same flow as 257 with another message, positive label and listener codes.
            case 258: {
                // Draw over other's permission
                if (Settings.canDrawOverlays(this)) {
                    overlayPermissionPending = false;
                    return;
                }
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setCancelable(false);
                builder.setMessage(2131952475);
                builder.setNeutralButton(2131951820, new MainActivityClickListener(this, 23));
                builder.setPositiveButton(2131951779, new MainActivityClickListener(this, 24));

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(dialog);
                return;
            }
            case 264:
                // RESULT_OK needs nothing. A cancel and any other code each get their own message,
                // and both offer a button that opens Google Play.
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        final MaterialAlertDialogBuilder builderCanceled = new MaterialAlertDialogBuilder(this);
                        builderCanceled.setMessage("The update was cancelled.\nYou can manually install the update from Google Play later.");
                        builderCanceled.setPositiveButton(android.R.string.ok, null);
                        builderCanceled.setNeutralButton("Open Google Play", new MainActivityClickListener(this, 25));
                        MapUtils.showDialog(builderCanceled.create());
                        break;
                    default:
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setMessage("There was a problem installing the update.\nPlease try again later or you can manually install the update from Google Play.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNeutralButton("Open Google Play", new MainActivityClickListener(this, 26));
                        MapUtils.showDialog(builder.create());
                }
                return;
            case 274:
                // The poi id arrives as a string extra. A missing, empty or non-numeric value is
                // dropped silently and no query is started.
                if (resultCode == RESULT_OK) {
                    // query the requested poi
                    if (data != null && data
                            .hasExtra("com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id")) {
                        final String strPoiId = data.getStringExtra("com.albetia.smarttruckroute4.ReviewsFragment.extra.poi_id");
                        if (!TextUtils.isEmpty(strPoiId)) {
                            try {
                                final long poiId = Long.parseLong(strPoiId);
                                PoiJobIntentService.startQueryPoi(this, poiId, true);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
                return;
            // Unknown request codes are ignored, but any stored result bundle has already been
            // cleared above.
            default:
                return;
        }
    }

    /** Updates the map padding, according to available space. */
    public final void updateMapPadding() {
        // Padding is only recomputed while unlocked and while Application.isNavigating()
        // returns true.
        if (mapPaddingLocked || !Application.isNavigating()) {
            return;
        }

        // Before the screen size is known, the update is retried once after 1 s. Without a handler
        // there is no retry.
        if (screenSize == null) {
            if (handler6 != null) {
                handler6.postDelayed(new NavPanelRunnable2(this, 1), 1000L);
            }

            return;
        }

        final NavPanelFragment navPanelFragment = this.navPanelFragment;

        // Bottom padding comes from lastStateFlag only while the header bar is visible. A hidden
        // header, or a zero flag, takes the branch below.
        int paddingBottom;
        if (navPanelFragment.headerBar.getVisibility() != View.VISIBLE) {
            paddingBottom = 0;
        } else {
            paddingBottom = navPanelFragment.lastStateFlag;
        }
        // Top padding is the panel height plus a third of what is left. For example, decor 1800
        // and panel 300 give 300 + (int)(1500 * 0.3333) = 300 + 499 = 799.
        if (paddingBottom == 0) {
            final int deviceHeight = getWindow().getDecorView().getHeight();
            // view height
            final View topPanelView = navPanelFragment.panelBackground;
            final int viewHeight;
            if (topPanelView != null) {
                viewHeight = topPanelView.getHeight();
            } else {
                viewHeight = 0;
            }
            // a third of the remaining height
            setMapPadding(0, viewHeight + (int) ((deviceHeight - viewHeight) * 0.3333F), 0, 0);
        } else {
            final Route route = RouteManager.getInstance2().getRoute();
            int horizontalPadding = 0;
            // The left card counts only when the route has a via and the card is visible; the
            // right card counts whenever it is visible. Their sum is applied to both sides, e.g.
            // 40 + 60 gives 100 left and 100 right. Without a route it is 0.
            if (route != null) {
                int paddingLeft = 0;
                if (route.hasVia()) {
                    final View paddingLeftView = navPanelFragment.leftPanelCard;
                    if (paddingLeftView != null && paddingLeftView.getVisibility() == View.VISIBLE) {
                        paddingLeft = navPanelFragment.pendingWarnDistance;
                    }
                }
                int paddingRight = 0;
                final View paddingRightView = navPanelFragment.rightPanelCard;
                if (paddingRightView != null && paddingRightView.getVisibility() == View.VISIBLE) {
                    paddingRight = navPanelFragment.lastRouteIndex;
                }
                horizontalPadding = paddingLeft + paddingRight;
            }
            // For screenSize.y = 1200 this is 1200 + 400 = 1600.
            final int topSpace = screenSize.y + screenSize.y / 3;
            setMapPadding(horizontalPadding, topSpace, horizontalPadding, paddingBottom);
        }
    }

    /** Updates markers, circles, polylines and the scale bar after a camera change. */
    public final void onCameraZoomChanged(final CameraPosition cameraPosition) {
        // marker visibility when crossing zoom 16
        Boolean layerExpanded = null;
        // Acts only when zoom 16 is crossed, with exactly 16 counting as expanded. The -1 start
        // value makes the first call always pick a state. For example, 15.5 to 16.0 gives TRUE,
        // while 16.2 to 17 gives null and leaves the markers alone.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 16.0F) && cameraPosition.zoom >= 16.0F) {
            layerExpanded = Boolean.TRUE;
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 16.0F) && cameraPosition.zoom < 16.0F) {
            layerExpanded = Boolean.FALSE;
        }
        if (layerExpanded != null) {
            // Markers without a Placemark are left untouched.
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.second).values()) {
                final Placemark place = marker.asGeoPoint();
                if (place == null) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                // whether the alert markers may be forced visible
                final boolean alertType;
                // For these four types only icon-2131231179 markers change, and they follow
                // iconMarkersVisible whatever the zoom. Other markers of these types are never
                // changed here.
                switch (place.type) {
                    case 9:
                    case 12:
                    case 90000:
                    case 90001:
                        if (mapMarker != null && marker.iconResId == 2131231179) {
                            mapMarker.setVisible(iconMarkersVisible);
                        }
                        continue;
                    // Icon-2131231179 markers get iconMarkersVisible. Non-flat markers stop there;
                    // flat ones with icon 2131230906 are skipped, and the rest fall through to the
                    // common rule.
                    case 90002:
                    case 90003:
                    case 90004:
                    case 90005:
                    case 90006:
                    case 90007:
                    case 90008:
                    case 90009:
                    case 90010:
                        if (mapMarker != null) {
                            if (marker.iconResId == 2131231179) {
                                mapMarker.setVisible(iconMarkersVisible);
                            }
                            if (!mapMarker.isFlat()) {
                                continue;
                            }
                        }
                        if (marker.iconResId == 2131230906) {
                            continue;
                        }
                        alertType = true;
                        break;
                    // Icon-2131230906 markers of these two types are never changed here.
                    case 500:
                    case 501:
                        if (marker.iconResId == 2131230906) {
                            continue;
                        }
                        alertType = true;
                        break;
                    // Because the two groups above already skip icon 2131230906, the forced show
                    // below can only apply to the types listed here.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 36:
                    case 37:
                    case 100:
                    case 101:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 1000:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1008:
                    case 10000:
                    case 30000:
                    case 240000:
                    case 260000:
                    case 280000:
                    case 300000:
                        alertType = true;
                        break;
                    default:
                        alertType = false;
                        break;
                }
                // With alerts enabled, such markers are shown regardless of zoom or navigation.
                if (alertType && alertsEnabled && marker.iconResId == 2131230906 && mapMarker != null) {
                    mapMarker.setVisible(true);
                    continue;
                }
                // Icon-2131231179 markers follow iconMarkersVisible. Icon-2131230906 markers
                // follow the zoom but stay hidden while navigating. All others follow the zoom.
                if (mapMarker != null) {
                    if (marker.iconResId == 2131231179) {
                        mapMarker.setVisible(iconMarkersVisible);
                    } else if (marker.iconResId == 2131230906) {
                        mapMarker.setVisible(!Application.isNavigating() && layerExpanded);
                    } else {
                        mapMarker.setVisible(layerExpanded);
                    }
                }
            }
            // reset the location marker info window, which was hidden...
            if (locationMarker != null) {
                // Shows the location marker info window again after the visibility changes.
                locationMarker.showInfoWindow();
            }
        }

        //show/hide the pois overlay
        Boolean poiLayerExpanded = null;
        // POI threshold is zoom 8. Crossing upward shows kind-5 markers only if poiLayerEnabled
        // and PREFS_MAP_OPTIONS_POIS (default true) both hold. A later change to either waits for
        // the next crossing.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 8.0F) && cameraPosition.zoom >= 8.0F) {
            poiLayerExpanded = poiLayerEnabled
                    && MapUtils.getPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 8.0F) && cameraPosition.zoom < 8.0F) {
            poiLayerExpanded = Boolean.FALSE;
        }
        if (poiLayerExpanded != null) {
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.second).values()) {
                if (marker.kind != 5) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                if (mapMarker != null) {
                    mapMarker.setVisible(poiLayerExpanded);
                }
            }
            // reset the location marker info window, which was hidden...
            if (locationMarker != null) {
                locationMarker.showInfoWindow();
            }
        }

        // handle circle visibility; zoomed out shows only the markers with alpha 0.9
        Boolean circleLayerCollapsed = null;
        // Circle threshold is zoom 5.4. Below it only kind-6 markers with alpha exactly 0.9 stay
        // visible and every circle is hidden; all of this requires circlesVisible. A circle whose
        // marker is null is not updated.
        if ((lastCameraBearing == -1.0F || lastCameraBearing < 5.4F) && cameraPosition.zoom >= 5.4F) {
            circleLayerCollapsed = Boolean.FALSE;
        } else if ((lastCameraBearing == -1.0F || lastCameraBearing >= 5.4F) && cameraPosition.zoom < 5.4F) {
            circleLayerCollapsed = Boolean.TRUE;
        }
        if (circleLayerCollapsed != null) {
            for (final MapOverlayItem marker : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.second).values()) {
                if (marker.kind != 6) {
                    continue;
                }
                final Marker mapMarker = marker.marker;
                if (mapMarker != null) {
                    mapMarker.setVisible(circlesVisible && (!circleLayerCollapsed || mapMarker.getAlpha() == 0.9F));
                    final Circle circle = marker.circle;
                    if (circle != null) {
                        circle.setVisible(circlesVisible && !circleLayerCollapsed);
                    }
                }
            }
        }
        // lines width for all polylines
        final float stroke = getStrokePixels(cameraPosition.zoom);
        // Widths are refreshed on every call, not only on crossings. Each is compared first so
        // unchanged lines are not set again.
        if (routePolyline != null && routePolyline.getWidth() != stroke) {
            routePolyline.setWidth(stroke);
        }
        if (routeShadowPolyline != null && routeShadowPolyline.getWidth() != stroke) {
            routeShadowPolyline.setWidth(stroke);
        }
        if (altRoutePolyline != null && altRoutePolyline.getWidth() != stroke) {
            altRoutePolyline.setWidth(stroke);
        }
        if (dashedPolyline != null && dashedPolyline.getWidth() != stroke) {
            dashedPolyline.setWidth(stroke);
        }
        for (final Polyline polyline : stopPolylines) {
            if (polyline.getWidth() != stroke) {
                polyline.setWidth(stroke);
            }
        }
        // update the last zoom timestamp
        if (lastCameraBearing != cameraPosition.zoom) {
            // Only a real zoom change stamps the time; a pan or tilt at the same zoom does not.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }

        // update the visibility of the scale bar widget
        if (cameraPosition.tilt != 0.0F || Application.isNavigating()) {
            // The scale bar is hidden whenever the map is tilted or
            // Application.isNavigating() returns true. The visibility checks avoid redundant
            // updates.
            if (mapScaleView.getVisibility() != View.GONE) {
                mapScaleView.setVisibility(View.GONE);
            }
        } else {
            if (mapScaleView.getVisibility() != View.VISIBLE) {
                mapScaleView.setVisibility(View.VISIBLE);
            }
            mapScaleView.invalidate();
        }

        // Must come last: every threshold check above compares against the previous zoom, so
        // storing it earlier would hide every crossing.
        lastCameraBearing = cameraPosition.zoom;
    }

    /**
     * Turns off a map overlay (1 weather, 2 snowfall) and tells the user.
     */
    public final void disableMapOverlay(final int overlay) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        // Both overlays show the same toast.
        final int toastResId = 2131953261;

        // The preference and the layer flag are both cleared, so the overlay stays off on the next
        // start. Other values do nothing, not even the toast.
        switch (overlay) {
            case 0x1: // weather
                MapUtils.showToastResource(this, toastResId, 0);
                MapUtils.getPreferences(this).edit()
                        .putBoolean("PREFS_MAP_OPTIONS_WEATHER", false).apply();
                mapController.setRadarVisible(false);
                break;
            case 0x2: // snow
                MapUtils.showToastResource(this, toastResId, 0);
                MapUtils.getPreferences(this).edit()
                        .putBoolean("PREFS_MAP_OPTIONS_SNOWFALL", false).apply();
                mapController.setSnowfallVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the loading view.
     */
    public final void hideLoadingView() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }

        if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the information card panel.
     *
     * @return Whether the card was open and has been closed.
     */
    public final boolean closeInfoCard() {
        // The shape is deselected even when no card is open.
        if (mapController != null) {
            mapController.deselectShape();
        }

        // infocardFragment must not be null here.
        if (infocardFragment.isVisible()) {
            infocardFragment.resetCard();
            // reset...
            if (placeMarker != null && placeMarker.isVisible()) {
                placeMarker.setVisible(false);
            }
            if (destinationMarker != null && destinationMarker.isVisible()) {
                destinationMarker.setVisible(false);
            }
            bottomBarView.setVisibility(View.GONE);
            nextPlace = null;
            pendingRouteInfo = null;
            resultsPanelView.setVisibility(View.GONE);
            selectedPlace = null;
            placeList = null;
            MapUtils.fadeIn(bannerView);
            // A commit after the state is saved throws IllegalStateException; it is ignored so the
            // rest of the reset still runs.
            try {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                transaction.hide(infocardFragment);
                transaction.commit();
            } catch (IllegalStateException ignored) {
            }

            if (handler6 != null) {
                handler6.postDelayed(new DelayedMapAction(this, 4), 500L);
            }
            // An itinerary bundle wins over a via bundle. The chosen bundle is always dropped,
            // even when its launcher is null and nothing is launched.
            if (itineraryBundle != null) {
                if (itineraryLauncher != null) {
                    itineraryLauncher.launch(new Intent(this, ItinerariesActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle", itineraryBundle));
                }
                itineraryBundle = null;
            } else if (viaBundle != null) {
                if (viaLauncher != null) {
                    viaLauncher.launch(new Intent(this, ViaActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", viaBundle));
                }
                viaBundle = null;
            }
            return true;
        }
        // Clear the bundle for ViaActivity and ItinerariesActivity results
        viaBundle = null;
        // With no open card, both bundles are dropped so a stale one cannot be relaunched later.
        itineraryBundle = null;

        return false;
    }

    /**
     * Adds a circle of the given radius around the place to the map.
     */
    public final boolean addRadiusCircle(final GeoPlace place, final double radius) {
        // Returns false only when the activity is gone or the map is missing. A radius of 0 or
        // less returns true without adding anything.
        if (MapUtils.isActivityGone(this) || googleMap == null) {
            return false;
        }

        if (radius > 0.0) {
            final HashMap<String, Object> data = new HashMap<>();
            // The circle is created by MapShapesWorker in the background, with the position passed
            // as its string form.
            data.put("ACTION",
                    "com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.action.insert_circle");
            data.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_latlon",
                    place.latLon.toString());
            data.put("com.albetia.smarttruckroute4.services.broadcast.mapshapes_worker.extra.param_radius", radius);

            final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
            final Data inputData = new Data.Builder().putAll(data).build();
            requestBuilder.setInputData(inputData);
            final WorkRequest bgWork = requestBuilder.build();
            WorkManager.getInstance(getApplicationContext())
                    .enqueue(bgWork);

            // PREFS_HINT_DELETE_CIRCLE: 0 shows the hint once and stores 1, 1 shows it with a "Do
            // not remind again" button, and 2 suppresses it.
            int op = MapUtils.getPreferences(this).getInt("PREFS_HINT_DELETE_CIRCLE", 0);
            if (op != 2) {
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage("To remove the newly created circle, tap on it to display a button for removal.");
                builder.setPositiveButton(android.R.string.ok, null);

                if (op == 1) {
                    builder.setNeutralButton("Do not remind again", new MainActivityClickListener(this, 1));
                } else {
                    MapUtils.getPreferences(this).edit().putInt("PREFS_HINT_DELETE_CIRCLE", 1).apply();
                }
                MapUtils.showDialog(builder.create());
            }
        }
        return true;
    }

    /**
     * Updates the list with place results.
     *
     * @param place The selected {@link GeoPlace}.
     * @param found The list of results that the selected place belongs.
     * @return Whether the list was updated.
     */
    public final boolean showPlacePhotos(final GeoPlace place, final List found) {
        // The panel is shown only for a non-empty list. An empty or null list, or a gone activity,
        // clears selectedPlace and placeList and returns false.
        if (!MapUtils.isActivityGone(this)) {
            placeList = found;
            if (found != null && !found.isEmpty()) {
                this.selectedPlace = place;

                resultsPanelView.setVisibility(View.VISIBLE);
                return true;
            }
            // no results, hide the list
            resultsPanelView.setVisibility(View.GONE);
        }

        selectedPlace = null;
        placeList = null;

        return false;
    }

    /**
     * Centers the camera on a location.
     *
     * @param target The location to center the camera on.
     * @return Whether the camera was moved.
     */
    public final boolean moveCameraTo(final LatLon target) {
        // target must not be null once the map exists. The camera arguments match those used in
        // showPlaceInfo.
        if (googleMap != null) {
            MapUtils.moveCameraTo(googleMap,
                    target.lat, target.lon,
                    0.0f,
                    0.0f,
                    -2.f,
                    true, true);
            return true;
        }
        return false;
    }

    /** Shows the info card for the desired place; returns true when the map is not ready. */
    public final boolean showPlaceInfo(final Placemark place) {
        // The return value is inverted: true means the map or markers were not ready and nothing
        // was done.
        if (googleMap == null || placeMarker == null || destinationMarker == null) {
            return true;
        }

        MapUtils.fadeOut(bannerView);

        infocardFragment.resetCard();
        infocardFragment.showPlacemark(place, null);

        // update the overlay markers
        final LatLon coords = place.position;
        final LatLng pinPosition = MapUtils.toLatLng(coords);
        // Both markers are moved to the place but left hidden.
        placeMarker.setPosition(pinPosition);
        placeMarker.setVisible(false);
        destinationMarker.setPosition(pinPosition);
        destinationMarker.setVisible(false);

        final float tiltZoom = -2.f;

        MapUtils.moveCameraTo(googleMap,
                coords.lat, coords.lon,
                0.0f,
                0.0f,
                tiltZoom,
                true, true);
        return false;
    }

    /**
     * Drops the via point p from the active route and queues a new route request. Returns false
     * without changing anything when p is not a via point with a place, or when no route or
     * vehicle is active.
     */
    public final boolean removeViaPoint(final Placemark p) {
        if (p.type != 12 || p.geoPlace == null) return false; // 12: via point

        final Location l = Application.getLastLocation();
        final RouteManager rm = RouteManager.getInstance2();
        final Route cr = rm.getRoute();
        final Vehicle v = rm.getVehicle();
        if (cr == null || v == null) return false;

        MapUtils.setOrientationLock(this, true);

        // position of the placemark among the route's via places
        int count = -1;
        // count starts at -1 and goes up once for every via placemark walked, including p itself,
        // so it ends as p's zero-based position among the vias. For example, if p is the second
        // via, count ends at 1. The walk stops at p or at the last place (nextVia == -1).
        for (Placemark pi = rm.getPlace(0, false);
            pi != null; pi = rm.getPlace(pi.nextVia, false)) {
                if (pi.type == 12) count++;
                if (pi.index == p.index || pi.nextVia == -1) break;
        }

        // restart from the current location unless the route keeps its start
        final boolean preserve = cr.preserveStart;
        // Without a location fix, or when preserveStart is set, the route keeps its existing
        // start.
        final GeoPlace subst = l != null && !preserve ? new GeoPlace.Builder(l).build() : cr.startPosition;
        final Route.Builder rb = new Route.Builder(cr);
        rb.startPosition = subst;

        // The range check covers count staying at -1 when no via is walked, and a walk that finds
        // more vias than the route lists.
        if (count >= 0 && count < rb.viaPlaces.size()) rb.viaPlaces.remove(count);
        final Route r = rb.build();
        currentRoute = null; vehicle = null;
        infocardView.setVisibility(View.GONE);
        maybeShowSurvey(null);
        // As in rerouteFrom: the route's answer or a cancel ends the progress and the lock.
        progressDialog = LoadingDialog.showLoading(this, getString(R.string.dialog_loading_route), new MainCancelListener(this, 5));
        // Speed and bearing are sent only when the new start is the current location. Otherwise
        // they are null.
        RouteJobIntentService.enqueueRoute(this, r, v,
            l != null && !preserve && l.hasSpeed() ? l.getSpeed() : null,
            l != null && !preserve && l.hasBearing() ? l.getBearing() : null,
            5, null);

        return true;
    }

    public final boolean rerouteFrom(GeoPlace target) {
        final RouteManager rm = RouteManager.getInstance2();
        final Route cr = rm.getRoute();
        final Vehicle v = rm.getVehicle();
        if (cr == null || v == null) return false;
        viaBundle = itineraryBundle = null;
        final Route.Builder rb = new Route.Builder(cr);
        rb.startPosition = target;
        // Setting preserveStart keeps target as the start in later rebuilds. removeViaPoint then
        // reuses it instead of the current location.
        rb.preserveStart = true;
        MapUtils.setOrientationLock(this, true);

        progressDialog = LoadingDialog.showLoading(this,
            getString(R.string.dialog_loading_route), new MainCancelListener(this, 6));
        // Touching outside does not dismiss the dialog, so it closes only through the cancel
        // listener or when the route arrives.
        if (progressDialog != null) progressDialog.setCanceledOnTouchOutside(false);
        currentRoute = null; vehicle = null;
        clearPlaceInfo();
        infocardView.setVisibility(View.GONE);
        maybeShowSurvey(null);
        RouteJobIntentService.enqueueRoute(this, rb.build(), v, null, null, 0, null);

        return true;
    }

    public final boolean showStreetView(Placemark p) {
        // Any previous preview is cleared even when this returns false.
        pendingRouteInfo = null; nextPlace = null;
        if (MapUtils.isActivityGone(this) || !SettingsPrefs.isStreetViewEnabled(this)) return false;
        streetViewImage.setVisibility(View.INVISIBLE);
        bottomBarView.setVisibility(View.VISIBLE);
        streetViewImage.setImageDrawable(null);
        final int width = 160, height = 90;
        final boolean satLayer = false, metered = GeoMath.getImageQuality(this);
        final long stamp = 260L;
        StreetViewJobIntentService.enqueueImagePlacemark(this, p, width, height, satLayer, metered, stamp);
        return true;
    }

    /**
     * Shows the info card for a tapped marker and centres the camera on it. Returning true reports
     * the tap as handled. Returning false leaves the map's default marker behaviour in place.
     */
    public final boolean handleMarkerSelection(Marker m) {
        // While the map or screen size is not ready, or while busyCount is non-zero, taps are
        // swallowed rather than passed on.
        if (googleMap == null || screenSize == null || busyCount != 0) return true;
        final boolean wide = screenSize.x > screenSize.y;
        // Only one of width and height is non-zero, so the later width > height test repeats the
        // landscape check.
        final int width = wide ? screenSize.x : 0, height = wide ? 0 : screenSize.y;
        LatLng loc;

        final String id = m.getId();
        // match the marker against overlay items, search results, wind alerts and restrictions
        final MapOverlayItem tc = markerRegistry.getByTag(id);
        if (tc != null) {
            final Placemark p = tc.asGeoPoint();
            if (p != null) {
                // camera markers open the street view screen
                if (tc.iconResId == R.drawable.ic_cctv_traffic) {
                    startActivity(new Intent(this, StreetViewActivity.class).
                            putExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.placemark", p));
                    // This returns early, so camera markers get no info card and no camera move.
                    return true;
                }

                infocardFragment.resetCard();
                infocardFragment.showPlacemark(p, null);
                loc = m.getPosition();
            }
            else {
                // Items of kind 3 carry a GeoPlace payload, and the cast relies on that.
                GeoPlace r = tc.kind == 3 ? (GeoPlace) tc.payload : null;
                if (r != null) {
                    infocardFragment.resetCard();
                    infocardFragment.showAvoidPlace(r);
                    loc = MapUtils.toLatLng(r.latLon);
                }
                else loc = null;
            }
        }
        else {
            MapOverlayItem place = mapController.cache.getByTag(id);
            if (place != null) {
                // Only kinds 2 and 3 carry a GeoPlace payload.
                GeoPlace r = place.kind == 2 || place.kind == 3 ?
                    (GeoPlace) place.payload : null;
                if (r == null) loc = null;
                else {
                    final LatLon g = r.latLon;
                    final String poi = r.poiId;
                    if (poi == null) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, r, null);
                        infocardFragment.resetCard();
                        infocardFragment.showPlaceWithFavorite(r, null);
                        loc = MapUtils.toLatLng(g);
                    }
                    else try {
                        // A numeric poiId hands the lookup to the POI service. loc stays null, so
                        // the method reaches the marker-id checks below and usually returns false.
                        PoiJobIntentService.startQueryPoi(this, Integer.parseInt(poi), false);
                        loc = null;
                    } catch (NumberFormatException e) {
                        GeoPlacesJobIntentService.enqueueUpdateHistory(this, r, null);
                        infocardFragment.resetCard();
                        infocardFragment.showPlaceWithFavorite(r, null);
                        loc = MapUtils.toLatLng(g);
                    }
                }
            }
            else {
                MapOverlayItem windMarker = mapController.markerCache.getByTag(id);
                if (windMarker != null) {
                    PoiMarker w = windMarker.asPlace();
                    if (w == null) loc = null;
                    else {
                        GeoPlace.Builder b = new GeoPlace.Builder(0);
                        b.name = "High Wind Alert";
                        b.attributions = "See below for latest weather update";
                        loc = w.position;
                        b.setLatLon(loc.latitude, loc.longitude);
                        GeoPlace r = b.build();
                        infocardFragment.resetCard();
                        infocardFragment.showCustomPlace(r);
                    }
                }
                else {
                    Restriction res = mapController.getRestriction(id);
                    if (res != null) {
                        loc = m.getPosition();
                        GeoPlace.Builder b = new GeoPlace.Builder(0);
                        b.setLatLon(loc.latitude, loc.longitude);
                        b.name = getString(R.string.restriction_info_deco);
                        GeoPlace r = b.build();
                        infocardFragment.resetCard();
                        infocardFragment.showRestriction(r, res);
                    }
                    else loc = null;
                }
            }
        }

        if (loc != null) {
            setFollowMode(false);

            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.hide();

            // leave room for the info card: on the side in landscape, on top otherwise
            if (width > height) setMapPadding(width, 0, 0, 0);
            else setMapPadding(0, height, 0, 0);

            MapUtils.fadeOut(bannerView);
            infocardView.setVisibility(View.GONE);

            if (placeMarker != null) {
                placeMarker.setPosition(loc);
                placeMarker.setVisible(false);
            }
            if (destinationMarker != null) {
                destinationMarker.setPosition(loc);
                destinationMarker.setVisible(false);
            }
            MapUtils.moveCameraTo(googleMap, loc.latitude, loc.longitude, 0f, 0f, -2f, true, true);

            if (!infocardFragment.isVisible()) {
                // commit() throws IllegalStateException once the activity state is saved. In that
                // case the card stays hidden, although the camera has already moved.
                try {
                    getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0).
                        show(infocardFragment).
                        commit();
                } catch (IllegalStateException ignored) {
                }
            }
            return true;
        }
        else if ((placeMarker != null && id.equals(placeMarker.getId())) ||
                 (destinationMarker != null && id.equals(destinationMarker.getId())) ||
                 (locationMarker != null && id.equals(locationMarker.getId()))) {
            loc = m.getPosition();
            MapUtils.moveCameraTo(googleMap, loc.latitude, loc.longitude, 0f, 0f, -2f, true, true);
            return true;
        }
        return false;
    }

    /**
     * Called when an item in the navigation menu is selected.
     */
    public final void handleNavigationItem(MenuItem item) {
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
                                searchLauncher.launch(new Intent(this, SearchActivity.class)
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
                terrainEnabled = defPrefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                if (terrainEnabled) {
                    terrainEnabled = false;
                    navigationView.getMenu().findItem(R.id.nav_map_terrain).setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainEnabled).apply();
                }
                satelliteEnabled = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                googleMap.setMapType(satelliteEnabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(satelliteEnabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteEnabled).apply();
                // Unlike the recording shortcut, this call does not check navPanelFragment for
                // null.
                navPanelFragment.setSatelliteMode(satelliteEnabled);
                // The scale is black only on the light normal map. Night mode or satellite imagery
                // makes it white.
                int i = !nightMode && !satelliteEnabled ? Color.BLACK : Color.WHITE;
                mapScaleView.setColor(i);
                mapScaleView.invalidate();
                if (satelliteEnabled) {
                    MapUtils.showToastResource(this, R.string.message_ring_eye_shadow_south, Toast.LENGTH_LONG);
                    mapTypeIcon.setImageResource(R.drawable.ic_ring_eye_green);
                } else {
                    mapTypeIcon.setImageResource(R.drawable.ic_ring_eye);
                }
                break;
            }
            case R.id.nav_map_terrain:
            {
                if (googleMap == null) {
                    break;
                }
                // Satellite is cleared first, for the same exclusivity as in the satellite case.
                satelliteEnabled = defPrefs.getBoolean("PREFS_MAP_OPTIONS_SATELLITE", false);
                if (satelliteEnabled) {
                    satelliteEnabled = false;
                    navigationView.getMenu().findItem(R.id.nav_map_satellite).setChecked(false);
                    navigationView.setItemTextColor(navigationView.getItemTextColor());
                    defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_SATELLITE", satelliteEnabled).apply();
                    navPanelFragment.setSatelliteMode(satelliteEnabled);
                }

                terrainEnabled = !defPrefs.getBoolean("PREFS_MAP_OPTIONS_TERRAIN", false);
                googleMap.setMapType(terrainEnabled ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(terrainEnabled);
                navigationView.setItemTextColor(navigationView.getItemTextColor());
                defPrefs.edit().putBoolean("PREFS_MAP_OPTIONS_TERRAIN", terrainEnabled).apply();
                // The same colour rule as for satellite, with terrain taking the place of
                // satellite.
                mapScaleView.setColor(!nightMode && !terrainEnabled ? Color.BLACK : Color.WHITE);
                mapScaleView.invalidate();
                if (terrainEnabled && defPrefs.getBoolean("PREFS_MAP_OPTIONS_BUILDINGS", false)) {
                    MapUtils.showToast(this, Toast.LENGTH_LONG, "Buldings are not shown while in terrain mode.");
                }
                mapTypeIcon.setImageResource(R.drawable.ic_ring_eye);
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
                    mapController.schedulePoll();
                    MapUtils.showToastResource(this, R.string.message_why_roads_red, Toast.LENGTH_LONG);
                } else {
                    Handler trafficHandler = mapController.mainHandler;
                    Runnable trafficRunnable = mapController.refreshTask;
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
                            for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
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
                        handleNavigationItem(navigationView.getMenu().findItem(R.id.nav_map_noaa_snowfall));
                    }
                    mapController.setRadarVisible(true);
                    CameraPosition camera = googleMap.getCameraPosition();
                    // Zoom levels above 10 are pulled back to 9 when the overlay is switched on.
                    if (camera.zoom > 10) {
                        camera = new CameraPosition.Builder(camera).zoom(9).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                    }
                } else {
                    mapController.setRadarVisible(false);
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
                        handleNavigationItem(navigationView.getMenu().findItem(R.id.nav_map_noaa_radar));
                    }
                    mapController.setSnowfallVisible(true);
                    CameraPosition camera = googleMap.getCameraPosition();
                    if (camera.zoom > 10) {
                        camera = new CameraPosition.Builder(camera).zoom(9).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                    }
                } else {
                    mapController.setSnowfallVisible(false);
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
                Handler pollHandler = mapController.handler2;
                Runnable pollRunnable = mapController.pollRunnable;
                // Each runnable is removed before being reposted, so repeated taps leave one
                // pending run each.
                pollHandler.removeCallbacks(pollRunnable);
                pollHandler.postDelayed(pollRunnable, 200);
                mapController.schedulePoll();
                Handler refreshHandler = mapController.mainHandler;
                Runnable layerRefreshRunnable = mapController.refreshTask;
                refreshHandler.removeCallbacks(layerRefreshRunnable);
                refreshHandler.postDelayed(layerRefreshRunnable, 200);
                // With native POI styling and POIs shown, the day map uses the plain style (null)
                // and night uses the POI night style. Every other combination uses the custom
                // default styles.
                if (poiStyleEnabled && show) {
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
                    lastCameraBearing = -1f;
                    Handler handler = this.handler6;
                    // The handler may still be null, and then no refresh is posted.
                    if (handler != null) {
                        handler.postDelayed(cameraRunnable, 500);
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
                OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MapShapesWorker.class);
                Data inputData = new Data.Builder().putAll(paramsDelete).build();
                builder.setInputData(inputData);
                OneTimeWorkRequest workRequestDelete = builder.build();
                WorkManager.getInstance(getApplicationContext()).enqueue(workRequestDelete);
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
                    JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647,
                            IntentFactory.create(applicationContext, TripStatsJobIntentService.class,
                                    "com.albetia.smarttruckroute4.services.broadcast.tripstats_intent_service.action.query_telemetry"));
                }
                break;
            }
            case R.id.nav_map_night: {
                // Cycle through the three day/night modes
                int mode = (mapMode + 1) % 3;
                mapMode = mode;
                if (mode != 0 && mode != 1 && mode != 2) {
                    throw new IllegalArgumentException("Invalid mode");
                }
                MapUtils.getPreferences(this).edit().putInt("DAY_NIGHT_MODE", mode).apply();
                MapUtils.getPreferences(this).edit().putBoolean("PREFS_DONT_USE_LAST_LOCATION", true).apply();
                updateMapForMode(mapMode);
                switch (mapMode) {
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
                if (itineraryLauncher != null) {
                    itineraryLauncher.launch(new Intent(this, ItinerariesActivity.class));
                }
                break;
            case R.id.nav_route_info:
                if (routeDetailsLauncher != null) {
                    // The stats may be null and are passed as the extra regardless.
                    RouteSegment stats = navPanelFragment.routeStats;
                    routeDetailsLauncher.launch(new Intent(this, RouteDetailsActivity.class)
                            .putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", stats));
                }
                break;
            case R.id.nav_do_via:
                if (viaLauncher != null) {
                    viaLauncher.launch(new Intent(this, ViaActivity.class));
                }
                break;
            case R.id.nav_route_overview: {
                Route route = RouteManager.getInstance().getRoute();
                // The overview does nothing when no route is loaded.
                if (route != null) {
                    showPlaceInfo(route.endPosition);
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
                mapController.setMarkersVisible(highWindsAlongRoute);
                // Turning the markers on also requests a refresh; turning them off does not.
                if (highWindsAlongRoute) {
                    mapController.setRefreshPending(true);
                }
                break;
            }
            case R.id.menu_report_queued_reports:
                // The first queued report opens as the pending-reports banner's button opens it.
                bottomBarView2.performClick();
                break;
            case R.id.nav_delete_log: {
                closeInfoCard();
                final MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);
                alertBuilder.setMessage(R.string.dialog_delete_logfile_message);
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.setPositiveButton(android.R.string.ok, new MainActivityClickListener(this, 2));
                MapUtils.showDialog(alertBuilder.create());
                break;
            }
            case R.id.nav_more:
                toolbar.showOverflowMenu();
                break;
            case R.id.nav_exit:
                closeInfoCard();

                // Confirmation is only asked while a route is active. Otherwise the activity
                // finishes at once.
                if (RouteManager.getInstance().hasRoute()) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.title_confirm_exit);
                    builder.setMessage(R.string.message_confirm_exit);
                    // not cancelable
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.btn_title_finish, new MainActivityClickListener(this, 3));
                    builder.setNegativeButton(android.R.string.cancel, null);
                    final AlertDialog alertDialog = builder.create();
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
        drawerLayout.closeDrawers();
    }

    public final void showHintView() {
        // Nothing is shown once the activity is gone, or while the hint view is null.
        if (!MapUtils.isActivityGone(this)) {
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles a stored activity result. The stored result is dropped once handled; it is kept
     * when the map is not ready yet.
     */
    public final void handleActivityResult() {
        // Nothing runs while the activity is finishing or destroyed, and the stored result is
        // kept.
        if (!MapUtils.isActivityGone(this) && activityResultBundle != null) {
            int i = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE");
            int i2 = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE");
            Intent intent = (Intent) MapUtils.getParcelableFromBundle(activityResultBundle, "BUNDLE_ACTIVITYRESULT_DATA", Intent.class);
            // Each branch sets this to false only when the map or its markers are not ready. The
            // bundle then stays stored for a later call. Unusable input (empty text, missing row,
            // null place) still counts as handled, so it is dropped rather than retried on every
            // call.
            boolean clearResult = true;
            if (i == 243) {
                // Voice search
                if (i2 == -1 && intent != null) {
                    boolean handled = false;
                    ArrayList<String> input = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (input != null && !input.isEmpty()) {
                        String input_string = input.get(0);
                        if (!TextUtils.isEmpty(input_string)) {
                            Intent intent3 = new Intent(this, SearchActivity.class).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_HINT", input_string);
                            GoogleMap map = this.googleMap;
                            if (map != null) {
                                if (searchLauncher != null) {
                                    LatLng cam_target = map.getCameraPosition().target;
                                    searchLauncher.launch(intent3.putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LAT", cam_target.latitude).putExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_LON", cam_target.longitude));
                                }
                                // Counts as handled once the map exists, even when searchLauncher
                                // is null and nothing is launched.
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 246) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_route_details_result")) {
                        int placeIndex = intent.getIntExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_route_details_result", -1);
                        // The index comes from the route details result, with -1 when the extra
                        // has no value. A place that is not found, or has no registered marker,
                        // selects nothing.
                        Placemark route = RouteManager.getInstance().getPlace(placeIndex, false);
                        if (route != null) {
                            MapOverlayItem ml_item = this.markerRegistry.find(route);
                            if (ml_item != null) {
                                handleMarkerSelection(ml_item.marker);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        // Navigation mode is left before the search result is applied.
                        this.applyNavigationMode(false, false);
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 248) {
                // Only results with RESULT_OK (-1) and non-null data are looked at. Anything else
                // leaves clearResult true and drops the stored result.
                if (i2 == -1 && intent != null) {
                    boolean handled = false;
                    Cursor cursor = null;
                    try {
                        Uri dataUri = intent.getData();
                        if (dataUri != null) {
                            cursor = this.getContentResolver().query(dataUri, new String[]{"data1"}, null, null, null);
                            if (cursor != null && MapUtils.moveToFirstSafely(cursor)) {
                                String address = cursor.getString(cursor.getColumnIndex("data1"));
                                if (!TextUtils.isEmpty(address)) {
                                    if (this.googleMap != null) {
                                        // "latitude, longitude" pair
                                        Matcher matcher = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", 32).matcher(address);
                                        if (matcher.matches()) {
                                            try {
                                                double latitude = Double.parseDouble(matcher.group(1));
                                                double longitude = Double.parseDouble(matcher.group(2));
                                                this.onMapClicked(new LatLng(latitude, longitude));
                                            } catch (NullPointerException | NumberFormatException unused) {
                                            }
                                        } else {
                                            GeocoderJobIntentService.startGetFromLocationName(this, address, 10, 248L, false, false);
                                        }
                                        handled = true;
                                    }
                                } else {
                                    handled = true;
                                }
                            } else {
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    } catch (IllegalArgumentException a1) {
                        handled = true;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    clearResult = handled;
                }
            } else if (i == 250) {
                if (i2 == -1 && intent != null && intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                    GeoPlace endPlace;
                    Bundle resultBundle = intent.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                    if (resultBundle != null) {
                        endPlace = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                    } else {
                        endPlace = null;
                    }
                    boolean handled = false;
                    Location location2 = Application.getLastLocation();
                    // Routing from the last known fix needs the screen size, map, both markers and
                    // a location. Without any of them the result is kept; with them but without a
                    // destination it is dropped.
                    if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null && location2 != null) {
                        if (endPlace != null) {
                            Route.Builder builder = new Route.Builder();
                            builder.startPosition = new GeoPlace.Builder(location2).build();
                            builder.endPosition = endPlace;
                            RelativeSizeSpan builder2 = SettingsPrefs.enlargedSpan;
                            builder.setType(RoutePreferencesFragment.getRouteType(this));
                            builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                            builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                            builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                            builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                            builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                            builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                            builder.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
                            builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                            builder.maxSpeed = MapUtils.getSignedOffset(this);
                            Route route3 = builder.build();
                            int type = route3.type;
                            // Route types 1, 2 and 21 use Vehicle.create(0). Every other type
                            // loads the saved vehicle.
                            Vehicle vehicle2 = (type == 1 || type == 2 || type == 21)
                                    ? Vehicle.preset(0)
                                    : VehicleSettingsFragment.loadVehicle(this);
                            // Existing route state, panel, overlays and selection are all cleared
                            // before the loading dialog is shown and the new route is queued.
                            closeInfoCard();
                            this.applyNavigationMode(false, false);
                            RouteManager.getInstance().clearAll();
                            this.redrawRoute(null, null, true);
                            this.navPanelFragment.resetPanel();
                            this.configureMenu();
                            this.clearPlaceInfo();
                            maybeShowSurvey(null);
                            // The dialog is kept in progressDialog. Touches outside it do not
                            // dismiss it.
                            final LoadingDialog c0 = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 0));
                            this.progressDialog = c0;
                            if (c0 != null) {
                                c0.setCanceledOnTouchOutside(false);
                            }
                            // Speed and bearing are passed only when the last fix carries them,
                            // otherwise null.
                            RouteJobIntentService.enqueueRoute(this, route3, vehicle2,
                                    location2.hasSpeed() ? Float.valueOf(location2.getSpeed()) : null,
                                    location2.hasBearing() ? Float.valueOf(location2.getBearing()) : null,
                                    0, null);
                        }
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 251) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_destination")) {
                        GeoPlace viaPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_destination", GeoPlace.class);
                        if (viaPlace != null) {
                            GeoPlace startPlace2 = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_start", GeoPlace.class);
                            List<GeoPlace> parcelableListExtra2;
                            GeoPlace[] via_list;
                            // A missing or unreadable list extra gives null rather than an empty
                            // array.
                            if (intent.hasExtra("com.albetia.smarttruckroute4.viaactivity.extra_via_list")
                                    && (parcelableListExtra2 = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.viaactivity.extra_via_list", GeoPlace.class)) != null) {
                                via_list = new GeoPlace[parcelableListExtra2.size()];
                                parcelableListExtra2.toArray(via_list);
                            } else {
                                via_list = null;
                            }
                            // Avoid points are carried over from the current route only when it
                            // has some. With no current route, or an empty list, null is passed
                            // instead.
                            Route r = RouteManager.getInstance().getRoute();
                            if (r != null) {
                                ArrayList avoidPlaces = r.avoidPlaces;
                                GeoPlace[] avoid_list;
                                if (!avoidPlaces.isEmpty()) {
                                    // Copies the avoid points into a new array, so later changes
                                    // to the route's list do not reach the request.
                                    List unmodifiableList = Collections.unmodifiableList(avoidPlaces);
                                    avoid_list = new GeoPlace[unmodifiableList.size()];
                                    unmodifiableList.toArray(avoid_list);
                                } else {
                                    avoid_list = null;
                                }
                                if (startPlace2 != null) {
                                    // A start named with this sentinel text goes to
                                    // startRoutePreview. Any other start goes to
                                    // startNavigationRoute, and no start at all routes from the
                                    // current location.
                                    if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPlace2.name)) {
                                        this.startRoutePreview(startPlace2, viaPlace, via_list, avoid_list);
                                    } else {
                                        this.startNavigationRoute(startPlace2, viaPlace, via_list, avoid_list);
                                    }
                                } else {
                                    this.startRouteFromCurrentLocation(viaPlace, via_list, avoid_list);
                                }
                            } else if (startPlace2 != null) {
                                if ("!@YOUR_PREVIOUS_START_LOCATION@!".equals(startPlace2.name)) {
                                    this.startRoutePreview(startPlace2, viaPlace, via_list, null);
                                } else {
                                    this.startNavigationRoute(startPlace2, viaPlace, via_list, null);
                                }
                            } else {
                                this.startRouteFromCurrentLocation(viaPlace, via_list, null);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        // Navigation mode is left before the search result is applied.
                        this.applyNavigationMode(false, false);
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 254) {
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_destination")) {
                        GeoPlace destination = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_destination", GeoPlace.class);
                        if (destination != null) {
                            GeoPlace startPlace2 = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_start", GeoPlace.class);
                            List<GeoPlace> parcelableListExtra2;
                            GeoPlace[] pathLinks;
                            if (intent.hasExtra("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list")
                                    && (parcelableListExtra2 = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_list", GeoPlace.class)) != null) {
                                pathLinks = new GeoPlace[parcelableListExtra2.size()];
                                parcelableListExtra2.toArray(pathLinks);
                            } else {
                                pathLinks = null;
                            }
                            // The chosen start is used only when the route-show-start setting is
                            // on. Otherwise the route starts from the current location, and the
                            // start from the intent is ignored.
                            if (startPlace2 != null && SettingsPrefs.isRouteShowStart(this)) {
                                this.startNavigationRoute(startPlace2, destination, pathLinks, null);
                            } else {
                                this.startRouteFromCurrentLocation(destination, pathLinks, null);
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        // Navigation mode is left before the search result is applied.
                        this.applyNavigationMode(false, false);
                        clearResult = handleSearchResult(intent);
                    }
                }
            } else if (i == 273) {
                if (i2 == -1 && intent != null
                        && intent.hasExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle")) {
                    Bundle bundle = intent.getBundleExtra("com.albetia.smarttruckroute4.entrancesactivity.extra_entrances_bundle");
                    boolean handled = false;
                    Location location = Application.getLastLocation();
                    if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null && location != null) {
                        if (bundle != null) {
                            // Re-requests the original route and vehicle carried in the bundle,
                            // replacing only the start with the last known location.
                            Route route = (Route) MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_route", Route.class);
                            Vehicle vehicle = (Vehicle) MapUtils.getParcelableFromBundle(bundle, "com.albetia.smarttruckroute4.services.broadcast.route_intent_service.extra.orig_vehicle", Vehicle.class);
                            if (route != null && vehicle != null) {
                                Route.Builder builder4 = new Route.Builder(route);
                                builder4.startPosition = new GeoPlace.Builder(location).build();
                                Route route7 = builder4.build();
                                closeInfoCard();
                                this.applyNavigationMode(false, false);
                                RouteManager.getInstance().clearAll();
                                this.redrawRoute(null, null, true);
                                this.navPanelFragment.resetPanel();
                                this.configureMenu();
                                this.clearPlaceInfo();
                                maybeShowSurvey(null);
                                final LoadingDialog loadingDialog2 = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 1));
                                this.progressDialog = loadingDialog2;
                                if (loadingDialog2 != null) {
                                    loadingDialog2.setCanceledOnTouchOutside(false);
                                }
                                final Float speed = location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null;
                                Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing()) : null;
                                // Passes 9 in place of 0 when the use-entrances setting is on.
                                RouteJobIntentService.enqueueRoute(this, route7, vehicle, speed, bearing, SettingsPrefs.isUseEntrances(this) ? 9 : 0, null);
                            }
                        }
                        // Once the map and location are ready the result is dropped, even when the
                        // bundle, route or vehicle is missing.
                        handled = true;
                    }
                    clearResult = handled;
                }
            } else if (i == 272 && i2 == -1 && intent != null
                    && intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                // Writes 272 under the result-code key into the intent itself, not into the stored
                // bundle, before handing it on. The other search-result paths pass their intent
                // without this extra.
                intent.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272);
                clearResult = handleSearchResult(intent);
            } else if (i == 244 || i == 272) {
                // 272 without a search result is handled like 244
                if (i2 == -1 && intent != null) {
                    if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                        clearResult = handleSearchResult(intent);
                    } else if (intent.hasExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT")) {
                        GeoPlace routeStart;
                        GeoPlace routeEnd;
                        Bundle resultBundle2 = intent.getBundleExtra("com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT");
                        if (resultBundle2 != null) {
                            routeStart = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle2, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT", GeoPlace.class);
                            routeEnd = (GeoPlace) MapUtils.getParcelableFromBundle(resultBundle2, "com.albetia.smarttruckroute4.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT", GeoPlace.class);
                        } else {
                            routeEnd = null;
                            routeStart = null;
                        }
                        boolean handled = false;
                        // This path needs no device location, because both ends come from the
                        // search result.
                        if (this.screenSize != null && this.googleMap != null && this.placeMarker != null && this.destinationMarker != null) {
                            if (routeStart != null && routeEnd != null) {
                                Route.Builder builder22 = new Route.Builder();
                                builder22.startPosition = routeStart;
                                builder22.endPosition = routeEnd;
                                // Keeps the chosen start as given, rather than the device position
                                // used by the other routing paths.
                                builder22.preserveStart = true;
                                RelativeSizeSpan route_builder = SettingsPrefs.enlargedSpan;
                                builder22.setType(RoutePreferencesFragment.getRouteType(this));
                                builder22.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                builder22.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                builder22.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                builder22.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                builder22.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                builder22.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                builder22.dropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(this);
                                builder22.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                builder22.maxSpeed = MapUtils.getSignedOffset(this);
                                Route route8 = builder22.build();
                                int routeType = route8.type;
                                Vehicle vehicle3 = (routeType == 1 || routeType == 2 || routeType == 21)
                                        ? Vehicle.preset(0)
                                        : VehicleSettingsFragment.loadVehicle(this);
                                closeInfoCard();
                                this.applyNavigationMode(false, false);
                                RouteManager.getInstance().clearAll();
                                this.redrawRoute(null, null, true);
                                this.navPanelFragment.resetPanel();
                                this.configureMenu();
                                this.clearPlaceInfo();
                                maybeShowSurvey(null);
                                final LoadingDialog ldEnd = LoadingDialog.showLoading(this, this.getString(R.string.loading_dialog_title), new MainCancelListener(this, 2));
                                this.progressDialog = ldEnd;
                                if (ldEnd != null) {
                                    ldEnd.setCanceledOnTouchOutside(false);
                                }
                                // No speed or bearing is passed, since the start is not the
                                // device's own position.
                                RouteJobIntentService.enqueueRoute(this, route8, vehicle3, null, null, 0, null);
                            }
                            handled = true;
                        }
                        clearResult = handled;
                    }
                }
            }
            // Clearing and nulling the bundle is what makes a result run only once. A result that
            // is kept runs again in full on the next call.
            if (clearResult) {
                activityResultBundle.clear();
                activityResultBundle = null;
            }
        }
    }

    /**
     * Handles the help, route_to and support actions by posting a delayed task and consuming the
     * intent. Any other action, or none, returns the intent's data URI unchanged for the caller.
     */
    public final Uri handleDeepLinkAction(Intent intent) {
        String deeplink_action = intent.getAction();
        if (deeplink_action != null && !TextUtils.isEmpty(deeplink_action)) {
            switch (deeplink_action) {
                case "com.albetia.smarttruckroute4.help":
                    if (this.handler6 != null) {
                        // Help and support run after 3.5 s, route_to after 1.5 s.
                        this.handler6.postDelayed(new DelayedMapAction(this, 2), 3500L);
                    }
                    // Clearing the action and data stops the same intent from firing the task
                    // again if it is handled a second time. This happens even when handler6 is
                    // null and no task was posted.
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smarttruckroute4.route_to":
                    if (this.handler6 != null) {
                        this.handler6.postDelayed(new DelayedMapAction(this, 0), 1500L);
                    }
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                case "com.albetia.smarttruckroute4.support":
                    if (this.handler6 != null) {
                        this.handler6.postDelayed(new DelayedMapAction(this, 1), 3500L);
                    }
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                default:
                    break;
            }
        }
        return intent.getData();
    }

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
			if (!Application.isNavigating()) {
				setFollowMode(false);

				ActionBar actionBar = getSupportActionBar();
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
					LatLon coord = geoPlace.latLon;
					LatLng geoCoord = MapUtils.toLatLng(coord);

					placeMarker.setPosition(geoCoord);
					destinationMarker.setPosition(geoCoord);

					infocardFragment.resetCard();
					// search from
					if (searchFrom) {
						infocardFragment.searchFrom = true;
					}
					long favoriteId = geoPlace.getDatabaseId();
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
									&& System.currentTimeMillis() - timeMillis <= TimeConstants.sessionTimeoutMillis) {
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
							int sizeIcon = mapController.getPoiIconSize(googleMap.getCameraPosition().zoom);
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
										&& GeoMath.distanceBetween(loc.getLatitude(), loc.getLongitude(),
										coord.lat, coord.lon) < 153.0f) {
									InfocardFragment fragment = infocardFragment;
									fragment.isParking = true;
									fragment.parkingInfoSection.setVisibility(View.VISIBLE);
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
		if (appSettingsOpened) {
			return;
		}
		// The flag is set only when a request is actually made. If the permission is already
		// granted, a later call checks it again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			appSettingsOpened = true;
			// Request code 245 must match the one checked in the permission result handler.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 245);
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
		builder.maxSpeed = MapUtils.getSignedOffset(this);
		// This is the only difference from startRoutePreview, apart from cancel listener 8 instead
		// of 7.
		builder.preserveStart = true;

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
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.preset(0);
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
		builder.maxSpeed = MapUtils.getSignedOffset(this);
		// A preview does not track the current position, unlike startNavigationRoute.
		builder.preserveStart = false;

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
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.preset(0);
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
	 * Reads the marker display settings that onResume refreshes: the hour markers along the
	 * route.
	 */
	public final void applyDisplaySettings() {
		hourMarkersVisible = SettingsPrefs.isShowHourMarkers(this);
	}

	/**
	 * Reads the map style settings: whether Google's own POIs show on the map, and the route
	 * line's colour, pattern and width.
	 */
	public final void applyMapStyle() {
		poiStyleEnabled = SettingsPrefs.isShowGoogleMapPois(this);
		updatePolylineStyles();
	}

	/** Lets the toolbar rebuild its action buttons. */
	public final void updateActionButtons() {
		invalidateOptionsMenu();
	}

	/**
	 * Brings the views over a newly loaded map up to date: the day or night style and the
	 * markers and scale bar for the current zoom.
	 */
	public final void refreshMapViews() {
		updateMapForMode(mapMode);
		onCameraZoomChanged(googleMap.getCameraPosition());
	}

	/**
	 * Routes from the current location to the place. Returns false, doing nothing, while the map
	 * is not ready.
	 */
	public final boolean routeToDestination(GeoPlace place) {
		if (googleMap == null) {
			return false;
		}
		startRouteFromCurrentLocation(place, null, null);
		return true;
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
				nightMode = scheduleSunEvent(location.getLatitude(), location.getLongitude(), null);
			}
		}
		if (this.nightMode != nightMode) {
			this.nightMode = nightMode;
			// A change of mode resets the bearing to its initial -1, the same state as at startup.
			lastCameraBearing = -1.0f;
		}

		// Above API 23 the theme is switched through AppCompatDelegate. Older versions instead run
		// task 5 on the main handler 250 ms later, and skip it when handler6 is null.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// 1: day theme, 2: night theme
			if (SettingsPrefs.isNightMapOnly(this)) {
				// With the night-map-only setting the app theme stays day; the map style below
				// still follows nightMode.
				AppCompatDelegate.setDefaultNightMode(1);
			} else {
				AppCompatDelegate.setDefaultNightMode(!this.nightMode ? 1 : 2);
			}
		} else {
			Handler handler = this.handler6;
			if (handler != null) {
				handler.postDelayed(new DelayedMapAction(this, 5), 250L);
			}
		}

		// navPanelFragment is dereferenced without a check, so it must be set before this is
		// called.
		NavPanelFragment fragment = navPanelFragment;
		fragment.nightModeEnabled = this.nightMode;
		fragment.applyColorTheme();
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

		if (Application.isNavigating()) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		} else {
			getWindow().setStatusBarColor(this.nightMode ?
					ContextCompat.getColor(this, R.color.colorPrimaryDark) :
					defaultStatusBarColor);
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
			updateOptionsMenu();

			setFollowMode(false);
			applyNavigationMode(false, true);

			return;
		}

		if (Application.isNavigating()) {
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
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(R.string.stop_dialog_title);
				builder.setMessage(R.string.stop_dialog_message);
				builder.setCancelable(false);
				builder.setPositiveButton(2131951781,
						new MainActivityClickListener(this, 27));
				builder.setNegativeButton(android.R.string.cancel, null);
				AlertDialog dialog = builder.create();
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
			contentView.setVisibility(followMode || SettingsPrefs.isIftaEnabled(this) ? View.GONE : View.VISIBLE);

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
		builder.maxSpeed = MapUtils.getSignedOffset(this);
		// With no location at all, the start is a placeholder at 0,0, and the dialog says the
		// location is still being determined.
		if (location == null) {
			// placeholder start until a location is known
			GeoPlace.Builder placeBuilder = new GeoPlace.Builder(0);
			placeBuilder.setLatLon(0.0d, 0.0d);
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
		Vehicle vehicle = kind != 1 && kind != 2 && kind != 21 ? VehicleSettingsFragment.loadVehicle(this) : Vehicle.preset(0);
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

			ActionBar actionBar = getSupportActionBar();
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

    /**
     * The messages panel; applyNavigationMode and the unread messages' loader (PanelHelper kind 6)
     * run it.
     */
    @Override
    public final void updateInfoPanel() {
        // Shown only in overview and only when the map controller has at least one cursor.
        View infoPanel = this.infoPanelView;
        boolean shouldShow = !Application.isNavigating()
                && this.mapController != null
                && this.mapController.getCursorCount() >= 1;
        infoPanel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches between navigation and overview using the flag held by
     * Application.isNavigating()/setNavigating. Panel visibility, the marker icon and
     * the camera are refreshed on every call, not only when the mode changes.
     */
    public final void applyNavigationMode(boolean isNavigating, boolean forceUpdate) {
        if (mapPickingMode != 0) {
            return;
        }
        // On Android 13+, turning navigation on asks for notification permission first when it is
        // missing and a rationale should be shown. The mode is then left unchanged, and the caller
        // must invoke this again after the result for request code 263.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && isNavigating
                && !Application.isNavigating()
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 263);
            return;
        }
        // The mode is only rewritten when it differs or forceUpdate is set, so repeated calls with
        // the same value skip the layout work below.
        if (forceUpdate || Application.isNavigating() != isNavigating) {
            Application.setNavigating(isNavigating);
            // Clearing the cached zoom and the last action time makes the next camera update start
            // from scratch in the new mode.
            MapUtils.cachedZoom = null;
            lastActionTime = 0L;
            if (Application.isNavigating()) {
                infocardView.setVisibility(View.GONE);
                distanceValueTextView.setVisibility(View.GONE);
                distanceLabel2.setVisibility(View.GONE);
                mapScaleView.setVisibility(View.GONE);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.hide();
                }
                refreshLayout();
            } else {
                distanceValueTextView.setVisibility(View.VISIBLE);
                distanceLabel2.setVisibility(View.VISIBLE);
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                // Overview drops the map padding back to zero on all sides.
                setMapPadding(0, 0, 0, 0);
                boolean dimDisplay = MapUtils.getPreferences(this).getBoolean("PREFS_OPTIONS_DIM_DISPLAY", false);
                getWindow().setStatusBarColor(dimDisplay
                        ? ContextCompat.getColor(this, R.color.dark_primaryLight)
                        : defaultStatusBarColor);
                navigationView.getHeaderView(0)
                        .setBackgroundResource(R.drawable.nav_header_bg_day);
                // An IllegalStateException from the window flags or the fragment transaction is
                // swallowed so the switch still completes. If it comes from the window step, the
                // nav panel transaction is skipped.
                try {
                    if (fullScreen) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_out, android.R.anim.fade_out, 0, 0);
                    transaction.hide(navPanelFragment);
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException ignored) {
                }
                TextToSpeechService.speak(this, null, 0);
            }
        }

        updateInfoPanel();

        updatePendingReportsBanner();
        this.headerView.setVisibility(
                !Application.isNavigating()
                        && this.mainHeaderShown
                        ? View.VISIBLE : View.GONE);
        this.headerView2.setVisibility(
                !Application.isNavigating()
                        && !SettingsPrefs.isIftaEnabled(this)
                        && RouteManager.getInstance2().hasRoute()
                        ? View.VISIBLE : View.GONE);
        // Runs after the flag is final so the icon matches the current mode.
        MapUtils.updateMarkerIcon(this, locationMarker, Application.isNavigating());
        if (Application.isNavigating()) {
            // Camera and route service work need the first connection bound; without it nothing
            // below happens, even in navigation mode.
            if (bindConnection.bound) {
                Location location = Application.getLastLocation();
                if (location != null) {
                    // A fix without a bearing borrows the marker's current rotation so the camera
                    // keeps its heading instead of snapping.
                    if (!location.hasBearing()) {
                        if (locationMarker != null) {
                            location.setBearing(locationMarker.getRotation());
                        }
                    }
                    // Reset to 0 before the camera calls so they see no previous update time.
                    lastUpdateTime = 0L;
                    RouteSegment segment = navPanelFragment.routeStats;
                    // True only on step 0 with a duration under 1000.0. The result is also kept in
                    // closeToNextStep for other code.
                    boolean nearStart = segment != null
                            && segment.stepIndex == 0
                            && segment.duration < 1000.0;
                    closeToNextStep = nearStart;

                    GoogleMap map = this.googleMap;
                    if (map != null && mapController != null) {
                        if (nearStart) {
                            if (GeoMath.isRouteCameraEnabled(this)) {
                                Point point = screenSize;
                                if (point != null) {
                                    int width = point.x;
                                    int height = point.y;
                                }
                                // The placemark passed in depends on useViaPlacemark for the
                                // current unit system: the segment's via placemark, otherwise its
                                // start placemark.
                                MapUtils.updateCameraForLocation(
                                        googleMap,
                                        location,
                                        true,
                                        lastUpdateTime,
                                        autoZoomEnabled,
                                        trackingMode,
                                        AnalyzeJobIntentService.isViaAhead(segment,
                                                SettingsPrefs.isUseMetric(this))
                                                ? segment.viaPlacemark : segment.startPlacemark,
                                        mapController.getBottomRight().x, mapController.getBottomRight().y,
                                        getCameraOffset());
                            } else {
                                Point point = screenSize;
                                // The landscape flag is true only when the width exceeds the
                                // height, and false when screenSize is still null.
                                MapUtils.updateCameraWithSpeed(
                                        googleMap,
                                        location,
                                        true,
                                        point != null && point.x > point.y,
                                        lastUpdateTime,
                                        autoZoomEnabled,
                                        autoZoomMore,
                                        autoZoomLess,
                                        trackingMode,
                                        true,
                                        getCameraOffset());
                            }
                        } else {
                            Point point = screenSize;
                            MapUtils.updateCameraWithSpeed(
                                    map,
                                    location,
                                    true,
                                    point != null && point.x > point.y,
                                    0L, autoZoomEnabled, autoZoomMore, autoZoomLess,
                                    trackingMode,
                                    false,
                                    getCameraOffset());
                        }
                    }
                }
                // The location is handed to the route service only when it is already bound.
                // Otherwise it is bound with BIND_AUTO_CREATE and this branch is not retried here.
                if (routeServiceConnection.bound) {
                    if (location != null) {
                        RouteUpdateService service = mapTaskRunner.service;
                        service.getClass();
                        AnalyzeJobIntentService.enqueueAnalyze(service, location);
                    }
                    mapTaskRunner.startRouteUpdates();
                } else {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
                            routeServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } else if (routeServiceConnection.bound) {
            // Leave the foreground state and drop the overlay of the route service
            RouteUpdateService service = mapTaskRunner.service;
            // In overview the service stays bound, but it stops receiving local broadcasts and
            // leaves the foreground.
            LocalBroadcastManager.getInstance(service).unregisterReceiver(service.stopReceiver);
            if (service.foregroundStarted) {
                service.stopForeground(true);
                // Cleared so a later switch does not call stopForeground a second time.
                service.foregroundStarted = false;
            }
            if (service.overlayView != null) {
                ViewManager windowManager = (WindowManager) service.getSystemService("window");
                if (windowManager != null) {
                    windowManager.removeView(service.overlayView);
                }
                // Nulled after removal so a repeated overview switch does not remove the same view
                // again.
                service.overlayView = null;
            }
            service.overlayParams = null;
        }
    }

    /**
     * Reapplies color, pattern and width to every route polyline. The POI label's start compound
     * drawable must be a GradientDrawable. mutate() is called first so the tint does not spread to
     * other drawables sharing its state.
     */
    public final void updatePolylineStyles() {
        int color;
        if (nightMode) {
            try {
                // Night and day keep separate color keys. A stored non-int value throws
                // ClassCastException, and the default route color is used instead.
                color = MapUtils.getPreferences(this).getInt("PREFS_COLOR_ROUTE1_NIGHT",
                        ContextCompat.getColor(this, R.color.map_route_default));
            } catch (ClassCastException e1) {
                color = ContextCompat.getColor(this, R.color.map_route_default);
            }
        } else {
            try {
                color = MapUtils.getPreferences(this).getInt("PREFS_COLOR_ROUTE1",
                        ContextCompat.getColor(this, R.color.map_route_default));
            } catch (ClassCastException e1) {
                color = ContextCompat.getColor(this, R.color.map_route_default);
            }
        }
        routeColor = color;

        float e = getStrokePixels(lastCameraBearing);
        if (routePolyline != null) {
            // While an alternative is shown, the main route takes the map_route_alt color and the
            // alternative takes the user's route color.
            if (altRoutePolyline == null) {
                routePolyline.setColor(routeColor);
            } else {
                routePolyline.setColor(ContextCompat.getColor(this, R.color.map_route_alt));
            }
            routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            routePolyline.setWidth(e);
        }
        if (routeShadowPolyline != null) {
            routeShadowPolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            routeShadowPolyline.setWidth(e);
        }
        if (altRoutePolyline != null) {
            altRoutePolyline.setColor(routeColor);
            altRoutePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
            altRoutePolyline.setWidth(e);
        }
        if (dashedPolyline != null) {
            dashedPolyline.setColor(routeColor);
            dashedPolyline.setPattern(getDashPattern());
            dashedPolyline.setWidth(e);
        }
        for (Polyline polyline : stopPolylines) {
            if ("stopline".equals(polyline.getTag())) {
                polyline.setPattern(buildDashPattern(lastCameraBearing, true));
            } else {
                polyline.setPattern(getDotPattern(lastCameraBearing));
            }
            polyline.setWidth(e);
        }
        ((GradientDrawable) poiButtonLabel.getCompoundDrawablesRelative()[0].mutate()).setColor(routeColor);
    }

    /**
     * Fills the info card for a place. The name line comes from the place; times and distances
     * come from the route manager's placemarks.
     */
    public final void showPlaceInfo(GeoPlace place) {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        distanceTextView.setText(place.getName(true));

        boolean useImperial = SettingsPrefs.isUseMetric(this);
        RouteManager routeManager = RouteManager.getInstance2();
        Placemark placemark = routeManager.getPlace(0, false);
        if (placemark == null) {
            poiButtonLabel.setText(null);
            poiButtonLabel.setVisibility(View.GONE);
            destinationText.setText(R.string.unknown_location);
        } else {
            // Layover time is added so the first line shows the total time to reach the
            // destination.
            double d2 = placemark.timeToDest + placemark.layoverTime;
            String label1 = MapUtils.formatDurationMinutes(this, d2, false).toString();
            CharSequence label2 = MapUtils.formatDistance(this, placemark.distToDest, useImperial, true, false,
                    new CharacterStyle[0]);
            poiButtonLabel.setText(label1 + "\n" + label2.toString());
            poiButtonLabel.setVisibility(View.VISIBLE);
            Route route = routeManager.getRoute();
            if (route != null) {
                Location location = Application.getLastLocation();
                boolean preserveStart = route.preserveStart;
                LatLon position;
                // 304.8 m is 1000 ft. Within that distance of the fix, and when the start is not
                // preserved, the text reads "current location".
                if (!preserveStart && location != null
                        && GeoMath.distanceBetween((position = placemark.position).lat, position.lon,
                        location.getLatitude(), location.getLongitude()) < 304.8) {
                    destinationText.setText(R.string.current_location);
                } else if (preserveStart && placemark.geoPlace != null) {
                    destinationText.setText(placemark.geoPlace.getName(true));
                } else {
                    destinationText.setText(R.string.unknown_location);
                }
            } else {
                destinationText.setText(R.string.unknown_location);
            }
        }

        Placemark next = routeManager.getPlace(0, true);
        String line1;
        String line2;
        if (next == null) {
            headingTextView.setText(null);
            panelView.setVisibility(View.GONE);
        } else {
            if (placemark == null) {
                line1 = MapUtils.formatDurationMinutes(this, next.timeToDest + next.layoverTime, false).toString();
                line2 = MapUtils.formatDistance(this, next.distToDest, useImperial, true, false,
                        new CharacterStyle[0]).toString();
            } else {
                // The second line shows the change relative to the first placemark. For example,
                // 3600 against 3000 gives d4 = 600, shown as "( +" plus the formatted 600 plus "
                // )". A zero difference shows the absolute value instead.
                double d4 = next.timeToDest - placemark.timeToDest;
                double d5 = next.distToDest - placemark.distToDest;
                String line2a = d4 == 0.0
                        ? MapUtils.formatDurationMinutes(this, next.timeToDest, false).toString()
                        : "( " + (d4 < 0.0 ? "-" : "+") +
                        MapUtils.formatDurationMinutes(this, Math.abs(d4), false) + " )";
                String line2b = d5 == 0.0
                        ? MapUtils.formatDistance(this, next.distToDest, useImperial, true, false,
                        new CharacterStyle[0]).toString()
                        : "( " + (d5 < 0.0 ? "-" : "+") +
                        MapUtils.formatDistance(this, Math.abs(d5), useImperial, true, false)
                        + " )";
                line1 = line2a;
                line2 = line2b;
            }
            headingTextView.setText(line1 + "\n" + line2);
            panelView.setVisibility(View.VISIBLE);
        }
        // The card stays hidden in navigation mode and while the infocard fragment is showing.
        infocardView.setVisibility(Application.isNavigating() || infocardFragment.isVisible()
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Fits the camera to the route plus every registered placemark and its place location. Needs
     * at least two points and a map, and turns follow mode off.
     */
    public final void zoomToRoute(List latLongs) {
        if (latLongs == null || latLongs.size() <= 1 || this.googleMap == null) {
            return;
        }
        setFollowMode(false);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : (ArrayList<LatLng>) MapUtils.toLatLngList(latLongs)) {
            boundsBuilder.include(latLng);
        }
        for (MapOverlayItem item : (Collection<MapOverlayItem>) ((HashMap) markerRegistry.second).values()) {
            Placemark placemark = item.asGeoPoint();
            if (placemark == null) {
                continue;
            }
            // Bounds are extended before the type switch, so markers hidden below still count
            // toward the fitted area.
            boundsBuilder.include(MapUtils.toLatLng(placemark.position));
            GeoPlace geoPlace = placemark.geoPlace;
            if (geoPlace != null) {
                boundsBuilder.include(MapUtils.toLatLng(geoPlace.latLon));
            }
            final Marker marker = item.marker;
            // Types 9, 12, 90000 and 90001 keep their visibility. The long list is hidden unless
            // alerts are on and the icon is flag_alert, in which case it is forced visible.
            // Non-flat 90002–90010 markers are kept; flat ones fall through to the 500/501 rule,
            // which keeps flag_alert icons. Everything else is hidden.
            switch (placemark.type) {
                case 9:
                case 12:
                case 90000:
                case 90001:
                    // These markers keep their visibility
                    continue;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 15:
                case 16:
                case 17:
                case 18:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 36:
                case 37:
                case 100:
                case 101:
                case 104:
                case 105:
                case 106:
                case 107:
                case 1000:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                case 10000:
                case 30000:
                case 240000:
                case 260000:
                case 280000:
                case 300000:
                    if (this.alertsEnabled && item.iconResId == R.drawable.flag_alert && marker != null) {
                        marker.setVisible(true);
                        continue;
                    }
                    break;
                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010:
                    if (marker != null && !marker.isFlat()) {
                        continue;
                    }
                    // fall through
                case 500:
                case 501:
                    if (item.iconResId == R.drawable.flag_alert) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            if (marker != null) {
                marker.setVisible(false);
            }
        }
        this.lastCameraBearing = -1.0F;
        LatLngBounds bounds = boundsBuilder.build();
        // 48 dp of padding in pixels; for example, density 2.75 gives 132 px.
        int dp48 = Math.round(getResources().getDisplayMetrics().density * 48.0F);
        CameraUpdate cameraUpdate;
        try {
            // The two-argument form throws IllegalStateException before the map has been laid out.
            // The fallback sizes the bounds to the full display instead.
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dp48);
        } catch (IllegalStateException ex) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, dp48);
        }
        try {
            this.googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            Handler handler = this.handler6;
            if (handler != null) {
                handler.postDelayed(new DelayedMapAction(this, 6), 1000L);
            }
        }
    }

    public final void clearPlaceInfo() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        infocardView.setVisibility(View.GONE);
        destinationText.setText(null);
        distanceTextView.setText(null);
        poiButtonLabel.setText(null);
        headingTextView.setText(null);
    }

    /**
     * Rebuilds the side menu. In picking mode the map options stay; shortcuts, logs, exit and the
     * route group are all hidden.
     */
    public final void updateOptionsMenu() {
        if (MapUtils.isActivityGone(this)) {
            return;
        }
        Menu menu = navigationView.getMenu();
        int[] shortcutIds = {R.id.nav_shortcut_param_1, R.id.nav_shortcut_param_2, R.id.nav_shortcut_param_3};
        if (mapPickingMode != 0) {
            for (int id : shortcutIds) {
                menu.findItem(id).setVisible(false);
            }
            MenuItem item = menu.findItem(2131361887);
            // Each updateAndFind call gets an id and its item and returns the item passed in with
            // the next id. Keep the order and the id pairs matched.
            item = IntentFactory.findMenuItem(this, 2131361887, item, menu, 2131361897);
            item = IntentFactory.findMenuItem(this, 2131361897, item, menu, 2131361901);
            item = IntentFactory.findMenuItem(this, 2131361901, item, menu, 2131361906);
            item = IntentFactory.findMenuItem(this, 2131361906, item, menu, 2131361907);
            item = IntentFactory.findMenuItem(this, 2131361907, item, menu, 2131361886);
            item = IntentFactory.findMenuItem(this, 2131361886, item, menu, 2131361895);
            item.setVisible(false);
            menu.findItem(R.id.nav_eld).setVisible(false);
            menu.findItem(2131361894).setVisible(false);
            menu.findItem(2131361896).setVisible(false);
            menu.findItem(R.id.nav_exit).setVisible(false);
            menu.setGroupVisible(R.id.menu_route_ops, false);
            return;
        }
        for (int id : shortcutIds) {
            String title = SettingsPrefs.getShortcutLabel(this, id);
            // A shortcut with an empty label is hidden rather than shown untitled.
            if (TextUtils.isEmpty(title)) {
                menu.findItem(id).setVisible(false);
            } else {
                menu.findItem(id).setTitle(title).setVisible(true);
            }
        }
        MenuItem item = menu.findItem(2131361887);
        item = IntentFactory.findMenuItem(this, 2131361887, item, menu, 2131361897);
        item = IntentFactory.findMenuItem(this, 2131361897, item, menu, 2131361901);
        item = IntentFactory.findMenuItem(this, 2131361901, item, menu, 2131361906);
        item = IntentFactory.findMenuItem(this, 2131361906, item, menu, 2131361907);
        item = IntentFactory.findMenuItem(this, 2131361907, item, menu, 2131361886);
        item = IntentFactory.findMenuItem(this, 2131361886, item, menu, 2131361895);
        item = IntentFactory.findMenuItem(this, 2131361895, item, menu, R.id.nav_eld);
        item.setVisible(SettingsPrefs.isEldEnabled(this)
                && SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_eld));
        item = menu.findItem(2131361894);
        item = IntentFactory.findMenuItem(this, 2131361894, item, menu, 2131361896);
        item = IntentFactory.findMenuItem(this, 2131361896, item, menu, R.id.nav_exit);
        item.setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_exit));
        if (RouteManager.getInstance2().hasRoute()) {
            menu.setGroupVisible(R.id.menu_route_ops, true);
            item = menu.findItem(2131361899);
            item = IntentFactory.findMenuItem(this, 2131361899, item, menu, 2131361900);
            item = IntentFactory.findMenuItem(this, 2131361900, item, menu, 2131361909);
            item = IntentFactory.findMenuItem(this, 2131361909, item, menu, 2131361892);
            item = IntentFactory.findMenuItem(this, 2131361892, item, menu, R.id.nav_delete_log);
            item.setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_delete_log));
            // When a route exists but the card text is empty and no route is active, the card is
            // refilled from the last place.
            if (!getCameraOffset() && (TextUtils.isEmpty(destinationText.getText())
                    || TextUtils.isEmpty(distanceTextView.getText()))) {
                Placemark placemark = RouteManager.getInstance2().getLastPlace();
                if (placemark != null && placemark.geoPlace != null) {
                    showPlaceInfo(placemark.geoPlace);
                }
            }
        } else {
            menu.setGroupVisible(R.id.menu_route_ops, false);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 264 is forwarded; other results go to the base class alone.
        if (requestCode == 264) {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfiguration) {
        // The drawer toggle must be resynced after a configuration change; the field is assumed
        // non-null here.
        super.onConfigurationChanged(newConfiguration);
        ActionBarDrawerToggle toggle = this.drawerToggle;
        toggle.onConfigurationChanged(newConfiguration);
        toggle.syncState();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handler6 = new Handler(Looper.getMainLooper());
        markerRegistry = new MultiTypeHolder(7);
        defaultStatusBarColor = getWindow().getStatusBarColor();
        fusedLocationClient = AppUpdateManagerFactory.create(this);
        fusedLocationClient.getAppUpdateInfo().addOnSuccessListener(new MainActivityCallback(this, 5));

        // The theme has no action bar: the layout's toolbar is the action bar, and its home button
        // opens the side menu.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        navigationView = findViewById(R.id.nav_view);
        // The map items check and uncheck themselves, so false keeps the menu from checking them
        // again.
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigationItem(item);
            return false;
        });

        contentView = findViewById(R.id.main_content);
        headerView = findViewById(R.id.main_header);
        headerView2 = findViewById(R.id.route_header);
        subHeader = findViewById(R.id.sub_header);
        bannerView = findViewById(R.id.banner);
        infoPanelView = findViewById(R.id.info_panel);
        hintView = findViewById(R.id.hint);
        actionView = findViewById(R.id.loading_view);
        mapScaleView = findViewById(R.id.map_scale);
        mapScaleView.setOnMapScaleViewListener(new MapScaleListener(this));
        mapTypeIcon = findViewById(R.id.map_type_icon);
        mapTypeIcon.setOnClickListener(new MainClickListener(this, 13));
        navigationButton = findViewById(R.id.navigation_button);
        layerLegendView = findViewById(R.id.layer_legend);
        distanceValueTextView = findViewById(R.id.distance_value);
        distanceLabel2 = findViewById(R.id.distance_label);
        progressView = findViewById(R.id.circle_info);
        speedLabel = findViewById(R.id.circle_info_text);
        detailView = findViewById(R.id.map_picking);
        addressTextView = findViewById(R.id.map_picking_prompt);
        searchEditText = findViewById(R.id.map_picking_text);
        infocardView = findViewById(R.id.route_summary);
        distanceTextView = findViewById(R.id.route_summary_destination);
        poiButtonLabel = findViewById(R.id.route_summary_times);
        destinationText = findViewById(R.id.route_summary_start);
        panelView = findViewById(R.id.route_summary_alternate);
        headingTextView = findViewById(R.id.route_summary_alternate_times);
        resultsPanelView = findViewById(R.id.place_photos);
        resultsPanelView.setOnClickListener(new MainClickListener(this, 6));
        bottomBarView = findViewById(R.id.street_view_preview);
        bottomBarView.setOnClickListener(new MainClickListener(this, 5));
        streetViewImage = findViewById(R.id.street_view_image);
        pendingReportsView = findViewById(R.id.pending_reports);
        pendingReportsText = findViewById(R.id.pending_reports_text);
        bottomBarView2 = findViewById(R.id.pending_reports_open);
        bottomBarView2.setOnClickListener(new MainClickListener(this, 10));
        // The map picking panel sends the place picked under its centre (7) or drops the pick (8).
        findViewById(R.id.map_picking_done).setOnClickListener(new MainClickListener(this, 7));
        findViewById(R.id.map_picking_cancel).setOnClickListener(new MainClickListener(this, 8));
        // The route summary: its start and its destination show their markers, its times the
        // whole route, and its alternate switches to the alternate route.
        destinationText.setOnClickListener(new MainClickListener(this, 1));
        distanceTextView.setOnClickListener(new MainClickListener(this, 2));
        poiButtonLabel.setOnClickListener(new MainClickListener(this, 3));
        panelView.setOnClickListener(new MainClickListener(this, 4));
        // The map's buttons: search around the camera (a long press searches for a start), zoom
        // in and out, and follow the location.
        View searchButton = findViewById(R.id.main_search);
        searchButton.setOnClickListener(new MainClickListener(this, 0));
        searchButton.setOnLongClickListener(new LongPressListener(this, 1));
        findViewById(R.id.main_zoom_in).setOnClickListener(new MainClickListener(this, 11));
        findViewById(R.id.main_zoom_out).setOnClickListener(new MainClickListener(this, 12));
        findViewById(R.id.main_my_location).setOnClickListener(new MainClickListener(this, 15));
        // The messages panel opens the newest unread message.
        infoPanelView.setOnClickListener(new MainClickListener(this, 9));
        // The map view's position is known after the first layout; the toolbar's height after its
        // own.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, 0));
        findViewById(R.id.mapFragment).getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, 1));

        // The layout holds the map (which asks for the map itself), the navigation panel and the
        // info card; the panel and the card stay hidden until they are needed.
        final FragmentManager fm = getSupportFragmentManager();
        mapController = (LayerConstants) fm.findFragmentById(R.id.mapFragment);
        navPanelFragment = (NavPanelFragment) fm.findFragmentById(R.id.navPanelFragment);
        infocardFragment = (InfocardFragment) fm.findFragmentById(R.id.infocardFragment);
        if (savedInstanceState == null) {
            fm.beginTransaction().hide(navPanelFragment).hide(infocardFragment).commitNow();
        } else {
            activityResultBundle = savedInstanceState.getBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE");
            userLocated = savedInstanceState.getBoolean("SAVED_STATE_ISUSERLOCATED");
            inFollowMode = savedInstanceState.getBoolean("SAVED_STATE_ISINFOLLOWMODE");
            hasPendingReports = savedInstanceState.getBoolean("SAVED_STATE_HASPENDINGREPORTS");
            mapPickingMode = savedInstanceState.getInt("SAVED_STATE_MAPPICKINGMODE");
            mapPickedPlace = MapUtils.getParcelableFromBundle(savedInstanceState, "SAVED_STATE_MAPPICKINGGEOPLACE", GeoPlace.class);
            viaBundle = savedInstanceState.getBundle("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle");
            itineraryBundle = savedInstanceState.getBundle("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle");
        }

        // Each result comes back to handleActivityResult under the request code of its callback
        // mode.
        confirmDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 0));
        entrancesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 1));
        errorDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 2));
        ttsCheckLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 4));
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 6));
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 7));
        favoritesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 7));
        routeDetailsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 8));
        contactsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 9));
        searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 10));
        viaLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 11));
        itineraryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 12));
        dataLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 16));
        overlayPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 17));

        // The pending reports (banner) and the queued reports (menu item).
        LoaderManager.getInstance(this).initLoader(8, null, new MainLoaderCallbacks(this, 0));
        LoaderManager.getInstance(this).initLoader(9, null, new MainLoaderCallbacks(this, 1));

        // A restart after Street View crashed (see SplashActivity and CrashRestartHandler).
        if (getIntent().getBooleanExtra("com.albetia.smarttruckroute4.StreetViewActivity.extra.crash", false)) {
            MapUtils.showToastResource(this, R.string.street_view_unavailable, Toast.LENGTH_LONG);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu options) {
        getMenuInflater().inflate(R.menu.options, options);
        // The speech menu item is hidden when the device has no speech recognizer.
        if (!SpeechRecognizer.isRecognitionAvailable(this))
            options.findItem(R.id.menu_speech).setVisible(false);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Launchers are dropped first so that late callbacks find null and skip their launch. The
        // nav panel actions check routeDetailsLauncher for null for this reason.
        galleryLauncher = null;
        loginLauncher = null;
        locationPermissionLauncher = null;
        settingsLauncher = null;
        vehicleLauncher = null;
        routeDetailsLauncher = null;
        placeLauncher = null;
        searchLauncher = null;
        itineraryLauncher = null;
        viaLauncher = null;
        addressPickerLauncher = null;
        cameraLauncher = null;
        contactPickerLauncher = null;
        dataLauncher = null;
        favoritesLauncher = null;
        this.shortcutLauncher = null;
        final Handler currentHandler;
        if (this.handler6 != null) {
            currentHandler = this.handler6;
            // A null token removes every pending callback and message, so no queued work runs
            // against a destroyed activity.
            currentHandler.removeCallbacksAndMessages(null);
            this.handler6 = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.serviceReceiver);
        // Location updates are stopped before unbinding, while the service reference is still
        // reachable through routeCalculator.
        if (this.bindConnection.bound != false) {
            if (this.routeCalculator != null) {
                this.routeCalculator.service.stopLocationUpdates();
            }
            this.unbindService(this.bindConnection);
        }

        if (this.routeServiceConnection.bound != false) {
            this.unbindService(this.routeServiceConnection);
        }
        TextToSpeechService.stopRecording(this, true);

        LoaderManager.getInstance(this).destroyLoader(8);
        LoaderManager.getInstance(this).destroyLoader(9);
        LoaderManager.getInstance(this).destroyLoader(11);
        // A finishing activity is leaving for good. The saved navigate state, the foreground
        // services and the process-wide Application state are all reset. A plain recreation, such
        // as rotation, only clears the drawn route and keeps that state.
        if (this.isFinishing()) {
            MapUtils.getPreferences(this).edit().remove("PREFS_LAST_NAVIGATE_STATE").apply();
            Context context = this.getApplicationContext();
            this.stopService(new Intent(context, TextToSpeechService.class));
            this.stopService(new Intent(context, LocationUpdateService.class));
            this.stopService(new Intent(context, RouteUpdateService.class));
            this.redrawRoute(null, null, true);

            Application.setCurrentPlace(null, 0L);
            Application.setLastFetchTime(0L);
            Application.setNavigating(false);
            Application.setLastLocation(null);
            // The startup flag is set under the same lock other readers use, so they never see a
            // half-reset state.
            synchronized (Application.startupLock) {
                Application.startupFlag = true;
            }

            Application.requestRefresh();
            Application.downloadFlag = true;
        } else {
            this.redrawRoute(null, null, false);
        }

        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }

        if (this.pendingReportsDialog != null) {
            this.pendingReportsDialog.dismiss();
            this.pendingReportsDialog = null;
        }

        this.markerDataMap.clear();
        if (this.navPanelFragment != null) {
            this.navPanelFragment.markerCache.clear();
        }

        this.googleMap = null;
        if (this.locationMarker != null) {
            this.locationMarker.remove();
            this.locationMarker = null;
        }

        if (this.placeMarker != null) {
            this.placeMarker.remove();
            this.placeMarker = null;
        }

        if (this.destinationMarker != null) {
            this.destinationMarker.remove();
            this.destinationMarker = null;
        }

        if (this.accuracyRadius != null) {
            this.accuracyRadius.remove();
            this.accuracyRadius = null;
        }

        // detach the drawer toggle from the drawer's listeners
        DrawerLayout drawer = this.drawerLayout;
        ActionBarDrawerToggle toggle = this.drawerToggle;
        if (toggle != null) {
            // The toggle is only removed if the drawer's listener list exists. Removing an absent
            // toggle is harmless.
            drawer.removeDrawerListener(toggle);
        }

        ArrayList openDialogs = MapUtils.openDialogs;
        for (AlertDialog dialog : (ArrayList<AlertDialog>) openDialogs) {
            // Each dismiss is guarded, because a dialog whose window is already gone can throw.
            // One failure must not stop the rest from closing.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        // The shared list is cleared after the loop, never during it, so the iteration is not
        // disturbed.
        openDialogs.clear();
        super.onDestroy();
    }

    @Override
    public void onNavPanelClick(View view) {
        final RouteSegment navinfo = this.navPanelFragment.routeStats;
        final int id = view.getId();
        switch (id) {
            case 2131362547:
            case 2131362556:
                if (navinfo != null) {
                    AnalyzeJobIntentService.enqueueAnnounce(this, navinfo);
                }
                break;
            case 2131362575:
                if (this.routeDetailsLauncher != null) {
                    Intent intent = new Intent(this, RouteDetailsActivity.class)
                        .putExtra("com.albetia.smarttruckroute4.RouteDetailsActivity.extra_nav_info", navinfo);
                    this.routeDetailsLauncher.launch(intent);
                }
                break;
            case 2131362567: {
                GeoPlace currentPlace = Application.getCurrentPlace();
                if (currentPlace != null) {
                    String poiId = currentPlace.poiId;
                    if (poiId != null && !TextUtils.isEmpty(poiId)) {
                        try {
                            PoiJobIntentService.startQueryPoi(this, Long.parseLong(poiId), false);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                break;
            }
            case 2131362603:
                if (this.googleMap != null) {
                    // Zoom in and zoom out both restart the idle timing. While navigating, the new
                    // zoom is cached. In overview, the cache is cleared and the camera move is made
                    // with the alternate flag.
                    this.lastActionTime = 0L;
                    this.lastUpdateTime = SystemClock.elapsedRealtime();
                    if (Application.isNavigating()) {
                        float zoom = this.googleMap.getCameraPosition().zoom + 1.0F;
                        MapUtils.cachedZoom = Float.valueOf(zoom);
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null, zoom, false, true);
                    } else {
                        MapUtils.cachedZoom = null;
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null,
                            this.googleMap.getCameraPosition().zoom + 1.0F, true, true);
                    }
                }
                break;
            case 2131362604:
                if (this.googleMap != null) {
                    this.lastActionTime = 0L;
                    this.lastUpdateTime = SystemClock.elapsedRealtime();
                    if (Application.isNavigating()) {
                        float zoom = this.googleMap.getCameraPosition().zoom - 1.0F;
                        MapUtils.cachedZoom = Float.valueOf(zoom);
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null, zoom, false, true);
                    } else {
                        MapUtils.cachedZoom = null;
                        MapUtils.moveCameraTo(this.googleMap, null, null, null, null,
                            this.googleMap.getCameraPosition().zoom - 1.0F, true, true);
                    }
                }
                break;
            case 2131362591:
                this.handleNavigationItem(this.navigationView.getMenu().findItem(2131361901));
                break;
            case 2131362587: {
                Route routeInstance = RouteManager.getInstance2().getRoute();
                Vehicle vehicle_properties = RouteManager.getInstance2().getVehicle();
                if (routeInstance != null && vehicle_properties != null) {
                    MapUtils.setOrientationLock(this, true);
                    progressDialog = LoadingDialog.showLoading(this, getString(R.string.dialog_loading_route), new MainCancelListener(this, 3));
                    Location currentLocation = Application.getLastLocation();
                    GeoPlace start_place;
                    // The reroute starts from the last known fix. Without one, it falls back to
                    // the route's own start. The result is always unlocked, so it can be
                    // recalculated.
                    if (currentLocation == null) {
                        start_place = routeInstance.startPosition;
                    } else {
                        start_place = (new GeoPlace.Builder(currentLocation)).build();
                    }

                    Route.Builder routeBuilder = new Route.Builder(routeInstance);
                    routeBuilder.startPosition = start_place;
                    routeBuilder.preserveStart = false;
                    final Route reroute = routeBuilder.build();
                    this.infocardView.setVisibility(View.GONE);
                    this.maybeShowSurvey(null);
                    // Speed and bearing are passed only when the fix actually carries them.
                    // Otherwise null is sent rather than the 0 that Location reports.
                    RouteJobIntentService.enqueueRoute(this,
                        reroute,
                        vehicle_properties,
                        currentLocation != null && currentLocation.hasSpeed() ? Float.valueOf(currentLocation.getSpeed()) : null,
                        currentLocation != null && currentLocation.hasBearing() ? Float.valueOf(currentLocation.getBearing()) : null,
                        2, null);
                }
                break;
            }
            case 2131362564:
                // The first-message flag is cleared before the unread query runs, so the query
                // sees it as false.
                MapUtils.getPreferences(view.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false)
                    .apply();
                this.mapController.queryUnreadMessage();
                break;
            case 2131362599: {
                Menu menu = this.navigationView.getMenu();
                // Each shortcut item is shown with its saved label, or hidden when the label is
                // empty. Three fixed slots are checked.
                int[] menuIds = new int[]{R.id.nav_shortcut_param_1, R.id.nav_shortcut_param_2, R.id.nav_shortcut_param_3};
                for (int mid : menuIds) {
                    String label = SettingsPrefs.getShortcutLabel(this, mid);
                    if (TextUtils.isEmpty(label)) {
                        menu.findItem(mid).setVisible(false);
                    } else {
                        menu.findItem(mid).setTitle(label).setVisible(true);
                    }
                }
                break;
            }
            case 2131362527:
                if (navinfo != null) {
                    // The overview starts at the current segment. For example, laneCount 5 gives
                    // index 4, and laneCount 0 or 1 gives index 0, so the index is never negative.
                    int segmentIndex = Math.max(navinfo.laneCount - 1, 0);
                    List shapePoints = RouteManager.getInstance2().getShapePoints();
                    // At least two shape points are needed for a meaningful bounds.
                    if (shapePoints != null && shapePoints.size() > 1 && this.googleMap != null) {
                        this.setFollowMode(false);
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        List routeLatLngs = MapUtils.toLatLngList(shapePoints);
                        try {
                            // listIterator throws when the index is past the end of the list. The
                            // catch then leaves the bounds with only the markers added below.
                            for (ListIterator iterator = routeLatLngs.listIterator(segmentIndex); iterator.hasNext(); boundsBuilder.include((LatLng) iterator.next())) {
                            }
                        } catch (IndexOutOfBoundsException ignored) {
                        }

                        // Only placemarks at or beyond the current segment are added to the
                        // bounds. Their visibility is also updated.
                        for (MapOverlayItem item : (Collection<MapOverlayItem>) ((HashMap) this.markerRegistry.second).values()) {
                            Placemark placemark = item.asGeoPoint();
                            if (placemark != null && placemark.index >= segmentIndex) {
                                boundsBuilder.include(MapUtils.toLatLng(placemark.position));
                                if (placemark.geoPlace != null) {
                                    boundsBuilder.include(MapUtils.toLatLng(placemark.geoPlace.latLon));
                                }

                                Marker marker = item.marker;
                                boolean makeVisible;
                                // A continue here skips the marker entirely, leaving its
                                // visibility as it was. Only the cases that break reach the
                                // setVisible calls below.
                                switch (placemark.type) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                    case 36:
                                    case 37:
                                    case 100:
                                    case 101:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                    case 1000:
                                    case 1003:
                                    case 1004:
                                    case 1005:
                                    case 1006:
                                    case 1007:
                                    case 1008:
                                    case 10000:
                                    case 30000:
                                    case 240000:
                                    case 260000:
                                    case 280000:
                                    case 300000:
                                        // Markers in this group stay visible only when alerts are
                                        // on and the item uses the alert flag. All others are
                                        // hidden.
                                        makeVisible = this.alertsEnabled && item.iconResId == R.drawable.flag_alert
                                            && marker != null;
                                        break;
                                    case 9:
                                    case 12:
                                    case 90000:
                                    case 90001:
                                        continue;
                                    case 90002:
                                    case 90003:
                                    case 90004:
                                    case 90005:
                                    case 90006:
                                    case 90007:
                                    case 90008:
                                    case 90009:
                                    case 90010:
                                        // A non-flat marker of these types is left untouched. Flat
                                        // or null markers fall through into the 500/501 handling.
                                        if (marker != null && !marker.isFlat()) {
                                            continue;
                                        }
                                        // flat or missing markers are treated like types 500 and 501
                                    case 500:
                                    case 501:
                                        // Alert-flag items of these types are left untouched.
                                        // Every other marker is hidden.
                                        if (item.iconResId == R.drawable.flag_alert) {
                                            continue;
                                        }
                                        makeVisible = false;
                                        break;
                                    default:
                                        makeVisible = false;
                                        break;
                                }

                                if (makeVisible) {
                                    // makeVisible is only true when marker is non-null, so this
                                    // call cannot dereference null.
                                    marker.setVisible(true);
                                } else if (marker != null) {
                                    marker.setVisible(false);
                                }
                            }
                        }

                        // The bearing is reset before the overview animation. The callback
                        // receives navinfo when the animation ends.
                        this.lastCameraBearing = -1.0F;
                        try {
                            // build() throws IllegalStateException when no point was included. The
                            // outer catch then skips the camera move.
                            LatLngBounds zoomToBounds = boundsBuilder.build();

                            // The padding is 48 dp converted to pixels. For example, density 2.0
                            // gives 96 px.
                            int padding = Math.round(this.getResources().getDisplayMetrics().density * 48.0F);
                            CameraUpdate boundsUpdate;
                            try {
                                // This overload throws IllegalStateException if the map view has
                                // not been laid out yet. The fallback passes the screen size
                                // explicitly.
                                boundsUpdate = CameraUpdateFactory.newLatLngBounds(zoomToBounds, padding);
                            } catch (IllegalStateException notLaidOut) {
                                DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                                boundsUpdate = CameraUpdateFactory.newLatLngBounds(zoomToBounds,
                                    displayMetrics.widthPixels,
                                    displayMetrics.heightPixels, padding);
                            }

                            // The camera is animated over 100 ms.
                            this.googleMap.animateCamera(boundsUpdate, 100, new CameraBearingCallback(this, navinfo));
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
                break;
            case 2131362526: {
                Location userLocation = Application.getLastLocation();
                if (userLocation != null) {
                    this.onMapClicked(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }
                break;
            }
            case 2131362579:
            case 2131362578: {
                MaterialAlertDialogBuilder confirmBuilder = new MaterialAlertDialogBuilder(this);
                confirmBuilder.setMessage(2131953318);
                confirmBuilder.setNegativeButton(android.R.string.cancel, null);
                confirmBuilder.setPositiveButton(android.R.string.ok, new MainActivityClickListener(this, 12));
                // Both ids open the same confirmation dialog. The OK action goes to
                // MainActivityClickListener tag 12.
                MapUtils.showDialog(confirmBuilder.create());
                break;
            }
            case 2131362581:
            case 2131362580:
                if (navinfo != null) {
                    Placemark routeEnd = navinfo.endPlacemark;
                    if (routeEnd != null) {
                        GeoPlace endPlace = routeEnd.geoPlace;
                        if (endPlace != null) {
                            String endPlaceName = endPlace.getName(true);
                            // The end place name is shown in bold inside the save-route prompt.
                            String saveRouteMessage = this.getString(R.string.prompt_save_route, endPlaceName);

                            MaterialAlertDialogBuilder saveDialogBuilder = new MaterialAlertDialogBuilder(this);

                            CharSequence styledMessage = MapUtils.applyStyleToText(saveRouteMessage, endPlaceName,
                                new StyleSpan(Typeface.BOLD));

                            saveDialogBuilder.setMessage(styledMessage);

                            saveDialogBuilder.setPositiveButton(android.R.string.ok, new DialogClickHandler2(6, this, routeEnd));
                            saveDialogBuilder.setNegativeButton(android.R.string.cancel, null);

                            MapUtils.showDialog(saveDialogBuilder.create());
                        }
                    }
                }
                break;
            case 2131362747:
            case 2131362743:
            case 2131362749:
            case 2131362751:
            // One handler covers all incident reports. The police, accident and roadwork ids
            // enqueue a report directly. Any other id in this group starts a voice report.
            case 2131362583: {
                long report_time = System.currentTimeMillis();

                LatLon report_location;
                Float heading = null;
                Float speed;

                // The route position, and the heading values read from it, are only used at step
                // 0. Otherwise the location comes from the location marker, or the last fix, and
                // speed stays null.
                if (navinfo != null && navinfo.stepIndex == 0 && (report_location = navinfo.position) != null) {
                    heading = navinfo.initialHeading;
                    speed = navinfo.finalHeading;
                } else {
                    Marker marker = locationMarker;
                    if (marker != null) {
                        report_location = MapUtils.toLatLon(marker.getPosition());
                    } else {
                        Location lastLocation = Application.getLastLocation();
                        if (lastLocation != null) {
                            report_location = new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
                        } else {
                            report_location = null;
                        }
                    }
                    speed = null;
                }

                // Nothing is reported when no location is known.
                if (report_location != null) {
                    if (id != 2131362747) {
                        if (id != 2131362743) {
                            if (id != 2131362749) {
                                // 0 is PERMISSION_GRANTED. Without audio permission, the request
                                // is made with code 262 and no voice report starts on this tap.
                                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != 0) {

                                    String[] permissionArray = new String[]{"android.permission.RECORD_AUDIO"};
                                    ActivityCompat.requestPermissions(this, permissionArray, 262);

                                } else {

                                    String prompt = this.getString(R.string.text_tap_to_speak);

                                    MapUtils.showToast(this, 1, prompt);

                                    if (TextToSpeechService.tts != null) {
                                        // The report context is stored on the service before any
                                        // speech starts, so it is already in place when
                                        // recognition begins.
                                        TextToSpeechService.lastLocation = report_location;
                                        TextToSpeechService.lastSpeechRate = heading;
                                        TextToSpeechService.lastPitch = speed;
                                        TextToSpeechService.startTime = report_time;
                                        // With an empty prompt, listening starts at once.
                                        // Otherwise the prompt is spoken, tagged with the
                                        // utterance id.
                                        if (TextUtils.isEmpty(prompt)) {
                                            SpeechRecognizer recognizer = TextToSpeechService.speechRecognizer;
                                            if (recognizer != null) {
                                                if (TextToSpeechService.lastLocation != null) {
                                                    // Any running recognition is cancelled before a new
                                                    // one starts. Results are limited to one, and 5000
                                                    // ms of silence ends the input.
                                                    recognizer.cancel();
                                                    Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");

                                                    intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                                                    intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                                                    intent.putExtra("calling_package", Application.instance.getPackageName());
                                                    intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);
                                                    intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);
                                                    TextToSpeechService.speechRecognizer.startListening(intent);
                                                }
                                            }
                                        } else {
                                            TextToSpeechService.tts.speak(prompt, 0, TextToSpeechService.speechParams, "INCIDENT_REPORT_UTTERANCE_ID");
                                        }
                                    }
                                }
                            } else {
                                ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "roadwork", report_time);
                            }
                        } else {
                            ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "accident", report_time);
                        }
                    } else {
                        ReportJobIntentService.enqueueIncidentReport(this, report_location, speed, heading, "police", report_time);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
            // The flag is OR-ed in, so a later intent carrying false cannot clear a request that
            // is still pending.
            this.pendingOpenMessages |= intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open",
                false);
            // The extra is removed so the same intent is not handled twice.
            intent.removeExtra("com.albetia.smarttruckroute4.services.broadcast.firebase_intent_service.extra.result_open");
            // Messages are queried at once only when the cursor already has rows. Otherwise the
            // request stays pending in pendingOpenMessages.
            if (this.mapController != null && this.mapController.getCursorCount() > 0) {
                this.pendingOpenMessages = false;
                this.mapController.queryUnreadMessage();
            }
        }

        Uri intentData = this.handleDeepLinkAction(intent);
        if (intentData != null) {
            int updateStatus = this.handleIntentUri(intentData);
            // -1 means the URI was not handled, so the data is kept. Any other status consumes it.
            // Status 0 also marks the camera as moving.
            if (updateStatus != -1) {
                if (updateStatus == 0) {
                    this.cameraMoving = true;
                }
                intent.setData(null);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button
        if (item != null && item.getItemId() == android.R.id.home) {
            drawerToggle.onOptionsItemSelected(item);
            return true;
        }
        // The info card is closed for every item except the home button, which returns before this
        // point.
        closeInfoCard();
        switch (item.getItemId()) {
            case R.id.menu_speech:
                try {
                    // -1 means no decision has been stored yet, so the feature notice is shown
                    // instead of starting speech input.
                    if (MapUtils.getPreferences(MainActivity.this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MainActivity.this);
                        final String key = "\"NEARBY TRUCK STOPS\"";
                        final CharacterStyle style = new StyleSpan(Typeface.BOLD_ITALIC);

                        final CharSequence spanned = MapUtils.applyStyleToText(
                                "You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"",
                                key,
                                style);
                        builder.setMessage(spanned);
                        builder.setPositiveButton(android.R.string.ok, new MainActivityClickListener(this, 10));
                        final AlertDialog dialog = builder.create();
                        final BasicDialog managedDialog = new BasicDialog(dialog);
                        dialog.setOnDismissListener(new VoiceWarningDismissListener(this, managedDialog, 0));
                        managedDialog.contentView.setText(R.string.ok_store_this_decision);
                        dialog.show();
                    } else {
                        try {
                            if (galleryLauncher != null) {
                                galleryLauncher.launch(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                        .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_prompt_nearby_truck_stops)));
                            }
                        } catch (ActivityNotFoundException e) {
                            if (!MapUtils.isActivityGone(this)) {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (ActivityNotFoundException e) {

                }
                break;
            case R.id.favorites:
                if (favoritesLauncher != null) {
                    favoritesLauncher.launch(new Intent(MainActivity.this, FavoritesActivity.class));
                }
                break;
            case R.id.contacts:
                try {
                    if (contactsLauncher != null) {
                        contactsLauncher.launch(new Intent(Intent.ACTION_PICK)
                                .setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE));
                    }
                } catch (ActivityNotFoundException e) {
                    if (!MapUtils.isActivityGone(this)) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.account:
                startActivity(new Intent(this, AccountActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.floaty:
                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(MainActivity.this);
                b.setTitle("Support Options");
                b.setItems(R.array.support_options, new MainActivityClickListener(this, 11));
                b.show();
                break;
            case R.id.facebook:
                MapUtils.openUrl(this, getString(R.string.facebook_url));
                break;
            case R.id.website:
                MapUtils.openUrl(this, getString(R.string.website_url));
                break;
            case R.id.menu:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;
        TextToSpeechService.stopRecording(this, true);
        // Only a finishing activity stops the location and update services. A pause that is not
        // finishing drops the pending location-permission flag instead.
        if (isFinishing()) {
            stopService(new Intent(getApplicationContext(), LocationUpdateService.class));
            stopService(new Intent(getApplicationContext(), RouteUpdateService.class));
        } else if (awaitingLocationPermission) {
            awaitingLocationPermission = false;
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration config) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, config);
        // The nav panel hears about picture-in-picture changes only while navigating and only with
        // the setting on. A stored value of the wrong type reads as off.
        if (navPanelFragment != null && Application.isNavigating() && !MapUtils.isActivityGone(this)) {
            boolean usePictureInPicture = false;
            try {
                usePictureInPicture = MapUtils.getPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
            } catch (ClassCastException e) {}
            if (usePictureInPicture) {
                navPanelFragment.applyOrientation(isInPictureInPictureMode, config);
            }
        }
    }

    @Override
    public final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        if (Application.isFirstLaunch()) {
            if (handler6 != null) {
                // The first-launch task runs 5000 ms after creation. If the handler is null it is
                // skipped, not retried.
                handler6.postDelayed(new DelayedMapAction(this, 3), 5000);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                                 final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 245:
                // Location permissions
                if (grantResults.length > 0) {
                    for (final int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            onLocationPermissionDenied();
                            return;
                        }
                    }

                    awaitingLocationPermission = false;

                    if (routeCalculator != null) {
                        routeCalculator.resetLocationRequest();
                    } else {
                        // The service is bound only when the connection is not already bound,
                        // which avoids a second binding of the same connection.
                        if (!bindConnection.bound) {
                            bindService(new Intent(getApplicationContext(), LocationUpdateService.class),
                                    bindConnection, BIND_AUTO_CREATE);
                        }

                        handleActivityResult();
                    }
                } else {
                    onLocationPermissionDenied();
                }
                break;

            case 262:
                // A denial or an empty result is ignored here. On full grant, the panel's
                // last-action time is zeroed and its action button is clicked again, so the action
                // that needed the permission is replayed.
                if (grantResults.length > 0) {
                    for (final int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    final NavPanelFragment fragment = navPanelFragment;
                    fragment.lastAlertTime = 0L;
                    if (!MapUtils.isActivityGone(fragment.getActivity())) {
                        final View actionButton = fragment.voiceCard;
                        if (actionButton != null) {
                            actionButton.performClick();
                        }
                    }
                }
                break;

            case 263:
                // This runs for every result of this request, granted or not.
                applyNavigationMode(true, false);
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        paused = false;
        fusedLocationClient.getAppUpdateInfo().addOnSuccessListener(new MainActivityCallback(this, 13));
        if (layerRefreshPending && mapController != null && mapController.getLayerCount() > 0) {
            layerRefreshPending = false;
            mapController.reloadLayers();
        }

        final boolean areNotificationsEnabled;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                final NotificationChannel notificationChannel =
                        SystemCompat.getAppNotificationChannel(mNotificationManager);
                // A missing channel counts as enabled, so only a channel explicitly set to
                // IMPORTANCE_NONE blocks the resume.
                areNotificationsEnabled = notificationChannel == null ||
                        notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                areNotificationsEnabled = true;
            }
        } else {
            areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

        // When notifications are off, this resume stops here. Everything below it is skipped,
        // including the deep link, route recalculation and handleActivityResult, until
        // notifications are enabled again. The dialog is built only once because
        // navigationHandler stays non-null while it exists.
        if (!areNotificationsEnabled) {
            if (null == navigationHandler) {
                final MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
                b.setCancelable(false);
                b.setMessage(R.string.dialog_notifications_message);
                b.setPositiveButton(R.string.alerts_settings, new MainActivityClickListener(this, 4));
                b.setNeutralButton(R.string.report_live_lite_no_thanks, new MainActivityClickListener(this, 5));
                navigationHandler = b.create();
                navigationHandler.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(navigationHandler);
            }

            return;
        }
        // Once notifications are back on, the dialog is dismissed and the field is nulled so a
        // later block can build a fresh one.
        if (null != navigationHandler) {
            navigationHandler.dismiss();
            navigationHandler = null;
        }

        if (SettingsPrefs.isEldEnabled(this)) {
            // Drawing over other apps needs the overlay permission
            if (!Settings.canDrawOverlays(this)) {
                // overlayPermissionPrompted is shared with the action-panel prompt below, so once
                // either dialog has been shown, neither is shown again by this instance.
                if (!overlayPermissionPrompted) {
                    overlayPermissionPrompted = true;
                    final MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
                    b.setCancelable(false);
                    b.setMessage(R.string.dialog_requires_system_window_message);
                    b.setPositiveButton(R.string.permission_settings, new MainActivityClickListener(this, 6));
                    final AlertDialog drawOverlaysPermissionDialog = b.create();
                    drawOverlaysPermissionDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(drawOverlaysPermissionDialog);
                }
            } else {
                startOverlay();
            }
        } else {
            if (routeCalculator != null) {
                routeCalculator.setOverlayVisible(false);
            }
        }

        boolean actionPanelEnabled = false;
        try {
            actionPanelEnabled = MapUtils.getPreferences(this).getBoolean("PREFS_ACTION_PANEL", false);
        } catch (ClassCastException e) {}
        if (actionPanelEnabled && !Settings.canDrawOverlays(this)) {
            if (!overlayPermissionPrompted) {
                overlayPermissionPrompted = true;
                final MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
                b.setCancelable(false);
                b.setMessage(R.string.dialog_action_panel_requires_system_window_message);
                b.setPositiveButton(R.string.permission_settings, new MainActivityClickListener(this, 7));
                final AlertDialog drawOverlaysPermissionDialog = b.create();

                drawOverlaysPermissionDialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(drawOverlaysPermissionDialog);
            }
        }

        boolean warnPoiEarlier = false;
        try {
            warnPoiEarlier = MapUtils.getPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false);
        } catch (ClassCastException e) {}
        // The earlier-warning setting picks the larger distance. The field initializer matches the
        // default value.
        poiWarningDistance = warnPoiEarlier ? 16093 : 11265;

        // This resets the last update time to zero on every resume.
        lastUpdateTime = 0;
        fullScreen = NavSettingsFragment.isFullscreenNav(this);
        navigationButtonShown = SettingsPrefs.isSideMenuItemEnabled(this, R.id.nav_more);
        // The drawer follows the side-menu settings, which may have changed in Settings.
        updateOptionsMenu();
        layerLegendView.setVisibility(!Application.isNavigating() && mapController != null
                && mapController.getLayerCount() >= 1 ? View.VISIBLE : View.GONE);

        updateActionButtons();
        navigationButton.setVisibility(!Application.isNavigating() && navigationButtonShown ? View.VISIBLE : View.GONE);

        // Autozoom preferences
        boolean useAutoZoom = true;
        try {
            useAutoZoom = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
        } catch (ClassCastException e) {}
        autoZoomEnabled = useAutoZoom;
        boolean useAutoZoomMore = false;
        try {
            useAutoZoomMore = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
        } catch (ClassCastException e) {}
        autoZoomMore = useAutoZoomMore;
        boolean useAutoZoomLess = false;
        try {
            useAutoZoomLess = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
        } catch (ClassCastException e) {}
        autoZoomLess = useAutoZoomLess;
        alertsEnabled = SettingsPrefs.isShowTurnMarkers(this);

        // Weather radar settings
        {
            final boolean nextHighWindAlerts = SettingsPrefs.isHighWindsAlongRoute(this);
            final int nextMinimumWindSpeedAlert = SettingsPrefs.getHighWindsMinSpeedMph(this);
            final int nextMinimumWindGustAlert = SettingsPrefs.getWindGustsMinSpeedMph(this);

            // A threshold change clears the cached markers and marks the layer for refresh. If the
            // layer fragment is missing, the same work is retried after 1000 ms on the handler. A
            // toggle change alone only flips marker visibility.
            if (nextMinimumWindSpeedAlert != minimumWindSpeedAlert || nextMinimumWindGustAlert != minimumWindGustAlert) {
                if (mapController == null) {
                    if (handler6 != null) {
                        handler6.postDelayed(new DelayedTaskRunnable(this, 3), 1000);
                    }
                } else {
                    mapController.markerCache.clearAll();
                    mapController.setRefreshPending(true);
                }
            } else if (highWindAlerts != nextHighWindAlerts) {
                if (mapController == null) {
                    if (handler6 != null) {
                        handler6.postDelayed(new PollingRunnable(this, nextHighWindAlerts), 1000);
                    }
                } else {
                    mapController.setMarkersVisible(nextHighWindAlerts);
                    if(nextHighWindAlerts)
                        mapController.setRefreshPending(false);
                }
            }

            // These are stored only after the comparisons above, which need the previous values.
            // The fields start at 0 and false, so the first resume with non-zero thresholds takes
            // the threshold-change branch.
            minimumWindSpeedAlert = nextMinimumWindSpeedAlert;
            minimumWindGustAlert = nextMinimumWindGustAlert;
            highWindAlerts = nextHighWindAlerts;
        }

        boolean flagRecreateMapLayer = false;

        audioAlertsEnabled = SettingsPrefs.isUseMaxVolume(this);
        if (SettingsPrefs.isUseTts(this) &&
                TextToSpeechService.tts == null && !ttsCheckRequested) {
            if (android.os.Build.MANUFACTURER.contains("Samsung") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The flag is set before posting so later resumes do not start a second init while
                // the engine is still null. On Samsung devices with P or later, the voice-data
                // check is skipped and the engine is initialised directly.
                ttsCheckRequested = true;
                setVolumeControlStream(TextToSpeech.Engine.DEFAULT_STREAM);
                if (handler6 != null) {
                    handler6.post(ttsInitRunnable);
                }
            } else {
                // Check if voice data is installed
                try {
                    if (ttsCheckLauncher != null) {
                        ttsCheckRequested = true;
                        ttsCheckLauncher.launch(new Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
                    }
                } catch (ActivityNotFoundException e) {
                    if (!MapUtils.isActivityGone(this)) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // The flag is reset when no activity handles the check, so the next resume
                    // tries again.
                    ttsCheckRequested = false;
                }
            }
        }

        boolean n = speedLimitChangesShown;
        boolean showSpeedLimitChanges = false;
        try {
            showSpeedLimitChanges = MapUtils.getPreferences(this).getBoolean("PREFS_SHOW_SPEED_LIMIT_CHANGES2", false);
        } catch (ClassCastException e) {}
        if (n != showSpeedLimitChanges) {
            speedLimitChangesShown = showSpeedLimitChanges;
            // -1 is the field's initial value and lies outside the 0 to 360 range of a real
            // bearing, so the next camera bearing never matches it. Each of the four display
            // toggles does this on change.
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        n = roadSignsShown;
        roadSignsShown = SettingsPrefs.isShowHighwayShields(this);
        if (n != roadSignsShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        n = mileMarkersShown;
        mileMarkersShown = MapUtils.getPreferences(this).getBoolean("PREFS_SHOW_MILE_MARKERS", false);
        if (n != mileMarkersShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        n = roadWarningsShown;
        roadWarningsShown = MapUtils.getPreferences(this).getBoolean("PREFS_SHOW_ROAD_CLOSURES", true);
        if (n != roadWarningsShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        // All toggle changes share one cameraRunnable posted after 500 ms, so several changes in
        // one resume recreate the layer once.
        if (flagRecreateMapLayer) {
            if (handler6 != null) {
                handler6.postDelayed(cameraRunnable, 500);
            }
        }

        applyDisplaySettings();

        applyMapStyle();

        // While navigating, an already-bound route service is primed with the last location and
        // refreshed. Otherwise the service is bound and the connection takes over.
        if (routeCalculator != null) {
            routeCalculator.resetLocationRequest();
            if (Application.isNavigating()) {
                if (mapTaskRunner != null) {
                    final Location location = Application.getLastLocation();
                    if (location != null) {
                        RouteUpdateService service = mapTaskRunner.service;
                        service.getClass();
                        AnalyzeJobIntentService.enqueueAnalyze(service, location);
                    }

                    mapTaskRunner.startRouteUpdates();
                } else {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
                            routeServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }

        MapUtils.updateMarkerIcon(this, locationMarker,
                Application.isNavigating());

        trafficEnabled = MapUtils.getPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
        mapMode = SettingsPrefs.getDayNightMode(this);
        final Intent intent = getIntent();
        Uri uri = handleDeepLinkAction(intent);
        boolean showMap;
        if (uri != null) {
            // A result of -1 leaves showMap false and keeps the data on the intent. 0 requests a
            // close, 2 skips the map update, and any other value shows the map. Handled data is
            // cleared so the next resume does not process it again.
            final int action = handleIntentUri(uri);
            if (action != -1) {
                if (action == 0) {
                    closeRequested = true;
                    showMap = false;
                } else {
                    showMap = action != 2;
                }
                intent.setData(null);
            } else {
                showMap = false;
            }
        } else {
            showMap = true;
        }
        if (showMap) {
            updateMapForMode(mapMode);

            final Route primaryRoute = RouteManager.getInstance2().getRoute();
            final Vehicle vehicle = RouteManager.getInstance2().getVehicle();

            // Compute routing when settings have changed
            if (null != primaryRoute && null != vehicle) {
                final int transportMode = RoutePreferencesFragment.getRouteType(this);
                final boolean nextTollFeesMinimized = RoutePreferencesFragment.isMinimizeTolls(this);
                final boolean nextAvoidTollFeesOption = SettingsPrefs.isAvoidTolls(this);
                final boolean nextAvoidTunnelsOption = SettingsPrefs.isAvoidTunnels(this);
                final boolean nextAvoidWeighStationsOption = SettingsPrefs.isAvoidWeighStations(this);
                final boolean nextAvoidBordersOption = SettingsPrefs.isAvoidBorderCrossings(this);
                final boolean nextNoTableHistoryOption = SettingsPrefs.isExtraInstructionsHidden(this);
                final boolean nextDropAvoidPoints = GeoMath.isDropAvoidPointsEnabled(
                        this);
                final boolean nextAlternateModeOption = SettingsPrefs.isShowAlternateRoute(this);

                final Vehicle nextVehicle;
                // Transport modes 1, 2 and 21 ignore the saved vehicle and use preset 0 instead.
                if (transportMode != 1 && transportMode != 2 && transportMode != 21) {
                    nextVehicle = VehicleSettingsFragment.loadVehicle(this);
                } else {
                    nextVehicle = Vehicle.preset(0);
                }
                final int speedLimitOffset = MapUtils.getSignedOffset(this);
                // A recalculation is started only when a stored route option, the vehicle or the
                // speed-limit offset differs from what the current route was built with. Unchanged
                // settings leave the route alone.
                if (transportMode != primaryRoute.type ||
                        nextTollFeesMinimized != primaryRoute.minimizeTolls ||
                        nextAvoidTollFeesOption != primaryRoute.avoidTolls ||
                        nextAvoidTunnelsOption != primaryRoute.avoidTunnels ||
                        nextAvoidWeighStationsOption != primaryRoute.avoidWeighStations ||
                        nextAvoidBordersOption != primaryRoute.avoidBorderCrossings ||
                        nextNoTableHistoryOption != primaryRoute.simplifiedInstructions ||
                        nextDropAvoidPoints != primaryRoute.dropAvoidPoints ||
                        nextAlternateModeOption != primaryRoute.showAlternate ||
                        !nextVehicle.equals(vehicle) ||
                        speedLimitOffset != primaryRoute.maxSpeed) {

                    // Recalculate in the background, from the current location if possible
                    RouteJobIntentService.requestCancel();

                    final Location lastMyLocation = Application.getLastLocation();
                    final boolean startFixed = primaryRoute.preserveStart;
                    // The route restarts from the last known position unless its start is fixed or
                    // no fix exists. In those cases the original origin is kept. Speed and bearing
                    // below follow the same rule and are null otherwise.
                    final GeoPlace fromWaypoint = lastMyLocation != null && !startFixed ?
                            new GeoPlace.Builder(lastMyLocation).build() :
                            primaryRoute.startPosition;
                    final Route.Builder builder = new Route.Builder(primaryRoute);
                    builder.startPosition = fromWaypoint;
                    builder.setType(transportMode);
                    builder.setMinimizeTolls(nextTollFeesMinimized);
                    // Avoiding toll fees applies only while toll fees are minimised. With
                    // minimisation off, the avoid option is stored as false whatever its setting.
                    builder.setAvoidTolls(nextTollFeesMinimized && nextAvoidTollFeesOption);
                    builder.avoidTunnels = nextAvoidTunnelsOption;
                    builder.avoidWeighStations = nextAvoidWeighStationsOption;
                    builder.avoidBorderCrossings = nextAvoidBordersOption;
                    builder.simplifiedInstructions = nextNoTableHistoryOption;
                    builder.dropAvoidPoints = nextDropAvoidPoints;
                    builder.showAlternate = nextAlternateModeOption;
                    builder.maxSpeed = speedLimitOffset;
                    final Route nextRoute = builder.build();

                    infocardView.setVisibility(View.GONE);

                    maybeShowSurvey(null);

                    final Float initialSpeedMetersPerSecond =
                            lastMyLocation != null &&
                                    !startFixed &&
                                    lastMyLocation.hasSpeed() ?
                                    Float.valueOf(lastMyLocation.getSpeed()) : null;

                    final Float initialBearing = (lastMyLocation != null &&
                            !startFixed &&
                            lastMyLocation.hasBearing()) ?
                            Float.valueOf(lastMyLocation.getBearing()) : null;

                    RouteJobIntentService.enqueueRoute(
                            MainActivity.this,
                            nextRoute,
                            nextVehicle,
                            initialSpeedMetersPerSecond,
                            initialBearing,
                            3,
                            null);
                }
            }
        }

        // This runs whether or not the map was shown, but not after the early return for disabled
        // notifications.
        handleActivityResult();

    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The message text and movement method are dropped when the activity is going away or
        // being recreated for a configuration change.
        if (MapUtils.isActivityGone(this) || isChangingConfigurations()) {
            if (messageView != null) {
                messageView.setText(null);
                messageView.setMovementMethod(null);
            }
        }
        outState.putBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE", activityResultBundle);
        outState.putBoolean("SAVED_STATE_ISUSERLOCATED", userLocated);
        outState.putBoolean("SAVED_STATE_ISINFOLLOWMODE", inFollowMode);
        outState.putBoolean("SAVED_STATE_ISINFOCARDOPENED", infocardFragment.isVisible());
        // The pending-reports flag is saved as false while the reports dialog exists, so a
        // restored instance does not see it as still pending.
        outState.putBoolean("SAVED_STATE_HASPENDINGREPORTS",
                pendingReportsDialog == null && hasPendingReports);
        outState.putInt("SAVED_STATE_MAPPICKINGMODE", mapPickingMode);
        outState.putParcelable("SAVED_STATE_MAPPICKINGGEOPLACE", mapPickedPlace);
        // The optional bundles are written only when present, so a restore must allow for these
        // keys being absent.
        if (viaBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.viaactivity.extra_via_bundle", viaBundle);
        }
        if (itineraryBundle != null) {
            outState.putBundle("com.albetia.smarttruckroute4.itineraryfragment.extra_itinerary_bundle", itineraryBundle);
        }

        // The superclass is called after this activity's own keys have been added to the bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onUserLeaveHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !MapUtils.isActivityGone(this) &&
                Application.isNavigating()) {
            boolean usePictureInPicture = false;
            try {
                usePictureInPicture = MapUtils.getPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
            } catch (ClassCastException e) {}
            // Picture-in-picture needs O or later, active navigation, the setting on, and no mode
            // already active. The 10:16 ratio makes the window taller than it is wide.
            if (usePictureInPicture && !isInPictureInPictureMode()) {
                try {
                    final Rational aspectRatio = new Rational(10, 16);
                    final PictureInPictureParams params = new PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .build();
                    boolean inPipMode = enterPictureInPictureMode(params);
                    // The enter result is recorded in Application.pipActive only on S or later. On
                    // older versions the field is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Application.placesReady = inPipMode;
                    }
                } catch (final IllegalStateException e) {
                    // Illegal state entering PiP mode
                }
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied each time focus returns while navigating in full
        // screen, because the system can clear them when the bars are revealed.
        if (hasFocus && Application.isNavigating() && fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
        }

    }

    public final void clearRoute() {
        // Navigation mode is left before the route data is cleared. The redraw with nulls then
        // removes the drawn route, and the corridor update is restarted with false.
        applyNavigationMode(false, false);

        RouteManager.getInstance2().clearAll();

        redrawRoute(null, null, true);
        PoiJobIntentService.startUpdateCorridor(this, false);
        navPanelFragment.resetPanel();
        configureMenu();
        clearPlaceInfo();
        // Destroy all the marker entries
        markerDataMap.clear();
        final NavPanelFragment fragment = navPanelFragment;
        if (fragment != null) {
            fragment.markerCache.clear();
        }
    }

    /**
     * Creates and returns a customized map marker for the given placemark.
     * The marker style adapts based on the type of maneuver (e.g., turn, exit or traffic circle icons).
     * @param context context
     * @param placemark a placemark to be marked on the route
     * @return the added marker, or {@code null} if none was added
     */
    public final Marker buildMarker(final Context context, final Placemark placemark) {
        final HashMap _iconCache = iconCache;
        final int maneuverId = placemark.type;
        final LatLon pnt = placemark.position;
        Marker marker = null;

        String strMarkerName;
        String strIconCacheKey;
        String strManeuvers;
        String strExitNo;

        // Traffic circles (100, 101) and exits (5, 32, 33) build their own markers and return
        // early. The codes listed further down fall through to the generic marker. Any other code
        // returns null without touching the map or the icon cache.
        switch (maneuverId) {
            case 100:
            case 101: {
                /* Traffic circle marker */
                if (googleMap != null) {
                    // A null labelIndex gives a marker with only the icon. The text view's
                    // drawable padding is dropped further down.
                    if (placemark.exitOrdinal == null) {
                        strManeuvers = null;
                    } else {
                        // A labelIndex past either end of the string array throws
                        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
                        // The marker then shows a single fallback string instead of failing.
                        try {
                            strManeuvers = context
                                    .getResources()
                                    .getStringArray(2130903048)[placemark.exitOrdinal]
                                    .toUpperCase(Locale.getDefault());
                        } catch (final IndexOutOfBoundsException ignored) {
                            strManeuvers = context
                                    .getString(2131952236)
                                    .toUpperCase(Locale.getDefault());
                        }
                    }

                    // If no inflater is returned, nothing is drawn and the method returns null.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (inflater != null) {
                        // The throwaway LinearLayout lets the layout's root parameters be
                        // resolved. Passing false keeps the view unattached, so it can be rendered
                        // to a bitmap.
                        final View customMarkerView = inflater.inflate(2131558620, new LinearLayout(context), false);
                        final ImageView ivShieldIcon = customMarkerView.findViewById(R.id.ivShieldIcon);
                        final TextView tvTextString = customMarkerView.findViewById(R.id.tvTextString);
                        tvTextString.setText(strManeuvers);

                        // Java turns a null in string concatenation into the text "null", so the
                        // empty string keeps it out of the cache key. With no label, code 100 gets
                        // the key "_traffic_circle_left_marker". With the label "A" it gets
                        // "A_traffic_circle_left_marker".
                        if (strManeuvers == null) {
                            /* Remove the text drawable padding */
                            tvTextString.setCompoundDrawablePadding(0);
                            strManeuvers = "";
                        }

                        switch (maneuverId) {
                            case 100: {
                                strMarkerName = strManeuvers + "_traffic_circle_left_marker";
                                ivShieldIcon.setImageDrawable(MapUtils.getTintedDrawable(this, 2131231241, null, PorterDuff.Mode.SRC_IN));
                                final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231230, null, PorterDuff.Mode.SRC_IN);
                                if (d3 != null) {
                                    tvTextString.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
                                }
                                break;
                            }
                            case 101: {
                                strMarkerName = strManeuvers + "_traffic_circle_right_marker";
                                ivShieldIcon.setImageDrawable(MapUtils.getTintedDrawable(this, 2131231242, null, PorterDuff.Mode.SRC_IN));
                                final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231231, null, PorterDuff.Mode.SRC_IN);
                                if (d3 != null) {
                                    tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d3, null);
                                }
                                break;
                            }
                            default:
                                strMarkerName = strManeuvers;
                                break;
                        }


                        final IconGenerator builder = new IconGenerator(context);
                        builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                        builder.setContentView(customMarkerView);
                        // The cache key is exactly the marker name, so any two markers with the
                        // same name share one bitmap. A change to the view that does not change
                        // the name, such as another tint or drawable, must also change the key.
                        // Otherwise markers keep the bitmap built first under that name.
                        strIconCacheKey = strMarkerName;

                        // The view is still inflated and tinted on every call. Only the rendering
                        // to a bitmap is skipped when the key is already cached. Nothing here ever
                        // removes entries, so the cache grows with each distinct name.
                        BitmapDescriptor icon = (BitmapDescriptor) (_iconCache.get(strIconCacheKey));
                        if (icon == null) {
                            icon = BitmapDescriptorFactory.fromBitmap(builder.makeIcon());
                            _iconCache.put(strIconCacheKey, icon);
                        }

                        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the route point.
                        // All three marker kinds use the same options, including zIndex 25, so
                        // they stack the same way.
                        final MarkerOptions mo = new MarkerOptions()
                                .position(MapUtils.toLatLng(pnt))
                                .icon(icon)
                                .anchor(0.5f, 1.0f)
                                .flat(false)
                                .alpha(0.9f)
                                .draggable(false)
                                .zIndex(25.0f)
                                .visible(true)
                                ;

                        // The returned marker is null whenever googleMap is null or no inflater
                        // was found.
                        marker = googleMap.addMarker(mo);
                    }
                }

                return marker;
            }
            case 5:
            case 32:
            case 33: {
                /* Exit marker */
                if (googleMap != null) {
                    strExitNo = placemark.exitName;
                    // A null or empty exit label gives no exit marker; the method returns null.
                    if (!TextUtils.isEmpty(strExitNo)) {
                        final LayoutInflater inflater = (LayoutInflater)
                                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            // Only the upper-case word is removed: "EXIT 12A" becomes "12A", while
                            // "Exit 12A" stays as it is. Every occurrence is replaced before the
                            // ends are trimmed.
                            strExitNo = strExitNo.replace("EXIT", "").trim();

                            final View customMarkerView = inflater.inflate(2131558619, new LinearLayout(context), false);
                            final TextView tvTextString = customMarkerView.findViewById(R.id.tvTextString);
                            tvTextString.setText(strExitNo);

                            // Only code 32 puts its icon on the left of the text. Codes 5 and 33
                            // share the right-hand icon and the "_exit_marker" suffix, so they
                            // also share cached bitmaps.
                            switch (maneuverId) {
                                case 32: {
                                    strMarkerName = IntentFactory.concat(strExitNo, "_exit_marker_l");
                                    final Drawable d = MapUtils.getTintedDrawable(this, 2131231230, null, PorterDuff.Mode.SRC_IN);
                                    if (null != d) {
                                        tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                                    }
                                    break;
                                }
                                default: {
                                    strMarkerName = IntentFactory.concat(strExitNo, "_exit_marker");
                                    final Drawable d = MapUtils.getTintedDrawable(this, 2131231231, null, PorterDuff.Mode.SRC_IN);
                                    if (null != d) {
                                        tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                                    }
                                    break;
                                }
                            }

                            final IconGenerator builder = new IconGenerator(context);
                            builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                            builder.setContentView(customMarkerView);
                            strIconCacheKey = strMarkerName;

                            BitmapDescriptor icon = (BitmapDescriptor) (_iconCache.get(strIconCacheKey));
                            if (icon == null) {
                                final Bitmap result = builder.makeIcon();
                                icon = BitmapDescriptorFactory.fromBitmap(result);
                                _iconCache.put(strIconCacheKey, icon);
                            }

                            final MarkerOptions mo = new MarkerOptions()
                                    .position(MapUtils.toLatLng(pnt))
                                    .icon(icon)
                                    .anchor(0.5f, 1.0f)
                                    .flat(false)
                                    .alpha(0.9f)
                                    .draggable(false)
                                    .zIndex(25.0f)
                                    .visible(true)
                                    ;

                            marker = googleMap.addMarker(mo);
                        }
                    }
                }

                return marker;
            }
            // A code must be listed here to get a generic marker. A new code also needs a case in
            // the text switch and the icon switch below, if it should show text or an icon.
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 36:
            case 37:
            case 104:
            case 105:
            case 106:
            case 107:
            case 500:
            case 501:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 10000:
            case 30000:
            case 240000:
            case 260000:
            case 280000:
            case 300000:
                break;
            default:
                return null;
        }

        // With no map the method returns null. The inflater and the icon cache are never touched.
        if (googleMap != null) {
            /* Only some maneuvers show a text on the marker */
            switch (maneuverId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 15:
                case 16:
                case 17:
                case 24:
                case 25:
                case 26:
                case 27:
                case 36:
                case 37:
                case 104:
                case 105:
                case 106:
                case 107:
                case 10000:
                case 30000:
                case 240000:
                case 260000:
                    strManeuvers = MapUtils.getBeforeSlash(placemark.targetName);
                    break;
                default:
                    strManeuvers = null;
                    break;
            }

            final LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                final View customMarkerView = inflater.inflate(2131558618, new LinearLayout(context), false);

                final TextView tvTextString = customMarkerView.findViewById(R.id.tvTextString);

                if (strManeuvers != null) {
                    // Shifting left by one doubles the line height; a 20 px line height passes 40.
                    final CharSequence cs = MapUtils.applySpansFromText(this, strManeuvers, new CharSequence[]{strManeuvers}, placemark, false, tvTextString.getLineHeight() << 1);
                    tvTextString.setText(cs);
                } else {
                    tvTextString.setText(null);
                }

                if (strManeuvers == null) {
                    /* Remove the text drawable padding */
                    tvTextString.setCompoundDrawablePadding(0);
                    strManeuvers = "";
                }

                // Right-hand maneuvers (right turns, slight right, ramp right, merge right) put
                // the icon after the text. All others put it before. Keep this split when adding a
                // case, or the arrow lands on the wrong side of the text.
                switch (maneuverId) {
                    case 7:
                    case 15:
                    case 18:
                    case 23:
                    case 106:
                    case 107: {
                        strMarkerName = strManeuvers + "_continue_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231228, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 1:
                    case 24:
                    case 28:
                    case 105:
                    case 240000: {
                        strMarkerName = strManeuvers + "_turn_left_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231244, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 1000: {
                        strMarkerName = strManeuvers + "_continue_low_height_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231233, null, PorterDuff.Mode.SRC_IN);
                        if (d != null) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 10000:
                    case 280000: {
                        strMarkerName = strManeuvers + "_turn_left_sharp_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231245, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 30000:
                    case 300000: {
                        strMarkerName = strManeuvers + "_turn_right_sharp_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231247, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 3:
                    case 26:
                    case 30:
                    case 104:
                    case 260000: {
                        strMarkerName = strManeuvers + "_turn_right_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231246, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }
                        break;
                    }
                    case 501: {
                        strMarkerName = strManeuvers + "_toll_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231240, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 500: {
                        strMarkerName = strManeuvers + "_tunnel_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231243, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 16: {
                        strMarkerName = strManeuvers + "_ramp_left_marker";
                        final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231230, null, PorterDuff.Mode.SRC_IN);
                        if (null != d3) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
                        }
                        break;
                    }
                    case 17: {
                        strMarkerName = strManeuvers + "_ramp_right_marker";
                        final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231231, null, PorterDuff.Mode.SRC_IN);
                        if (null != d3) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d3, null);
                        }
                        break;
                    }
                    case 1004: {
                        strMarkerName = strManeuvers + "_continue_narrow_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231236, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 1003: {
                        strMarkerName = strManeuvers + "_continue_rr_xing_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231237, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 1005:
                    case 1007: {
                        strMarkerName = strManeuvers + "_continue_incline_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231232, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 1006:
                    case 1008: {
                        strMarkerName = strManeuvers + "_continue_decline_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231229, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 2:
                    case 25:
                    case 29: {
                        strMarkerName = strManeuvers + "_slight_left_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231238, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                        }
                        break;
                    }
                    case 4:
                    case 27:
                    case 31: {
                        strMarkerName = strManeuvers + "_slight_right_marker";
                        final Drawable d = MapUtils.getTintedDrawable(this, 2131231239, null, PorterDuff.Mode.SRC_IN);
                        if (null != d) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                        }
                        break;
                    }
                    case 6: {
                        strMarkerName = strManeuvers + "_merge_marker";
                        final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231234, null, PorterDuff.Mode.SRC_IN);
                        if (null != d3) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
                        }
                        break;
                    }
                    case 37: {
                        strMarkerName = strManeuvers + "_merge_right_marker";
                        final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231235, null, PorterDuff.Mode.SRC_IN);
                        if (null != d3) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d3, null);
                        }
                        break;
                    }
                    case 36: {
                        strMarkerName = strManeuvers + "_merge_left_marker";
                        final Drawable d3 = MapUtils.getTintedDrawable(this, 2131231234, null, PorterDuff.Mode.SRC_IN);
                        if (null != d3) {
                            tvTextString.setCompoundDrawablesWithIntrinsicBounds(d3, null, null, null);
                        }
                        break;
                    }
                    // Every code admitted above has its own case here. A code added only to that
                    // list lands here with the bare text as its key and no icon. Icon-less markers
                    // without text would then all share the key "".
                    default: {
                        strMarkerName = strManeuvers;
                        break;
                    }
                }


                final IconGenerator builder = new IconGenerator(context);
                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                builder.setContentView(customMarkerView);
                strIconCacheKey = strMarkerName;

                BitmapDescriptor icon = (BitmapDescriptor) (_iconCache.get(strIconCacheKey));
                if (icon == null) {
                    final Bitmap result = builder.makeIcon();
                    icon = BitmapDescriptorFactory.fromBitmap(result);
                    _iconCache.put(strIconCacheKey, icon);
                }


                final MarkerOptions mo = new MarkerOptions()
                        .position(MapUtils.toLatLng(pnt))
                        .icon(icon)
                        .anchor(0.5f, 1.0f)
                        .flat(false)
                        .alpha(0.9f)
                        .draggable(false)
                        .zIndex(25.0f)
                        .visible(true)
                        ;

                marker = googleMap.addMarker(mo);
            } else {
                // Without an inflater no marker is made, and null is returned.
                marker = null;
            }
        }

        return marker;
    }

    /**
     * Handles a click event on the map: shows the info card for the clicked location
     * and moves both map markers there.
     *
     * @param latLng The geographic coordinate that was clicked.
     */
    public final void onMapClicked(final LatLng latLng) {
        // Nothing happens until the activity is alive and the map and both markers exist, so early
        // clicks are dropped silently.
        if (MapUtils.isActivityGone(this) || googleMap == null || destinationMarker == null || placeMarker == null)
            return;

        final GeoPlace.Builder builder = new GeoPlace.Builder(0);
        builder.setLatLon(latLng.latitude, latLng.longitude);
        // The place's name is the coordinate text of the clicked point, as built by
        // LatLon.toString.
        builder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
        final GeoPlace gmp = builder.build();

        // The background lookup is queued before the card is shown, so it runs whether or not
        // showPlace succeeds.
        GeoPlacesJobIntentService.enqueueUpdateHistory(this, gmp, null);

        // Clearing first keeps the previous place's details from showing next to the new one.
        infocardFragment.resetCard();
        // The marker visibility only changes when showPlace returns true. Otherwise the markers
        // keep their current visibility but are still moved below.
        if (infocardFragment.showPlaceWithFavorite(gmp, null)) {
            destinationMarker.setVisible(false);
            placeMarker.setVisible(true);
            placeMarker.showInfoWindow();
        }

        // Follow mode is switched off before the camera is moved to the clicked point.
        setFollowMode(false);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        /* Alter map padding */
        final Point size = screenSize;

        // Width greater than height counts as landscape, so a square screen takes the portrait
        // branch. Landscape passes the full width as the first padding value; portrait passes the
        // full height as the second. screenSize must already be set, or this line throws a
        // NullPointerException.
        if (size.x > size.y) {
            /* Landscape */
            setMapPadding(size.x, 0, 0, 0);
        } else {
            /* Portrait */
            setMapPadding(0, size.y, 0, 0);
        }
        MapUtils.fadeOut(bannerView);

        /* Update both map markers */
        placeMarker.setPosition(latLng);
        // Both markers always sit on the clicked point, whichever one is visible, so switching
        // visibility later needs no move.
        destinationMarker.setPosition(latLng);

        MapUtils.moveCameraTo(googleMap, latLng.latitude, latLng.longitude, 0.0f, 0.0f, -2.0f, true, true);

        // The card is only added when it is not already visible; a visible card just keeps the
        // contents set above.
        if (!infocardFragment.isVisible()) {
            try {
                final FragmentManager fmr = getSupportFragmentManager();
                final FragmentTransaction ftr = fmr.beginTransaction();
                // Both enter and exit use the platform fade_in animation.
                ftr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                ftr.show(infocardFragment);
                // If the fragment transaction throws IllegalStateException, the card is not shown.
                // The markers, padding and camera have already been updated by then.
                ftr.commit();
            } catch (final IllegalStateException e) {
            }
        }
    }

	public final void refreshLayout () {
		final int mapTopPx, mapBottomPx;

		if (!fullScreen) {
			mapTopPx = screenSize.y / 3 + screenSize.y;
			// Bottom padding follows the panel only while its header bar is visible. Full screen
			// drops all padding.
			final int dynBottom = navPanelFragment.headerBar.getVisibility() == View.VISIBLE
					? navPanelFragment.lastStateFlag
					: 0;
			mapBottomPx = dynBottom;
		}
		else {
			mapTopPx = 0;
			mapBottomPx = 0;
		}
		setMapPadding(0, mapTopPx, 0, mapBottomPx);

		getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this, 2131099712));
		navigationView.getHeaderView(0).setBackgroundResource(2131231041);

		navPanelFragment.resetPanel();

		// With an active route, analyze from the last known location
		if (RouteManager.getInstance2().hasRoute()) {
			final Location location = Application.getLastLocation();
			if (location != null) {
				AnalyzeJobIntentService.enqueueAnalyze(this, location);
			}
		}

		// An IllegalStateException from the window flags or the panel transaction is ignored,
		// leaving the layout as already set.
		try {
			if (fullScreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						);
			}
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
			transaction.show(navPanelFragment);
			transaction.commitAllowingStateLoss();

		} catch (IllegalStateException e) {
			// Ignored when the transaction cannot be committed.
		}
	}

	public final void addWaypointMarker (Placemark placemark) {
		Marker marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(placemark.position)).draggable(false)
				.alpha(0.9F).visible(iconMarkersVisible)
				.icon(MapUtils.getMarkerIcon(this, 2131231179, 32, 32, null)).anchor(0.5F, -0.1F).zIndex(100.0F)
				.flat(false));
		// addMarker may return null, and only non-null markers are registered.
		if (marker != null) {
			markerRegistry.put(marker.getId(), new MapOverlayItem(marker, 2131231179, placemark));
		}
	}

	public final void updatePendingReportsBanner () {
		if (cursorLoaded) {
			if (this.pendingReportsCursor == null) {
				// Clearing the flag when the cursor is null or empty lets the warning appear again
				// for the next set of pending reports.
				pendingReportWarningShown = false;
			}
			// The flag is reset before this check, so the reset happens even while the activity is
			// finishing.
			if (MapUtils.isActivityGone(this)) {
				return;
			}
			Cursor cursor = this.pendingReportsCursor;
			int count;
			if (cursor == null) {
				pendingReportsText.setText(null);
				count = 0;
			} else {
				count = cursor.getCount();
				if (count == 0) {
					pendingReportWarningShown = false;
				} else if (!pendingReportWarningShown && !Application.isNavigating()) {
					pendingReportWarningShown = true;
					if (!MapUtils.getPreferences(this).getBoolean("DoNotShowWarningHavePendingReport", false)) {
						String quantityString = getResources().getQuantityString(2131820566, count, "!@PLACEHOLDER@!");
						int indexOf = TextUtils.indexOf(quantityString, "!@PLACEHOLDER@!");
						SpannableString message = new SpannableString(quantityString);
						Drawable drawable = MapUtils.getTintedDrawable(this, 2131231442,
								ContextCompat.getColor(this, 2131099712), PorterDuff.Mode.SRC_IN);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						// Replace the placeholder text with the icon
						message.setSpan(new ImageSpan(drawable, 0), indexOf, indexOf + 15, 33);
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
						builder.setMessage(message);
						builder.setPositiveButton("Open first location", new MainActivityClickListener(this, 8));
						builder.setNegativeButton(2131951816, null);
						builder.setOnDismissListener(new DialogDismissListener(this, 7));
						AlertDialog dialog = builder.create();
						pendingReportsDialog = new BasicDialog(dialog);
						pendingReportsDialog.contentView.setText(2131953254);
						pendingReportsDialog.builder.show();
					}
				}
				pendingReportsText.setText(getString(2131952346, Integer.valueOf(count)));
			}
			// The row is visible only in overview (not navigating) with at least one pending report.
			pendingReportsView.setVisibility(!Application.isNavigating() && count != 0 ? View.VISIBLE : View.GONE);
		}
	}

	public final void addAreaMarkers (List list) {
		// A missing map, or a null or empty list, adds nothing.
		if (googleMap != null && list != null && !list.isEmpty()) {
			int fillColor = ContextCompat.getColor(this, 2131099709);
			int strokeColor = ContextCompat.getColor(this, 2131099710);
			float radius = 70.0F;
			for (GeoPlace place : (List<GeoPlace>) list) {
				Marker marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(place.latLon))
						.icon(MapUtils.getMarkerIcon(this, 2131231483, 24, 24, null)).anchor(0.5F, 0.5F).alpha(0.9F)
						.flat(false).draggable(false).zIndex(22.0F).visible(true));
				if (marker != null) {
					// The circle has a radius of 70 metres. Its z-index of 21.5 is just below the
					// marker's 22, so it draws underneath the icon. It is added only when the
					// marker was created, and both are stored under the marker id.
					Circle circle = googleMap.addCircle(new CircleOptions().center(marker.getPosition()).radius(radius)
							.fillColor(fillColor).strokeColor(strokeColor)
							.strokeWidth(getResources().getDisplayMetrics().density).zIndex(21.5F).visible(true));
					markerRegistry.put(marker.getId(), new MapOverlayItem(marker, 2131231483, null, circle, place));
				}
			}
		}
	}

	public final void startOverlay () {
		LocationOverlayBinder overlay = this.routeCalculator;
		if (overlay != null) {
			overlay.setOverlayVisible(true);
			// Shown once per activity instance
			if (SettingsPrefs.getEldStatus(this) == -1 && !locationDialogShown) {
				locationDialogShown = true;
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(2131953256);
				builder.setMessage(2131953255);
				builder.setPositiveButton(android.R.string.ok, null);
				MapUtils.showDialog(builder.create());
			}
		}
	}

	public final void addHourMarkers (List list) {
		if (googleMap != null && list != null && !list.isEmpty()) {
			int fillColor = ContextCompat.getColor(this, 2131099788);
			int strokeColor = ContextCompat.getColor(this, 2131099729);
			LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
			if (inflater == null) {
				return;
			}
			View view = inflater.inflate(2131558473, new FrameLayout(this), false);
			TextView label = (TextView) view.findViewById(2131362225);
			IconGenerator iconGenerator = new IconGenerator(this);
			iconGenerator.setBackground(new ColorDrawable(0));
			iconGenerator.setContentView(view);
			boolean zoomedIn = googleMap.getCameraPosition().zoom >= 5.4F;
			int hour = 0;
			for (LatLon latLon : (List<LatLon>) list) {
				Locale locale = Locale.getDefault();
				hour++;
				// Hours count from 1. The shared label view is updated before makeIcon, so each
				// icon shows its own hour.
				String text = getString(2131952293, String.format(locale, "%d", Integer.valueOf(hour)));
				label.setText(text);
				// Icons are cached by label text, so the same hour reuses its bitmap across calls.
				String key = text + "_hourmarker";
				HashMap map = iconCache;
				BitmapDescriptor descriptor = (BitmapDescriptor) map.get(key);
				if (descriptor == null) {
					descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
					map.put(key, descriptor);
				}
				MarkerOptions options = new MarkerOptions().position(MapUtils.toLatLng(latLon)).icon(descriptor)
						.anchor(0.5F, 0.5F);
				// When zoomed out only every second hour is shown
				int parity = hour % 2;
				Marker marker = googleMap.addMarker(options.alpha(parity == 0 ? 0.9F : 0.91F).flat(false).draggable(false)
						.zIndex(24.0F).visible(hourMarkersVisible && (zoomedIn || parity == 0)));
				if (marker != null) {
					Circle circle = googleMap.addCircle(new CircleOptions().center(marker.getPosition()).radius(0.0)
							.fillColor(fillColor).strokeColor(strokeColor)
							.strokeWidth(getResources().getDisplayMetrics().density).zIndex(9.0F)
							.visible(hourMarkersVisible && zoomedIn));
					markerRegistry.put(marker.getId(), new MapOverlayItem(marker, circle, latLon));
				}
			}
		}
	}

	public final void maybeShowSurvey (GeoPlace place) {
		EntranceSurveyTask task = entranceSurveyTask;
		GeoPlace current = task.place;
		// Asking again for the same place does nothing, so a survey already waiting is not
		// restarted. A null place cancels any pending survey and schedules nothing.
		if (current == null || !current.equals(place)) {
			MainActivity activity = task.activity;
			Handler handler = activity.handler6;
			if (handler != null) {
				// The pending callback is removed first, so at most one survey waits at a time.
				handler.removeCallbacks(task);
			}
			task.place = place;
			boolean enabled = true;
			try {
				enabled = MapUtils.getPreferences(activity).getBoolean("PREFS_SURVEY_PARTICIPATION_ENTRANCE", true);
			} catch (ClassCastException e) {
				// A value of another type counts as enabled.
			}
			if (enabled && place != null) {
				long lastSurvey = MapUtils.getPreferences(activity).getLong("PREFS_LAST_ENTRANCE_SURVEY", 0L);
				// A stored time of 0 means no survey has run yet, so the first one is never held
				// back. After that, surveys are at least 12 hours apart.
				if (System.currentTimeMillis() >= TimeUnit.HOURS.toMillis(12L) + lastSurvey) {
					Handler delayHandler = activity.handler6;
					if (delayHandler != null) {
						delayHandler.postDelayed(task, task.delayMillis);
					}
				}
			}
		}
	}

	public final void drawRouteMarkers (GeoPlace place, List list) {
		if (googleMap == null) {
			return;
		}
		// Place info is shown only while a location overlay exists. A null map draws nothing at
		// all.
		if (routeCalculator != null) {
			showPlaceInfo(place);
		}
		Placemark previous = null;
		for (Placemark placemark : (List<Placemark>) list) {
			int type = placemark.type;
			LatLon position = placemark.position;
			GeoPlace linked = placemark.geoPlace;
			Marker marker = null;
			int iconId;
			switch (type) {
				case 8:
				case 130000:
				case 130001:
				case 130002:
				case 130003:
				case 130004:
				case 130005:
				case 130006:
				case 130007:
				case 140000:
				case 140001:
				case 140002:
				case 140003:
				case 140004:
				case 140005:
				case 140006:
				case 140007:
					marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position)).draggable(false)
							.alpha(0.9F).visible(false).icon(MapUtils.getMarkerIcon(this, 2131231490, 32, 32, null))
							.anchor(0.5F, 1.0F).zIndex(100.0F).flat(false));
					iconId = 2131231490;
					break;
				case 12:
					// The stop before this one also gets a waypoint marker, but only when its
					// linked-place distance is at most 400.0.
					if (previous != null && previous.distToNextVia <= 400.0) {
						addWaypointMarker(previous);
					}
					addWaypointMarker(placemark);
					marker = googleMap.addMarker(new MarkerOptions()
							.position(linked == null ? MapUtils.toLatLng(position) : MapUtils.toLatLng(linked.latLon))
							.draggable(false).alpha(0.9F).visible(true)
							.icon(MapUtils.getMarkerIcon(this, 2131231495, 32, 32, null))
							.anchor(0.5F, 1.0F).zIndex(50.0F).flat(false));
					if (linked != null) {
						PolylineOptions options = new PolylineOptions()
								.color(ContextCompat.getColor(this, 2131099696)).width(getStrokePixels(lastCameraBearing))
								.geodesic(true).zIndex(0.7F).add(MapUtils.toLatLng(position))
								.add(MapUtils.toLatLng(linked.latLon)).pattern(getDotPattern(lastCameraBearing));
						stopPolylines.add(googleMap.addPolyline(options));
					}
					iconId = 2131231495;
					break;
				case 9:
				case 90000:
				case 90001:
					// A stop at the given place itself gets the pin at its own position and no
					// connector. Any other stop of these types falls through and gets the pin at
					// the place position, with a dotted line from its position to the linked
					// place.
					if (place.latLon.equals(position)) {
						if (previous != null && previous.distToNext <= 400.0) {
							addWaypointMarker(previous);
						}
						addWaypointMarker(placemark);
						marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
								.draggable(false).alpha(0.9F).visible(true)
								.icon(MapUtils.getMarkerIcon(this, 2131231484, 32, 32, null))
								.anchor(0.109375F, 0.96857F).zIndex(100.0F).flat(false));
						iconId = 2131231484;
						break;
					}
					// fall through
				case 90002:
				case 90003:
				case 90004:
				case 90005:
				case 90006:
				case 90007:
				case 90008:
				case 90009:
				case 90010:
					if (previous != null && previous.distToNext <= 400.0) {
						addWaypointMarker(previous);
					}
					addWaypointMarker(placemark);
					marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(place.latLon))
							.draggable(false).alpha(0.9F).visible(true)
							.icon(MapUtils.getMarkerIcon(this, 2131231484, 32, 32, null))
							.anchor(0.109375F, 0.96857F).zIndex(100.0F).flat(false));
					PolylineOptions options = new PolylineOptions().color(ContextCompat.getColor(this, 2131099696))
							.width(getStrokePixels(lastCameraBearing)).geodesic(true).zIndex(0.7F)
							.add(MapUtils.toLatLng(position)).add(MapUtils.toLatLng(linked.latLon))
							.pattern(getDotPattern(lastCameraBearing));
					stopPolylines.add(googleMap.addPolyline(options));
					iconId = 2131231484;
					break;
				case 500:
				case 501:
				case 1000:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
					marker = buildMarker(this, placemark);
					iconId = 2131230906;
					break;
				default: {
					// This marker is registered here with the generic icon. The turn marker built
					// below is then registered separately after the switch, so one placemark can
					// own two registry entries.
					Marker placeMarker = buildMarker(this, placemark);
					if (placeMarker != null) {
						markerRegistry.put(placeMarker.getId(), new MapOverlayItem(placeMarker, 2131230906, placemark));
					}
					// Turn icon built from the incoming and outgoing bearings, cached per bearing pair
					float inBearing = placemark.initialHeading;
					float outBearing = placemark.finalHeading;
					// The key is built from the raw bearings before the sideways adjustment below,
					// so each original bearing pair gets its own cached icon.
					String key = Integer.toString(Float.floatToIntBits(inBearing)) + Float.floatToIntBits(outBearing);
					HashMap map = iconCache;
					BitmapDescriptor descriptor = (BitmapDescriptor) map.get(key);
					if (descriptor == null) {
						int inArrowId;
						int inTailId;
						// A bearing in (45,135] or (225,315] points mostly sideways. It is turned
						// back by 90 degrees and drawn with the sideways drawables, so a drawable
						// is never rotated more than about 45 degrees. For example, an incoming
						// bearing of 100 becomes 10 and is drawn with the sideways arrow tilted by
						// 10.
						if (45.0F < inBearing && inBearing <= 135.0F || 225.0F < inBearing && inBearing <= 315.0F) {
							inBearing = GeoMath.normalizeBearing(inBearing - 90.0F);
							inArrowId = 2131231494;
							inTailId = 2131231493;
						} else {
							inArrowId = 2131231492;
							inTailId = 2131231491;
						}
						int outArrowId;
						int outTailId;
						if (45.0F < outBearing && outBearing <= 135.0F || 225.0F < outBearing && outBearing <= 315.0F) {
							outBearing = GeoMath.normalizeBearing(outBearing - 90.0F);
							outArrowId = 2131231488;
							outTailId = 2131231487;
						} else {
							outArrowId = 2131231486;
							outTailId = 2131231485;
						}
						PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
						Drawable inArrow = MapUtils.getTintedDrawable(this, inArrowId, null, mode);
						// Each drawable is loaded only if the one before it loaded. If any is
						// missing, no icon is built, nothing is cached and no turn marker is
						// added, so a later call tries again.
						Drawable outArrow = inArrow == null ? null : MapUtils.getTintedDrawable(this, outArrowId, null, mode);
						Drawable inTail = outArrow == null ? null : MapUtils.getTintedDrawable(this, inTailId, null, mode);
						Drawable outTail = inTail == null ? null : MapUtils.getTintedDrawable(this, outTailId, null, mode);
						if (outTail != null) {
							// The icon is 56 dp square. At density 2.0 that is 112 px, with
							// rotation about its centre at 56.
							int size = (int) (getResources().getDisplayMetrics().density * 56.0F);
							float center = size * 0.5F;
							inArrow.setBounds(0, 0, size, size);
							outArrow.setBounds(0, 0, size, size);
							inTail.setBounds(0, 0, size, size);
							outTail.setBounds(0, 0, size, size);
							Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							int save = canvas.save();
							// Arrows are drawn first and tails after them, so the tails sit on
							// top. Each rotation is undone before the next layer is drawn.
							canvas.rotate(inBearing, center, center);
							inArrow.draw(canvas);
							canvas.restoreToCount(save);
							int save1 = canvas.save();
							canvas.rotate(outBearing, center, center);
							outArrow.draw(canvas);
							canvas.restoreToCount(save1);
							int save2 = canvas.save();
							canvas.rotate(inBearing, center, center);
							inTail.draw(canvas);
							canvas.restoreToCount(save2);
							int save3 = canvas.save();
							canvas.rotate(outBearing, center, center);
							outTail.draw(canvas);
							canvas.restoreToCount(save3);
							descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
							map.put(key, descriptor);
						}
					}
					if (descriptor != null) {
						marker = googleMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(position))
								.draggable(false).icon(descriptor).anchor(0.5F, 0.5F).alpha(0.8F).visible(false)
								.flat(true));
					}
					iconId = 0;
					break;
				}
			}
			if (marker != null) {
				markerRegistry.put(marker.getId(), new MapOverlayItem(marker, iconId, placemark));
			}
			previous = placemark;
		}
		// The bearing goes back to -1, its starting value, after the polylines above have used it
		// for width and pattern, and before the zoom callback runs.
		lastCameraBearing = -1.0F;
		onCameraZoomChanged(googleMap.getCameraPosition());
	}

    public final void updateRoute(RouteSegment lastLocation, boolean forceRedraw) {

        if(googleMap == null || routePolyline == null)
            return;

        if (lastLocation.stepIndex == 0) {

            Placemark placemark = lastLocation.destPlacemark;
            List shapePoints;

            // dashed connector from the current position to the maneuver
            if( placemark.equals(lastLocation.startPlacemark) && placemark.routeShapeId-1 <= lastLocation.laneCount
                    && lastLocation.distance > GeoMath.getDistanceThreshold(this) ) {

                // Created once. Later calls only move its two points.
                if(dashedPolyline == null) {

                    final LatLon p1 = placemark.position;
                    final LatLon p0 = lastLocation.position;

                    PolylineOptions dashedPolylineOptions = new PolylineOptions()
                            .color(routeColor)
                            .width(getStrokePixels(lastCameraBearing))
                            .geodesic(true)
                            .zIndex(0.8f)
                            .add(MapUtils.toLatLng(p0), MapUtils.toLatLng(p1))
                            .pattern(getDashPattern());

                    dashedPolyline = googleMap.addPolyline(dashedPolylineOptions);
                }

                // refresh the connector at most every 5 seconds
                if(lastRouteState != null && lastRouteState.position != lastLocation.position
                        && lastLocation.timestamp - lastRouteState.timestamp >= 5000) {
                    shapePoints = new ArrayList<LatLng>(2);
                    shapePoints.add(MapUtils.toLatLng(lastLocation.position));
                    shapePoints.add(MapUtils.toLatLng(placemark.position));

                    dashedPolyline.setPoints(shapePoints);
                }
            } else {
                if(dashedPolyline != null) {
                    dashedPolyline.remove();
                    dashedPolyline = null;
                }
            }

            // stop line
            final Placemark stopPlacemark = lastLocation.endPlacemark;

            if(stopPlacemark != null && ( forceRedraw || (lastRouteState == null || !stopPlacemark.equals(lastRouteState.endPlacemark)))) {

                final boolean trafficEnabled = MapUtils.getPreferences(this).getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

                // A null result counts as navigation off.
                final Boolean navigationOn = GeoMath.isNavigationOn(this);
                final boolean nav_is_on = navigationOn != null && navigationOn;

                RouteManager routeManager = RouteManager.getInstance2();
                shapePoints = MapUtils.toLatLngList(routeManager.getShapePoints());

                int stopShapeId = stopPlacemark.routeShapeId;

                // With navigation and traffic on, the stop's own position replaces the shape point
                // at the stop index. The next point is moved onto it too, so that segment has zero
                // length. Needs stopShapeId + 1 to be a valid index of the list.
                if (nav_is_on && trafficEnabled) {
                    // stop next segment with traffic
                    shapePoints.set(stopShapeId, MapUtils.toLatLng(stopPlacemark.position));
                    shapePoints.set(stopShapeId+1, (LatLng) shapePoints.get(stopShapeId));
                }

                // part of the route up to the stop
                try {
                    List<LatLng> pointsSubList;

                    // The end index is exclusive, so the stop point itself is included. If the
                    // stop index is out of range, the exception is swallowed and altRoutePolyline
                    // keeps its old points.
                    pointsSubList = shapePoints.subList(0, stopShapeId + 1);

                    if (altRoutePolyline == null) {

                        PolylineOptions polylineOptions = new PolylineOptions()
                                .color(routeColor)
                                .width(getStrokePixels(lastCameraBearing))
                                .geodesic(true)
                                .zIndex(0.6f)
                                .pattern(buildDashPattern(lastCameraBearing, false))
                                .addAll(pointsSubList);

                        altRoutePolyline = googleMap.addPolyline(polylineOptions);

                    } else {

                        if (forceRedraw) {
                            altRoutePolyline.setWidth(getStrokePixels(lastCameraBearing));
                            altRoutePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                        }

                        altRoutePolyline.setPoints(pointsSubList);
                    } }
                catch (IndexOutOfBoundsException e) {
                }

                // main route cut
                try {
                    MapUtils.discard("updating RouteVia polyline");

                    Integer currentShapeId = routeManager.findActiveShapeId();
                    // An active index before the stop or past the last point is dropped, so the
                    // main line then runs from the stop to the end of the route.
                    if (currentShapeId == null || (currentShapeId < stopShapeId || currentShapeId >= shapePoints.size()))
                        currentShapeId = null;

                    List<LatLng> pointsSubList;

                    try {
                        // subList throws IllegalArgumentException when the start is past the end,
                        // for example a stop index beyond the active index's range. It is rethrown
                        // as IndexOutOfBoundsException so the one catch below handles both cases
                        // and leaves the main line as it was.
                        pointsSubList = shapePoints.subList(stopShapeId, currentShapeId != null ? currentShapeId + 1 : shapePoints.size());

                    } catch (IllegalArgumentException e) {
                        throw new IndexOutOfBoundsException(e.getMessage());
                    }

                    // While a stop is drawn the main line takes a resource colour. It goes back to
                    // routeColor only in the branch for a removed stop or a forced redraw.
                    routePolyline.setColor(ContextCompat.getColor(this, 2131099780));

                    if (forceRedraw) {
                        routePolyline.setWidth(getStrokePixels(lastCameraBearing));
                        routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                    }

                    routePolyline.setPoints(pointsSubList);


                    // The stop line starts at the active point, the same point the main line ends
                    // on, so the two lines join. Only the first polyline tagged "stopline" is
                    // updated.
                    if(currentShapeId != null) {
                        pointsSubList = shapePoints.subList(currentShapeId, shapePoints.size());

                        for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                            if ("stopline".equals(polyline.getTag())) {
                                polyline.setPoints(pointsSubList);

                                if (forceRedraw) {
                                    polyline.setWidth(getStrokePixels(lastCameraBearing));
                                    polyline.setPattern(buildDashPattern(lastCameraBearing, true));
                                }

                                break;
                            }
                        }
                    }

                } catch (IndexOutOfBoundsException e) {
                }

            } else if( forceRedraw || (lastRouteState != null && lastRouteState.endPlacemark != null && stopPlacemark == null)) {
                // the stop was removed or a redraw is forced: restore the full route

                RouteManager routeManager = RouteManager.getInstance2();

                List<LatLng> latLngList = MapUtils.toLatLngList(routeManager.getShapePoints());

                routePolyline.setColor(routeColor);

                if (forceRedraw) {
                    routePolyline.setWidth(getStrokePixels(lastCameraBearing));
                    routePolyline.setPattern(buildDashPattern(lastCameraBearing, false));
                }

                // The same join as the stop case: the route ends on the active point and the stop
                // line starts there.
                Integer currentShapeId2 = routeManager.findActiveShapeId();

                if(currentShapeId2 != null) {

                    final List<LatLng> pointsSubList = latLngList.subList(0, currentShapeId2+1);

                    routePolyline.setPoints(pointsSubList);

                    for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                        if ("stopline".equals(polyline.getTag())) {
                            polyline.setPoints(latLngList.subList(currentShapeId2, latLngList.size()));

                            if (forceRedraw) {
                                polyline.setWidth(getStrokePixels(lastCameraBearing));
                                polyline.setPattern(buildDashPattern(lastCameraBearing, true));
                            }

                            break;
                        } } } else
                    routePolyline.setPoints(latLngList);
            }

            // The via line is only resized and re-trimmed on a forced redraw. It is cut to the
            // active via point inclusive, or shown whole without one.
            if( forceRedraw && routeShadowPolyline != null ) {

                RouteManager routeManager = RouteManager.getInstance2();

                List<LatLng> shapeList = MapUtils.toLatLngList(routeManager.getAltShapePoints());

                routeShadowPolyline.setWidth(getStrokePixels(lastCameraBearing));
                routeShadowPolyline.setPattern(buildDashPattern(lastCameraBearing, false));

                Integer currentShapeId2 = routeManager.findActiveShapeIdAlt();

                if(currentShapeId2 == null) {
                    routeShadowPolyline.setPoints(shapeList);
                } else {
                    final List<LatLng> pointsSubList = shapeList.subList(0, currentShapeId2+1);

                    routeShadowPolyline.setPoints(pointsSubList);
                } }

            // Saved only for step-0 updates. It drives the stop-change check and the connector
            // timing.
            lastRouteState = lastLocation;
        } }

    public final void redrawRoute(List shapePoints, Integer currentShapeId, boolean emphasize_leg) {

        if (googleMap != null) {

            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            if (altRoutePolyline != null) {
                altRoutePolyline.remove();
                altRoutePolyline = null;
            }

            if (dashedPolyline != null) {
                dashedPolyline.remove();
                dashedPolyline = null;
            }

            for (Polyline polyline : (ArrayList<Polyline>) stopPolylines) {
                polyline.remove();
            }

            stopPolylines.clear();
            markerRegistry.clearAll();

            // Clearing the cache forces every place icon to be rendered again on the next
            // drawPlaceMarkers.
            if (emphasize_leg)
                iconCache.clear();

            lastRouteState = null;

            if (shapePoints != null) {

                List<LatLng> latLngList = MapUtils.toLatLngList(shapePoints);

                // route line
                PolylineOptions polylineOptions = new PolylineOptions()
                        .color(routeColor)
                        .width(getStrokePixels(lastCameraBearing))
                        .geodesic(true)
                        .pattern(buildDashPattern(lastCameraBearing, false))
                        .zIndex(0.5f);

                if (currentShapeId != null) {

                    try {

                        // The route runs up to and including the active point, and the stop line
                        // continues from it with the always-dashed pattern. If the index is out of
                        // range, the whole route goes into one line and no stop line is made.
                        List<LatLng> pointsSubList = latLngList.subList(0, currentShapeId + 1);

                        polylineOptions.addAll(pointsSubList);

                        // the route after the stop is drawn as a separate stop line
                        PolylineOptions stopLineOptions = new PolylineOptions()
                                .color(polylineOptions.getColor())
                                .width(getStrokePixels(lastCameraBearing))
                                .geodesic(polylineOptions.isGeodesic())
                                .zIndex(0.7f)
                                .addAll(latLngList.subList(currentShapeId, latLngList.size()))
                                .pattern(buildDashPattern(lastCameraBearing, true));

                        final Polyline polyline = googleMap.addPolyline(stopLineOptions);
                        polyline.setTag("stopline");
                        stopPolylines.add(polyline);
                    }catch (IndexOutOfBoundsException e) {
                        polylineOptions.addAll(latLngList);
                    }
                } else {
                    polylineOptions.addAll(latLngList);
                }

                // add to polyline layer
                routePolyline = googleMap.addPolyline(polylineOptions);
            } else if (routeShadowPolyline != null) {
                routeShadowPolyline.remove();
                routeShadowPolyline = null;
            }
        }
    }

    /**
     * Always removes the previous via line. A new one is drawn only with at least two points, cut
     * to the via index inclusive, or in full if that index is out of range.
     */
    public final void drawViaPolyline(Integer leg_via_shape_id, List shapePoints) {

        if (googleMap != null) {
            if (routeShadowPolyline != null) {
                routeShadowPolyline.remove();
                routeShadowPolyline = null;
            }

            if(shapePoints != null && shapePoints.size() > 1) {

                    List<LatLng> latLngList = MapUtils.toLatLngList(shapePoints);

                    // via route line
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .color(ContextCompat.getColor(this, 2131099727))
                            .width(getStrokePixels(lastCameraBearing))
                            .geodesic(true)
                            .zIndex(0.4f)
                            .pattern(buildDashPattern(lastCameraBearing, false))
                            .clickable(true);

                    if (leg_via_shape_id != null) {

                        try {

                            List pointsSubList = latLngList.subList(0, leg_via_shape_id + 1);

                            polylineOptions.addAll(pointsSubList);
                        } catch (IndexOutOfBoundsException e) {
                            polylineOptions.addAll(latLngList);
                        }
                    } else {

                        polylineOptions.addAll(latLngList);

                    }

                    // add to polyline layer
                    routeShadowPolyline = googleMap.addPolyline(polylineOptions);

            }
        }
    }

    public final void drawPlaceMarkers(ArrayList geoPlaces) {

        if(googleMap != null && !geoPlaces.isEmpty()) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return;

            View pinImageLayout = inflater.inflate(2131558486,
                    new LinearLayout(this), false);
            ImageView pinImage = pinImageLayout.findViewById(R.id.pin_image);
            TextView drTextView = pinImageLayout.findViewById(R.id.text_os);
            TextView osTextView = pinImageLayout.findViewById(R.id.text_dr);

            IconGenerator workRequestBuilder = new IconGenerator(this);
            workRequestBuilder.setBackground(new ColorDrawable(Color.TRANSPARENT));
            workRequestBuilder.setContentView(pinImageLayout);

            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(2.0f);

            // One inflated layout is reused for every place. makeIcon renders its current state,
            // so the pin image and both texts must be set before the icon is made. A place whose
            // info string is already cached reuses the old icon without rendering.
            for(GeoPlace currentPlace : (ArrayList<GeoPlace>) geoPlaces) {

                String layerValue = currentPlace.details;

                if(layerValue == null || TextUtils.isEmpty(layerValue))
                    continue;

                // two values separated by '|'
                String[] layerValues = layerValue.split("\\|");

                if(layerValues.length > 1) {

                    try {

                        // DR first
                        int dr = Integer.parseInt(layerValues[0]);

                        if(dr == 0) {

                            // hide view if no text
                            pinImage.setVisibility(View.GONE);
                            drTextView.setVisibility(View.GONE);

                        } else {
                            String stopsFormatted;
                            // A positive value is shown as is with one string, a negative one as
                            // its absolute value with another. For "-3|5" the first text shows "3"
                            // and the second "5", each with the number enlarged 2x.
                            if (dr>0) {
                                stopsFormatted = getString( 2131953333, layerValues[0] );
                            } else {
                                layerValues[0] = Integer.toString( Math.abs(dr) );
                                stopsFormatted = getString( 2131953332, layerValues[0]);
                            }
                            CharSequence textSequence = MapUtils.applyStyleToText(stopsFormatted, layerValues[0], relativeSizeSpan);

                            drTextView.setText(textSequence);

                            pinImage.setVisibility(View.VISIBLE);
                            drTextView.setVisibility(View.VISIBLE);
                        }

                        // offset second
                        int offset = Integer.parseInt(layerValues[1]);

                        // Zero in the second value means no marker for this place at all. Zero in
                        // the first only hides the pin and the first text.
                        if(offset == 0) {
                            // no marker without an offset
                            continue;
                        } else {
                            String stopsFormatted;
                            if (offset>0) {
                                stopsFormatted = getString( 2131953333, layerValues[1] );
                            } else {
                                layerValues[1] = Integer.toString( Math.abs(offset) );
                                stopsFormatted = getString( 2131953332, layerValues[1]);
                            }
                            CharSequence textSequence = MapUtils.applyStyleToText(stopsFormatted, layerValues[1], relativeSizeSpan);

                            osTextView.setText(textSequence);
                        }

                        // icons are cached by their value
                        BitmapDescriptor descriptor = (BitmapDescriptor) iconCache.get(currentPlace.details);
                        if(descriptor == null) {
                            descriptor = BitmapDescriptorFactory.fromBitmap(workRequestBuilder.makeIcon());
                            iconCache.put(currentPlace.details, descriptor);
                        }

                        // Anchored at the bottom centre and added hidden. The registry is keyed by
                        // marker id.
                        final Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(currentPlace.latLon))
                                .icon(descriptor)
                                .anchor(0.5f, 1.0f)
                                .alpha(0.9f)
                                .flat(false)
                                .zIndex(24f)
                                .draggable(false)
                                .visible(false));

                        if (marker != null)
                            markerRegistry.put(marker.getId(),
                                    new MapOverlayItem(marker, currentPlace));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }
        }

    }

    /**
     * With navigation on, the width steps by zoom: below 15 gives 4, 15 gives 8, 18 gives 14, 20
     * and above gives 16. With navigation off, zoom is ignored: 18 with traffic shown, otherwise
     * 14.
     */
    public final float getRouteWidthForZoom(float zoom) {
        final Boolean navigationOn = GeoMath.isNavigationOn(this);
        final boolean nav_is_on = navigationOn != null && navigationOn;

        float zoomWidth;

        if( nav_is_on ) {
            if( zoom >= 20f )
                zoomWidth = 16;
            else if( zoom >= 18  )
                zoomWidth = 14;
            else if( zoom >= 15 )
                zoomWidth = 8;
            else
                zoomWidth = 4;
        } else {
            SharedPreferences settings = MapUtils.getPreferences(this);

            boolean trafficEnabled = settings.getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);
            if (trafficEnabled)
                zoomWidth = 18;
            else
                zoomWidth = 14;
        }

        return zoomWidth;
    }

    /**
     * With from_start true a pattern is always returned. Otherwise null, meaning a solid line,
     * unless PREFS_DASHED_ROUTE1 is true. A value stored under that key with another type counts
     * as off. The dash is 1.5 times the gap. For example, width 14, route width 1.0 and density
     * 2.0 give a 42 px dash and a 28 px gap.
     */
    public final ArrayList buildDashPattern(float zoom, boolean from_start) {

        if (!from_start) {
            RelativeSizeSpan relativeSizeSpan = SettingsPrefs.enlargedSpan;
            String defaultInterval = NavSettingsFragment.defaultInterval;

            boolean dashed_route_enabled = false;
            try {
                SharedPreferences settings = MapUtils.getPreferences(this);
                dashed_route_enabled = settings.getBoolean("PREFS_DASHED_ROUTE1", false);
            } catch (ClassCastException e) {
            }

            if(!dashed_route_enabled)
                return null;
        }

        float zoom_width = getRouteWidthForZoom(zoom);
        float route_width = SettingsPrefs.getRouteWidth(this);

        ArrayList pattern = new ArrayList(2);
        pattern.add( new Dash(1.5f * zoom_width * route_width * getResources().getDisplayMetrics().density) );
        pattern.add( new Gap(zoom_width * route_width * getResources().getDisplayMetrics().density) );

        return pattern;
    }
}
