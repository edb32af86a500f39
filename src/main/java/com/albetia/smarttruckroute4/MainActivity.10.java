package com.albetia.smarttruckroute4;

import D.X_2;

import app.geocoder.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.LoadingDialog;
import app.billing.MapHost;

import H3.E_2;

import app.dialogs.BasicDialog;

import app.route.RouteManager;
import app.storage.GeoMath;

import app.ui.MainServiceConnection;
import app.ui.ActivityHost;
import app.ui.PollingRunnable;
import app.ui.NavPanelClickListener2;
import app.ui.MainActivityClickListener;
import app.ui.MainActivityCallback;
import app.ui.MainActivityTask;
import app.ui.VoiceWarningDismissListener;
import app.ui.DelayedTaskRunnable;

import app.maplayers.FcmLayerListener;
import app.maplayers.LayerConstants;
import app.maplayers.MapLayersFragment;

import app.settings.VehicleSettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;
import app.settings.NavSettingsFragment;

import app.location.LocationOverlayBinder;
import app.location.RouteBinder;
import app.location.SystemCompat;

import app.chatbot.MapUtils;

import e.c_2;

import h.e_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.style.StyleSpan;
import android.util.Rational;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

/**
 * Main map screen. It keeps display, alert and routing settings in fields that are refreshed from
 * preferences on every resume. It recalculates the route when those settings no longer match the
 * current route.
 */
