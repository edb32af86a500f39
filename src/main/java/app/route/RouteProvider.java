package app.route;

import app.chatbot.MapMarker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

/**
 * Serves the user's places of GeoPlacesDatabase: the history and the favorites, which share one
 * table so that a place keeps its row id (the favorite's id) when it becomes a favorite, and the
 * itineraries. A place is stored once per key (GeoPlace.getKey): inserting a place whose key is
 * stored updates that row. Queries take PARAM_LIMIT; the place cursors are told of changes on
 * URI_GEOPLACES, the itinerary cursors on URI_ITINERARIES.
 */
public class RouteProvider extends ContentProvider {
	/**
	 * All places. Query and insert; PARAM_FAVORITE=key queries the row of a place's key. A row's
	 * URI appends its id. Update with PARAM_FAVORITE=0 clears the marker (of the row, or of every
	 * row), with PARAM_FAVORITE=1 sets the marker given in _data20.
	 */
	public static final Uri URI_GEOPLACES = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/geoplaces");
	/**
	 * The favorites: query and insert; "COUNT" appended counts them, "in_bounds" with PARAM_SOUTH,
	 * PARAM_WEST, PARAM_NORTH and PARAM_EAST gives those in the bounds.
	 */
	public static final Uri URI_FAVORITES = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/favorites");
	/**
	 * Insert of a favorite read from the synced file: a stored marker changed later than the
	 * file's is kept.
	 */
	public static final Uri URI_FAVORITES_IMPORT = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/favorites_import");
	/**
	 * The favorites' folder names (_data36), each once. Update renames a folder (NULL takes the
	 * favorites out of it).
	 */
	public static final Uri URI_FAVORITE_FOLDERS = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/favorite_folders");
	/**
	 * The places that are no favorites. "COUNT" appended counts them; delete takes all of them or,
	 * id appended, one.
	 */
	public static final Uri URI_HISTORY = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/history");
	/**
	 * Delete, with a POI id (_data15) appended: the history entries of that POI.
	 */
	public static final Uri URI_HISTORY_BY_POI = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/history_by_poi");
	/**
	 * The itineraries (label _data3, places JSON _idata1). Insert gives id -2 when the label is
	 * stored already, unless "_idata3" is true: then that itinerary is overwritten.
	 */
	public static final Uri URI_ITINERARIES = Uri.parse("content://com.albetia.smarttruckroute4.route_lib.provider.geoplaces/itineraries");

	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// fixed names come before the id segments they would match too
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "geoplaces", 1);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "geoplaces/*", 2);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorites", 3);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorites/COUNT", 4);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorites/in_bounds", 5);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorites/top_level", 6);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorites_import", 7);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "favorite_folders", 8);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "history", 9);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "history/COUNT", 10);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "history/*", 11);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "history_by_poi/*", 12);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "itineraries", 13);
		uriMatcher.addURI("com.albetia.smarttruckroute4.route_lib.provider.geoplaces", "itineraries/*", 14);
	}

	private static final String FAVORITE = "`_data20` IS NOT NULL";
	private static final String HISTORY = "`_data20` IS NULL";
	/**
	 * The rows of a key, given twice: the place id, or for a place without one its position as
	 * LatLon.toString writes it.
	 */
	private static final String KEY = "(`_data14` = ?) OR (TRIM(IFNULL(`_data14`, '')) = '' AND printf('%.6f,%.6f', `_data1`, `_data2`) = ?)";

	public GeoPlacesDatabase database;

	@Override
	public final boolean onCreate() {
		final Context context = getContext();
		if (context == null)
			return false;
		database = new GeoPlacesDatabase(context);
		return true;
	}

	@Override
	public final Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = database.getReadableDatabase();
		final String limit = uri.getQueryParameter("PARAM_LIMIT");
		final int match = uriMatcher.match(uri);
		final Cursor cursor;
		switch (match) {
			case 1: {
				final String key = uri.getQueryParameter("PARAM_FAVORITE");
				if (key == null)
					cursor = db.query("geoplaces", projection, selection, selectionArgs, null, null, sortOrder, limit);
				else
					cursor = db.query("geoplaces", projection, and(KEY, selection), args(selectionArgs, key, key), null, null, sortOrder, limit);
				break;
			}
			case 2:
				cursor = db.query("geoplaces", projection, and("`_id` = ?", selection), args(selectionArgs, idOf(uri)), null, null, sortOrder, limit);
				break;
			case 3:
				cursor = db.query("geoplaces", projection, and(FAVORITE, selection), selectionArgs, null, null, sortOrder, limit);
				break;
			case 4:
				cursor = db.rawQuery("SELECT COUNT(*) AS `count` FROM `geoplaces` WHERE " + FAVORITE, null);
				break;
			case 5:
				cursor = db.query("geoplaces", projection, and(FAVORITE + " AND `_data1` BETWEEN ? AND ? AND `_data2` BETWEEN ? AND ?", selection),
						args(selectionArgs, uri.getQueryParameter("PARAM_SOUTH"), uri.getQueryParameter("PARAM_NORTH"),
								uri.getQueryParameter("PARAM_WEST"), uri.getQueryParameter("PARAM_EAST")), null, null, sortOrder, limit);
				break;
			case 6: {
				// The favorites screen's top level: while not searching, the favorites of a folder
				// come as one row, which the screen shows as the folder.
				final String groupBy = TextUtils.isEmpty(selection) ? "CASE WHEN `_data36` IS NULL THEN `_id` ELSE `_data36` END" : null;
				cursor = db.query("geoplaces", projection, and(FAVORITE, selection), selectionArgs, groupBy, null, sortOrder, limit);
				break;
			}
			case 8:
				cursor = db.query(true, "geoplaces", projection, and(FAVORITE + " AND `_data36` IS NOT NULL", selection), selectionArgs, null, null, sortOrder, limit);
				break;
			case 9:
				cursor = db.query("geoplaces", projection, and(HISTORY, selection), selectionArgs, null, null, sortOrder, limit);
				break;
			case 10:
				cursor = db.rawQuery("SELECT COUNT(*) AS `count` FROM `geoplaces` WHERE " + HISTORY, null);
				break;
			case 13:
				cursor = db.query("itineraries", projection, selection, selectionArgs, null, null, sortOrder, limit);
				break;
			case 14:
				cursor = db.query("itineraries", projection, and("`_id` = ?", selection), args(selectionArgs, idOf(uri)), null, null, sortOrder, limit);
				break;
			default:
				throw new IllegalArgumentException("unsupported query for: " + uri);
		}

		final Context context = getContext();
		if (context != null)
			cursor.setNotificationUri(context.getContentResolver(), match >= 13 ? URI_ITINERARIES : URI_GEOPLACES);
		return cursor;
	}

	@Override
	public final Uri insert(final Uri uri, final ContentValues values) {
		final int match = uriMatcher.match(uri);
		final Uri inserted;
		switch (match) {
			case 1:
			case 3:
			case 7:
				inserted = insertPlace(uri, match, new ContentValues(values));
				break;

			case 13:
				inserted = insertItinerary(uri, new ContentValues(values));
				break;

			default:
				throw new IllegalArgumentException("unsupported insert for: " + uri);
		}
		if (ContentUris.parseId(inserted) >= 0)
			notifyChange(match);
		return inserted;
	}

	/**
	 * A place whose key is stored updates that row ("was_update" = "1" on the URI returned). A
	 * place without a marker (_data20) keeps the marker of the row.
	 */
	private Uri insertPlace(final Uri uri, final int match, final ContentValues values) {
		final String json = values.getAsString("_data20");
		if (json == null)
			values.remove("_data20");
		else
			values.put("_data36", folderOf(new MapMarker(json)));

		final SQLiteDatabase db = database.getWritableDatabase();
		final String key = keyOf(values);
		if (key != null) {
			final Cursor cursor = db.query("geoplaces", new String[] {"_id", "_data20"}, KEY, new String[] {key, key}, null, null, null, "1");
			try {
				if (cursor.moveToFirst()) {
					final long id = cursor.getLong(0);
					// a favorite changed here after the synced file was written keeps its marker
					if (match == 7 && json != null && !cursor.isNull(1) && new MapMarker(cursor.getString(1)).dateModified > new MapMarker(json).dateModified)
						return ContentUris.withAppendedId(uri, id);

					db.update("geoplaces", values, "`_id` = ?", new String[] {Long.toString(id)});
					return ContentUris.withAppendedId(uri, id).buildUpon().appendQueryParameter("was_update", "1").build();
				}
			} finally {
				cursor.close();
			}
		}
		return ContentUris.withAppendedId(uri, db.insert("geoplaces", null, values));
	}

	private Uri insertItinerary(final Uri uri, final ContentValues values) {
		final Boolean overwrite = values.getAsBoolean("_idata3");
		values.remove("_idata3");

		final SQLiteDatabase db = database.getWritableDatabase();
		final String label = values.getAsString("_data3");
		if (label != null) {
			final Cursor cursor = db.query("itineraries", new String[] {"_id"}, "`_data3` = ?", new String[] {label}, null, null, null, "1");
			try {
				if (cursor.moveToFirst()) {
					final long id = cursor.getLong(0);
					if (!Boolean.TRUE.equals(overwrite))
						return ContentUris.withAppendedId(uri, -2L);

					db.update("itineraries", values, "`_id` = ?", new String[] {Long.toString(id)});
					return ContentUris.withAppendedId(uri, id);
				}
			} finally {
				cursor.close();
			}
		}
		return ContentUris.withAppendedId(uri, db.insert("itineraries", null, values));
	}

	@Override
	public final int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = database.getWritableDatabase();
		final int match = uriMatcher.match(uri);
		int rows = 0;
		switch (match) {
			case 1:
			case 2: {
				final ContentValues cv = values == null ? new ContentValues() : new ContentValues(values);
				if ("0".equals(uri.getQueryParameter("PARAM_FAVORITE"))) {
					cv.putNull("_data20");
					cv.putNull("_data36");
				} else if (cv.containsKey("_data20")) {
					final String json = cv.getAsString("_data20");
					cv.put("_data36", json == null ? null : folderOf(new MapMarker(json)));
				}
				if (cv.size() == 0)
					break;

				if (match == 1)
					rows = db.update("geoplaces", cv, selection, selectionArgs);
				else
					rows = db.update("geoplaces", cv, and("`_id` = ?", selection), args(selectionArgs, idOf(uri)));
				break;
			}
			case 8: {
				// The folder is in the favorites' marker JSON too: each one is rewritten.
				final String folder = values.getAsString("_data36");
				db.beginTransaction();
				try {
					final Cursor cursor = db.query("geoplaces", new String[] {"_id", "_data20"}, and(FAVORITE, selection), selectionArgs, null, null, null);
					try {
						while (cursor.moveToNext()) {
							final MapMarker marker = new MapMarker(cursor.getString(1));
							marker.folder = folder == null ? "" : folder.trim();
							final ContentValues cv = new ContentValues(2);
							cv.put("_data20", marker.toJson().toString());
							cv.put("_data36", folderOf(marker));
							rows += db.update("geoplaces", cv, "`_id` = ?", new String[] {Long.toString(cursor.getLong(0))});
						}
					} finally {
						cursor.close();
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
			case 13:
				rows = db.update("itineraries", values, selection, selectionArgs);
				break;

			case 14:
				rows = db.update("itineraries", values, and("`_id` = ?", selection), args(selectionArgs, idOf(uri)));
				break;

			default:
				throw new IllegalArgumentException("unsupported update for: " + uri);
		}
		if (rows > 0)
			notifyChange(match);
		return rows;
	}

	@Override
	public final int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = database.getWritableDatabase();
		final int match = uriMatcher.match(uri);
		final int rows;
		switch (match) {
			case 9:
				rows = db.delete("geoplaces", and(HISTORY, selection), selectionArgs);
				break;

			case 11:
				rows = db.delete("geoplaces", and(HISTORY + " AND `_id` = ?", selection), args(selectionArgs, idOf(uri)));
				break;

			case 12:
				rows = db.delete("geoplaces", and(HISTORY + " AND `_data15` = ?", selection), args(selectionArgs, uri.getLastPathSegment()));
				break;

			case 14:
				rows = db.delete("itineraries", and("`_id` = ?", selection), args(selectionArgs, idOf(uri)));
				break;

			default:
				throw new IllegalArgumentException("unsupported delete for: " + uri);
		}
		if (rows > 0)
			notifyChange(match);
		return rows;
	}

	@Override
	// no caller asks for the types
	public final String getType(final Uri uri) {
		return null;
	}

	private void notifyChange(final int match) {
		final Context context = getContext();
		if (context != null)
			context.getContentResolver().notifyChange(match >= 13 ? URI_ITINERARIES : URI_GEOPLACES, null);
	}

	/**
	 * The caller's selection comes first, so its arguments do too (see args).
	 */
	private static String and(final String where, final String selection) {
		return TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND (" + where + ")";
	}

	private static String[] args(final String[] selectionArgs, final String... own) {
		if (selectionArgs == null || selectionArgs.length == 0)
			return own;
		final String[] args = new String[selectionArgs.length + own.length];
		System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		System.arraycopy(own, 0, args, selectionArgs.length, own.length);
		return args;
	}

	private static String idOf(final Uri uri) {
		try {
			return Long.toString(Long.parseLong(uri.getLastPathSegment()));
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("invalid item: " + uri);
		}
	}

	/**
	 * GeoPlace.getKey of the place the values hold, null without place id and position.
	 */
	private static String keyOf(final ContentValues values) {
		final String placeId = values.getAsString("_data14");
		if (GeoPlace.hasText(placeId))
			return placeId;
		final Double lat = values.getAsDouble("_data1");
		final Double lon = values.getAsDouble("_data2");
		return lat == null || lon == null ? null : new LatLon(lat, lon).toString();
	}

	/**
	 * _data36 of a favorite: its marker's folder, NULL for none.
	 */
	private static String folderOf(final MapMarker marker) {
		final String folder = marker.trimmedFolder();
		return folder.isEmpty() ? null : folder;
	}
}
