/*
 * Exposes a SQLite store through Android's ContentProvider interface, routing each URI through
 * uriMatcher to a one-row position cache, per-region distance rows in tripstat_odo, the eld table,
 * pending reports and telemetry. Inserting a position fix compares it with the cached previous
 * fix, measures the distance between them and adds it to the matching region row and to a separate
 * "_TRIP" row. Eld inserts either extend the newest row or start a new one. The sync update posts
 * each region's unreported distance over HTTP and clears it when the reply's status is "200".
 * Writes that change rows notify a fixed ChangeUris URI, and query cursors register for that same
 * URI so observers refresh. Several branches reuse argument arrays held by TripStatDatabase, so
 * each fills them immediately before its own query.
 */
package com.albetia.route_lib;

import app.billing.HttpFetcher;

import app.route.ChangeUris;
import app.route.TripStatDatabase;

import app.chatbot.MapUtils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStatContentProvider extends ContentProvider {
    /**
     * Authority every URI must carry for uriMatcher to match it; it has to agree with the
     * authority under which the provider is declared.
     */
    private static final String PROVIDER_NAME =
            "com.albetia.smarttruckroute4.route_lib.provider.tripstats";

    /**
     * Query-parameter names read from incoming URIs; PARAM_REGION and PARAM_COUNTRY must both be
     * given for a region lookup, otherwise the "_TRIP" row is used.
     */
    private static final String PARAM_REGION = "PARAM_REGION";
    private static final String PARAM_COUNTRY = "PARAM_COUNTRY";
    private static final String PARAM_LIMIT = "PARAM_LIMIT";
    private static final String PARAM_NOW = "PARAM_NOW";
    private static final String PARAM_PREVIOUSLY_OFF = "PARAM_PREVIOUSLY_OFF";
    private static final String PARAM_SERIAL = "PARAM_SERIAL";
    /**
     * Path segments appended to the authority; the upper-case ones are literal segments under
     * tripstat that select an operation rather than a row.
     */
    private static final String PATH_TRIPSTAT = "tripstat";
    private static final String PATH_PENDING_REPORTS = "pending_reports";
    private static final String PATH_ELD = "eld";
    private static final String PATH_RESET = "RESET";
    private static final String PATH_RESTORE = "RESTORE";
    private static final String PATH_QUERY_DISTANCE = "PATH_QUERY_DISTANCE";
    private static final String PATH_QUERY_ALL_DISTANCES = "PATH_QUERY_ALL_DISTANCES";
    private static final String PATH_QUERY_ALL_REGION_DISTANCES = "PATH_QUERY_ALL_REGION_DISTANCES";
    private static final String PATH_UPDATE_SYNC = "PATH_UPDATE_SYNC";
    private static final String PATH_TELEMETRY = "telemetry";

    /**
     * Public so other code can classify URIs with the same table; filled once in the static block
     * below.
     */
    public static final UriMatcher uriMatcher;

    /**
     * Match codes returned by uriMatcher; each public method handles only a subset and throws
     * IllegalArgumentException for the rest, and getType maps only the ALL_ and SINGLE_ codes.
     */
    private static final int ALL_TRIPSTAT = 1;
    private static final int SINGLE_TRIPSTAT = 2;
    private static final int RESET_TRIPSTAT = 3;
    private static final int QUERY_TRIPSTAT_DISTANCE = 4;
    private static final int QUERY_ALL_REGION_DISTANCES = 5;
    private static final int UPDATE_PENDING_REPORTS_ALL = 6;
    private static final int ALL_PENDING_REPORTS = 7;
    private static final int SINGLE_PENDING_REPORTS = 8;
    private static final int ALL_ELD = 9;
    private static final int SINGLE_ELD = 10;
    private static final int RESTORE_TRIPSTAT = 11;
    private static final int QUERY_TRIPSTAT_ALL_DISTANCES = 12;
    private static final int ALL_TELEMETRY = 13;
    private static final int SINGLE_TELEMETRY = 14;

    static {
        // NO_MATCH makes unregistered URIs return -1, which falls to the default branch of every
        // switch. "#" matches only numeric segments, so tripstat/RESET and the other literal
        // segments never collide with tripstat/<id>.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT, ALL_TRIPSTAT);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/#", SINGLE_TRIPSTAT);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_RESET, RESET_TRIPSTAT);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_QUERY_DISTANCE, QUERY_TRIPSTAT_DISTANCE);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_QUERY_ALL_REGION_DISTANCES, QUERY_ALL_REGION_DISTANCES);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_UPDATE_SYNC, UPDATE_PENDING_REPORTS_ALL);
        uriMatcher.addURI(PROVIDER_NAME, PATH_PENDING_REPORTS, ALL_PENDING_REPORTS);
        uriMatcher.addURI(PROVIDER_NAME, PATH_PENDING_REPORTS + "/#", SINGLE_PENDING_REPORTS);
        uriMatcher.addURI(PROVIDER_NAME, PATH_ELD, ALL_ELD);
        uriMatcher.addURI(PROVIDER_NAME, PATH_ELD + "/#", SINGLE_ELD);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_RESTORE, RESTORE_TRIPSTAT);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TRIPSTAT + "/" + PATH_QUERY_ALL_DISTANCES, QUERY_TRIPSTAT_ALL_DISTANCES);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TELEMETRY, ALL_TELEMETRY);
        uriMatcher.addURI(PROVIDER_NAME, PATH_TELEMETRY + "/#", SINGLE_TELEMETRY);
    }

    /**
     * Created in onCreate and shared by all calls; besides the connection it supplies pairArgs,
     * singleArgs and distanceResult, arrays that the branches below overwrite before each use.
     */
    public TripStatDatabase database;

    @Override
    public final boolean onCreate() {
        final Context context = getContext();
        // Without a context no database can be opened, and returning false tells the platform the
        // provider did not start.
        if (context == null) return false;
        database = new TripStatDatabase(context);
        return true;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        // Only the tripstat, telemetry, pending_reports and eld collection URIs are accepted. The
        // id appended to the returned URI is -1 when an entry was rejected, and some eld paths
        // return the id of an existing row instead of a new one.
        final int matcherMatch = uriMatcher.match(uri);

        long result;
        final Uri changeUri;

        switch (matcherMatch) {
            case ALL_TRIPSTAT: {
                changeUri = ChangeUris.TRIPSTATS_URI;

                // When this parameter is "1", distance still goes into _data7 but not into _data6,
                // the column the sync path later reports and clears.
                final boolean disableDelta = "1".equals(uri.getQueryParameter("PARAM_DISABLE_DELTA"));
                final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                final String[] pairArgs = database.pairArgs;

                final Double valueLat = contentValues.getAsDouble("_data1");
                final Double valueLon = contentValues.getAsDouble("_data2");
                final Double valueSpeed = contentValues.getAsDouble("_data4");
                final Long valueTimestamp = contentValues.getAsLong("_data5");
                final String valueRegion = contentValues.getAsString("_data10");
                final String valueCountry = contentValues.getAsString("_data12");

                // A fix needs position, time, region and country; speed may be absent. A rejected
                // fix leaves the cache untouched.
                if (valueLat == null || valueLon == null || valueTimestamp == null
                        || TextUtils.isEmpty(valueRegion) || TextUtils.isEmpty(valueCountry)) {
                    result = -1;
                    break;
                }

                // The row id always comes from the database, never from the caller.
                contentValues.remove("_id");

                // tripstat_cache holds at most the previous fix: every write below either finds it
                // empty or deletes it first.
                final Cursor cacheCursor = databaseWritable.query("tripstat_cache", null, null, null, null, null, null, null);
                if (cacheCursor == null) {
                    result = -1;
                    break;
                }

                // The cache replacement and both odometer updates commit together. Every break out
                // of the label still reaches setTransactionSuccessful, while an exception skips it
                // and rolls everything back.
                databaseWritable.beginTransaction();
                try {
                    label: {
                        // First fix, or first after the cache was cleared: it only becomes the
                        // anchor and adds no distance.
                        if (!MapUtils.moveToFirstSafely(cacheCursor)) {
                            result = databaseWritable.insert("tripstat_cache", null, contentValues);
                            break label;
                        }

                        final double cacheLat = cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_data1"));
                        final double cacheLon = cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_data2"));
                        final Double cacheSpeed = cacheCursor.isNull(cacheCursor.getColumnIndexOrThrow("_data4")) ? null :
                                cacheCursor.getDouble(cacheCursor.getColumnIndexOrThrow("_data4"));
                        final long cacheTimestamp = cacheCursor.getLong(cacheCursor.getColumnIndexOrThrow("_data5"));
                        final String cacheRegion = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_data10"));
                        final String cacheCountry = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("_data12"));

                        // The speed formula below divides this by 1000, treating _data5 as
                        // milliseconds.
                        final long elapsed = valueTimestamp - cacheTimestamp;
                        // Out-of-order or duplicate timestamps are rejected, and the cached fix
                        // stays as the anchor.
                        if (elapsed <= 0L) {
                            result = -1;
                            break label;
                        }

                        if (elapsed > TripStatDatabase.CACHE_EXPIRY) {
                            //last fix too old: restart from this one
                            databaseWritable.delete("tripstat_cache", "1", null);
                            result = databaseWritable.insert("tripstat_cache", null, contentValues);
                            break label;
                        }

                        // The fix is skipped only when neither it nor the cached fix reports a
                        // positive speed; the cached fix stays as the anchor, so distance is later
                        // measured from it. Example: cached speed 0.0 and new speed null gives -1;
                        // cached 12.5 and new 0.0 goes on.
                        if (valueSpeed == null || !(valueSpeed > 0.0)) {
                            if (cacheSpeed == null) {
                                result = -1;
                                break label;
                            }
                            if (!(cacheSpeed > 0.0)) {
                                result = -1;
                                break label;
                            }
                        }

                        // distanceBetween puts the distance in metres at index 0 and bearings
                        // after it; only index 0 is used.
                        final float[] distance = new float[3];
                        Location.distanceBetween(cacheLat, cacheLon, valueLat, valueLon, distance);
                        // Example: 300 m over an elapsed 10000 gives 300 / 10.0 = 30 m/s and is
                        // counted; 600 m over the same time gives 60 m/s and is not.
                        final double speed = distance[0] / (elapsed / 1000.0);

                        // The new fix replaces the cache before the plausibility test, so after a
                        // skipped jump the next fix is measured from this one rather than from the
                        // older anchor.
                        databaseWritable.delete("tripstat_cache", "1", null);
                        result = databaseWritable.insert("tripstat_cache", null, contentValues);

                        //implausible jumps (over 45 m/s) are not counted
                        if (!(speed <= 45.0)) {
                            // The negated test also skips a NaN speed. result already holds the
                            // cache insert id, so the call still reports success and notifies.
                            break label;
                        }

                        // The distance is credited to the region and country of the cached fix,
                        // where the segment started. Example: cache in region A and new fix in
                        // region B adds the whole segment to A's row.
                        pairArgs[0] = cacheRegion;
                        pairArgs[1] = cacheCountry;
                        // Only the first matching row is read and updated, so one row per region
                        // and country pair is expected.
                        final Cursor regionCursor = databaseWritable.query("tripstat_odo",
                                new String[]{"_id", "_data7", "_data6"},
                                "`_data10` = ? AND `_data12` = ?", pairArgs, null, null, null);

                        final String[] singleArgs = database.singleArgs;
                        if (regionCursor != null) {
                            try {
                                if (MapUtils.moveToFirstSafely(regionCursor)) {
                                    singleArgs[0] = regionCursor.getString(regionCursor.getColumnIndexOrThrow("_id"));
                                    final double odometer = regionCursor.getDouble(regionCursor.getColumnIndexOrThrow("_data7"));
                                    final double pending = regionCursor.getDouble(regionCursor.getColumnIndexOrThrow("_data6"));

                                    // Adds the segment to _data7, and to _data6 unless the flag is
                                    // set, and stamps _data5 with the new fix's time.
                                    final ContentValues odoValues = new ContentValues(3);
                                    odoValues.put("_data7", odometer + distance[0]);
                                    if (!disableDelta) {
                                        odoValues.put("_data6", pending + distance[0]);
                                    }
                                    odoValues.put("_data5", valueTimestamp);
                                    databaseWritable.update("tripstat_odo", odoValues, "`_id` = ?", singleArgs);
                                } else {
                                    // The first counted segment for a region creates its row with
                                    // both counters starting from it; _data6 starts at 0.0 when
                                    // the flag is set.
                                    final ContentValues odoValues = new ContentValues(5);
                                    odoValues.put("_data10", pairArgs[0]);
                                    odoValues.put("_data12", pairArgs[1]);
                                    odoValues.put("_data7", (double) distance[0]);
                                    odoValues.put("_data6", disableDelta ? 0.0 : distance[0]);
                                    odoValues.put("_data5", valueTimestamp);
                                    databaseWritable.insert("tripstat_odo", null, odoValues);
                                }
                            } finally {
                                regionCursor.close();
                            }
                        }

                        //trip odometer row
                        pairArgs[0] = "_TRIP";
                        pairArgs[1] = "_TRIP";
                        // The "_TRIP" row accumulates every counted segment regardless of region;
                        // this path never adds to its _data6, which starts at 0.0.
                        final Cursor tripCursor = databaseWritable.query("tripstat_odo",
                                new String[]{"_id", "_data7"},
                                "`_data10` = ? AND `_data12` = ?", pairArgs, null, null, null);
                        // A null cursor skips only the trip row; the region update above still
                        // commits.
                        if (tripCursor == null) {
                            break label;
                        }

                        try {
                            if (MapUtils.moveToFirstSafely(tripCursor)) {
                                singleArgs[0] = tripCursor.getString(tripCursor.getColumnIndexOrThrow("_id"));
                                final double odometer = tripCursor.getDouble(tripCursor.getColumnIndexOrThrow("_data7"));

                                final ContentValues odoValues = new ContentValues(2);
                                odoValues.put("_data7", odometer + distance[0]);
                                odoValues.put("_data5", valueTimestamp);
                                databaseWritable.update("tripstat_odo", odoValues, "`_id` = ?", singleArgs);
                            } else {
                                final ContentValues odoValues = new ContentValues(5);
                                odoValues.put("_data10", pairArgs[0]);
                                odoValues.put("_data12", pairArgs[1]);
                                odoValues.put("_data7", (double) distance[0]);
                                odoValues.put("_data6", 0.0);
                                odoValues.put("_data5", valueTimestamp);
                                databaseWritable.insert("tripstat_odo", null, odoValues);
                            }
                        } finally {
                            tripCursor.close();
                        }
                    }
                    databaseWritable.setTransactionSuccessful();
                } finally {
                    databaseWritable.endTransaction();
                    // The cache cursor is closed only after the transaction ends, on every path
                    // through it.
                    cacheCursor.close();
                }
                break;
            }
            case ALL_TELEMETRY: {
                changeUri = ChangeUris.TELEMETRY_URI;
                final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                // Telemetry rows are stored as given apart from the id, with no field checks.
                contentValues.remove("_id");
                result = databaseWritable.insert("telemetry", null, contentValues);
                break;
            }
            case ALL_PENDING_REPORTS: {
                changeUri = ChangeUris.REPORTS_URI;
                // _data13 is stamped with the insert time; the single-report update removes it
                // from its values, so it keeps this value. CONFLICT_REPLACE deletes any row that
                // violates a unique constraint with these values and inserts the new one.
                contentValues.put("_data13", System.currentTimeMillis());
                result = database.getWritableDatabase().insertWithOnConflict("pending_reports", null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case ALL_ELD: {
                changeUri = ChangeUris.ELD_URI;

                final String[] singleArgs = database.singleArgs;
                // Only the timestamp is required; position, region, country, _data23 and _data24
                // may each be null and choose the branch below.
                final Long valueTimestamp = contentValues.getAsLong("_data5");

                if (valueTimestamp == null) {
                    result = -1;
                    break;
                }

                final Double valueLat = contentValues.getAsDouble("_data1");
                final Double valueLon = contentValues.getAsDouble("_data2");
                final String valueRegion = contentValues.getAsString("_data10");
                final String valueCountry = contentValues.getAsString("_data12");
                final String valueStatus = contentValues.getAsString("_data23");
                final String valueTag = contentValues.getAsString("_data24");

                // _data8 starts equal to _data5 and is pushed forward by later entries that extend
                // this row; the ordering check below compares against it.
                contentValues.put("_data8", valueTimestamp);

                // Callers cannot set _id, _data7 or _data25; _data7 is only accumulated on
                // existing rows below.
                contentValues.remove("_id");
                contentValues.remove("_data7");
                contentValues.remove("_data25");

                final ContentValues databaseValues;
                final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                // Only the row with the greatest _data5 is a candidate for extending.
                final Cursor lastCursor = databaseWritable.query("eld", null, null, null, null, null, "_data5 DESC", "1");
                try {
                    label: {
                        // Empty table: the first entry is stored as given.
                        if (!MapUtils.moveToFirstSafely(lastCursor)) {
                            result = databaseWritable.insert("eld", null, contentValues);
                            break label;
                        }

                        final int lastCursorLat = lastCursor.getColumnIndexOrThrow("_data1");
                        final int lastCursorLon = lastCursor.getColumnIndexOrThrow("_data2");
                        final int lastCursorRegion = lastCursor.getColumnIndexOrThrow("_data10");
                        final int lastCursorCountry = lastCursor.getColumnIndexOrThrow("_data12");
                        final int lastCursorStatus = lastCursor.getColumnIndexOrThrow("_data23");

                        // singleArgs[0] keeps the last row's id for the updates below and is
                        // parsed back as the result whenever that row is reused.
                        singleArgs[0] = lastCursor.getString(lastCursor.getColumnIndexOrThrow("_id"));

                        final Double lastLat = lastCursor.isNull(lastCursorLat) ? null :
                                lastCursor.getDouble(lastCursorLat);

                        final Double lastLon = lastCursor.isNull(lastCursorLon) ? null :
                                lastCursor.getDouble(lastCursorLon);

                        final String lastRegion = lastCursor.isNull(lastCursorRegion) ? null :
                                lastCursor.getString(lastCursorRegion);

                        final String lastCountry = lastCursor.isNull(lastCursorCountry) ? null :
                                lastCursor.getString(lastCursorCountry);

                        final String lastStatus = lastCursor.isNull(lastCursorStatus) ? null :
                                lastCursor.getString(lastCursorStatus);

                        //previous insert log timestamp
                        final long lastTimestamp = lastCursor.getLong(lastCursor.getColumnIndexOrThrow("_data8"));

                        // Equal times are rejected too. Example: last _data8 of 1000 and a new
                        // timestamp of 1000 gives -1; 1001 goes on.
                        if (valueTimestamp <= lastTimestamp) {
                            //if this log is older than prior
                            result = -1;
                            break label;
                        }

                        // Both positions known and no tag extends the last row's distance; a new
                        // position without a previous one, or with a tag, adds a row; an entry
                        // without a position either reuses the last row or copies its position
                        // into a new one.
                        if (valueLat != null && valueLon != null) {
                            if (lastLat != null && lastLon != null && valueTag == null) {

                                // The straight-line metres from the last row's position are added
                                // to its _data7, and its position and _data8 move to the new
                                // entry's values.
                                Location.distanceBetween(lastLat, lastLon, valueLat, valueLon, database.distanceResult);

                                databaseValues = new ContentValues(3);
                                databaseValues.put("_data1", valueLat);
                                databaseValues.put("_data2", valueLon);
                                databaseValues.put("_data7", lastCursor.getDouble(lastCursor.getColumnIndexOrThrow("_data7")) + database.distanceResult[0]);
                                databaseValues.put("_data8", valueTimestamp);

                                // Exactly one row must change, otherwise the entry is rejected; no
                                // transaction wraps this branch, so nothing written earlier is
                                // undone.
                                if (databaseWritable.update("eld", databaseValues, "`_id` = ?", singleArgs) != 1) {
                                    result = -1;
                                    break label;
                                }

                                // Same region, country and status merges the entry into the last
                                // row and returns its id. Any difference inserts a new row, after
                                // the segment has already been credited to the last one. Example:
                                // status "1" then "1" in one region returns the old id; "1" then
                                // "3" inserts.
                                if (TextUtils.equals(valueRegion, lastRegion) && TextUtils.equals(valueCountry, lastCountry) &&
                                        TextUtils.equals(valueStatus, lastStatus)) {
                                    result = Long.parseLong(singleArgs[0]);
                                } else {
                                    result = databaseWritable.insert("eld", null, contentValues);
                                }
                            } else {
                                // Tagged entries leave the last row's _data8 unchanged.
                                if (valueTag == null) {
                                    databaseValues = new ContentValues(1);
                                    databaseValues.put("_data8", valueTimestamp);

                                    if (databaseWritable.update("eld", databaseValues, "`_id` = ?", singleArgs) != 1) {
                                        result = -1;
                                        break label;
                                    }
                                }

                                // The new row keeps the incoming position; its _data7 is not set
                                // here.
                                result = databaseWritable.insert("eld", null, contentValues);
                            }
                        } else {
                            // The entry has no position.
                            if (valueTag == null) {
                                databaseValues = new ContentValues(1);
                                databaseValues.put("_data8", valueTimestamp);

                                if (databaseWritable.update("eld", databaseValues, "`_id` = ?", singleArgs) != 1) {
                                    result = -1;
                                    break label;
                                }
                            }

                            if (TextUtils.equals(valueStatus, lastStatus) && valueTag == null) {
                                //keep previous insert if same status
                                result = Long.parseLong(singleArgs[0]);
                            } else if (lastLat != null && lastLon != null) {
                                // A tagged entry is folded into the last row only when its status
                                // matches and is not "2". A tagged entry with status "2", or with
                                // a changed status, becomes a new row.
                                if (valueTag != null && (TextUtils.equals(valueStatus, lastStatus) && !TextUtils.equals(valueStatus, Integer.toString(2)))) {
                                    result = Long.parseLong(singleArgs[0]);
                                } else {
                                    //reuse the previous position
                                    contentValues.put("_data1", lastLat);
                                    contentValues.put("_data2", lastLon);

                                    // Region and country are copied only when the last row has
                                    // them; otherwise the incoming ones stay.
                                    if (lastRegion != null) {
                                        contentValues.put("_data10", lastRegion);
                                    }

                                    if (lastCountry != null) {
                                        contentValues.put("_data12", lastCountry);
                                    }

                                    result = databaseWritable.insert("eld", null, contentValues);
                                }
                            } else {
                                // Neither entry has a position, so the new row is stored without
                                // one.
                                result = databaseWritable.insert("eld", null, contentValues);
                            }
                        }
                    }
                } finally {
                    // Closed on every path, the rejections included.
                    lastCursor.close();
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported insert for: " + uri);
            }
        }

        // Only accepted writes notify; returning the id of a reused eld row counts as accepted.
        if (result != -1) {
            final Context context = getContext();
            if (context != null && changeUri != null) context.getContentResolver().notifyChange(changeUri, null);
        }

        // Example: the eld URI with a result of 17 comes back with /17 appended, and a rejection
        // comes back with /-1.
        return ContentUris.withAppendedId(uri, result);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // Only the matches below are readable; the SINGLE_ paths and the plain tripstat collection
        // throw.
        final int matcherMatch = uriMatcher.match(uri);

        final String limit;

        final Cursor cursor;
        final Uri changeUri;

        switch (matcherMatch) {
            case QUERY_TRIPSTAT_DISTANCE: {
                final String databaseRegion, databaseCountry;
                databaseRegion = uri.getQueryParameter(PARAM_REGION);
                databaseCountry = uri.getQueryParameter(PARAM_COUNTRY);

                // If either parameter is missing, the "_TRIP" row is queried instead of a partial
                // match.
                if (databaseRegion != null && databaseCountry != null) {
                    cursor = database.queryDistance(databaseRegion, databaseCountry);
                } else {
                    cursor = database.queryDistance("_TRIP", "_TRIP");
                }
                changeUri = ChangeUris.TRIPSTATS_URI;
                break;
            }
            case QUERY_ALL_REGION_DISTANCES: {
                // Builds an in-memory cursor holding copies of the values; these three columns are
                // also the projection used against tripstat_odo.
                final String[] columns = {"_data7", "_data10", "_data12"};
                final MatrixCursor distancesCursor = new MatrixCursor(columns, 1);
                // A new array here, unlike the shared singleArgs the write paths use.
                final String[] singleArgs = new String[1];
                singleArgs[0] = "_TRIP";

                final SQLiteDatabase databaseReadable = database.getReadableDatabase();

                // SQL "IS NOT" treats NULL as an ordinary value, so rows with a NULL _data10 are
                // included; only "_TRIP" rows are excluded.
                final Cursor regionCursor = databaseReadable.query("tripstat_odo", columns, "`_data10` IS NOT ?",
                        singleArgs, null, null, "_data10 ASC", null);
                try {
                    if (MapUtils.moveToFirstSafely(regionCursor)) {
                        do {
                            distancesCursor.newRow()
                                    .add(Double.valueOf(regionCursor.getDouble(regionCursor.getColumnIndexOrThrow("_data7"))))
                                    .add(regionCursor.getString(regionCursor.getColumnIndexOrThrow("_data10")))
                                    .add(regionCursor.getString(regionCursor.getColumnIndexOrThrow("_data12")));
                        } while (regionCursor.moveToNext());
                    }
                } finally {
                    regionCursor.close();
                }

                // The final row sums the same set of rows and is marked by "_REGION_TOTAL" in both
                // text columns. Example: regions A 100.0 and B 50.0 give rows (100.0, A), (50.0,
                // B), then (150.0, _REGION_TOTAL).
                final Cursor totalCursor = databaseReadable.rawQuery(
                        "SELECT SUM(`_data7`) AS `_data7` FROM `tripstat_odo` WHERE `_data10` IS NOT ?", singleArgs);
                try {
                    if (MapUtils.moveToFirstSafely(totalCursor)) {
                        distancesCursor.newRow()
                                .add(Double.valueOf(totalCursor.getDouble(totalCursor.getColumnIndexOrThrow("_data7"))))
                                .add("_REGION_TOTAL").add("_REGION_TOTAL");
                    }
                } finally {
                    totalCursor.close();
                }

                changeUri = ChangeUris.TRIPSTATS_URI;
                cursor = distancesCursor;
                break;
            }
            case ALL_PENDING_REPORTS: {
                changeUri = ChangeUris.REPORTS_URI;

                final SQLiteDatabase databaseReadable;

                // PARAM_LIMIT is passed through as the SQL LIMIT text; when absent the limit is
                // null and every matching row comes back.
                limit = uri.getQueryParameter(PARAM_LIMIT);
                databaseReadable = database.getReadableDatabase();

                // Projection, selection and sort order come straight from the caller.
                cursor = databaseReadable.query("pending_reports", projection, selection, selectionArgs, null, null, sortOrder, limit);

                break;
            }
            case ALL_ELD: {
                changeUri = ChangeUris.ELD_URI;

                final SQLiteDatabase databaseReadable;

                limit = uri.getQueryParameter(PARAM_LIMIT);
                databaseReadable = database.getReadableDatabase();

                cursor = databaseReadable.query("eld", projection, selection, selectionArgs, null, null, sortOrder, limit);
                break;
            }
            case QUERY_TRIPSTAT_ALL_DISTANCES: {
                changeUri = ChangeUris.TRIPSTATS_URI;

                final SQLiteDatabase databaseReadable;

                databaseReadable = database.getReadableDatabase();

                // Unlike the region-distance path this includes the "_TRIP" row and _data5, and
                // ignores the caller's projection and selection.
                cursor = databaseReadable.query("tripstat_odo", new String[]{"_data7", "_data10", "_data12", "_data5"}, null, null, null, null, "_data10 ASC", null);

                break;
            }
            case ALL_TELEMETRY: {
                changeUri = ChangeUris.TELEMETRY_URI;
                limit = uri.getQueryParameter(PARAM_LIMIT);
                cursor = database.getReadableDatabase().query("telemetry", projection, selection, selectionArgs, null, null, sortOrder, limit);
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported query for: " + uri);
            }
        }

        // Registering for the same URI that the writes notify lets holders of this cursor see
        // later inserts, updates and deletes.
        final Context context = getContext();
        if (context != null && changeUri != null)
            cursor.setNotificationUri(context.getContentResolver(), changeUri);
        return cursor;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only four matches can delete, and only telemetry honours the caller's selection.
        final int matcherMatch = uriMatcher.match(uri);

        final int result;
        final Uri changeUri;

        switch (matcherMatch) {
            // Clears every region row and the cached fix but keeps "_TRIP", whose counters are
            // zeroed through the RESET update instead. The result is the sum of both delete
            // counts.
            case ALL_TRIPSTAT: {
                final String[] singleArgs = database.singleArgs;
                final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                try {
                    //keep the trip odometer row
                    singleArgs[0] = "_TRIP";
                    databaseWritable.beginTransaction();
                    // Both deletes share one transaction, so either both take effect or neither
                    // does.
                    result = databaseWritable.delete("tripstat_odo", "`_data10` IS NOT ?", singleArgs) +
                            databaseWritable.delete("tripstat_cache", "1", null);
                    databaseWritable.setTransactionSuccessful();
                } finally {
                    databaseWritable.endTransaction();
                }
                changeUri = ChangeUris.TRIPSTATS_URI;
                break;
            }
            case ALL_TELEMETRY: {
                changeUri = ChangeUris.TELEMETRY_URI;
                result = database.getWritableDatabase().delete("telemetry", selection, selectionArgs);
                break;
            }
            case SINGLE_PENDING_REPORTS: {
                changeUri = ChangeUris.REPORTS_URI;
                try {
                    // The id segment is parsed and re-rendered, so /007 matches id 7; a missing or
                    // non-numeric segment becomes IllegalArgumentException, as for an unmatched
                    // URI.
                    result = database.getWritableDatabase().delete("pending_reports", "`_id` = ?",
                            new String[]{Long.toString(Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment())))});
                } catch (NumberFormatException | NullPointerException e) {
                    throw new IllegalArgumentException("unsupported delete for: " + uri);
                }
                break;
            }
            case ALL_ELD: {
                changeUri = ChangeUris.ELD_URI;
                // Deletes every eld row; the selection and its arguments are ignored.
                result = database.getWritableDatabase().delete("eld", "1", null);
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported delete for: " + uri);
            }
        }

        // A delete that removes nothing sends no notification.
        if (result > 0) {
            final Context context = getContext();
            if (context != null && changeUri != null)
                context.getContentResolver().notifyChange(changeUri, null);
        }

        return result;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection,
                            String[] selectionArgs) {
        final int matcherMatch = uriMatcher.match(uri);

        // Starts at 0 so branches that touch no row, such as a null cursor on restore, send no
        // notification; the sync path adds one per updated row.
        int result = 0;
        final Uri changeUri;

        switch (matcherMatch) {
            case RESTORE_TRIPSTAT: {
                // Restores a distance for the region and country given in contentValues: it is
                // added to an existing row or inserted as a new one.
                final String[] pairArgs = database.pairArgs;
                pairArgs[0] = contentValues.getAsString("_data10");
                pairArgs[1] = contentValues.getAsString("_data12");

                // The projection makes column 0 the id and column 1 _data7, which the positional
                // reads below rely on.
                final Cursor odoCursor = database.getReadableDatabase().query("tripstat_odo", new String[]{"_id", "_data7"},
                        "`_data10` = ? AND `_data12` = ?", database.pairArgs, null, null, null, null);
                if (odoCursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafely(odoCursor)) {
                            final ContentValues odoValues = new ContentValues(1);
                            // Example: a stored 1200.0 plus a restored 300.0 leaves 1500.0. When a
                            // row exists and contentValues has no _data7, doubleValue throws
                            // NullPointerException.
                            odoValues.put("_data7", contentValues.getAsDouble("_data7").doubleValue() + odoCursor.getDouble(1));
                            result = database.getWritableDatabase().update("tripstat_odo", odoValues, "`_id` = ?",
                                    new String[]{Long.toString(odoCursor.getLong(0))});
                        } else {
                            final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                            contentValues.remove("_id");
                            contentValues.remove("_data25");
                            // A new row takes the remaining values as given, including any _data6;
                            // a failed insert reports 0 rows and sends no notification.
                            result = databaseWritable.insert("tripstat_odo", null, contentValues) == -1L ? 0 : 1;
                        }
                    } finally {
                        odoCursor.close();
                    }
                }
                changeUri = ChangeUris.TRIPSTATS_URI;
                break;
            }
            case RESET_TRIPSTAT: {
                // Zeroes only the "_TRIP" row and clears its _data25; region rows keep their
                // totals.
                final ContentValues odoValues = new ContentValues(2);
                odoValues.put("_data7", 0.0);
                odoValues.put("_data6", 0.0);
                odoValues.put("_data5", System.currentTimeMillis());
                odoValues.putNull("_data25");

                final String[] pairArgs = database.pairArgs;
                pairArgs[0] = "_TRIP";
                pairArgs[1] = "_TRIP";
                result = database.getWritableDatabase().update("tripstat_odo", odoValues, "`_data10` = ? AND `_data12` = ?", pairArgs);
                changeUri = ChangeUris.TRIPSTATS_URI;
                break;
            }
            case SINGLE_PENDING_REPORTS: {
                // A missing or non-numeric id throws NullPointerException or NumberFormatException
                // here, not wrapped as in delete.
                final long id = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                // Keeps the insert-time stamp set by insert from being overwritten.
                contentValues.remove("_data13");
                result = database.getWritableDatabase().update("pending_reports", contentValues, "`_id` = ?",
                        new String[]{Long.toString(id)});
                changeUri = ChangeUris.REPORTS_URI;
                break;
            }
            case ALL_TELEMETRY: {
                changeUri = ChangeUris.TELEMETRY_URI;
                // The caller's values and selection pass through unchanged.
                result = database.getWritableDatabase().update("telemetry", contentValues, selection, selectionArgs);
                break;
            }
            // Sends each region's pending _data6 distance to the report endpoints and clears it on
            // an accepted reply. PARAM_SERIAL goes out as the Serial parameter, and PARAM_NOW set
            // to "1" sends every pending row regardless of its last attempt.
            case UPDATE_PENDING_REPORTS_ALL: {
                final String serial = uri.getQueryParameter(PARAM_SERIAL);
                final boolean syncNow = "1".equals(uri.getQueryParameter(PARAM_NOW));
                final boolean previouslyOff = "1".equals(uri.getQueryParameter(PARAM_PREVIOUSLY_OFF));
                final String[] singleArgs = database.singleArgs;
                final SQLiteDatabase databaseWritable = database.getWritableDatabase();
                // The HTTP requests run inside this transaction, so all row stamps commit together
                // once the loop finishes.
                try {
                    databaseWritable.beginTransaction();
                    //regions with distance not yet reported
                    final Cursor odoCursor = databaseWritable.query("tripstat_odo",
                            new String[]{"_id", "_data10", "_data6", "_data5", "_data25"}, "`_data6` > 0.0",
                            null, null, null, null, null);
                    try {
                        if (MapUtils.moveToFirstSafely(odoCursor)) {
                            final int odoCursorId = odoCursor.getColumnIndexOrThrow("_id");
                            final int odoCursorRegion = odoCursor.getColumnIndexOrThrow("_data10");
                            final int odoCursorPending = odoCursor.getColumnIndexOrThrow("_data6");
                            final int odoCursorTimestamp = odoCursor.getColumnIndexOrThrow("_data5");
                            final int odoCursorLastSync = odoCursor.getColumnIndexOrThrow("_data25");

                            do {
                                if (syncNow || odoCursor.isNull(odoCursorLastSync)
                                        || odoCursor.getLong(odoCursorLastSync) + TripStatDatabase.SYNC_INTERVAL
                                        <= System.currentTimeMillis()) {
                                    // A new fetcher per row, with two endpoints and POST; the
                                    // row's _data5, region and _data6 go out as Date, State and
                                    // Meters.
                                    final HttpFetcher fetcher = new HttpFetcher();
                                    fetcher.addUrl("https://reports.example/scripts/ifta_report.php");
                                    fetcher.addUrl("https://reports-backup.example/scripts/ifta_report.php");
                                    fetcher.usePost = true;
                                    fetcher.connectTimeout = 5000;
                                    fetcher.readTimeout = 60000;
                                    fetcher.doInput = true;
                                    fetcher.retryCount = 3;
                                    fetcher.addParam("Action", "CheckDeviceSerial&SubmitInfo");
                                    fetcher.addParam("Date", odoCursor.getString(odoCursorTimestamp));
                                    fetcher.addParam("Serial", serial);
                                    fetcher.addParam("State", odoCursor.getString(odoCursorRegion));
                                    fetcher.addParam("Meters", odoCursor.getString(odoCursorPending));
                                    fetcher.addParam("FuelPurchased", "0");
                                    fetcher.addParam("FuelCost", "0");
                                    fetcher.addParam("PreviouslyOff", previouslyOff ? "true" : "false");

                                    // LocationPos and LocationTime are added only when a last
                                    // location is known.
                                    final Location location = Application.getLastLocation();
                                    if (location != null) {
                                        fetcher.addParam("LocationPos",
                                                new LatLon(location.getLatitude(), location.getLongitude()).toString());
                                        fetcher.addParam("LocationTime", Long.toString(location.getTime()));
                                    }

                                    final ContentValues odoValues = new ContentValues();
                                    // _data6 is cleared only when execute returns true and the
                                    // JSON reply's "status" is the string "200"; otherwise the
                                    // distance stays pending for the next attempt.
                                    if (fetcher.execute()) {
                                        try {
                                            if ("200".equals(new JSONObject(fetcher.getResponseBody()).getString("status"))) {
                                                odoValues.put("_data6", 0.0);
                                            }
                                        } catch (JSONException | NumberFormatException e) {
                                            //unreadable reply: distance stays pending
                                        }
                                    }
                                    // Every attempt is stamped, accepted or not, so a row that was
                                    // not accepted waits a full SYNC_INTERVAL unless PARAM_NOW is
                                    // "1".
                                    odoValues.put("_data25", System.currentTimeMillis());
                                    singleArgs[0] = odoCursor.getString(odoCursorId);
                                    // Each row adds at most one; any non-zero total triggers the
                                    // change notification below.
                                    result += databaseWritable.update("tripstat_odo", odoValues, "`_id` = ?", singleArgs);
                                }
                            } while (odoCursor.moveToNext());
                        }
                    } finally {
                        odoCursor.close();
                    }
                    databaseWritable.setTransactionSuccessful();
                } finally {
                    databaseWritable.endTransaction();
                }
                changeUri = ChangeUris.TRIPSTATS_URI;
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported update for: " + uri);
            }
        }

        if (result > 0) {
            final Context context = getContext();
            if (context != null && changeUri != null)
                context.getContentResolver().notifyChange(changeUri, null);
        }

        return result;
    }

    @Override
    public final String getType(Uri uri) {
        // Collection URIs report dir types and numeric-id URIs item types, following the Android
        // cursor MIME convention; the literal tripstat operations fall to null.
        switch (uriMatcher.match(uri)) {
            case ALL_TRIPSTAT:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_tripstat";
            case SINGLE_TRIPSTAT:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_tripstat";
            case ALL_PENDING_REPORTS:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_pending_reports";
            case SINGLE_PENDING_REPORTS:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_pending_reports";
            case ALL_TELEMETRY:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_telemetry";
            case SINGLE_TELEMETRY:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_telemetry";
            case ALL_ELD:
                return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_eld";
            case SINGLE_ELD:
                return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.tripstats_eld";
            default:
                return null;
        }
    }
}
