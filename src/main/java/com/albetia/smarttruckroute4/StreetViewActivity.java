/*
 * Shows a Street View panorama for one place passed in the launching intent: a GeoPlace or,
 * failing that, a Placemark. Without either, the activity finishes at once. onCreate reads the
 * extras and sets up the toolbar. In pinpoint mode it also shows a hint toast and makes a
 * container clickable. It then registers the local broadcast receiver and asks the panorama
 * fragment for its panorama. onStreetViewPanoramaReady picks the starting position, and
 * onStreetViewPanoramaChange applies the optional bearing on the first change and afterwards
 * retitles the bar in pinpoint mode; the applyBearing flag links those two callbacks.
 */
package com.albetia.smarttruckroute4;

import androidx.core.content.ContextCompat;

import app.receivers.DelegatingReceiver;

import app.billing.BaseActivity;

import app.route.Placemark;

import app.ui.ActionClickListener3;
import app.ui.CrashRestartHandler;

import app.location.NamedLatLng;

import app.chatbot.MapUtils;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import androidx.appcompat.app.ActionBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class StreetViewActivity extends BaseActivity implements OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    /**
     * Registered in onCreate for the street view service broadcast action, but only when the
     * panorama fragment is found; unregistered in onDestroy.
     */
    public final DelegatingReceiver receiver = new DelegatingReceiver(this, 11);

    private static final String EXTRA_GEOPLACE
            = "com.albetia.smarttruckroute4.StreetViewActivity.extra.geoPlace";
    private static final String EXTRA_PLACEMARK
            = "com.albetia.smarttruckroute4.StreetViewActivity.extra.placemark";
    static final String EXTRA_PINPOINT
            = "com.albetia.smarttruckroute4.StreetViewActivity.extra.pinpoint";
    static final String EXTRA_INFO
            = "com.albetia.smarttruckroute4.StreetViewActivity.extra.info";

    /**
     * Read from EXTRA_GEOPLACE first; when it is non-null it takes priority and placemark stays
     * null.
     */
    public GeoPlace place;
    public Placemark placemark;
    /**
     * Read only when place is set; its location, name and bearing steer the panorama's start
     * position and first camera turn.
     */
    public NamedLatLng placeInfo;
    /**
     * Read only when place is set, so a launch with only a Placemark never enters pinpoint mode.
     */
    public boolean pinpoint;
    public StreetViewPanorama panorama;
    /**
     * True from onStreetViewPanoramaReady until the first panorama change, so the bearing is
     * applied once and later changes take the other branch.
     */
    public boolean applyBearing;

    public CrashRestartHandler exceptionHandler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        exceptionHandler = new CrashRestartHandler(this);
        // Installed as the process-wide default handler for as long as this activity lives.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        Intent intent = getIntent();
        place = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, EXTRA_GEOPLACE, GeoPlace.class);
        if (place == null) {
            placemark = (Placemark) MapUtils.getParcelableExtraCompat(intent, EXTRA_PLACEMARK, Placemark.class);
        }

        if (place == null && placemark == null) {
            finish();
            return;
        }

        if (place != null) {
            pinpoint = intent.getBooleanExtra(EXTRA_PINPOINT, false);
        }
        View containerView = findViewById(R.id.container);
        // The container is visible only in pinpoint mode, and only then does it get a click
        // listener.
        containerView.setVisibility(pinpoint ? View.VISIBLE : View.GONE);
        if (pinpoint) {
            // The placeholder in the message is replaced by a drop-down icon.
            String string = getString(R.string.text_pinpoint_street_view_mode, "!@PLACEHOLDER@!");
            int placeholderStart = TextUtils.indexOf(string, "!@PLACEHOLDER@!");
            // The span covers the placeholder token exactly: with the token at index 10, its 15
            // characters span 10 to 25.
            int placeholderEnd = placeholderStart + "!@PLACEHOLDER@!".length();
            SpannableString toastMsgText = new SpannableString(string);
            Drawable dropdown = MapUtils.getTintedDrawable(this,
                    R.drawable.ic_arrow_drop_down_black_24px,
                    ContextCompat.getColor(this, R.color.colorTextContent),
                    PorterDuff.Mode.SRC_IN);
            dropdown.setBounds(0, 0, dropdown.getIntrinsicWidth(), dropdown.getIntrinsicHeight());
            toastMsgText.setSpan(new ImageSpan(dropdown, ImageSpan.ALIGN_BOTTOM),
                    placeholderStart, placeholderEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Toast.makeText(this, toastMsgText, Toast.LENGTH_LONG).show();
            containerView.setOnClickListener(new ActionClickListener3(this, 6));
        }

        if (place != null) {
            placeInfo = (NamedLatLng) MapUtils.getParcelableExtraCompat(intent, EXTRA_INFO, NamedLatLng.class);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (place != null) {
                actionBar.setTitle(place.getName(true));
            }
        }

        // If this fragment is missing, no receiver is registered and the panorama callback never
        // runs.
        SupportStreetViewPanoramaFragment fragment = (MyStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);

        if (fragment != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.albetia.smarttruckroute4.services.broadcast.streetview_intent_service");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
            // The panorama is delivered later to onStreetViewPanoramaReady on this activity.
            fragment.getStreetViewPanoramaAsync(this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Drop the activity reference and restore the previous crash handler.
        exceptionHandler.appContext = null;
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.defaultHandler);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            dispatchBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        panorama = streetViewPanorama;
        panorama.setOnStreetViewPanoramaChangeListener(this);
        // Set before any setPosition call, so the change event caused by the starting position is
        // the one that applies the bearing.
        applyBearing = true;
        // The start position is chosen in priority order: the explicit coordinates in placeInfo,
        // then its name used as a panorama id, then the GeoPlace coordinates. A Placemark alone is
        // not positioned here; it is handed to the street view service instead.
        if (placeInfo != null && placeInfo.location != null) {
            panorama.setPosition(placeInfo.location);
        } else if (placeInfo != null && !TextUtils.isEmpty(placeInfo.name)) {
            panorama.setPosition(placeInfo.name);
        } else if (place != null) {
            LatLon latLon = place.latLon;
            panorama.setPosition(new LatLng(latLon.lat, latLon.lon));
        } else if (placemark != null) {
            StreetViewJobIntentService.enqueueImagePlacemark(this,
                    placemark, 160, 90,
                    false, false,
                    274L);
        }
    }

    @Override
    public final void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        if (applyBearing) {
            // First change after the initial position: turn to the requested bearing once.
            applyBearing = false;
            // A bearing of -1 is skipped, leaving the camera's heading as it is; otherwise the
            // current camera is copied with the new bearing and applied with a duration of 0, so
            // it turns at once.
            if (placeInfo != null && placeInfo.bearing != -1) {
                panorama.animateTo(new StreetViewPanoramaCamera.Builder(panorama.getPanoramaCamera())
                        .bearing(placeInfo.bearing).build(), 0);
            }
        } else {
            if (pinpoint) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // In pinpoint mode, each later move builds a GeoPlace from the new panorama
                    // position only to title the bar with its name.
                    GeoPlace.Builder builder = new GeoPlace.Builder(0);
                    builder.setLatLon(streetViewPanoramaLocation.position.latitude,
                            streetViewPanoramaLocation.position.longitude);
                    GeoPlace place = builder.build();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setTitle(place.getName(true));
                }
            }
        }
    }
}
