/*
 * Runs favorites, history and itinerary work off the main thread, writing through RouteProvider
 * URIs and syncing favorites and itineraries with files in the user's Google Drive app folder,
 * plus a Google Sheets copy of the favorites. The static enqueue helpers pack an action string and
 * extras into an Intent and queue it. onHandleWork then matches the action and calls one instance
 * method, so jobs run one after another on the worker thread. Each method reports back with a
 * local broadcast on one shared action, with the outcome in its extras, or on a separate error
 * action. Drive file ids and last-synced modified times live in shared preferences, and
 * DriveHelper.errorCode and errorMessage are read after each Drive step. Operations that change
 * favorites pull the remote file first, write locally, then push the result up.
 */
package com.albetia.smarttruckroute4.services;

import app.intents.IntentFactory;

import androidx.core.app.JobIntentService;

import androidx.core.content.ContextCompat;

import app.billing.CrashHandler;
import app.billing.HttpFetcher;
import app.billing.NameValuePair;

import app.settings.SettingsPrefs;

import app.chatbot.MapUtils;
import app.chatbot.SheetsClientHolder;
import app.chatbot.DriveHelper;
import dialogs.DialogBuilder;
import app.chatbot.MapMarker;

import app.validation.ResponseValidator;

import app.location.PlaceRoute;

