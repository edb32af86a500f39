/*
 * Queries the points of interest of one category around a position and turns single rows of the
 * resulting cursor into model objects. onPlaceSelected stores the category and position, drops the
 * previous loader and starts a new one. That loader runs against AppConfig.CONTENT_URI, with the
 * coordinates as query parameters and a selection on the _data23, _data28 and _data22 columns.
 * onCreateView attaches a PoiListAdapter built from this fragment, while readGeoPlace and
 * readAmenities each read one row of the fragment's cursor. The metric setting is cached in
 * enabled at view creation and on every resume; onDestroyView flags PoiJobIntentService as
 * cancelled, enqueues a cancel action to it and drops the loader.
 */
package com.albetia.smarttruckroute4;

import androidx.core.app.JobIntentService;

import app.route.AppConfig;

import app.ui.CursorListFragment;
import app.ui.PoiListAdapter;
import app.ui.RouteDialogCallback;

import app.settings.SettingsPrefs;

import app.intents.IntentFactory;

import androidx.loader.app.LoaderManager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

/**
 * Builds on CursorListFragment, from which this code uses cursor, recyclerView and startLoader.
 */
public class POIsAlongTheRouteFragment extends CursorListFragment {

    /**
     * The same id is used in onPlaceSelected and onDestroyView, so each new selection replaces the
     * one loader and teardown removes it.
     */
    private static final int CURSOR_LOADER_ALONG_ROUTE_ID = 4;
    public int category;
    public LatLng location;
    @Override
    public final void onPlaceSelected(int category, Integer poiRefType, LatLng position, float distance) {
        this.category = category;
        this.location = position;

        double lat = location.latitude;
        double lon = location.longitude;

        // The old loader with this id is destroyed before a new one starts, so the previous
        // category's or position's query is discarded rather than reused.
        LoaderManager.getInstance(this).destroyLoader(CURSOR_LOADER_ALONG_ROUTE_ID);
        Context context = getContext();
        // While the fragment is detached the fields are still updated, but no query is started.
        if (context != null) {
            // For example, a position of 40.5, -74.25 becomes PARAM_LAT=40.5 and PARAM_LON=-74.25
            // through Double.toString.
            Uri uri = AppConfig.CONTENT_URI.buildUpon()
                    .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                    .appendQueryParameter("PARAM_LON", Double.toString(lon))
                    .build();
            // Category 9710 requires _data28 to equal "3" and ignores poiRefType. Other categories
            // require a non-null _data28, plus a _data22 equal to poiRefType when one is given:
            // category 9522 with poiRefType 2 binds {"9522", "2"}.
            if (this.category == 9710) {
                startLoader(context, uri, "`_data23` = ? AND `_data28` = ?",
                        new String[]{Integer.toString(this.category), "3" });
            } else if (poiRefType == null) {
                startLoader(context, uri, "`_data23` = ? AND `_data28` IS NOT NULL",
                        new String[]{Integer.toString(this.category) });
            } else {
                startLoader(context, uri, "`_data23` = ? AND `_data28` IS NOT NULL AND `_data22` = ?",
                        new String[] { Integer.toString(this.category), Integer.toString(poiRefType) });
            }
        }
    }

    public RouteDialogCallback listener;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Activities containing this fragment must implement its callbacks.
        try {
            // Any context that is not a RouteDialogCallback is rejected by rethrowing the
            // ClassCastException with the context in its message.
            listener = (RouteDialogCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement POIsAlongTheRouteFragment.OnPOIsAlongTheRouteListener");
        }
    }

    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view and is expected to set recyclerView, which the adapter is
        // attached to next.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        if (recyclerView == null)
            throw new RuntimeException("onCreateView() not called yet");
        PoiListAdapter listAdapter = new PoiListAdapter(this, context);
        recyclerView.setAdapter(listAdapter);

