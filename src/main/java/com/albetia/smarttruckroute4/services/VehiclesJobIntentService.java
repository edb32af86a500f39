/*
 * Runs vehicle requests in the background, choosing the work by the intent action: query, insert,
 * update or delete rows through the vehicle content provider, or import preconfigured vehicles
 * from a JSON file in external storage. Parameters arrive as string-keyed extras. Query, insert
 * and update results go back as a local broadcast with one shared action, while the delete and
 * load actions send nothing. Each vehicle is stored as JSON text in one column and rebuilt into a
 * Vehicle when read. A last-modified time kept in shared preferences limits the import to files
 * newer than the last one imported.
 */
package com.albetia.smarttruckroute4.services;

import androidx.core.app.JobIntentService;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.albetia.route_lib.model.Vehicle;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.route.VehicleContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.routing.vehicle.VehicleProfileParser;

import app.chatbot.MapUtils;

public class VehiclesJobIntentService extends JobIntentService {

	/**
	 * Count that listeners receive when the vehicle query returns no cursor.
	 */
	public static final int DEFAULT_RESULT = 0;

	/**
	 * An action that matches none of the branches does nothing.
	 */
	@Override
	public final void onHandleWork(final Intent intent) {
		final String action = intent.getAction();

		if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.query_vehicles".equals(action)) {
			final Intent local = new Intent("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service");

			int resultCount = DEFAULT_RESULT;
			local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_count", resultCount);

			final Uri query = VehicleContract.CONTENT_URI;
			final String[] projection = {
					"_id",
					"_data3",
					"_vdata1"
			};
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = "_data3";

			Cursor cursor = getContentResolver().query(query, projection, selection, selectionArgs, sortOrder);

			if(cursor != null) {
				// The row count only sets the starting capacity; rows whose JSON fails to parse
				// are never added.
				List<Bundle> results = new ArrayList<>(cursor.getCount());

				try {

					if(MapUtils.moveToFirstSafely(cursor)) {

						do {

							try {
								// Column indexes are looked up again on every row; a missing
								// column throws IllegalArgumentException, which nothing here
								// catches.
								final int indexId = cursor.getColumnIndexOrThrow("_id");
								final int indexLabel = cursor.getColumnIndexOrThrow("_data3");
								final int indexData = cursor.getColumnIndexOrThrow("_vdata1");

								Bundle result = new Bundle();
								result.putLong("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_id", cursor.getLong(indexId));
								result.putString("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_label", cursor.getString(indexLabel));
								// A malformed JSON value throws before results.add, so only that
								// row is dropped; for example, five rows with one bad value give a
								// count of 4.
								result.putParcelable("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_vehicle", Vehicle.fromJson(new JSONObject(cursor.getString(indexData))).build());

								results.add(result);

							} catch(JSONException ignore) {
							}

						} while(cursor.moveToNext());
					}

				} finally {
					// The finally block closes the cursor even when an uncaught exception leaves
					// the loop.
					cursor.close();
				}

				resultCount = results.size();

				local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_count", resultCount);
				// The cast holds because results was created as an ArrayList.
				local.putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_vehicles", (ArrayList<Bundle>)results);
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(local);
		}

		else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.query_vehicle".equals(action)) {
			// A missing extra gives 0, which the check below rejects, so no broadcast is sent.
			long id = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_id", 0L);

			if(id > 0L) {
				final Intent local = new Intent("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service");
				local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_orig_id", id);

				final Cursor cursor = getContentResolver().query(Uri.withAppendedPath(VehicleContract.CONTENT_URI, Long.toString(id)),
						new String[]{ "_data3", "_vdata1" }, null, null, null);

				if(cursor != null) {
					try {
						// With no matching row the broadcast still goes out, carrying only
						// result_orig_id, so listeners must treat a missing label and vehicle as
						// not found.
						if(MapUtils.moveToFirstSafely(cursor)) {
							final int indexLabel = cursor.getColumnIndexOrThrow("_data3");
							final int indexData = cursor.getColumnIndexOrThrow("_vdata1");
							local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_label", cursor.getString(indexLabel));
							// The label is put before the JSON is parsed, so a parse failure sends
							// the label without a vehicle.
							local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_vehicle", Vehicle.fromJson(new JSONObject(cursor.getString(indexData))).build());
						}
					} catch(JSONException ignore) {
					} finally {
						cursor.close();
					}
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(local);
			}
		}

		else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.insert_vehicle".equals(action)) {
			Vehicle vehicle = (Vehicle) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_vehicle", Vehicle.class);
			String label = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_label");

			// Both a non-empty label and a vehicle are required; otherwise nothing is stored and
			// nothing is broadcast.
			if(!TextUtils.isEmpty(label) && vehicle != null) {
				try {
					final Uri insert = VehicleContract.CONTENT_URI;

					final ContentValues values = new ContentValues();
					values.put("_data3", label);
					// If toJson throws JSONException, the insert is skipped and no broadcast is
					// sent.
					values.put("_vdata1", vehicle.toJson().toString());

					Uri uri = getContentResolver().insert(insert, values);

					// Stays -1 when the provider returns no URI or its last path segment is not a
					// number.
					long id = -1;

					if(uri != null) {
						try {
							final String lastPathSegment = uri.getLastPathSegment();
							// requireNonNull turns a null segment into a NullPointerException,
							// which is caught together with a parse failure.
							id = Long.parseLong(Objects.requireNonNull(lastPathSegment));
						} catch(NumberFormatException | NullPointerException ignore) {
							ignore.printStackTrace();
						}
					}

					final Intent local = new Intent("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service");
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_id", id);
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_orig_label", label);
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_orig_vehicle", vehicle);
					LocalBroadcastManager.getInstance(this).sendBroadcast(local);

				} catch(SQLiteFullException ignore) {
					// A full database is reported on a separate error action, with the exception
					// itself as a serializable extra.
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error").putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ignore));
				} catch(JSONException ignore) {
				}
			}

		} else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.update_vehicle".equals(action)) {
			Vehicle vehicle = (Vehicle) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_vehicle", Vehicle.class);
			long id = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_id", 0L);