import app.route.RouteProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.net.Uri;
import android.os.BadParcelableException;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.drive.DriveId;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smarttruckroute4.R;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.Trim;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.util.Objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPlacesJobIntentService extends JobIntentService {
	/**
	 * Monitor for favoritesInBounds. queryFavoritesInBounds swaps the list while holding it, so
	 * any reader that needs a consistent view must synchronize on this same object.
	 */
	public static final Object lock = new Object();
	/**
	 * Latest result of queryFavoritesInBounds, shared through a static field because the broadcast
	 * carries only the count. Each query clears the previous list before replacing it, so code
	 * still holding the old reference sees it become empty.
	 */
	public static ArrayList<PlaceRoute> favoritesInBounds;

	/**
	 * Queues an itinerary insert. The label travels under the param_favorite key, and onHandleWork
	 * reads it back from that same key for insertItinerary. The application context is used so the
	 * queued Intent does not hold on to a caller's activity.
	 */
	public static void enqueueInsertItinerary(Context context, String label, ArrayList<GeoPlace> geoPlaces, boolean overwrite) {
		Context appCtx = context.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.insert_itinerary");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", label);
		intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", geoPlaces);
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_overwrite", overwrite);
		// Every helper passes this same job id, as JobIntentService requires one id for all work
		// queued to a given service class.
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * No itinerary id extra is added. onHandleWork therefore passes a null id, and updateItinerary
	 * finds the row by its label instead of by id.
	 */
	public static void enqueueUpdateItinerary(Context context, String label, ArrayList<GeoPlace> geoPlaces) {
		Context appCtx = context.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_itinerary");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", label);
		intent.putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", geoPlaces);
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Carries no extras. onHandleWork turns this action into one delete on URI_HISTORY with no
	 * selection.
	 */
	public static void enqueueDeleteHistory(Context context) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history");
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * The request code is stored as a string, and parseRequestCode converts it back.
	 * Integer.toString unboxes the argument, so a null requestCode throws here, before anything is
	 * queued.
	 */
	public static void enqueueDisableSync(Context context, Integer requestCode) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.disable_sync");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(requestCode));
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Leaves out the adapter position, so onHandleWork reads the default -1 and routes to
	 * queryFavorite, whose broadcast carries the row id.
	 */
	public static void enqueueQueryFavorite(Context context, GeoPlace geoPlace) {
		Context appCtx = context.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorite");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", geoPlace);
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Adds the adapter position, so onHandleWork routes to queryFavoriteAt, which echoes the
	 * position back. A position of -1 is indistinguishable from "no position" and takes the
	 * queryFavorite path instead.
	 */
	public static void enqueueQueryFavoriteAtPosition(FragmentActivity hostActivityRef, GeoPlace geoPlace, int position) {
		Context appCtx = hostActivityRef.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorite");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", geoPlace);
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", position);
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Routed to syncFavoritesGoogle, which downloads the favorites file, then uploads when no
	 * Drive error occurred.
	 */
	public static void enqueueSync(Context context, Integer requestCode) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(requestCode));
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	public static void enqueueSyncItineraries(Context context) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_itineraries");
		// Fixed request code written as the string "241". parseRequestCode returns 241, and
		// syncItineraries copies it into result_request_code.
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", Integer.toString(241));
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Routed to syncUp, which only uploads favorites and never reads the remote file.
	 */
	public static void enqueueSyncUp(Context context) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_up");
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Routed to syncUpItineraries, which uploads the local itineraries without downloading first.
	 */
	public static void enqueueSyncUpItineraries(Context context) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_up_itineraries");
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * A null favorite is passed through as a null extra. onHandleWork reads it as null, and
	 * updateFavorite then clears the favorite flag on the row instead of storing marker JSON.
	 */
	public static void enqueueUpdateFavorite(Context context, long geoPlaceId, MapMarker favorite) {
		Context appCtx = context.getApplicationContext();
		Intent intent = IntentFactory.create(appCtx, GeoPlacesJobIntentService.class,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_favorite");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", geoPlaceId);
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", favorite);
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * onHandleWork drops this request when oldFolder is null, so the old folder name is required.
	 */
	public static void enqueueUpdateFavoriteFolder(Context context, String oldFolder, String newFolder) {
		Context appCtx = context.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_favorite_folder");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_old", oldFolder);
		// Left out when null. onHandleWork then reads null and clears the folder.
		if (newFolder != null) {
			intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_new", newFolder);
		}
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	public static void enqueueUpdateHistory(Context context, GeoPlace geoPlace, Long requestCode) {
		Context appCtx = context.getApplicationContext();
		Intent intent = new Intent(appCtx, GeoPlacesJobIntentService.class);
		intent.setAction("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_history");
		intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", geoPlace);
		// Left out when null, so onHandleWork passes null on and insertHistory sends no id
		// broadcast.
		if (requestCode != null) {
			intent.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", requestCode);
		}
		JobIntentService.enqueueWork(appCtx, GeoPlacesJobIntentService.class, 2147475647, intent);
	}

	/**
	 * Returns null when the extra is absent, when it is not a string, or when it does not parse as
	 * an int. For example, "241" gives 241 and "abc" gives null.
	 */
	public static Integer parseRequestCode(Intent intent) {
		if (!intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code")) {
			return null;
		}

		String strRequestCode = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code");
		if (strRequestCode != null) {
			Integer requestCode = null;
			try {
				requestCode = Integer.valueOf(strRequestCode);
			} catch(NumberFormatException nfe) {
				// ignore
			}
			return requestCode;
		}

		return null;
	}

	/**
	 * Uploads only when the Drive service holder reports a connection, but always broadcasts. A
	 * disconnected call still reports whatever DriveHelper.errorCode and errorMessage currently
	 * hold.
	 */
	public final void syncUpItineraries() {
		DialogBuilder gs = DriveHelper.createServiceHolder(this);
		if (gs.isConnected()) {
			saveItineraries(gs);
		}

		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Builds a URI for one geoplace row whose PARAM_FAVORITE query flag tells the provider to set
	 * ("1") or clear ("0") favorite status. When setting, the marker JSON goes into _data20. When
	 * sync is on, the remote file is imported first so newer remote changes land before this edit.
	 * The merged set is then uploaded after a successful update.
	 */
	public final void updateFavorite(long geoPlaceId, MapMarker favorite) {
		Uri updatedGeoPlace;
		ContentValues cv;
		if (favorite == null) {
			updatedGeoPlace = RouteProvider.URI_GEOPLACES.buildUpon()
					.appendPath(Long.toString(geoPlaceId))
					.appendQueryParameter("PARAM_FAVORITE", "0")
					.build();

			cv = null;
		} else {
			updatedGeoPlace = RouteProvider.URI_GEOPLACES.buildUpon()
					.appendPath(Long.toString(geoPlaceId))
					.appendQueryParameter("PARAM_FAVORITE", "1")
					.build();

			cv = new ContentValues(1);
			cv.put("_data20", favorite.toJson().toString());
		}

		DialogBuilder gs = null;
		if (SettingsPrefs.isUseSyncFavorites(this)) {
			gs = DriveHelper.createServiceHolder(this);
			if (gs.isConnected()) {
				syncFavorites(gs, "favorites2.way");
			}
		}

		try {
			// Zero affected rows means the id matched nothing, and the broadcast then carries -1
			// in place of the id. For example, updating a deleted row 42 reports -1 together with
			// the marker that was passed in.
			int rowsAffected = getContentResolver().update(updatedGeoPlace, cv, null, null);
			boolean success = rowsAffected > 0;

			Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", (success ? geoPlaceId : -1L));
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);

			LocalBroadcastManager.getInstance(this).sendBroadcast(result);

			// Pushes only when the local row actually changed and the connection is still up. gs
			// is null whenever sync is off, which is why it is null-checked.
			if (success && gs != null && gs.isConnected()) {
				saveFavorites(gs);
			}
		} catch (SQLiteFullException sqle) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", sqle));
		}
	}

	/**
	 * Renames a favorites folder by rewriting _data36 on every row of URI_FAVORITE_FOLDERS whose
	 * current value equals old. A null _new stores SQL NULL, which removes those favorites from
	 * any folder.
	 */
	public final void updateFavoriteFolder(String old, String _new) {
		ContentValues cv = new ContentValues(1);
		if (_new == null) {
			cv.putNull("_data36");
		} else {
			cv.put("_data36", _new);
		}

		DialogBuilder gs = null;
		if (SettingsPrefs.isUseSyncFavorites(this)) {
			gs = DriveHelper.createServiceHolder(this);
			if (gs.isConnected()) {
				syncFavorites(gs, "favorites2.way");
			}
		}

		try {
			// For example, old "Work" and _new "Jobs" rewrite every row whose `_data36` is 'Work'.
			// success only says that at least one row matched.
			int rowsAffected = getContentResolver().update(RouteProvider.URI_FAVORITE_FOLDERS, cv,
					"`_data36` = ?", new String[] { old });
			boolean success = rowsAffected > 0;

			Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_folder", success);
			// The new name is sent only when there is one, so receivers see the extra missing when
			// the folder was cleared.
			if (_new != null) {
				result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_new_folder", _new);
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(result);

			if (success && gs != null && gs.isConnected()) {
				saveFavorites(gs);
			}
		} catch (SQLiteFullException sqle) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", sqle));
		}
	}

	/**
	 * Stores the place as a history row. toContentValues gets null, so no favorite JSON is
	 * attached. A broadcast is sent only when the caller supplied a request code, letting it match
	 * the new row id to its request.
	 */
	public final void insertHistory(GeoPlace geoPlace, Long requestCode) {
		Uri geoplaces = RouteProvider.URI_GEOPLACES;
		ContentValues cv = geoPlace.toContentValues(null);

		try {
			Uri items = getContentResolver().insert(geoplaces, cv);
			if (requestCode != null && items != null) {
				long rowId;
				try {
					// The provider's returned URI ends in the new row id. A missing segment makes
					// requireNonNull throw NullPointerException, which the outer catch turns into
					// an error broadcast. A non-numeric segment gives -1.
					String lastPathSegment = items.getLastPathSegment();
					Objects.requireNonNull(lastPathSegment);
					rowId = Long.parseLong(lastPathSegment);
				} catch (NumberFormatException nfe) {
					rowId = -1L;
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
						.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_history_geoplace_id", rowId)
						.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.longValue()));
			}
		} catch (SQLiteFullException | NullPointerException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}
	}

	/**
	 * Encodes the places as {"start": first, "destinations": [rest]}. For three places A, B and C,
	 * that is start A and destinations [B, C]. geoplaces must hold at least one element, because
	 * get(0) on an empty list throws. The JSON replaces _idata1 on the matching row.
	 */
	public final void updateItinerary(Long id, String label, ArrayList<GeoPlace> geoplaces) {
		try {
			GeoPlace start = geoplaces.get(0);
			JSONObject itinerary = new JSONObject();
			itinerary.put("start", start.toJson());
			JSONArray destinations = new JSONArray();
			for(int i = 1; i < geoplaces.size(); ++i) {
				destinations.put(geoplaces.get(i).toJson());
			}
			itinerary.put("destinations", destinations);

			ContentValues cv = new ContentValues(1);
			cv.put("_idata1", itinerary.toString());
			// With no id the row is found by label, and the label itself is not changed. The
			// broadcast carries 409 when no row matched and 200 otherwise.
			if (id == null) {
				if (getContentResolver().update(RouteProvider.URI_ITINERARIES, cv,
						"_data3 = ?", new String[] { label }) == 0) {

					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
				} else {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
				}
			} else {
				// With an id, the label is written as well, so the same call also renames the
				// itinerary.
				cv.put("_data3", label);
				Uri itineraryItem = RouteProvider.URI_ITINERARIES.buildUpon()
						.appendPath(Long.toString(id)).build();

				if (getContentResolver().update(itineraryItem, cv, null, null) == 0) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
				} else {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
				}
			}
		} catch (JSONException jsone) {

		} catch (SQLiteFullException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}
	}

	/**
	 * The update URI has no id path segment and PARAM_FAVORITE "0", so the provider is asked to
	 * clear favorite status across all geoplaces. The broadcast reports true regardless of how
	 * many rows changed.
	 */
	public final void clearFavorites() {
		try {
			getContentResolver().update(RouteProvider.URI_GEOPLACES.buildUpon()
					.appendQueryParameter("PARAM_FAVORITE", "0").build(),
					null, null, null);

			Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_deleted", true);

			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		} catch (SQLiteFullException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}
	}

	/**
	 * Downloads the favorites file named by filename and imports it. "favorites.way" is treated as
	 * the legacy file: it is looked up by name only and always imported. Any other name is first
	 * resolved through the saved Drive id, then imported only when the remote copy is newer than
	 * the last recorded sync time.
	 */
	public final void syncFavorites(DialogBuilder gs, String filename) {
		boolean isLegacy = "favorites.way".equals(filename);
		File file = null;

		if (!isLegacy) {
			SharedPreferences sharedPrefs = MapUtils.getPreferences(this);
			String encodedDriveId = sharedPrefs.getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);
			if (encodedDriveId != null) {
				// Ids saved with the "DriveId:" prefix are decoded to a resource id. When that
				// resource id resolves to a file, it is written back as the saved id, so later
				// runs take the plain-id branch below.
				if (encodedDriveId.startsWith("DriveId:")) {
					DriveId driveId = DriveId.decodeFromString(encodedDriveId);
					String resourceId = driveId.getResourceId();
					if (resourceId != null) {
						file = DriveHelper.getFile(this, gs, resourceId);
						if (file != null) {
							SettingsPrefs.setFavoritesDriveId(this, resourceId);
						}
					}
				} else {
					file = DriveHelper.getFile(this, gs, encodedDriveId);
				}
			}
		}

		// No usable saved id, so the first app folder is searched by name and mime type. The first
		// match wins, and for the non-legacy file its id is saved for next time.
		if (file == null) {
			List<File> gFiles = DriveHelper.findAppFolders(gs, this);
			// Without an app folder or a matching file there is nothing to import, and the method
			// returns silently without touching preferences.
			if (gFiles.size() == 0) {
				return;
			}

			gFiles = DriveHelper.findFilesByName(this, gs, filename, "application/vnd.albetia-smarttruckroute.way+json", gFiles.get(0));
			if (gFiles.size() == 0) {
				return;
			} else {
				file = gFiles.get(0);
				if (!isLegacy) {
					SettingsPrefs.setFavoritesDriveId(this, file.getId());
				}
			}
		}

		if (isLegacy) {
			// the legacy file is always imported
			String fileContent = DriveHelper.downloadFileContent(this, gs, file);
			if (!TextUtils.isEmpty(fileContent)) {
				importFavoritesJson(fileContent);
			}
		} else {
			// import only when the remote file is newer than the last sync
			long modifiedDateLong = System.currentTimeMillis();
			DateTime modifiedDateTime = file.getModifiedTime();
			if (modifiedDateTime != null) {
				modifiedDateLong = modifiedDateTime.getValue();
			}

			long previousModifiedDate;
			try {
				previousModifiedDate = MapUtils.getPreferences(this).getLong("FAVORITES_DOT_WAY_MODIFIED_DATE", -1);
			} catch (ClassCastException cce) {
				// A preference stored under another type throws ClassCastException on getLong. -1
				// then forces the comparison below to import.
				previousModifiedDate = -1;
			}

			// For example, with a remote time of 5000 and a stored time of 4000, the stored time
			// becomes 5000 and the file is imported. With a stored time of 5000, a second run
			// skips the download.
			if ((modifiedDateLong != -1) && (modifiedDateLong > previousModifiedDate)) {
				SettingsPrefs.setFavoritesModifiedDate(modifiedDateLong, this);

				String fileContent = DriveHelper.downloadFileContent(this, gs, file);
				if (!TextUtils.isEmpty(fileContent)) {
					importFavoritesJson(fileContent);
				}
			}
		}
	}

	/**
	 * Dispatches on the "ver" field. getString also accepts a numeric value, so the ver 2 written
	 * by saveFavorites parses here. It returns false for an unknown version, unparseable JSON or a
	 * non-numeric ver, and true only when the chosen importer finishes.
	 */
	public final boolean importFavoritesJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			int version = Integer.parseInt(root.getString("ver"));
			if (version == 1) {
				return importFavoritesV1(root);
			}
			if (version == 2) {
				return importFavoritesV2(root);
			}
		} catch (JSONException | NumberFormatException jsone) {
		}

		return false;
	}

	/**
	 * Reads the first-format list. Entries missing "lat" or "lon" are skipped, and both are parsed
	 * as ints from strings. Each surviving entry becomes a GeoPlace with a default drawable, a
	 * color chosen from "icon", its notes, and creation and modification times set to now. It is
	 * then inserted through URI_FAVORITES_IMPORT.
	 */
	public final boolean importFavoritesV1(JSONObject root) {
		try {
			JSONArray favorites = root.getJSONArray("favorites");
			for(int i = 0; i < favorites.length(); ++i) {
				JSONObject favorite = favorites.getJSONObject(i);
				if (!favorite.has("lat")) {
					continue;
				}

				int lat = Integer.parseInt(favorite.getString("lat"));

				if (!favorite.has("lon")) {
					continue;
				}

				int lon = Integer.parseInt(favorite.getString("lon"));

				String label = null;

				GeoPlace.Builder builder = new GeoPlace.Builder(0);
				builder.latLon = new LatLon(lat, lon);

				if (favorite.has("label")) {
					label = favorite.getString("label");
					builder.name = label;
				}

				if (favorite.has("address")) {
					String address = favorite.getString("address");
					// Strips a repeated label from the front of the address, then joins its lines.
					// Label "Home" with address "Home\n12 Main St\nTown" becomes "\n12 Main
					// St\nTown", then "12 Main St\nTown" after trim, and finally "12 Main St,
					// Town".
					if ((label != null) && address.startsWith(label)) {
						address = address.substring(label.length()).trim();
					}

					address = address.replaceAll("\n", ", ");
					builder.address = address;
				}

				String drawableName = getResources().getResourceName(R.drawable.favorite_default);
				int icon;
				if (favorite.has("icon")) {
					// Icon codes 1 to 7 map to fixed color resources, and any other code, or a
					// missing icon, gives black. A non-numeric icon throws NumberFormatException,
					// which ends the whole import with false. Rows already inserted stay.
					switch(Integer.parseInt(favorite.getString("icon"))) {
						case 1:
							icon = ContextCompat.getColor(this, R.color.grey);
							break;
						case 2:
							icon = ContextCompat.getColor(this, R.color.nocolor);
							break;
						case 3:
							icon = ContextCompat.getColor(this, R.color.black_87p);
							break;
						case 4:
							icon = ContextCompat.getColor(this, R.color.red);
							break;
						case 5:
							icon = ContextCompat.getColor(this, R.color.orange);
							break;
						case 6:
							icon = ContextCompat.getColor(this, R.color.yellow);
							break;
						case 7:
							icon = ContextCompat.getColor(this, R.color.green);
							break;
						default:
							icon = ContextCompat.getColor(this, R.color.black);
							break;
					}
				} else {
					icon = ContextCompat.getColor(this, R.color.black);
				}
				long timestamp = System.currentTimeMillis();
				// The -1 id leaves the row id to the provider. The empty final argument gives the
				// imported marker no folder.
				MapMarker mapMarker = new MapMarker(-1, drawableName, icon, timestamp, timestamp, favorite.optString("notes"), false, -1, -1, "");
				getContentResolver().insert(RouteProvider.URI_FAVORITES_IMPORT, builder.build().toContentValues(mapMarker.toJson().toString()));
			}

			return true;
		} catch (JSONException | NumberFormatException jsone) {
		} catch (SQLiteFullException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}

		return false;
	}

	/**
	 * Reads the format saveFavorites writes: a "favorites" array of place objects, each carrying a
	 * nested "favorite". Entries without "favorite" are skipped. The GeoPlace is built from the
	 * whole place object.
	 */
	public final boolean importFavoritesV2(JSONObject root) {
		try {
			JSONArray array = root.getJSONArray("favorites");
			for(int i = 0; i < array.length(); ++i) {
				JSONObject place = array.getJSONObject(i);
				JSONObject favorite = place.optJSONObject("favorite");
				if (favorite != null) {
					MapMarker mapMarker = new MapMarker();
					mapMarker.readJson(favorite);

					// The marker is rebuilt with id -1 and a trimmed folder, so the id stored in
					// the file is never reused as a local row id. All other fields are copied as
					// read.
					mapMarker = new MapMarker(
							-1L,
							mapMarker.drawableName,
							mapMarker.color,
							mapMarker.dateCreated,
							mapMarker.dateModified,
							mapMarker.notes,
							mapMarker.avoid,
							mapMarker.avoidRadius,
							mapMarker.minZoom,
							mapMarker.trimmedFolder());

					getContentResolver().insert(RouteProvider.URI_FAVORITES_IMPORT, new GeoPlace.Builder(place).build()
							.toContentValues(mapMarker.toJson().toString()));
				}
			}

			return true;
		} catch (JSONException e) {
		} catch (SQLiteFullException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}

		return false;
	}

	/**
	 * Uploads all local favorites to favorites2.way, then mirrors them into a favorites3.gsheet
	 * spreadsheet. Each file is found through its saved id, else by name in the app folder, and is
	 * created with the folder when missing. Its id is then saved. Any failed creation returns
	 * early, leaving the remote copies unchanged.
	 */
	public final void saveFavorites(DialogBuilder gs) {
		File file = null;

		// try to find the saved fileId for favorites2.way
		SharedPreferences sharedPrefs = MapUtils.getPreferences(this);
		String encodedDriveId = sharedPrefs.getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);
		if (encodedDriveId != null) {
			if (encodedDriveId.startsWith("DriveId:")) {
				DriveId driveId = DriveId.decodeFromString(encodedDriveId);
				String resourceId = driveId.getResourceId();
				if (resourceId != null) {
					file = DriveHelper.getFile(this, gs, resourceId);
					if (file != null) {
						// saved file found, switch to resourceId
						SettingsPrefs.setFavoritesDriveId(this, resourceId);
					}
				}
			} else {
				file = DriveHelper.getFile(this, gs, encodedDriveId);
			}
		}

		if (file == null) {
			// no file saved, try to look for it in the app's folder
			List<File> gFiles = DriveHelper.findAppFolders(gs, this);
			File folder;

			if (gFiles.size() != 0) {
				folder = gFiles.get(0);
			} else {
				// app's folder doesn't exist, so let's create it
				folder = DriveHelper.createAppFolder(gs, this);
				if (folder == null) {
					return;
				}
			}

			// The name and mime type must match those used by syncFavorites, or the two methods
			// would find different files.
			gFiles = DriveHelper.findFilesByName(this, gs, "favorites2.way", "application/vnd.albetia-smarttruckroute.way+json", folder);
			if (gFiles.size() != 0) {
				file = gFiles.get(0);
			} else {
				// favorites2.way doesn't exist in the app's folder, let's create it
				file = DriveHelper.createFile(this, gs, "favorites2.way", "application/vnd.albetia-smarttruckroute.way+json", folder);
				if (file == null) {
					return;
				}
			}

			// store the fileId
			SettingsPrefs.setFavoritesDriveId(this, file.getId());
		}

		// prepare JSON data for saving
		Uri uri = RouteProvider.URI_FAVORITES;

		// Rows come newest first by _data21. Each becomes the place JSON plus a "favorite" object,
		// the exact shape importFavoritesV2 reads back.
		Cursor data = getContentResolver().query(uri, null, null, null, "_data21 DESC");
		String json = null;
		if (data != null) {
			try {
				JSONObject root = new JSONObject();
				root.put("ver", 2);
				JSONArray array = new JSONArray();
				if (MapUtils.moveToFirstSafely(data)) {
					do {
						GeoPlace geoPlace = new GeoPlace.Builder(data).build();
						JSONObject place = geoPlace.toJson();
						MapMarker mapMarker = MapMarker.fromCursor(data);
						// Rows without a readable marker are left out of the upload, even though
						// the favorites URI returned them.
						if (mapMarker != null) {
							place.put("favorite", mapMarker.toJson());
							array.put(place);
						}
					} while(data.moveToNext());
				}
				root.put("favorites", array);
				// json stays null if building fails, which skips the upload entirely rather than
				// sending a partial file.
				json = root.toString();
			} catch (JSONException jsone) {
			} finally {
				data.close();
			}
		}

		if (json != null) {
			// The recorded modified time comes from the uploaded file's metadata. The spreadsheet
			// step runs only after that upload succeeded and reported a time other than -1.
			File status = DriveHelper.updateFileContent(this, gs, file, json.getBytes());
			if (status != null) {
				long modifiedDateLong = status.getModifiedTime().getValue();
				if (modifiedDateLong != -1) {
					SettingsPrefs.setFavoritesModifiedDate(modifiedDateLong, this);

					// try to find the saved fileId for favorites3.gsheet
					file = null;
					// The spreadsheet id has its own preference key and no "DriveId:" form, so it
					// is used as stored.
					String googleSheetId = sharedPrefs.getString("FAVORITES_DOT_GSHEET_ENCODED_DRIVE_ID", null);
					if (googleSheetId != null) {
						file = DriveHelper.getFile(this, gs, googleSheetId);
					}

					if (file == null) {
						// no file saved, try to look for it in the app's folder
						List<File> gFiles = DriveHelper.findAppFolders(gs, this);
						File folder;

						if (gFiles.size() != 0) {
							folder = gFiles.get(0);
						} else {
							// app's folder doesn't exist, so let's create it
							folder = DriveHelper.createAppFolder(gs, this);
							if (folder == null) {
								return;
							}
						}

						gFiles = DriveHelper.findFilesByName(this, gs, "favorites3.gsheet", "application/vnd.google-apps.spreadsheet", folder);
						if (gFiles.size() != 0) {
							file = gFiles.get(0);
						} else {
							// favorites3.gsheet doesn't exist in the app's folder, let's create it
							file = DriveHelper.createFile(this, gs, "favorites3.gsheet", "application/vnd.google-apps.spreadsheet", folder);
							if (file == null) {
								return;
							}
						}

						// store the fileId
						sharedPrefs.edit().putString("FAVORITES_DOT_GSHEET_ENCODED_DRIVE_ID", file.getId()).apply();
					}

					try {
						// Writes buildFavoritesSheet's rows into the spreadsheet found or created
						// above.
						Sheets driveClient = DriveHelper.getDriveClient(this);
						SheetsClientHolder sheetsHolder = new SheetsClientHolder();
						sheetsHolder.sheetsClient = driveClient;
						ValueRange body = new ValueRange()
								.setValues(buildFavoritesSheet());
						HttpResponse response = DriveHelper.executeRequest(this, sheetsHolder,
								file.getId(), body);

						if (response == null) {
							return;
						}

						try {
							int statusCode = response.getStatusCode();
							// Any 2xx status counts as success. Other codes are only logged, so
							// the stored sheet time is left unchanged.
							if ((statusCode == 200) || (statusCode / 100 == 2)) {
								String json2 = response.parseAsString();
								try {
									JSONObject result = new JSONObject(json2);
									// Falls back to the Drive file id when the response lacks
									// "spreadsheetId". Its fresh metadata supplies the time saved
									// under FAVORITES_DOT_GSHEET_MODIFIED_DATE.
									String spreadsheetId = result.optString("spreadsheetId", file.getId());

									status = DriveHelper.getFile(this, gs, spreadsheetId);

									if (status != null) {
										modifiedDateLong = status.getModifiedTime().getValue();
										if (modifiedDateLong != -1) {
											MapUtils.getPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", modifiedDateLong).apply();
										}
									}
								} catch (JSONException jsone) {
									Locale locale = Locale.US;
									Log.i("GeoPlacesService", new StringBuilder().append("Error parsing Favorites result:\n").append(json2).toString());
								}
							} else {
								Locale locale = Locale.US;
								Log.i("GeoPlacesService", new StringBuilder().append("Error saving Favorites\nCode: ").append(statusCode).append("\nMsg: ").append(response.getStatusMessage()).toString());
							}
						} finally {
							// Runs on every path after a response exists, including a parse
							// failure or a non-2xx status.
							response.disconnect();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Finds or creates itineraries.itr in the app folder with the same saved-id logic as
	 * saveFavorites, then replaces its content with all local itineraries. The body is
	 * {"ver":1,"itineraries":[{"label":..., "geoPlaces":...}]}, ordered by label without regard to
	 * case.
	 */
	public final void saveItineraries(DialogBuilder gs) {
		SharedPreferences sharedPrefs = MapUtils.getPreferences(this);
		File file = null;

		String encodedDriveId = sharedPrefs.getString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", null);
		if (encodedDriveId != null) {
			if (encodedDriveId.startsWith("DriveId:")) {
				DriveId driveId = DriveId.decodeFromString(encodedDriveId);
				String resourceId = driveId.getResourceId();
				if (resourceId != null) {
					file = DriveHelper.getFile(this, gs, resourceId);
					if (file != null) {
						SettingsPrefs.setItinerariesDriveId(this, resourceId);
					}
				}
			} else {
				file = DriveHelper.getFile(this, gs, encodedDriveId);
			}
		}

		if (file == null) {
			List<File> gFiles = DriveHelper.findAppFolders(gs, this);
			File folder;

			if (gFiles.size() != 0) {
				folder = gFiles.get(0);
			} else {
				folder = DriveHelper.createAppFolder(gs, this);
				if (folder == null) {
					return;
				}
			}

			gFiles = DriveHelper.findFilesByName(this, gs, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", folder);
			if (gFiles.size() != 0) {
				file = gFiles.get(0);
			} else {
				file = DriveHelper.createFile(this, gs, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", folder);
				if (file == null) {
					return;
				}
			}

			SettingsPrefs.setItinerariesDriveId(this, file.getId());
		}

		Cursor data = getContentResolver().query(RouteProvider.URI_ITINERARIES, new String[] {
				"_data3", "_idata1" },
				null, null, "_data3 COLLATE NOCASE ASC");
		String json = null;
		if (data != null) {
			try {
				JSONArray array = new JSONArray();
				if (data.moveToFirst()) {
					int itineraryLabelIdx = data.getColumnIndexOrThrow("_data3");
					int itineraryJsonIdx = data.getColumnIndexOrThrow("_idata1");

					do {
						try {
							JSONObject itineraryObject = new JSONObject()
									.put("label", data.getString(itineraryLabelIdx))
									.put("geoPlaces", data.getString(itineraryJsonIdx));
							array.put(itineraryObject);
						} catch (JSONException jsone) {
						}
					} while(data.moveToNext());
				}

				try {
					json = new JSONObject()
							.put("ver", 1)
							.put("itineraries", array)
							.toString();
				} catch (JSONException jsone) {
				}
			} finally {
				data.close();
			}
		}

		if (json != null) {
			File status = DriveHelper.updateFileContent(this, gs, file, json.getBytes());

			if (status != null) {
				long modifiedDate = status.getModifiedTime().getValue();
				// The returned file's modified time becomes the itineraries sync mark. A later
				// syncItineraries therefore sees nothing newer and does not re-import this upload.
				if (modifiedDate != -1L) {
					SettingsPrefs.setItinerariesModifiedDate(modifiedDate, this);
				}
			}
		}
	}

	/**
	 * Builds the spreadsheet values: a header of GeoPlace columns followed by MapMarker field
	 * names, then one row per favorite, newest first. Unlike the JSON upload, rows without a
	 * marker are kept with place values only. Returns null when the query gives no cursor.
	 */
	public final ArrayList buildFavoritesSheet() {
		// prepare data for saving
		Uri uri = RouteProvider.URI_FAVORITES;

		Cursor data = getContentResolver().query(uri, null, null, null, "_data21 DESC");
		ArrayList<List<Object>> dataSheet = null;

		if (data != null) {
			try {
				// Sized to the row count. The header row adds one more entry, which the list grows
				// to hold.
				dataSheet = new ArrayList<List<Object>>(data.getCount());
				ArrayList row = GeoPlace.headerRow();
				MapMarker.addFieldNames(row);

				dataSheet.add(row);
				if (MapUtils.moveToFirstSafely(data)) {
					do {
						GeoPlace geoPlace = new GeoPlace.Builder(data).build();
						row = geoPlace.toRow();
						MapMarker mapMarker = MapMarker.fromCursor(data);
						if (mapMarker != null) {
							mapMarker.appendValues(row);
						}

						dataSheet.add(row);
					} while(data.moveToNext());
				}
			} finally {
				data.close();
			}
		}

		return dataSheet;
	}

	/**
	 * Clears stored Drive credentials only when no sync type is still enabled. Otherwise the
	 * broadcast carries error code -1 and credentials are kept. Both favorites modified times
	 * reset to -1, so any remote time beats them and the next sync imports again.
	 */
	public final void disableFavoritesSync(Integer requestCode) {
		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		if (requestCode != null) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
		}

		if (SettingsPrefs.isAnySyncEnabled(this)) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", -1);
		} else {
			DriveHelper.clearCredentialState(this);
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", 0);
		}
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", "");
		SettingsPrefs.setFavoritesModifiedDate(-1, this);
		MapUtils.getPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", -1).apply();

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Same pattern for itineraries. Only the itineraries modified time is reset, so a later
	 * syncItineraries re-imports the remote file.
	 */
	public final void disableItinerariesSync(Integer requestCode) {
		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		if (requestCode != null) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
		}

		if (SettingsPrefs.isAnySyncEnabled(this)) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", -1);
		} else {
			DriveHelper.clearCredentialState(this);
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", 0);
		}
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", "");
		SettingsPrefs.setItinerariesModifiedDate(-1, this);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Writes every favorite to Favorites.csv in the external cache directory, then broadcasts its
	 * absolute path, or "" when writing failed or the query returned no cursor. The 27 columns
	 * match importCsv's 27-column layout, so an exported file can be imported back.
	 */
	public final void exportCsv() {
		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		java.io.File file = new java.io.File(getExternalCacheDir(), "Favorites.csv");

		try {
			CsvListWriter csvWriter = new CsvListWriter(new OutputStreamWriter(MapUtils.openOutputStream(file.getAbsoluteFile()),
					StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE);
			try {
				String[] header = new String[] {
						"Label",
						"Addr",
						"BldgNum",
						"Street",
						"PostalBox",
						"Neighborhood",
						"City",
						"Region",
						"PostalCode",
						"Country",
						"Phone",
						"PlaceId",
						"PoiId",
						"Attributions",
						"Lat",
						"Lng",
						"Lat2",
						"Lng2",
						"Url",
						"UriIcon",
						"IconColor",
						"Created",
						"Modified",
						"Notes",
						"Avoid",
						"AvoidRadius",
						"MinZoom"
				};
				csvWriter.writeHeader(header);

				Cursor data = getContentResolver().query(RouteProvider.URI_FAVORITES, null, null, null, "_data21 DESC");
				if (data == null) {
					// nothing to export, report no file
					file = null;
				} else {
					try {
						if (MapUtils.moveToFirstSafely(data)) {
							do {
								GeoPlace geoPlace = new GeoPlace.Builder(data).build();
								MapMarker mapMarker = MapMarker.fromCursor(data);

								LatLon location = geoPlace.latLon;

								// Indices 14 and 15 are the required coordinates, 16 and 17 the
								// optional road point, 19 to 26 the marker fields. A row without a
								// marker writes nulls for all marker columns.
								Object[] row = new Object[] {
										geoPlace.name,
										geoPlace.address,
										geoPlace.houseNumber,
										geoPlace.street,
										geoPlace.postalBox,
										geoPlace.subLocality,
										geoPlace.locality,
										geoPlace.adminArea,
										geoPlace.postalCode,
										geoPlace.country,
										geoPlace.phone,
										geoPlace.placeId,
										geoPlace.poiId,
										geoPlace.attributions,
										location.lat,
										location.lon,
										(geoPlace.roadLatLon == null ? null : geoPlace.roadLatLon.lat),
										(geoPlace.roadLatLon == null ? null : geoPlace.roadLatLon.lon),
										(geoPlace.url == null ? null : geoPlace.url.toString()),
										(mapMarker == null ? null : mapMarker.drawableName),
										(mapMarker == null ? null : mapMarker.color),
										(mapMarker == null ? null : mapMarker.dateCreated),
										(mapMarker == null ? null : mapMarker.dateModified),
										(mapMarker == null ? null : mapMarker.notes),
										(mapMarker == null ? null : mapMarker.avoid),
										(mapMarker == null ? null : mapMarker.avoidRadius),
										(mapMarker == null ? null : mapMarker.minZoom)
								};
								csvWriter.write(row);
							} while(data.moveToNext());
						}
					} finally {
						data.close();
					}
				}
			} finally {
				csvWriter.close();
			}
		} catch (IOException ioe) {
			file = null;
		}

		if (file != null) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", file.getAbsolutePath());
		} else {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", "");
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Reads a CSV of favorites and inserts each row, reporting inserted, merged and total row
	 * counts. The counts stay -1 when the file could not be read or its header width is not
	 * accepted. error keeps the generic message until the whole file has been processed.
	 */
	public final void importCsv(Uri fileUri) {
		int insertedRows = -1;
		int mergedRows = -1;
		int totalRows = -1;
		String error = getString(R.string.import_export_favorites_csv_error_unknown);

		if (fileUri != null) {
			try {
				InputStream stream = getContentResolver().openInputStream(fileUri);
				if (stream != null) {
					try {
						CsvListReader csvReader = new CsvListReader(new BufferedReader(
								new InputStreamReader(stream, StandardCharsets.UTF_8)), CsvPreference.STANDARD_PREFERENCE);
						try {
							String[] header = csvReader.getHeader(true);
							// Widths 24, 26 and 27 have their own type arrays. Width 25 uses the
							// first 25 entries of the last array, with column 24 left unparsed. Any
							// other accepted width uses the last array, which adds a folder column
							// at index 27.
							if ((header != null) && (header.length >= 24) && (header.length <= 28)) {
								int colCount = header.length;
								CellProcessor[] types;

								// From here, a SuperCsvException from a bad cell leaves the counts
								// at the rows handled so far, and error describes the exception.
								totalRows = 0;
								insertedRows = 0;
								mergedRows = 0;

								// Oldest layout: no avoid, avoid-radius or min-zoom columns. Those
								// fields fall back to false, -1 and -1 below.
								if (colCount == 24) {
									types = new CellProcessor[] { new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new ParseDouble(),
											new ParseDouble(),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()) };
								} else if (colCount == 26) {
									types = new CellProcessor[] { new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new ParseDouble(),
											new ParseDouble(),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new ParseBool()),
											new Optional(new ParseDouble()) };
								} else if (colCount == 27) {
									types = new CellProcessor[] { new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new ParseDouble(),
											new ParseDouble(),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new ParseBool()),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()) };
								} else {
									types = new CellProcessor[] { new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new ParseDouble(),
											new ParseDouble(),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new Trim()),
											new Optional(new ParseBool()),
											new Optional(new ParseDouble()),
											new Optional(new ParseDouble()),
											new Optional(new Trim()) };
								}
								if (colCount == 25) {
									types = Arrays.copyOf(types, 25);
									types[24] = new Optional();
								}

								// totalRows counts every data row read, including skipped ones.
								// With 10 rows of which 1 has the wrong width, 9 are processed and
								// totalRows is 10.
								while (csvReader.read() != null) {
									totalRows++;

									// Rows whose cell count differs from the header are logged and
									// skipped, and count toward neither inserted nor merged.
									if (csvReader.length() != colCount) {
										Log.w("CSV_Import", new StringBuilder().append("Mismatch number of columns at row ").append(totalRows).toString());
										continue;
									}

									// Indices 14 and 15 use a non-optional ParseDouble, so an
									// empty latitude or longitude throws and aborts the rest of
									// the import.
									List<Object> row = csvReader.executeProcessors(types);
									GeoPlace.Builder builder = new GeoPlace.Builder();
									builder.name = (String) row.get(0);
									builder.address = (String) row.get(1);
									builder.houseNumber = (String) row.get(2);
									builder.street = (String) row.get(3);
									builder.postalBox = (String) row.get(4);
									builder.subLocality = (String) row.get(5);
									builder.locality = (String) row.get(6);
									builder.adminArea = (String) row.get(7);
									builder.postalCode = (String) row.get(8);
									builder.country = (String) row.get(9);
									builder.phone = (String) row.get(10);
									builder.placeId = (String) row.get(11);
									builder.poiId = (String) row.get(12);
									builder.attributions = (String) row.get(13);
									builder.setLatLon((Double)row.get(14), (Double)row.get(15));
									builder.setUrl((String)row.get(18));

									Double lat;
									Double lon;
									lat = (Double) row.get(16);
									lon = (Double) row.get(17);
									// The road point is kept only when both of its coordinates are
									// present.
									if ((lat != null) && (lon != null)) {
										builder.roadLatLon = new LatLon(lat, lon);
									}

									String drawableName = (String) row.get(19);
									if (TextUtils.isEmpty(drawableName)) {
										// Rows without an icon name get this fixed drawable name.
										drawableName = "com.albetia.smarttruckroute4.debug:drawable/ic_local_star_black_24dp";
									}

									int color;
									try {
										// A null or non-numeric color cell makes parseInt throw
										// NumberFormatException, which falls back to black.
										color = Integer.parseInt((String) row.get(20));
									} catch (NumberFormatException nfe) {
										color = Color.BLACK;
									}

									long dateCreated;
									try {
										// BigDecimal accepts decimal and exponent forms that
										// parseLong rejects, and longValue truncates. For example,
										// "1234.9" gives 1234. An empty cell reaches here as null,
										// which gives the current time.
										dateCreated = new BigDecimal((String) row.get(21)).longValue();
									} catch (NumberFormatException | NullPointerException ex) {
										dateCreated = System.currentTimeMillis();
									}

									long dateModified;
									try {
										dateModified = new BigDecimal((String)row.get(22)).longValue();
									} catch (NumberFormatException | NullPointerException ex) {
										// A missing or bad modified time copies the created time,
										// so the two stay consistent.
										dateModified = dateCreated;
									}

									Boolean avoid = null;
									// Only layouts wider than 25 columns have a parsed avoid
									// column. Index 24 in the 25-column layout passes through
									// unparsed and is ignored here.
									if (colCount > 25) {
										avoid = (Boolean) row.get(24);
									}
									if (avoid == null) {
										avoid = false;
									}

									Double avoidRadius = null;
									if (colCount > 25) {
										avoidRadius = (Double) row.get(25);
									}
									if (avoidRadius == null) {
										avoidRadius = -1d;
									}

									Double minZoom = null;
									if (colCount > 26) {
										minZoom = (Double) row.get(26);
									}
									if (minZoom == null) {
										minZoom = -1d;
									}

									String folder = null;
									// Only the widest layout carries a folder at index 27. Others
									// get "", meaning no folder.
									if (colCount > 27) {
										folder = (String) row.get(27);
									}
									if (folder == null) {
										folder = "";
									}

									MapMarker mapMarker = new MapMarker(-1, drawableName, color, dateCreated, dateModified,
											(String) row.get(23), avoid, avoidRadius, minZoom, folder.trim());
									// Inserted through URI_GEOPLACES. The provider may merge the
									// row into an existing place and mark its returned URI with
									// was_update=1.
									Uri insertedGeoPlace = getContentResolver().insert(RouteProvider.URI_GEOPLACES,
											builder.build().toContentValues(mapMarker.toJson().toString()));

									// A null URI or id -1 counts as neither inserted nor merged,
									// so inserted plus merged can be less than the rows processed.
									if ((insertedGeoPlace != null) && (ContentUris.parseId(insertedGeoPlace) != -1L)) {
										if ("1".equals(insertedGeoPlace.getQueryParameter("was_update"))) {
											mergedRows++;
										} else {
											insertedRows++;
										}
									}
								}

								error = null;
							} else {
								insertedRows = -1;
								mergedRows = -1;
							}
						} finally {
							csvReader.close();
						}
					} finally {
						stream.close();
					}
				}
			} catch (SuperCsvException | IOException e) {
				// Includes the exception message, so the receiver can show which cell or read
				// failed.
				error = getString(R.string.import_export_favorites_csv_error_specific, e.getMessage());
			}
		}

		Intent result = IntentFactory.buildEventIntent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service",
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv", insertedRows,
				"com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_merged", mergedRows)
				.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_total_rows", totalRows)
				.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_error_msg", error);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Saves a favorite and broadcasts the resulting row id, stored place and marker. oldId, when
	 * not -1, names a row that previously held this favorite and is unflagged once another row
	 * takes it. Remote favorites are pulled first and the merged set pushed last when sync is on.
	 */
	public final void insertFavorite(long oldId, GeoPlace geoPlace, MapMarker favorite) {
		DialogBuilder gs = null;
		if (SettingsPrefs.isUseSyncFavorites(this)) {
			gs = DriveHelper.createServiceHolder(this);
			if (gs.isConnected()) {
				syncFavorites(gs, "favorites2.way");
			}
		}

		ContentResolver contentResolver = getContentResolver();
		Uri insertedRow;
		try {
			insertedRow = contentResolver.insert(RouteProvider.URI_FAVORITES,
					geoPlace.toContentValues(favorite.toJson().toString()));
		} catch(SQLiteFullException sqle) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", sqle));
			return;
		}

		long newId = -1L;
		if (insertedRow != null) {
			try {
				// The provider's URI ends in the new row id. A null or non-numeric segment falls
				// back to -1 and triggers the lookup below.
				newId = Long.parseLong(insertedRow.getLastPathSegment());
			} catch (NumberFormatException | NullPointerException ex) {
				newId = -1L;
			}
		}

		// The insert gave no id, so the place is looked up by its key. The row found is then
		// turned into a favorite with an update instead.
		if (newId == -1L) {
			Uri queryUri = RouteProvider.URI_GEOPLACES.buildUpon()
					.appendQueryParameter("PARAM_FAVORITE", geoPlace.getKey()).build();
			Cursor data = contentResolver.query(queryUri, new String[] { "_id",
					"_data20" }, null, null, null);

			if (data != null) {
				try {
					if (MapUtils.moveToFirstSafely(data)) {
						MapMarker existingFavorite = MapMarker.fromCursor(data);
						if (existingFavorite == null) {
							// Without a marker, the row id is taken from the first non-null "_id"
							// column in the projection.
							String[] colNames = data.getColumnNames();
							for(int i = 0; i < colNames.length; ++i) {
								if (!data.isNull(i)) {
									if ("_id".equals(colNames[i])) {
										newId = data.getLong(i);
										break;
									}
								}
							}
						} else {
							newId = existingFavorite.id;
						}
					}
				} finally {
					data.close();
				}
			}

			if (newId != -1L) {
				queryUri = RouteProvider.URI_GEOPLACES.buildUpon()
						.appendPath(Long.toString(newId))
						.appendQueryParameter("PARAM_FAVORITE", "1")
						.build();

				ContentValues cv = new ContentValues(1);
				cv.put("_data20", favorite.toJson().toString());
				try {
					int rowsAffected = contentResolver.update(queryUri, cv, null, null);
					// No affected row resets the id to -1, so the broadcast reports failure and
					// oldId is left unchanged.
					if (rowsAffected == 0) {
						newId = -1L;
					}
				} catch(SQLiteFullException sqle) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
							.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", sqle));
					return;
				}
			}
		}

		// For example, with oldId 5 and newId 9, row 5 is updated with PARAM_FAVORITE "0", so only
		// row 9 stays a favorite. Equal ids skip this, so a re-save does not unflag itself.
		if ((newId != -1L) && (oldId != -1L) && (oldId != newId)) {
			Uri updatedGeoPlace = RouteProvider.URI_GEOPLACES.buildUpon()
					.appendPath(Long.toString(oldId))
					.appendQueryParameter("PARAM_FAVORITE", "0")
					.build();

			try {
				contentResolver.update(updatedGeoPlace, null, null, null);
			} catch (SQLiteFullException sqle) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
						.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", sqle));
				return;
			}
		}

		// Reloads the stored row so the broadcast carries the place as saved, including fields the
		// provider filled in. If the row cannot be read, the caller's place is sent unchanged.
		if (newId != -1L) {
			Uri updatedGeoPlace = RouteProvider.URI_GEOPLACES.buildUpon().appendPath(Long.toString(newId)).build();
			Cursor data = contentResolver.query(updatedGeoPlace, null, null, null, null);
			if (data != null) {
				try {
					if (MapUtils.moveToFirstSafely(data)) {
						geoPlace = new GeoPlace.Builder(data).build();
					}
				} finally {
					data.close();
				}
			}
		}

		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", newId);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace", geoPlace);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);

		if (gs != null && gs.isConnected()) {
			saveFavorites(gs);
		}
	}

	/**
	 * Builds the same {"start","destinations"} JSON as updateItinerary, with the same need for at
	 * least one place. It inserts a new row, and overwrite sets _idata3 for the provider. A null
	 * URI or id -1 broadcasts 500, id -2 broadcasts 409, and any other id broadcasts 200.
	 */
	public final void insertItinerary(String label, ArrayList<GeoPlace> geoplaces, boolean overwrite) {
		try {
			GeoPlace start = geoplaces.get(0);
			JSONObject itinerary = new JSONObject();
			itinerary.put("start", start.toJson());
			JSONArray destinations = new JSONArray();
			for(int i = 1; i < geoplaces.size(); ++i) {
				destinations.put(geoplaces.get(i).toJson());
			}
			itinerary.put("destinations", destinations);

			Uri itineraries = RouteProvider.URI_ITINERARIES;
			ContentValues cv = new ContentValues(2);
			cv.put("_data3", label);
			cv.put("_idata1", itinerary.toString());
			if (overwrite) {
				cv.put("_idata3", Boolean.TRUE);
			}
			Uri inserted = getContentResolver().insert(itineraries, cv);
			if (inserted == null) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
						.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
						.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
			} else {
				long insertedId = ContentUris.parseId(inserted);
				if (insertedId == -2L) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
				} else if (insertedId == -1) {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
				} else {
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", label)
							.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
				}
			}
		} catch (JSONException jsone) {

		} catch (SQLiteFullException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}
	}

	/**
	 * Posts the places' ids and coordinates to the optimization endpoint and broadcasts them back
	 * in the order the response lists them. Ids are GeoPlace.getKey values, mapped back through
	 * geoPlaceMap. When execute() returns false, nothing is broadcast.
	 */
	public final void optimizeRoute(ArrayList<GeoPlace> geoPlaces) {
		try {
			JSONObject object = new JSONObject();
			object.put("Action", "optimize");
			JSONArray arrays = new JSONArray();
			// Keyed by getKey. Two places sharing a key are both sent, but only the later one is
			// kept here, so both returned ids map to that one place.
			HashMap<String, GeoPlace> geoPlaceMap = new HashMap<String, GeoPlace>(geoPlaces.size());
			for(GeoPlace geoPlace : geoPlaces) {
				String id = geoPlace.getKey();
				LatLon latLon = geoPlace.latLon;

				arrays.put(new JSONObject().put("id", id)
						.put("lat", latLon.lat)
						.put("lon", latLon.lon));

				geoPlaceMap.put(id, geoPlace);
			}
			object.put("Route", arrays);

			HttpFetcher httpFetcher = new HttpFetcher();
			httpFetcher.addUrl("https://routing.example/dispatch/optimize/api.php");
			httpFetcher.headers.items.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
			httpFetcher.usePost = true;
			httpFetcher.postBody = object.toString();
			httpFetcher.connectTimeout = 5000;
			httpFetcher.readTimeout = 60000;
			httpFetcher.doInput = true;
			httpFetcher.validator = new ResponseValidator(8);

			if (httpFetcher.execute()) {
				JSONObject response = new JSONObject(httpFetcher.getResponseBody());
				if (response.getString("status").equals("200")) {
					JSONArray message = response.getJSONArray("message");
					int messageLength = message.length();
					if (messageLength > 0) {
						ArrayList<GeoPlace> result = new ArrayList<GeoPlace>(messageLength);
						for(int i = 0; i < messageLength; ++i) {
							JSONObject routeGeoPlace = message.getJSONObject(i);
							String id = routeGeoPlace.getString("id");

							// Ids the response returns that were never sent are dropped, so the
							// result may be shorter than the input.
							GeoPlace geoPlace = geoPlaceMap.get(id);
							if (geoPlace != null) {
								result.add(geoPlace);
							}
						}

						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
								.putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", result));
					} else {
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
								.putParcelableArrayListExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", new ArrayList<GeoPlace>()));
					}
				} else {
					// A status other than "200" is turned into an exception carrying the response
					// "message" and sent on the error action.
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
							.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", new Exception(response.getString("message"))));
				}
			}
		} catch (JSONException | NullPointerException ex) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
					.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
		}
	}

	/**
	 * Looks up the row for this place's key and broadcasts its id and marker. The id comes from
	 * the marker when it parses, else from the raw "_id" column. With no row, the broadcast
	 * carries id -1 and a null marker. A null cursor sends nothing.
	 */
	public final void queryFavorite(GeoPlace geoPlace) {
		Uri uri = RouteProvider.URI_GEOPLACES.buildUpon().appendQueryParameter("PARAM_FAVORITE", geoPlace.getKey()).build();
		Cursor data = getContentResolver().query(uri, new String[] { "_id", "_data20" }, null, null, null);
		if (data != null) {
			try {
				Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
				long rowId = -1L;
				MapMarker marker = null;
				if (MapUtils.moveToFirstSafely(data)) {
					marker = MapMarker.fromCursor(data);
					if (marker == null) {
						String[] colNames = data.getColumnNames();
						for(int i = 0; i < colNames.length; ++i) {
							if (!data.isNull(i)) {
								if ("_id".equals(colNames[i])) {
									rowId = data.getLong(i);
									break;
								}
							}
						}
					} else {
						rowId = marker.id;
					}
				}

				result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplace_id", rowId);
				result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", marker);

				LocalBroadcastManager.getInstance(this).sendBroadcast(result);
			} finally {
				data.close();
			}
		}
	}

	/**
	 * Counts favorites whose marker has avoid set, and skips rows without a readable marker.
	 * Always broadcasts, with 0 when the query gives no cursor or no rows.
	 */
	public final void queryFavoritesAvoidCount() {
		Cursor data = getContentResolver().query(RouteProvider.URI_FAVORITES, new String[] { "_id", "_data20" }, null, null, null);
		int count = 0;
		if (data != null) {
			try {
				if (MapUtils.moveToFirstSafely(data)) {
					do {
						MapMarker marker = MapMarker.fromCursor(data);
						if (marker != null) {
							if (marker.avoid) {
								++count;
							}
						}
					} while(data.moveToNext());
				}
			} finally {
				data.close();
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
				.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite_avoid_count", count));
	}

	/**
	 * Like queryFavorite, but it returns the caller's adapter position instead of the row id, so a
	 * list can update the matching item.
	 */
	public final void queryFavoriteAt(GeoPlace geoPlace, int position) {
		Uri uri = RouteProvider.URI_GEOPLACES.buildUpon().appendQueryParameter("PARAM_FAVORITE", geoPlace.getKey()).build();
		Cursor data = getContentResolver().query(uri, new String[] { "_id", "_data20" }, null, null, null);
		if (data != null) {
			try {
				Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
				MapMarker marker = null;

				if (MapUtils.moveToFirstSafely(data)) {
					marker = MapMarker.fromCursor(data);
				}

				result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_adapter_position", position);
				result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", marker);

				LocalBroadcastManager.getInstance(this).sendBroadcast(result);
			} finally {
				data.close();
			}
		}
	}

	public final void queryFavoritesCount() {
		Cursor data = null;
		try {
			// The "COUNT" path makes the provider return the count in column 0 of the first row. A
			// null or empty cursor sends no broadcast.
			Uri uri = Uri.withAppendedPath(RouteProvider.URI_FAVORITES, "COUNT");
			data = getContentResolver().query(uri, null, null, null, null);
			if (data != null) {
				if (MapUtils.moveToFirstSafely(data)) {
					long count = data.getLong(0);

					Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
					result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_count", count);

					LocalBroadcastManager.getInstance(this).sendBroadcast(result);
				}
			}
		} finally {
			if (data != null) {
				data.close();
			}
		}

	}

	/**
	 * Queries favorites inside the box from southwest to northeast and stores them as PlaceRoute
	 * pairs in favoritesInBounds. Only the count is broadcast, and receivers read the list itself
	 * under lock.
	 */
	public final void queryFavoritesInBounds(LatLonBounds latLonBounds) {
		Uri uri = RouteProvider.URI_FAVORITES.buildUpon().appendPath("in_bounds")
				.appendQueryParameter("PARAM_SOUTH", Double.toString(latLonBounds.southwest.lat))
				.appendQueryParameter("PARAM_WEST", Double.toString(latLonBounds.southwest.lon))
				.appendQueryParameter("PARAM_NORTH", Double.toString(latLonBounds.northeast.lat))
				.appendQueryParameter("PARAM_EAST", Double.toString(latLonBounds.northeast.lon)).build();
		Cursor data = getContentResolver().query(uri, null, null, null, null);
		if (data != null) {
			try {
				ArrayList<PlaceRoute> placeRoutes = new ArrayList<PlaceRoute>();
				if (MapUtils.moveToFirstSafely(data)) {
					do {
						GeoPlace geoPlace = new GeoPlace.Builder(data).build();
						placeRoutes.add(new PlaceRoute(geoPlace, MapMarker.fromCursor(data)));
					} while(data.moveToNext());
				}

				synchronized(lock) {
					if (favoritesInBounds != null) {
						favoritesInBounds.clear();
					}

					favoritesInBounds = placeRoutes;
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service")
						.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_in_bounds_count", placeRoutes.size()));
			} finally {
				data.close();
			}
		}
	}

	public final void queryHistoryCount() {
		Cursor data = null;
		try {
			// Same count mechanism as queryFavoritesCount, applied to history.
			Uri uri = Uri.withAppendedPath(RouteProvider.URI_HISTORY, "COUNT");
			data = getContentResolver().query(uri, null, null, null, null);
			if (data != null) {
				if (MapUtils.moveToFirstSafely(data)) {
					long count = data.getLong(0);

					Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
					result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_history_count", count);

					LocalBroadcastManager.getInstance(this).sendBroadcast(result);
				}
			}
		} finally {
			if (data != null) {
				data.close();
			}
		}
	}

	/**
	 * Full two-way favorites sync. It downloads first and uploads only when the download left
	 * DriveHelper.errorCode at 0. The error extras are written early from the current statics,
	 * then overwritten with the values after the Drive steps.
	 */
	public final void syncFavoritesGoogle(Integer requestCode) {
		DialogBuilder gs = DriveHelper.createServiceHolder(this);

		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
		if (requestCode != null) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
		}

		if (gs.isConnected()) {
			syncFavorites(gs, "favorites2.way");
			if ((DriveHelper.errorCode == 0) && (gs.isConnected())) {
				saveFavorites(gs);
			}

			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
		} else {
			// Not connected: the resolution intent from DriveHelper goes out so the receiver can
			// start sign-in. Both favorites modified times reset, so the first connected sync
			// imports the remote file.
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_pending_intent", DriveHelper.takeResolutionIntent());

			SettingsPrefs.setFavoritesModifiedDate(-1, this);
			MapUtils.getPreferences(this).edit().putLong("FAVORITES_DOT_GSHEET_MODIFIED_DATE", -1).apply();
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Version 1 pulls the first-format file "favorites.way". Any other value pulls
	 * "favorites2.way". onHandleWork defaults the version to 2.
	 */
	public final void syncDown(int version) {
		String filename = (version == 1 ? "favorites.way" : "favorites2.way");

		// Always broadcasts, even when not connected, with whatever error state DriveHelper holds.
		DialogBuilder gs = DriveHelper.createServiceHolder(this);
		if (gs.isConnected()) {
			syncFavorites(gs, filename);
		}

		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Two-way itineraries sync. It finds the remote itineraries.itr through the saved id or by
	 * name, without creating it. When the file is newer than the last sync, each itinerary is
	 * inserted locally. Then, if no Drive error occurred, all local itineraries are uploaded.
	 */
	public final void syncItineraries(Integer requestCode) {
		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
		if (requestCode != null) {
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.intValue());
		}

		DialogBuilder gs = DriveHelper.createServiceHolder(this);
		if (gs.isConnected()) {
			SharedPreferences sharedPrefs = MapUtils.getPreferences(this);
			File file = null;
			String encodedDriveId = sharedPrefs.getString("ITINERARIES_DOT_ITR_ENCODED_DRIVE_ID", null);
			if (encodedDriveId != null) {
				if (encodedDriveId.startsWith("DriveId:")) {
					DriveId driveId = DriveId.decodeFromString(encodedDriveId);
					String resourceId = driveId.getResourceId();
					if (resourceId != null) {
						file = DriveHelper.getFile(this, gs, resourceId);
						if (file != null) {
							SettingsPrefs.setItinerariesDriveId(this, resourceId);
						}
					}
				} else {
					file = DriveHelper.getFile(this, gs, encodedDriveId);
				}
			}

			if (file == null) {
				List<File> gFiles = DriveHelper.findAppFolders(gs, this);

				if (gFiles.size() != 0) {
					gFiles = DriveHelper.findFilesByName(this, gs, "itineraries.itr", "application/vnd.albetia-smarttruckroute.itr+json", gFiles.get(0));
					if (gFiles.size() != 0) {
						file = gFiles.get(0);
						SettingsPrefs.setItinerariesDriveId(this, file.getId());
					}
				}
			}

			if (file != null) {
				long modifiedDateLong = System.currentTimeMillis();
				DateTime modifiedDateTime = file.getModifiedTime();
				if (modifiedDateTime != null) {
					modifiedDateLong = modifiedDateTime.getValue();
				}

				long previousModifiedDate;
				try {
					previousModifiedDate = MapUtils.getPreferences(this).getLong("ITINERARIES_DOT_ITR_MODIFIED_DATE", -1);
				} catch (ClassCastException cce) {
					previousModifiedDate = -1;
				}

				// Same rule as favorites: import only when the remote time is later than the
				// stored one, and record the remote time before downloading.
				if ((modifiedDateLong != -1) && (modifiedDateLong > previousModifiedDate)) {
					SettingsPrefs.setItinerariesModifiedDate(modifiedDateLong, this);

					String fileContent = DriveHelper.downloadFileContent(this, gs, file);
					if (!TextUtils.isEmpty(fileContent)) {
						try {
							JSONObject root = new JSONObject(fileContent);
							JSONArray itineraries = root.getJSONArray("itineraries");
							ContentValues cv = new ContentValues(2);
							int length = itineraries.length();
							for(int i = 0; i < length; ++i) {
								try {
									JSONObject itinerary = itineraries.getJSONObject(i);
									String itineraryLabel = itinerary.getString("label");
									String itineraryJson = itinerary.getString("geoPlaces");

									// One ContentValues is reused and cleared per entry. An entry
									// missing "label" or "geoPlaces" is skipped alone, while a bad
									// top-level JSON or a full database stops the loop.
									cv.clear();
									cv.put("_data3", itineraryLabel);
									cv.put("_idata1", itineraryJson);

									Uri inserted = getContentResolver().insert(RouteProvider.URI_ITINERARIES, cv);
									if (inserted != null) {
										ContentUris.parseId(inserted);
									}
								} catch (JSONException jsone) {
								}
							}
						} catch (JSONException jsone) {
						} catch (SQLiteFullException ex) {
							LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smarttruckroute4.broadcast.error")
									.putExtra("com.albetia.smarttruckroute4.broadcast.error.extra_error_exception", ex));
						}
					}
				}
			}

			// Uploads the merged local set, so itineraries created locally before this sync also
			// reach Drive.
			if ((DriveHelper.errorCode == 0) && (gs.isConnected())) {
				saveItineraries(gs);
			}

			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
		} else {
			// Not connected: the sign-in resolution is handed back and the itineraries sync mark
			// reset.
			result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_pending_intent", DriveHelper.takeResolutionIntent());

			SettingsPrefs.setItinerariesModifiedDate(-1, this);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Upload-only favorites sync. It never downloads, so the remote file is replaced by the local
	 * set.
	 */
	public final void syncUp() {
		DialogBuilder gs = DriveHelper.createServiceHolder(this);
		if (gs.isConnected()) {
			saveFavorites(gs);
		}

		Intent result = new Intent("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service");
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
		result.putExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Dispatches on the Intent action, one branch per action string. Unknown actions do nothing. A
	 * BadParcelableException from reading extras is saved as a crash log instead of failing the
	 * job.
	 */
	@Override
	public final void onHandleWork(Intent intent) {
		try {
			String action = intent.getAction();
			if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_history".equals(action)) {
				Long requestCode = null;
				// hasExtra is checked first, so the request code stays null unless
				// enqueueUpdateHistory put one in. The 0 default is never used.
				if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code")) {
					requestCode = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", 0);
				}
				GeoPlace geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
				if (geoPlace != null) {
					insertHistory(geoPlace, requestCode);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorite".equals(action)) {
				int adapterPosition = intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", -1);
				GeoPlace geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
				if (geoPlace != null) {
					// -1 is the default when no position was sent, and picks the id-returning
					// query.
					if (adapterPosition == -1) {
						queryFavorite(geoPlace);
					} else {
						queryFavoriteAt(geoPlace, adapterPosition);
					}
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorite_avoid_count".equals(action)) {
				queryFavoritesAvoidCount();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.insert_itinerary".equals(action)) {
				String label = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
				ArrayList<GeoPlace> geoPlaces = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
				if (geoPlaces != null) {
					insertItinerary(label, geoPlaces,
							intent.getBooleanExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_overwrite", false));
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_itinerary".equals(action)) {
				Long itineraryId = null;
				// The id is only set when the extra exists. Without it, updateItinerary gets null
				// and matches by label.
				if (intent.hasExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id")) {
					itineraryId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1);
				}

				String label = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
				ArrayList<GeoPlace> geoPlaces = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
				if (geoPlaces != null) {
					updateItinerary(itineraryId, label, geoPlaces);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.insert_favorite".equals(action)) {
				long oldId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1);

				GeoPlace geoPlace = (GeoPlace) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace", GeoPlace.class);
				MapMarker mapMarker = (MapMarker) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", MapMarker.class);

				if ((geoPlace != null) && (mapMarker != null)) {
					insertFavorite(oldId, geoPlace, mapMarker);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_favorite".equals(action)) {
				long geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1);
				MapMarker favorite = (MapMarker) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", MapMarker.class);
				updateFavorite(geoPlaceId, favorite);
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_favorite_folder".equals(action)) {
				String oldFolder = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_old");
				String newFolder = null;
				// Without an old folder name there is nothing to match, so the request is ignored.
				// A missing new name is passed on as null, which clears the folder.
				if (oldFolder != null) {
					newFolder = intent.getStringExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite_folder_new");
					updateFavoriteFolder(oldFolder, newFolder);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.update_remove_favorites".equals(action)) {
				clearFavorites();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_history_count".equals(action)) {
				queryHistoryCount();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_favorites_count".equals(action)) {
				queryFavoritesCount();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item".equals(action)) {
				long itineraryId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1);
				// -1, the default for a missing id, is skipped rather than sent to the provider as
				// a row id.
				if (itineraryId != -1) {
					getContentResolver().delete(ContentUris.withAppendedId(RouteProvider.URI_ITINERARIES, itineraryId),
							null, null);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history".equals(action)) {
				getContentResolver().delete(RouteProvider.URI_HISTORY, null, null);
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item".equals(action)) {
				long geoPlaceId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplace_id", -1);
				getContentResolver().delete(ContentUris.withAppendedId(RouteProvider.URI_HISTORY, geoPlaceId), null, null);
			} else if("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item_by_poi_id".equals(action)) {
				long poiId = intent.getLongExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_poi_id", -1);
				getContentResolver().delete(ContentUris.withAppendedId(RouteProvider.URI_HISTORY_BY_POI, poiId), null, null);
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync".equals(action)) {
				syncFavoritesGoogle(parseRequestCode(intent));
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.disable_sync".equals(action)) {
				disableFavoritesSync(parseRequestCode(intent));
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_down".equals(action)) {
				// Defaults to 2, so senders without a version pull favorites2.way.
				syncDown(intent.getIntExtra("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", 2));
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_up".equals(action)) {
				syncUp();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.export_csv".equals(action)) {
				exportCsv();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.import_csv".equals(action)) {
				Uri fileUri = (Uri) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_uri", Uri.class);
				importCsv(fileUri);
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_itineraries".equals(action)) {
				syncItineraries(parseRequestCode(intent));
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.disable_sync_itineraries".equals(action)) {
				disableItinerariesSync(parseRequestCode(intent));
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.sync_up_itineraries".equals(action)) {
				syncUpItineraries();
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.query_in_bounds".equals(action)) {
				LatLonBounds latLonBounds = (LatLonBounds) MapUtils.getParcelableExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds", LatLonBounds.class);
				if (latLonBounds != null) {
					queryFavoritesInBounds(latLonBounds);
				}
			} else if ("com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.action.optimize_via".equals(action)) {
				// May be null when the extra is missing. optimizeRoute then throws
				// NullPointerException, which it catches and reports on the error action.
				ArrayList<GeoPlace> geoPlaces = MapUtils.getParcelableArrayListExtraCompat(intent, "com.albetia.smarttruckroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplaces", GeoPlace.class);
				optimizeRoute(geoPlaces);
			}
		} catch (BadParcelableException bpe) {
			// Collects device info and saves the exception. No result broadcast is sent, so
			// receivers waiting on this job get no reply.
			CrashHandler crashHandler = new CrashHandler(this);
			crashHandler.collectDeviceInfo();
			crashHandler.saveCrashLog(bpe, true);
		}
	}

}
