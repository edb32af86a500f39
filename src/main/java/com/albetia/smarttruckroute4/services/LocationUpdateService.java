/*
 * Runs as an Android service that gathers device positions from the Google Play fused location
 * client and from the platform LocationManager, using listener objects built around this service,
 * and processes each fix in onLocationChanged. onStartCommand passes interval and distance values
 * to setUpdateParameters. That method cleans them up, checks the fine-location permission and asks
 * the settings client to vet a high-accuracy request, whose outcome is handed to
 * LocationSettingsListener. In onLocationChanged a fix may inherit the previous bearing and is
 * tested against age, stop, distance and bearing rules to decide whether it is queued to
 * TripStatsJobIntentService. It may also start a parking lookup, and it is always cached and
 * broadcast locally. The same object keeps the drawables and text colors of a window overlay, and
 * onDestroy stops all updates before tearing that overlay down.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.content.ContextCompat;

import app.billing.PeriodicRunnable;

import app.tasks.AnnounceCompletionListener;

import app.settings.SettingsPrefs;

import app.location.LocationFetchListener;
import app.location.LocationSettingsListener;
import app.location.LocationResultCallback;
import app.location.LocationOverlayBinder;
import app.location.GpsStatusListener;
import app.location.LocationForwarder;
import app.location.ElapsedTimeAnnouncer;
import app.location.SatelliteStatusCallback;

import app.chatbot.MapUtils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import com.albetia.smarttruckroute4.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.intents.IntentFactory;

import app.location.ParkingSurveyLookup;

import app.camera.CameraRunnable;

import app.validation.ResponseValidator;

public final class LocationUpdateService extends Service implements LocationListener {
    public static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1L);

    /**
     * Freshness limit used by isRecent. A fix counts as recent when its elapsed-realtime timestamp
     * is at most 60 s old, and this gates both the cached-location shortcut and the bearing
     * carry-over.
     */
    public static final long MAX_AGE_NANOS = TimeUnit.SECONDS.toNanos(60L);

    /**
     * Raw static list shared by every instance of the service; onLocationChanged empties it when
     * the speed exceeds 20.1168 m/s.
     */
    public static final ArrayList parkingCandidates = new ArrayList();

    public static final int[] statusCodes = new int[]{
            9522,
            9720,
            10000026,
            10000010
    };

    /**
     * Static flag set true at the end of a startLocationUpdates run that raised no
     * SecurityException, and set false as the first step of stopLocationUpdates.
     */
    public static boolean running;

    /**
     * Static executor for the parking lookup. onLocationChanged creates one only while this is
     * null, and no method of this class resets it.
     */
    public static ExecutorService surveyExecutor;

    /**
     * Final so that stopLocationUpdates removes exactly the instance that startLocationUpdates
     * registered with LocationManager.
     */
    public final LocationForwarder locationListener = new LocationForwarder(this);

    /**
     * Defaults used until setUpdateParameters runs; that method also maps non-positive intervals
     * back to 1000 ms and non-positive distances to 0.
     */
    public long updateIntervalMillis = 1000L;
    public long fastestIntervalMillis = 1000L;
    public float minDistanceMeters = 0.0f;

    /**
     * Overlay root view. While it is null updateOverlayColors does nothing, removeOverlay skips
     * the window removal and onLocationChanged queues no ELD record.
     */
    public View overlayView = null;
    public WindowManager.LayoutParams overlayLayoutParams = null;
    /**
     * Base drawable for the primary background color. Its constant state seeds primaryOverlay and
     * four copies, so each view can hold its own drawable object.
     */
    public GradientDrawable primaryBackground = null;
    public GradientDrawable primaryOverlay = null;
    public GradientDrawable firstPrimaryCopy = null;
    public GradientDrawable secondPrimaryCopy = null;
    public GradientDrawable thirdPrimaryCopy = null;
    public GradientDrawable fourthPrimaryCopy = null;
    /**
     * Base drawable for the secondary background color, seeding four copies in the same way.
     */
    public GradientDrawable secondaryBackground = null;
    public GradientDrawable firstSecondaryCopy = null;
    public GradientDrawable secondSecondaryCopy = null;
    public GradientDrawable thirdSecondaryCopy = null;
    public GradientDrawable fourthSecondaryCopy = null;
    /**
     * Filled from preferences by updateOverlayColors; secondaryTextColor also sets the stroke of
     * every background drawable.
     */
    public int primaryTextColor;
    public int secondaryTextColor;
    /**
     * Created lazily and kept so stopLocationUpdates can unregister the same instance. Only one of
     * the two is used, chosen by whether the SDK level is below 24.
     */
    public GpsStatusListener gpsStatusListener = null;
    public SatelliteStatusCallback gnssStatusCallback = null;

    /**
     * Callback given to the fused client; stopLocationUpdates removes it by this same reference.
     */
    public final LocationResultCallback fusedLocationCallback = new LocationResultCallback(this);

    /**
     * Copy of the latest fix of any kind, whether or not it was reported.
     */
    public Location lastLocation = null;
    /**
     * Latest fix that passed the report rules; its extras hold the System.nanoTime() value taken
     * when it was reported.
     */
    public Location lastReportedLocation = null;
    /**
     * Compared against System.nanoTime() differences, not elapsed-realtime, because the report
     * stamp is taken with System.nanoTime().
     */
    public final long MAX_REPORT_AGE_NANOS = TimeUnit.SECONDS.toNanos(60L);

    /**
     * Main-thread handler; removeOverlay removes hideOverlayTask and refreshTask from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final AnnounceCompletionListener statusTask = new AnnounceCompletionListener(this);
    public final PeriodicRunnable hideOverlayTask = new PeriodicRunnable(this);
    public final ElapsedTimeAnnouncer refreshTask = new ElapsedTimeAnnouncer(this);
    /**
     * Five overlay text views. updateOverlayColors colors only indices 0 to 3, and removeOverlay
     * clears all five.
     */
    public final TextView[] textViews = new TextView[5];

    public final CameraRunnable deferredTask = new CameraRunnable(this, 9);
    public Object placeholder = null;

    /**
     * Uses elapsed-realtime clocks on both sides, so wall-clock changes do not affect it. For
     * example, a fix stamped 45 s ago is recent and one stamped 61 s ago is not; the location must
     * be non-null.
     */
    public static boolean isRecent(Location location) {
        return ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) <= LocationUpdateService.MAX_AGE_NANOS);
    }

    /**
     * Pushes any cached or last-known fix through onLocationChanged first, so receivers get a
     * position before the first live update, and then registers with up to two sources. A
     * SecurityException at any step skips everything after it, including setting running.
     */
    public final void startLocationUpdates(LocationRequest locationRequest) {
        try {
            Location lastLocation = findLastLocation();
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }

            //acquire location from the fused location provider
            if (!SettingsPrefs.isForceGpsProvider(this)) {
                // Skipped when the force-GPS preference is set. Request failures go to
                // LocationFetchListener, and updates are delivered on the calling thread's looper.
                LocationServices.getFusedLocationProviderClient(this)
                        .requestLocationUpdates(
                                locationRequest,
                                fusedLocationCallback,
                                Looper.myLooper()
                        )
                        .addOnFailureListener(new LocationFetchListener(this));
            }

            // Registered in addition to the fused client, so both sources may deliver fixes while
            // the service runs.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                try {
                    //acquire location from gps or fused provider
                    if (Build.VERSION.SDK_INT < 31) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                locationRequest.getIntervalMillis(),
                                locationRequest.getMinUpdateDistanceMeters(),
                                this.locationListener,
                                Looper.myLooper()
                        );
                    } else {
                        locationManager.requestLocationUpdates(
                                LocationManager.FUSED_PROVIDER,
                                locationRequest.getIntervalMillis(),
                                locationRequest.getMinUpdateDistanceMeters(),
                                this.locationListener,
                                Looper.myLooper()
                        );
                    }

                    if (Build.VERSION.SDK_INT < 24) {
                        if (gpsStatusListener == null) {
                            gpsStatusListener = new GpsStatusListener(this);
                        }

                        //Implement GPS status as a Listener for the onGpsStatusChanged() callback implementation, before API level 24.
                        locationManager.addGpsStatusListener(gpsStatusListener);
                    } else {
                        if (gnssStatusCallback == null) {
                            gnssStatusCallback = new SatelliteStatusCallback(this);
                        }

                        //Implement GPS status as a Callback for the onSatelliteStatusChanged() callback implementation, from API level 24.
                        locationManager.registerGnssStatusCallback(
                                gnssStatusCallback
                        );
                    }

                    //broadcast event
                    Intent statsIntent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
                    // Success broadcast: event 19, code 0, with the PROVIDERS_CHANGED_ACTION
                    // string as its message.
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 19);
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", 0);
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", LocationManager.PROVIDERS_CHANGED_ACTION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(statsIntent);
                } catch (IllegalArgumentException e) {
                    //broadcast event
                    Intent statsIntent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service");
                    // An IllegalArgumentException, such as one for a provider the device lacks, is
                    // broadcast as event 24 with code -1 and the exception text. The status
                    // listener is then not registered, but running is still set afterwards.
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 24);
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", -1);
                    statsIntent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", e.getMessage());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(statsIntent);
                }
            }

            running = true;
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Rebuilds the overlay colors from preferences and falls back to resource colors when a stored
     * value has another type. Drawables are created once and only recolored afterwards, so the
     * views keep the same objects.
     */
    public final void updateOverlayColors(Context context) {
        if (overlayView == null) {
            return;
        }

        float density = MapUtils.getDensity(context);
        // For example, density 2.625 gives a corner radius of 26 px and a stroke width of 3 px.
        float radius = Math.round(10 * density);
        int lineWidth = Math.round(1 * density);

        int primaryBackgroundColor;
        try {
            // A ClassCastException means the key holds a non-int value, so the resource color is
            // used instead; the same pattern applies to the three reads below.
            primaryBackgroundColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_ELD_1", ContextCompat.getColor(context, R.color.bg_eld_1));
        } catch (ClassCastException e) {
            primaryBackgroundColor = ContextCompat.getColor(context, R.color.bg_eld_1);
        }
        int secondaryBackgroundColor;
        try {
            secondaryBackgroundColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_ELD_2", ContextCompat.getColor(context, R.color.bg_eld_2));
        } catch (ClassCastException e) {
            secondaryBackgroundColor = ContextCompat.getColor(context, R.color.bg_eld_2);
        }
        try {
            primaryTextColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_ELD_TEXT_1", ContextCompat.getColor(context, R.color.text_eld_1));
        } catch (ClassCastException e) {
            primaryTextColor = ContextCompat.getColor(context, R.color.text_eld_1);
        }
        try {
            secondaryTextColor = MapUtils.getPreferences(context).getInt("PREFS_COLOR_ELD_TEXT_2", ContextCompat.getColor(context, R.color.text_eld_2));
        } catch (ClassCastException e) {
            secondaryTextColor = ContextCompat.getColor(context, R.color.text_eld_2);
        }

        // Shape and radius are set only when the drawable is first created; later calls update
        // only its color and stroke.
        if (this.primaryBackground == null) {
            this.primaryBackground = new GradientDrawable();
            this.primaryBackground.setShape(GradientDrawable.RECTANGLE);
            this.primaryBackground.setCornerRadius(radius);
        }
        this.primaryBackground.setColor(primaryBackgroundColor);
        this.primaryBackground.setStroke(lineWidth, secondaryTextColor);

        // Copies are made from the constant state, so on first creation they inherit the color and
        // stroke set just above.
        Drawable.ConstantState constantBg = this.primaryBackground.getConstantState();
        // A null constant state returns before any copy is made and before any text is colored.
        if (constantBg == null) {
            return;
        }

        final Resources res = context.getResources();
        if (res == null) {
            return;
        }

        if (this.primaryOverlay == null) {
            // mutate() gives each copy its own state, so a later setColor on one copy does not
            // change the others or the base.
            this.primaryOverlay = (GradientDrawable) constantBg.newDrawable(res).mutate();
        } else {
            // On later calls the existing copy is recolored directly, because after mutate() it no
            // longer follows the base.
            this.primaryOverlay.setColor(primaryBackgroundColor);
            this.primaryOverlay.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.firstPrimaryCopy == null) {
            this.firstPrimaryCopy = (GradientDrawable) constantBg.newDrawable(res).mutate();
        } else {
            this.firstPrimaryCopy.setColor(primaryBackgroundColor);
            this.firstPrimaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.secondPrimaryCopy == null) {
            this.secondPrimaryCopy = (GradientDrawable) constantBg.newDrawable(res).mutate();
        } else {
            this.secondPrimaryCopy.setColor(primaryBackgroundColor);
            this.secondPrimaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.thirdPrimaryCopy == null) {
            this.thirdPrimaryCopy = (GradientDrawable) constantBg.newDrawable(res).mutate();
        } else {
            this.thirdPrimaryCopy.setColor(primaryBackgroundColor);
            this.thirdPrimaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.fourthPrimaryCopy == null) {
            this.fourthPrimaryCopy = (GradientDrawable) constantBg.newDrawable(res).mutate();
        } else {
            this.fourthPrimaryCopy.setColor(primaryBackgroundColor);
            this.fourthPrimaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.secondaryBackground == null) {
            this.secondaryBackground = new GradientDrawable();
            this.secondaryBackground.setShape(GradientDrawable.RECTANGLE);
            this.secondaryBackground.setCornerRadius(radius);
        }
        this.secondaryBackground.setColor(secondaryBackgroundColor);
        this.secondaryBackground.setStroke(lineWidth, secondaryTextColor);

        // The secondary copies follow the same create-once, recolor-later rule as the primary
        // ones.
        Drawable.ConstantState constantSc = this.secondaryBackground.getConstantState();
        if (constantSc == null) {
            return;
        }

        if (this.firstSecondaryCopy == null) {
            this.firstSecondaryCopy = (GradientDrawable) constantSc.newDrawable(res).mutate();
        } else {
            this.firstSecondaryCopy.setColor(secondaryBackgroundColor);
            this.firstSecondaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.secondSecondaryCopy == null) {
            this.secondSecondaryCopy = (GradientDrawable) constantSc.newDrawable(res).mutate();
        } else {
            this.secondSecondaryCopy.setColor(secondaryBackgroundColor);
            this.secondSecondaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.thirdSecondaryCopy == null) {
            this.thirdSecondaryCopy = (GradientDrawable) constantSc.newDrawable(res).mutate();
        } else {
            this.thirdSecondaryCopy.setColor(secondaryBackgroundColor);
            this.thirdSecondaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        if (this.fourthSecondaryCopy == null) {
            this.fourthSecondaryCopy = (GradientDrawable) constantSc.newDrawable(res).mutate();
        } else {
            this.fourthSecondaryCopy.setColor(secondaryBackgroundColor);
            this.fourthSecondaryCopy.setStroke(lineWidth, secondaryTextColor);
        }

        //color title and icons
        overlayView.<TextView>findViewById(R.id.textview_location_overlay_map_text).setTextColor(primaryTextColor);
        // SRC_IN keeps each icon's shape and replaces its color with the primary text color.
        overlayView.<ImageView>findViewById(R.id.imageview_location_overlay_side_status).setImageDrawable(MapUtils.getTintedDrawable(this, R.drawable.path_location_status_icon_eld, primaryTextColor, PorterDuff.Mode.SRC_IN));
        overlayView.<ImageView>findViewById(R.id.imageview_location_overlay_side_menu).setImageDrawable(MapUtils.getTintedDrawable(this, R.drawable.path_menu_icon, primaryTextColor, PorterDuff.Mode.SRC_IN));

        //color border|text
        overlayView.<TextView>findViewById(R.id.textview_location_overlay_location_text).setTextColor(secondaryTextColor);

        // Modes 0 to 3 give the matching text view the secondary color and the others the primary
        // color. Any other mode, such as -1, gives all four the primary color.
        int mode = SettingsPrefs.getEldStatus(context);
        // Resetting all four first means a view highlighted on an earlier call loses the secondary
        // color before the switch picks the new one.
        for (int i = 0; i < 4; i++) {
            if (this.textViews[i] != null) {
                this.textViews[i].setTextColor(primaryTextColor);
            }
        }

        //color text
        switch (mode) {
            case 0:
                //color border|text
                TextView tv2 = this.textViews[0];
                if (tv2 != null) {
                    tv2.setTextColor(secondaryTextColor);
                }
                break;

            case 1:
                //color border|text
                TextView tv = this.textViews[1];
                if (tv != null) {
                    tv.setTextColor(secondaryTextColor);
                }
                break;

            case 2:
                //color border|text
                TextView tv0 = this.textViews[2];
                if (tv0 != null) {
                    tv0.setTextColor(secondaryTextColor);
                }
                break;

            case 3:
                //color border|text
                if (this.textViews[3] != null) {
                    this.textViews[3].setTextColor(secondaryTextColor);
                }
                break;

            default:
                //color border|text
                if (this.textViews[0] != null) {
                    this.textViews[0].setTextColor(primaryTextColor);
                }
                if (this.textViews[1] != null) {
                    this.textViews[1].setTextColor(primaryTextColor);
                }
                if (this.textViews[2] != null) {
                    this.textViews[2].setTextColor(primaryTextColor);
                }
                if (this.textViews[3] != null) {
                    this.textViews[3].setTextColor(primaryTextColor);
                }
                break;
        }
    }

    /**
     * Returns the cached fix when it is under 60 s old. Otherwise it starts an asynchronous fused
     * lookup, whose result goes to LocationFetchListener rather than to this return value, and
     * synchronously tries the GPS last-known fix and then the network one. It returns null when
     * neither has a fix.
     */
    public final Location findLastLocation() {
        if (this.lastLocation != null && isRecent(this.lastLocation)) {
            return this.lastLocation;
        }

        //acquire last known location from the fused location provider
        try {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(new LocationFetchListener(this))
                    .addOnFailureListener(new ResponseValidator(9));
        } catch (SecurityException ignored) {
        }

        //acquire last known location from location manager
        Location foundLocation = null;
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            //acquire last known location from gps provider
            try {
                foundLocation = locationManager.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER
                );
            } catch (SecurityException ignored) {
            }

            //acquire last known location from network provider
            if (foundLocation == null) {
                try {
                    foundLocation = locationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                    );
                } catch (SecurityException ignored) {
                }
            }
        }

        if (foundLocation != null) {
            // The cache gets a copy, so a caller that changes the returned object does not alter
            // lastLocation.
            this.lastLocation = new Location(foundLocation);
        }
        return foundLocation;
    }

    public final void setUpdateParameters(long updateIntervalMillis, long fastestIntervalMillis, float minDistanceMeters) {
        // For example, (0, -5, NaN) becomes 1000 ms, 1000 ms and 0 m; NaN fails the > 0 test, so
        // it is also mapped to 0.
        this.updateIntervalMillis = (updateIntervalMillis <= 0L) ? 1000L : updateIntervalMillis;
        this.fastestIntervalMillis = (fastestIntervalMillis <= 0L) ? 1000L : fastestIntervalMillis;
        this.minDistanceMeters = (!(minDistanceMeters > 0.0f)) ? 0.0f : minDistanceMeters;

        //check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine-location permission this broadcasts event 16 with code -1 and the
            // permission name, and no request is made.
            Intent intent = IntentFactory.buildEventIntent("com.albetia.smarttruckroute4.services.broadcast.location_update_service", "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 16, "com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_code", -1);
            intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_stats_msg", Manifest.permission.ACCESS_FINE_LOCATION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        // High-accuracy request; setWaitForAccurateLocation(false) lets the first fixes arrive
        // without waiting for a precise one.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, this.updateIntervalMillis)
                .setMinUpdateIntervalMillis(this.fastestIntervalMillis)
                .setMinUpdateDistanceMeters(this.minDistanceMeters)
                .setWaitForAccurateLocation(false)
                .build();

        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();

        //check if current location settings are adequate for the location request
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // Both outcomes go to LocationSettingsListener instances built with the same request; this
        // method does not start updates itself.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(
                        new LocationSettingsListener(this, locationRequest)
                ).addOnFailureListener(
                        new LocationSettingsListener(this, locationRequest)
                );
    }

    /**
     * Works even when no overlay is shown. Only the window removal is skipped, while the fields
     * are still cleared and the ELD check and callback removal still run.
     */
    public final void removeOverlay() {
        if (overlayView != null) {
            final WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(overlayView);
            }
            overlayView = null;
        }

        overlayLayoutParams = null;
        textViews[0] = null;
        textViews[1] = null;
        textViews[2] = null;
        textViews[3] = null;
        textViews[4] = null;

        // Runs only when ELD is disabled and a status other than -1 is stored, so repeated calls
        // write a single record.
        if (!SettingsPrefs.isEldEnabled(this) && SettingsPrefs.getEldStatus(this) != -1) {
            SettingsPrefs.setEldStatus(this, -1);
            SettingsPrefs.setEldStatusTime(this, null);

            // Records the duty change with no coordinates. getEldStatus is read again after it was
            // set, so -1 is passed.
            TripStatsJobIntentService.enqueueInsertEld(this, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(this));
        }

        //remove asynchronous task
        handler.removeCallbacks(hideOverlayTask);
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Clears running before unregistering anything. The status listener or callback is removed
     * only if one was created earlier.
     */
    public final void stopLocationUpdates() {
        running = false;

        //stop fused location provider
        LocationServices.getFusedLocationProviderClient(this)
                .removeLocationUpdates(
                        fusedLocationCallback
                );

        //stop location manager
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            //stop gps or fused provider
            try {
                // A SecurityException here is ignored, and the status listener removal below still
                // runs.
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException ignored) {
            }

            if (Build.VERSION.SDK_INT < 24) {
                if (gpsStatusListener != null) {
                    //Implement GPS status as a Listener for the onGpsStatusChanged() callback implementation, before API level 24.
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
            } else {
                if (gnssStatusCallback != null) {
                    //Implement GPS status as a Callback for the onSatelliteStatusChanged() callback implementation, from API level 24.
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                }
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // A new binder is built on each bind.
        return new LocationOverlayBinder(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, goes through the same path with zeros and
        // so gets the default values.
        if (intent == null) {
            setUpdateParameters(0, 0, 0.0f);
        } else {
            // Missing extras read as 0, which setUpdateParameters maps to the defaults.
            setUpdateParameters(
                    intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_update_interval_millis", 0),
                    intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_update_fastest_interval_millis", 0),
                    intent.getFloatExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_min_distance_meters", 0.0f)
            );
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onDestroy() {
        // Updates are stopped before the overlay is removed.
        stopLocationUpdates();
        removeOverlay();
    }

    @Override
    public final void onLocationChanged(Location location) {
        //keep the last bearing if the new location has none or moves too slowly
        if (lastLocation != null && isRecent(lastLocation) && lastLocation.hasBearing() && (!location.hasBearing() || !location.hasSpeed() || location.getSpeed() < 2.2352f /*m/s, 5 mph*/)) {
            location.setBearing(this.lastLocation.getBearing());
        }

        //check if real location has some properties
        boolean reportable = (Build.VERSION.SDK_INT < 31) ?
                !location.isFromMockProvider()
                : !location.isMock();
        //update location time and position in overlay and check reportable
        if (!reportable || !location.hasAccuracy() || !location.hasBearing() || !location.hasSpeed() || !location.hasAltitude()) {
            //this location is not reportable
        } else {
            // The age and stop checks always run, while the distance and bearing checks are
            // consulted only if neither fired. A first report is always made.
            boolean reportUpdated = false;
            if (lastReportedLocation == null) {
                //initial
                reportUpdated = true;
            } else {
                BaseBundle extras = lastReportedLocation.getExtras();
                // For example, a report stamped 70 s ago is past the 60 s limit, so this fix is
                // reported.
                if (extras != null && (System.nanoTime() - extras.getLong("elapsedLastReportedInNanos") > this.MAX_REPORT_AGE_NANOS)) {
                    //last report is too old
                    reportUpdated = true;
                }

                //vehicle stopped
                if (location.getSpeed() == 0.0f
                        && lastReportedLocation.getSpeed() > 0.0f) {
                    //arrived
                    reportUpdated = true;
                }

                //by position
                if (!reportUpdated) {
                    // The threshold depends on speed: below 20.8333 m/s a move of 402.336 m
                    // triggers a report, and at or above it 1609.34 m is needed. For example, a
                    // 450 m move reports at 15 m/s but not at 25 m/s.
                    float lastToNewPosition = lastReportedLocation.distanceTo(location);
                    if (location.getSpeed() < 20.8333 /*m/s*/) {
                        reportUpdated = (lastToNewPosition >= 402.336 /*meters, 1/4 of mile*/);
                    } else { //higher speed
                        reportUpdated = (lastToNewPosition >= 1609.34 /*meters, 1 mile*/);
                    }
                }

                //by bearing
                if (!reportUpdated) {
                    if (lastReportedLocation.hasBearing() && location.hasBearing()) {
                        // Adding 360 keeps both values non-negative, and the remainder with the
                        // min then gives the smaller angle between them. For example, 350 and 10
                        // give 340, and min(340, 20) = 20 is not above 30, so there is no report.
                        float lastBearing = lastReportedLocation.getBearing() + 360.0f;
                        float newBearing = location.getBearing() + 360.0f;
                        float bearingDelta = Math.abs(newBearing - lastBearing) % 360.0f;
                        if (Math.min(bearingDelta, 360.0f - bearingDelta) > 30.0f) {
                            reportUpdated = true;
                        }
                    }
                }
            }
            if (reportUpdated) {
                // A copy is stored so later changes to the incoming object do not alter the
                // report.
                lastReportedLocation = new Location(location);

                //record when this location was reported
                Bundle extras = new Bundle();
                extras.putLong("elapsedLastReportedInNanos", System.nanoTime());
                lastReportedLocation.setExtras(extras);

                //update overlay
                if (overlayView != null) {
                    // The ELD record with coordinates is queued only while an overlay view exists.
                    TripStatsJobIntentService.enqueueInsertEld(
                            this,
                            lastReportedLocation.getLatitude(),
                            lastReportedLocation.getLongitude(),
                            lastReportedLocation.getTime(),
                            SettingsPrefs.getEldStatus(this)
                    );
                }

                //log trip stats
                TripStatsJobIntentService.enqueueInsertTripStat(this, new Location(lastReportedLocation));
                // Trip stat and telemetry records are queued for every report, each with its own
                // copy.
                TripStatsJobIntentService.enqueueInsertTelemetry(
                        this,
                        new Location(lastReportedLocation),
                        null,
                        null
                );
            }
        }

        //asynchronously, notify location to nearby parking spots
        if (surveyExecutor == null && location.hasSpeed()) {
            // Below 2.2352 m/s a lookup may start, and above 20.1168 m/s the shared candidate list
            // is cleared. Speeds in between, and fixes with no speed, do neither.
            if (location.getSpeed() < 2.2352f /*m/s, 5 mph*/) {
                boolean participates = true;
                try {
                    // The preference defaults to true, and a stored value of another type also
                    // leaves it true.
                    participates = MapUtils.getPreferences(this).getBoolean("PREFS_SURVEY_PARTICIPATION_PARKING", true);
                } catch (ClassCastException ignored) {
                }
                if (participates) {
                    // A single-thread executor runs the lookup off the calling thread, with the
                    // coordinates copied into finals first.
                    surveyExecutor = Executors.newSingleThreadExecutor();
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    surveyExecutor.execute(
                            new ParkingSurveyLookup(this, latitude, longitude)
                    );
                }
            } else if (location.getSpeed() > 20.1168f /*m/s, 45 mph*/) {
                parkingCandidates.clear();
            }
        }

        // Runs for every fix, reportable or not. The cache and the event 18 broadcast each get
        // their own copy, so receivers and the cache never share an object.
        this.lastLocation = new Location(location);
        Intent intent = new Intent("com.albetia.smarttruckroute4.services.broadcast.location_update_service")
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_event", 18)
                .putExtra("com.albetia.smarttruckroute4.services.broadcast.location_update_service.extra_location", new Location(lastLocation));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
