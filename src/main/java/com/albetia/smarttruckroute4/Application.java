/*
 * Sets up process-wide services once per launch. This covers the map renderer chosen from a
 * preference, the crash handler, Places, the lifecycle observer, the route manager singleton,
 * Firebase and a network change callback. It also holds shared static state for the whole app.
 * Each group of fields has its own lock object, and the static accessors take that lock for every
 * read or write. Two of the flags are one-shot: takeStartupFlag and takeRefreshFlag test and clear
 * them in one step, and requestRefresh sets the refresh flag again.
 */
package com.albetia.smarttruckroute4;

import app.billing.CrashHandler;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.route.RouteManager;

import app.storage.GeoMath;

import app.ui.ConnectivityChangeCallback;

import app.ui.LocationServiceObserver;

import app.chatbot.MapUtils;

import android.content.Context;
import android.database.CursorWindow;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.lang.reflect.Field;

public class Application extends MultiDexApplication implements OnMapsSdkInitializedCallback {

    /**
     * Set in onCreate; setLastLocation writes preferences through it, so it must not be called
     * before the application has been created.
     */
    public static Application instance;

    public static final Object navigatingLock    = new Object();
    /**
     * fetchLock guards lastFetchTime and locationLock guards lastLocation and
     * lastLocationSaveTime.
     */
    public static final Object fetchLock         = new Object(),
                               locationLock      = new Object();
    /**
     * Guards both startupFlag and startupCheckDone.
     */
    public static final Object startupLock       = new Object();
    public static final Object refreshLock       = new Object();
    public static final Object placeLock         = new Object();
    public static final Object mapReadyLock      = new Object();

    public static boolean navigating;

    /**
     * Starts true, so the first takeStartupFlag in a process returns true and every later call
     * returns false.
     */
    public static boolean startupFlag = true;
    public static boolean refreshFlag = true;
    /** Set while the main screen's session has not yet downloaded the POI categories and traffic points. */
    public static boolean downloadFlag = true;

    public static long lastFetchTime;

    /**
     * Never handed out directly: it is copied on write and again on read, so callers cannot change
     * the shared instance.
     */
    public static Location lastLocation;
    /**
     * SystemClock.elapsedRealtime() in milliseconds, used only to limit how often the location is
     * written to preferences.
     */
    public static long lastLocationSaveTime;

    public static GeoPlace currentPlace;
    /**
     * Written together with currentPlace under placeLock.
     */
    public static long currentPlaceTime;

    public static boolean mapReady;

    public static boolean renderCheckDone;
    public static boolean startupCheckDone;

    // True while the app is in picture-in-picture mode: no toasts are shown then.
    public static boolean placesReady;

