/*
 * Runs vehicle storage tasks in the background: doWork reads an action string and its parameters
 * from the work input and calls the matching handler. Saved vehicles live behind
 * VehicleContract.CONTENT_URI, with the label in column "_data3" and the vehicle as a JSON string
 * in "_vdata1". Preconfigured vehicles are copied from an optional vehicles.json file into
 * VehicleContract.CONTENT_URI_PRECONFIGURED. Results are not returned through the work result;
 * each handler reports back by broadcasting an Intent with BROADCAST_ACTION and the EXTRA_RESULT_*
 * keys. Delete actions and the loading of preconfigured vehicles send no broadcast.
 */
package com.albetia.smarttruckroute4.workers;

import app.route.VehicleContract;

import app.routing.vehicle.VehicleProfileParser;

import app.chatbot.MapUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.albetia.common.MyWorker;
import com.albetia.route_lib.model.Vehicle;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesWorker extends MyWorker {

    // CONSTANTS

    public static final String BROADCAST_ACTION = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker";

    // Actions
    static final String ACTION_QUERY_VEHICLES = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.query_vehicles";
    /**
     * Each action string is compared with the "ACTION" input value in doWork. A value that matches
     * none of them does nothing and still ends in success.
     */
    static final String ACTION_QUERY_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.query_vehicle";
    static final String ACTION_INSERT_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.insert_vehicle";
    static final String ACTION_UPDATE_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.update_vehicle";
    static final String ACTION_DELETE_VEHICLES = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.delete_vehicles";
    static final String ACTION_DELETE_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.delete_vehicle";
    static final String ACTION_LOAD_VEHICLES = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.action.load_vehicles";

    // Parameters
    static final String EXTRA_PARAM_ID = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_id";
    /**
     * Used only by the insert action, where an empty or absent label skips the insert altogether.
     */
    static final String EXTRA_PARAM_LABEL = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_label";
    static final String EXTRA_PARAM_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.param_vehicle";

    // Results
    static final String EXTRA_RESULT_ORIG_ID = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_orig_id";
    /**
     * The ORIG extras send the request's own inputs back with the result, so a receiver can match
     * a broadcast to the request that caused it.
     */
    static final String EXTRA_RESULT_ORIG_LABEL = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_orig_label";
    static final String EXTRA_RESULT_ORIG_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_orig_vehicle";
    /**
     * These public keys are also used inside the per-vehicle Bundles that queryVehicles returns.
     */
    public static final String EXTRA_RESULT_ID = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_id";
    public static final String EXTRA_RESULT_LABEL = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_label";
    public static final String EXTRA_RESULT_VEHICLE = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_vehicle";
    public static final String EXTRA_RESULT_VEHICLES = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_vehicles";
    public static final String EXTRA_RESULT_COUNT = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_count";
    public static final String EXTRA_RESULT_SUCCESS = "com.albetia.smarttruckroute4.services.broadcast.vehicles_worker.extra.result_success";


    // CONSTRUCT

    public VehiclesWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    @NonNull
    @Override
    public final Result doWork() {
        try {
            final Data inputData = getInputData();
            final String action = inputData.getString("ACTION");

            if (ACTION_QUERY_VEHICLES.equals(action)) {
                queryVehicles();

            } else if (ACTION_QUERY_VEHICLE.equals(action)) {
                // An absent id reads as 0, and any id of 0 or below skips the query, so no
                // broadcast is sent.
                final long paramId = inputData.getLong(VehiclesWorker.EXTRA_PARAM_ID, 0);
                if (paramId > 0) {
                    queryVehicle(paramId);
                }

            } else if (ACTION_INSERT_VEHICLE.equals(action)) {
                // The vehicle JSON is parsed before the label is checked. A JSONException here
                // reaches the catch below and leads to a retry, not success.
                final Vehicle vehicle = Vehicle.fromJson(new JSONObject(inputData.getString(EXTRA_PARAM_VEHICLE))).build();
                final String dialogPromptTextLabel = inputData.getString(EXTRA_PARAM_LABEL);
                if (!TextUtils.isEmpty(dialogPromptTextLabel)) {
                    insertVehicle(dialogPromptTextLabel, vehicle);
                }

            } else if (ACTION_UPDATE_VEHICLE.equals(action)) {
                final Vehicle vehicle = Vehicle.fromJson(new JSONObject(inputData.getString(EXTRA_PARAM_VEHICLE))).build();
                final long paramId = inputData.getLong(VehiclesWorker.EXTRA_PARAM_ID, 0);
                if (paramId > 0) {
                    updateVehicle(paramId, vehicle);
                }

            } else if (ACTION_DELETE_VEHICLES.equals(action)) {
                final Context ctx = getApplicationContext();
                ContentResolver resolver = ctx.getContentResolver();
                // With null selection arguments, every saved vehicle row is deleted, but only from
                // CONTENT_URI; preconfigured rows are left alone.
                resolver.delete(VehicleContract.CONTENT_URI, null, null);

            } else if (ACTION_DELETE_VEHICLE.equals(action)) {
                final Context ctx = getApplicationContext();
                // No positive-id check is made here. An absent id becomes 0 and is appended as the
                // path segment.
                final long paramId = inputData.getLong(VehiclesWorker.EXTRA_PARAM_ID, 0);
                ContentResolver resolver = ctx.getContentResolver();
                resolver.delete(Uri.withAppendedPath(VehicleContract.CONTENT_URI, Long.toString(paramId)), null, null);

            } else if (ACTION_LOAD_VEHICLES.equals(action)) {
                loadVehicles();
            }

        } catch (Throwable e) {
            // Any failure, errors included, schedules a retry
            return Result.retry();
        }

        // Success is returned even when a handler caught its own exception, such as
        // SQLiteFullException or JSONException, so those cases are never retried.
        return Result.success();
    }

    // HANDLE ACTION

    public final void insertVehicle(@NonNull final String label, @NonNull final Vehicle vehicle) {
        try {
            final ContentResolver resolver = getApplicationContext().getContentResolver();
            final ContentValues contentValues = new ContentValues();
            // The label goes in "_data3" and the serialised vehicle in "_vdata1"; queryVehicle and
            // queryVehicles read these same columns back.
            contentValues.put("_data3", label);
            contentValues.put("_vdata1", vehicle.toJson().toString());
            final Uri uri = resolver.insert(VehicleContract.CONTENT_URI, contentValues);
            long returnedId = -1;
            if (uri != null) {
                try {
                    // The new row id is read from the returned URI's last path segment. For
                    // example, a URI ending in "/17" gives 17.
                    returnedId = Long.parseLong(Objects.requireNonNull(uri.getLastPathSegment()));
                } catch (NumberFormatException | NullPointerException e) {
                    // The id stays -1
                }
            }
            final Intent resultIntent = new Intent(BROADCAST_ACTION);
            resultIntent.putExtra(EXTRA_RESULT_ID, returnedId);
            resultIntent.putExtra(EXTRA_RESULT_ORIG_LABEL, label);
            // The result carries the new id and the original label and vehicle, but no success
            // flag. Receivers can spot a failed insert by an id of -1.
            resultIntent.putExtra(EXTRA_RESULT_ORIG_VEHICLE, vehicle);
            sendBroadcast(resultIntent);

        } catch (SQLiteFullException e) {
            // A full database is reported on the separate error broadcast, with the exception as
            // an extra, and not on BROADCAST_ACTION.
            sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error").putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));

        } catch (JSONException e) {
            // The vehicle could not be serialised; nothing is stored
        }
    }

    public final void loadVehicles() {
        final Context ctx = getApplicationContext();
        // Store preconfigured vehicles and their categories in the database
        final File preconfigVehiclesFile = ctx.getExternalFilesDir(null);
        final File myFile = new File(preconfigVehiclesFile, "vehicles.json");
        // The file is looked up in the app's external files directory under the fixed name
        // vehicles.json.
        final File configFile = myFile.exists() ? myFile : null;
        if (configFile == null) {
            // With no config file, both stored preferences and every preconfigured row are
            // removed. A file added later then has a stored time of 0 and is loaded in full.
            MapUtils.getPreferences(ctx).edit().remove("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE").remove("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED").apply();
            ctx.getContentResolver().delete(VehicleContract.CONTENT_URI_PRECONFIGURED, null, null);

        } else {
            final Uri providerUri = VehicleContract.CONTENT_URI_PRECONFIGURED;
            final SharedPreferences prefs = MapUtils.getPreferences(ctx);
            final ContentResolver resolver = ctx.getContentResolver();
            final long lastModified = configFile.lastModified();
            final long prefsConfigPreconfigVehiclesLastModified = prefs.getLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", 0);
            // The file is reloaded only when it is newer than the time stored last run. For
            // example, a stored 1000 and a file time of 2000 trigger a reload, while a stored 2000
            // skips it.
            if (prefsConfigPreconfigVehiclesLastModified < lastModified) {
                // Old preconfigured rows are deleted before parsing starts. If parsing then fails
                // or returns early, the table stays empty until a later run succeeds.
                resolver.delete(providerUri, null, null);
                // Try to parse the vehicles and their categories from the config file
                List<Bundle> categories = null;
                try {
                    final JsonReader vehiclesConfigJsonReader = new JsonReader(new InputStreamReader(MapUtils.openInputStream(configFile)));
                    try {
                        if (vehiclesConfigJsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                            // A top-level value that is not an object ends the load here. The
                            // stored time is not updated, so the same file is tried again on the
                            // next run.
                            return;
                        }
                        vehiclesConfigJsonReader.beginObject();
                        // Move ahead to the vehicles
                        while (vehiclesConfigJsonReader.hasNext()) {
                            // Only a "vehicles" key whose value is an object is parsed. Any other
                            // key, or a "vehicles" value of another type, falls through to
                            // skipValue.
                            if ("vehicles".equals(vehiclesConfigJsonReader.nextName())) {
                                if (vehiclesConfigJsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                    vehiclesConfigJsonReader.beginObject();
                                    categories = VehicleProfileParser.parseVehicles(vehiclesConfigJsonReader);
                                    vehiclesConfigJsonReader.endObject();
                                    break;
                                }
                            }
                            // skipValue runs only for keys that were not parsed, because a
                            // successful parse breaks out of the loop first.
                            vehiclesConfigJsonReader.skipValue();
                        }
                        // The keys after "vehicles" still have to be consumed, or the endObject
                        // call below would fail while unread members remain.
                        while (vehiclesConfigJsonReader.hasNext()) {
                            vehiclesConfigJsonReader.nextName();
                            vehiclesConfigJsonReader.skipValue();
                        }
                        vehiclesConfigJsonReader.endObject();
                    } finally {
                        try {
                            vehiclesConfigJsonReader.close();
                        } catch (IOException ignored) {
                            // Closing errors are ignored
                        }
                    }

                    // The editor is applied only at the end. An IOException thrown before that
                    // point discards both the "always ask" flag and the new time.
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (categories != null && !categories.isEmpty()) {
                        // The "always ask before route" setting is taken only from the first
                        // parsed entry. If no entries were parsed, the earlier stored value stays
                        // in place.
                        editor.putBoolean("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE", categories.get(0).getBoolean("alwaysAskBeforeRoute", false));
                        // Insert one row per parsed vehicle, reusing the ContentValues
                        final ContentValues contentValues = new ContentValues();
                        for (Bundle category : categories) {
                            contentValues.put("_vdata3", category.getString("category_label"));
                            contentValues.put("_data3", category.getString("label"));
                            contentValues.put("_vdata1", category.getString("vehicle"));
                            resolver.insert(providerUri, contentValues);
                            // The values are cleared after each insert so that a key missing from
                            // the next entry cannot carry over from the previous one.
                            contentValues.clear();
                        }
                    }
                    // Record the config file's modification time so an unchanged file is not loaded again
                    editor.putLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", lastModified).apply();
                } catch (IOException e) {
                    // The file could not be read; the stored modification time stays unchanged
                }
            }
        }
    }

    public final void queryVehicle(final long id) {
        final Intent resultIntent = new Intent(BROADCAST_ACTION);
        // The original id is always put on the result, so a broadcast goes out even when no row
        // matches.
        resultIntent.putExtra(EXTRA_RESULT_ORIG_ID, id);

        try (Cursor cursor = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(VehicleContract.CONTENT_URI, Long.toString(id)), new String[]{"_data3", "_vdata1"}, null, null, null)) {
            if (cursor != null) {
                if (MapUtils.moveToFirstSafely(cursor)) {
                    final int labelIndex = cursor.getColumnIndexOrThrow("_data3");
                    final int vehicleIndex = cursor.getColumnIndexOrThrow("_vdata1");
                    // The label is added before the vehicle JSON is parsed, so a failure during
                    // parsing can leave a result that has a label but no vehicle.
                    resultIntent.putExtra(EXTRA_RESULT_LABEL, cursor.getString(labelIndex));
                    resultIntent.putExtra(EXTRA_RESULT_VEHICLE, Vehicle.fromJson(new JSONObject(cursor.getString(vehicleIndex))).build());
                }
            }

        } catch (JSONException e) {
            // The stored vehicle could not be deserialised; the result carries only the id
        }

        sendBroadcast(resultIntent);
    }

    public final void queryVehicles() {
        final Intent resultIntent = new Intent(BROADCAST_ACTION);
        ArrayList<Bundle> vehicles;

        // Rows are ordered by the label column.
        final String sortOrder = "_data3";

        // This default count is kept only when the cursor is null, and in that case no vehicle
        // list is attached.
        resultIntent.putExtra(EXTRA_RESULT_COUNT, 0); // In case no results are found
        try (final Cursor cursor = getApplicationContext().getApplicationContext().getContentResolver().query(
                VehicleContract.CONTENT_URI,
                new String[]{"_id", "_data3", "_vdata1"},
                null,
                null,
                sortOrder)) {
            if (cursor != null) {
                // The list is sized from the row count, but rows whose JSON cannot be read are
                // skipped. The count sent is therefore the list size, not the cursor count.
                vehicles = new ArrayList<>(cursor.getCount());

                if (MapUtils.moveToFirstSafely(cursor)) {
                    do {
                        try {
                            final int idIndex = cursor.getColumnIndexOrThrow("_id");
                            final int labelIndex = cursor.getColumnIndexOrThrow("_data3");
                            final int vehicleIndex = cursor.getColumnIndexOrThrow("_vdata1");

                            final Bundle resultBundle = new Bundle();
                            resultBundle.putLong(EXTRA_RESULT_ID, cursor.getLong(idIndex));
                            resultBundle.putString(EXTRA_RESULT_LABEL, cursor.getString(labelIndex));
                            resultBundle.putParcelable(EXTRA_RESULT_VEHICLE, Vehicle.fromJson(new JSONObject(cursor.getString(vehicleIndex))).build());
                            vehicles.add(resultBundle);
                        } catch (JSONException e) {
                            // Rows whose vehicle cannot be deserialised are skipped
                        }

                    } while (cursor.moveToNext());
                }
                resultIntent.putExtra(EXTRA_RESULT_COUNT, vehicles.size());
                resultIntent.putParcelableArrayListExtra(EXTRA_RESULT_VEHICLES, vehicles);
            }
        }
        sendBroadcast(resultIntent);
    }

    /**
     * Only the vehicle JSON in "_vdata1" is replaced; the row's label stays as it was.
     */
    public final void updateVehicle(long id, Vehicle vehicle) {
        try {
            Uri uri = VehicleContract.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("_vdata1", vehicle.toJson().toString());
            int affectedRows = getApplicationContext().getContentResolver().update(uri, contentValues, null, null);
            final Intent ri = new Intent(BROADCAST_ACTION);
            // Success means at least one row changed. An id with no matching row updates 0 rows
            // and reports false.
            ri.putExtra(EXTRA_RESULT_SUCCESS, affectedRows > 0);
            ri.putExtra(EXTRA_RESULT_ORIG_ID, id);
            ri.putExtra(EXTRA_RESULT_ORIG_VEHICLE, vehicle);
            sendBroadcast(ri);

        } catch (SQLiteFullException e) {
            // As in insertVehicle, a full database goes to the shared error broadcast, and no
            // result is sent on BROADCAST_ACTION.
            sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error").putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", e));
        } catch (JSONException e) {
            // The vehicle could not be serialised; nothing is updated
        }
    }
}
