/*
 * Answers read-only location queries through a content provider. Code 3 parses latitude and
 * longitude from URI query parameters and hands them to the route database helper to find the
 * stored borders that contain the position. Code 4 posts the position and a serial to a remote
 * zipcode service and wraps the reply in an in-memory cursor. Codes 1 and 2 are only given MIME
 * types by getType, since query rejects them. Insert, update and delete always throw, and every
 * returned cursor is registered for notification on the contract URI.
 */
package com.albetia.route_lib;

import app.intents.IntentFactory;

import app.billing.HttpFetcher;

import app.route.RouteDbHelper;
import app.route.GeoBorderContract;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoBorderContentProvider extends ContentProvider {
	/**
	 * Codes 1 and 2 appear only in getType; query accepts only codes 3 and 4.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// geoborder: all records
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoborders", "geoborder", 1);
		
        // geoborder/N: the record with _id = N
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoborders", "geoborder/#", 2);
		
        // If URI ends in geoborder/query_position_in_bounds, the query returns the borders containing the position.
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoborders", "geoborder/query_position_in_bounds", 3);
		
        // If URI ends in geoborder/query_zipcode_from_server, the query asks the server for the zipcode of the position.
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoborders", "geoborder/query_zipcode_from_server", 4);
	}
	
	/**
	 * Assigned in onCreate; query code 3 fails until then.
	 */
	public RouteDbHelper database;
	
	/**
	 * Runs the HTTP request on the calling thread, waiting up to 5 s to connect and 60 s to read.
	 * The cursor has at most one row; it stays empty if execute fails, the code is not 200, the
	 * result is null, or the JSON is malformed.
	 */
	public static MatrixCursor queryZipcodeFromServer(final double latitude, final double longitude, final String serial) {
		final MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_data1", "_data2", "_data11", "_data9", "_data10", "_data400"});
		// The fetcher is given two endpoint addresses for the same service.
		final HttpFetcher requester = IntentFactory.createFetcher("https://main.example/places/zipcode/get_zipcode.php", "https://backup.example/places/zipcode/get_zipcode.php");
		requester.usePost = true;
		requester.connectTimeout = 5000;
		requester.readTimeout = 60000;
		requester.doInput = true;
		requester.addParam("serial", serial);
		requester.addParam("latitude", Double.toString(latitude));
		requester.addParam("longitude", Double.toString(longitude));
		if (requester.execute()) {
			try {
				final JSONObject root = new JSONObject(requester.getResponseBody());
				// The status arrives as a string; a non-numeric value throws
				// NumberFormatException, which the JSONException catch does not handle, so within
				// query it becomes an "invalid param" IllegalArgumentException.
				if ((Integer.parseInt(root.getString("code")) == 200) && (!root.isNull("result"))) {
					final JSONObject result = root.getJSONObject("result");
					// Values must follow the column order: latitude, longitude, then zipcode,
					// city, state and timezone_id go to _data11, _data9, _data10 and _data400.
					matrixCursor.newRow().add(latitude).add(longitude).add(result.getString("zipcode")).add(result.getString("city")).add(result.getString("state")).add(result.getString("timezone_id"));
				}
			} catch (JSONException e) {
				// a malformed response yields no result
			}
		}
		return matrixCursor;
	}
	
	@Override
	public final boolean onCreate() {
		final Context context = getContext();
		if (context == null)
			return false;
		database = new RouteDbHelper(context, 0);
		return true;
	}
	
	@Override
	public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		Cursor cursor = null;
		final int match = uriMatcher.match(uri);
		
		switch (match) {
			case 3:
				try {
					// Both coordinates are required; for example
					// "PARAM_LATITUDE=45.5&PARAM_LONGITUDE=-73.6" parses to 45.5 and -73.6, while
					// a missing or non-numeric value becomes an IllegalArgumentException.
					final String param1 = uri.getQueryParameter("PARAM_LATITUDE");
					final double latitude = Double.parseDouble(Objects.requireNonNull(param1));
					final String param2 = uri.getQueryParameter("PARAM_LONGITUDE");
					final double longitude = Double.parseDouble(Objects.requireNonNull(param2));
					cursor = database.queryGeoBorders(projection, latitude, longitude, selection, selectionArgs, sortOrder);
				} catch (NumberFormatException | NullPointerException nfe) {
					throw new IllegalArgumentException("invalid param: " + uri);
				}
				break;
				
			case 4:
				try {
					// The serial is not checked and may be null when absent.
					final String serial = uri.getQueryParameter("PARAM_SERIAL");
					final String param1 = uri.getQueryParameter("PARAM_LATITUDE");
					final double latitude = Double.parseDouble(Objects.requireNonNull(param1));
					final String param2 = uri.getQueryParameter("PARAM_LONGITUDE");
					final double longitude = Double.parseDouble(Objects.requireNonNull(param2));
					cursor = queryZipcodeFromServer(latitude, longitude, serial);
				} catch (NumberFormatException | NullPointerException nfe) {
					throw new IllegalArgumentException("invalid param: " + uri);
				}
				break;
				
			default:
				throw new IllegalArgumentException("unsupported query for: " + uri);
		}
		
		// The cursor is non-null here because both accepted branches assign it or throw.
		final Context context = getContext();
		if (context != null)
			cursor.setNotificationUri(context.getContentResolver(), GeoBorderContract.CONTENT_URI);
		return cursor;
	}
	
	@Override
	public final Uri insert(final Uri uri, final ContentValues values) {
		throw new IllegalArgumentException("unsupported insert for: " + uri);
	}
	
	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new IllegalArgumentException("unsupported update for: " + uri);
	}
	
	@Override
	public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new IllegalArgumentException("unsupported delete for: " + uri);
	}
	
	@Override
	// may be null
	public final String getType(final Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/vnd.com.albetia.smarttruckroute4.route_lib.provider.geoborders_geoborder";
				
			case 2:
				return "vnd.android.cursor.item/vnd.com.albetia.smarttruckroute4.route_lib.provider.geoborders_geoborder";
				
			default:
				return null;
		}
	}
}