    @Override
    public final void onCreate() {
        super.onCreate();

        // A null result means no stored preference, and it is treated like true, so the latest
        // renderer is requested by default.
        Boolean useLatest = GeoMath.isLatestMapRendererPreferred(getApplicationContext());
        if (useLatest == null || useLatest) {
            // Passing this makes the SDK report the renderer it actually chose to
            // onMapsSdkInitialized.
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        } else {
            MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
        }

        instance = this;

        CrashHandler crashHandler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Below Android P the static cursor window size is raised by reflection to 16 MB. If the
        // field cannot be reached, the exception is swallowed and the default size stays.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            try {
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                field.set(null, 16 * 1024 * 1024); //the 16MB is the new size
            } catch (Exception ignored) { }
        }

        // Places.initialize is only called when the Places SDK is not yet set up.
        if (!Places.isInitialized()) {
            Places.initialize(this, getString(R.string.google_maps_key));
        }

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LocationServiceObserver());

        // The route manager is created only if no instance exists yet.
        if (RouteManager.instance == null) {
            RouteManager.instance = new RouteManager(this);
        }

        crashHandler.collectDeviceInfo();

        FirebaseApp.initializeApp(this);
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The callback fires for networks that have internet capability over cellular, Wi-Fi
            // or VPN.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            // Before Android S a SecurityException from registration is ignored, so startup goes
            // on without the callback. From S on it is not caught.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                try {
                    cm.registerNetworkCallback(builder.build(), new ConnectivityChangeCallback(this, 0));
                } catch (SecurityException ignored) {}
            } else {
                cm.registerNetworkCallback(builder.build(), new ConnectivityChangeCallback(this, 0));
            }
        }
    }

    @Override
    public final void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // The preference is compared with the renderer the SDK really gave. On a mismatch, the
        // preference is rewritten to match and the user is told. With no preference stored (null),
        // neither case matches and no dialog appears.
        Boolean useLatest = GeoMath.isLatestMapRendererPreferred(getApplicationContext());
        switch (renderer) {
            case LEGACY:
                if (Boolean.TRUE == useLatest) {
                    MapUtils.getPreferences(getApplicationContext()).edit().putBoolean("PREFS_USE_LATEST_MAP_RENDERER", false).apply();
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getApplicationContext());
                    b.setMessage("Unable to use the Latest Map Renderer, using the Legacy Map Renderer instead.");
                    b.setPositiveButton(android.R.string.ok, null);
                    MapUtils.showDialog(b.create());
                }
                break;
            case LATEST:
                if (Boolean.FALSE == useLatest) {
                    MapUtils.getPreferences(getApplicationContext()).edit().putBoolean("PREFS_USE_LATEST_MAP_RENDERER", true).apply();
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getApplicationContext());
                    b.setMessage("Unable to use the Legacy Map Renderer, using the Latest Map Renderer instead.");
                    b.setPositiveButton(android.R.string.ok, null);
                    MapUtils.showDialog(b.create());
                }
                break;
        }
    }

    public static boolean isNavigating() {
        synchronized (navigatingLock) {
            return navigating;
        }
    }

    public static void setNavigating(boolean isNavigating) {
        synchronized (navigatingLock) {
            navigating = isNavigating;
        }
    }

    /**
     * The read and the clear happen under one lock, so of several concurrent callers only one sees
     * true for each time the flag is set.
     */
    public static boolean takeStartupFlag() {
        boolean startup;
        synchronized (startupLock) {
            startup = startupFlag;
            if (startup) {
                startupFlag = false;
            }
        }
        return startup;
    }

    public static boolean takeRefreshFlag() {
        boolean refresh;
        synchronized (refreshLock) {
            refresh = refreshFlag;
            if (refresh) {
                refreshFlag = false;
            }
        }
        return refresh;
    }

    /**
     * Arms takeRefreshFlag to return true once more.
     */
    public static void requestRefresh() {
        synchronized (refreshLock) {
            refreshFlag = true;
        }
    }

    public static long getLastFetchTime() {
        synchronized (fetchLock) {
            return lastFetchTime;
        }
    }

    public static void setLastFetchTime(long fetchTime) {
        synchronized (fetchLock) {
            lastFetchTime = fetchTime;
        }
    }

    public static Location getLastLocation() {
        synchronized (locationLock) {
            if (lastLocation == null) {
                return null;
            } else {
                // Returns a copy, so a caller can change it without affecting the shared location.
                return new Location(lastLocation);
            }
        }
    }

    public static GeoPlace getCurrentPlace() {
        synchronized (placeLock) {
            return currentPlace;
        }
    }

    public static void setCurrentPlace(GeoPlace place, long time) {
        synchronized (placeLock) {
            currentPlace = place;
            currentPlaceTime = time;
        }
    }

    /**
     * A null location clears the cached value but leaves the stored preference alone.
     */
    public static void setLastLocation(Location location) {
        synchronized (locationLock) {
            if (location == null) {
                lastLocation = null;
            } else {
                // Persists at most once every 30000 ms, but always on the first fix after a clear.
                // For example, after a save at 100000 ms an update at 120000 is kept only in
                // memory, and one at 131000 is written.
                if (lastLocation == null || SystemClock.elapsedRealtime() - lastLocationSaveTime > 30000) {
                    lastLocationSaveTime = SystemClock.elapsedRealtime();
                    MapUtils.getPreferences(instance).edit().putString("PREFS_LAST_LOCATION", new LatLon(location.getLatitude(), location.getLongitude()).toString()).apply();
                }
                lastLocation = new Location(location);
            }
        }
    }

    /** True once per process: the first caller runs the first-launch reminders. */
    public static boolean isFirstLaunch() {
        // Uses its own field, separate from startupFlag, but shares startupLock with
        // takeStartupFlag.
        synchronized (startupLock) {
            boolean first = !startupCheckDone;
            startupCheckDone = true;
            return first;
        }
    }

    public static boolean isMapReady() {
        synchronized (mapReadyLock) {
            return mapReady;
        }
    }
}