        // enabled caches whether SettingsPrefs reports metric units; onResume reads it again so a
        // change made elsewhere is picked up.
        enabled = SettingsPrefs.isUseMetric(context);
        return rootView;
    }

    /**
     * Returns null when there is no cursor, the position is outside 0 to count-1, or the move
     * fails; the bounds are checked before moveToPosition is called.
     */
    public static GeoPlace readGeoPlace(POIsAlongTheRouteFragment fragment, int position) {
        GeoPlace place = null;
        Cursor cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
            GeoPlace.Builder builder = new GeoPlace.Builder(cursor);

            // getColumnIndexOrThrow throws if _data23 is missing from the cursor's columns.
            int category = cursor.getInt(cursor.getColumnIndexOrThrow("_data23"));
            // For category 10000001 with a non-empty _data3, the name from the row is replaced by
            // the gas_station_at string formatted with that _data3 value.
            if (category == 10000001) {
                String brand = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                if (!TextUtils.isEmpty(brand))
                    builder.name = fragment.getString(R.string.gas_station_at, brand);
            }
            place = builder.build();
        }
        return place;
    }

    /**
     * Returns null for the same cursor and position cases as readGeoPlace, and also when no
     * amenity column in the row holds a value.
     */
    public static PoiAmenities readAmenities(POIsAlongTheRouteFragment fragment, int position) {
        PoiAmenities amenities = null;
        Cursor cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
            PoiAmenities.Builder builder = null;

            int columnCount = cursor.getColumnCount();
            // Columns are matched by name while looping over all of them, so their order does not
            // matter and absent ones are simply never visited.
            for (int i = 0; i < columnCount; i ++) {
                String columnName = cursor.getColumnName(i);

                switch (columnName) {
                    case "_data100":
                        if (!cursor.isNull(i)) {
                            // The builder is created only on the first non-null amenity column,
                            // which is what lets a row with no amenity data yield null.
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            // Any stored text other than "0" counts as true, so "1" gives true and
                            // "0" gives false.
                            builder.hasWifi = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data101":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.hasTSE = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data102":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.hasTruckScales = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data103":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.hasTruckRepairs = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data104":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.hasTruckWash = !"0".equals(cursor.getString(i));
                        }
                        break;
                    case "_data105":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            // A value that does not parse, such as "n/a", leaves this field at the
                            // builder's default, but the builder already exists, so the result is
                            // still non-null.
                            try {
                                builder.showerStalls = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data106":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.parkingSpaces = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data106a":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data106b":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data107":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.restaurants = cursor.getString(i);
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data108":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.gasPriceUnleaded = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data109":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.gasPriceMidgrade = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data110":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.gasPricePremium = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data111":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.gasPriceDiesel = Double.parseDouble(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data200":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.surveyIsOpen = Integer.parseInt(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data201":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            try {
                                builder.surveyTimestamp = Long.parseLong(cursor.getString(i));
                            } catch (NumberFormatException ignored) {}
                        }
                        break;
                    case "_data202":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            // Both JSON columns are kept as raw strings and are not parsed here.
                            builder.jsonPeriods = cursor.getString(i);
                        }
                        break;
                    case "_data203":
                        if (!cursor.isNull(i)) {
                            if (builder == null)
                                builder = new PoiAmenities.Builder();
                            builder.jsonPreviousReports = cursor.getString(i);
                        }
                        break;
                }
            }
            // For example, a row whose only non-null amenity column is _data106 = "12" yields
            // amenities with parkingSpaces 12 and builder defaults elsewhere.
            if (builder != null)
                amenities = builder.build();
        }
        return amenities;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        Context appContext = getContext();
        if (appContext != null) {
            // The application context is used for the enqueue because it outlives this fragment's
            // view and its host.
            Context applicationContext = appContext.getApplicationContext();
            synchronized (PoiJobIntentService.cancelLock) {
                PoiJobIntentService.cancelled = true;
            }
            // The cancelled flag is set first, and then an intent built by IntentFactory, with the
            // cancel_queued_intents action, is enqueued to PoiJobIntentService under a fixed job
            // id.
            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647,
                    IntentFactory.create(applicationContext, PoiJobIntentService.class,
                            "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.cancel_queued_intents"));
        }

        // Dropping the loader last means no further cursor is delivered to this fragment after its
        // view is gone.
        LoaderManager.getInstance(this).destroyLoader(CURSOR_LOADER_ALONG_ROUTE_ID);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null)
            enabled = SettingsPrefs.isUseMetric(context);
    }

    /**
     * True when SettingsPrefs reports metric units; it is written in onCreateView and onResume.
     */
    public boolean enabled;
}
