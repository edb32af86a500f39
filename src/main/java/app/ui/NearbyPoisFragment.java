/*
 * Lists points of interest of one category around a chosen point, and decodes each row's place
 * data and amenities for the list. onPlaceSelected stores the category and center, derives a
 * bounding box from a radius, and starts a content-provider query limited to 50 rows and filtered
 * by category and an optional subcategory. The inherited cursor, recyclerView and startLoader hold
 * the results, which getPlace and getAmenities read by position. Tearing down the view cancels
 * queued POI service work and the loader, and the metric setting is read again on resume.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.route.AppConfig;
import app.settings.SettingsPrefs;
import app.storage.GeoMath;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import androidx.core.app.JobIntentService;
import androidx.loader.app.LoaderManager;

public class NearbyPoisFragment extends CursorListFragment {
    /**
     * Category matched against _data23, set on each onPlaceSelected.
     */
    public int categoryId;
    /**
     * Center of the last search; its coordinates set the box and are sent as PARAM_LAT and
     * PARAM_LON.
     */
    public LatLng center;
    /**
     * Host activity, which must implement EmptyMarker.
     */
    public EmptyMarker listener;
    public final StyleSpan boldSpan = new StyleSpan(1);
    /**
     * Read from settings in onCreateView and again on each resume.
     */
    public boolean useMetric = false;

    /**
     * Builds a GeoPlace from row i, or returns null when there is no cursor or the index is
     * outside 0 to count-1. For rows whose _data23 equals 10000001 and whose _data3 is not empty,
     * the name becomes a formatted string resource with _data3 as its argument; other rows keep
     * the builder's name.
     */
    public static GeoPlace getPlace(NearbyPoisFragment nearbyPoisFragment, int i) {
        Cursor cursor = nearbyPoisFragment.cursor;
        if (cursor != null && i >= 0 && i < cursor.getCount() && cursor.moveToPosition(i)) {
            GeoPlace.Builder builder = new GeoPlace.Builder(cursor);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_data23")) == 10000001) {
                String string = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
                if (!TextUtils.isEmpty(string)) {
                    builder.name = nearbyPoisFragment.getString(2131953194, string);
                }
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Collects the amenity columns of row i into a PoiAmenities. Columns are matched by name, so
     * their order in the projection does not matter, and columns with other names are ignored.
     */
    public static PoiAmenities getAmenities(NearbyPoisFragment nearbyPoisFragment, int i) {
        Cursor cursor = nearbyPoisFragment.cursor;
        if (cursor != null && i >= 0 && i < cursor.getCount() && cursor.moveToPosition(i)) {
            // Created only on the first non-null amenity column, so a row with none of them yields
            // null rather than an empty object.
            PoiAmenities.Builder builder = null;
            for (int i2 = 0; i2 < cursor.getColumnCount(); i2++) {
                String columnName = cursor.getColumnName(i2);
                // A NumberFormatException skips just that column and the loop goes on. The builder
                // may already exist by then, so a row whose only amenity value is unparsable still
                // returns a PoiAmenities with that field left at its default.
                try {
                    switch (columnName) {
                        case "_data100":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                // Any non-null value other than the exact string "0" counts as
                                // true, so "1", "yes" and "" all set the flag.
                                builder.hasWifi = !"0".equals(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data101":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTSE = !"0".equals(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data102":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckScales = !"0".equals(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data103":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckRepairs = !"0".equals(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data104":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.hasTruckWash = !"0".equals(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data105":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                // Counts must be whole numbers: "12" gives 12, while "12.0" throws
                                // and is skipped.
                                builder.showerStalls = Integer.parseInt(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data106":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.parkingSpaces = Integer.parseInt(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data107":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.restaurants = cursor.getString(i2);
                                break;
                            }
                            break;
                        case "_data108":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                // Prices parse as doubles, so "3.459" becomes 3.459.
                                builder.gasPriceUnleaded = Double.parseDouble(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data109":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.gasPriceMidgrade = Double.parseDouble(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data110":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.gasPricePremium = Double.parseDouble(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data111":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.gasPriceDiesel = Double.parseDouble(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data200":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.surveyIsOpen = Integer.parseInt(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data201":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                // Parsed with Long.parseLong, so values beyond the int range are
                                // kept.
                                builder.surveyTimestamp = Long.parseLong(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data202":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.jsonPeriods = cursor.getString(i2);
                                break;
                            }
                            break;
                        case "_data203":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.jsonPreviousReports = cursor.getString(i2);
                                break;
                            }
                            break;
                        // Names are matched exactly, so _data106a and _data106b never fall into
                        // the _data106 case.
                        case "_data106a":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(i2));
                                break;
                            }
                            break;
                        case "_data106b":
                            if (!cursor.isNull(i2)) {
                                if (builder == null) {
                                    builder = new PoiAmenities.Builder();
                                }
                                builder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i2));
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (builder != null) {
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public final void onPlaceSelected(int i, Integer num, LatLng latLng, float f) {
        this.categoryId = i;
        this.center = latLng;
        // Loader 4 is destroyed first so the earlier query is discarded before a new one begins.
        LoaderManager.getInstance(this).destroyLoader(4);
        Context context = getContext();
        if (context == null) {
            return;
        }
        LatLng latLng2 = this.center;
        double d = latLng2.latitude;
        double d2 = latLng2.longitude;
        double[] dArr = new double[2];
        // The code reads index 0 of each result as latitude and index 1 as longitude. The point
        // computed for 45 degrees becomes the north-east corner and the one for 225 degrees the
        // south-west corner, so the box's corners lie at distance f from the center along its
        // diagonals.
        GeoMath.destination(d, d2, 45.0f, f, dArr);
        double[] dArr2 = new double[2];
        LatLng latLng3 = this.center;
        GeoMath.destination(latLng3.latitude, latLng3.longitude, 225.0f, f, dArr2);
        LatLon southWest = new LatLon(dArr2[0], dArr2[1]);
        LatLon northEast = new LatLon(dArr[0], dArr[1]);
        new LatLonBounds(southWest, northEast);
        // The query URI uses the in_bounds path and carries the box edges, a 50-row limit and the
        // center point as query parameters.
        Uri.Builder buildUpon = AppConfig.CONTENT_URI.buildUpon();
        buildUpon.appendPath("in_bounds");
        buildUpon.appendQueryParameter("PARAM_LIMIT", "50");
        buildUpon.appendQueryParameter("PARAM_NORTH", Double.toString(northEast.lat));
        buildUpon.appendQueryParameter("PARAM_EAST", Double.toString(northEast.lon));
        buildUpon.appendQueryParameter("PARAM_SOUTH", Double.toString(southWest.lat));
        buildUpon.appendQueryParameter("PARAM_WEST", Double.toString(southWest.lon));
        buildUpon.appendQueryParameter("PARAM_LAT", Double.toString(d));
        buildUpon.appendQueryParameter("PARAM_LON", Double.toString(d2));
        // Without a subcategory only the category is matched, so category 7 gives args {"7"}.
        // Subcategory 573 also accepts _data22 values 9900004 and 9900006. Any other subcategory
        // must equal _data22 exactly, so category 7 with subcategory 12 gives args {"7", "12"}.
        if (num == null) {
            startLoader(context, buildUpon.build(), "`_data23` = ?", new String[]{Integer.toString(this.categoryId)});
        } else if (573 == num.intValue()) {
            startLoader(context, buildUpon.build(), "`_data23` = ? AND (`_data22` = ? OR `_data22` = ? OR `_data22` = ?)", new String[]{Integer.toString(this.categoryId), Integer.toString(num.intValue()), Integer.toString(9900004), Integer.toString(9900006)});
        } else {
            startLoader(context, buildUpon.build(), "`_data23` = ? AND `_data22` = ?", new String[]{Integer.toString(this.categoryId), Integer.toString(num.intValue())});
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (EmptyMarker) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement NearbyPoisFragment.OnNearbyPoisListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        Context context = viewGroup.getContext();
        // recyclerView must have been set by the superclass's onCreateView; a null value throws
        // here at once.
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            throw new RuntimeException("onCreateView() not called yet");
        }
        recyclerView.setAdapter(new PoiListAdapter(this, context));
        this.useMetric = SettingsPrefs.isUseMetric(context);
        return onCreateView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            Object obj = PoiJobIntentService.listLock;
            Context applicationContext = context.getApplicationContext();
            synchronized (PoiJobIntentService.cancelLock) {
                PoiJobIntentService.cancelled = true;
            }
            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, new Intent(applicationContext, PoiJobIntentService.class).setAction( "com.albetia.smarttruckroute4.services.broadcast.pois_intent_service.action.cancel_queued_intents"));
        }
        LoaderManager.getInstance(this).destroyLoader(4);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            this.useMetric = SettingsPrefs.isUseMetric(context);
        }
    }
}
