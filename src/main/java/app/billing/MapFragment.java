/*
 * Hosts the app's Google Map, configures it from shared preferences once the map is ready, and
 * answers geometry questions for callers: visible bounds, icon sizes and zoom buckets. The host
 * context must implement MapListener, and the marker and camera calls further require it to be a
 * MainActivity. Lifecycle order matters: onAttach sets the listener and icon preference,
 * onCreateView requests the map asynchronously, and onResume recomputes the screen corners that
 * getVisibleBounds projects. onDestroyView and onDetach drop the map, cached camera position and
 * listener, so later calls fall back to their null-map paths.
 */
package app.billing;

import app.settings.SettingsPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.core.PanelHelper;
import app.solar.SunEvent;
import app.camera.CameraRunnable;
import app.layout.LayoutListener;
import app.chatbot.MapUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that uses the Google Maps framework.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    public View view;
    public GoogleMap map;

    /**
     * Set only by onMapReady; map is the field every query method reads.
     */
    public GoogleMap loadedMap;

    public MapListener listener;

    /**
     * Bound to the main looper so cameraUpdater runs on the UI thread whatever thread posts it.
     */
    public final Handler handler = new Handler( Looper.getMainLooper() );

    public boolean pendingUpdate;
    public final CameraRunnable cameraUpdater = new CameraRunnable( this, 3 );

    public CameraPosition cameraPosition;

    public boolean largePoiIcons;

    /**
     * Ordered top-left, top-right, bottom-right, bottom-left in screen pixels. Index 0 stays
     * (0,0); updateScreenCorners fills the rest.
     */
    public final Point[] screenCorners = new Point[] {
            new Point( 0, 0 ), new Point(),
            new Point(), new Point(),
    };

    @Override
    @Nullable
    public final View getView() {
        return view;
    }

    /**
     * Decides darkness from today's sunrise and sunset at the given position. A missing sunrise
     * yields night and a missing sunset yields day. A null retryTime allows one recursive call
     * once both events have passed; that call passes a non-null value, which stops further
     * recursion. Example with sunrise 06:00 and sunset 20:00: 05:00 gives true, 12:00 gives false.
     * Equal times fall through to false.
     */
    public static boolean isNightTime( final double lat, final double lon, final Long retryTime ) {
        final long now = System.currentTimeMillis();
        final Calendar today = Calendar.getInstance();
        final PanelHelper location = new PanelHelper( lat, lon );
        final PanelHelper sc = new PanelHelper( 1, location, today.getTimeZone() );

        final double sunriseH = sc.computeSunTime( SunEvent.HORIZON, today, true );
        final double sunsetH = sc.computeSunTime( SunEvent.HORIZON, today, false );
        final Calendar sunrise = PanelHelper.hoursToCalendar( sunriseH, today );
        final Calendar sunset = PanelHelper.hoursToCalendar( sunsetH, today );

        final Long[] times = new Long[] {
                sunrise == null ? null : sunrise.getTimeInMillis(),
                sunset == null ? null : sunset.getTimeInMillis() };

        if ( times[ 0 ] == null ) {
            return true;
        }

        if ( times[ 1 ] == null ) {
            return false;
        }

        if ( times[ 0 ] < times[ 1 ] ) {
            if ( now < times[ 0 ] ) {
                return true;
            }
            if ( now < times[ 1 ] ) {
                return false;
            }
            if ( retryTime == null ) {
                return isNightTime( lat, lon, now + TimeUnit.DAYS.toMillis( 1 ) );
            }
            return true;
        }

        // Sunset before sunrise in local clock time: day before sunset, night until sunrise, and
        // after sunrise the same one-time retry applies, otherwise false.
        if ( times[ 1 ] < times[ 0 ] ) {
            if ( now < times[ 1 ] ) {
                return false;
            }
            if ( now < times[ 0 ] ) {
                return true;
            }
            if ( retryTime == null ) {
                return isNightTime( lat, lon, now + TimeUnit.DAYS.toMillis( 1 ) );
            }
        }

        return false;
    }

    /**
     * Returns a copy because screenCorners[2] is the live object updateScreenCorners stores, so
     * callers can't move the corner.
     */
    @NonNull
    public final Point getBottomRight() {
        return new Point( screenCorners[ 2 ] );
    }

    /**
     * Projects the four screen corners and takes their enclosing box, so a rotated or tilted
     * camera still yields bounds covering the whole screen. Returns null with no map or when the
     * projection throws NullPointerException.
     */
    @Nullable
    public final LatLngBounds getVisibleBounds() {
        final Point[] sc = screenCorners;
        if ( map != null ) {
            final Projection proj = map.getProjection();
            try {
                final LatLng nw = proj.fromScreenLocation( sc[ 0 ] );
                final LatLng ne = proj.fromScreenLocation( sc[ 1 ] );
                final LatLng se = proj.fromScreenLocation( sc[ 2 ] );
                final LatLng sw = proj.fromScreenLocation( sc[ 3 ] );
                return new LatLngBounds.Builder()
                        .include( nw )
                        .include( ne )
                        .include( se )
                        .include( sw )
                        .build();
            }
            catch ( final NullPointerException ignore ) { return null; }
        }

        return null;
    }

    /**
     * Returns the POI icon size for the given zoom level.
     */
    public final int getPoiIconSize( final float zoom ) {
        if ( zoom < 10f ) {
            return largePoiIcons ? 32 : 16;
        }
        if ( zoom < 14f ) {
            return largePoiIcons ? 40 : 24;
        }
        // With no map, 22 is used as the threshold; otherwise the threshold is one below the map's
        // max zoom.
        final float maxZoom = map == null ? 22f : map.getMaxZoomLevel() - 1f;
        if ( zoom >= maxZoom ) {
            return largePoiIcons ? 64 : 48;
        }
        return largePoiIcons ? 48 : 32;
    }

    @Override
    public void onAttach( @NonNull final Context context ) {
        super.onAttach( context );
        try {
            // Throws ClassCastException unless the context implements MapListener; the catch below
            // rewraps that failure with a message.
            listener = (MapListener) context;
            boolean largePoiIcons = false;
            // The preference's own ClassCastException is caught here, so it never reaches the
            // outer catch and the flag stays false.
            try {
                largePoiIcons = MapUtils.getPreferences( context )
                        .getBoolean( "PREFS_LARGE_POI_ICONS", false );
            }
            catch ( final ClassCastException ignore ) {} // stored value has another type
            this.largePoiIcons = largePoiIcons;
        }
        catch ( final ClassCastException e ) {
            throw new ClassCastException( context +
                    " must implement MySupportMapFragment.MySupportMapFragmentListener" );
        }
    }

    @Override public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState ) {
        view = super.onCreateView( inflater, container, savedInstanceState );
        // Triggers onMapReady later; view is stored first so getView returns it by then.
        getMapAsync( this );
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener( new LayoutListener( this, 1 ) );
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the idle listener before dropping the map so the destroyed fragment is no longer
        // called back.
        if ( map != null ) {
            map.setOnCameraIdleListener( null );
            map = null;
        }
        cameraPosition = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cameraPosition = null;
        listener = null;
    }

    @Override
    public void onMapReady( @NonNull final GoogleMap map ) {
        // A detached fragment has no listener, so the map is left unconfigured and loadedMap
        // unset.
        if ( listener == null ) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if ( ! MapUtils.isActivityGone( activity ) ) {
            final SharedPreferences pf = MapUtils.getPreferences( activity );

            map.setBuildingsEnabled( pf.getBoolean(
                    "PREFS_MAP_OPTIONS_BUILDINGS", false ) );

            // Satellite takes precedence over terrain; hybrid is used for satellite.
            if ( pf.getBoolean( "PREFS_MAP_OPTIONS_SATELLITE", false ) ) {
                map.setMapType( GoogleMap.MAP_TYPE_HYBRID );
            }
            else if ( pf.getBoolean( "PREFS_MAP_OPTIONS_TERRAIN", false ) ) {
                map.setMapType( GoogleMap.MAP_TYPE_TERRAIN );
            }
            else {
                map.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }

            map.setTrafficEnabled( pf.getBoolean(
                    "PREFS_MAP_OPTIONS_TRAFFIC", false ) );

            final LatLon loc = LatLon.parse( pf.getString(
                    "PREFS_LAST_LOCATION", null ) );
            // Mode 1 forces light, 2 forces dark; any other value computes darkness from the last
            // stored location, and an invalid location means light.
            boolean isDarkMode;
            switch ( SettingsPrefs.getDayNightMode( activity ) ) {
            case 1:
                isDarkMode = false;
                break;
            case 2:
                isDarkMode = true;
                break;
            default:
                isDarkMode = loc.valid && isNightTime(
                        loc.lat, loc.lon,
                        null );
                break;
            }

            MapStyleOptions style = null;

            // POIs are hidden when either the app setting or the map option is off, choosing the
            // dark or light no-POI style; otherwise only dark mode gets a style, and a null style
            // leaves the default map look.
            if ( ! SettingsPrefs.isShowGoogleMapPois( activity ) ||
                    ! pf.getBoolean( "PREFS_MAP_OPTIONS_POIS", true ) ) {
                style = MapStyleOptions.loadRawResourceStyle( activity,
                        isDarkMode ? R.raw.google_map_no_poi_dark :
                                R.raw.google_map_no_poi_light );
            }
            else if ( isDarkMode ) {
                style = MapStyleOptions.loadRawResourceStyle( activity,
                        R.raw.google_map_dark );
            }

            map.setMapStyle( style );

            if ( loc.valid ) {
                // A one-shot flag: it is removed and the camera stays put this time, so the next
                // ready map moves to the last location again.
                if ( pf.getBoolean( "PREFS_DONT_USE_LAST_LOCATION", false ) ) {
                    pf.edit()
                            .remove( "PREFS_DONT_USE_LAST_LOCATION" )
                            .apply();
                }
                else {
                    map.moveCamera( CameraUpdateFactory.newLatLngZoom( MapUtils.toLatLng( loc ), 16f ) );
                }
            }
        }

        // Runs even when the activity is gone, so loadedMap and the load callback are set whenever
        // a listener exists.
        map.setIndoorEnabled( false );
        loadedMap = map;
        map.setOnMapLoadedCallback(new MapEventListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateScreenCorners();
        final Context context = getContext();
        if ( context != null ) {
            // Re-read on each resume so a change made while paused triggers onPoiSettingChanged
            // exactly when the value differs.
            boolean largePoiIcons = false;
            try {
                largePoiIcons = MapUtils.getPreferences( context )
                        .getBoolean( "PREFS_LARGE_POI_ICONS", false );
            }
            catch ( final ClassCastException ignore ) {} // stored value has another type
            if ( largePoiIcons != this.largePoiIcons ) {
                this.largePoiIcons = largePoiIcons;
                onPoiSettingChanged();
            }
        }
    }

    /**
     * Recomputes screenCorners from the current window. Before API R the display size is used;
     * from R on, navigation bar and cutout insets are subtracted from the window bounds. Example:
     * 1080x2400 bounds with a 100 px top cutout and a 130 px bottom bar give 1080x2170.
     */
    public final void updateScreenCorners() {
        final Activity activity = getActivity();
        if ( ! MapUtils.isActivityGone( activity ) ) {
            final Point screenSize = new Point();
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) {
                //noinspection deprecation
                activity.getWindowManager().getDefaultDisplay().getSize( screenSize );
            } else {
                final WindowMetrics windowMetrics =
                        activity.getWindowManager().getCurrentWindowMetrics();
                final Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() |
                                WindowInsets.Type.displayCutout());
                final Rect bounds =windowMetrics.getBounds();

                screenSize.x = bounds.width() - (insets.left + insets.right);
                screenSize.y = bounds.height() - (insets.top + insets.bottom);
            }
            final Point[] sc = screenCorners;
            sc[ 1 ].set( screenSize.x, 0 );
            // The new Point object replaces index 2 outright rather than being copied into it.
            sc[ 2 ] = screenSize;
            sc[ 3 ].set( 0, screenSize.y );
        }
    }

    /**
     * Returns whether the two zoom levels fall into different zoom buckets.
     */
    public final boolean hasZoomBucketChanged( final float oldZoom, final float newZoom ) {
        final int oldZoomSizeInt;
        if ( oldZoom < 6.7f ) {
            oldZoomSizeInt = 0;
        } else if ( oldZoom < 10 ) {
            oldZoomSizeInt = 1;
        } else if ( oldZoom < 14 ) {
            oldZoomSizeInt = 2;
        } else {
            oldZoomSizeInt = oldZoom >=
                    ( map == null ? 22f : map.getMaxZoomLevel() - 1f ) ? 4 : 3;
        }

        final int newZoomSizeInt;
        if ( newZoom < 6.7f ) {
            newZoomSizeInt = 0;
        } else if ( newZoom < 10 ) {
            newZoomSizeInt = 1;
        } else if ( newZoom < 14 ) {
            newZoomSizeInt = 2;
        } else {
            newZoomSizeInt = newZoom >=
                    ( map == null ? 22f : map.getMaxZoomLevel() - 1f ) ? 4 : 3;
        }

        return oldZoomSizeInt != newZoomSizeInt;
    }

    /**
     * Caches the camera position and, when an update is pending, re-posts cameraUpdater 250 ms out
     * after removing any earlier post, so rapid camera changes run it once after they settle. A
     * RuntimeRemoteException skips both the caching that follows it and the listener call.
     */
    public void notifyCameraChanged() {
        if ( map != null ) {
            try {
                cameraPosition = map.getCameraPosition();
                if ( pendingUpdate ) {
                    handler.removeCallbacks( cameraUpdater );
                    handler.postDelayed( cameraUpdater, 250 );
                }

                ( (MainActivity) listener ).onCameraZoomChanged( cameraPosition );
            }
            catch ( final RuntimeRemoteException ignore ) {}
        }
    }

    public void onCameraMove() {}

    /**
     * Called by onResume when the large-icon preference changes; an override hook.
     */
    public void onPoiSettingChanged() {}

    public boolean onMarkerClicked( @NonNull final Marker marker ) {
        // Same MainActivity cast as notifyCameraChanged; its return value is handed back as the
        // click result.
        return ( (MainActivity) listener ).handleMarkerSelection( marker );
    }
}