			if(id > 0L && vehicle != null) {
				try {
					final Uri update = VehicleContract.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();

					final ContentValues values = new ContentValues();
					// Only the JSON column is written, so the stored label stays the same.
					values.put("_vdata1", vehicle.toJson().toString());

					// Success means at least one row changed; an id with no row gives 0 and false.
					boolean success = getContentResolver().update(update, values, null, null) > 0;

					final Intent local = new Intent("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service");
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_success", success);
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_orig_id", id);
					local.putExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.result_orig_vehicle", vehicle);
					LocalBroadcastManager.getInstance(this).sendBroadcast(local);

				} catch(SQLiteFullException ignore) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error").putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ignore));
				} catch(JSONException ignore) {
				}
			}

		} else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.delete_vehicles".equals(action)) {
			// No selection is passed, so the request covers the whole vehicles URI instead of one
			// id; no result is broadcast.
			getContentResolver().delete(VehicleContract.CONTENT_URI, null, null);
		}

		else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.delete_vehicle".equals(action)) {
			// An absent extra gives -1, and the URI then ends in -1.
			final long id = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.extra.param_id", -1);
			getContentResolver().delete(Uri.withAppendedPath(VehicleContract.CONTENT_URI, Long.toString(id)), null, null);
		}

		else if("com.albetia.smarttruckroute4.services.broadcast.vehicles_intent_service.action.load_vehicles".equals(action)) {
			final File filesDir = getExternalFilesDir(null);
			File file = new File(filesDir, "vehicles.json");
			if(!file.exists()) {
				file = null;
			}

			// When the file is gone, the stored time and flag are cleared and the imported rows
			// deleted, so a file added later is imported again because the stored time reads as 0.
			if(file == null) {
				MapUtils.getPreferences(this).edit()
						.remove("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE")
						.remove("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED")
						.apply();

				getContentResolver().delete(VehicleContract.CONTENT_URI_PRECONFIGURED, null, null);
			} else {
				final Uri insert = VehicleContract.CONTENT_URI_PRECONFIGURED;
				final SharedPreferences prefs = MapUtils.getPreferences(this);
				final ContentResolver resolver = getContentResolver();
				final long lastModified = file.lastModified();

				// Imports only when the file is newer than the last import; for example, stored
				// 1000 and file 2000 imports, while equal times skip the import.
				if(prefs.getLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", 0) < lastModified) {
					// Old preconfigured rows are deleted before parsing, so a failed parse leaves
					// the table empty and the stored time unchanged, and the next load tries
					// again.
					resolver.delete(insert, null, null);

					try {
						final JsonReader reader = new JsonReader(new InputStreamReader(MapUtils.openInputStream(file)));
						List<Bundle> vehicles = null;

						try {
							// Without a top-level object the preferences are left untouched
							if(reader.peek() != JsonToken.BEGIN_OBJECT) {
								// This return still runs the finally block that closes the reader,
								// and the rows deleted above stay deleted.
								return;
							}

							reader.beginObject();

							while(reader.hasNext()) {
								final String name = reader.nextName();

								// A "vehicles" member is parsed only when its value is an object;
								// any other value is skipped.
								if("vehicles".equals(name)) {
									if(reader.peek() == JsonToken.BEGIN_OBJECT) {

										reader.beginObject();

										// The parser must consume every member of the object, or
										// endObject fails.
										vehicles = VehicleProfileParser.parseVehicles(reader);

										reader.endObject();

										// The remaining top-level members are skipped so that
										// endObject below finds the object's end after the break.
										while(reader.hasNext()) {
											reader.nextName();
											reader.skipValue();
										}

										break;
									}

									reader.skipValue();

								} else {
									reader.skipValue();
								}
							}

							// Malformed JSON throws IOException, which the outer catch handles,
							// and the stored time is then not updated.
							reader.endObject();

						} finally {
							try {
								reader.close();
							} catch(IOException ignore) {
								ignore.printStackTrace();
							}
						}

						final SharedPreferences.Editor editor = prefs.edit();

						if(vehicles != null && vehicles.size() > 0) {
							// The always-ask flag is taken from the first vehicle only.
							editor.putBoolean("PREFS_CONFIG_PRECONFIGVEHICLES_ALWAYS_ASK_BEFORE_ROUTE", vehicles.get(0).getBoolean("alwaysAskBeforeRoute", false));

							final ContentValues values = new ContentValues();

							for(Bundle vehicle : vehicles) {
								final String category = vehicle.getString("category_label");
								final String label = vehicle.getString("label");
								final String data = vehicle.getString("vehicle");

								values.put("_vdata3", category);
								values.put("_data3", label);
								values.put("_vdata1", data);

								resolver.insert(insert, values);

								// One ContentValues instance is reused for every insert and
								// cleared after each one.
								values.clear();
							}
						}

						// The time is saved even when no vehicles were found, so an unchanged file
						// is not parsed again.
						editor.putLong("PREFS_CONFIG_PRECONFIGVEHICLES_LAST_MODIFIED", lastModified).apply();

					} catch(IOException ignore) {
						// Because of an I/O failure the time is not saved, so the next load
						// retries the import.
						ignore.printStackTrace();
					}
				}
			}
		}
	}
}