public class MainActivity extends BaseActivity
        implements GeocoderHelper,
        MapHost,
        FcmLayerListener,
        LayerConstants,
        NavPanelClickListener2,
        ActivityHost {

    public boolean audioAlertsEnabled;
    public Marker locationMarker;
    public Bundle viaBundle;
    public boolean fullScreen;
    public Bundle itineraryBundle;
    public boolean navigationButtonShown;
    public boolean autoZoomEnabled;
    public boolean autoZoomMore;
    public boolean autoZoomLess;
    public boolean alertsEnabled;
    public boolean trafficEnabled;
    public boolean mileMarkersShown;
    public int mapMode;
    public NavPanelFragment navPanelFragment;
    public InfocardFragment infocardFragment;
    public boolean paused;
    public View routeInfoView;
    public GeoPlace mapPickedPlace;
    public Bundle activityResultBundle;
    public long lastUpdateTime;
    public boolean roadSignsShown;
    public boolean roadWarningsShown;
    public boolean layerRefreshPending;
    public boolean highWindAlerts;
    public int minimumWindSpeedAlert;
    public int minimumWindGustAlert;
    public Toolbar toolbar;
    public boolean started;
    public DrawerLayout drawerLayout;
    public e_2 drawerToggle;
    public View layerLegendView;
    public TextView headerTitleView;
    public LocationOverlayBinder routeCalculator;
    public TextView headerSubtitleView;
    public RouteBinder mapTaskRunner;
    public c_2 ttsCheckLauncher;
    public View navigationButton;
    public P1.e_2 fusedLocationClient;
    public c_2 speechLauncher;
    public Handler handler;
    public c_2 favoritesLauncher;
    public View bottomPanelView;
    public c_2 placeLauncher;
    public c_2 contactsLauncher;
    public View infoPanelView;
    public h.k_2 playServicesDialog;
    public LoadingDialog loadingDialog;
    public c_2 resultLauncher;
    public TextView messageView;
    public c_2 mapPickerLauncher;
    public MapLayersFragment mapLayerFragment;
    public Route currentRoute;
    public final SparseArray markerDataMap = new SparseArray<>();
    /**
     * -1 means no bearing is known yet. Setting it back to -1 forces the next camera bearing to
     * count as new.
     */
    public float lastCameraBearing = -1.0F;
    public boolean speedLimitChangesShown = false;
    public double poiWarningDistance = 11265.0;
    public boolean inFollowMode = false;
    public boolean userLocated = false;
    public boolean awaitingLocationPermission = false;
    public boolean overlayPermissionPrompted = false;
    public boolean mapLoaded = false;
    public boolean hasPendingReports = false;
    public Cursor contactsCursor = null;
    public final DelayedTaskRunnable cameraRunnable = new DelayedTaskRunnable(this, 2);
    public boolean closeRequested = false;
    public boolean ttsCheckRequested = false;
    public final DelayedTaskRunnable ttsInitRunnable = new DelayedTaskRunnable(this, 0);
    public final MainServiceConnection bindConnection = new MainServiceConnection(this, 0);
    public final MainServiceConnection routeServiceConnection = new MainServiceConnection(this, 1);
    public BasicDialog pendingReportsDialog = null;
    /**
     * 0 is the starting picking mode. It is saved and restored with the instance state.
     */
    public int mapPickingMode = 0;

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button
        if (item != null && item.getItemId() == android.R.id.home) {
            drawerToggle.f();
            return true;
        }
        // The info card is closed for every item except the home button, which returns before this
        // point.
        closeInfoCard();
        switch (item.getItemId()) {
            case R.id.voice_input:
                try {
                    // -1 means no decision has been stored yet, so the feature notice is shown
                    // instead of starting speech input.
                    if (MapUtils.getPreferences(MainActivity.this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1) {
                        final E_2 builder = new E_2(MainActivity.this);
                        final String key = "\"NEARBY TRUCK STOPS\"";
                        final Object style = new StyleSpan(Typeface.BOLD_ITALIC);

                        final CharSequence spanned = MapUtils.applyStyleToText(
                                "You can now search for nearby truck stops by simply saying:\n\n\u00a0\u00a0\"NEARBY TRUCK STOPS\"",
                                key,
                                style);
                        ((h.i) builder.g).f = spanned;
                        builder.l(android.R.string.ok, new MainActivityClickListener(this, 10));
                        final h.k_2 dialog = builder.c();
                        final BasicDialog managedDialog = new BasicDialog(dialog);
                        dialog.setOnDismissListener(new VoiceWarningDismissListener(this, managedDialog, 0));
                        managedDialog.optionView.setText(R.string.ok_store_this_decision);
                        dialog.show();
                    } else {
                        try {
                            if (speechLauncher != null) {
                                speechLauncher.a(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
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
                    favoritesLauncher.a(new Intent(MainActivity.this, FavoritesActivity.class));
                }
                break;
            case R.id.contacts:
                try {
                    if (contactsLauncher != null) {
                        contactsLauncher.a(new Intent(Intent.ACTION_PICK)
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
                E_2 b = new E_2(MainActivity.this);
                ((h.i) b.g).d = "Support Options";
                b.f(R.array.support_options, new MainActivityClickListener(this, 11));
                b.p();
                break;
            case R.id.facebook:
                MapUtils.openUrl(this, getString(R.string.facebook_url));
                break;
            case R.id.website:
                MapUtils.openUrl(this, getString(R.string.website_url));
                break;
            case R.id.menu:
                drawerLayout.t();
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
        TextToSpeechService.pause(this, true);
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
                navPanelFragment.onPipModeChanged(isInPictureInPictureMode, config);
            }
        }
    }

    @Override
    public final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.e();
        if (Application.isFirstLaunch()) {
            if (handler != null) {
                // The first-launch task runs 5000 ms after creation. If the handler is null it is
                // skipped, not retried.
                handler.postDelayed(new MainActivityTask(this, 3), 5000);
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
                    fragment.lastActionTime = 0L;
                    if (!MapUtils.isActivityGone(fragment.getActivity())) {
                        final View actionButton = fragment.actionButton;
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
        fusedLocationClient.a().addOnSuccessListener(new MainActivityCallback(this, 13));
        if (layerRefreshPending && mapLayerFragment != null && mapLayerFragment.getLayerCount() > 0) {
            layerRefreshPending = false;
            mapLayerFragment.reloadLayers();
        }

        final boolean areNotificationsEnabled;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                final NotificationChannel notificationChannel =
                        SystemCompat.getNotificationChannel(mNotificationManager);
                // A missing channel counts as enabled, so only a channel explicitly set to
                // IMPORTANCE_NONE blocks the resume.
                areNotificationsEnabled = notificationChannel == null ||
                        notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                areNotificationsEnabled = true;
            }
        } else {
            areNotificationsEnabled = new X_2(this).a();
        }

        // When notifications are off, this resume stops here. Everything below it is skipped,
        // including the deep link, route recalculation and handleActivityResult, until
        // notifications are enabled again. The dialog is built only once because
        // playServicesDialog stays non-null while it exists.
        if (!areNotificationsEnabled) {
            if (null == playServicesDialog) {
                final E_2 b = new E_2(this);
                ((h.i) b.g).m = false;
                b.g(R.string.dialog_notifications_message);
                b.l(R.string.alerts_settings, new MainActivityClickListener(this, 4));
                b.j(R.string.report_live_lite_no_thanks, new MainActivityClickListener(this, 5));
                playServicesDialog = b.c();
                playServicesDialog.setCanceledOnTouchOutside(false);
                MapUtils.showDialog(playServicesDialog);
            }

            return;
        }
        // Once notifications are back on, the dialog is dismissed and the field is nulled so a
        // later block can build a fresh one.
        if (null != playServicesDialog) {
            playServicesDialog.dismiss();
            playServicesDialog = null;
        }

        if (SettingsPrefs.isOverlayModeEnabled(this)) {
            // Drawing over other apps needs the overlay permission
            if (!Settings.canDrawOverlays(this)) {
                // overlayPermissionPrompted is shared with the action-panel prompt below, so once
                // either dialog has been shown, neither is shown again by this instance.
                if (!overlayPermissionPrompted) {
                    overlayPermissionPrompted = true;
                    final E_2 b = new E_2(this);
                    ((h.i) b.g).m = false;
                    b.g(R.string.dialog_requires_system_window_message);
                    b.l(R.string.permission_settings, new MainActivityClickListener(this, 6));
                    final h.k_2 drawOverlaysPermissionDialog = b.c();
                    drawOverlaysPermissionDialog.setCanceledOnTouchOutside(false);
                    MapUtils.showDialog(drawOverlaysPermissionDialog);
                }
            } else {
                showFloatingPanel();
            }
        } else {
            if (routeCalculator != null) {
                routeCalculator.setOverlayShown(false);
            }
        }

        boolean actionPanelEnabled = false;
        try {
            actionPanelEnabled = MapUtils.getPreferences(this).getBoolean("PREFS_ACTION_PANEL", false);
        } catch (ClassCastException e) {}
        if (actionPanelEnabled && !Settings.canDrawOverlays(this)) {
            if (!overlayPermissionPrompted) {
                overlayPermissionPrompted = true;
                final E_2 b = new E_2(this);
                ((h.i) b.g).m = false;
                b.g(R.string.dialog_action_panel_requires_system_window_message);
                b.l(R.string.permission_settings, new MainActivityClickListener(this, 7));
                final h.k_2 drawOverlaysPermissionDialog = b.c();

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
        fullScreen = NavSettingsFragment.isFullScreenEnabled(this);
        navigationButtonShown = SettingsPrefs.isNavigationButtonShown(this);
        layerLegendView.setVisibility(!Application.isNavigating() && mapLayerFragment != null
                && mapLayerFragment.getLayerCount() >= 1 ? View.VISIBLE : View.GONE);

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
        alertsEnabled = SettingsPrefs.isAlertsEnabled(this);

        // Weather radar settings
        {
            final boolean nextHighWindAlerts = SettingsPrefs.isHighWindAlertsEnabled(this);
            final int nextMinimumWindSpeedAlert = SettingsPrefs.getMinimumWindSpeedAlert(this);
            final int nextMinimumWindGustAlert = SettingsPrefs.getMinimumWindGustAlert(this);

            // A threshold change clears the cached markers and marks the layer for refresh. If the
            // layer fragment is missing, the same work is retried after 1000 ms on the handler. A
            // toggle change alone only flips marker visibility.
            if (nextMinimumWindSpeedAlert != minimumWindSpeedAlert || nextMinimumWindGustAlert != minimumWindGustAlert) {
                if (mapLayerFragment == null) {
                    if (handler != null) {
                        handler.postDelayed(new DelayedTaskRunnable(this, 3), 1000);
                    }
                } else {
                    mapLayerFragment.markerCache2.clear();
                    mapLayerFragment.setRefreshPending(true);
                }
            } else if (highWindAlerts != nextHighWindAlerts) {
                if (mapLayerFragment == null) {
                    if (handler != null) {
                        handler.postDelayed(new PollingRunnable(this, nextHighWindAlerts), 1000);
                    }
                } else {
                    mapLayerFragment.setMarkersVisible(nextHighWindAlerts);
                    if(nextHighWindAlerts)
                        mapLayerFragment.setRefreshPending(false);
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

        audioAlertsEnabled = SettingsPrefs.isAudioAlertsEnabled(this);
        if (SettingsPrefs.isVoiceGuidanceEnabled(this) &&
                TextToSpeechService.engine == null && !ttsCheckRequested) {
            if (android.os.Build.MANUFACTURER.contains("Samsung") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The flag is set before posting so later resumes do not start a second init while
                // the engine is still null. On Samsung devices with P or later, the voice-data
                // check is skipped and the engine is initialised directly.
                ttsCheckRequested = true;
                setVolumeControlStream(TextToSpeech.Engine.DEFAULT_STREAM);
                if (handler != null) {
                    handler.post(ttsInitRunnable);
                }
            } else {
                // Check if voice data is installed
                try {
                    if (ttsCheckLauncher != null) {
                        ttsCheckRequested = true;
                        ttsCheckLauncher.a(new Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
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
        roadSignsShown = SettingsPrefs.isRoadSignsShown(this);
        if (n != roadSignsShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        n = mileMarkersShown;
        mileMarkersShown = SettingsPrefs.isMileMarkersShown(this);
        if (n != mileMarkersShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        n = roadWarningsShown;
        roadWarningsShown = SettingsPrefs.isRoadWarningsShown(this);
        if (n != roadWarningsShown) {
            lastCameraBearing = -1;
            flagRecreateMapLayer = true;
        }

        // All toggle changes share one cameraRunnable posted after 500 ms, so several changes in
        // one resume recreate the layer once.
        if (flagRecreateMapLayer) {
            if (handler != null) {
                handler.postDelayed(cameraRunnable, 500);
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
                        service.prepare();
                        AnalyzeJobIntentService.busy(service, location);
                    }

                    mapTaskRunner.refresh();
                } else {
                    bindService(new Intent(getApplicationContext(), RouteUpdateService.class),
                            routeServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }

        MapUtils.updateMarkerIcon(this, locationMarker,
                Application.isNavigating());

        trafficEnabled = SettingsPrefs.isTrafficEnabled(this);
        mapMode = SettingsPrefs.getMapMode(this);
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
                final int transportMode = RoutePreferencesFragment.getTransportMode(this);
                final boolean nextTollFeesMinimized = RoutePreferencesFragment.isTollFeesMinimized(this);
                final boolean nextAvoidTollFeesOption = SettingsPrefs.isAvoidTollFees(this);
                final boolean nextAvoidTunnelsOption = SettingsPrefs.isAvoidTunnels(this);
                final boolean nextAvoidWeighStationsOption = SettingsPrefs.isAvoidWeighStations(this);
                final boolean nextAvoidBordersOption = SettingsPrefs.isAvoidBorders(this);
                final boolean nextNoTableHistoryOption = SettingsPrefs.isNoTableHistory(this);
                final boolean nextDropAvoidPoints = GeoMath.isAvoidPointsDropped(
                        this);
                final boolean nextAlternateModeOption = SettingsPrefs.isAlternateMode(this);

                final Vehicle nextVehicle;
                // Transport modes 1, 2 and 21 ignore the saved vehicle and use preset 0 instead.
                if (transportMode != 1 && transportMode != 2 && transportMode != 21) {
                    nextVehicle = VehicleSettingsFragment.loadVehicle(this);
                } else {
                    nextVehicle = Vehicle.fromPreset(0);
                }
                final int speedLimitOffset = MapUtils.getDisplayOffset(this);
                // A recalculation is started only when a stored route option, the vehicle or the
                // speed-limit offset differs from what the current route was built with. Unchanged
                // settings leave the route alone.
                if (transportMode != primaryRoute.transportMode ||
                        nextTollFeesMinimized != primaryRoute.tollFeesMinimized ||
                        nextAvoidTollFeesOption != primaryRoute.avoidTollFees ||
                        nextAvoidTunnelsOption != primaryRoute.avoidTunnels ||
                        nextAvoidWeighStationsOption != primaryRoute.avoidWeighStations ||
                        nextAvoidBordersOption != primaryRoute.avoidBorders ||
                        nextNoTableHistoryOption != primaryRoute.noTableHistory ||
                        nextDropAvoidPoints != primaryRoute.dropAvoidPoints ||
                        nextAlternateModeOption != primaryRoute.alternateMode ||
                        !nextVehicle.equals(vehicle) ||
                        speedLimitOffset != primaryRoute.speedLimitOffset) {

                    // Recalculate in the background, from the current location if possible
                    RouteJobIntentService.requestCancel();

                    final Location lastMyLocation = Application.getLastLocation();
                    final boolean startFixed = primaryRoute.startFixed;
                    // The route restarts from the last known position unless its start is fixed or
                    // no fix exists. In those cases the original origin is kept. Speed and bearing
                    // below follow the same rule and are null otherwise.
                    final GeoPlace fromWaypoint = lastMyLocation != null && !startFixed ?
                            new GeoPlace.Builder(lastMyLocation).build() :
                            primaryRoute.origin;
                    final Route.Builder builder = new Route.Builder(primaryRoute);
                    builder.origin = fromWaypoint;
                    builder.setTransportMode(transportMode);
                    builder.setTollFeesMinimized(nextTollFeesMinimized);
                    // Avoiding toll fees applies only while toll fees are minimised. With
                    // minimisation off, the avoid option is stored as false whatever its setting.
                    builder.setAvoidTollFees(nextTollFeesMinimized && nextAvoidTollFeesOption);
                    builder.avoidTunnels = nextAvoidTunnelsOption;
                    builder.avoidWeighStations = nextAvoidWeighStationsOption;
                    builder.avoidBorders = nextAvoidBordersOption;
                    builder.noTableHistory = nextNoTableHistoryOption;
                    builder.dropAvoidPoints = nextDropAvoidPoints;
                    builder.alternateMode = nextAlternateModeOption;
                    builder.speedLimitOffset = speedLimitOffset;
                    final Route nextRoute = builder.build();

                    routeInfoView.setVisibility(View.GONE);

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
            if (usePictureInPicture && !isPictureInPictureActive()) {
                try {
                    final Rational aspectRatio = new Rational(10, 16);
                    final PictureInPictureParams params = new PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .build();
                    boolean inPipMode = enterPictureInPictureMode(params);
                    // The enter result is recorded in Application.pipActive only on S or later. On
                    // older versions the field is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Application.pipActive = inPipMode;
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
        resetNavigationViews();
        clearPlaceInfo();
        // Destroy all the marker entries
        markerDataMap.clear();
        final NavPanelFragment fragment = navPanelFragment;
        if (fragment != null) {
            fragment.markerCache.clear();
        }
    }

}
