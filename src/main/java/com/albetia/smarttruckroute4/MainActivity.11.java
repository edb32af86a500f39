package com.albetia.smarttruckroute4;

import app.text.IntentFactory;

import app.geo.GeocoderHelper;

import app.billing.BaseActivity;
import app.billing.MapHost;
import app.chatbot.MapUtils;
import app.core.WorkRequestBuilder;
import app.location.RouteBinder;
import app.maplayers.FcmLayerListener;
import app.maplayers.LayerChangeListener;
import app.result.ActivityLauncher;
import app.route.Placemark;
import app.ui.ActivityHost;
import app.ui.NavPanelClickListener2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.HashMap;
import java.util.Locale;

/**
 * The main activity of the application. It hosts the map and its route markers.
 */
public class MainActivity extends BaseActivity
        implements GeocoderHelper,
        MapHost,
        FcmLayerListener,
        LayerChangeListener,
        NavPanelClickListener2,
        ActivityHost
{
    public boolean stateFlag = false;

    /** Marker icons, keyed by marker name. */
    public final HashMap iconCache = new HashMap<String, BitmapDescriptor>();

    public RouteBinder mapTaskRunner;
    public NavigationView navigationView;
    public Point screenSize;

    public ActivityLauncher addressPickerLauncher;
    public ActivityLauncher confirmDialog;

    public View contentView;

    public View bottomBarView2;

    public GoogleMap googleMap;

    /**
     * placeMarker and destinationMarker must both be set before a map click has any effect;
     * onMapClicked returns early while either is null.
     */
    public Marker placeMarker;

    public Marker destinationMarker;

    public InfocardFragment infocardFragment;

    public View bannerView;

    /**
     * Creates and returns a customized map marker for the given placemark.
     * The marker style adapts based on the type of maneuver (e.g., turn, exit or traffic circle icons).
     * @param context context
     * @param placemark a placemark to be marked on the route
     * @return the added marker, or {@code null} if none was added
     */
    public final Marker buildMarker(final Context context, final Placemark placemark) {
        final HashMap _iconCache = iconCache;
        final int maneuverId = placemark.maneuver;
        final LatLon pnt = placemark.location;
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
                    if (placemark.labelIndex == null) {
                        strManeuvers = null;
                    } else {
                        // A labelIndex past either end of the string array throws
                        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
                        // The marker then shows a single fallback string instead of failing.
                        try {
                            strManeuvers = context
                                    .getResources()
                                    .getStringArray(2130903048)[placemark.labelIndex]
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


                        final WorkRequestBuilder builder = new WorkRequestBuilder(context);
                        builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                        builder.setView(customMarkerView);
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
                            icon = BitmapDescriptorFactory.fromBitmap(builder.build());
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
                    strExitNo = placemark.exitLabel;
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
                                    strMarkerName = IntentFactory.appendSuffix(strExitNo, "_exit_marker_l");
                                    final Drawable d = MapUtils.getTintedDrawable(this, 2131231230, null, PorterDuff.Mode.SRC_IN);
                                    if (null != d) {
                                        tvTextString.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                                    }
                                    break;
                                }
                                default: {
                                    strMarkerName = IntentFactory.appendSuffix(strExitNo, "_exit_marker");
                                    final Drawable d = MapUtils.getTintedDrawable(this, 2131231231, null, PorterDuff.Mode.SRC_IN);
                                    if (null != d) {
                                        tvTextString.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                                    }
                                    break;
                                }
                            }

                            final WorkRequestBuilder builder = new WorkRequestBuilder(context);
                            builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                            builder.setView(customMarkerView);
                            strIconCacheKey = strMarkerName;

                            BitmapDescriptor icon = (BitmapDescriptor) (_iconCache.get(strIconCacheKey));
                            if (icon == null) {
                                final Bitmap result = builder.build();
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
                    strManeuvers = MapUtils.getBeforeSlash(placemark.instruction);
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
                    final CharSequence cs = MapUtils.buildStyledInstruction(this, strManeuvers, new CharSequence[]{strManeuvers}, placemark, false, tvTextString.getLineHeight() << 1);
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


                final WorkRequestBuilder builder = new WorkRequestBuilder(context);
                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                builder.setView(customMarkerView);
                strIconCacheKey = strMarkerName;

                BitmapDescriptor icon = (BitmapDescriptor) (_iconCache.get(strIconCacheKey));
                if (icon == null) {
                    final Bitmap result = builder.build();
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
        builder.setCoordinates(latLng.latitude, latLng.longitude);
        // The place's name is the coordinate text of the clicked point, as built by
        // LatLon.toString.
        builder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
        final GeoPlace gmp = builder.build();

        // The background lookup is queued before the card is shown, so it runs whether or not
        // showPlace succeeds.
        GeoPlacesJobIntentService.enqueue(this, gmp, null);

        // Clearing first keeps the previous place's details from showing next to the new one.
        infocardFragment.clear();
        // The marker visibility only changes when showPlace returns true. Otherwise the markers
        // keep their current visibility but are still moved below.
        if (infocardFragment.showPlace(gmp, null)) {
            destinationMarker.setVisible(false);
            placeMarker.setVisible(true);
            placeMarker.showInfoWindow();
        }

        // Follow mode is switched off before the camera is moved to the clicked point.
        setFollowMode(false);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.g();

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
                final androidx.fragment.app.a_2 ftr = new androidx.fragment.app.a_2(fmr);
                // Both enter and exit use the platform fade_in animation.
                ftr.f(android.R.anim.fade_in, android.R.anim.fade_in, 0, 0);
                ftr.l(infocardFragment);
                // If the fragment transaction throws IllegalStateException, the card is not shown.
                // The markers, padding and camera have already been updated by then.
                ftr.h(false);
            } catch (final IllegalStateException e) {
            }
        }
    }
}
